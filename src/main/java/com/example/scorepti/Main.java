/*
 * Runs the main screen of a personal-alert app. It wires buttons that dial stored numbers, turns a
 * long hold on the SOS button or on three key codes into an alert, and lets the user declare or
 * end a period out of network coverage. An alert runs appelSos on the UI thread, which sends SMS
 * messages and records a point, then starts EnvoyerEmail, which emails the contacts and places
 * repeated calls in the background. At start, MyTask waits briefly and then runs checkList, which
 * compares a hash of the device ID with a stored key; on a match it starts the background services
 * and the location updates that fill the coordinate fields used in alert messages. CheckUpdate and
 * DownloadFileAsync look for a newer package, fetch it, and pass it to the installer only when its
 * signature matches the installed app.
 */
package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is its own LocationListener and TextToSpeech init listener. The location updates
 * registered in checkList and the speech engine built in onCreate both call back into this
 * instance, and onDestroy unregisters the location updates.
 */
@SuppressLint("InlinedApi")
public class Main extends Activity implements LocationListener, OnInitListener
{
	/**
	 * Kept so dialogs built in anonymous listeners and the calls placed from sendCall's background
	 * thread can reach the activity without qualifying this.
	 */
	Context context = this;	
	volatile int incr = 0;
	private TextView contact = null;
	
	private ImageButton bouton1 = null, bouton2 = null, bouton3 = null, bouton4 = null;
	private Button bouton_sos = null;
	private Button bouton_uncoverzone = null;
	private ImageButton bouton_contact = null;
	private ImageButton bouton_location = null;
	private Button bouton_coverzone = null;
	private Button bouton_urgence = null;
	
	private Cursor c;
	
	private Intent orientationService;	
	int seconds, secondsPasMouvement, secondsSos;
	int pasdemouvement = 1, sos, sonnerie, alenvers, inclinaison_int;
	volatile int position;
	float inclinaison;	
	float x, y, z;
	/**
	 * Text forms of the last fix, written by onLocationChanged and pasted into SMS, email and
	 * portal requests. They stay empty until the first fix arrives, so an alert sent earlier
	 * carries empty coordinates.
	 */
	private String latitude_str = "", longitude_str = "", accuracy_str = "", nmea = "";
	private String mac;
	private String commentaire = "";
	/**
	 * Handles to the background tasks started by the alert and the two coverage buttons.
	 */
	private EnvoyerEmail mEnvoyer = null;
	private uncoverZone mUncoverZone = null;
	private coverZone mCoverZone = null;
	
	// Vibreur.
	private Vibrator mVibrator;
	long [] pattern = {0, 200, 500, 200, 200};
	
	// COORDONNEES.
	private double latitude, longitude;
	private float accuracy;
	/**
	 * Created in checkList only after the key check passes, and then used by appelSos to look up a
	 * street address for the current coordinates.
	 */
	private Geocoder geocoder;
	private List<Address> addresses;	
	/**
	 * Start empty, so alert texts append an empty line when no geocoder result has been stored
	 * yet; a failed lookup keeps whatever an earlier alert stored.
	 */
	private String address = "", city = "";
	
	// SERVICES SCORE PROTECT.
	private boolean service_actif = false;
	/**
	 * Read from preferences in onCreate. While false, losing window focus broadcasts a request to
	 * close system dialogs.
	 */
	private boolean eteindregsm = false;
	
	// Text to speech
	private TextToSpeech tts;
	
	/**
	 * Point store used only when patrol mode (rondeactif) is on; each write opens and closes it
	 * around a single createPoint.
	 */
	ContactBDD contactBdd = new ContactBDD(this);
	
	private MyTimePickerDialog timePickerDialog;
	
	/**
	 * Seconds since the start of the current 12-hour half-day, taken when a press begins; present
	 * is the same count taken on each later check.
	 */
	private int now;
	private int present;
	/**
	 * Alternating wait and vibrate durations in milliseconds, starting with a 200 ms wait; it is
	 * played once, because the repeat index passed with it is -1.
	 */
	long [] pattern2 = {200, 200, 200, 200, 200, 200};
	/**
	 * Press-timing state shared by the key handler and the SOS touch handler: 0 means idle, 1
	 * means a hold is being timed. Key-up, touch-up and a fired alert all reset it to 0.
	 */
	private int time = 0;
	/**
	 * Stops a second emergency-number dialog from opening while one is up; every choice in that
	 * dialog and its cancel listener clear it again.
	 */
	private boolean appuie_urgence = false;
	
	/**
	 * Created again on each SOS touch-down, on the UI thread, so m_appuie_sos runs on the main
	 * looper every m_interval milliseconds (100).
	 */
	private Handler m_handler;
	private ProgressBar progressBar = null;
	private int m_interval = 100;
	/**
	 * File name chosen by CheckUpdate. Shared with DownloadFileAsync, which uses it both as the
	 * local file name and as the package to verify and install.
	 */
	private String filenameWithExt = "";
	
	/**
	 * The first Timer is created with the activity. coverZone cancels it and sets it to null, and
	 * uncoverZone replaces it with a fresh Timer that carries the out-of-zone warning.
	 */
	Timer t = new Timer();
	
	/**
	 * Absence time in whole minutes, as text, set by timePickerListener and read by uncoverZone
	 * for both the schedule and the request.
	 */
	private String duree;

	private int minute, hour;
	static final int TIME_DIALOG_ID = 998;
	
	/**
	 * Keeps sendCall's loop running. It is set just before each alert starts and cleared inside
	 * sendCall when the call sequence ends.
	 */
	private boolean sosCall = false;
	
	public static final String MIME_TEXT_PLAIN = "text/plain";
	
	private String email;
	
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


	/**
	 * Times how long one of three key codes is held, relying on the repeated key-down events the
	 * system sends while a key stays pressed. The first event stores now; later events compare
	 * present with it and fire the alert once more than 3 seconds have passed. For example, with
	 * now=100 and present=104 the difference 4 exceeds 3 and the alert fires. The key event is
	 * consumed with true only for these keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		if (keyCode == 112 || keyCode == 220 || keyCode == 223)
		{
			event.startTracking();
			// On the first event both blocks run, but the difference is then 0, so only the later
			// repeats can reach the threshold.
			if (time == 0) {
				time = 1;
				Calendar c = Calendar.getInstance();
				now = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR)*3600;
			} 
			if (time == 1) {
				Calendar c = Calendar.getInstance();
				present = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR)*3600;
				// Past noon or midnight the 12-hour count starts again from 0: add the 12 hours back.
				if (present < now) present += 43200;
				// Resetting time first means the repeats that follow start a new measurement
				// instead of firing again on every event.
				if((present - now) > 3) {
					time = 0;
					mVibrator.vibrate(pattern2, -1);
					sosCall = true;
					appelSos();
				}
			}
			return true;
		}		
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		if (keyCode == 112 || keyCode == 220 || keyCode == 223) {
			time = 0;
		}
		return false;
	}
	
	/**
	 * When focus moves away, for example to the notification shade or a system dialog, this
	 * broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to ask the system to dismiss such temporary dialogs.
	 * The eteindregsm preference turns this off.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (!hasFocus && eteindregsm == false) {
	        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	        sendBroadcast(closeDialog);
	    }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	    if (tts != null) {
	        tts.stop();
	        tts.shutdown();
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle("Score ProtecT");

		// Backgroud.
		getWindow().setBackgroundDrawableResource(R.drawable.fond2);
		
		// Forcage de l'allumage de l'écran + déverrouillage de l'écran.
		getWindow().addFlags(
				      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		bouton1 = (ImageButton) findViewById(R.id.button1);
		bouton2 = (ImageButton) findViewById(R.id.button2);
		bouton3 = (ImageButton) findViewById(R.id.button3);
		bouton4 = (ImageButton) findViewById(R.id.button4);
		bouton_sos = (Button) findViewById(R.id.button_SOS);
		bouton_contact = (ImageButton) findViewById(R.id.buttonContacts);
		contact = (TextView) findViewById(R.id.TextViewContact);
		bouton_uncoverzone = (Button) findViewById(R.id.buttonUncoverZone);
		bouton_coverzone = (Button) findViewById(R.id.buttonCoverZone);
		bouton_urgence = (Button) findViewById(R.id.buttonUrgence);
		bouton_location = (ImageButton) findViewById(R.id.imageButtonLocation);
		
		// The progress bar is shown only while the SOS button is held, and tinted yellow through a
		// multiply filter.
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
		
		// Num de tel.
		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		
		// Récupération UID du GSM.
		TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
		// The device ID is used as the device identifier (mac) in the coverage portal requests.
		mac = telephonyManager.getDeviceId();
		
		// Récupération des contacts par défaut.
		final boolean rondeactif = sharedPreferences.getBoolean("rondeactif", false);
		final String num1 = sharedPreferences.getString("num1", "");
		final String num2 = sharedPreferences.getString("num2", "");
		final String num3 = sharedPreferences.getString("num3", "");
		final String num4 = sharedPreferences.getString("num4", "");		
		// Defaults to covered, so on a first run only the button that declares an uncovered zone
		// is shown.
		boolean gsm_cover = sharedPreferences.getBoolean("gsmCover", true);
		eteindregsm = sharedPreferences.getBoolean("eteindregsm", false);
		
		if (gsm_cover == true) {
			bouton_coverzone.setVisibility(View.INVISIBLE);
			bouton_uncoverzone.setVisibility(View.VISIBLE);
		} else {
			bouton_coverzone.setVisibility(View.VISIBLE);
			bouton_uncoverzone.setVisibility(View.INVISIBLE);
		}
		
		// The stored angle defaults to "60", and the field keeps its complement, 90 - 60 = 30. A
		// non-numeric stored value makes parseInt throw here, in onCreate.
		String inclinaison_str = sharedPreferences.getString("inclinaison", "60"); // Inclinaison par défaut 60
		inclinaison_int = Integer.parseInt(inclinaison_str);
		inclinaison = 90 - inclinaison_int;
		
		// Mode "bloque", the default, hides the contact-list button and its label; any other
		// stored value shows them.
		String mode = sharedPreferences.getString("mode", "bloque");
		if(mode.equals("bloque")) {
			bouton_contact.setVisibility(View.INVISIBLE);
			contact.setVisibility(View.INVISIBLE);
		} else {
			bouton_contact.setVisibility(View.VISIBLE);
			contact.setVisibility(View.VISIBLE);
		}
		
		// The manual check-in button is only shown when patrol mode is on.
		if (rondeactif) {
			bouton_location.setVisibility(View.VISIBLE);
		} else {
			bouton_location.setVisibility(View.INVISIBLE);
		}
		
		// Text to speech
		tts = new TextToSpeech(getApplicationContext(), this);
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);      
        // Raises the music stream to its maximum, which is the stream the speech engine and a
        // plain MediaPlayer use by default, so announcements and the siren play at full volume.
        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);      
        
        // Create Folder.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Consignes");
		// Creates the instructions folder on external storage when it is missing; the result of
		// mkdirs is not checked.
		if(!folder.exists()) {
			folder.mkdirs();
		}
		
		// Check Keyfile.
		final MyTask task = new MyTask();
		task.execute((Void[]) null);
		
		// Checks the update server every time the activity is created.
		final CheckUpdate check = new CheckUpdate();
        check.execute();
        
        // Opens a dialog with four buttons; each one dials its fixed number directly with
        // ACTION_CALL, with no confirmation step.
        bouton_urgence.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// While a dialog is up the flag stays true, so repeated taps do nothing until a
				// choice or a cancel clears it.
				if(appuie_urgence == false) {
					appuie_urgence = true;
					final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.numero_urgence);
					Button urgences = (Button) dialog.findViewById(R.id.buttonNumUrgences);
					Button pompier = (Button) dialog.findViewById(R.id.buttonNumPompier);
					Button police = (Button) dialog.findViewById(R.id.buttonNumPolice);
					Button samu = (Button) dialog.findViewById(R.id.buttonNumSamu);
					urgences.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							appuie_urgence = false;
							dialog.dismiss();
							Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "112" ));
						   	startActivity(appel);
						}
					});
					pompier.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							appuie_urgence = false;
							dialog.dismiss();
							Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "18" ));
						   	startActivity(appel);
						}
					});
					police.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							appuie_urgence = false;
							dialog.dismiss();
							Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "17" ));
						   	startActivity(appel);
						}
					});
					samu.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							appuie_urgence = false;
							dialog.dismiss();
							Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "15" ));
						   	startActivity(appel);
						}
					});
					// Back-press or outside-tap dismissals go through here. Without this listener
					// the flag would stay true and the button would stop opening the dialog.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							appuie_urgence = false;						
						}		
					});				
					dialog.show();
				}	
			}
		});
        
        // CLique bouton cover zone.
        bouton_coverzone.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				// With no active network, shows an information dialog instead and sends nothing.
				boolean checkCon = isOnline();
				if(checkCon == false) {
					TextView myView = new TextView(getApplicationContext());
					myView.setText("Vérifiez vos paramètres de connexion internet");
					myView.setTextSize(18);
					myView.setPadding(15, 15, 15, 15);			
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setView(myView).setTitle("Pas de connexion internet").setIcon(android.R.drawable.ic_menu_info_details).setCancelable(false)
						.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)	{
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					mCoverZone = new coverZone();
					mCoverZone.execute((Void[]) null);
					bouton_coverzone.setVisibility(View.INVISIBLE);
		        	bouton_uncoverzone.setVisibility(View.VISIBLE);
				}
			}
		});
        
        // Clique bouton uncover zone.
        bouton_uncoverzone.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				boolean checkCon = isOnline();
				if(checkCon == false) {
					TextView myView = new TextView(getApplicationContext());
					myView.setText("Vérifiez vos paramètres de connexion internet");
					myView.setTextSize(18);
					myView.setPadding(15, 15, 15, 15);			
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setView(myView).setTitle("Pas de connexion internet").setIcon(android.R.drawable.ic_menu_info_details).setCancelable(false)
						.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)	{
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					showDialog(TIME_DIALOG_ID);
				}
			}
		});
        
        bouton_contact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, ContactCallList.class);
				startActivity(intent);
			}
		});
		
		// Bouton d'appel d'urgence.
		bouton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(num1.length() != 0) {
				Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num1.toString() ));
				startActivity(appel);
				}
				else Toast.makeText(getApplicationContext(),"Numéro d'urgence 1 non-enregistré",Toast.LENGTH_LONG).show();
			}
		});		
		 
		bouton2.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(num2.length() != 0) {
					Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num2.toString() ));
					startActivity(appel);
					}
					else Toast.makeText(getApplicationContext(),"Numéro d'urgence 2 non-enregistré",Toast.LENGTH_LONG).show();
				}
			});
		bouton3.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(num3.length() != 0) {
					Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num3.toString() ));
					startActivity(appel);
					}
					else Toast.makeText(getApplicationContext(),"Numéro d'urgence 3 non-enregistré",Toast.LENGTH_LONG).show();
				}
			});
		bouton4.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(num4.length() != 0) {
					Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num4.toString() ));
					startActivity(appel);
					}
					else Toast.makeText(getApplicationContext(),"Numéro d'urgence 4 non-enregistré",Toast.LENGTH_LONG).show();
				}
		    });
		
		// Asks for confirmation, then opens TagViewerVirtuel to send a manual check-in.
		bouton_location.setOnClickListener(new OnClickListener()
		{
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v)
			{
				TextView myView = new TextView(getApplicationContext());
				myView.setText("Voulez-vous envoyer un pointage manuel ?");
				myView.setTextSize(18);
				myView.setPadding(15, 15, 15, 15);			
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setView(myView).setTitle("Pointage manuel").setIcon(android.R.drawable.ic_menu_info_details).setCancelable(false)
					.setPositiveButton("Envoyer", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{	
						Intent virtuel = new Intent(Main.this, TagViewerVirtuel.class);
						startActivity(virtuel);
						dialog.cancel();	
					}
				}).setNegativeButton("Annuler", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		
		// Bouton SOS.
		bouton_sos.setOnTouchListener(new View.OnTouchListener() 
        {
        	@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
        	{
        		boolean value = false;
                
                if (event.getAction() == MotionEvent.ACTION_DOWN) 
                {
                	// When time is already 1, for example while a key hold is being timed, no
                	// second timer is started.
                	if(time == 0) 
                	{
	                	progressBar.setMax(4);
	        			progressBar.setProgress(0);
	        			progressBar.setVisibility(View.VISIBLE);
	        			bouton_sos.setBackgroundResource(R.drawable.black_sos);
                          
	        			time = 1;
	        			Calendar c = Calendar.getInstance();
	        			now = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR)*3600;
	        			m_handler = new Handler();
	        			startRepeatingTask();	
                	}
                    value = true;
                } 
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	progressBar.setVisibility(View.INVISIBLE);
                	bouton_sos.setBackgroundResource(R.drawable.bouton_sos);
                	time = 0;
                	stopRepeatingTask();
                    value = true;           
                }
                return value;
            }
        });  
	}
	
	/**
	 * Runs the first tick at once on the calling thread; that tick then reposts itself through
	 * m_handler.
	 */
	public void startRepeatingTask()
	{
	    m_appuie_sos.run();
	}
	/**
	 * Removes the pending tick. It needs m_handler, which is set by an earlier touch-down.
	 */
	public void stopRepeatingTask() 
	{
	    m_handler.removeCallbacks(m_appuie_sos);
	}	
	
	/**
	 * Each pass shows the elapsed seconds on the bar (maximum 4) and fires the alert once more
	 * than 4 seconds have passed. For example, with now=200 and present=205 the difference 5
	 * exceeds 4, so time goes back to 0, the bar hides, the phone vibrates and appelSos runs. Each
	 * pass reposts itself after m_interval, and the time check decides whether a pass does
	 * anything.
	 */
	public Runnable m_appuie_sos = new Runnable()
	{
	    @Override 
	    public void run() 
	    {
			if(time == 1) {
				Calendar c = Calendar.getInstance();
				present = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE)*60 + c.get(Calendar.HOUR)*3600;
				// Past noon or midnight the 12-hour count starts again from 0: add the 12 hours back.
				if (present < now) present += 43200;
				
				progressBar.setProgress(present - now);
				
				if((present - now) > 4) {
					time = 0;
					stopRepeatingTask();
					progressBar.setVisibility(View.INVISIBLE);
					mVibrator.vibrate(pattern2, -1);
					sosCall = true;
					appelSos();
				}
			}
	    m_handler.postDelayed(m_appuie_sos, m_interval);
	    }
	};
	
	/**
	 * Converts the picked duration into minutes: 1 h 30 gives 60 + 30 = 90, stored as "90".
	 * Picking 0:00 gives "0", which uncoverZone schedules with no delay. The comment dialog that
	 * follows is what actually starts uncoverZone.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() 
	{
		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) 
		{
			hour = selectedHour * 60;
			minute = selectedMinute;
			int duree_int = hour + minute;
			duree = String.valueOf(duree_int);
			
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
			dialog.setContentView(R.layout.commentaire);
			dialog.setTitle("Commentaires");
			final EditText com1 = (EditText) dialog.findViewById(R.id.editTextCommentaire);
			Button ok = (Button) dialog.findViewById(R.id.buttonOK);
			ok.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {							
					// The comment is stored in a field because uncoverZone reads it later from its
					// own thread when it builds the request.
					commentaire = com1.getText().toString();
					
					mUncoverZone = new uncoverZone();
					mUncoverZone.execute((Void[]) null);
					
					bouton_coverzone.setVisibility(View.VISIBLE);
					bouton_uncoverzone.setVisibility(View.INVISIBLE);	
					dialog.dismiss();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});
			dialog.show();
		}
	};	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// With showDialog, the activity calls this only the first time an id is shown and then
		// reuses the same dialog, so the picker keeps its last value and opens at 0:10 only the
		// first time.
		Dialog dialog = null;
		
		switch(id) 
		{
			case TIME_DIALOG_ID:	
				timePickerDialog = new MyTimePickerDialog(this, android.R.style.Theme_Holo_Dialog, timePickerListener, 0, 10, true);
				timePickerDialog.setTitle("Temps d'absence avant diffusion d'alertes");
				dialog = timePickerDialog;
				break;
		}
		return dialog;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Handle presses on the action bar items
        switch (item.getItemId()) 
        {
        	case R.id.parametres:
        	{
        		final SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
    			final String mdp_admin = sharedPref.getString("mdpadmin", "");
    			
    			if (!mdp_admin.isEmpty()) {
    				final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
    				dialog.setContentView(R.layout.popup_mdp);
    				dialog.setTitle("Entrer le mot de passe administrateur");
    				final EditText mdp = (EditText) dialog.findViewById(R.id.editTextPassword);	
    				Button ok = (Button) dialog.findViewById(R.id.buttonOK);
    				Button annuler = (Button) dialog.findViewById(R.id.buttonAnnuler);
    				
    				ok.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						String mdp_entre = mdp.getText().toString();
    						if (mdp_entre.equals(mdp_admin)) {
    							// The PTI service is stopped before the system settings open, in
    							// both the password and the no-password paths.
    							OrientationService.stopPTI();
    							
    							Intent dialogIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
    							dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							startActivity(dialogIntent);
    							dialog.dismiss();
    						} else {
    							Toast.makeText(getApplicationContext(), "Mot de passe incorrect", Toast.LENGTH_LONG).show();
    						}
    					}
    				});
    				annuler.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
    			} else {
    				OrientationService.stopPTI();
    				Intent dialogIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
    				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				startActivity(dialogIntent);
    			}
		        return true;
		    }
        	// Shuts down speech and finishes this activity after starting SettingsActivity, so
        	// onCreate runs again, and rereads every preference, the next time Main starts.
        	case R.id.item1:
        	{
        		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
    			final String mdpadmin = sharedPreferences.getString("mdpadmin", "");
    			
    			if (!mdpadmin.isEmpty()) {
    				final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
    				dialog.setContentView(R.layout.popup_mdp);
    				dialog.setTitle("Entrer le mot de passe administrateur");
    				final EditText mdp = (EditText) dialog.findViewById(R.id.editTextPassword);	
    				Button ok = (Button) dialog.findViewById(R.id.buttonOK);
    				Button annuler = (Button) dialog.findViewById(R.id.buttonAnnuler);
    				
    				ok.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						String mdp_entre = mdp.getText().toString();
    						if (mdp_entre.equals(mdpadmin)) {
    							// Fermeture du Text To Speech.
    					        if (tts != null) {
    					            tts.stop();
    					            tts.shutdown();
    					        }
    					        Intent intent = new Intent(Main.this, SettingsActivity.class);
    							startActivity(intent);
    							dialog.dismiss();
    							finish();
    						} else {
    							Toast.makeText(getApplicationContext(), "Mot de passe incorrect", Toast.LENGTH_LONG).show();
    						}
    					}
    				});
    				annuler.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
    			} else {
    				// Fermeture du Text To Speech.
    		        if (tts != null) {
    		            tts.stop();
    		            tts.shutdown();
    		        }
    		        Intent intent = new Intent(this, SettingsActivity.class);
    				startActivity(intent);
    				finish();
    			}
		        return true;
		    }
        	case R.id.consignes:
        	{
        		Intent intent = new Intent(this, FileExplore.class);
    			startActivity(intent);
    			return true;
    		}
        	case R.id.limite:
        	{
        		// Switches to the limited mode, protected by a separate password. The mode value
        		// written comes from the preference key "limite", which defaults to "limite".
        		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
    			final String mdplimite = sharedPreferences.getString("mdplimite", "");
    			final SharedPreferences.Editor editor = sharedPreferences.edit();
    			if (!mdplimite.isEmpty()) {
    				final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
    				dialog.setContentView(R.layout.popup_mdp);
    				dialog.setTitle("Entrer le mot de passe du mode limité");
    				final EditText mdp = (EditText) dialog.findViewById(R.id.editTextPassword);	
    				Button ok = (Button) dialog.findViewById(R.id.buttonOK);
    				Button annuler = (Button) dialog.findViewById(R.id.buttonAnnuler);
    				
    				ok.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						String mdp_entre = mdp.getText().toString();
    						if (mdp_entre.equals(mdplimite)) {
    							editor.putString("mode", sharedPreferences.getString("limite", "limite"));
								editor.commit();
								bouton_contact.setVisibility(View.VISIBLE);
								contact.setVisibility(View.VISIBLE);
								dialog.dismiss();
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    						} else {
    							Toast.makeText(getApplicationContext(), "Mot de passe incorrect", Toast.LENGTH_LONG).show();
    						}
    					}
    				});
    				annuler.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
    			} else {
    				editor.putString("mode", sharedPreferences.getString("limite", "limite"));
					editor.commit();
					bouton_contact.setVisibility(View.VISIBLE);
					contact.setVisibility(View.VISIBLE);
    			}
		        return true;
		    }
        	// Switching back to the blocked mode needs no password; it stores the value of the key
        	// "bloque", which defaults to "bloque", and hides the contact button.
        	case R.id.bloque:
        	{
        		final SharedPreferences sharedPrefer = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
        		final SharedPreferences.Editor editor = sharedPrefer.edit();
        		editor.putString("mode", sharedPrefer.getString("bloque", "bloque"));
				editor.commit();
				bouton_contact.setVisibility(View.INVISIBLE);
				contact.setVisibility(View.INVISIBLE);
		        return true;
		    }
        	case R.id.edit_contact:
        	{
        		final SharedPreferences sharedPref2 = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
    			final String mdp_admin2 = sharedPref2.getString("mdpadmin", "");
    			
    			if (!mdp_admin2.isEmpty()) {
    				final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog);
    				dialog.setContentView(R.layout.popup_mdp);
    				dialog.setTitle("Entrer le mot de passe administrateur");
    				final EditText mdp = (EditText) dialog.findViewById(R.id.editTextPassword);	
    				Button ok = (Button) dialog.findViewById(R.id.buttonOK);
    				Button annuler = (Button) dialog.findViewById(R.id.buttonAnnuler);
    				
    				ok.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						String mdp_entre = mdp.getText().toString();
    						if (mdp_entre.equals(mdp_admin2)) {
    							Intent intent = new Intent(Main.this, ContactList.class);
    							startActivity(intent);
    							dialog.dismiss();
    						} else {
    							Toast.makeText(getApplicationContext(), "Mot de passe incorrect", Toast.LENGTH_LONG).show();
    						}
    					}
    				});
    				annuler.setOnClickListener(new OnClickListener() {						
    					@Override
    					public void onClick(View v) {							
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
    			} else {
    				Intent intent_contact = new Intent(this, ContactList.class);
    				startActivity(intent_contact);
    			}
		        return true;
		    }
        	case R.id.document:
        	{
        		// Opens the PDF kept at the root of external storage in whatever viewer handles
        		// application/pdf.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		File file = new File(Environment.getExternalStorageDirectory() + "/ScoreProtecT.pdf");
    			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
    			startActivity(intent);
    			return true;
    		}
        	case R.id.pds:
        	{
        		// Passes both the text and the numeric forms of the last fix to PdsActivity.
        		Intent pds = new Intent(this, PdsActivity.class);
        		pds.putExtra("latitude_str", latitude_str);
    			pds.putExtra("longitude_str", longitude_str);
    			
    			pds.putExtra("latitude", latitude);
    			pds.putExtra("longitude", longitude);
    			
        		startActivity(pds);
        		return true;
    		}
        	default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	public void Position(float iX, float iY, float iZ) { }
	
	@SuppressLint("InlinedApi")
	private void buildAlertMessageNoGps() {
		TextView myView = new TextView(getApplicationContext());
		myView.setText("Le GPS est désactivé, voulez-vous l'activer ?");
		myView.setTextSize(18);
		myView.setPadding(15, 15, 15, 15);			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(myView).setCancelable(false)
		.setPositiveButton("Oui", new DialogInterface.OnClickListener()	
		{
			public void onClick(DialogInterface dialog, int id)	{
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.cancel();
			}
		}).setNegativeButton("Non", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)	{
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Blocks the calling thread for one second. appelSos calls it on the UI thread, and sendCall
	 * calls it on its background thread.
	 */
	public void delay() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void appelSos()
	{
		OrientationService.sosFromMain = true;
		OrientationService.sosALEnvers = true;
		OrientationService.type = "sos";

		// Numéros.
		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		// Numbers are reread at each alert, so changes made in settings apply without restarting.
		final String num1sos = sharedPreferences.getString("num1sos", "");
		final String num2sos = sharedPreferences.getString("num2sos", "");
		final String num3sos = sharedPreferences.getString("num3sos", "");
		final String num4sos = sharedPreferences.getString("num4sos", "");
		final String numnmea = sharedPreferences.getString("numnmea", "");
		String nomtel = sharedPreferences.getString("nom_tel", "");
		final boolean rondeactif = sharedPreferences.getBoolean("rondeactif", false);
		
		nmea = OrientationService.getNmea();
		
		// The NMEA text goes to its own number, split into SMS parts; a one-second pause follows
		// before the other messages.
		if(numnmea.length() != 0) {
		    try {
		        SmsManager sms = SmsManager.getDefault();
		        ArrayList<String> parts = sms.divideMessage(nmea);
		        sms.sendMultipartTextMessage(numnmea.toString(), null, parts, null, null);
		        delay();
		    } catch (Exception e) {
				Toast.makeText(getApplicationContext(),"SMS non-envoyé",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		
		// Builds the point code as "*" + minutes + hours + day, month and two-digit year, then
		// "SOS" and five zeros; at 14:05 the time part reads "0514", minutes first. The stored
		// coordinates come from OrientationService as "latitude;longitude".
		if(rondeactif == true)
		{
			Date today = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
			String formatedDate = dateFormat.format(today);
			SimpleDateFormat heureFormat = new SimpleDateFormat("mmHH");
			String formatedHeure = heureFormat.format(today);
			String point = "*"+ formatedHeure + formatedDate + "SOS" + "00000";
			String gps = OrientationService.getLatitudeString() + ";" + OrientationService.getLongitudeString();
			contactBdd.open();
		    contactBdd.createPoint(point, gps, "", 0, "", "");
		    contactBdd.close();
		}
		
		try {
			// Asks for one result and keeps its first two address lines. An IOException is only
			// logged, so address keeps its previous value.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if(addresses != null && addresses.size() != 0) {
				address = addresses.get(0).getAddressLine(0);
				city = addresses.get(0).getAddressLine(1);
			}
		}
		catch (IOException e) {
			Log.e("address", e.toString());
		}
		
		// Each non-empty SOS number gets the same text, built from the last fix and the address,
		// split into parts by divideMessage. A failure for one number shows a toast and does not
		// stop the others.
		if(num1sos.length() != 0) {
		    try {
		        SmsManager sms = SmsManager.getDefault();
		        String longMessage = "ALERTE SOS." + System.getProperty("line.separator") + "Nom du GSM : " + nomtel.toString() + System.getProperty("line.separator") + "Précision : " + accuracy_str + "m " + System.getProperty("line.separator") + "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str.toString() + "," + longitude_str.toString() + System.getProperty("line.separator") + address.toString();
		        ArrayList<String> parts = sms.divideMessage(longMessage);
		        sms.sendMultipartTextMessage(num1sos.toString(), null, parts, null, null);
		    } catch (Exception e) {
				Toast.makeText(getApplicationContext(),"SMS non-envoyé",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num2sos.length() != 0) {
		    try {
		        SmsManager sms = SmsManager.getDefault();
		        String longMessage = "ALERTE SOS." + System.getProperty("line.separator") + "Nom du GSM : " + nomtel.toString() + System.getProperty("line.separator") + "Précision : " + accuracy_str + "m " + System.getProperty("line.separator") + "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str.toString() + "," + longitude_str.toString() + System.getProperty("line.separator") + address.toString();
		        ArrayList<String> parts = sms.divideMessage(longMessage);
		        sms.sendMultipartTextMessage(num2sos.toString(), null, parts, null, null);
		    } catch (Exception e) {
				Toast.makeText(getApplicationContext(),"SMS non-envoyé",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num3sos.length() != 0) {
		    try {
			    SmsManager sms = SmsManager.getDefault();
		        String longMessage = "ALERTE SOS." + System.getProperty("line.separator") + "Nom du GSM : " + nomtel.toString() + System.getProperty("line.separator") + "Précision : " + accuracy_str + "m " + System.getProperty("line.separator") + "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str.toString() + "," + longitude_str.toString() + System.getProperty("line.separator") + address.toString();
		        ArrayList<String> parts = sms.divideMessage(longMessage);
		        sms.sendMultipartTextMessage(num3sos.toString(), null, parts, null, null);
		    } catch (Exception e) {
				Toast.makeText(getApplicationContext(),"SMS non-envoyé",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		if(num4sos.length() != 0) {
		    try {
				SmsManager sms = SmsManager.getDefault();
		        String longMessage = "ALERTE SOS." + System.getProperty("line.separator") + "Nom du GSM : " + nomtel.toString() + System.getProperty("line.separator") + "Précision : " + accuracy_str + "m " + System.getProperty("line.separator") + "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str.toString() + "," + longitude_str.toString() + System.getProperty("line.separator") + address.toString();
		        ArrayList<String> parts = sms.divideMessage(longMessage);
		        sms.sendMultipartTextMessage(num4sos.toString(), null, parts, null, null);
		    } catch (Exception e) {
				Toast.makeText(getApplicationContext(),"SMS non-envoyé",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		final EnvoyerEmail mEnvoyerEmail = new EnvoyerEmail();
		mEnvoyerEmail.execute((Void[]) null);
	}
	
	// Envoi SOS EMAIL.
	private class EnvoyerEmail extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try {
				sendEmail();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sendCall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success)
		{				
		}
	}
	
	public boolean sendEmail() {
		
		boolean send = false;
		
		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		final String nomtel = sharedPreferences.getString("nom_tel", "");
		final String smtpServer = sharedPreferences.getString("smtpServer", "");
		final String smtpPort = sharedPreferences.getString("smtpPort", "");
		final String smtpUser = sharedPreferences.getString("smtpUser", "");
		final String smtpUserPwd = sharedPreferences.getString("smtpUserPwd", "");
		final boolean smtpAuth = sharedPreferences.getBoolean("smtpAuth", false);
		
		String mail1sos = sharedPreferences.getString("mail1sos", "");
		final String mail2sos = sharedPreferences.getString("mail2sos", "");
		final String mail3sos = sharedPreferences.getString("mail3sos", "");
		final String mail4sos = sharedPreferences.getString("mail4sos", "");
		// SMTP server, port, credentials and the auth switch all come from preferences, so empty
		// settings reach Mail unchanged.
		Mail m = new Mail(smtpUser, smtpUserPwd, smtpServer, smtpPort, smtpAuth);

		String[] toArr = new String[0];
		if (checkEmail(mail1sos)) {
			// Nombre d'adresses valides à la suite (1 à 4).
			int numberMail;
			if (checkEmail(mail2sos)) {
				if (checkEmail(mail3sos)) {
					if (checkEmail(mail4sos)) {
						numberMail = 4;
					} else {
						numberMail = 3;
					}
				} else {
					numberMail = 2;
				}
			} else {
				numberMail = 1;
			}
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
			m.setTo(toArr); // load array to setTo function
			m.setFrom("alerte@vendor.example"); // who is sending the email
			m.setSubject("ALERTE SOS: " + nomtel.toString());
			m.setBody("Alerte SOS envoyé."+ System.getProperty("line.separator") + "Nom du GSM : " + nomtel.toString() + System.getProperty("line.separator") + "Précision : " + accuracy_str + "m " + System.getProperty("line.separator") + "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str.toString() + "," + longitude_str.toString()+ System.getProperty("line.separator") + address.toString());
			try {
				// try to send the mail
				if (m.send()) {
					Log.i("Email","Bien envoyé");
					return true;
				} else {
					Log.i("Email","RATE !Pas envoyé");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return false;
		}
		return send;

	}
	
	private boolean checkEmail(String email) {
		// Delegates to EMAIL_ADDRESS_PATTERN and requires a whole-string match.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		switch(status)
		{
			case LocationProvider.OUT_OF_SERVICE:
				break;
				
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
				
			case LocationProvider.AVAILABLE:
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) 
	{
		speakOut("G P S, activé");
	}
	
	@Override
	public void onProviderDisabled(String provider) 
	{
		speakOut("G P S, désactivé");	
	}
	
	@Override
	public void onLocationChanged(Location location)   
	{
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		
		latitude_str = String.valueOf(latitude);
		longitude_str = String.valueOf(longitude);
		accuracy_str = String.valueOf(accuracy);	
	}
	
	/*
	 * Check si connecté à internet.
	 **/
    public boolean isOnline() {
	    // Counts a network as available when it is connected or still connecting.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
    // Implémentation OnInitListener pour le text to speech.
	@Override
	public void onInit(int status) {
		// Selects French once the engine is ready. A missing or unsupported language is only
		// logged, and later speak calls go ahead anyway.
		if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.FRENCH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
	}
    
    private void speakOut(String text) {
        // Flushes the queue, so a new message interrupts the one being spoken.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
    
    /**
     * Returns the MD5 of the string's bytes as lowercase hex. Because BigInteger.toString(16)
     * drops leading zeros, the result can be shorter than 32 characters. Any exception, including
     * a null argument, leaves the result as the empty string.
     */
    public static String md5(String s) {
        MessageDigest digest;
        String hash = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            hash = new BigInteger(1, digest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Disables the keyguard through the KeyguardLock API with the tag "TAG".
     */
    public static void unlockTheScreen(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
    }
    
    /**
     * Check keyfile
     **/
    public void checkList() 
    {
    	try {
    		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

    		final TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
    		final String key = telephonyManager.getDeviceId();
    		final String key_code = sharedPreferences.getString("keycode", "");          		
    		final String hash_key = md5(key);
    		
    		if (hash_key.equals("") == false) {
    			if (hash_key.equals(key_code) == false) {
    				if (tts != null) {
            	        tts.stop();
            	        tts.shutdown();
            	    }
    				service_actif = false;
    				Intent intent = new Intent(this, CheckKeyActivity.class);
    				startActivity(intent);
    				finish();
    			} else {
    				service_actif = true;
    			}
    			
    			if (service_actif == true) {
    				// Start Service.
    				// Orientation Service.
    				orientationService = new Intent(this, OrientationService.class);
    				startService(orientationService);
    				// GSM Service.
    				startService(new Intent(this, GSMService.class));
    				startService(new Intent(this, SecuritePositiveService.class));
    				// Ronde Service.    				
    				final boolean rondeactif = sharedPreferences.getBoolean("rondeactif", false);
    				// The patrol service starts only when patrol mode is on.
    				if (rondeactif) {
    					startService(new Intent(this, RondeService.class));
    				}
    				
    				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    				
    				if(!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
    				{
    					buildAlertMessageNoGps();
    				}
    				
    				// The geocoder is only ready from this point on, after the key check has
    				// passed.
    				geocoder = new Geocoder(this, Locale.getDefault());
    				
    				// Si GPS est activé.
    				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    				{ 
    					// Asks for updates at most every 10 s, with no minimum distance. GPS is
    					// used only if it is enabled now, while the network provider is always
    					// registered.
    					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
    				}
    				// Réseau, dans tous les cas.
    				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
    			}
    		} else {
        		MyTask task = new MyTask();
        		task.execute((Void[]) null);
        	}
    	} catch(Exception e) {
    		Log.e("hash error", e.getMessage());
    		MyTask task = new MyTask();
    		task.execute((Void[]) null);
    	}
    }
	
	// Check Keyfile.
	public class MyTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SystemClock.sleep(600);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				checkList();
			}
		}
	}
	
	public void lancementSirene()
	{
		MediaPlayer sirene = MediaPlayer.create(this, R.raw.sirenalarm);
    	sirene.setLooping(false);
    	sirene.setVolume(1, 1);
    	sirene.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		public void onCompletion(MediaPlayer mp) {
    			mp.release();
    		}
    	});
    	AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);    	
    	sirene.start();
	}
	
	/**
	 * Runs on the Timer's own thread: it speaks the warning through OrientationService, waits 4
	 * seconds so the speech can finish, and then plays the siren. uncoverZone schedules it to run
	 * first after the chosen delay and then every 2 minutes.
	 */
	TimerTask task = new TimerTask()
	{
		public void run()
		{
	        OrientationService.speakOut("Attention ! Votre délai hors zone est dépassé");
	        try
            {
                SystemClock.sleep(4000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
	        lancementSirene();
	    }
	};	
	
	/**
	 * Always uses notification id 99, so each progress update replaces the previous download
	 * notification instead of adding a new one.
	 */
	private final void createNotification(String title, String content, String ticker) {
		NotificationManager mNotification = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(this)
		.setWhen(System.currentTimeMillis())
		.setTicker(ticker)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setContentTitle(title)
		.setContentText(content)
		.setContentInfo("Info")
		.setAutoCancel(false);
		@SuppressWarnings("deprecation")
		Notification notification = builder.getNotification();
		mNotification.notify(99, notification);
	}
	
	/**
	 * Uses the same id 99 as the progress notification, so the final status replaces it;
	 * FLAG_AUTO_CANCEL removes it when tapped.
	 */
	private final void NotificationDone(String title, String content, String ticker) {
		NotificationManager mNotification = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(this)
		.setWhen(System.currentTimeMillis())
		.setTicker(ticker)
		.setSmallIcon(android.R.drawable.stat_sys_download_done)
		.setContentTitle(title)
		.setContentText(content)
		.setContentInfo("Info")
		.setAutoCancel(false);
		@SuppressWarnings("deprecation")
		Notification notification = builder.getNotification();
		notification.flags|= Notification.FLAG_AUTO_CANCEL;
		mNotification.notify(99, notification);
	}
	
	/**
	 * Logs in to the update server, lists its directory and compares the third listed name,
	 * without its extension, with "SCORE_PROTECT_V" + versionName. For example, with versionName
	 * 1.2 and a third entry "SCORE_PROTECT_V1.3.apk", the stripped name "SCORE_PROTECT_V1.3"
	 * differs, so update is set and the full name is kept. A listing with fewer than three names
	 * means no update.
	 */
	public class CheckUpdate extends AsyncTask<String , String, String> {
		/**
		 * Written on the background thread and read in onPostExecute once the work is done.
		 */
		boolean update = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			FTPClient ftp = null;
			String version = "";
			String filename = "";
			try {
				ftp = new FTPClient();
				ftp.connect("ftp.vendor.example", 21);
				ftp.login("FTP_USER", "FTP_PASSWORD");
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				// Passive mode makes the client open the data connections itself, as needed for
				// the listing.
				ftp.enterLocalPassiveMode(); // important!
				ftp.changeWorkingDirectory("/public/www/MAJSCOREPROTECT");
				
				try {
					String nom = "SCORE_PROTECT_V";
					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					String versionName = info.versionName;
					version = nom + versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String [] file = ftp.listNames();
				if (file.length >= 3) {
					// The pattern removes only the last dot and what follows it, so "V1.3.apk"
					// becomes "V1.3".
					filename = file[2].replaceFirst("[.][^.]+$",""); // skip extension 
					if (filename.equals(version) == false) {
						update = true;
						filenameWithExt = file[2];
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ftp != null) {
					try {
						ftp.logout();
						ftp.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return filename;
		}
		
		@Override
		protected void onPostExecute(String unused) {	
			super.onPostExecute(unused);
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			try {
				// The dialog is only shown while the activity is still alive; showing it on a
				// finishing activity would fail because its window is going away.
				if (update == true && isFinishing() == false) {
					
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Main.this, android.R.style.Theme_Holo_Dialog)).create();
					alertDialog.setTitle("Mise à jour disponible");
					alertDialog.setMessage("Voulez-vous télécharger la mise à jour ?");
					alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
					alertDialog.setButton("Non", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.setButton2("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startDownload(filenameWithExt);							
						}
					});
					alertDialog.show();
				}	        	
			} catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
		
	/**
	 * Downloads the update into the Download folder and reports progress as a percentage of the
	 * announced length. For example, 512 of 2048 bytes gives 25. It returns null on success or the
	 * exception text on failure, which is what decides the path taken in onPostExecute.
	 */
	public class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createNotification("Mise à jour Score ProtecT", "Téléchargement à " + 0 + "%", "Mise à jour Score ProtecT");
		}
		
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			
			try {
				URL url = new URL(aurl[0]);
				URLConnection connexion = url.openConnection();
				connexion.connect();
		
				int lengthOfFile = connexion.getContentLength();
				Log.d("ANDRO_ASYNC", "Length of file: " + lengthOfFile);
				File folder = new File(Environment.getExternalStorageDirectory() + "/Download/");
				if(!folder.exists()) {
					folder.mkdirs();
				}
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + filenameWithExt)) {
		
				byte data[] = new byte[1024];
		
				long total = 0;
		
				while ((count = input.read(data)) != -1) {
					total += count;
					// Each 1024-byte chunk publishes a progress value, and each value replaces the
					// notification.
					publishProgress(" " + (int) ((total * 100) / lengthOfFile));
					output.write(data, 0, count);
				}
		
				output.flush();
				}
			} catch (Exception e) {
				// A failed download is handed to onPostExecute, which installs nothing.
				return e.toString();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			Log.d("ANDRO_ASYNC", "Download completed : " + progress[0]);
			createNotification("Mise à jour Score ProtecT", "Téléchargement complété à " + progress[0] + "%", "Mise à jour Score ProtecT");
		}

		@Override
		protected void onPostExecute(String erreur) {
			if (erreur != null) {
				Log.e("ANDRO_ASYNC", "Download failed: " + erreur);
				NotificationDone("Mise à jour Score ProtecT", "Échec du téléchargement", "Mise à jour Score ProtecT");
				return;
			}
			NotificationDone("Mise à jour Score ProtecT", "Téléchargement terminé", "Mise à jour Score ProtecT");
			File apk = new File(Environment.getExternalStorageDirectory() + "/Download/" + filenameWithExt);
			if (!isSignedLikeThisApp(apk)) {
				Log.e("ANDRO_ASYNC", "Update package rejected: " + filenameWithExt);
				apk.delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            startActivity(intent);
		}
	}
	
	@SuppressWarnings("deprecation")
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void startDownload(String filename) {
		// Builds the download address from the file name picked by CheckUpdate.
		String url = "http://www.vendor.example/MAJSCOREPROTECT/" + filename;
		new DownloadFileAsync().execute(url);
	}
	
	/**
	 * Runs on EnvoyerEmail's thread. It waits one second and calls the first SOS number, then
	 * polls the clock. At second 30 of each minute, if OrientationService reports no call in
	 * progress, it calls the next number. The one-second delay moves the clock past second 30, so
	 * one minute triggers only one call. An empty number in the sequence, or the call to the
	 * fourth number, ends the loop by clearing sosCall and the SOS flags.
	 */
	public void sendCall() {
		final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		
		// Numéros.
		final String num1sos = sharedPreferences.getString("num1sos", "");
		final String num2sos = sharedPreferences.getString("num2sos", "");
		final String num3sos = sharedPreferences.getString("num3sos", "");
		final String num4sos = sharedPreferences.getString("num4sos", "");
		
		// The sequence starts at 2 because the first number was already called before the loop.
		int numeroAppel = 2;
		delay();
		// Premier appel.
		if (num1sos.length() != 0) {
			Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num1sos.toString()));
			appel.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			appel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appel.putExtra("speaker", false);
			context.startActivity(appel);
		}
		
		while (sosCall == true) {
			Calendar c = Calendar.getInstance();
			int seconde = c.get(Calendar.SECOND);
			if (seconde == 30 && OrientationService.enAppel == false) {
				delay();
				// Example: with numbers 1 and 2 set and 3 empty, number 1 is called at once,
				// number 2 at the next free second-30 mark, and at the following mark slot 3 is
				// empty, so the sequence ends.
				switch (numeroAppel) {
				case 1:
					if (num1sos.length() != 0) {
						Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num1sos.toString()));
						appel.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						appel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appel.putExtra("speaker", false);
						context.startActivity(appel);
					} else {
						numeroAppel = 1;
						OrientationService.sosALEnvers = false;
						OrientationService.sosFromMain = false;
						sosCall = false;
					}
					numeroAppel++;
					break;
				case 2:
					if (num2sos.length() != 0) {
						Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num2sos.toString()));
						appel.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						appel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appel.putExtra("speaker", false);
						context.startActivity(appel);
					} else {
						numeroAppel = 1;
						OrientationService.sosALEnvers = false;
						OrientationService.sosFromMain = false;
						sosCall = false;
					}
					numeroAppel++;
					break;
				case 3:
					if (num3sos.length() != 0) {
						Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num3sos.toString()));
						appel.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						appel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appel.putExtra("speaker", false);
						context.startActivity(appel);
					} else {
						numeroAppel = 1;
						OrientationService.sosALEnvers = false;
						OrientationService.sosFromMain = false;
						sosCall = false;
					}
					numeroAppel++;
					break;
				case 4:
					if (num4sos.length() != 0) {
						Intent appel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num4sos.toString()));
						appel.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						appel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appel.putExtra("speaker", false);
						context.startActivity(appel);
					} else {
						numeroAppel = 1;
						OrientationService.sosALEnvers = false;
						OrientationService.sosFromMain = false;
						sosCall = false;
					}
					numeroAppel++;
					OrientationService.sosALEnvers = false;
					OrientationService.sosFromMain = false;
					sosCall = false;
					break;
				default:
					numeroAppel = 1;
					OrientationService.sosALEnvers = false;
					OrientationService.sosFromMain = false;
					sosCall = false;
					break;
				};
			}
		}
	}
	
	// Retour en zone couverte.
	public class coverZone extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b = false;
			// Cancelling and dropping the Timer ends the repeating warning scheduled by
			// uncoverZone.
			t.cancel();
			t.purge();
			t = null;
			String URL = "https://www.portal.example/score_protect/delete_uncover_zone.php?mac=" + mac;
			URL = URL.replace(" ", "%20");
			try {
		        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        try {
	                HttpClient httpclient = new DefaultHttpClient();
	                HttpPost httppost = new HttpPost(URL);
	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                HttpResponse response = httpclient.execute(httppost);
	                HttpEntity entity = response.getEntity();
	                // Only opens the response stream; the body is not read or checked, so any
	                // response counts as success.
	                entity.getContent();
                	
                	// Write boolean on save file.
                	final SharedPreferences sharedPrefer = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPrefer.edit();
                    editor.putBoolean("gsmCover", true);
       	         	editor.commit();
       	         	
       	         	// Main is started again and this instance finished, so a fresh onCreate
       	         	// rebuilds the screen from the stored values.
       	         	Intent intent = new Intent(Main.this, Main.class);
       				startActivity(intent);
       	         	finish();
       	         	b = true;
	            } catch(Exception e) {
	                Log.e("log_tag", "Error in http connection "+e.toString());
	                b = false;
	            }
			} catch(Exception e) {
				Log.e("log_tag", "Error "+e.toString());
				b = false;
			}
			return b;
		}
	}
	
	// Déclaration d'une zone non couverte.
	public class uncoverZone extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b = false;
			if (t != null) t.cancel();
			t = new Timer();
			// The first run comes after duree minutes and later runs every 120000 ms (2 minutes).
			// For example, "15" gives 60000 × 15 = 900000 ms.
			t.schedule(task, 60000*Integer.parseInt(duree), 120000);
			
			// Lecture des mails PTI.
			final SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);					

			String mail1 = sharedPreferences.getString("mail1pti", "");
			String mail2 = sharedPreferences.getString("mail2pti", "");
			String mail3 = sharedPreferences.getString("mail3pti", "");
			String mail4 = sharedPreferences.getString("mail4pti", "");
			String nomtel = sharedPreferences.getString("nom_tel", "");
			
			// Email addresses, the device name and the comment are URL-encoded, while the
			// coordinates, the duration and the device ID are inserted as they are; any remaining
			// spaces are then replaced with %20.
			String URL = "https://www.portal.example/score_protect/add_uncover_zone.php?latitude=" + latitude_str + "&longitude=" + longitude_str + "&mail1=" + Uri.encode(mail1) + "&mail2=" + Uri.encode(mail2) + "&mail3=" + Uri.encode(mail3) + "&mail4=" + Uri.encode(mail4) + "&nomgsm=" + Uri.encode(nomtel) + "&duree=" + duree + "&mac=" + mac + "&commentaire=" + Uri.encode(commentaire);
			URL = URL.replace(" ", "%20");
			try {
		        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            try
	            {
	                HttpClient httpclient = new DefaultHttpClient();
	                HttpPost httppost = new HttpPost(URL);
	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                HttpResponse response = httpclient.execute(httppost);
	                HttpEntity entity = response.getEntity();
	                entity.getContent();
                	
                	// Write boolean on save file.
	                final SharedPreferences sharedPrefer = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPrefer.edit();
                    editor.putBoolean("gsmCover", false);
       	         	editor.commit();
       	         	
       	         	b = true; 
	            } catch(Exception e) {
	                Log.e("log_tag", "Error in http connection "+e.toString());
	                b = false;
	            }
			} catch(Exception e) {
				Log.e("log_tag", "Error "+e.toString());
				b = false;
			}
			return b;
		} 
	}
}
