/*
 * Lets the user pick a date for either the fixture list or the selected match, writes it back to
 * GroundhopperApplication, and closes. onResume reads the FIXTURE_DATE extra to decide which date
 * applies and seeds the picker from it. The done listener then writes the picked year, month and
 * day back to the same target.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatoPickerActivity  extends AppCompatActivity {
	private DatePicker dp;
	private Button doneButton;
	private GroundhopperApplication delegate;
	public Boolean fixtureDate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme and window feature are set before super.onCreate and setContentView so that
        // they apply to this window.
        getApplication().setTheme(R.style.Theme_Grey);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datepicker);
		/*
		 * If the application has been destroyed by
		 * android, reinitiate the application!
		 */
		delegate = (GroundhopperApplication) getApplicationContext();
		// When the application state is not initialised, the app's launch activity is restarted
		// with CLEAR_TOP and this screen closes at once. The method returns before any view is
		// looked up.
		if (delegate == null || !delegate.initiated) {
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		
		
		/*
		 * Create the clickable objects
		 */
		dp = (DatePicker) findViewById(R.id.theDatePicker);
		doneButton = (Button) findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		
		/*
		 * Set the button titles.
		 */
		doneButton.setText(getResources().getText(R.string.done));
		TextView tv = (TextView) findViewById(R.id.titleText);
		tv.setText(getResources().getText(R.string.date));


	}
	
	@Override
	public void onConfigurationChanged( Configuration theConfig ) {
	    // This locks the screen to portrait
	  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	
	 public void onResume() {
		 super.onResume();

			// The same guard runs on resume, but it sends the user to UserDrawerActivity instead.
			if (delegate == null || !delegate.initiated) {
				Intent userDrawerActivity = new Intent(this,UserDrawerActivity.class);
				startActivity(userDrawerActivity);
				finish();
			} else {
				int currentNightMode = getResources().getConfiguration().uiMode
						& Configuration.UI_MODE_NIGHT_MASK;

				boolean nightMode;
				switch (currentNightMode) {
					case Configuration.UI_MODE_NIGHT_NO:
						// Night mode is not active, we're using the light theme
						nightMode = false;
						break;

					case Configuration.UI_MODE_NIGHT_YES:
						// Night mode is active, we're using dark theme
						nightMode = true;
						break;

					default:
						// Default case. Should ideally never be reached.
						nightMode = false;
						break;
				}
				// Light system bar icons in night mode, dark ones otherwise.
				GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode,this);

				/*
	         	 * Get extras. If fixtureDate, they contain whether date 
	         	 * for fixture or a match is wanted.
	         	 */
	        	
		        Bundle extras = getIntent().getExtras();
		        // A FIXTURE_DATE of 1 selects the fixture date, and any other value, including 0
		        // from a missing key, selects the match date. Without extras the field keeps its
		        // previous value, which is false at first.
		        if (extras != null) {
		        	int fixtureInt =extras.getInt("FIXTURE_DATE");
		        	if (fixtureInt == 1)
		        		fixtureDate = true;
		        	else
		        		fixtureDate = false;
		        }
		        
		        Date fromDate;
		        if (fixtureDate)
		        	fromDate = delegate.fromFixDate;
		        else
		        	fromDate = delegate.selectedMatch.date;
		        
		        // Calendar months are zero-based like DatePicker's, so the month passes straight
		        // through; the picker is reset from the stored date on every resume.
		        Calendar cal = new GregorianCalendar();
		        cal.setTime(fromDate);

		        int year = cal.get(Calendar.YEAR);
		        int month = cal.get(Calendar.MONTH);
		        int day = cal.get(Calendar.DAY_OF_MONTH);
		        
				dp.updateDate(year, month, day);
			}
	 }

	 protected void onRestoreInstanceState(Bundle state) {
	 }

	 protected void onSaveInstanceState(Bundle outState) {
	 }
	 
	 View.OnClickListener done = new View.OnClickListener() {
         public void onClick(View v) {
            // fixtureDate was set in onResume, so the picked date goes back to the same object it
            // was read from.
            int year = dp.getYear();
            int month= dp.getMonth();
            int day = dp.getDayOfMonth();
            
            /*
             * Update either the fixture date or
             * the selected match date.
             */
            if (fixtureDate) {
            	// called from match fixture list.
            	delegate.setFixDate(year,month,day);
            } else {
                delegate.selectedMatch.setDate(year,month,day);
            }
            
            finish();
                    	
         }
	 };
}
