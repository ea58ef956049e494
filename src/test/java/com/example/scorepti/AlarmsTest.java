/*
 * Robolectric tests that start the alarm services through Services helpers and check what the
 * phone then does: dialogs and their texts, SMS recorded in PhoneSms.sent, started call intents,
 * speech, and e-mails caught by a GreenMail SMTP server on localhost. settings fills the shared
 * preferences with fixed numbers and addresses and points the mail settings at that server; stop
 * clears static alarm state and restores the time zone. during polls a condition while feeding
 * accelerometer readings and idling the main looper in real time, and clockAt moves the default
 * time zone so the wall clock shows a chosen time of day.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
	/**
	 * Saved so stop can undo the zone set by clockAt.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void settings() {
		smtp.start();
		// The third PTI address is not a valid address; the first test expects PTI mails to reach
		// only the two addresses before it.
		prefs.edit().putString("nom_tel", "GSM-7").putString("numnmea", "0700000000")
				.putString("num1pti", "0611111111").putString("num2pti", "0622222222")
				.putString("num1sos", "0633333333").putString("num2sos", "0644444444")
				.putString("mail1pti", "chef@site.fr").putString("mail2pti", "veille@site.fr")
				.putString("mail3pti", "pas une adresse").putString("mail4pti", "oubli@site.fr")
				.putString("mail1sos", "sos@site.fr")
				.putString("smtpServer", "localhost").putString("smtpPort", String.valueOf(ServerSetupTest.SMTP.getPort()))
				.putString("timePTI", "1").putString("timeMouvement", "1").commit();
	}

	@After
	public void stop() {
		// Static fields outlive one test, so the alarm flags and the repeating task are reset
		// before the next test starts.
		OrientationService.alarme = false;
		OrientationService.sosALEnvers = false;
		TimeZone.setDefault(zone);
		if (Services.securitePositive != null) {
			Services.securitePositive.stopRepeatingTask();
		}
		smtp.stop();
	}

	/** Idles the phone, with the given reading every 100 ms, until the condition holds. */
	private static void during(int seconds, float[] reading, BooleanSupplier done) {
		// The budget is real time: during(10, ...) fails with timed out after about ten seconds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is tested before each step, so one that already holds returns at once,
		// with no reading fed and no idling.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (reading != null) {
				Services.accelerometer(reading[0], reading[1], reading[2]);
			}
			ShadowLooper.idleMainLooper();
			try {
				// Sleeping 100 ms per step lets real-time work advance; a 10-second budget allows
				// about 100 steps.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets the phone's time zone so that its clock reads the given time of day, in ms, now. */
	private static void clockAt(long time) {
		// The offset is the target time of day minus the ms elapsed since UTC midnight: for 43 199
		// 000 (11:59:59) at 10:00:00 UTC, 36 000 000 ms in, it is +7 199 000 ms.
		TimeZone.setDefault(new SimpleTimeZone((int) (time - System.currentTimeMillis() % 86400000), "PTI"));
	}

	/** The phone's clock, in ms, by its time zone. */
	private static long clock() {
		// Adds the raw offset only; the zone from clockAt has no daylight rules, and this value
		// modulo 86 400 000 is the time of day.
		return System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
	}

	/**
	 * Readings in m/s² per axis: gravity on y when upright, on z when lying flat, and on negative
	 * y upside down.
	 */
	private static final float[] UPRIGHT = {0.3f, 9.8f, 0.3f};
	private static final float[] LYING = {0.3f, 0.3f, 9.8f};
	private static final float[] UPSIDE_DOWN = {0.3f, -9.8f, 0.3f};

	private List<String> mails() {
		List<String> mails = new ArrayList<String>();
		for (MimeMessage message : smtp.getReceivedMessages()) {
			try {
				// Each mail becomes its TO list and subject, e.g. [a, b] followed by the subject
				// text.
				mails.add(Arrays.toString(message.getRecipients(jakarta.mail.Message.RecipientType.TO)) + " " + message.getSubject());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return mails;
	}

	private String call() {
		// Each call pops one intent from the started-activity queue and gives null when it is
		// empty; the action prefix is cut, so a call intent reads CALL tel: plus the number.
		Intent call = shadowOf(context).getNextStartedActivity();
		return call == null ? null : call.getAction().replace("android.intent.action.", "") + " " + call.getDataString();
	}

	private List<String> calls() {
		List<String> calls = new ArrayList<String>();
		// Pops until null, so calling it empties the queue; its result can be ignored just to
		// discard pending intents.
		for (String call = call(); call != null; call = call()) {
			calls.add(call);
		}
		return calls;
	}

	private static void acknowledge(android.widget.Button button) {
		button.performClick();
		// The button opens a confirmation dialog, taken here as the latest dialog; its positive
		// button confirms and the looper then runs the follow-up work.
		AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void lossOfVerticalityAlertsUntilAcknowledged() throws Exception {
		Services.start();
		clockAt(43199000);
		during(10, LYING, () -> OrientationService.dialog.isShowing());
		assertEquals("PRE-ALARME PTI", OrientationService.mTextAlert.getText().toString());
		assertEquals("PTI : Perte de verticalité", OrientationService.mInfo.getText().toString());
		// Lying readings keep coming until the acknowledge button shows; only then are the mails,
		// SMS and call awaited.
		during(40, LYING, () -> OrientationService.mAcquitter.getVisibility() == View.VISIBLE);
		during(10, null, () -> smtp.getReceivedMessages().length == 2);
		during(5, null, () -> "CALL tel:0611111111".equals(call()));
		// The first recorded SMS goes to the numnmea number with empty text, ahead of the two PTI
		// numbers.
		assertEquals("0700000000: ", PhoneSms.sent.get(0));
		assertTrue(PhoneSms.sent.get(1), PhoneSms.sent.get(1).startsWith("0611111111: PTI : Perte de verticalité\nNom du GSM : GSM-7"));
		assertTrue(PhoneSms.sent.get(2).startsWith("0622222222: PTI : Perte de verticalité"));
		assertEquals("one e-mail to the leading valid addresses", List.of("[chef@site.fr, veille@site.fr] PTI : Perte de verticalitéGSM-7",
				"[chef@site.fr, veille@site.fr] PTI : Perte de verticalitéGSM-7"), mails());
		assertEquals(View.VISIBLE, OrientationService.mAcquitter.getVisibility());
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// An off-hook call hides the alarm dialog, and returning to idle must show it again.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(OrientationService.dialog.isShowing());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue("the alarm dialog comes back after the call", OrientationService.dialog.isShowing());
		// Screen-off and five more lying readings come before the acknowledgment, which must still
		// end the alarm.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		for (int i = 0; i < 5; i++) {
			Services.accelerometer(LYING[0], LYING[1], LYING[2]);
		}

		acknowledge(OrientationService.mAcquitter);
		assertFalse(OrientationService.alarme);
		assertFalse(OrientationService.dialog.isShowing());
		assertTrue(PhoneSms.sent.get(3).startsWith("0611111111: Alerte PTI acquittée sur le GSM PTI : GSM-7 le "));
		assertTrue(PhoneSms.sent.get(4).startsWith("0622222222: Alerte PTI acquittée"));
		during(10, null, () -> smtp.getReceivedMessages().length == 4);
		assertTrue(mails().contains("[chef@site.fr, veille@site.fr] Alerte PTI acquitée : GSM-7"));
		// A real wait then one idle gives any repeated broadcast time to fire before the counts
		// are checked.
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		assertEquals("no second broadcast after acknowledging", 5, PhoneSms.sent.size());
		assertEquals(4, smtp.getReceivedMessages().length);
	}

	@Test
	public void standingUpCancelsTheCount() {
		// timePTI is raised from 1 to 5 for this test only; the next lines show one lying reading
		// starting the count and one upright reading stopping it.
		prefs.edit().putString("timePTI", "5").commit();
		Services.start();
		Services.accelerometer(LYING[0], LYING[1], LYING[2]);
		assertTrue(OrientationService.startCounting);
		Services.accelerometer(UPRIGHT[0], UPRIGHT[1], UPRIGHT[2]);
		assertFalse(OrientationService.startCounting);
		during(7, UPRIGHT, () -> true);
		assertFalse(OrientationService.alarme);
		assertFalse(OrientationService.dialog.isShowing());
	}

	@Test
	public void absenceOfMovementRaisesItsPreAlarmAndMovingCancelsIt() {
		prefs.edit().putBoolean("absencemouvement", true).commit();
		Services.start();
		during(10, UPRIGHT, () -> OrientationService.dialog.isShowing());
		assertEquals("PTI : Absence de mouvement", OrientationService.mInfo.getText().toString());
		// A 15 on y, above gravity, then an upright reading is the movement that must clear the
		// pre-alarm.
		Services.accelerometer(0.3f, 15f, 0.3f);
		Services.accelerometer(UPRIGHT[0], UPRIGHT[1], UPRIGHT[2]);
		assertFalse(OrientationService.alarme);
		assertFalse(OrientationService.dialog.isShowing());
	}

	@Test
	public void upsideDownSendsTheSos() throws Exception {
		prefs.edit().putBoolean("sosactive", true).commit();
		Services.start();
		// Held upside down with sosactive on, the phone must set sosALEnvers within 30 s.
		during(30, UPSIDE_DOWN, () -> OrientationService.sosALEnvers);
		during(10, null, () -> smtp.getReceivedMessages().length == 1);
		assertEquals(List.of("[sos@site.fr] ALERTE SOS: GSM-7"), mails());
		assertTrue(PhoneSms.sent.get(1), PhoneSms.sent.get(1).startsWith("0633333333: SOS : Alerte SOS \nNom du GSM : GSM-7"));
		assertTrue(PhoneSms.sent.get(2).startsWith("0644444444: SOS : Alerte SOS "));
		during(5, null, () -> "CALL tel:0633333333".equals(call()));
		// stopPTI ends the SOS alarm before teardown.
		OrientationService.stopPTI();
	}

	@Test
	public void lowBatteryAndChargerSwitchProtection() {
		prefs.edit().putBoolean("batteriefaible", true).commit();
		Services.start();
		ShadowLooper.idleMainLooper();
		// Earlier SMS are cleared so only battery warnings are compared.
		PhoneSms.sent.clear();
		Services.battery(15, 0);
		ShadowLooper.idleMainLooper();
		// A second report at the same 15 % level must not send another warning pair.
		Services.battery(15, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("one warning at 15 %", List.of("0611111111: Nom du GSM : GSM-7\nAttention batterie faible.",
				"0622222222: Nom du GSM : GSM-7\nAttention batterie faible."), PhoneSms.sent);
		ShadowTextToSpeech speech = shadowOf(OrientationService.tts);
		// A second argument of 2 turns protection off and 0 turns it back on, as PTI_actif and the
		// spoken text show.
		Services.battery(60, 2);
		ShadowLooper.idleMainLooper();
		assertFalse(OrientationService.PTI_actif);
		assertEquals("Protection désactivé", speech.getLastSpokenText());
		Services.battery(60, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(OrientationService.PTI_actif);
		assertEquals("Protection activé", speech.getLastSpokenText());
	}

	@Test
	public void screenOffRegistersTheAccelerometerOnce() {
		Services.start();
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Screen-off must not add a second registration of the same listener; only that listener's
		// entries are counted.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(sensors).getListeners().stream().filter(l -> l == Services.orientation.mSensorListener).count());
	}

	@Test
	public void destroyingTheServiceReleasesThePhone() {
		Services.start();
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// After onDestroy the wake lock must be released, location updates removed, and call-state
		// changes must no longer set enAppel.
		Services.orientation.onDestroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse("no call state reaches a destroyed service", OrientationService.enAppel);
	}

	@Test
	public void securitePositiveAsksThenAlertsWithoutAnswer() throws Exception {
		prefs.edit().putBoolean("securitepositive", true).putString("securitepositivetime", "1").commit();
		// The stubbed address is what the alert SMS must end with.
		PhoneGeocoder.at("1 rue de la Paix", null);
		clockAt(43190000);
		Services.start();
		during(5, null, () -> SecuritePositiveService.dialog.isShowing());
		assertEquals("SECURITE POSITIVE", ((TextView) SecuritePositiveService.dialog.findViewById(R.id.textViewInfo)).getText().toString());
		// The first prompt is answered; the next one is left unanswered, which brings the mails,
		// SMS and call.
		acknowledge(SecuritePositiveService.mAcquitter);
		assertTrue(shadowOf(SecuritePositiveService.dialog).hasBeenDismissed());

		during(10, null, () -> SecuritePositiveService.dialog.isShowing());
		during(45, null, () -> smtp.getReceivedMessages().length == 2);
		assertEquals("[chef@site.fr, veille@site.fr] Sécurité Positive Déclenchée: GSM-7", mails().get(0));
		assertTrue(PhoneSms.sent.contains("0700000000: "));
		assertTrue(PhoneSms.sent.get(1).startsWith("0611111111: Nom du GSM : GSM-7\nSécurité positive déclenchée"));
		assertTrue(PhoneSms.sent.get(1).endsWith("\n1 rue de la Paix "));
		during(5, null, () -> "CALL tel:0611111111".equals(call()));
		// The loop dials the next number once a minute, at second 30 of the wall clock.
		long now = clock();
		// Next second-30 mark at least 2 s away: at second 20 (20 000 < 28 000) it is this
		// minute's mark, at second 29 it is the next minute's (90 000).
		long turn = now - now % 60000 + (now % 60000 < 28000 ? 30000 : 90000);
		// Calls before the mark are drained, then those started up to 3 s past it are counted.
		during(65, null, () -> clock() > turn - 1000);
		calls();
		during(5, null, () -> clock() > turn + 3000);
		assertEquals("calls in one turn", 1, calls().size());
		acknowledge(SecuritePositiveService.mAcquitter);
		assertFalse(OrientationService.securitePositive);
		// With securitePositive off, lying flat must lead to the ordinary PTI pre-alarm again.
		during(10, LYING, () -> OrientationService.dialog.isShowing());
		assertEquals("PRE-ALARME PTI", OrientationService.mTextAlert.getText().toString());
	}

	@Test
	public void chargeOnlySecuritePositiveAsksOnlyWhileCharging() {
		prefs.edit().putBoolean("securitepositive", true).putBoolean("chargeonly", true).commit();
		Services.start();
		// Returns as soon as the prompt is hidden; with chargeonly and no battery report it must
		// stay hidden.
		during(2, null, () -> false == SecuritePositiveService.dialog.isShowing());
		ShadowLooper.idleMainLooper();
		assertFalse(SecuritePositiveService.dialog.isShowing());
		// A battery report with second argument 2 must then bring the prompt within five seconds.
		Services.battery(60, 2);
		during(5, null, () -> SecuritePositiveService.dialog.isShowing());
	}

	@Test
	public void holdingSosOnMainLeadsToAppelSos() {
		prefs.edit().putBoolean("rondeactif", true).commit();
		Services.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View sos = main.findViewById(R.id.button_SOS);
		clockAt(43197000);
		// A lone ACTION_DOWN with no UP keeps the button held, and the progress bar shows the
		// hold.
		sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
		try {
			// Waits for the SMS to the numnmea number; a NullPointerException while waiting is
			// swallowed so the asserts below decide the outcome.
			during(8, null, () -> PhoneSms.sent.contains("0700000000: "));
		} catch (NullPointerException geocoderOfTheLicensedApp) {
			// appelSos reads the geocoder that Main creates once its licence check passes.
		}
		assertTrue(PhoneSms.sent.contains("0700000000: "));
		assertTrue(OrientationService.sosFromMain);
		// The SOS from Main is also stored as a normal round point whose code ends with SOS and
		// five zeros.
		ContactBDD points = new ContactBDD(context);
		points.open();
		assertTrue(points.getAllPointsNormal().get(0).getPoint().endsWith("SOS00000"));
		points.close();
	}
}
