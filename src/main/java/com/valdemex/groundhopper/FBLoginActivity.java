/*
 * Signs the user in with a Google account and turns that account into a backend profile. The
 * Google button launches the sign-in intent, and `onActivityResult` hands the account to
 * `handleSignInResult`, which copies name, email and ID into the shared `GroundhopperApplication`
 * object. It then posts the ID and email through `CheckGoogleIDTask`. A zero reply leads to
 * `processID`, which saves the ID and, unless a request is already pending, runs
 * `CheckProfileTask`. That task's pipe-delimited reply supplies the database ID and SID, which are
 * stored with the other user fields in SharedPreferences before the activity finishes. The other
 * button opens `CreateProfileActivity` instead, and `onResume` closes the screen once the user is
 * logged in.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class FBLoginActivity extends AppCompatActivity implements View.OnClickListener{

	GroundhopperApplication delegate;
	private ProgressBar pb;
	TextView tvOr;
	
	Button profileButton;
	SignInButton googleButton;
	
	
	Boolean finishWhenDone = false;
	Boolean nf = false;

	/**
	 * Request code that ties the result in `onActivityResult` to the sign-in launch in `onClick`.
	 */
	private int RC_SIGN_IN = 42;
	GoogleSignInClient gsc;
	
	/**
	 * Guards against posting the profile-creation request twice. It is set before the task starts
	 * and cleared only when the reply cannot be parsed, so a pending or successful request blocks
	 * repeats.
	 */
	private Boolean createRequestSent = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before `setContentView`, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar of app        
        setContentView(R.layout.fblogin);

        delegate = (GroundhopperApplication)getApplicationContext();
        
		pb = (ProgressBar) findViewById(R.id.pbar);
		tvOr = (TextView) findViewById(R.id.tvor);
        
		profileButton = (Button) (findViewById(R.id.newprofilebutton) );
		profileButton.setOnClickListener(this);	
		
		googleButton = (SignInButton) findViewById(R.id.sign_in_button); 
		googleButton.setColorScheme(googleButton.COLOR_DARK);
		googleButton.setSize(SignInButton.SIZE_WIDE);
	    googleButton.setOnClickListener(this);
	    
	    
	    
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		gsc = GoogleSignIn.getClient(this,new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(delegate.gsiID)
        .requestEmail()
        .build());
	    
	    
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // `uiMode` is masked to its night bits; the flag passed on is true exactly when night mode
        // is off.
        boolean darkModeOn = ( ( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES );
        GroundhopperApplication.updateSystemBarIcons(getWindow(),!darkModeOn,this);
        
		// Texts are reloaded from resources on every resume, so they follow any locale change made
		// while the screen was hidden.
		profileButton.setText(getResources().getText(R.string.btncreateaccount));
		tvOr.setText( getResources().getText(R.string.or) );
		
		pb.setVisibility(View.INVISIBLE);
		
		// Once the shared state shows a logged-in user, this screen closes on its next resume.
		if ( delegate.userLoggedIn ) {
			finish(); // go back to finish
		}
		finishWhenDone = false;
	}
    
	@Override
	public void onClick(View v) {
		// Only the profile button and the Google button register this listener, so any other id is
		// treated as the Google button.
		if ( v.getId() == R.id.newprofilebutton) {
			Intent intent;
		    intent = new Intent(FBLoginActivity.this, CreateProfileActivity.class);
		    startActivity(intent);
		} else {
			Intent signInIntent = gsc.getSignInIntent();
	        startActivityForResult(signInIntent, RC_SIGN_IN);		    
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {

	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
	/**
	 * Shows an untitled message dialog that dismisses itself after 2000 ms through a Handler
	 * posting on the main thread.
	 */
	private void showMsg(String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").
        setMessage(msgText).
        setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();

        dialog.show();

        //hide the dialog after 2 seconds
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dialog.dismiss();
            }

        }, 2000);
	}
	
	/**
	 * Like `showMsg`, but the text goes in the title with an alert icon and a dark theme; it also
	 * closes after 2000 ms.
	 */
	private void showMsgError(String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msgText)
        .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();

        dialog.show();

        //hide the dialog after 2 seconds
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dialog.dismiss();
            }

        }, 2000);
	}	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }	
	
	// stores the Google ID and creates the profile unless a request was already sent
	public void processID() {
		
		// This path never asks for a secret question, so the answer is reset to empty and the
		// question to 0 before anything is saved.
		delegate.gUserAnswer = "";
		delegate.gUserSecretQuestion = 0;
		
        // The ID is persisted first; when it is null it is still written, and the method then
        // returns without contacting the backend.
        SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
		editor.putString("gUserGoogleID", delegate.gUserGoogleID);
		editor.commit();  
		
	   if ( delegate.gUserGoogleID == null ) {
		   delegate.out2("Google ID is null! Returning...");
		   return;
	   }
	   if ( !createRequestSent) {
	          createUserProfile();
	   }
	}
	
    /**
     * Shows progress and posts the Google ID together with the email already copied into the
     * delegate; the reply arrives in `processGoogleCheckResponse` on the UI thread.
     */
    public void checkgoogleid(String googleID) {
    	pb.setVisibility(View.VISIBLE);
    	new CheckGoogleIDTask().execute(new String[]{googleID,delegate.gUserEmailAddress});		
    }

    private void processGoogleCheckResponse( String response) {
     // The reply can arrive after the activity has closed, in which case no UI is touched.
     if ( isFinishing() || isDestroyed() ) {
       	 return;
        }
     pb.setVisibility(View.INVISIBLE);
     // The task returns "error" for any exception, and a backend reply containing that word is
     // treated the same way.
     if (response.contains("error")) {
      	showMsgError((String) getResources().getText(R.string.errornoprofile));
        return;
     }
     
     int validationcode =  Integer.parseInt(response);
     
     // A positive code means the Google ID already has a profile, a negative one means the email
     // is taken, and zero continues to `processID`. For example, "-1" shows the emailinuse text
     // with every "!" removed, then " :\n" and the email.
     if ( validationcode > 0 ) {
    	showMsgError((String) getResources().getText(R.string.alreadygoogle) );
     } else if ( validationcode < 0 ) {
    	showMsgError((((String) getResources().getText(R.string.emailinuse)).replace("!", "")) + " :\n" + delegate.gUserEmailAddress  );   
     } else {
    	processID();
     }
    }
    
	
	// automatically creates a user profile and logs in
    private void createUserProfile() {
    	
	    // Set before the task starts, so further `processID` calls do not send a second request
	    // while this one is pending.
	    createRequestSent = true;
       // make an async task
    	pb.setVisibility(View.VISIBLE);
    	// The argument order must match the `urls[0]`..`urls[5]` indices that `CheckProfileTask`
    	// reads.
    	new CheckProfileTask().execute(new String[]{delegate.gUserUID,delegate.gUserEmailAddress
        		,delegate.gUserFirstName,delegate.gUserLastName,delegate.gUserLocation,delegate.gUserGoogleID});
	}
    
    private void processProfileCheck( String response) {
    	if ( !isFinishing() && !isDestroyed() ) {

    		delegate.out2("processProfileCheck");
    		delegate.out2(response);

    		if ( !isFinishing() ) pb.setVisibility(View.INVISIBLE);
    	
    		// response is pipe delimited; the DB ID and SID follow the first field
    		String[] dbResponse = response.split("\\|");
    		if ( dbResponse.length < 3 ) {
    			createRequestSent = false;
    			showMsgError((String) getResources().getText(R.string.errornoprofile));
    			return;
    		}
    		delegate.gUserDBID = dbResponse[1];
    		delegate.gUserSID = dbResponse[2];
	    
    		delegate.userLoggedIn = true;
    		delegate.gUserSecretQuestion = 0;
	    
    		// A new account also turns on onboarding and records its creation date in the format
    		// `dateAsDBString` produces.
    		delegate.showOnboarding = true;

    		Date d1 = new Date();
    		String datestring = delegate.dateAsDBString(d1);
    		delegate.dateCreated = datestring;
	    
    		 // `commit` writes synchronously, so every user field is on disk before `finish()`
    		 // runs.
    		 SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
    		 SharedPreferences.Editor editor = settings.edit();
    		 editor.putString("gUserUID", delegate.gUserUID);
    		 editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
    		 editor.putString("gUserFirstName", delegate.gUserFirstName );
    		 editor.putString("gUserLastName", delegate.gUserLastName);
    		 editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
    		 editor.putString("gUserDBID", delegate.gUserDBID);
    		 editor.putString("gUserSID", delegate.gUserSID);
    		 editor.putString("gUserLocation", delegate.gUserLocation);
    		 editor.putString("gUserSecretQuestion", "0");
    		 editor.putString("gUserAnswer", delegate.gUserAnswer);
    		 editor.putString("fbUserName", delegate.facebookUserName);
    		 editor.putString("gUserFacebookID", delegate.gUserFacebookID);
    		 editor.putString("dateCreated", datestring);

    		 editor.commit();
	    
    		 // The flag is set both through the setter and directly on the field.
    		 delegate.setReturnedFromLogin(true);  
    		 delegate.returnedFromLogin = true;
    		 finish();
    	}
    }
      
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Passing `ApiException.class` makes a failed sign-in throw here instead of returning
            // an account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            delegate.out2(account.getDisplayName());
            delegate.out2(account.getGivenName());
            delegate.out2(account.getFamilyName());
            delegate.out2(account.getId());
            delegate.out2(account.getEmail());
            
            // The account's display name is used as the user UID.
            delegate.gUserUID = account.getDisplayName();
            delegate.gUserFirstName = account.getGivenName();
            delegate.gUserLastName = account.getFamilyName();
            delegate.gUserEmailAddress = account.getEmail();
            delegate.gUserGoogleID = account.getId();
            
            checkgoogleid(delegate.gUserGoogleID);

         } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("grnd", "signInResult:failed code=" + e.getStatusCode());
            // A failed sign-in shows the exception's message in the two-second error dialog.
            showMsgError(e.getLocalizedMessage() );
        }
    }
    
	/**
	 * Posts the profile fields on a background thread. Any exception collapses into "error", which
	 * has fewer than three pipe fields, so `processProfileCheck` treats it as a failure.
	 */
	private class CheckProfileTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
		    try {
       			URL url = new URL("https://backend.example/creategoogleuser");
       			Map<String,String> params = new LinkedHashMap<>();
            	params.put("gUserUid", urls[0]);
            	params.put("gUserEmailAddress", urls[1]);
            	params.put("gUserFirstName", urls[2]);
            	params.put("gUserLastName", urls[3]);
            	params.put("gUserLocation", urls[4]);
            	params.put("gUserGoogleID", urls[5]);
            	// The password hash, answer and question are fixed values, not taken from the task
            	// arguments.
            	params.put("gUserPasswordHash", "FB User" );
            	params.put("gUserAnswer", "");
            	params.put("gUserSecretQuestion", "0");

            	StringBuilder postData = new StringBuilder();
            	// The LinkedHashMap keeps insertion order; keys and values are URL-encoded as
            	// UTF-8 and joined with "&". For example, first name "Ana María" becomes
            	// gUserFirstName=Ana+Mar%C3%ADa.
            	for (Map.Entry<String,String> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            	}
            	byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            	HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            	conn.setRequestMethod("POST");
            	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            	// Content-Length is the UTF-8 byte count, which exceeds the character count once
            	// non-ASCII letters appear.
            	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            	conn.setRequestProperty("User-Agent", delegate.UAString);
            	conn.setConnectTimeout(60000);
            	conn.setDoOutput(true);
            	conn.getOutputStream().write(postDataBytes);

            	Reader in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));

            	StringBuilder sb = new StringBuilder();
            	// The body is read one char at a time until -1 and returned whole, unparsed.
            	for (int c; (c = in.read()) >= 0;) {
             	   sb.append((char)c);
            	}

            	String response = sb.toString();
            	
		    	return response;
		    } catch (Exception e) {
		    	return "error";
		    }
		}
		
		/**
		 * Runs on the UI thread, so `processProfileCheck` may update views directly.
		 */
		protected void onPostExecute(String response) {
		    	processProfileCheck(response);
        }
	} 
	
	
	/**
	 * Same form-encoded POST as `CheckProfileTask`, sending only the Google ID and email and no
	 * User-Agent. The whole reply body, or "error" on any exception, goes to
	 * `processGoogleCheckResponse`.
	 */
	private class CheckGoogleIDTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
		    try {
       			URL url = new URL("https://backend.example/checkgoogleid");
       			Map<String,String> params = new LinkedHashMap<>();
            	params.put("gUserGoogleID", urls[0]);
            	params.put("gUserEmail", urls[1]);

            	StringBuilder postData = new StringBuilder();
            	for (Map.Entry<String,String> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            	}
            	byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            	HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            	conn.setRequestMethod("POST");
            	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            	conn.setConnectTimeout(60000);
            	conn.setDoOutput(true);
            	conn.getOutputStream().write(postDataBytes);

            	Reader in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));

            	StringBuilder sb = new StringBuilder();
            	for (int c; (c = in.read()) >= 0;) {
             	   sb.append((char)c);
            	}

            	String response = sb.toString();
            	return response;
		    } catch (Exception e) {
		    	return "error";
		    }
		}
		
		protected void onPostExecute(String response) {
		    	processGoogleCheckResponse(response);
        }
	}    
}
