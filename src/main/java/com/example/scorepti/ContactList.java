/*
 * Shows every contact from the ContactBDD contact table in a list and lets the user add, edit or
 * delete entries. Each change opens the database, writes, refills the list through fillData and
 * closes the database again. The cursor field c holds the rows behind the current list and is
 * replaced on each refill. Adding and editing go through ContactEdit started for a result, and its
 * NOM, PRENOM, TELEPHONE and _id extras come back to onActivityResult. Tapping a row opens a
 * dialog offering edit or delete for that position, and losing window focus asks the system to
 * close its dialogs.
 */
package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.File;

public class ContactList extends ListActivity{


    //Activation des différentes actions
    private static final int CONTACT_CREATE = 0;
    /**
     * Request codes tell onActivityResult which ContactEdit launch a returned result belongs to.
     */
    private static final int CONTACT_EDIT = 1;
    /**
     * Matched against menu item IDs in onOptionsItemSelected, so it only fires if some menu item
     * carries Menu.FIRST+1 as its ID.
     */
    private static final int DELETE_ID = Menu.FIRST+1;


    /**
     * Created at field initialisation, before onCreate runs; every use below brackets its calls
     * with open and close.
     */
    ContactBDD contactBdd = new ContactBDD(this);
    /**
     * Cursor behind the displayed list; list positions passed to the click handlers index into it,
     * so it must hold the same rows as the screen.
     */
    private Cursor c;
    Context context = this;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only on losing focus: the broadcast asks the system to close its dialogs, keeping this
        // screen in front.
        if(!hasFocus) {
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);

        // Check if the database exists
        File database=getApplicationContext().getDatabasePath("pti_score.db");

        // The open and close pair only runs when the file already exists; fillData below opens the
        // database in both branches.
        if (!database.exists()) {
            Log.i("Database","Not Found");
        } else {
            contactBdd.open();
            contactBdd.close();
            Log.i("Database","Found");
        }

        // Fill the layout with the contacts
       fillData();
    }


    // Create the menu based on the XML defintion
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_list, menu);
        return true;
    }


    // Reaction to the menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.INSERT_ID:
                createContact();
                break;
            case DELETE_ID:
                // Get rid of the contact
                contactBdd.open();
                // Deletes whichever row c currently points at, which is the row it was last moved
                // to, not one picked by this menu action.
                contactBdd.deleteRow(c.getLong(c.getColumnIndex(ContactBDD.COL_ID)));
                fillData();
                contactBdd.close();
                break;
        }
        return true;
    }





    // Create the contact list using the query results and the cursor
    private void fillData() {

        // The previous list's cursor is closed before the new one replaces it.
        if (c != null) c.close();
        contactBdd.open();
        c = contactBdd.fetchAllRows();
        // Managing and then stopping right after the adapter is set leaves c outside the activity
        // lifecycle; it is closed only at the start of the next fillData.
        startManagingCursor(c);


        // Create an array to specify the fields we want to display in the list (name, first name, phone)
        String[] from = new String[]{ContactBDD.COL_NOM, ContactBDD.COL_PRENOM, ContactBDD.COL_TEL};

        // and an array of the views we want to bind those fields to
        int[] to = new int[]{R.id.name ,R.id.surname, R.id.phonenumber};

        // Now create a simple cursor adapter and set it to display
        SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.contact_row, c, from, to);
        setListAdapter(notes);
        stopManagingCursor(c);
        contactBdd.close();
    }
    private void createContact() {
        Intent i = new Intent(this, ContactEdit.class);
        startActivityForResult(i, CONTACT_CREATE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case CONTACT_CREATE:
                // A cancelled edit returns RESULT_CANCELED, which leaves the table unchanged.
                if(resultCode == RESULT_OK){
                    String nom = data.getStringExtra("NOM");
                    String prenom = data.getStringExtra("PRENOM");
                    String tel = data.getStringExtra("TELEPHONE");
                    contactBdd.open();
                    contactBdd.createRow(nom, prenom, tel);
                    fillData();
                    contactBdd.close();
                }
                break;
            case CONTACT_EDIT:
                if(resultCode == RESULT_OK){
                    String nom = data.getStringExtra("NOM");
                    String prenom = data.getStringExtra("PRENOM");
                    String tel = data.getStringExtra("TELEPHONE");
                    // getLongExtra falls back to 0 when _id is absent. Zero counts as no row, so
                    // nothing is updated, but the list is still refilled.
                    Long mRowId = data.getLongExtra("_id", 0);
                    if (mRowId != 0) {
                        contactBdd.open();
                        contactBdd.updateRow(mRowId, nom, prenom,tel);
                        contactBdd.close();
                    }
                    fillData();
                }
                break;
        }
    }

    /**
     * Silences the lint warning about using Theme_Holo_Dialog below on older API levels.
     */
    @SuppressLint("InlinedApi")
	@Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
        dialog.setTitle("Que voulez-vous faire ?");
        dialog.setContentView(R.layout.popup_edit_delete);

        Button edit = (Button) dialog.findViewById(R.id.buttonEdit);
        Button delete = (Button) dialog.findViewById(R.id.buttonDelete);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Place the cursor on the clicked contact
                c.moveToPosition(position);
                // c has just been moved to the tapped position, so these extras describe the
                // contact that was tapped.
                Intent i = new Intent(ContactList.this, ContactEdit.class);
                i.putExtra("_id", c.getLong(c.getColumnIndex(ContactBDD.COL_ID)));
                i.putExtra("NOM", c.getString(c.getColumnIndex(ContactBDD.COL_NOM)));
                i.putExtra("PRENOM", c.getString(c.getColumnIndex(ContactBDD.COL_PRENOM)));
                i.putExtra("TELEPHONE",c.getString(c.getColumnIndex(ContactBDD.COL_TEL)));

                // The _id sent here comes back from ContactEdit unchanged, which is how the
                // CONTACT_EDIT branch knows which row to update.
                startActivityForResult(i, CONTACT_EDIT);
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete the contact
                c.moveToPosition(position);
                contactBdd.open();
                // The row is removed by the tapped contact's _id, then fillData reloads c so the
                // list no longer shows it.
                contactBdd.deleteRow(c.getLong(c.getColumnIndex(ContactBDD.COL_ID)));
                fillData();
                contactBdd.close();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    public void onBackPressed() {

        // Back simply finishes this activity and returns to whatever screen started it.
        finish();
    }
}
