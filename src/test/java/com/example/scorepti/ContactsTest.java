/*
 * Drives the contact screens through Robolectric as a user would. Main's menu opens ContactList,
 * whose insert and edit actions start ContactEdit for a result. The save helper fills that form,
 * presses save and hands the form's result code and intent back to the list by hand. The list's
 * rows are read back through its adapter after each step. Limited mode on Main then opens
 * ContactCallList, whose row click must start a call.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Checking the intent's target first makes a wrong navigation fail with both class names,
	 * rather than later on a cast or a missing view.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Builds each row from a fresh view (null convertView) and joins name, surname and phone with
	 * single spaces, so a contact reads as "name surname number".
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Measuring and laying out gives the list a size before its adapter is asked for row
		// views.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.surname)).getText()
					+ " " + ((TextView) row.findViewById(R.id.phonenumber)).getText());
		}
		return rows;
	}

	/** Fills ContactEdit as the user would, saves it and hands its result back to the list. */
	private static void save(ContactList list, int requestCode, String nom, String prenom, String tel) {
		// Takes the oldest pending start-for-result, so each save consumes the start made by the
		// menu click or dialog button just before it: request code 0 for insert, 1 for edit.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		Intent edit = started.intent;
		ContactEdit form = open(ContactEdit.class, edit);
		((EditText) form.findViewById(R.id.textNom)).setText(nom);
		((EditText) form.findViewById(R.id.textPrenom)).setText(prenom);
		((EditText) form.findViewById(R.id.textTel)).setText(tel);
		form.findViewById(R.id.BtnSave).performClick();
		// The save button must finish the form; only then are its result code and intent read from
		// its shadow.
		assertTrue(form.isFinishing());
		// Delivers the form's result to the list with the original intent, as the system would
		// once the form closes.
		shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void aPauseKeepsTheContactBeingEdited() {
		ActivityController<ContactEdit> form = Robolectric.buildActivity(ContactEdit.class).setup();
		((EditText) form.get().findViewById(R.id.textTel)).setText("0601020304");
		// Walks the same instance through pause, stop and restart without recreating it, so this
		// checks that ContactEdit's own lifecycle handlers neither finish it nor clear the field.
		form.pause().stop().restart().start().resume();
		assertFalse(form.get().isFinishing());
		assertEquals("0601020304", ((EditText) form.get().findViewById(R.id.textTel)).getText().toString());
	}

	@Test
	public void addEditDeleteThenCallFromTheLimitedMode() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.edit_contact);
		ContactList list = open(ContactList.class, shadowOf(main).getNextStartedActivity());

		// Two inserts, each starting ContactEdit with request code 0; rows keep insertion order.
		shadowOf(list).clickMenuItem(R.id.INSERT_ID);
		save(list, 0, "Martin", "Paul", "0601020304");
		shadowOf(list).clickMenuItem(R.id.INSERT_ID);
		save(list, 0, "Durand", "Anne", "0605060708");
		assertEquals(List.of("Martin Paul 0601020304", "Durand Anne 0605060708"), rows(list.getListView()));

		// Clicking a row opens a dialog whose edit button starts ContactEdit with request code 1;
		// the saved contact replaces that row in place.
		shadowOf(list.getListView()).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonEdit).performClick();
		save(list, 1, "Martin", "Pierre", "0611111111");
		assertEquals(List.of("Martin Pierre 0611111111", "Durand Anne 0605060708"), rows(list.getListView()));

		// Delete works from the row's dialog alone, with no form, and the other row keeps its
		// place.
		shadowOf(list.getListView()).performItemClick(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
		assertEquals(List.of("Martin Pierre 0611111111"), rows(list.getListView()));

		// No limited-mode password is stored in this test, so the menu click alone shows the
		// contacts button.
		shadowOf(main).clickMenuItem(R.id.limite);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonContacts).getVisibility());
		main.findViewById(R.id.buttonContacts).performClick();
		// ContactCallList lists the same stored contacts, and a row click starts ACTION_CALL with
		// a tel: URI of that number.
		ContactCallList calls = open(ContactCallList.class, shadowOf(main).getNextStartedActivity());
		assertEquals(List.of("Martin Pierre 0611111111"), rows(calls.getListView()));
		shadowOf(calls.getListView()).performItemClick(0);
		Intent call = shadowOf(calls).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0611111111", call.getDataString());
		// Runs anything the call click posted to the main looper before the test ends.
		ShadowLooper.idleMainLooper();
	}
}
