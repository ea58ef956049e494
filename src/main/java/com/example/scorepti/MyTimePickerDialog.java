/*
 * Thin subclass of the platform TimePickerDialog that passes every constructor argument straight
 * through and adds no behaviour.
 */
package com.example.scorepti;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Choix de la durée d'absence hors zone.
 */
public class MyTimePickerDialog extends TimePickerDialog {

	public MyTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, theme, callBack, hourOfDay, minute, is24HourView);
	}
}
