/*
 * Checks how the app answers texts from the emergency number stored under num2sos. Each test
 * builds a GSM PDU, pushes it through the SMS_RECEIVED broadcast, then reads what the shadow SMS
 * manager sent or the stopCalling flag. Setup stores the number, starts the services and feeds a
 * known address and a 12 m fix from the network and GPS providers, so reply text can be matched
 * exactly.
 */
package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records outgoing texts, and getLastSentMultipartTextMessageParams stays null
	 * while nothing was sent, which the no-reply tests rely on.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	/** A GSM SMS-DELIVER PDU, as the radio hands it over: sender +33612345678, 7-bit text. */
	static byte[] pdu(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		out.write(11);
		out.write(0x91);
		for (byte b : new byte[] {0x33, 0x16, 0x32, 0x54, 0x76, (byte) 0xF8}) {
			out.write(b);
		}
		out.write(0x00);
		out.write(0x00);
		for (byte b : new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}) {
			out.write(b);
		}
		out.write(text.length());
		// Packs each character into 7 bits, lowest bits first, and writes a byte whenever 8 bits
		// are held. For "?gps", 28 bits give three bytes in the loop, and the last 4 bits are
		// flushed below, so four bytes in all.
		int bits = 0, value = 0;
		for (char c : text.toCharArray()) {
			value |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(value & 0xFF);
				value >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(value & 0xFF);
		}
		return out.toByteArray();
	}

	static void receive(Context context, String text) {
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu(text)}).putExtra("format", "3gpp"));
		// Idling the main looper delivers the broadcast to the receivers before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void startServices() {
		// The stored number is in national form while the PDU sender is +33612345678; the reply
		// expected below shows the app matches both forms.
		context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).edit().putString("num2sos", "0612345678").commit();
		Services.start();
		PhoneGeocoder.at("1 rue de la Paix", "75002 Paris");
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.8686);
		location.setLongitude(2.3314);
		location.setAccuracy(12f);
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(location);
		// The GPS fix copies the network one, so both providers report the coordinates and the 12
		// m accuracy that the reply must contain.
		Location gps = new Location(location);
		gps.setProvider(LocationManager.GPS_PROVIDER);
		shadowOf(locations).simulateLocation(gps);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gpsRequestIsAnsweredWithThePosition() {
		receive(context, "?gps");
		ShadowSmsManager.TextMultipartParams reply = sms.getLastSentMultipartTextMessageParams();
		assertEquals("+33612345678", reply.getDestinationAddress());
		String text = String.join("", reply.getParts());
		assertTrue(text, text.contains("Précision : 12.0m"));
		assertTrue(text, text.contains("q=48.8686,2.3314"));
		assertTrue(text, text.contains("1 rue de la Paix 75002 Paris"));
	}

	@Test
	public void stopRequestStopsTheCallsAndOtherTextsGetNoReply() {
		receive(context, "bonjour");
		assertNull(sms.getLastSentMultipartTextMessageParams());
		receive(context, "#stop#");
		assertTrue(OrientationService.stopCalling);
		assertNull(sms.getLastSentMultipartTextMessageParams());
	}

	@Test
	public void strangersGetNoPositionAndCannotStopTheCalls() {
		// Changing num2sos after setup makes the PDU sender a stranger, so neither command may
		// act.
		context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).edit().putString("num2sos", "0698765432").commit();
		receive(context, "?gps");
		assertNull(sms.getLastSentMultipartTextMessageParams());
		receive(context, "#stop#");
		assertFalse(OrientationService.stopCalling);
	}

	@Test
	public void bootStartsMain() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// After the boot broadcast, Main must be the next started activity.
		assertEquals(Main.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}
}
