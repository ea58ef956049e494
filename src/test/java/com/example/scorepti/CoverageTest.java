/*
 * Covers three paths from Main. The instructions menu opens FileExplore on a Consignes folder
 * under external storage, where folders are entered, ".." leads back up and a PDF opens in a
 * viewer. Declaring an uncovered zone goes through a time picker and a comment dialog. The app
 * then sends the zone to PortalStub in the background and lowers the gsmCover flag. Covering the
 * zone again removes it from PortalStub.zones, raises the flag and restarts Main. With no active
 * network, the uncover button shows an alert instead.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.scorepti.stubs.PortalStub;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoverageTest {

	/**
	 * The app reads and writes MY_SHARED_PREF, so the tests seed and check their values through
	 * this same file.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

	@Test
	public void instructionsFolderBrowsesAndOpensFiles() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File consignes = new File(Environment.getExternalStorageDirectory() + "/Consignes");
		// mkdirs must return true, so the folder must not exist yet in this test's external
		// storage.
		assertTrue(new File(consignes, "Incendie").mkdirs());
		// The upper-case extension must still open as application/pdf below.
		assertTrue(new File(consignes, "Incendie/Consigne d'urgence.PDF").createNewFile());
		shadowOf(main).clickMenuItem(R.id.consignes);
		FileExplore explore = Robolectric.buildActivity(FileExplore.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = explore.getListView();
		// At the root the folder is the only entry, and each row is a plain TextView.
		assertEquals("Incendie", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// Entering a folder puts ".." first, so the file sits at position 1.
		shadowOf(list).performItemClick(0);
		assertEquals("..", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(explore).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("/Consignes/Incendie/Consigne d'urgence.PDF"));
		// Clicking ".." goes back to the parent, where the folder is listed first again.
		shadowOf(list).performItemClick(0);
		assertEquals("Incendie", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void declaredZoneReachesThePortalAndIsRemovedOnReturn() throws Exception {
		PortalStub.start(System.getProperty("stubs.dir"));
		// PortalStub.zones is keyed by this device id, so the zone sent must carry it.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		prefs.edit().putString("mail1pti", "chef@site.fr").putString("nom_tel", "GSM-7").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonUncoverZone).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 1 hour 30 minutes is sent as a duration of 1 × 60 + 30 = 90 minutes.
		picker.updateTime(1, 30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The comment dialog only appears once the work posted by the picker's OK has run.
		ShadowLooper.idleMainLooper();
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.editTextCommentaire)).setText("Sous-sol B");
		comment.findViewById(R.id.buttonOK).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonCoverZone).getVisibility());
		// The send runs off the main thread; gsmCover turning false marks its end, and waitFor
		// polls up to ten seconds.
		Services.waitFor(() -> !prefs.getBoolean("gsmCover", true));
		Map<String, String> zone = PortalStub.zones.get("356938035643809");
		assertEquals("90", zone.get("duree"));
		assertEquals("Sous-sol B", zone.get("commentaire"));
		// mail1 comes from the mail1pti preference and nomgsm from nom_tel, both seeded above.
		assertEquals("chef@site.fr", zone.get("mail1"));
		assertEquals("GSM-7", zone.get("nomgsm"));

		// Covering again flips gsmCover back to true, removes the device's entry and restarts
		// Main.
		main.findViewById(R.id.buttonCoverZone).performClick();
		Services.waitFor(() -> prefs.getBoolean("gsmCover", false));
		assertFalse(PortalStub.zones.containsKey("356938035643809"));
		assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noConnectionIsSaid() {
		// A null active network makes the app treat the phone as offline, so the uncover button
		// raises the alert titled below and no time picker.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonUncoverZone).performClick();
		assertEquals("Pas de connexion internet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}
