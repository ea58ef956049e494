/*
 * Edits four phone numbers, the phone's name and a PTI checkbox, all kept in MY_SHARED_PREF under
 * num1–num4, nom_tel and checkboxPTI. onCreate builds the views in code and fills them from the
 * stored values. Tapping Valider writes the fields through SavePreferences, reloads them from
 * storage, shows a toast, opens Main and closes this screen. SettingsActivity also writes
 * num1–num4 and nom_tel when it is left with Back, so whichever screen saved last decides those
 * values; checkboxPTI is written only here.
 */
package com.example.scorepti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class parametres extends Activity{

	/**
	 * Created in onCreate and read by the click listener and SavePreferences, so they are null
	 * until onCreate has run.
	 */
	EditText numero1,numero2,numero3,numero4,nomtel; 
	CheckBox PTI; 
	Button valider = null;
	
	Boolean PTI_ON;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The screen: the four numbers, the phone's name, the PTI box and the button that saves them.
	    LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    numero1 = new EditText(this);
	    numero1.setHint("Numéro 1");
	    numero2 = new EditText(this);
	    numero2.setHint("Numéro 2");
	    numero3 = new EditText(this);
	    numero3.setHint("Numéro 3");
	    numero4 = new EditText(this);
	    numero4.setHint("Numéro 4");
	    nomtel = new EditText(this);
	    nomtel.setHint("Nom du GSM");
	    PTI = new CheckBox(this);
	    PTI.setText("PTI");
	    valider = new Button(this);
	    valider.setText("Valider");
	    valider.setOnClickListener(clic_valider);
	    // The order of this array is the on-screen order, top to bottom.
	    for (View view : new View[] {numero1, numero2, numero3, numero4, nomtel, PTI, valider}) {
	    	layout.addView(view);
	    }
	    setContentView(layout);

	  //informations pour la sauvegarde  
		 SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

		 // Missing keys fall back to "" and false, so a first launch shows empty fields and an
		 // unchecked box. SettingsActivity stores the text "NULL" for numbers it never had, and
		 // that text would show here.
		 String strSavedMem1 = sharedPref.getString("num1","");
		 String strSavedMem2 = sharedPref.getString("num2","");
		 String strSavedMem3 = sharedPref.getString("num3","");
		 String strSavedMem4 = sharedPref.getString("num4","");
		 String strSavedMem5 = sharedPref.getString("nom_tel","");
		 Boolean chkSavedMem6 = sharedPref.getBoolean("checkboxPTI",false);

		 numero1.setText(strSavedMem1);
		 numero2.setText(strSavedMem2);
		 numero3.setText(strSavedMem3);
		 numero4.setText(strSavedMem4);
		 nomtel.setText(strSavedMem5);
		 if(chkSavedMem6){PTI.setChecked(true);}	else {PTI.setChecked(false);}																		
	}

	  
	 	
 	/**
 	 * Saving must come first: the reload that follows reads back from storage and would otherwise
 	 * put the old values back into the fields.
 	 */
 	View.OnClickListener clic_valider = new View.OnClickListener() {
		public void onClick(View v) {
			SavePreferences();				
//-----------------------------------------------------------------------------------------	    
			 //informations pour la sauvegarde  
			 SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

			 String strSavedMem1 = sharedPref.getString("num1","");
			 String strSavedMem2 = sharedPref.getString("num2","");
			 String strSavedMem3 = sharedPref.getString("num3","");
			 String strSavedMem4 = sharedPref.getString("num4","");
			 String strSavedMem5 = sharedPref.getString("nom_tel","");
			 Boolean chkSavedMem6 = sharedPref.getBoolean("checkboxPTI",false);

			 numero1.setText(strSavedMem1);
			 numero2.setText(strSavedMem2);
			 numero3.setText(strSavedMem3);
			 numero4.setText(strSavedMem4);
			 nomtel.setText(strSavedMem5);
			 if(chkSavedMem6){PTI.setChecked(true);}	else {PTI.setChecked(false);}
			 
			 Toast.makeText(getApplicationContext(), "Les num\u00e9ros SOS ont \u00e9t\u00e9 enregistr\u00e9", Toast.LENGTH_LONG).show();
			 
			  //ouverture activity Main	   
			    Intent intent = new Intent(parametres.this, Main.class);
			    // Unlike SettingsActivity, no task flags are set on this intent; finish() removes
			    // this screen so Back does not return to it.
			    startActivity(intent);
			    finish();							
		}
	};	
 
//----------------------------------------------------------------------------------------- 
	
	private void SavePreferences(){
	    // This is the file that SmsReceiver and SettingsActivity also use. commit() writes
	    // synchronously before returning, so the reload in the click handler sees the new values.
	    SharedPreferences sharedPref = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = sharedPref.edit();
	    
	    editor.putString("num1", numero1.getText().toString());
	    editor.putString("num2", numero2.getText().toString());
	    editor.putString("num3", numero3.getText().toString());
	    editor.putString("num4", numero4.getText().toString());
	    editor.putString("nom_tel", nomtel.getText().toString());
	    
	    editor.putBoolean("checkboxPTI", PTI.isChecked());
	    
	    editor.commit();
	 }	  
}
