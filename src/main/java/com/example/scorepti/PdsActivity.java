/*
 * Reports a start or end of duty. The validate handler builds one text from the checked radio
 * button, the agent name, the phone name from shared preferences, the current date and time, and a
 * map link from coordinates passed as intent extras. It sends that text by SMS when a number is
 * set, starts a background task that mails it, and closes the screen. The fields message and sujet
 * carry the text from the handler to the task.
 */
package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Prise ou fin de service : SMS au numéro PDS et e-mail à l'adresse PDS.
 */
public class PdsActivity extends Activity {

	private String message = "";
	private String sujet = "";

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pds);

		final RadioButton pds = (RadioButton) findViewById(R.id.radioPds);
		final EditText nomAgent = (EditText) findViewById(R.id.editTextNomAgent);
		Button valider = (Button) findViewById(R.id.buttonValider);
		Button annuler = (Button) findViewById(R.id.buttonAnnuler);
		// A missing extra becomes the text null in the link, since string concatenation prints a
		// null reference that way.
		final String latitude_str = getIntent().getStringExtra("latitude_str");
		final String longitude_str = getIntent().getStringExtra("longitude_str");

		valider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
				String pdsnum = sharedPreferences.getString("pdsnum", "");
				String nomtel = sharedPreferences.getString("nom_tel", "");
				// Anything but the start-of-duty button checked is reported as end of duty.
				sujet = pds.isChecked() ? "Prise de service" : "Fin de service";
				Date today = new Date();
				message = sujet + System.getProperty("line.separator")
						+ "Agent : " + nomAgent.getText().toString() + System.getProperty("line.separator")
						+ "Nom du GSM : " + nomtel + System.getProperty("line.separator")
						+ "Le " + new SimpleDateFormat("dd/MM/yyyy").format(today) + " à " + new SimpleDateFormat("HH:mm").format(today) + System.getProperty("line.separator")
						+ "Localisation : http://maps.google.com/maps?hl=fr&z=14&q=" + latitude_str + "," + longitude_str;
				// An empty number skips only the SMS; the mail is still attempted.
				if (pdsnum.length() != 0) {
					SmsManager sms = SmsManager.getDefault();
					// divideMessage cuts the text into SMS-sized parts sent as one multipart
					// message; with null intents no send or delivery result is reported.
					ArrayList<String> parts = sms.divideMessage(message);
					sms.sendMultipartTextMessage(pdsnum, null, parts, null, null);
				}
				new EnvoyerEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				finish();
			}
		});
		annuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns false without sending when no duty address is set, and false with a log entry when
	 * Mail.send throws.
	 */
	private class EnvoyerEmail extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
			Mail m = new Mail(pref.getString("smtpUser", ""), pref.getString("smtpUserPwd", ""),
					pref.getString("smtpServer", ""), pref.getString("smtpPort", ""), pref.getBoolean("smtpAuth", false));
			String pdsemail = pref.getString("pdsemail", "");
			if (pdsemail.length() == 0) {
				return false;
			}
			m.setTo(new String[]{pdsemail});
			m.setFrom("pds@notify.example");
			m.setSubject(sujet + " : " + pref.getString("nom_tel", ""));
			m.setBody(message);
			try {
				return m.send();
			} catch (Exception e) {
				Log.e("Email", e.toString());
				return false;
			}
		}
	}
}
