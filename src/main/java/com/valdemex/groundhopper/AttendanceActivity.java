/*
 * Lets the user type the attendance for the match held on the shared application object. onResume
 * fills the field from selectedMatch.attendance, and the Done button writes the text back and
 * closes. Both onCreate and onResume relaunch the app's launch activity and finish when the
 * application object is not initiated.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AttendanceActivity extends AppCompatActivity {

	private EditText utfAtt;
	private GroundhopperApplication delegate;
	private Button doneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before super.onCreate and setContentView; a
		// window feature must be requested before content is added.
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance);

		delegate = (GroundhopperApplication)getApplicationContext();
		// If the application object was never initialised, the launch activity is restarted.
		// finish() does not stop this method, so it returns right after; the setup below does not
		// run.
		if ((delegate==null) || (delegate.initiated==false)) {
			//Restart the app
			Context context = getBaseContext();
			Intent mStartActivity = context.getPackageManager().
					getLaunchIntentForPackage(getBaseContext().getPackageName());
			// CLEAR_TOP brings the launch activity to the front and drops activities above it in
			// the same task.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
			finish();
			return;
		}

		doneButton = findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		doneButton.setText(getResources().getText(R.string.done));

		TextView titleText = findViewById(R.id.titleText);
		titleText.setText(getResources().getText(R.string.attendance));

		TextView descriptionText = findViewById(R.id.cnheading);
		descriptionText.setText(getResources().getText(R.string.enterattendance));

		utfAtt = findViewById(R.id.utfattendance);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked again on each resume, so the app also restarts if initiated is false when this
		// screen comes back to the foreground.
		if ((delegate==null) || (delegate.initiated==false)) {
			//Restart the app
			Context context = getBaseContext();
			Intent mStartActivity = context.getPackageManager().
					getLaunchIntentForPackage(getBaseContext().getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
			finish();
			return;
		}

		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		boolean darkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
		GroundhopperApplication.updateSystemBarIcons(getWindow(), darkMode == false, this);

		// Reloaded on every resume so the field always shows the match's current value.
		utfAtt.setText(delegate.selectedMatch.attendance);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle oldInstanceState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * The text is stored as typed, with no number check; an empty field stores an empty string.
	 */
	View.OnClickListener done = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			String att = utfAtt.getText().toString();
			delegate.selectedMatch.attendance = att;
			finish();
		}
	};
}
