/*
 * Entry screen for a user without a session. It offers login or account creation, and the actual
 * login happens in the screens it opens. onResume checks delegate.userLoggedIn each time the
 * screen comes back to the front and closes the screen once a login has succeeded, so the screen
 * below takes over.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First screen without a stored session (UserDrawerActivity opens it). An existing user logs in
 * (LoginActivity, user id and password or Google); a new user creates an account
 * (FBLoginActivity: own profile or Google). Once logged in, this page closes and the drawer
 * screen takes over.
 */
public class StartPageActivity extends AppCompatActivity implements View.OnClickListener {

	GroundhopperApplication delegate;
	Button loginButton, newButton;
	TextView startText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startpage);

		delegate = (GroundhopperApplication) getApplicationContext();

		startText = (TextView) findViewById(R.id.starttext);
		loginButton = (Button) findViewById(R.id.startloginbutton);
		loginButton.setOnClickListener(this);
		newButton = (Button) findViewById(R.id.startnewbutton);
		newButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged in on one of the screens opened from here: back to the drawer screen.
		if (delegate.userLoggedIn) {
			finish();
			return;
		}
		boolean darkModeOn = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
		GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeOn, this);

		// Labels are read from resources on every resume, not only at creation.
		startText.setText(getResources().getText(R.string.getstarted));
		loginButton.setText(getResources().getText(R.string.btnlogin));
		newButton.setText(getResources().getText(R.string.btncreateaccount));
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons have this listener, so any other id here is the create account
		// button.
		if (v.getId() == R.id.startloginbutton) {
			startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
		} else {
			startActivity(new Intent(StartPageActivity.this, FBLoginActivity.class));
		}
	}

	// The drawer screen below would only open this page again, so back leaves the app.
	@Override
	public void onBackPressed() {
		// finishAffinity closes this activity and every activity below it in the same task.
		finishAffinity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
