package com.example.scorepti;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the services that Main starts once its licence check has passed. Robolectric calls a
 * phone-state listener back as soon as it is registered, where a phone posts that call after the
 * services already started, so SecuritePositiveService is created before OrientationService.
 */
final class Services {

	static OrientationService orientation;
	static SecuritePositiveService securitePositive;

	/** The phone's sticky battery broadcast: level in percent, plugged 0 when on battery. */
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	static void start() {
		battery(80, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		OrientationService.alarme = false;
		OrientationService.startCounting = false;
		OrientationService.stopCalling = false;
		OrientationService.sosALEnvers = false;
		OrientationService.sosFromMain = false;
		OrientationService.securitePositive = false;
		OrientationService.enAppel = false;
		OrientationService.type = "";
		securitePositive = Robolectric.buildService(SecuritePositiveService.class).create().get();
		orientation = Robolectric.buildService(OrientationService.class).create().startCommand(0, 1).get();
		Robolectric.buildService(GSMService.class).create();
	}
}
