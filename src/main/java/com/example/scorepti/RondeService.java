/*
 * Mails stored round points to the duty address. From onCreate a Timer runs envoyerPoints on its
 * own thread at once and then every 60 000 ms until onDestroy cancels it. Each run opens the
 * database, gathers the normal points and then those from getAllPointsCreate, and deletes a point
 * only when its mail was sent, so unsent points are tried again on the next run.
 */
package com.example.scorepti;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Envoie chaque minute les points de ronde enregistrés à l'adresse PDS, et efface ceux qui sont partis.
 */
public class RondeService extends Service {

	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				envoyerPoints();
			}
		}, 0, 60000);
	}

	@Override
	public void onDestroy() {
		// Cancel stops later runs; a run already under way on the timer thread still finishes.
		timer.cancel();
	}

	public void envoyerPoints() {
		ContactBDD contactBdd = new ContactBDD(this);
		contactBdd.open();
		List<Point> points = new ArrayList<Point>(contactBdd.getAllPointsNormal());
		points.addAll(contactBdd.getAllPointsCreate());
		for (Point point : points) {
			try {
				// A false result (no address or no server) keeps the point; the catch is per
				// point, so one failing mail does not stop the others.
				if (envoyerPoint(point)) {
					contactBdd.deletePoint(point.getID());
				}
			} catch (Exception e) {
				Log.e("Ronde", "Point non envoyé : " + e.toString());
			}
		}
		contactBdd.close();
	}

	private boolean envoyerPoint(Point point) throws Exception {
		SharedPreferences pref = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
		String pdsemail = pref.getString("pdsemail", "");
		if (pdsemail.length() == 0) {
			return false;
		}
		Mail m = new Mail(pref.getString("smtpUser", ""), pref.getString("smtpUserPwd", ""),
				pref.getString("smtpServer", ""), pref.getString("smtpPort", ""), pref.getBoolean("smtpAuth", false));
		// Points store latitude;longitude, e.g. 48.85;2.35 becomes 48.85,2.35 for the map query.
		String gps = point.getGPS().replace(";", ",");
		String nl = System.getProperty("line.separator");
		m.setTo(new String[]{pdsemail});
		m.setFrom("ronde@notify.example");
		m.setSubject("Point de ronde : " + point.getPoint());
		m.setBody("Société : " + pref.getString("rondesociete", "") + nl
				+ "Nom : " + pref.getString("rondenom", "") + nl
				+ "Site : " + pref.getString("rondesite", "") + nl
				+ "Secteur : " + pref.getString("rondesecteur", "") + nl
				+ "Point : " + point.getPoint() + nl
				+ "Localisation : http://maps.google.com/maps?hl=fr&z=14&q=" + gps + nl
				+ "Libellé : " + point.getLibelle() + nl
				+ "Commentaire : " + point.getCommentaire());
		if (point.getPieceJointe() != null && point.getPieceJointe().length() != 0) {
			m.addAttachment(point.getPieceJointe());
		}
		return m.send();
	}
}
