package com.example.scorepti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ContactEdit extends Activity {

    //Private Variables
    private EditText nomText;
    private EditText prenomText;
    private EditText telText;
    private Long rowId;



    @Override
    protected void onPause() {
        super.onPause();
        // Only leaving the screen cancels the edit; a pause (another app, the screen locking, a
        // call) keeps what was typed.
        if (isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.contact_edit);

        //Initializing the TextFields and Button
        nomText = (EditText) findViewById(R.id.textNom);

        prenomText = (EditText) findViewById(R.id.textPrenom);

        telText = (EditText) findViewById(R.id.textTel);

        Button submitButton = (Button) findViewById(R.id.BtnSave);

        //This code retrieves info that was being edited
        rowId = null;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String nom = extras.getString("NOM");
            String prenom = extras.getString("PRENOM");
            String tel = extras.getString("TELEPHONE");
            rowId = extras.getLong("_id");

            if (nom != null) {
                nomText.setText(nom);
            }
            if (prenom != null) {
                prenomText.setText(prenom);
            }
            if (tel != null) {
                telText.setText(tel);
            }

        }
        submitButton.setOnClickListener(confirmButtonListener);
    }


    private View.OnClickListener confirmButtonListener = new View.OnClickListener() {

        public void onClick(View v) {

            Intent i = new Intent();
            i.putExtra("NOM", nomText.getText().toString());
            i.putExtra("PRENOM", prenomText.getText().toString());
            i.putExtra("TELEPHONE", telText.getText().toString());
            i.putExtra("_id", rowId);
            //this sends the information back to the intent call
            setResult(RESULT_OK, i);
            finish();
        }

    };

}
