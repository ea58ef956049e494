package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Receives location, NMEA and text-to-speech callbacks itself; sensor, battery, screen and call
 * events come through the listeners held in its fields.
 */
public class OrientationService extends Service implements LocationListener,
		TextToSpeech.OnInitListener, GpsStatus.NmeaListener {
	/**
	 * Points at the service itself and is used wherever a Context is needed, including the dialog
	 * constructor and startActivity for calls.
	 */
	Context context = this;
	/**
	 * Last countdown value shown by launchAlarm, so vibration and speech happen once per change of
	 * value rather than on every sensor event.
	 */
	private int ancien_decompte = 0;
	private boolean diffusion = false;
	public Sensor sensor;
	/**
	 * Last accelerometer reading in m/s², shared statically; events from any other registered
	 * sensor reuse these values.
	 */
	public static float x, y, z;
	public SensorManager sensorManager;
	float[] mGravity;
	float[] mGeomagnetic;

	// Détection de perte de verticalité, d'absence de mouvement et de SOS (téléphone à l'envers)
	public SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int acc) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events are ignored unless startPTI has set PTI_actif and securitePositive is clear;
			// stopPTI and a plugged charger clear PTI_actif.
			if (PTI_actif && !securitePositive) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					mGravity = event.values;
					x = event.values[0];
					y = event.values[1];
					z = event.values[2];
					// mag is the total acceleration, about 9.81 for a phone at rest.
					double mag = Math.sqrt(x * x + y * y + z * z);
					// angle en degrés, ramené par rapport à l'horizontale
					inclinaison = Math.round(Math.toDegrees(Math.acos(y / mag))) - 90;
				}
				// acos(y/mag) is the angle between the phone's y axis and gravity, so upright
				// gives -90, flat gives 0 and upside down gives 90. With the default setting 60,
				// degre is -60: a tilt of more than 30° from upright starts the tilt count, while
				// values above 70 (within 20° of upside down) are left to the SOS branch.
				if (inclinaison > degre && !startCounting && !alarme
						&& inclinaison < 70.0f && !sosFromMain) {
					type = "verticalité";
					alarmType = "PTI : Perte de verticalité";
					stopCalling = false;
					startCounting = true;
					MyTask mTask = new MyTask();
					mTask.execute();
				} else if ((inclinaison < degre || inclinaison > 70.0f)
						&& (startCounting || alarme)
						&& type.equals("verticalité")) {
					// Back upright, or turned over, while a tilt count or tilt alarm runs:
					// launchCounting sees startCounting false and stops, the sounds are rewound
					// and the dialog closed. Only an episode of the tilt type is reset here.
					startCounting = false;
					alarme = false;
					if (media.isPlaying()) {
						media.pause();
						media.seekTo(0);
					}
					if (mediaMouvement.isPlaying()) {
						mediaMouvement.pause();
						mediaMouvement.seekTo(0);
					}
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// While alarme is set, every sensor event refreshes the countdown; launchAlarm
				// unregisters this listener once it starts the broadcast.
				if (alarme) {
					launchAlarm();
				}
				// mAccel is a decaying sum of changes in total acceleration: each event keeps 90%
				// of it and adds the new change. At rest the changes are near zero and it sinks
				// toward 0, below 2.6; a jolt that adds 3 m/s² to a settled value near 0 brings it
				// to about 3 and ends a still count.
				mAccelLast = mAccelCurrent;
				mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
				float delta = mAccelCurrent - mAccelLast;
				mAccel = mAccel * 0.9f + delta;
				// A still count needs the absenceMouvement option, the phone upright enough not to
				// count as a tilt, and no other count or alarm running.
				if (mAccel < 2.6f && inclinaison < degre && !startCounting
						&& !alarme && absenceMouvement && inclinaison < 70.0f
						&& !sosFromMain) {
					type = "mouvement";
					alarmType = "PTI : Absence de mouvement";
					startCounting = true;
					MyTask mTask = new MyTask();
					mTask.execute();
				} else if (mAccel > 2.6f && (startCounting || alarme)
						&& type.equals("mouvement")
						|| type.equals("mouvement") && inclinaison > 70.0f) {
					// Java binds && before ||, so this branch runs either on movement during a
					// still count or alarm, or whenever type is still "mouvement" and the phone is
					// near upside down.
					startCounting = false;
					alarme = false;
					stopCalling = false;
					if (media.isPlaying()) {
						media.pause();
						media.seekTo(0);
					}
					if (mediaMouvement.isPlaying()) {
						mediaMouvement.pause();
						mediaMouvement.seekTo(0);
					}
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// Near upside down with SOS enabled starts the 20-second SOS count. sosALEnvers
				// and sosFromMain stay set after a trigger until sendCall finishes its list or
				// stopPTI clears them, so no second SOS starts in between.
				if (inclinaison > 70.0f && !startCounting && !alarme
						&& !sosALEnvers && sosActive && !sosFromMain) {
					type = "sos";
					alarmType = "SOS : Alerte SOS ";
					startCounting = true;
					MyTask mTask = new MyTask();
					mTask.execute();
				} else if (inclinaison < 70.0f && startCounting
						&& type.equals("sos") && sosActive) {
					// Turning the phone back before the count ends cancels the SOS and stops any
					// vibration started at second 5.
					mVibrator.cancel();
					startCounting = false;
				}
			}
		}
	};
	/**
	 * degre is the tilt threshold, the negated setting from onCreate; inclinaison is the latest
	 * angle on the scale traced in the listener.
	 */
	public float degre = -60, inclinaison;
	static final int TIME_DIALOG_ID = 998;
	/**
	 * Seconds since the last 12-hour boundary, as computed in launchCounting; depart holds that
	 * value at the start of the current count.
	 */
	private static int now;
	private int depart;
	/**
	 * Seconds of tilt and of stillness before the alarm is raised, read from preferences in
	 * onCreate.
	 */
	private int timePTI;
	private int timeMouvement;
	private int inclinaison_int;

	// Écran éteint : relance du capteur et ouverture de l'écran noir
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onStart holds only screen-off, so this is the only action
			// that reaches the receiver.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				unlockTheScreen(getApplicationContext());
				// Unregistering first leaves one registration on the accelerometer. It removes the
				// listener from every sensor, including the magnetometer added on acknowledgment,
				// and registering again brings events back after launchAlarm stopped them.
				sensorManager.unregisterListener(mSensorListener);
				sensorManager.registerListener(mSensorListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);
				// Alternates: the first screen-off opens the named package, the next only resets
				// the flag, and the third opens it again.
				if (!screenOff) {
					openApplication("fr.scoremb.blackscreen");
					screenOff = true;
				} else {
					screenOff = false;
				}
			}
		}
	};
	/**
	 * Current and previous acceleration magnitude, and the smoothed change used to detect
	 * stillness.
	 */
	private float mAccelCurrent;
	private float mAccelLast;
	private float mAccel;
	MediaPlayer player;
	private List<Address> addresses;
	private Geocoder geocoder;
	/**
	 * Static players shared with stopPTI, created once in onCreate and rewound with seekTo(0)
	 * rather than released, so the next alarm can start them again.
	 */
	private static MediaPlayer media;
	private static MediaPlayer mediaMouvement;
	private boolean sosActive;
  private boolean absenceMouvement;
  private String address = "";
  private String city = "";
  private float accuracy;
	private static double latitude;
	private static double longitude;
	/**
	 * Last fix as text, read by sendSms and the Call task to build the position and the map link;
	 * empty until the first location update.
	 */
	public static String latitude_str = "";
	public static String longitude_str = "";
	public static String accuracy_str = "";
	/**
	 * Last GGA sentence that carried a fix, sent unchanged to the NMEA number.
	 */
	public static String nmea_str = "";
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
  public static TextView mDecompte, mTextAlert, mDeclenchement, mInfo;
	public static Button mAcquitter;
	public static Dialog dialog;
  /**
   * These flags are written on the main thread and read by the busy loops in launchCounting and
   * sendCall on AsyncTask threads; volatile makes each write visible to those loops.
   */
  public static volatile boolean PTI_actif = false;
	public static int numero_Appel = 0;
	/**
	 * True between off-hook and idle; sendCall waits for it to clear before it dials the next
	 * number or sounds the siren.
	 */
	public static volatile boolean enAppel = false;
	/**
	 * Starts true so that the first unplugged battery broadcast counts as a change and activates
	 * protection.
	 */
	private boolean battery_charging = true;
	/**
	 * Last battery level seen, -1 before the first broadcast.
	 */
	private int niveau_batterie = -1;
	/**
	 * Kind of the current or last episode: "verticalité", "mouvement" or "sos". It stays set after
	 * the episode ends and selects the recipients and messages.
	 */
	public static String type = "";
	/**
	 * Set when the SOS count fires; it keeps the SOS dialling loop in sendCall running and blocks
	 * a new SOS.
	 */
	public static volatile boolean sosALEnvers = false;
	public static String gMapsLink = "";
  /**
   * While set, the PTI dialling loop skips its calls at second 30; the siren at second 0 still
   * sounds.
   */
  public static volatile boolean stopCalling = false;
  /**
   * True while launchCounting is spinning; clearing it from any thread ends the count.
   */
  public static volatile boolean startCounting = false;
	/**
	 * True from the end of a tilt or still count until acknowledgment or stopPTI; the PTI dialling
	 * loop runs while it stays set.
	 */
	public static volatile boolean alarme = false;
	private static int securitepositive = 1;
	/**
	 * While set, the sensor listener ignores every event.
	 */
	public static volatile boolean securitePositive = false;
	/**
	 * Built with the service before onCreate runs; sendSms opens and closes it around each point
	 * it writes.
	 */
	ContactBDD contactBdd = new ContactBDD(this);
	private String alarmType = "";
	/**
	 * Body of the last alert SMS, built in sendSms and reused by sendEmail, so sendSms must run
	 * first.
	 */
	private String messageText = "";
	public static boolean pti_cascade;
	private static Vibrator mVibrator;
	public static TextToSpeech tts;
	/**
	 * Set by the SOS trigger; it blocks new tilt, still and SOS counts until cleared.
	 */
	public static volatile boolean sosFromMain = false;
	public static boolean screenOff = false;
	/**
	 * Vibration patterns in milliseconds: the first value is the wait, then on and off times
	 * alternate. pattern waits 200, vibrates 1000, pauses 200 and vibrates 1000; pattern2 gives
	 * three 300 ms pulses 200 ms apart.
	 */
	long[] pattern = { 200, 1000, 200, 1000 };
	long[] pattern2 = {0,300,200,300,200,300,200};
	/**
	 * Used only through checkEmail, which needs the whole string to match, so an empty preference
	 * never counts as an address.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	private EnvoyerEmailAcquittement mEnvoyerEmailAcquittement = null;
	/**
	 * Audio state before the service changed anything, taken in onCreate and restored when a call
	 * goes idle.
	 */
	public static int oldAudioMode;
	public static int oldRingerMode;
	public static boolean isSpeakerPhoneOn;
	LocationManager locationManager = null;
	/**
	 * Kept so onDestroy can pass the same listener to stop call-state updates.
	 */
	private PhoneCallListener phoneListener;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound.
		return null;
	}

	@Override
	public void onCreate() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		// Numeric settings are stored as strings and parsed with Integer.parseInt; a non-numeric
		// value throws and stops creation.
		sosActive = sharedPreferences.getBoolean("sosactive", false);
		absenceMouvement = sharedPreferences.getBoolean("absencemouvement", false);
		String inclinaison_str = sharedPreferences.getString("inclinaison", "60");
		String timePTI_str = sharedPreferences.getString("timePTI", "30");
		String timeMouvement_str = sharedPreferences.getString("timeMouvement", "120");
		inclinaison_int = Integer.parseInt(inclinaison_str);
		// The setting is in positive degrees of tilt; negating it maps it onto the inclinaison
		// scale, e.g. 60 gives -60.
		degre = inclinaison_int * -1;
		timePTI = Integer.parseInt(timePTI_str);
		timeMouvement = Integer.parseInt(timeMouvement_str);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// TYPE_SYSTEM_ALERT lets a dialog built from a service context appear above other apps.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setContentView(R.layout.pti_active);

		// The players are created once and reused for every alarm.
		media = MediaPlayer.create(OrientationService.this,
				R.raw.alarme_perte_verticalite);
		media.setLooping(false);
		mediaMouvement = MediaPlayer.create(OrientationService.this,
				R.raw.alarme_absence_mouvement);
		mediaMouvement.setLooping(false);

		// Accéléromètre pr absence de mouvement//***************************************************************
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mAccel = 0.00f;
		// Starting both magnitudes at standard gravity makes the first delta near zero for a phone
		// at rest, instead of a jump of about 9.8 that would read as movement.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		// ***********************************************************************************************************
		geocoder = new Geocoder(this, Locale.getDefault());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is preferred when enabled, otherwise the network provider, with 20 s and 150 m as
		// the minimum time and distance between updates.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 20000, 150f, this);
		} else {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 20000, 150f, this);
		}
		// NMEA sentences arrive through onNmeaReceived.
		locationManager.addNmeaListener(this);
		phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		
		//Text to speech
		tts = new TextToSpeech(getApplicationContext(), this);
		
		AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Captured before any call changes them, so the idle handler can put them back.
		oldAudioMode = audio.getMode();
		oldRingerMode = audio.getRingerMode();
		isSpeakerPhoneOn = audio.isSpeakerphoneOn();
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The full wake lock is held from creation until onDestroy and keeps the CPU and screen
		// awake, so sensor events and the busy loops keep running.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire(); 
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		if (tts != null) {
	        tts.stop();
	        tts.shutdown();
	    }
		this.stopSelf();
		// sensorManager, both receivers and the listener are set up in onStart, so onDestroy
		// assumes onStart has run; unregisterReceiver throws for a receiver that was never
		// registered.
		sensorManager.unregisterListener(mSensorListener);
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mReceiver);
		// stopPTI clears the flags, which ends any counting or dialling loop still running.
		stopPTI();
		wakeLock.release();
		locationManager.removeUpdates(this);
		locationManager.removeNmeaListener(this);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		
		// A null receiver returns the sticky battery intent without registering anything.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
				|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		// On the charger, protection stays off and the other service is told; unplugged, it starts
		// at once.
		if(isCharging){
			SecuritePositiveService.charge(true);
		}else{
			startPTI();
		}
		
		// Views of the dialog built in onCreate, held statically so the phone listener and stopPTI
		// work on the same instances.
		mDecompte = (TextView) dialog.findViewById(R.id.textViewDecompte);
		mTextAlert = (TextView) dialog.findViewById(R.id.textViewAlerte);
		mDeclenchement = (TextView) dialog
				.findViewById(R.id.textViewDeclenchement);
		mInfo = (TextView) dialog.findViewById(R.id.textViewInfo);
		mAcquitter = (Button) dialog.findViewById(R.id.buttonAcquitter);
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Only the accelerometer is registered here; the magnetometer is added on acknowledgment.
		sensorManager.registerListener(mSensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state at once; with
		// the charger out, this speaks the activation message right after start.
		registerReceiver(mBroadcastReceiver, filter);

		IntentFilter filter_screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
       registerReceiver(mReceiver, filter_screen);
	   

	}

	/**
	 * Busy-waits on the MyTask thread until startCounting goes false, either below or from the
	 * sensor listener. Times are seconds on a 12-hour clock, e.g. 10:05:30 gives 30 + 5*60 +
	 * 10*3600 = 36330; a count that passes noon or midnight adds the 12 hours back.
	 */
	public void launchCounting() {
		Calendar c = Calendar.getInstance();
		depart = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60
				+ c.get(Calendar.HOUR) * 3600;
		// Spins without sleeping; each pass reads the clock and checks the limit for the current
		// type.
		while (startCounting) {
			Calendar cal = Calendar.getInstance();
			now = cal.get(Calendar.SECOND) + cal.get(Calendar.MINUTE) * 60
					+ cal.get(Calendar.HOUR) * 3600;
			if (now < depart) now += 43200;
			if (type.equals("verticalité")) {
				int count_temps = now - depart;
				// The comparison is strict: with timePTI 30 and a start at 10:00:00, the alarm is
				// raised on the first pass in second 31.
				if (count_temps > timePTI) {
					alarme = true;
					startCounting = false;
				}
			} else if (type.equals("mouvement")) {
				int count_temps = now - depart;
				if (count_temps > timeMouvement) {
					alarme = true;
					startCounting = false;
				}
			} else if (type.equals("sos")) {
				int count_temps = now - depart;
				// Equality holds for every pass during that whole second, so vibrate is called on
				// each of those passes.
				if(count_temps == 5){
					mVibrator.cancel();
					mVibrator.vibrate(pattern, 0);
				}
				if (count_temps > 20) { // déclenchement du SOS au bout de
										// 20sec
					sosFromMain = true;
					sosALEnvers = true;
					startCounting = false;
					mVibrator.cancel();
					// Repeat index -1 plays pattern2 once. pattern, started at 5 s, uses 0,
					// so it loops until cancel().
					mVibrator.vibrate(pattern2, -1);
					// Call runs the SOS broadcast: address lookup, SMS, email, then calls.
					Call mCall = new Call();
					mCall.execute();
				}
			}
		}
	}

	public void launchAlarm() {
		// Same 12-hour second count as launchCounting and measured from the same start, so the
		// countdown includes the delay already spent.
		Calendar c = Calendar.getInstance();
		int sec = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60
				+ c.get(Calendar.HOUR) * 3600;
		if (sec < depart) sec += 43200;
		// Stays 0 for any other type, which does not start the broadcast.
		int decompte = 0;
		int count_temps = sec - depart;
		if (type.equals("verticalité")) {
			// The countdown ends 20 s after the tilt delay: with timePTI 30 the screen shows 19 at
			// 31 s after the start and -1 at 51 s, which starts the broadcast.
			decompte = timePTI + 20 - count_temps;
		} else if (type.equals("mouvement")) {
			// Stillness adds 30 s: with timeMouvement 120, the screen shows 29 when the alarm is
			// raised at 121 s.
			decompte = timeMouvement + 30 - count_temps;
		}

		if (decompte < 0) {
			// diffusion keeps launchCall to once per alarm, even when screen-off registers the
			// listener again while the alarm is being broadcast.
			if (diffusion) return;
			diffusion = true;
			speakOut("Diffusion des alarmes");
			decompte = 0;
			// Unregistering stops the sensor events that call launchAlarm. The listener is
			// registered again on acknowledgment or screen-off.
			sensorManager.unregisterListener(mSensorListener);
			// delay sleeps one second on the calling thread before the broadcast starts.
			delay();
			launchCall();

		} else if (ancien_decompte != decompte && !type.equals("mouvement")) {
			// Every other type vibrates for 400 ms on each new value; stillness alarms stay silent
			// here.
			mVibrator.vibrate(400);
		}
		// In the broadcast case this runs after launchCall, so the counter shows 0 over the blank
		// text launchCall set.
		mDecompte.setText(String.valueOf(decompte));
		// Speech follows changes only: "Alarme. Dans " at 12, then each number from 10 down to 0;
		// 11 is not spoken.
		if (ancien_decompte != decompte && decompte == 12) {
			speakOut("Alarme. Dans ");
		}
		if (ancien_decompte != decompte && decompte < 11) {
			speakOut(String.valueOf(decompte));
		}
		ancien_decompte = decompte;
		// Colours swap on each new value, white when even and yellow when odd, so the dialog
		// flashes during the countdown.
		if (decompte % 2 == 0) {
			mDecompte.setTextColor(getResources().getColor(R.color.white));
			mTextAlert.setTextColor(getResources().getColor(R.color.white));
			mDeclenchement
					.setTextColor(getResources().getColor(R.color.white));
			mInfo.setTextColor(getResources().getColor(R.color.white));
		} else {
			mDecompte.setTextColor(getResources().getColor(R.color.yellow));
			mTextAlert.setTextColor(getResources().getColor(R.color.yellow));
			mDeclenchement.setTextColor(getResources()
					.getColor(R.color.yellow));
			mInfo.setTextColor(getResources().getColor(R.color.yellow));
		}

	}

	public void launchCall() {
		// Switches the dialog from countdown to acknowledgment: the button that MyTask hid is
		// shown and wired.
		mTextAlert.setText("");
		mDeclenchement.setText("Touchez l'écran pour acquitter l'alerte PTI");
		mDecompte.setText("");
		mAcquitter.setVisibility(View.VISIBLE);
		mAcquitter.setClickable(true);
		mAcquitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation is a separate system-alert dialog, since it is shown from a
				// service context.
				final AlertDialog alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(getApplicationContext(),
								android.R.style.Theme_Holo_Dialog)).create();
				alertDialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alertDialog.setTitle("Acquitter l'alerte PTI");
				alertDialog.setMessage("Voulez-vous acquitter l'alerte PTI");
				alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
				alertDialog.setButton("Oui",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInt,
									int which) {
								// Clearing alarme ends the PTI dialling loop in sendCall on its
								// next check and stops the listener from calling launchAlarm.
								alarme = false;
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								// The listener, unregistered when the broadcast began, comes back
								// on the accelerometer and the magnetometer at the normal rate.
								sensorManager.registerListener(mSensorListener,
										sensorManager
												.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
										SensorManager.SENSOR_DELAY_NORMAL);
								sensorManager.registerListener(mSensorListener,
										sensorManager
												.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
										SensorManager.SENSOR_DELAY_NORMAL);
								
								speakOut("Alarme acquitée. Diffusion du message");
								// acquitterPTI runs on the click's thread, including its four
								// one-second delays.
								acquitterPTI();
								
							}

						});
				alertDialog.setButton2("Non",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}

						});
				alertDialog.show();

			}
		});
		// Call runs address lookup, SMS, email and the dialling loop on a background thread.
		Call mCall = new Call();
		mCall.execute();

	}
	
	//Text to speech
	public static void speakOut(String text) {
		// QUEUE_FLUSH drops anything still queued, so each new text cuts off the one before.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	//Text to speech
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
	        // The engine is switched to French; missing or unsupported language data is only
	        // logged.
	        int result = tts.setLanguage(Locale.FRENCH);
	        if (result == TextToSpeech.LANG_MISSING_DATA	|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
	            Log.e("TTS", "This Language is not supported");
	        } 
	    } else {
	        Log.e("TTS", "Initilization Failed!");
	    }
		
	}

	/**
	 * Finds the first PID of a running process by its package name.
	 * 
	 * @param packagename
	 *            The package name to find.
	 * @return PID of the process or -1.
	 */
	public int findPIDbyPackageName(String packagename) {
		int result = -1;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (am != null) {
			List<ActivityManager.RunningAppProcessInfo> pids = am
					.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> iter = pids
					.iterator();

			while (iter.hasNext()) {
				ActivityManager.RunningAppProcessInfo pi = iter.next();
				// The process name must equal the package name, ignoring case, so a process whose
				// name adds a suffix after the package is not found.
				if (pi.processName.equalsIgnoreCase(packagename))
					result = pi.pid;
				if (result != -1)
					return result;
			}

			return result;
		} else {
			return -1;
		}
	}

	/**
	 * Kills all processes of the given package.
	 * 
	 * @param packagename
	 *            The package name of which the processes should be killed.
	 * @return True if actually all processes of the package have been killed,
	 *         false otherwise. If a package does not exist, true is returned.
	 */
	public boolean killPackageProcesses(String packagename) {
		boolean result = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (am != null) {
			// The result reflects the process list right after the kill request.
			am.killBackgroundProcesses(packagename);

			if (isPackageRunning(packagename) == true)
				result = false;
			else
				result = true;
		} else
			result = false;

		return result;
	}

	/**
	 * Tests if the given package is running somewhere.
	 * 
	 * @param packagename
	 *            The package name to test.
	 * @return True if it is found, false otherwise.
	 */
	public boolean isPackageRunning(String packagename) {
		if (findPIDbyPackageName(packagename) != -1)
			return true;

		return false;
	}

	/**
	 * Launches the given package.
	 * 
	 * @param packageName
	 *            The package name to launch.
	 */
	public void openApplication(String packageName) {
	    try {
	 
	        PackageManager pm = getPackageManager();
	        // Any failure, including a package with no launch intent, is caught and printed, so
	        // the screen-off receiver carries on.
	        Intent intent = pm.getLaunchIntentForPackage(packageName);
	        startActivity(intent);
	 
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	// receiver pour récup info de la charge de la batterie
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// A missing extra reads as 0, which stands for unplugged for EXTRA_PLUGGED and
				// empty for EXTRA_LEVEL.
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				
				// Fires only when the level reaches exactly 15. ACTION_BATTERY_CHANGED is sent on
				// each battery change, so niveau_batterie keeps the warning to once at that level.
				if (level == 15 && niveau_batterie != 15 && plugged != BatteryManager.BATTERY_PLUGGED_AC
						&& plugged != BatteryManager.BATTERY_PLUGGED_USB) {
					// The warning is spoken first; SMS follow only when the batteriefaible option
					// is on.
					speakOut("Attention batterie faible");
					SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
					String num1pti = sharedPreferences.getString("num1pti",
							"");
					String num2pti = sharedPreferences.getString("num2pti",
							"");
					String num3pti = sharedPreferences.getString("num3pti",
							"");
					String num4pti = sharedPreferences.getString("num4pti",
							"");
					String nomtel = sharedPreferences.getString("nom_tel",
							"");
					boolean batteriefaible = sharedPreferences.getBoolean("batteriefaible",
							false);

					if(batteriefaible== true){
						// Each non-empty number gets the same message, split into parts if needed,
						// followed by a one-second pause; a failure shows a toast and moves on to
						// the next number.
						if (num1pti.length() != 0) {
							try {
								SmsManager sms = SmsManager.getDefault();
								String longMessage = "Nom du GSM : "
										+ nomtel.toString()
										+ System.getProperty("line.separator")
										+ "Attention batterie faible.";
								ArrayList<String> parts = sms
										.divideMessage(longMessage);
								sms.sendMultipartTextMessage(num1pti.toString(), null,
										parts, null, null);
								delay();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "SMS non-envoyé",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
						if (num2pti.length() != 0) {
							try {
								SmsManager sms = SmsManager.getDefault();
								String longMessage = "Nom du GSM : "
										+ nomtel.toString()
										+ System.getProperty("line.separator")
										+ "Attention batterie faible.";
								ArrayList<String> parts = sms
										.divideMessage(longMessage);
								sms.sendMultipartTextMessage(num2pti.toString(), null,
										parts, null, null);
								delay();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "SMS non-envoyé",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
						if (num3pti.length() != 0) {
							try {
								SmsManager sms = SmsManager.getDefault();
								String longMessage = "Nom du GSM : "
										+ nomtel.toString()
										+ System.getProperty("line.separator")
										+ "Attention batterie faible.";
								ArrayList<String> parts = sms
										.divideMessage(longMessage);
								sms.sendMultipartTextMessage(num3pti.toString(), null,
										parts, null, null);
								delay();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "SMS non-envoyé",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
						if (num4pti.length() != 0) {
							try {
								SmsManager sms = SmsManager.getDefault();
								String longMessage = "Nom du GSM : "
										+ nomtel.toString()
										+ System.getProperty("line.separator")
										+ "Attention batterie faible.";
								ArrayList<String> parts = sms
										.divideMessage(longMessage);
								sms.sendMultipartTextMessage(num4pti.toString(), null,
										parts, null, null);
								delay();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "SMS non-envoyé",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}
				}
				// Stored after the check, so a later broadcast still at 15 is not treated as a new
				// arrival at that level.
				niveau_batterie = level;

				// battery_charging starts true, so the first unplugged broadcast after registration
				// activates protection. Each change of state acts only once.
				if (plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB
						&& plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) { // CHARGEUR RETIRE
					if (battery_charging) {
						startPTI();
						battery_charging = false;
						// SecuritePositiveService is told the new charging state on each change.
						SecuritePositiveService.charge(battery_charging);
						
						//Text to speech
						speakOut("Protection activé");
					}
				}else if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
						|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					
					// Plugging in stops protection: stopPTI ends counts, alarms and the dialog.
					if (!battery_charging) {
						stopPTI();
						battery_charging = true;
						SecuritePositiveService.charge(battery_charging);
						
						//Text to speech
						speakOut("Protection désactivé");}
				}
			}
		}
	};

	/**
	 * Hides the alert dialogs during calls, sets call audio, answers incoming calls while an alarm
	 * runs, and restores audio when the line goes idle.
	 */
	class PhoneCallListener extends PhoneStateListener {
		// The alert dialogs hidden by a call, shown again when it ends.
		private boolean dialogCache = false;
		private boolean dialogSecuriteCache = false;

		@Override
		public void onCallStateChanged(int state, String numero) {
			AudioManager audioManager;
			// Ringing: dialogs are hidden first and flagged so they can come back when the call
			// ends.
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Log.i("LTM", "RINGING, numéro: " + numero);
				if (dialog.isShowing()) {
					dialog.hide();
					dialogCache = true;
				}
				if (SecuritePositiveService.dialog.isShowing()) {
					SecuritePositiveService.dialog.hide();
					dialogSecuriteCache = true;
				}
				// During SOS the call volume is muted and the speaker turned off; for other types
				// the volume goes to maximum on the speaker.
				if(type.equals("sos")){
					audioManager = (AudioManager) getApplicationContext()
							.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0,
							0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
				}else{
					audioManager = (AudioManager) getApplicationContext()
							.getSystemService(Context.AUDIO_SERVICE);
					int max_volume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							max_volume, 0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(true);
				}
				
				// With an alarm running, the call is picked up by the simulated headset press;
				// otherwise call audio goes back to muted on the earpiece, replacing the settings
				// just made.
				if (alarme) {
					answerPhoneHeadsethook(getApplicationContext());
				} else {
					audioManager = (AudioManager) getApplicationContext()
							.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							0, 0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
				}
			}
			// Off-hook repeats the same audio choice, again muted when no alarm runs, and sets
			// enAppel so sendCall holds its next call.
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				audioManager = (AudioManager) getApplicationContext()
						.getSystemService(Context.AUDIO_SERVICE);
				if (dialog.isShowing()) {
					dialog.hide();
					dialogCache = true;
				}
				if (SecuritePositiveService.dialog.isShowing()) {
					SecuritePositiveService.dialog.hide();
					dialogSecuriteCache = true;
				}
				if(type.equals("sos")){
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0,
							0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
				}else{
					int max_volume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							max_volume, 0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(true);
				}
				
				if (!alarme) {
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							0, 0);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
				}
				enAppel = true;
				Log.i("LTM", "OFFHOOK");
			}
			// Idle: each hidden dialog is shown again with its acknowledge button.
			if (TelephonyManager.CALL_STATE_IDLE == state) {
				if (dialogSecuriteCache) {
					dialogSecuriteCache = false;
					SecuritePositiveService.mAcquitter = (Button) SecuritePositiveService.dialog
							.findViewById(R.id.buttonAcquitter);
					SecuritePositiveService.mAcquitter
							.setVisibility(View.VISIBLE);
					SecuritePositiveService.mAcquitter.setClickable(true);
					SecuritePositiveService.dialog.show();
				}
				// The alarm dialog comes back only while its alarm still runs.
				if (dialogCache && alarme) {
					mAcquitter = (Button) dialog
							.findViewById(R.id.buttonAcquitter);
					mAcquitter.setVisibility(View.VISIBLE);
					mAcquitter.setClickable(true);
					dialog.show();
				}
				dialogCache = false;
				
				// Audio goes back to the state captured in onCreate.
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
				audioManager.setMode(oldAudioMode);
				audioManager.setRingerMode(oldRingerMode);
				
				enAppel = false;
				Log.i("LTM", "IDLE");
			}
			
			super.onCallStateChanged(state, numero);
		}
	}

	public void sendSms() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		String num1pti = sharedPreferences.getString("num1pti", "");
		String num2pti = sharedPreferences.getString("num2pti", "");
		String num3pti = sharedPreferences.getString("num3pti", "");
		String num4pti = sharedPreferences.getString("num4pti", "");
		String nomtel  = sharedPreferences.getString("nom_tel", "");
    String numnmea = sharedPreferences.getString("numnmea", "");
		String num1sos = sharedPreferences.getString("num1sos", "");
		String num2sos = sharedPreferences.getString("num2sos", "");
		String num3sos = sharedPreferences.getString("num3sos", "");
		String num4sos = sharedPreferences.getString("num4sos", "");
		boolean rondeactif = sharedPreferences.getBoolean(
				"rondeactif", false);
    
    // Envoi de la position NMEA
    if (numnmea.length() != 0) {
      try {
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> parts = sms.divideMessage(nmea_str);
        sms.sendMultipartTextMessage(numnmea.toString(), null, parts, null, null);
        delay();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }


    // SOS episodes go to the num*sos list, all others to the num*pti list.
    if (type.equals("sos")) {
			// With rondeactif a point is stored: a '*' then minutes and hours ("mmHH"), day, month
			// and two-digit year, then an SOS code; at 14:05 the time part is 0514.
			if (rondeactif) {
				Date today = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
				String formatedDate = dateFormat.format(today);
				SimpleDateFormat heureFormat = new SimpleDateFormat("mmHH");
				String formatedHeure = heureFormat.format(today);
				String point = "*" + formatedHeure
						+ formatedDate + "SOS00000";
				// Position as "latitude;longitude" from the last fix.
				String gps = getLatitudeString() + ";"
						+ getLongitudeString();
				contactBdd.open();
				contactBdd.createPoint(point, gps, "", 0, "", "");
				contactBdd.close();
			}
			// Built after Call has set address and gMapsLink; sendEmail reuses it as the body.
			messageText = alarmType
					+ System.getProperty("line.separator")
					+ "Nom du GSM : "
					+ nomtel.toString()
					+ System.getProperty("line.separator")
          + "Précision : " + accuracy_str
          + "m " + System.getProperty("line.separator")
					+ "Localisation : " + gMapsLink.toString()
					+ System.getProperty("line.separator")
					+ address.toString();
			// Each configured number gets the same text; a failure is logged and the next number
			// is still tried, with no pause between sends.
			if (num1sos.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num1sos.toString(), null, parts, null,
							null);
        } catch ( Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
			}
			if (num2sos.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num2sos.toString(), null, parts, null,
							null);
        } catch ( Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
			}
			if (num3sos.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num3sos.toString(), null, parts, null,
							null);
        } catch ( Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
			}
			if (num4sos.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num4sos.toString(), null, parts, null,
							null);
				} catch ( Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
			}
		} else {
			if (rondeactif) {
				Date today = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
				String formatedDate = dateFormat.format(today);
				SimpleDateFormat heureFormat = new SimpleDateFormat("mmHH");
				String formatedHeure = heureFormat.format(today);
				String point = "*" + formatedHeure
						+ formatedDate + "PTI00000";
				String gps = getLatitudeString() + ";"
						+ getLongitudeString();
				contactBdd.open();
				contactBdd.createPoint(point, gps, "", 0, "", "");
				contactBdd.close();
			}
			messageText = alarmType
					+ System.getProperty("line.separator")
					+ "Nom du GSM : "
					+ nomtel.toString()
					+ System.getProperty("line.separator")
          + "Précision : " + accuracy_str	+ "m "
          + System.getProperty("line.separator")
					+ "Localisation : " + gMapsLink.toString()
					+ System.getProperty("line.separator")
					+ address.toString();
			if (num1pti.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num1pti.toString(), null, parts, null,
							null);
        } catch (Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
      }
			if (num2pti.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num2pti.toString(), null, parts, null,
							null);
        } catch (Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
      }
			if (num3pti.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num3pti.toString(), null, parts, null,
							null);
        } catch (Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
      }
			if (num4pti.length() != 0) {
				try {
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(messageText);
					sms.sendMultipartTextMessage(num4pti.toString(), null, parts, null,
							null);
        } catch (Exception e) {
          Log.d("sms","non envoyé");
          e.printStackTrace();
        }
      }
		}
	}



	public boolean sendEmail() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		String nomtel = sharedPreferences.getString("nom_tel",
				"");
		String smtpServer = sharedPreferences.getString("smtpServer",
				"");
		String smtpPort = sharedPreferences.getString("smtpPort",
				"");
		String smtpUser = sharedPreferences.getString("smtpUser",
				"");
		String smtpUserPwd = sharedPreferences.getString("smtpUserPwd",
				"");
		boolean smtpAuth = sharedPreferences.getBoolean("smtpAuth",
				false);
		String mail1pti = sharedPreferences.getString("mail1pti",
				"");
		String mail2pti = sharedPreferences.getString("mail2pti",
				"");
		String mail3pti = sharedPreferences.getString("mail3pti",
				"");
		String mail4pti = sharedPreferences.getString("mail4pti",
				"");
		String mail1sos = sharedPreferences.getString("mail1sos",
				"");
		String mail2sos = sharedPreferences.getString("mail2sos",
				"");
		String mail3sos = sharedPreferences.getString("mail3sos",
				"");
		String mail4sos = sharedPreferences.getString("mail4sos",
				"");

		Mail m = new Mail(smtpUser, smtpUserPwd, smtpServer, smtpPort, smtpAuth);
		String[] toArr = {};
		boolean send = false;
		int numberMail = 0;
		// Recipients are the leading run of valid addresses: if addresses 1 and 2 are valid and 3
		// is empty, only 1 and 2 get mail even when 4 is valid. An invalid first address sends
		// nothing and returns false.
		if (type.equals("sos")) {
			if (checkEmail(mail1sos)) {
				if (checkEmail(mail2sos)) {
					if (checkEmail(mail3sos)) {
						if (checkEmail(mail4sos)) {
							numberMail = 4;
						} else
							numberMail = 3;
					} else
						numberMail = 2;
				} else
					numberMail = 1;
				switch (numberMail) {
				case 1:
					toArr = new String[1];
					toArr[0] = mail1sos;
					break;
				case 2:
					toArr = new String[2];
					toArr[0] = mail1sos;
					toArr[1] = mail2sos;
					break;
				case 3:
					toArr = new String[3];
					toArr[0] = mail1sos;
					toArr[1] = mail2sos;
					toArr[2] = mail3sos;
					break;
				case 4:
					toArr = new String[4];
					toArr[0] = mail1sos;
					toArr[1] = mail2sos;
					toArr[2] = mail3sos;
					toArr[3] = mail4sos;
					break;
				}
				m.setTo(toArr);
				m.setFrom("alerte@notify.example");
				// SOS mail has a fixed subject prefix; PTI mail uses the alarm type as its prefix.
				m.setSubject("ALERTE SOS: " + nomtel.toString());
				m.setBody(messageText);

				try {
					// Returns true only when send() reports success; an exception is printed and
					// leaves false.
					if (m.send()) {
						Log.i("Email", "Bien envoyé");
						send = true;
					} else {
						Log.i("Email", "RATE !Pas envoyé");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (checkEmail(mail1pti)) {
				if (checkEmail(mail2pti)) {
					if (checkEmail(mail3pti)) {
						if (checkEmail(mail4pti)) {
							numberMail = 4;
						} else
							numberMail = 3;
					} else
						numberMail = 2;
				} else
					numberMail = 1;
				switch (numberMail) {
				case 1:
					toArr = new String[1];
					toArr[0] = mail1pti;
					break;
				case 2:
					toArr = new String[2];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					break;
				case 3:
					toArr = new String[3];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					toArr[2] = mail3pti;
					break;
				case 4:
					toArr = new String[4];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					toArr[2] = mail3pti;
					toArr[3] = mail4pti;
					break;
				}
				m.setTo(toArr);
				m.setFrom("alerte@notify.example");
				m.setSubject(alarmType + nomtel.toString());
				m.setBody(messageText);
				try {
					if (m.send()) {
						Log.d("Email", "Bien envoyé");
						send = true;
					} else {
						Log.d("Email", "RATE !Pas envoyé");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return send;
	}

	public void sendCall() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		String num1pti = sharedPreferences.getString("num1pti", "");
		String num2pti = sharedPreferences.getString("num2pti", "");
		String num3pti = sharedPreferences.getString("num3pti", "");
		String num4pti = sharedPreferences.getString("num4pti", "");
		String num1sos = sharedPreferences.getString("num1sos", "");
		String num2sos = sharedPreferences.getString("num2sos", "");
		String num3sos = sharedPreferences.getString("num3sos", "");
		String num4sos = sharedPreferences.getString("num4sos", "");
		// Starts at 2 because the first number of each list is dialled before the loop.
		int numeroAppel = 2;
		delay();
		if (type.equals("sos")) {
			// The first SOS number is dialled at once.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ num1sos.toString()));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
			// Busy loop: another call is placed only at second 30 of a minute with no call active;
			// the one-second delay moves past second 30, so each minute places at most one call.
			while (sosALEnvers) {
				Calendar c = Calendar.getInstance();
				if (c.get(Calendar.SECOND) == 30 && !enAppel) {
					delay();
					switch (numeroAppel) {
					case 1:
						if (num1sos.length() != 0) {
							callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num1sos.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					case 2:
						if (num2sos.length() != 0) {
							callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num2sos.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					case 3:
						if (num3sos.length() != 0) {
							callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num3sos.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					// After the fourth number the SOS loop ends and both SOS flags clear, which
					// also lets a new SOS start; SOS numbers 2 to 4 are each dialled at the next
					// second 30 with no call active.
					case 4:
						if (num4sos.length() != 0) {
							callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num4sos.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
						}
						numeroAppel = 5;
						sosALEnvers = false;
						sosFromMain = false;
						break;
					default:
						numeroAppel = 1;
						sosALEnvers = false;
						sosFromMain = false;
						break;
					}
				}
			}
		} else {
			// PTI episodes dial the first PTI number at once, asking for the speaker through an
			// extra.
			if (num1pti.length() != 0) {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ num1pti.toString()));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 callIntent.putExtra("speaker",true);
				context.startActivity(callIntent);
			}
			// Runs until acknowledgment or stopPTI clears alarme: at second 0 a siren sounds and
			// at second 30 the next number is dialled, each only when no call is active.
			while (alarme) {
				Calendar c = Calendar.getInstance();
				if (c.get(Calendar.SECOND) == 0 && !enAppel) {
					launchSirene();
				  delay();
				}
				if (c.get(Calendar.SECOND) == 30 && !enAppel && !stopCalling) {
					delay();
					switch (numeroAppel) {
					case 1:
						if (num1pti.length() != 0) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num1pti.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 callIntent.putExtra("speaker",true);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					case 2:
						if (num2pti.length() != 0) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num2pti.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 callIntent.putExtra("speaker",true);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					case 3:
						if (num3pti.length() != 0) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num3pti.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 callIntent.putExtra("speaker",true);
							context.startActivity(callIntent);
						}
						numeroAppel++;
						break;
					case 4:
						if (num4pti.length() != 0) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + num4pti.toString()));
							callIntent
									.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 callIntent.putExtra("speaker",true);
							context.startActivity(callIntent);
						}
						// After the fourth number the rotation returns to the first, so calls go
						// 2, 3, 4, 1, 2 and so on until the alarm ends.
						numeroAppel = 1;
						break;
					default:
						numeroAppel = 1;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates a new MediaPlayer for each play, released when it ends, and raises the music stream
	 * to its maximum.
	 */
	public void launchSirene() {
		MediaPlayer sirene = MediaPlayer.create(OrientationService.this,
				R.raw.sirenalarm);
		sirene.setLooping(false);
		sirene.setVolume(1.0f, 1.0f);
		sirene.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max_volume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager
				.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
		sirene.start();
	}
	
	 public static void answerPhoneHeadsethook(Context context) {
	  // Simulate a press of the headset button to pick up the call
	  Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
	  buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
	  // Ordered broadcasts limited to receivers holding CALL_PRIVILEGED; a down event then an up
	  // event make one full press.
	  context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
	 
	  Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
	  buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
	  context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	 }

	/**
	 * Notification that the status of LocationProvider hardware has changed. 
	 * Status can be one of OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or AVAILABLE.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Any provider being enabled requests updates again, with the same preference and limits
		// as onCreate.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 20000, 150f, this);
		} else {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 20000, 150f, this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

  @Override
  public void onNmeaReceived(long timestamp, String nmea) {
    // GGA sentences from GPS alone or from combined constellations carry the fix. Field 6 is the
    // fix quality, where 1 is a GPS fix and 2 a differential fix; any other value, such as 0 for
    // no fix, leaves the last stored sentence in place.
    if (nmea.contains("GPGGA") || nmea.contains("GNGGA")) {
      String delimiter = ",";
      String[] coords = nmea.split(delimiter);
      String val_ok = coords[6];
      if (val_ok.equals("1")||val_ok.equals("2")) {
        nmea_str = nmea;
      }
    }
  }

	@Override
  public void onLocationChanged(Location location) {
		// Latitude et longitude
		latitude = location.getLatitude();
    longitude = location.getLongitude();
    accuracy = location.getAccuracy();
		// The text copies are used by sendSms, Call and the getters; the doubles feed the
		// geocoder.
		latitude_str = String.valueOf(latitude);
		longitude_str = String.valueOf(longitude);
		accuracy_str = String.valueOf(accuracy);

	}
	
	/**
	 * Same steps as launchSirene: a fresh player released on completion, with the music stream
	 * raised to its maximum.
	 */
	public void lancementSirene() {
		MediaPlayer sirene = MediaPlayer.create(
				OrientationService.this, R.raw.sirenalarm);
		sirene.setLooping(false);
		sirene.setVolume(1.0f, 1.0f);
		sirene.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		AudioManager audioManager = (AudioManager) getSystemService(
				Context.AUDIO_SERVICE);
		int max_volume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, max_volume, 0);
		sirene.start();
	}

	/**
	 * Runs sendEmailAcquittement on an AsyncTask thread.
	 */
	private class EnvoyerEmailAcquittement extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return sendEmailAcquittement();
		}
	}	
	
	@SuppressLint("SimpleDateFormat")
	public boolean sendEmailAcquittement() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		String nomtel = sharedPreferences.getString("nom_tel",
				"");
		String smtpServer = sharedPreferences.getString("smtpServer",
				"");
		String smtpPort = sharedPreferences.getString("smtpPort",
				"");
		String smtpUser = sharedPreferences.getString("smtpUser",
				"");
		String smtpUserPwd = sharedPreferences.getString("smtpUserPwd",
				"");
		boolean smtpAuth = sharedPreferences.getBoolean("smtpAuth",
				false);
		String mail1pti = sharedPreferences.getString("mail1pti",
				"");
		String mail2pti = sharedPreferences.getString("mail2pti",
				"");
		String mail3pti = sharedPreferences.getString("mail3pti",
				"");
		String mail4pti = sharedPreferences.getString("mail4pti",
				"");

		Mail m = new Mail(smtpUser, smtpUserPwd, smtpServer, smtpPort, smtpAuth);
		Date today = new Date();
		// Date and 24-hour time of the acknowledgment, for the body.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String formatedDate = dateFormat.format(today);
		SimpleDateFormat heureFormat = new SimpleDateFormat("HH:mm");
		String formatedHeure = heureFormat.format(today);

		String[] toArr = {};
		boolean send = false;
		int numberMail = 0;
			// Uses the PTI list even after an SOS episode, with the same leading-run rule as
			// sendEmail.
			if (checkEmail(mail1pti)) {
				if (checkEmail(mail2pti)) {
					if (checkEmail(mail3pti)) {
						if (checkEmail(mail4pti)) {
							numberMail = 4;
						} else
							numberMail = 3;
					} else
						numberMail = 2;
				} else
					numberMail = 1;
				switch (numberMail) {
				case 1:
					toArr = new String[1];
					toArr[0] = mail1pti;
					break;
				case 2:
					toArr = new String[2];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					break;
				case 3:
					toArr = new String[3];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					toArr[2] = mail3pti;
					break;
				case 4:
					toArr = new String[4];
					toArr[0] = mail1pti;
					toArr[1] = mail2pti;
					toArr[2] = mail3pti;
					toArr[3] = mail4pti;
					break;
				}
				m.setTo(toArr);
				m.setFrom("alerte@notify.example");
				m.setSubject("Alerte PTI acquitée : " + nomtel.toString());
				m.setBody("Alerte PTI acquittée sur le GSM PTI : "
						+ nomtel.toString() + " le " + formatedDate.toString()
						+ " à " + formatedHeure.toString());
				try {
					if (m.send()) {
						Log.i("Email", "Bien envoyé");
						send = true;
					} else {
						Log.i("Email", "RATE !Pas envoyé");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return send;
	}
	private boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Sleeps one second on the caller's thread; an interruption is printed and the caller
	 * continues early.
	 */
	public static void delay() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Clearing these flags ends the counting loop and both dialling loops. It needs media,
	 * mediaMouvement, dialog and mVibrator from onCreate.
	 */
	public static void stopPTI() {
		mVibrator.cancel();
		// With PTI_actif false the sensor listener ignores events until startPTI.
		PTI_actif = false;
		sosALEnvers = false;
		startCounting = false;
		sosFromMain = false;
		alarme = false;
		if (media.isPlaying()) {
			media.pause();
      media.seekTo(0);
		}
		if (mediaMouvement.isPlaying()) {
      mediaMouvement.pause();
      mediaMouvement.seekTo(0);
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Only sets the flag; the listener registered in onStart then acts on events.
	 */
	public void startPTI() {
		PTI_actif = true;
		
	}

	@SuppressLint("SimpleDateFormat")
	public void acquitterPTI() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		String num1pti = sharedPreferences.getString("num1pti", "");
		String num2pti = sharedPreferences.getString("num2pti", "");
		String num3pti = sharedPreferences.getString("num3pti", "");
		String num4pti = sharedPreferences.getString("num4pti", "");
		String nomtel  = sharedPreferences.getString("nom_tel", "");
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		speakOut("Alarme acquittée. Diffusion du message.");
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String formatedDate = dateFormat.format(today);
		SimpleDateFormat heureFormat = new SimpleDateFormat("HH:mm");
		String formatedHeure = heureFormat.format(today);
		// A one-part SMS with the date and time goes to each PTI number, and failures show a
		// toast. The four one-second delays run even for empty numbers, so the email task starts
		// about four seconds later.
		if (num1pti.length() != 0) {
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(num1pti.toString(), null,
						"Alerte PTI acquittée sur le GSM PTI : "
								+ nomtel.toString() + " le " + formatedDate.toString() + " à " + formatedHeure.toString(),
						null, null);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		delay();
		if (num2pti.length() != 0) {
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(num2pti.toString(), null,
						"Alerte PTI acquittée sur le GSM PTI : "
								+ nomtel.toString() + " le " + formatedDate.toString() + " à " + formatedHeure.toString(),
						null, null);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		delay();
		if (num3pti.length() != 0) {
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(num3pti.toString(), null,
						"Alerte PTI acquittée sur le GSM PTI : "
								+ nomtel.toString() + " le " + formatedDate.toString() + " à " + formatedHeure.toString(),
						null, null);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		delay();
		if (num4pti.length() != 0) {
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(num4pti.toString(), null,
						"Alerte PTI acquittée sur le GSM PTI : "
								+ nomtel.toString() + " le " + formatedDate.toString() + " à " + formatedHeure.toString(),
						null, null);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		delay();
		mEnvoyerEmailAcquittement = new EnvoyerEmailAcquittement();
		mEnvoyerEmailAcquittement.execute((Void) null);
	}
	

	// AsynchTask de décompte avant déclenchement de l'alarme
	public class MyTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Returns when the count reaches its limit or when startCounting is cleared
				// elsewhere; alarme tells which.
				launchCounting();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true even after an exception; onPostExecute decides from alarme.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only an expired tilt or still count sets alarme; a cancelled count and the SOS path
			// leave it false and show nothing.
			if (alarme) {
				// Reset so that launchAlarm broadcasts once for this new alarm.
				diffusion = false;
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int max_volume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						max_volume, 0);
				if(type.equals("verticalité")){
					media.start(); // Alerte de perte de position
				}
				if(type.equals("mouvement")){
					mediaMouvement.start(); // Alerte d'absence de mouvement
				}
				// The full-screen size is applied after show(), starting from a copy of the
				// dialog's current attributes.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        mInfo.setText(alarmType);
        // Not cancelable, so Back cannot close it; the acknowledge button stays hidden until
        // launchCall.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        mAcquitter.setVisibility(View.INVISIBLE);
        mAcquitter.setClickable(false);
        mTextAlert.setText("PRE-ALARME PTI");
        mDeclenchement.setText("DECLENCHEMENT DANS");
				mDecompte.setText("");
			}
		}
	}

	public static void prepareLooper() {
		securitepositive = 2;
		// Looper.prepare throws if the thread already has a Looper, hence the check.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

	/**
	 * Zero until the first location update.
	 */
	public static double getLatitude() {
		return latitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static String getLatitudeString() {
		return latitude_str;
	}

	public static String getLongitudeString() {
		return longitude_str;
	}
	
  public static String getNmea() {
    return nmea_str;
  }
  
  public static void unlockTheScreen(Context context){
      KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
       // A new keyguard lock is made on each call and used to disable the keyguard.
       KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("TAG");
       lock.disableKeyguard();
   }

	// AsynchTask appels téléphoniques & sms
	public class Call extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				// No result gives placeholder text in place of an address and a link.
				if (addresses != null && addresses.size() != 0) {
					address = addresses.get(0).getAddressLine(0);
					city = addresses.get(0).getAddressLine(1);
					gMapsLink = "http://maps.google.com/maps?hl=fr&z=14&q="
							+ latitude_str.toString() + ","
							+ longitude_str.toString();
				} else {
					address = "Aucune adresse trouvée";
					city = "";
					gMapsLink = "Pas de localisation";
				}
			} catch (IOException e) {
				// On IOException the address is unknown, and the link comes from the position.
				Log.e("address", e.toString());
				address = "";
				city = "";
				gMapsLink = "http://maps.google.com/maps?hl=fr&z=14&q="
						+ latitude_str.toString() + ","
						+ longitude_str.toString();
			}

			// AsyncTask threads are reused, and Looper.prepare throws on a thread that already has
			// a Looper.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// Each step has its own try block, so a failure in SMS or email still leads to the
			// calls; sendCall comes last because it loops until the episode ends.
			try {
				sendSms();
			} catch ( Exception e) {
				e.printStackTrace();
			}
			try {
				sendEmail();
			} catch ( Exception e) {
				e.printStackTrace();
			}
			try {
				sendCall();
			} catch ( Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {

		}
	}

}
