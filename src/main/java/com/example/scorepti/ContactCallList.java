/*
 * Lists every contact row through a cursor adapter and starts a phone call to the number of the
 * touched row. The cursor fetched in onCreate is shared with the click handler and stays open,
 * together with the database, until onDestroy closes both.
 */
package com.example.scorepti;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Liste des contacts en mode limité : toucher un contact l'appelle.
 */
public class ContactCallList extends ListActivity {

	ContactBDD contactBdd = new ContactBDD(this);
	private Cursor c;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);

		contactBdd.open();
		c = contactBdd.fetchAllRows();
		String[] from = new String[]{ContactBDD.COL_NOM, ContactBDD.COL_PRENOM, ContactBDD.COL_TEL};
		int[] to = new int[]{R.id.name, R.id.surname, R.id.phonenumber};
		setListAdapter(new SimpleCursorAdapter(this, R.layout.contact_row, c, from, to));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter reads this same cursor, so the list position is the cursor row; moving it
		// selects the touched contact before its number is read.
		c.moveToPosition(position);
		String tel = c.getString(c.getColumnIndex(ContactBDD.COL_TEL));
		Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
		startActivity(appel);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		c.close();
		contactBdd.close();
	}
}
