/*
 * Answers SMS commands from the configured PTI and SOS contacts. On each broadcast it first
 * reverse-geocodes the position held by OrientationService into a street line and a city line,
 * then walks every PDU in the intent. A "?gps" body gets an SMS reply with the accuracy, a map
 * link built from the coordinates and the address. A "#stop#" body sets
 * OrientationService.stopCalling. Senders are checked against the contact numbers that
 * SettingsActivity copies into MY_SHARED_PREF when it is left with Back.
 */
package com.example.scorepti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmsReceiver extends BroadcastReceiver{
    /**
     * Extra key under which the SMS broadcast carries its raw PDUs, one byte array per message.
     */
    public static final String SMS_EXTRA_NAME = "pdus";
    
    // GPS Tracker
 	private Geocoder geocoder;
 	private List<Address> addresses;
 	/**
 	 * These start as "" and are only overwritten when the lookup returns a result, so after a
 	 * failed lookup the reply uses whatever they already held.
 	 */
 	private String address="";
 	private String city="";
 	
 	static double latitude;
 	static double longitude;
 	static float accuracy;
 	
 	/**
 	 * Text copies of the coordinates, refreshed at the top of every broadcast with extras and used
 	 * to build the map link.
 	 */
 	static String latitude_str="";
 	static String longitude_str="";
 	static String accuracy_str="";
 	
 	public static final int MIN_TIME_REQUEST = 1000 * 5; // 5 seconds
 	
  
    public void onReceive(Context context, Intent intent) 
    {
        Bundle extras = intent.getExtras();
                      
        if (extras != null)
        {
        	// Retrieve Address.
        	geocoder = new Geocoder(context, Locale.getDefault());
        	 
        	try{
        		
        	  // The position is read straight from OrientationService's static getters, so the
        	  // reply reflects whatever that service currently holds; no fix is requested here.
        	  latitude = OrientationService.getLatitude();
        	  longitude = OrientationService.getLongitude();
        	  
        	  latitude_str = String.valueOf(latitude);
        	  longitude_str = String.valueOf(longitude);
              
              addresses = geocoder.getFromLocation(OrientationService.getLatitude(),OrientationService.getLongitude(), 1);
              if(addresses != null && addresses.size() != 0) {
                      address = addresses.get(0).getAddressLine(0);                		                      
                      city = addresses.get(0).getAddressLine(1);
                      // getAddressLine returns null when the address has no such line, e.g. a
                      // one-line result leaves city null; replacing it with "" keeps the toString
                      // calls in the reply from failing.
                      if (address == null) address = "";
                      if (city == null) city = "";
              }

          }catch(IOException e){
        	  // A geocoder IOException is only logged; the loop below still runs and replies
        	  // without a fresh address.
        	  Log.e("address",e.toString() );
          }
            
          // Each PDU is decoded and matched on its own, so a command is compared against one PDU's
          // body at a time.
          Object[] smsExtra = (Object[]) extras.get( SMS_EXTRA_NAME );
            
          for ( int i = 0; i < smsExtra.length; ++i )
          {
        	 SmsMessage sms = SmsMessage.createFromPdu((byte[])smsExtra[i]);
        	 String body = sms.getMessageBody();
        	 String telephone = sms.getOriginatingAddress();
        	 // Only the PTI and SOS contacts may ask for the position or stop the calls.
        	 if (!isContact(context, telephone)) continue;
        	
        	// Commands must match exactly, case and spacing included, so "?GPS" or "?gps " is
        	// ignored.
        	if(body.equals("?gps")) {
        	   
			   SmsManager smsManager = SmsManager.getDefault();
               // The accuracy comes from OrientationService's own string, while the coordinates
               // come from this class's copies taken above.
               String longMessage = "Position GPS:" + System.getProperty("line.separator")+
                       "Précision : "+OrientationService.accuracy_str+"m"+ System.getProperty("line.separator")+
                       "Localisation : " + System.getProperty("line.separator") + "http://maps.google.com/maps?hl=fr&z=14&q="+latitude_str.toString()+","+longitude_str.toString()+System.getProperty("line.separator")+address.toString()+" "+city.toString();

               // divideMessage splits text longer than one SMS into parts, and they are sent to
               // the requester as one multipart message with no sent or delivery callbacks.
               ArrayList<String> parts = smsManager.divideMessage(longMessage);
               smsManager.sendMultipartTextMessage(telephone, null, parts, null, null);
               
            }
        	
        		if(body.equals("#stop#")){
        			// Only sets the shared static flag; nothing in this class resets it.
        			OrientationService.stopCalling=true; 
				}        		
                               
            
          }
        }
    }

    /**
     * Returns true when the sender matches any of the eight stored PTI or SOS numbers. Unset or
     * empty entries are skipped so they never match, and with none set every sender is rejected.
     * PhoneNumberUtils.compare ignores separators, so "06 12 34 56 78" matches "0612345678".
     */
    private boolean isContact(Context context, String telephone) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
        for (String key : new String[] {"num1pti", "num2pti", "num3pti", "num4pti", "num1sos", "num2sos", "num3sos", "num4sos"}) {
            String numero = sharedPreferences.getString(key, "");
            if (numero.length() != 0 && PhoneNumberUtils.compare(numero, telephone)) return true;
        }
        return false;
    }
}
