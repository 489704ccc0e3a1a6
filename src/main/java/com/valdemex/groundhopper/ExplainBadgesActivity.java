/*
 * Explains badges and lets the user switch the shared application object into badge-adding mode.
 * The button is enabled only when `delegate.myGrounds` holds at least one ground. Tapping it reads
 * `delegate.subscriptionStatus`: subscribed or grace users get `addBadgeMode` set and the activity
 * finishes, while anyone else sees a premium dialog whose OK button opens `SubscriptionActivity`.
 * If the application state is not initiated, the activity hands control back to the app's launch
 * activity in `onCreate`, or to `UserDrawerActivity` in `onResume`, and closes itself.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ExplainBadgesActivity extends Activity {
	
	private GroundhopperApplication  delegate;
	
	private Button badgeButton;

    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar of app
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explainbadges);
		
        delegate = (GroundhopperApplication)getApplicationContext();
        
        badgeButton = (Button) findViewById(R.id.badgebutton);  
        
        // An empty ground list leaves the button disabled, so `getBadges` can only run when at
        // least one ground exists.
        if ( delegate.myGrounds.size() == 0 ) {
           badgeButton.setEnabled(false);
        } else {
        	badgeButton.setEnabled(true);
        }
        
        // Without initiated shared state, the package's launch intent is started with CLEAR_TOP
        // and the method returns before the click listener is attached.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
             .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        badgeButton.setOnClickListener(new View.OnClickListener() {
       	 	public void onClick(View v) {
       	 		getBadges(); 
       	 	}
        });
  }

	@Override
    public void onResume() {
        super.onResume();
        
        if (delegate == null || !delegate.initiated) {
        	Intent intent = new Intent(this, UserDrawerActivity.class);
 		    startActivity(intent);		      
 		    this.finish();
        }
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {

	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    { 	
    	super.onConfigurationChanged(newConfig);
    	// Any configuration change re-requests portrait, keeping the layout in one orientation.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	/**
	 * Both comparisons ignore case, so "Subscribed" or "GRACE" also pass; the two paid states
	 * behave identically, setting the flag and closing this screen with no further work here.
	 */
	private void getBadges() {
	    String subscriptionStatus = delegate.subscriptionStatus;
	    if (subscriptionStatus.equalsIgnoreCase("subscribed") ) {
	    	delegate.addBadgeMode = true;
	        finish();
	    } else if ( subscriptionStatus.equalsIgnoreCase("grace") ) { 
	    	delegate.addBadgeMode = true;
	        finish();
	    } else {	
	       showPremiumDialog();
	    }
	}

	
	private void showPremiumDialog() {
		   // The message is built as newline, first text, blank line, second text, blank line,
		   // which puts empty space above and below the text in the dialog.
		   String msg = "\n" + (String) getResources().getText(R.string.promsg1);
		   msg = msg + "\n\n";
		   msg = msg + (String) getResources().getText(R.string.promsg3);
		   msg = msg + "\n\n";
		      AlertDialog.Builder builder = new AlertDialog.Builder(ExplainBadgesActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		      builder.setMessage(msg ).setTitle("Futbology Premium")
		      .setIcon(R.drawable.icon_premium_64)
		      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		         gotoPremium();
		      }
		      })
		      .setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		              dialog.cancel();
		          }
		      });
		      
		      AlertDialog mAlertDialog = builder.create();
		      mAlertDialog.show();
		      // The dialog's message view exists only after `show()`, so it is looked up and
		      // restyled (centred, 16sp, 1px padding) after the dialog appears.
		      TextView messageText = (TextView)mAlertDialog.findViewById(android.R.id.message);
		      messageText.setGravity(Gravity.CENTER);
		      messageText.setPadding(1, 1, 1, 1);
		      messageText.setTextSize(16);
	  }
	
	private void gotoPremium() {
        Intent intent = new Intent(this,SubscriptionActivity.class);
        startActivity(intent);
	}
	
}
