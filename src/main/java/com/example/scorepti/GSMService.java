package com.example.scorepti;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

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
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(smsReceiver);
	}
}
