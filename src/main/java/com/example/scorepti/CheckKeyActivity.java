/*
 * Gates entry to Main behind a key tied to the device. The user types a key, and it is compared
 * with the MD5 hex of the telephony device ID. On a match the key is stored under keycode in the
 * private preference file MY_SHARED_PREF, then Main starts and this screen closes. A separate
 * fixed key sets the rondeactif flag in the same file instead. Cancel ends the whole process
 * rather than just this screen.
 */
package com.example.scorepti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckKeyActivity extends Activity{

    /**
     * Holds the default preference file, but both key results below are written to the separate
     * MY_SHARED_PREF file, so code reading them must look there.
     */
    SharedPreferences sharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_hash_key);
        setTitle("Entrer la clé");
        Button valider  = (Button)findViewById(R.id.buttonValider);
        Button annuler  = (Button)findViewById(R.id.buttonAnnuler);
        final EditText keyText = (EditText)findViewById(R.id.editTextKey);
        final TextView info = (TextView)findViewById(R.id.textViewInfo);
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // The expected key is derived from this ID once, when the screen is created, so each
        // device needs its own key.
        final String key= telephonyManager.getDeviceId(); //Renvoie l'IMEI !

        keyText.addTextChangedListener(new TextWatcher() {
            // Any edit clears the last error message so it does not linger while the user retypes.
            public void afterTextChanged(Editable s) {
                info.setText("");
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CheckKeyActivity.this); //Récupère dans les préférences les données renseignées

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hash_keyText=keyText.getText().toString();   //On récupère la clé en string renseignée

                // The fixed key only turns on the rondeactif option; it is checked before the
                // device key and does not open Main by itself.
                if(hash_keyText.equals("scorembpsk")){
                    Toast.makeText(getApplicationContext(), "Option ronde activé", Toast.LENGTH_LONG).show();
                    SharedPreferences myPrefs = CheckKeyActivity.this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putBoolean("rondeactif",true);
                    // commit writes synchronously, so the flag is stored before the code goes on.
                    prefsEditor.commit();
                    keyText.setText("");
                }
                // The match is exact and case-sensitive against md5's lowercase hex output, so a
                // key typed in uppercase is rejected.
                String hash_key = md5(key);
                if(hash_keyText.equals(hash_key)){
                    //Write the key inside the application
                    Toast.makeText(getApplicationContext(), "Clé correct", Toast.LENGTH_LONG).show();
                    SharedPreferences myPrefs = CheckKeyActivity.this.getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putString("keycode",hash_keyText);
                    prefsEditor.commit();

                    //Launch the main activity
                    Intent intentEcran = new Intent(CheckKeyActivity.this,Main.class);
                    startActivity(intentEcran);
                    // Finishing removes this screen, so going back from Main does not return to
                    // key entry.
                    finish();
                }
                else {
                    info.setText("Clé incorrect, veuillez réessayer");
                    keyText.requestFocus();
                }
            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System.exit ends the whole process, not only this activity.
                System.exit(1);
            }
        });
    }

    /**
     * Hashes text with MD5 and turns the digest into hex through a positive BigInteger.
     * toString(16) gives lowercase and drops leading zeros, so a digest whose first byte is zero
     * yields fewer than 32 characters, and a typed key must match that shorter form. If MD5 is
     * unavailable, the initial empty result is returned.
     */
    public static String md5(String text) {
        String md5Str="";
        try{
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(text.getBytes(), 0, text.length());
            md5Str = new BigInteger(1, m.digest()).toString(16);
        }
        catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return md5Str;
    }
}
