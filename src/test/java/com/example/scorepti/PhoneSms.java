package com.example.scorepti;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service. Robolectric on SDK 35 has none, so SmsManager.divideMessage throws:
 * this splits messages as a GSM phone does (160 characters, 153 a part when longer) and keeps
 * every message sent, as "number: text", where ShadowSmsManager keeps the last one only.
 */
@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

	static final List<String> sent = new ArrayList<String>();

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int size = text.length() <= 160 ? 160 : 153;
		for (int i = 0; i < text.length(); i += size) {
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		}
		return parts;
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		sent.add(destinationAddress + ": " + String.join("", parts));
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}

	@Implementation
	@Override
	protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		sent.add(destinationAddress + ": " + text);
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
