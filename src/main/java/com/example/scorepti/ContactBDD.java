package com.example.scorepti;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ContactBDD {

    public static final String COL_ID = "_id";
    public static final String COL_NOM = "NOM";
    public static final String COL_PRENOM = "PRENOM";
    public static final String COL_TEL = "TELEPHONE";
    public static final String COL_POINT = "POINT";
    public static final String COL_GPS = "GPS";
    public static final String COL_PIECEJOINTE ="PIECEJOINTE";
    public static final String COL_TYPE = "TYPE";
    public static final String COL_COMMENTAIRES = "COMMENTAIRES";
    public static final String COL_LIBELLE = "LIBELLE";
    public static final String[] PROJECTION = new String[]{COL_ID, COL_NOM,
            COL_PRENOM,COL_TEL};

    private static final String NOM_BDD = "pti_score.db";
    private static final int VERSION_BDD = 1;
    private static final String TABLE_POINTS = "table_points";
    private static final String TABLE_CONTACT = "table_contact";
    private static final int NUM_COL_ID = 0;
    private static final int NUM_COL_NOM = 1;
    private static final int NUM_COL_PRENOM = 2;
    private static final int NUM_COL_TEL = 3;
    private static final int NUM_COL_TYPE = 4;



    private SQLiteDatabase bdd;

    private MaBaseContact maBaseContact;

    public ContactBDD(Context context) {
        //On crée la BDD et sa table
        maBaseContact = new MaBaseContact(context, NOM_BDD, null,
                VERSION_BDD);
    }

    public void open() {
        //on ouvre la BDD en écriture
        bdd = maBaseContact.getWritableDatabase();
    }

    public void close() {
        //on ferme l'accès à la BDD
        bdd.close();
    }

    public SQLiteDatabase getBDD() {
        return bdd;
    }

    /**
     * Wipe all data from database
     */
    public void clearBdd(){

        String where = "";
        String[] whereArgs = null;
        bdd.delete(TABLE_CONTACT, where, whereArgs);

        where = "";
        whereArgs = null;
        bdd.delete(TABLE_POINTS, where, whereArgs);
    }

    public long insertContact(Contact contact) {
        //Création d'un ContentValues (fonctionne comme une HashMap)
        ContentValues values = new ContentValues();
        //on lui ajoute une valeur associée à une clé (qui est le nom de la colonne dans laquelle on veut mettre la valeur)
        values.put(COL_NOM, contact.getNom());
        values.put(COL_PRENOM, contact.getPrenom());
        values.put(COL_TEL, contact.getTelephone());
        //on insère l'objet dans la BDD via le ContentValues
        return bdd.insert(TABLE_CONTACT, null, values);
    }

    public Contact getContactFromID(int ID){
        //On récupère dans un Cursor le contact ayant l'ID donné
        Cursor c = bdd.query(TABLE_CONTACT, new String[] {COL_ID, COL_NOM, COL_PRENOM,
                COL_TEL}, COL_ID + " LIKE \"" + ID + "\"", null, null, null, null);

        return cursorToContact(c);
    }

    public Contact cursorToContact(Cursor c){
        //si aucun élément n'a été retourné dans la requête, on renvoie null
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        //Sinon on se place sur le premier élément
        c.moveToFirst();
        //On crée un contact
        Contact contact = new Contact();
        //On lui affecte toutes les infos grâce aux infos contenues dans le Cursor
        contact.setID(c.getInt(NUM_COL_ID));
        contact.setNom(c.getString(NUM_COL_NOM));
        contact.setPrenom(c.getString(NUM_COL_PRENOM));
        contact.setTelephone(c.getString(NUM_COL_TEL));
        //On ferme le cursor
        c.close();

        //On retourne le contact
        return contact;
    }

    /**
     * Return a cursor over the list of all contacts in the database
     *
     * @return Cursor over all contacts
     */
    public Cursor fetchAllRows() {

        return bdd.query(TABLE_CONTACT, PROJECTION, null, null, null, null, null);
    }

    /**
     * Create a new contact row using the name, first name and phone number provided.
     */
    public void createRow(String nom, String prenom, String tel) {


        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_NOM, nom);
        initialValues.put(COL_PRENOM, prenom);
        initialValues.put(COL_TEL, tel);

        bdd.insert(TABLE_CONTACT, null, initialValues);

    }

    /**
     * Delete the row with the given rowId
     *
     * @param rowId id of row to delete
     */
    public void deleteRow(long rowId) {

        bdd.delete(TABLE_CONTACT, COL_ID + "=" + rowId, null);
    }

    /**
     * Update the row using the details provided. The row to be updated is
     * specified using the rowId, and it is altered to use the name, first name
     * and phone number passed in
     *
     * @param rowId id of contact to update
     * @return true if updated, false otherwise
     */
    public boolean updateRow(long rowId, String nom, String prenom, String tel) {
        ContentValues args = new ContentValues();
        args.put(COL_NOM, nom);
        args.put(COL_PRENOM, prenom);
        args.put(COL_TEL, tel);

        return bdd.update(TABLE_CONTACT, args, COL_ID + "=" + rowId, null) > 0;
    }

    public long createPoint(String point, String gps, String pj, int type, String commentaire, String libelle) {
        //Création d'un ContentValues (fonctionne comme une HashMap)
        ContentValues initialValues = new ContentValues();
        //on lui ajoute une valeur associée à une clé (qui est le nom de la colonne dans laquelle on veut mettre la valeur)
        initialValues.put(COL_POINT, point);
        initialValues.put(COL_GPS, gps);
        initialValues.put(COL_PIECEJOINTE, pj);
        initialValues.put(COL_TYPE,type);
        initialValues.put(COL_COMMENTAIRES,commentaire);
        initialValues.put(COL_LIBELLE,libelle);

        //on insère l'objet dans la BDD via le ContentValues
        return bdd.insert(TABLE_POINTS,null, initialValues);
    }
    public void deletePoint(long rowId) {
        bdd.delete(TABLE_POINTS, COL_ID + "=" + rowId, null);
    }

    public Point getPointFromID(int ID){
        //On récupère dans un Cursor le point ayant l'ID donné
        Cursor c = bdd.query(TABLE_POINTS, new String[] {COL_ID, COL_POINT, COL_GPS,
                COL_PIECEJOINTE, COL_TYPE, COL_COMMENTAIRES, COL_LIBELLE}, COL_ID + " LIKE \"" + ID + "\"", null, null, null, null);

        return cursorToPoint(c);
    }

    public Point cursorToPoint(Cursor c){
        //si aucun élément n'a été retourné dans la requête, on renvoie null
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        //Sinon on se place sur le premier élément
        c.moveToFirst();
        //On crée un point
        Point point = new Point();
        //On lui affecte toutes les infos grâce aux infos contenues dans le Cursor
        point.setID(c.getInt(NUM_COL_ID));
        point.setPoint(c.getString(1));
        point.setGPS(c.getString(2));
        point.setPieceJointe(c.getString(3));
        point.setType(c.getInt(NUM_COL_TYPE));
        point.setCommentaire(c.getString(5));
        point.setLibelle(c.getString(6));

        //On ferme le cursor
        c.close();

        //On retourne le point
        return point;
    }

    public List<Point> getAllPointsNormal() {
        List<Point> pointList = new ArrayList<Point>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + ContactBDD.TABLE_POINTS + " WHERE TYPE=0";

        Cursor cursor = bdd.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Point point = new Point();
                point.setID(Integer.parseInt(cursor.getString(0)));
                point.setPoint(cursor.getString(1));
                point.setGPS(cursor.getString(2));
                point.setPieceJointe(cursor.getString(3));
                point.setType(cursor.getInt(4));
                point.setCommentaire(cursor.getString(5));
                point.setLibelle(cursor.getString(6));
                // Adding point to list
                pointList.add(point);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return point list
        return pointList;
    }


    public List<Point> getAllPointsCreate() {
        List<Point> pointList = new ArrayList<Point>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + ContactBDD.TABLE_POINTS + " WHERE TYPE=1";

        Cursor cursor = bdd.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Point point = new Point();
                point.setID(Integer.parseInt(cursor.getString(0)));
                point.setPoint(cursor.getString(1));
                point.setGPS(cursor.getString(2));
                point.setPieceJointe(cursor.getString(3));
                point.setType(cursor.getInt(4));
                point.setCommentaire(cursor.getString(5));
                point.setLibelle(cursor.getString(6));
                // Adding point to list
                pointList.add(point);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return point list
        return pointList;
    }
}
