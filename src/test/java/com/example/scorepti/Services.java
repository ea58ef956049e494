package com.example.scorepti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the services that Main starts once its licence check has passed. Robolectric calls a
 * phone-state listener back as soon as it is registered, where a phone posts that call after the
 * services already started, so SecuritePositiveService is created before OrientationService.
 */
final class Services {

	static OrientationService orientation;
	static SecuritePositiveService securitePositive;

	/** An accelerometer reading, in m/s² on the phone's x, y and z axes. */
	static void accelerometer(float x, float y, float z) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
		ShadowLooper.idleMainLooper();
	}

	/** The phone's sticky battery broadcast: level in percent, plugged 0 when on battery. */
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** The phone's accelerometer and compass, then the services as Main starts them. */
	static void start() {
		battery(80, 0);
		PhoneSms.sent.clear();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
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

	/** Idles the phone until the condition holds, ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
