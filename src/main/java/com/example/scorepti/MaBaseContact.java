/*
 * SQLite helper that creates the contact and round-point tables, naming columns after ContactBDD
 * constants. Each table has an autoincrement integer id, and the point type is the only other
 * integer column. On any version change both tables are dropped and rebuilt empty, so stored
 * contacts and unsent points do not survive an upgrade.
 */
package com.example.scorepti;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crée les tables des contacts et des points de ronde, colonnes dans l'ordre où ContactBDD les lit.
 */
public class MaBaseContact extends SQLiteOpenHelper {

	private static final String CREATE_TABLE_CONTACT = "CREATE TABLE table_contact ("
			+ ContactBDD.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ContactBDD.COL_NOM + " TEXT, "
			+ ContactBDD.COL_PRENOM + " TEXT, "
			+ ContactBDD.COL_TEL + " TEXT);";

	private static final String CREATE_TABLE_POINTS = "CREATE TABLE table_points ("
			+ ContactBDD.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ContactBDD.COL_POINT + " TEXT, "
			+ ContactBDD.COL_GPS + " TEXT, "
			+ ContactBDD.COL_PIECEJOINTE + " TEXT, "
			+ ContactBDD.COL_TYPE + " INTEGER, "
			+ ContactBDD.COL_COMMENTAIRES + " TEXT, "
			+ ContactBDD.COL_LIBELLE + " TEXT);";

	public MaBaseContact(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CONTACT);
		db.execSQL(CREATE_TABLE_POINTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS table_contact;");
		db.execSQL("DROP TABLE IF EXISTS table_points;");
		// Rebuilding through onCreate keeps one definition of the schema for both the create and
		// upgrade paths.
		onCreate(db);
	}
}
