/*
 * Checks Main's option menu and the screens it guards. SettingsActivity is driven through its
 * preference list: tap clicks a row, type fills an EditTextPreference dialog and presses OK.
 * sections reads the top-level categories, which change when the ronde option is on. The values
 * saved on back must reach MY_SHARED_PREF under the keys Main's buttons and services read. Admin
 * and limited-mode passwords go through a shared dialog helper. The other tests cover the SOS
 * numbers screen, the phone-settings item stopping protection, the PDF document and the licence
 * key screen.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Each test seeds or reads the preference file the app uses, so both fields point at
	 * MY_SHARED_PREF.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

	/**
	 * Acts on whichever dialog opened last, so call it only right after an action that shows the
	 * password dialog.
	 */
	private static void password(String typed) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(typed);
		dialog.findViewById(R.id.buttonOK).performClick();
	}

	/** Taps a preference in the settings list, as the user does. */
	private static void tap(SettingsActivity settings, String key) {
		// Finds the preference's row by identity among the adapter's items; a preference hidden
		// from the list, such as one in an absent section, fails with the key named.
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// The item click reaches the preference's own click handling, just as a tap on the
				// row would.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(key + " is not listed");
	}

	/** Opens a preference's dialog, types the value and presses OK. */
	private static void type(SettingsActivity settings, String key, String value) {
		// After the tap, the preference's edit dialog is the latest one; its EditText is filled
		// before the positive button commits the value.
		tap(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work posted by the commit, such as the summary update, run before the caller checks
		// it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only top-level PreferenceCategory titles are collected, in screen order; plain preferences
	 * and anything nested are skipped.
	 */
	private static List<String> sections(SettingsActivity settings) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i) instanceof PreferenceCategory) {
				titles.add(screen.getPreference(i).getTitle().toString());
			}
		}
		return titles;
	}

	@Test
	public void settingsSavedAreCalledByMainsButtons() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// With no admin password stored, item1 opens SettingsActivity at once and finishes Main.
		shadowOf(main).clickMenuItem(R.id.item1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(main.isFinishing());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Six sections in this order; Ronde is absent while rondeactif is unset, so PrefRondeNom
		// is not found.
		assertEquals(List.of("Transmission PTI", "Transmission SOS", "Serveur SMTP", "Prise de service",
				"Télésurveillance NMEA", "Sécurité positive"), sections(settings));
		assertNull(settings.findPreference("PrefRondeNom"));
		// An untouched preference shows its stored value as summary, here 30.
		assertEquals("30", settings.findPreference("PrefTimePTI").getSummary());
		type(settings, "PrefNum1", "0611111111");
		type(settings, "PrefNum4", "0644444444");
		type(settings, "PrefNum1Pti", "0622222222");
		assertEquals("0611111111", settings.findPreference("PrefNum1").getSummary());

		// Toggling PrefAbsenceMouvement enables PrefTimeMouvement on the first tap and disables it
		// on the second.
		tap(settings, "PrefAbsenceMouvement");
		assertTrue(settings.findPreference("PrefTimeMouvement").isEnabled());
		tap(settings, "PrefAbsenceMouvement");
		assertFalse(settings.findPreference("PrefTimeMouvement").isEnabled());

		// Back saves the settings under the app's own keys: PrefNum1Pti lands in num1pti.
		// Untouched defaults, such as timeMouvement 120 and smtpPort 25, are written too.
		settings.onBackPressed();
		assertEquals("0622222222", prefs.getString("num1pti", ""));
		assertEquals("120", prefs.getString("timeMouvement", ""));
		assertEquals("25", prefs.getString("smtpPort", ""));
		// Back also starts Main; its button1 and button4 dial the numbers typed under PrefNum1 and
		// PrefNum4.
		Intent back = shadowOf(settings).getNextStartedActivity();
		Main again = Robolectric.buildActivity(Main.class, back).setup().get();
		again.findViewById(R.id.button1).performClick();
		assertEquals("tel:0611111111", shadowOf(again).getNextStartedActivity().getDataString());
		again.findViewById(R.id.button4).performClick();
		assertEquals("tel:0644444444", shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void settingsOpenOnAnExtraLargeScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(settings.findPreference("PrefNum1"));
	}

	@Test
	public void sosNumbersScreenSavesTheNumbers() {
		parametres screen = Robolectric.buildActivity(parametres.class).setup().get();
		// The parametres screen's fields are reached directly; valider saves num1 and nom_tel,
		// then starts Main.
		screen.numero1.setText("0611111111");
		screen.nomtel.setText("GSM-7");
		screen.valider.performClick();
		assertEquals("0611111111", prefs.getString("num1", ""));
		assertEquals("GSM-7", prefs.getString("nom_tel", ""));
		assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adminPasswordGuardsTheSettings() {
		prefs.edit().putString("mdpadmin", "1234").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.item1);
		// A wrong password shows a toast and starts nothing; the next attempt types into whichever
		// password dialog is latest.
		password("0000");
		assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		password("1234");
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneSettingsStopTheProtection() {
		// Services.start raises PTI_actif, so the test can see that the parametres menu item
		// lowers it after the password and opens the system settings.
		Services.start();
		assertTrue(OrientationService.PTI_actif);
		prefs.edit().putString("mdpadmin", "1234").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.parametres);
		password("1234");
		assertFalse(OrientationService.PTI_actif);
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void limitedModeNeedsItsPasswordAndBlockedModeHidesContacts() {
		// With mdplimite stored, the contacts button starts hidden and limited mode needs that
		// password.
		prefs.edit().putString("mdplimite", "42").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonContacts).getVisibility());
		shadowOf(main).clickMenuItem(R.id.limite);
		password("42");
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonContacts).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.TextViewContact).getVisibility());
		assertEquals("limite", prefs.getString("mode", ""));
		// Blocked mode needs no password here; it hides the contacts button again and stores mode
		// "bloque".
		shadowOf(main).clickMenuItem(R.id.bloque);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonContacts).getVisibility());
		assertEquals("bloque", prefs.getString("mode", ""));
	}

	@Test
	public void documentOpensThePdf() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The document item opens a PDF viewer on a path ending in ScoreProtecT.pdf.
		shadowOf(main).clickMenuItem(R.id.document);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getDataString().endsWith("/ScoreProtecT.pdf"));
	}

	@Test
	public void keyScreenRefusesAWrongKeyAndTakesTheRondeCode() {
		// Once a device id is set, Main starts CheckKeyActivity after a second of idle.
		shadowOf((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CheckKeyActivity.class.getName(), intent.getComponent().getClassName());
		CheckKeyActivity key = Robolectric.buildActivity(CheckKeyActivity.class, intent).setup().get();
		EditText text = key.findViewById(R.id.editTextKey);
		// A wrong key shows the error text and leaves the key screen open for another try.
		text.setText("0123456789abcdef");
		key.findViewById(R.id.buttonValider).performClick();
		assertEquals("Clé incorrect, veuillez réessayer", ((android.widget.TextView) key.findViewById(R.id.textViewInfo)).getText().toString());
		assertFalse(key.isFinishing());

		// The ronde code sets rondeactif. A later Main then shows the location button, and
		// SettingsActivity adds the Ronde section with PrefRondeNom.
		text.setText("scorembpsk");
		key.findViewById(R.id.buttonValider).performClick();
		assertTrue(prefs.getBoolean("rondeactif", false));
		Main ronde = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.VISIBLE, ronde.findViewById(R.id.imageButtonLocation).getVisibility());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(sections(settings).contains("Ronde"));
		assertNotNull(settings.findPreference("PrefRondeNom"));
	}
}
