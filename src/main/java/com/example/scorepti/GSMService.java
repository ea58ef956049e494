/*
 * Keeps an SmsReceiver registered for incoming-SMS broadcasts from onCreate until onDestroy, so
 * messages are handled only while the service runs; binding is not offered, as onBind returns
 * null.
 */
package com.example.scorepti;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;

/**
 * Reçoit les commandes par SMS (?gps, #stop#) tant qu'il tourne.
 */
public class GSMService extends Service {

	private SmsReceiver smsReceiver = new SmsReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(smsReceiver);
	}
}
