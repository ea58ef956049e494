package com.example.scorepti;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.widget.Button;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
	// The app's settings exist only as the simple screen, so every screen size shows it.
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	Button copie_pti;	
	
	private boolean rondeactif;
	SharedPreferences sharedPreferences;
	Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawableResource(R.color.black);
		
		setupSimplePreferencesScreen();	
	 
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		
		stopService(new Intent(this,OrientationService.class));
		  
		SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE ); 		
		
	    rondeactif = sharedPref.getBoolean("rondeactif", false);		
	    if (rondeactif)
	    	stopService(new Intent(this,RondeService.class));
	    
	    CheckBoxPreference absenceMouvementPref = (CheckBoxPreference) getPreferenceManager().findPreference("PrefAbsenceMouvement"); 	
	    
	   
	    final EditTextPreference timeMouvementPref = (EditTextPreference) getPreferenceManager().findPreference("PrefTimeMouvement");
        absenceMouvementPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){		    	
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	
	                if (newValue instanceof Boolean)
	                {
	                    Boolean boolVal = (Boolean)newValue;
	                    if (boolVal) {
	                    	timeMouvementPref.setEnabled(true); 
	                    	timeMouvementPref.setSelectable(true);
	                    }
	                    else {
	                    	timeMouvementPref.setEnabled(false); 
	                    	timeMouvementPref.setSelectable(false);
	                    }
	                } 
	                return true;                                        
	            }
	    });
	}

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		// add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);

		// add 'pti'  reference.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_notifications);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_pti); 
		
		// add 'sos' preferences, and a corresponding header.
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_data_sync);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_sos);
		
		// add 'Serveur smtp' prferences, and a corresponding header.
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_smtp);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_smtp);
		
		// add PDS preferences		
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_pds);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_pds);	
		
		// add NMEA preferences		
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_nmea);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_telesurveillance);
		
		// Ajout des préférences liées à la sécurité positive 	
		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_securite_positive);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_securite_positive);	
		
		// add 'ronde' preferences only when the ronde is active
		rondeactif = getSharedPreferences("MY_SHARED_PREF",MODE_PRIVATE).getBoolean("rondeactif", false); 
		if (rondeactif)
		 {
			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_ronde);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_ronde);
		 }	
		 

		// binding general preferences
		bindPreferenceSummaryToValue(findPreference("PrefNum1"));
		bindPreferenceSummaryToValue(findPreference("PrefNum2"));
		bindPreferenceSummaryToValue(findPreference("PrefNum3"));
		bindPreferenceSummaryToValue(findPreference("PrefNum4"));
		bindPreferenceSummaryToValue(findPreference("PrefNomPti"));
		bindPreferenceSummaryToValue(findPreference("PrefTimePTI"));
		bindPreferenceSummaryToValue(findPreference("PrefTimeMouvement"));
		bindPreferenceSummaryToValue(findPreference("PrefInclinaison"));
		
		
		// binding 'PTI Transmission Preferences'
		bindPreferenceSummaryToValue(findPreference("PrefNum1Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefNum2Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefNum3Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefNum4Pti"));
		
		bindPreferenceSummaryToValue(findPreference("PrefMail1Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefMail2Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefMail3Pti"));
		bindPreferenceSummaryToValue(findPreference("PrefMail4Pti"));
		
		// binding 'SOS Transmission preferences'
		bindPreferenceSummaryToValue(findPreference("PrefNum1Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefNum2Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefNum3Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefNum4Sos"));
		
		bindPreferenceSummaryToValue(findPreference("PrefMail1Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefMail2Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefMail3Sos"));
		bindPreferenceSummaryToValue(findPreference("PrefMail4Sos"));
		
		//binding 'SMTP settings preferences'
		bindPreferenceSummaryToValue(findPreference("PrefSmtpServer"));	
		bindPreferenceSummaryToValue(findPreference("PrefSmtpPwd"));
		bindPreferenceSummaryToValue(findPreference("PrefSmtpPort"));	
		bindPreferenceSummaryToValue(findPreference("PrefSmtpUser"));	
		bindPreferenceSummaryToValue(findPreference("PrefSmtpUserPwd"));
		
		// binding pds preferences
		bindPreferenceSummaryToValue(findPreference("PrefPdsNum"));
		bindPreferenceSummaryToValue(findPreference("PrefPdsEmail"));
		
		// binding nmea preferences
		bindPreferenceSummaryToValue(findPreference("PrefNmeaNum"));
		
		// binding sécurité positive time preferences
		bindPreferenceSummaryToValue(findPreference("PrefSecuritePositiveTime"));
		
		// binding ronde preferences
		if (rondeactif) {
			bindPreferenceSummaryToValue(findPreference("PrefRondeSociete"));
			bindPreferenceSummaryToValue(findPreference("PrefRondeNom"));
			bindPreferenceSummaryToValue(findPreference("PrefRondeSite"));		
			bindPreferenceSummaryToValue(findPreference("PrefRondeSecteur"));
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
		SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE); 		 
		SharedPreferences.Editor e = sharedPref.edit();
		
		 String mdplimite = mySharedPreferences.getString("PrefMdpLimite","");
 		 String mdpadmin = mySharedPreferences.getString("PrefMdpAdmin","");
		 boolean sosactive= mySharedPreferences.getBoolean("PrefSosActive",false);
		 boolean absencemouvement= mySharedPreferences.getBoolean("PrefAbsenceMouvement",false);
		 boolean batteriefaible= mySharedPreferences.getBoolean("PrefBatterieFaible",false); 
		 String num1 = mySharedPreferences.getString("PrefNum1","NULL");
		 String num2 = mySharedPreferences.getString("PrefNum2","NULL");
		 String num3 = mySharedPreferences.getString("PrefNum3","NULL");
		 String num4 = mySharedPreferences.getString("PrefNum4","NULL");
		 
		 String timePTI = mySharedPreferences.getString("PrefTimePTI","NULL");								
		 String timeMouvement = mySharedPreferences.getString("PrefTimeMouvement","NULL");
		 String inclinaison = mySharedPreferences.getString("PrefInclinaison","NULL");
		 String nom_tel = mySharedPreferences.getString("PrefNomPti", "NULL");
		 
		 String num1pti = mySharedPreferences.getString("PrefNum1Pti", "NULL");
		 String num2pti = mySharedPreferences.getString("PrefNum2Pti", "NULL");
		 String num3pti = mySharedPreferences.getString("PrefNum3Pti", "NULL");
		 String num4pti = mySharedPreferences.getString("PrefNum4Pti", "NULL");
		 
		 String corr1pti = mySharedPreferences.getString("PrefMail1Pti", "NULL");
		 String corr2pti = mySharedPreferences.getString("PrefMail2Pti", "NULL");
		 String corr3pti = mySharedPreferences.getString("PrefMail3Pti", "NULL");
		 String corr4pti = mySharedPreferences.getString("PrefMail4Pti", "NULL");
		 
		 String num1sos = mySharedPreferences.getString("PrefNum1Sos", "NULL");
		 String num2sos = mySharedPreferences.getString("PrefNum2Sos", "NULL");
		 String num3sos = mySharedPreferences.getString("PrefNum3Sos", "NULL");
		 String num4sos = mySharedPreferences.getString("PrefNum4Sos", "NULL");
		 
		 String corr1sos = mySharedPreferences.getString("PrefMail1Sos", "NULL");
		 String corr2sos = mySharedPreferences.getString("PrefMail2Sos", "NULL");
		 String corr3sos = mySharedPreferences.getString("PrefMail3Sos", "NULL");
		 String corr4sos = mySharedPreferences.getString("PrefMail4Sos", "NULL");
		 
		 String smtpServer = mySharedPreferences.getString("PrefSmtpServer", "");
		 String smtpPwd = mySharedPreferences.getString("PrefSmtpPwd", "");
		 String smtpPort = mySharedPreferences.getString("PrefSmtpPort", "25");
		 String smtpUser = mySharedPreferences.getString("PrefSmtpUser", "");
		 String smtpUserPwd = mySharedPreferences.getString("PrefSmtpUserPwd", "");
		 boolean smtpAuth = mySharedPreferences.getBoolean("PrefSmtpAuth", false);
		 
		 String pdsnum = mySharedPreferences.getString("PrefPdsNum", "");
		 String pdsemail = mySharedPreferences.getString("PrefPdsEmail", "");
		 
		 String numnmea = mySharedPreferences.getString("PrefNmeaNum", "");
		 
		 boolean rondeadmin = mySharedPreferences.getBoolean("PrefRondeAdmin", false); 
		 String rondenom = mySharedPreferences.getString("PrefRondeNom", "");
		 String rondesociete = mySharedPreferences.getString("PrefRondeSociete", "");
		 String rondesite = mySharedPreferences.getString("PrefRondeSite", "");
		 String rondesecteur = mySharedPreferences.getString("PrefRondeSecteur", "");
		 
		 boolean eteindregsm = mySharedPreferences.getBoolean("PrefEteindreGsm", false) ;
		 boolean chargeonly = mySharedPreferences.getBoolean("PrefChargeOnly", false);	
		 
		 boolean securitepositive = mySharedPreferences.getBoolean("PrefSecuritePositive", false);
		 String securitepositivetime = mySharedPreferences.getString("PrefSecuritePositiveTime", "");
		 
		
		// Copie des préférences vers MY_SHARED_PREF		 
		 e.putString("mdplimite", mdplimite);
	     e.putString("mdpadmin", mdpadmin);
	     e.putBoolean("sosactive", sosactive);
	     e.putBoolean("absencemouvement", absencemouvement);
	     e.putBoolean("batteriefaible", batteriefaible);
	     
	     e.putString("num1",num1);
	     e.putString("num2",num2);
	     e.putString("num3",num3);
	     e.putString("num4",num4);
	     
	     e.putString("timePTI",timePTI);
	     e.putString("timeMouvement",timeMouvement);
	     e.putString("inclinaison",inclinaison);
	     
	     e.putString("nom_tel", nom_tel);
	     
	     e.putString("num1pti",num1pti);
	     e.putString("num2pti",num2pti);
	     e.putString("num3pti",num3pti);
	     e.putString("num4pti",num4pti);
	     
	     e.putString("mail1pti",corr1pti);
	     e.putString("mail2pti",corr2pti);
	     e.putString("mail3pti",corr3pti);
	     e.putString("mail4pti",corr4pti);
	     
	     e.putString("num1sos",num1sos);
	     e.putString("num2sos",num2sos);
	     e.putString("num3sos",num3sos);
	     e.putString("num4sos",num4sos);
	     
	     e.putString("mail1sos",corr1sos);
	     e.putString("mail2sos",corr2sos);
	     e.putString("mail3sos",corr3sos);
	     e.putString("mail4sos",corr4sos);
	     
	     e.putString("smtpServer",smtpServer);
	     e.putString("smtpPwd", smtpPwd);
	     e.putString("smtpPort", smtpPort);
	     e.putString("smtpUser", smtpUser);
	     e.putString("smtpUserPwd", smtpUserPwd);
	     e.putBoolean("smtpAuth", smtpAuth);
	     
	     e.putString("pdsnum", pdsnum);
	     e.putString("pdsemail", pdsemail);
	     
	     e.putString("numnmea", numnmea);
	     
	     e.putBoolean("rondeadmin", rondeadmin);
	     e.putString("rondenom", rondenom); 
	     e.putString("rondesociete", rondesociete);
	     e.putString("rondesite", rondesite);
	     e.putString("rondesecteur", rondesecteur);
	     
	     e.putBoolean("eteindregsm", eteindregsm);
	     e.putBoolean("chargeonly", chargeonly);
	     
	     e.putBoolean("securitepositive", securitepositive);
	     e.putString("securitepositivetime", securitepositivetime);
	     
	     e.commit();  
		 
		 Intent i = new Intent(this, Main.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(i); finish();  		

	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/** {@inheritDoc} */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("example_text"));
			bindPreferenceSummaryToValue(findPreference("example_list"));
		}
	}

	/**
	 * This fragment shows notification preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends
			PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
		}
	}

	/**
	 * This fragment shows data and sync preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DataSyncPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_sync);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("sync_frequency"));
		}
	}
}
