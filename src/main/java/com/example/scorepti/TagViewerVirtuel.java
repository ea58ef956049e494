/*
 * Records a round point by hand. The comment dialog and the camera result fill the fields
 * commentaire and photo, both empty until set. The send button builds a point code from the
 * current time and the checked type, reads coordinates from OrientationService and the admin flag
 * from preferences, stores the row with createPoint and closes the screen.
 */
package com.example.scorepti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pointage manuel : enregistre un point de ronde (type, libellé, commentaire, photo) dans table_points.
 */
public class TagViewerVirtuel extends Activity {

	/**
	 * Request code that lets onActivityResult recognise the camera's answer.
	 */
	private static final int PHOTO = 1;

	ContactBDD contactBdd = new ContactBDD(this);
	private String commentaire = "";
	private String photo = "";
	private File fichierPhoto;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_viewer);

		final RadioGroup typePoint = (RadioGroup) findViewById(R.id.radioSex);
		final EditText libelle = (EditText) findViewById(R.id.editTextLibelle);
		final TextView textCommentaire = (TextView) findViewById(R.id.textViewCommentaire);
		ImageView imageCommentaire = (ImageView) findViewById(R.id.imageViewCommentaire);
		Button boutonPhoto = (Button) findViewById(R.id.buttonPhoto);
		Button envoyer = (Button) findViewById(R.id.buttonEnvoyer);

		imageCommentaire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built per tap and pre-filled with the last saved comment;
				// closing it without OK leaves the saved comment unchanged.
				final Dialog dialog = new Dialog(TagViewerVirtuel.this, android.R.style.Theme_Holo_Dialog);
				dialog.setContentView(R.layout.commentaire);
				dialog.setTitle("Commentaires");
				final EditText com = (EditText) dialog.findViewById(R.id.editTextCommentaire);
				com.setText(commentaire);
				Button ok = (Button) dialog.findViewById(R.id.buttonOK);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commentaire = com.getText().toString();
						textCommentaire.setText(commentaire);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		boutonPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File dossier = new File(Environment.getExternalStorageDirectory() + "/Pictures");
				// mkdirs creates the folder and any missing parents on first use, and just returns
				// false when it already exists.
				dossier.mkdirs();
				fichierPhoto = new File(dossier, "point_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to this path, and fichierPhoto keeps it so onActivityResult
				// can record it.
				camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fichierPhoto));
				startActivityForResult(camera, PHOTO);
			}
		});

		envoyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String suffixe;
				// With no button checked the id is -1, which falls to the default PNT suffix like
				// any unlisted id.
				switch (typePoint.getCheckedRadioButtonId()) {
					case R.id.radioDebut:
						suffixe = "DEB";
						break;
					case R.id.radioIncident:
						suffixe = "INC";
						break;
					case R.id.radioAgent:
						suffixe = "AGT";
						break;
					case R.id.radioFin:
						suffixe = "FIN";
						break;
					default:
						suffixe = "PNT";
						break;
				}
				Date today = new Date();
				// Minutes come before hours: at 09:05 with Incident checked the code is a star,
				// 0509, six date digits in day-month-year order, then INC00000.
				String point = "*" + new SimpleDateFormat("mmHH").format(today) + new SimpleDateFormat("ddMMyy").format(today) + suffixe + "00000";
				// The semicolon separator is what RondeService turns into a comma for its map
				// link.
				String gps = OrientationService.getLatitudeString() + ";" + OrientationService.getLongitudeString();
				boolean rondeadmin = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getBoolean("rondeadmin", false);
				contactBdd.open();
				contactBdd.createPoint(point, gps, photo, rondeadmin ? 1 : 0, commentaire, libelle.getText().toString());
				contactBdd.close();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed capture records the path; a cancelled one keeps the earlier value of
		// photo, empty if no photo was taken.
		if (requestCode == PHOTO && resultCode == RESULT_OK) {
			photo = fichierPhoto.getAbsolutePath();
		}
	}
}
