/*
 * Exercises the ronde (patrol) features against a GreenMail SMTP server, to which the smtpServer
 * and smtpPort preferences point. A manual check-in goes through TagViewerVirtuel into ContactBDD.
 * RondeService mails the stored points and then deletes them, while a point whose send fails stays
 * stored. The start-of-duty screen sends one SMS to pdsnum and one mail.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RondeTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
	/**
	 * ServerSetupTest.SMTP listens on a fixed test port, which the settings step writes into
	 * smtpPort.
	 */
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);

	@Before
	public void settings() {
		smtp.start();
		prefs.edit().putBoolean("rondeactif", true).putString("nom_tel", "GSM-7").putString("pdsnum", "0699999999")
				.putString("pdsemail", "pc@site.fr").putString("rondesociete", "Garde SA").putString("rondesite", "Entrepôt")
				.putString("smtpServer", "localhost").putString("smtpPort", String.valueOf(ServerSetupTest.SMTP.getPort())).commit();
		// PhoneSms.sent is static and outlives each test, so it is emptied here.
		PhoneSms.sent.clear();
	}

	@After
	public void stop() {
		smtp.stop();
	}

	/**
	 * Merges both point lists ContactBDD keeps, opening and closing the database around the reads.
	 */
	private List<Point> points() {
		ContactBDD bdd = new ContactBDD(context);
		bdd.open();
		List<Point> points = bdd.getAllPointsNormal();
		points.addAll(bdd.getAllPointsCreate());
		bdd.close();
		return points;
	}

	/**
	 * Waits at most 100 × 100 ms = 10 s, then asserts the exact count, so an extra mail fails too.
	 */
	private void waitFor(int mails) throws InterruptedException {
		for (int i = 0; i < 100 && smtp.getReceivedMessages().length < mails; i++) {
			Thread.sleep(100);
		}
		assertEquals(mails, smtp.getReceivedMessages().length);
	}

	@Test
	public void manualCheckInIsStored() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// With ronde active, the location button asks for confirmation; only the positive button
		// starts TagViewerVirtuel.
		main.findViewById(R.id.imageButtonLocation).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(main).getNextStartedActivity();
		TagViewerVirtuel tag = Robolectric.buildActivity(TagViewerVirtuel.class, intent).setup().get();

		tag.findViewById(R.id.radioIncident).performClick();
		((EditText) tag.findViewById(R.id.editTextLibelle)).setText("Porte B");
		tag.findViewById(R.id.imageViewCommentaire).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.editTextCommentaire)).setText("Porte forcée");
		comment.findViewById(R.id.buttonOK).performClick();

		tag.findViewById(R.id.buttonEnvoyer).performClick();
		assertTrue(tag.isFinishing());
		Point point = points().get(0);
		// The incident radio yields a point code of "*", ten digits, then INC00000.
		assertTrue(point.getPoint(), point.getPoint().matches("\\*\\d{10}INC00000"));
		assertEquals("Porte B", point.getLibelle());
		assertEquals("Porte forcée", point.getCommentaire());
	}

	@Test
	public void rondeServiceSendsThePointsThenDeletesThem() throws Exception {
		ContactBDD bdd = new ContactBDD(context);
		bdd.open();
		bdd.createPoint("*0514161226PNT00000", "48.8;2.3", "", 0, "RAS", "Quai");
		bdd.createPoint("*0614161226DEB00000", "48.8;2.3", "", 1, "", "Entrée");
		bdd.close();
		// Creating the service is enough to start sending; the sending runs off the test thread,
		// so mails and deletion are polled.
		ServiceController<RondeService> service = Robolectric.buildService(RondeService.class).create();
		waitFor(2);
		// Deletion can lag behind the mail's arrival, so this polls up to five seconds more.
		for (int i = 0; i < 50 && !points().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(points().isEmpty());
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(body, body.contains("Garde SA") && body.contains("Point : *0514161226PNT00000") && body.contains("Quai"));
		service.destroy();
	}

	@Test
	public void aPointThatFailsStaysForTheNextPass() {
		// Port 1 makes the SMTP connection fail; envoyerPoints is called directly, so the point
		// must still be stored when it returns.
		prefs.edit().putString("smtpPort", "1").commit();
		ContactBDD bdd = new ContactBDD(context);
		bdd.open();
		bdd.createPoint("*0514161226PNT00000", "48.8;2.3", "", 0, "", "Quai");
		bdd.close();
		Robolectric.buildService(RondeService.class).get().envoyerPoints();
		assertEquals(1, points().size());
	}

	@Test
	public void startOfDutyReachesThePdsNumberAndAddress() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.pds);
		PdsActivity pds = Robolectric.buildActivity(PdsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) pds.findViewById(R.id.editTextNomAgent)).setText("Jean Dupont");
		pds.findViewById(R.id.buttonValider).performClick();
		assertTrue(pds.isFinishing());
		// One SMS goes to pdsnum with the agent and GSM name; its tail holds the time of sending,
		// so only the prefix is checked.
		assertEquals(1, PhoneSms.sent.size());
		assertTrue(PhoneSms.sent.get(0), PhoneSms.sent.get(0).startsWith("0699999999: Prise de service\nAgent : Jean Dupont\nNom du GSM : GSM-7\nLe "));
		waitFor(1);
		// The mail arrives separately, with the GSM name in its subject.
		assertEquals("Prise de service : GSM-7", smtp.getReceivedMessages()[0].getSubject());
	}
}
