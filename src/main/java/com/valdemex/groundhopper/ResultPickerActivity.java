/*
 * Lets the user set the final score of the shared selectedMatch with two spinners offering 0 to
 * 100. onCreate builds the spinners, and onResume loads the match's current scores into them. The
 * item listeners keep the chosen values in homeScore and awayScore. The done button writes both
 * values back to selectedMatch and closes the screen. No result Intent is returned, so the change
 * reaches others only through that shared object.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ResultPickerActivity extends AppCompatActivity {

	private GroundhopperApplication delegate;

	private Spinner homeSpinner;
	private Spinner awaySpinner;
	private int homeScore;
	private int awayScore;
	
	private Button doneButton;

	/**
	 * After recreation, the spinners still show the match's scores, because onResume reloads both
	 * of them from selectedMatch.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing is restored
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
			
	    setContentView(R.layout.resultpicker2);

	    this.delegate = (GroundhopperApplication)getApplicationContext();
	    // Without an initialised application, the launch activity is started again and the return
	    // skips all view setup.
	    if (this.delegate == null || this.delegate.initiated == false) {
			Context context = getBaseContext();
			PackageManager pm = context.getPackageManager();
	   	 	Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
	   	 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	 	startActivity(intent);
	   	 	finish();
	   	 	return;
	    }		

	    doneButton = (Button)findViewById(R.id.barbutton);
	    doneButton.setOnClickListener(done);
	    doneButton.setText(getResources().getText(R.string.done));

	    homeScore = 0;
	    awayScore = 0;

    	((TextView)findViewById(R.id.titleText)).setText(this.getResources().getText(R.string.result));
    	((TextView)findViewById(R.id.homeText)).setText(this.getResources().getText(R.string.home));
    	((TextView)findViewById(R.id.awayText)).setText(this.getResources().getText(R.string.away));

	    this.homeSpinner = (Spinner)findViewById(R.id.homeSpinner);
	    this.awaySpinner = (Spinner)findViewById(R.id.awaySpinner);

	    // Index i holds the text for score i, so a spinner position equals the score it shows.
	    // This lets onResume select a spinner entry by score directly.
	    String [] scoreList = new String[101];
	    for (int i = 0; i < 101; i++) {
	    	scoreList[i] = Integer.toString(i);
	    }

	    // Application of the Array to the Spinner
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scoreList);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
	    this.homeSpinner.setAdapter(spinnerArrayAdapter);
	    // Both spinners share one adapter that holds the fixed score list.
	    this.awaySpinner.setAdapter(spinnerArrayAdapter);

	    this.homeSpinner.setOnItemSelectedListener(new homeScoreListener());
	    this.awaySpinner.setOnItemSelectedListener(new awayScoreListener());
	}
  	
	@Override
    public void onResume() {
		super.onResume();

	    if (this.delegate == null || this.delegate.initiated == false) {
	   		Intent intent = new Intent(this, UserDrawerActivity.class);
	   		startActivity(intent);
	   		finish();
	    } else {
	    	int nightMode = getResources().getConfiguration().uiMode &
			                Configuration.UI_MODE_NIGHT_MASK;

			boolean isDayMode = (nightMode != Configuration.UI_MODE_NIGHT_YES);
			GroundhopperApplication.updateSystemBarIcons(getWindow(), isDayMode, this);

		    // Scores are reloaded from the match on every resume, replacing any pick not yet
		    // confirmed with done.
		    homeScore = this.delegate.selectedMatch.homeScore;
		    awayScore = this.delegate.selectedMatch.awayScore;
		    this.homeSpinner.setSelection(homeScore, true);
		    this.awaySpinner.setSelection(awayScore, true);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public class homeScoreListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String item = parent.getItemAtPosition(position).toString();
			homeScore = Integer.parseInt(item);
		}
		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}
	public class awayScoreListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String item = parent.getItemAtPosition(position).toString();
			awayScore = Integer.parseInt(item);
		}
		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}
  
	/**
	 * The picked scores are written to selectedMatch only here. Leaving the screen any other way
	 * keeps the match's old scores.
	 */
	OnClickListener done = new OnClickListener() {
		@Override
		public void onClick(View v) {
			delegate.selectedMatch.homeScore = homeScore;
			delegate.selectedMatch.awayScore = awayScore;
		   	finish();
	   }};    

}
