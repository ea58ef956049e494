/*
 * Runs Main against the local update server stub. publish lays out the update folder with a
 * package whose name carries a version, and each test checks whether Main offers, downloads and
 * accepts it. A 1.1 package must be offered, downloaded with notification 99, then rejected,
 * leaving no file and starting nothing. A 1.0 package must bring no offer. Each test serves its
 * own temporary folder, and the servers are stopped afterwards.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.example.scorepti.stubs.UpdateServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	@After
	public void stop() {
		// Stopping clears the FTP handle, so the next publish creates both servers again.
		UpdateServerStub.stop();
	}

	/** Puts three files in the update folder of the stand-in, the third being the given package. */
	private void publish(String apk) throws Exception {
		File folder = new File(server.getRoot(), "public/www/MAJSCOREPROTECT");
		// mkdirs fails if the folder already exists, so publish can run only once per test.
		assertTrue(folder.mkdirs());
		Files.writeString(new File(folder, "LISEZMOI.txt").toPath(), "Mises à jour");
		Files.writeString(new File(folder, "NOTES.txt").toPath(), "Notes de version");
		// The package is 4096 zero bytes, not a signed archive, which is why the download below is
		// expected to be rejected.
		Files.write(new File(folder, apk).toPath(), new byte[4096]);
		UpdateServerStub.serve(server.getRoot());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndRefusedUnsigned() throws Exception {
		publish("SCORE_PROTECT_V1.1.apk");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Mise à jour disponible", shadowOf(offer).getTitle().toString());

		File download = new File(Environment.getExternalStorageDirectory(), "Download/SCORE_PROTECT_V1.1.apk");
		// In this dialog, the negative button is the one that starts the download.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Services.waitFor(() -> "Téléchargement terminé".equals(
				shadowOf(notifications).getNotification(99).extras.getString("android.text")));
		List<String> log = ShadowLog.getLogsForTag("ANDRO_ASYNC").stream().map(item -> item.msg).collect(Collectors.toList());
		assertTrue(log.toString(), log.contains("Download completed :  100"));
		assertTrue(log.contains("Update package rejected: SCORE_PROTECT_V1.1.apk"));
		// A rejected package must neither stay in Download nor lead to a started activity.
		assertFalse(download.exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void currentVersionOffersNothing() throws Exception {
		publish("SCORE_PROTECT_V1.0.apk");
		Robolectric.buildActivity(Main.class).setup();
		// No event marks a check that ends without an offer, so the test waits a fixed 3 s. It
		// then checks that no AlertDialog appeared; a null latest dialog also passes.
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertFalse(latest instanceof AlertDialog);
	}
}
