/*
 * Shows a DatePickerDialog that opens on today's date unless setDate supplied nonzero values
 * first. It reports the picked date to the hosting activity, which must implement
 * DatePickerDialog.OnDateSetListener or the cast fails.
 */
package com.valdemex.groundhopper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DateDialog extends DialogFragment {
	
	int dYear = 0;
	int dMonth = 0;
	int dDay = 0;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// A set year also applies dMonth, where 0 means January.
		if (dYear != 0) {
			// user has set some other year
			year = dYear;
			month = dMonth;
		}
		if (dDay != 0) {
			day = dDay;
		}

		return new DatePickerDialog(getActivity(),(DatePickerDialog.OnDateSetListener) getActivity(), year,month,day);
	}
	
	public void setDate(int aYear, int aMonth, int aDay) {
		dYear = aYear;
		dMonth = aMonth;
		dDay = aDay;
	}

}
