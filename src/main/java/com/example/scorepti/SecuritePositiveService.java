/*
 * Runs a repeating check-in as a background service: after each configured interval it shows a
 * full-screen prompt that cannot be cancelled, and if the user does not acknowledge it within
 * about 30 seconds it raises an alarm. MyTask chains itself. Its doInBackground runs the spoken,
 * vibrating countdown and then sleeps for the interval, and its onPostExecute, on the main thread,
 * re-reads the preferences, shows the prompt and starts the next run. On timeout, appelPTI sends
 * the position by SMS, can log a round point, and emails the contacts on a separate task. sendCall
 * then keeps calling the contacts and sounding the siren until securite_active is cleared by the
 * acknowledgement or by onDestroy. Alarm state is exchanged with OrientationService through its
 * static fields.
 */
package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The service is its own TextToSpeech listener, so onInit runs once the engine created in onCreate
 * is ready; speech requested before that point is not set to French.
 */
public class SecuritePositiveService extends Service implements TextToSpeech.OnInitListener{
	/**
	 * Feature switch read from the shared preferences, reloaded before each prompt so a settings
	 * change takes effect on the next cycle.
	 */
	private boolean securitepositive = false;
	/**
	 * Kept for startActivity in sendCall, which launches the calls from this service.
	 */
	Context context = this;
	/**
	 * Seconds within the current 12-hour half-day, read on each countdown tick; for example,
	 * 2:05:10 gives 10 + 5*60 + 2*3600 = 7510.
	 */
	private int present;
	/**
	 * Seconds within the half-day at the moment the prompt was shown; the elapsed countdown is
	 * present minus now.
	 */
	private int now;
	private Vibrator mVibrator;
	private TextToSpeech tts; 
	/**
	 * Written on the main thread (onPostExecute, acknowledgement) and read by the background
	 * countdown loop, hence volatile; true keeps the loop ticking.
	 */
	private volatile boolean show = false;
	/**
	 * Raw interval setting in minutes, as stored; int_securitepositivetime below holds it
	 * converted to milliseconds.
	 */
	private String securitepositivetime;
	private int int_securitepositivetime;
	/**
	 * When true, the prompt is only shown while encharge is true.
	 */
	private boolean chargeonly;
	/**
	 * Static, so the single prompt window built in onCreate can be reached without this instance.
	 */
	public static Dialog dialog;
	private List<Address> addresses;
	/**
	 * Last geocoded street line and locality; they persist between alarms and are appended to
	 * every SMS and email body.
	 */
	private String address = "";
	private String  city = "";
	/**
	 * True from the alarm trigger until acknowledgement or onDestroy; sendCall loops while it
	 * holds, so appelPTI does not return before then.
	 */
	private volatile boolean securite_active = false;
	/**
	 * Set only by onDestroy; onPostExecute checks it so no new MyTask is started after the service
	 * is gone.
	 */
	private volatile boolean arrete = false;
	ContactBDD contactBdd = new ContactBDD(this);
	private Geocoder geocoder;
	/**
	 * Charging state pushed in through charge(); read only by the charge-only branch of
	 * onPostExecute.
	 */
	public static boolean encharge = false;
	
	/**
	 * Static views of the prompt, looked up once in onCreate and reused for every later showing.
	 */
	private static TextView mDeclenchement; 
	private static TextView mTextAlert;
	private static TextView mInfo;
	private static TextView mDecompte;
	public static Button mAcquitter;


	/**
	 * Returns null, so clients cannot bind; the service only works when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Order matters: the dialog window and its views must exist before MyTask starts, because
	 * onPostExecute fills and shows them.
	 */
	public void onCreate() {


		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A system-alert window type lets the prompt appear from a service with no activity behind
		// it.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);


		mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		securitepositive = pref.getBoolean("securitepositive", false);
		securitepositivetime = pref.getString("securitepositivetime", "30");
		chargeonly = pref.getBoolean("chargeonly", false);
		try {

			// Converts minutes to milliseconds: "15" becomes 15 * 60000 = 900000; "0" is replaced
			// by 30, giving 1800000.
			int_securitepositivetime=Integer.parseInt(securitepositivetime);
			if(int_securitepositivetime==0){
				int_securitepositivetime = 30;
			}
			int_securitepositivetime = int_securitepositivetime*60000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Non-numeric text falls back to 30 minutes (30 * 60000).
			int_securitepositivetime = 1800000;
		}   
		tts = new TextToSpeech(getApplicationContext(), this); //init text to speech

		geocoder = new Geocoder(this, Locale.getDefault());

		dialog.setContentView(R.layout.pti_active);
		

		mDecompte = (TextView)dialog.findViewById(R.id.textViewDecompte);
		mTextAlert = (TextView)dialog.findViewById(R.id.textViewAlerte);
		mDeclenchement =  (TextView)dialog.findViewById(R.id.textViewDeclenchement);
		mInfo = (TextView)dialog.findViewById(R.id.textViewInfo);
		mAcquitter = (Button)dialog.findViewById(R.id.buttonAcquitter);
		// The first run finds show false, so it skips the countdown, sleeps one interval, and only
		// then does onPostExecute show the first prompt.
		MyTask task = new MyTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);




	}
	/**
	 * Start commands carry no work here; everything is set up in onCreate.
	 */
	public void onStart(Intent intent, int startid) {
	}
	public void onDestroy() {
		// arrete ends the self-chaining task, and the prompt goes with the service.
		arrete = true;
		stopRepeatingTask();
		securite_active = false;
		closeDialog();
		if (tts != null) {
			tts.stop();//stop text to speech
			tts.shutdown();
		}
	}  
	/**
	 * Only ends the countdown loop after its current tick; the prompt window stays up until
	 * closeDialog.
	 */
	public void stopRepeatingTask() {
		show = false;

	}

	/**
	 * Dismisses only a showing dialog, so calling it from both the acknowledgement and onDestroy
	 * is harmless.
	 */
	public void closeDialog(){
		if(dialog.isShowing()){
		dialog.dismiss();
		}
	
	}
	/**
	 * Static helper that turns off the keyguard through a KeyguardLock created with a fixed tag.
	 */
	public static void unlockTheScreen(Context context){
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();

	}

	@Override
	public void onInit(int status) { //init text to speech

		// Only on success is French selected; a failed or unsupported language is logged and
		// speech calls still go through speakOut.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.FRENCH);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}

		} else {
			Log.e("TTS", "Initilization Failed!");
		}

	}

	/**
	 * Runs sendEmailPti off the calling thread; the boolean it returns is the task result.
	 */
	private class EnvoyerEmailPti extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... voids) {
			return sendEmailPti();
		}
	}


	/**
	 * One run covers a countdown (if a prompt is up) plus one full interval sleep; onPostExecute
	 * then schedules the next run.
	 */
	public class MyTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... voids) {
			// appelPTI runs on this background thread and may show a Toast, which needs a Looper
			// on the calling thread. Pooled threads are reused and prepare throws if called twice.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// Plays the siren first if an alarm from an earlier run is still marked active.
			if(securite_active){
				lancementSirene();
			}
			
			while(show){ //checking for show
				try { //catch exception
					// Each tick lasts about 800 ms plus the vibration and speech calls, so the
					// elapsed second counts are not all hit.
					SystemClock.sleep(800);
				} catch (Exception e) {
					e.printStackTrace();
				}


				Calendar cal = Calendar.getInstance();
				
				// Calendar.HOUR is the 12-hour field (0 to 11), so this value stays below 43200.
				present = cal.get(Calendar.SECOND) + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.HOUR) * 3600; //get current time
				// Past noon or midnight the 12-hour count starts again from 0: add the 12 hours back.
				if (present < now) present += 43200;
				mVibrator.vibrate(200L); //vibrate the device
			
				// Announces on 5-second marks strictly between 0 and 30 seconds; at 10 seconds
				// elapsed the remaining count spoken is 30 - 10 = 20.
				if (((present-now)%5 == 0) && (present-now > 0) && (present-now < 30)){
					speakOut("Sécurité Positive. Déclenchement dans"+String.valueOf(30-(present-now))+" secondes"); //speak
				}
				
				// Trigger once more than 30 seconds have passed; with now = 7510 and present =
				// 7541, the difference of 31 fires the alarm.
				if (present-now > 30){ //if time matches 

					// Clearing show first ends this loop once appelPTI returns.
					stopRepeatingTask(); //stop the repeating task
					Log.e("HOMME MORT", "MORT");
					speakOut("Diffusion des alertes"); //speak
					// Flags read by OrientationService to know an alarm of type "pti" is in
					// progress.
					OrientationService.securitePositive = true;
					OrientationService.alarme = true;
					OrientationService.type = "pti";
					securite_active = true;
					// Blocks this background thread: the SMS, email and sendCall loop all run here
					// until securite_active is cleared.
					appelPTI();
					
				} 
				
			}
				
				try { //catch exception
					// Waits the whole configured interval before the next prompt, on this pooled
					// thread.
					SystemClock.sleep(int_securitepositivetime);
				} catch (Exception e) {
					e.printStackTrace();
				}

			return true;
		}
		@Override
		protected void onPostExecute(final Boolean success)  {
			if (arrete) {
				return;
			}
			// Settings are reloaded each cycle, with the same parsing and fallbacks as in
			// onCreate.
			SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
			securitepositive = pref.getBoolean("securitepositive", false);
			securitepositivetime = pref.getString("securitepositivetime", "30");
			chargeonly = pref.getBoolean("chargeonly", false);
			try {

				int_securitepositivetime=Integer.parseInt(securitepositivetime);
				if(int_securitepositivetime==0){
					int_securitepositivetime = 30;
				}
				int_securitepositivetime = int_securitepositivetime*60000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				int_securitepositivetime = 1800000;
			}   

			// The two display branches below are exclusive: one needs chargeonly false, the other
			// needs it true and the device charging; with the feature off, neither shows but the
			// chain continues.
			if(securitepositive && !chargeonly){


				mDeclenchement.setText("Touchez l'écran pour acquitter");
				mDecompte.setText("");
				mTextAlert.setText("");
				mInfo.setText("SECURITE POSITIVE");
				mAcquitter.setVisibility(View.VISIBLE);
				mAcquitter.setClickable(true);

				// Tapping the button asks for confirmation in a second system-alert dialog rather
				// than acknowledging at once.
				mAcquitter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), 0)).create();
						alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alertDialog.setTitle("Acquitter la sécurité positive");
						alertDialog.setMessage("Voulez-vous acquitter la sécurité positive?");
						alertDialog.setIcon(android.R.drawable.ic_menu_info_details);                  
						alertDialog.setButton("Oui", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Yes clears the OrientationService alarm flags, stops the
								// countdown, hides the prompt and clears securite_active, which
								// also ends the sendCall loop.
								OrientationService.securitePositive = false;
								OrientationService.alarme = false;
								stopRepeatingTask(); //stop the repeating task
								closeDialog();
								securite_active = false;
							}
						});
						alertDialog.setButton2("Non", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// No closes only the confirmation; the prompt and countdown keep
								// running.
								alertDialog.dismiss();


							}
						});

						alertDialog.show();
						
					}
				});
				// Copies the dialog's window attributes and widens them so the prompt fills the
				// screen.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				
				Calendar c = Calendar.getInstance();
				// The countdown baseline, measured in the same 12-hour seconds as present.
				now = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.HOUR) * 3600; //set now to the current time
				// Not cancelable, so Back cannot dismiss the prompt; only the acknowledgement path
				// closes it.
				dialog.setCancelable(false);
				dialog.getWindow().setAttributes(lp);
				// The music stream is raised to maximum only when the prompt is first shown,
				// because the speech and siren both play on it.
				if (!dialog.isShowing()) { //if dialog is not shown
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
					dialog.show();
					// Set after the dialog is shown, so the next MyTask run, started at the end of
					// this method, enters its countdown loop.
					show = true; //set show to true
					speakOut("Sécurité Positive. Déclenchement dans 30 secondes");
				} 

			}
			// Same prompt as the branch above, but only while charge() last reported charging.
			if(securitepositive && chargeonly && encharge){

				mDeclenchement.setText("Touchez l'écran pour acquitter");
				mDecompte.setText("");
				mTextAlert.setText("");
				mInfo.setText("SECURITE POSITIVE");
				mAcquitter.setVisibility(View.VISIBLE);
				mAcquitter.setClickable(true);
				
				mAcquitter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), 0)).create();
						alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alertDialog.setTitle("Acquitter la sécurité positive");
						alertDialog.setMessage("Voulez-vous acquitter la sécurité positive?");
						alertDialog.setIcon(android.R.drawable.ic_menu_info_details);                  
						alertDialog.setButton("Oui", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								OrientationService.securitePositive = false;
								OrientationService.alarme = false;
								stopRepeatingTask(); //stop the repeating task
								closeDialog();
								securite_active = false;
							}
						});
						alertDialog.setButton2("Non", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								alertDialog.dismiss();


							}
						});

						alertDialog.show();
						
					}
				});
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				
				Calendar c = Calendar.getInstance();
				now = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.HOUR) * 3600; //set now to the current time
				dialog.setCancelable(false);
				dialog.getWindow().setAttributes(lp);
				if (!dialog.isShowing()) { //if dialog is not shown
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
					dialog.show();
					show = true; //set show to true
					speakOut("Sécurité Positive. Déclenchement dans 30 secondes");
				} 


			}
			// The task chains itself: every completion starts the next run, so the prompt repeats
			// for the life of the service. It sleeps the whole interval, so it runs on the pool,
			// not on the serial executor that the alarms' tasks share.
			MyTask task = new MyTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}


	/**
	 * QUEUE_FLUSH drops any pending utterance, so each countdown announcement replaces the
	 * previous one.
	 */
	private void speakOut(String text) { 
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null); //speak
	}
	/**
	 * Blocking one-second pause used between SMS sends and calls; an interruption is logged and
	 * the pause ends early.
	 */
	public void delay(){
		//sleep for 1000 ms (1s)
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void appelPTI(){
		SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		String num1pti = pref.getString("num1pti", "");
		String num2pti = pref.getString("num2pti", "");
		String num3pti = pref.getString("num3pti", "");
		String num4pti = pref.getString("num4pti", "");
		String numnmea = pref.getString("numnmea", "");
		String nomtel = pref.getString("nom_tel", "");
		boolean rondeactif = pref.getBoolean("rondeactif", false);

		// The NMEA sentence from OrientationService goes, unchanged, to its own number before the
		// contact alerts; divideMessage splits it into SMS-sized parts.
		if(numnmea.length()!=0){
			try{
				SmsManager sms = SmsManager.getDefault();
				ArrayList<String> parts = sms.divideMessage(OrientationService.nmea_str);
				sms.sendMultipartTextMessage(numnmea.toString(), null, parts, null, null);
				delay();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		//Enregistrement du point de ronde

		if(rondeactif == true){

			Date d = new Date();
			// The point code is "*", minutes then hours, then day, month and two-digit year, then
			// "PTI00000"; at 14:05 the time part is "0514".
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
			String formattedDate = sdf.format(d);
			SimpleDateFormat sdf2 = new SimpleDateFormat("mmHH");
			String formattedHeure = sdf2.format(d);
			String actualPoint = "*"+formattedHeure+formattedDate+"PTI"+"00000";
			// The position is stored as latitude and longitude joined by a semicolon.
			String actualGPS = OrientationService.getLatitudeString()+";"+OrientationService.getLongitudeString();
			// The database is opened only around this single insert.
			contactBdd.open();
			contactBdd.createPoint(actualPoint, actualGPS, "", 0, "", "");
			contactBdd.close();
		}

		try {

			// Geocoding is blocking network I/O and runs on this background thread. With no
			// result, address and city keep their previous values, which start as "". A missing
			// address line is left empty.
			addresses = geocoder.getFromLocation(OrientationService.getLatitude(), OrientationService.getLongitude(), 1);
			if(addresses != null && addresses.size()!=0){
				address = addresses.get(0).getAddressLine(0);
				city = addresses.get(0).getAddressLine(1);
				if (address == null) address = "";
				if (city == null) city = "";
			}
		} catch (IOException e) {
			Log.e("address", e.toString());
		}
		// Each of the four numbers gets the same message if non-empty: the phone name, the trigger
		// text, accuracy in metres, a map link built from the coordinates, then the address and
		// city.
		if(num1pti.length()!=0){
			try{
				SmsManager sms = SmsManager.getDefault();
				String message = "Nom du GSM : " +nomtel.toString()+System.getProperty("line.separator")+
						"Sécurité positive déclenchée"+ System.getProperty("line.separator")+
						"Précision : "+OrientationService.accuracy_str + "m " +System.getProperty("line.separator") + 
						"Localisation : " +System.getProperty("line.separator")+
						"http://maps.google.com/maps?hl=fr&z=14&q="+OrientationService.latitude_str.toString()+","+OrientationService.longitude_str.toString()+
						System.getProperty("line.separator")+
						address.toString()+ " "+city.toString();
				// divideMessage splits the text into parts that fit one SMS each, sent as a single
				// multipart message.
				ArrayList<String> parts = sms.divideMessage(message);
				sms.sendMultipartTextMessage(num1pti.toString(), null, parts, null, null);
				delay();
			}
			catch (Exception e) {
				// A failed send only shows a toast and moves on to the next number.
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num2pti.length()!=0){
			try{
				SmsManager sms = SmsManager.getDefault();
				String message = "Nom du GSM : " +nomtel.toString()+System.getProperty("line.separator")+
						"Sécurité positive déclenchée"+ System.getProperty("line.separator")+
						"Précision : "+OrientationService.accuracy_str + "m " +System.getProperty("line.separator") + 
						"Localisation : " +System.getProperty("line.separator")+
						"http://maps.google.com/maps?hl=fr&z=14&q="+OrientationService.latitude_str.toString()+","+OrientationService.longitude_str.toString()+
						System.getProperty("line.separator")+
						address.toString()+ " "+city.toString();
				ArrayList<String> parts = sms.divideMessage(message);
				sms.sendMultipartTextMessage(num2pti.toString(), null, parts, null, null);
				delay();
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num3pti.length()!=0){
			try{
				SmsManager sms = SmsManager.getDefault();
				String message = "Nom du GSM : " +nomtel.toString()+System.getProperty("line.separator")+
						"Sécurité positive déclenchée"+ System.getProperty("line.separator")+
						"Précision : "+OrientationService.accuracy_str + "m " +System.getProperty("line.separator") + 
						"Localisation : " +System.getProperty("line.separator")+
						"http://maps.google.com/maps?hl=fr&z=14&q="+OrientationService.latitude_str.toString()+","+OrientationService.longitude_str.toString()+
						System.getProperty("line.separator")+
						address.toString()+ " "+city.toString();
				ArrayList<String> parts = sms.divideMessage(message);
				sms.sendMultipartTextMessage(num3pti.toString(), null, parts, null, null);
				delay();
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num4pti.length()!=0){
			try{
				SmsManager sms = SmsManager.getDefault();
				String message = "Nom du GSM : " +nomtel.toString()+System.getProperty("line.separator")+
						"Sécurité positive déclenchée"+ System.getProperty("line.separator")+
						"Précision : "+OrientationService.accuracy_str + "m " +System.getProperty("line.separator") + 
						"Localisation : " +System.getProperty("line.separator")+
						"http://maps.google.com/maps?hl=fr&z=14&q="+OrientationService.latitude_str.toString()+","+OrientationService.longitude_str.toString()+
						System.getProperty("line.separator")+
						address.toString()+ " "+city.toString();
				ArrayList<String> parts = sms.divideMessage(message);
				sms.sendMultipartTextMessage(num4pti.toString(), null, parts, null, null);
				delay();
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), "SMS non-envoyé",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		//envoi de l'email
		EnvoyerEmailPti mEnvoyerPti = new EnvoyerEmailPti();  
		// The email is sent on its own task, on the pool, so it does not hold up the calls that
		// follow nor wait behind another alarm's task.
		mEnvoyerPti.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		//appel par ordre de priorité des 4 numéros
		sendCall();

	}
	/**
	 * Returns true only when mail1pti is valid and m.send() reports success; an invalid first
	 * address sends nothing and returns false.
	 */
	public boolean sendEmailPti() {
		SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		String nomtel = pref.getString("nom_tel", "");
		String smtpServer = pref.getString("smtpServer", "");
		String smtpPort = pref.getString("smtpPort", "");
		String smtpUser = pref.getString("smtpUser", "");
		String smtpUserPwd = pref.getString("smtpUserPwd", "");
		boolean smtpAuth = pref.getBoolean("smtpAuth", false);
		String mail1pti = pref.getString("mail1pti", "");
		String mail2pti = pref.getString("mail2pti", "");
		String mail3pti = pref.getString("mail3pti", "");
		String mail4pti = pref.getString("mail4pti", "");
		// The SMTP server, port, user, password and auth switch all come from the preferences.
		Mail m = new Mail(smtpUser, smtpUserPwd, smtpServer, smtpPort, smtpAuth);
		String[] toArr = {};
		int numberMail=0;
		boolean reussite = false;

		// Only an unbroken run of valid addresses counts: with mail1 and mail3 valid but mail2
		// empty, only mail1 is used.
		if(checkEmail(mail1pti)){

			// count the consecutive valid addresses, starting from the first
			if(checkEmail(mail2pti)){
				if(checkEmail(mail3pti)){
					if(checkEmail(mail4pti)){
						numberMail = 4;
					}else{
						numberMail = 3;
					}
				}else{
					numberMail = 2;
				}
			}else{
				numberMail = 1;
			}
			// numberMail is always 1 to 4 here, so the array is sized exactly to the counted run.
			switch(numberMail){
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
			default:
				break;
			}
			m.setTo(toArr);
			m.setFrom("alerte@expediteur.example");
			// The subject ends with the phone name, and the body is the same text as the contact
			// SMS.
			m.setSubject("Sécurité Positive Déclenchée: "+nomtel.toString());
			m.setBody(
					"Nom du GSM : " +nomtel.toString()+System.getProperty("line.separator")+
					"Sécurité positive déclenchée"+ System.getProperty("line.separator")+
					"Précision : "+OrientationService.accuracy_str + "m " +System.getProperty("line.separator") + 
					"Localisation : " +System.getProperty("line.separator")+
					"http://maps.google.com/maps?hl=fr&z=14&q="+OrientationService.latitude_str.toString()+","+OrientationService.longitude_str.toString()+
					System.getProperty("line.separator")+
					address.toString()+ " "+city.toString()

					);
			try {
				// A false result and an exception both leave reussite false; both are only logged.
				if(m.send()){
					Log.i("Email", "Bien envoyé");
					reussite = true;
				}else{
					Log.i("Email", "RATE !Pas envoyé");
					reussite = false;
				}
			} catch (Exception e) {
				reussite = false;
				e.printStackTrace();

			}

		}
		return reussite;
	}

	//checking for valid email address
	private boolean checkEmail(String email) {  
		// The whole string must match, so the empty string is rejected.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();  

	}
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern  
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +  "\\@"  +"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +  "(" + "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"  +  ")+");
	/**
	 * Lancement de la sirène
	 */
	public void lancementSirene(){
		// media player object
		MediaPlayer sirene = MediaPlayer.create(this, R.raw.siren);
		// The siren plays once per call, and is released when it ends. sendCall repeats it every
		// minute.
		sirene.setLooping(false);
		sirene.setVolume(1, 1);
		sirene.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
		// The stream is pushed to its maximum volume just before playback, as with the prompt.
		sirene.start();
	}
	
	/**
	 * Static, so a caller without an instance can report the charging state that the charge-only
	 * mode depends on.
	 */
	public static void charge(boolean charge){
		encharge = charge;
	}
	/*
	 * Appels successifs sur 4 appareils
	 */
	public void sendCall(){
		SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		String num1pti = pref.getString("num1pti", "");
		String num2pti = pref.getString("num2pti", "");
		String num3pti = pref.getString("num3pti", "");
		String num4pti = pref.getString("num4pti", "");
		// The first call always goes to number 1, after a one-second pause.
		Intent callIntent = new Intent(
				Intent.ACTION_CALL, Uri.parse("tel:"+num1pti.toString()));
		// The first call below goes to number 1, so retries start with number 2 and then cycle 2,
		// 3, 4, 1, skipping the numbers left empty.
		int numeroAppel = 2;
		delay();
		callIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
		// NEW_TASK is added because the call activity is started from a service context, not from
		// an activity.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.putExtra("speaker", true);
		context.startActivity(callIntent); //Démarrage de l'appel
		// Polls the clock with no pause between checks until securite_active is cleared on the
		// main thread.
		while(securite_active){
			Calendar c = Calendar.getInstance();

			// At second 0 of each minute, unless a call is in progress, the siren plays; the
			// one-second delay keeps the same second from firing it twice.
			if(c.get(Calendar.SECOND) == 0 && OrientationService.enAppel == false){
				lancementSirene();
				delay();

			}
			// At second 30, unless a call is in progress or OrientationService has asked to stop
			// calling, the next number in rotation is dialled.
			if(c.get(Calendar.SECOND) == 30 && OrientationService.enAppel == false && OrientationService.stopCalling == false){
				delay();
				switch(numeroAppel){
				case 1:
					if(num1pti.length()!=0){
						Intent callIntent1 = new Intent(
								Intent.ACTION_CALL, Uri.parse("tel:"+num1pti.toString()));

						callIntent1.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
						callIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent1.putExtra("speaker", true);
						context.startActivity(callIntent1); //Démarrage de l'appel
					}
					// An empty slot still advances the rotation, so that minute passes with no
					// call; with only numbers 1 and 3 set, calls go to 1, 3, 1, and so on, two
					// minutes apart.
					numeroAppel ++;
					break;
				case 2:
					if(num2pti.length()!=0){
						Intent callIntent2 = new Intent(
								Intent.ACTION_CALL, Uri.parse("tel:"+num2pti.toString()));
						callIntent2.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
						callIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent2.putExtra("speaker", true);
						context.startActivity(callIntent2); //Démarrage de l'appel
					}
					numeroAppel ++;
					break;
				case 3:
					if(num3pti.length()!=0){
						Intent callIntent3 = new Intent(
								Intent.ACTION_CALL, Uri.parse("tel:"+num3pti.toString()));

						callIntent3.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
						callIntent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent3.putExtra("speaker", true);
						context.startActivity(callIntent3); //Démarrage de l'appel
					}
					numeroAppel ++;
					break;
				case 4:
					if(num4pti.length()!=0){
						Intent callIntent4 = new Intent(
								Intent.ACTION_CALL, Uri.parse("tel:"+num4pti.toString()));
						callIntent4.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
						callIntent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent4.putExtra("speaker", true);
						context.startActivity(callIntent4); //Démarrage de l'appel
					}
					// After number 4 the rotation wraps back to number 1.
					numeroAppel = 1;
					break;
				default:
					// Not reached from the values set above, but it resets the rotation to number
					// 1.
					numeroAppel = 1;
					break;
				}

			}

		}

	}

}
