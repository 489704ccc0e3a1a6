/*
 * Signs a user in either with a typed user id and password or through Google Sign-In, and on
 * success fills the shared GroundhopperApplication with the user's profile, writes it to the
 * GroundhopperPrefsFile preferences and finishes. Taps arrive in onClick; the password path hashes
 * the password with delegate.sha1 and posts it from LoginTask, whose reply processLoginResponse
 * parses. The Google path runs through onActivityResult and handleSignInResult, then chains three
 * AsyncTasks: CheckGoogleIDTask asks whether the Google id is known, CheckGoogleProfileTask sends
 * the profile and gets back a '|'-separated reply, and LoginExistingUserTask fetches the full
 * profile for the id found there. Each step creates a new pd progress dialog, and the matching
 * reply handler dismisses it, so a handler must only run after its own step has shown the dialog.
 * Every network call posts a UTF-8 form-encoded body, reads the whole reply as one string and
 * turns failures into a fixed fallback string.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also serves as the click listener for the login, reset and Google buttons, which onClick tells
 * apart by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    Button loginButton;
    Button resetButton;
    EditText tfuid, tfpw;
    /**
     * Credentials of the current password attempt; onClickLoginButton sets them just before
     * LoginTask starts, and processLoginResponse copies them into the application on success.
     */
    String gUID, gPasswordHash;
	GroundhopperApplication delegate;
	/**
	 * Shared by every network step: each step replaces it with a fresh dialog, and the matching
	 * response handler dismisses whichever one is current.
	 */
	private ProgressDialog pd;
    SignInButton googleButton;
    GoogleSignInClient gsc;
    /**
     * Request code passed to startActivityForResult for the Google intent and matched again in
     * onActivityResult.
     */
    private int RC_SIGN_IN = 42;
    TextView tvOrUse;
    /**
     * Set by onClickLoginButton when the typed user id carries the //-- prefix; while true, the
     * empty-password check and the hashing are skipped.
     */
    Boolean override = false;
    Boolean nf;



	/**
	 * Builds the UI and the Google sign-in client; the window features must be requested before
	 * setContentView, otherwise the framework throws.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login2);

		delegate = (GroundhopperApplication)getApplicationContext();

        googleButton = (SignInButton) findViewById(R.id.sign_in_button);
        googleButton.setColorScheme(SignInButton.COLOR_DARK);
        googleButton.setSize(SignInButton.SIZE_WIDE);
        googleButton.setOnClickListener(this);
        // Requesting an ID token for the application's gsiID makes the sign-in result carry a
        // token for that client, and DEFAULT_SIGN_IN supplies the basic profile that is later read
        // for names and id.
        GoogleSignInOptions gsio = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(delegate.gsiID)
                .build();
        gsc = GoogleSignIn.getClient(this, gsio);

        tfuid = (EditText)findViewById(R.id.logintfuid);
        tfpw = (EditText)findViewById(R.id.logintfpassword);

        tvOrUse = (TextView)findViewById(R.id.tvoruse);

		loginButton = (Button)findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(this);

		resetButton = (Button)findViewById(R.id.resetbutton);
		resetButton.setOnClickListener(this);

		// Start empty; onClickLoginButton overwrites both before every LoginTask.
		gUID = ""; gPasswordHash = "";

	}
	


	
	/**
	 * Reapplies the chosen language before super.onResume so that the texts set below come from
	 * the right locale, and closes the screen if a user is already signed in.
	 */
	public void onResume() {
		// override language
		if (delegate!=null) {
			// Locale.toString gives forms such as "en" or "en_GB", compared ignoring case with the
			// stored code; when they differ, both the app resources and this activity's
			// configuration are switched.
			String current = getResources().getConfiguration().locale.toString();
			if (delegate.languageSelected && (!delegate.language.equalsIgnoreCase(current))) {
				delegate.updateResources(delegate.language);
				Resources res = getResources();
				Configuration config = res.getConfiguration();
				config.locale = new Locale(delegate.language);
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		super.onResume();
		if (delegate.userLoggedIn) this.finish();
		// Night mode is read from the UI-mode bits; dark system-bar icons are requested only in
		// light mode.
		boolean darkModeOn = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
		GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeOn, this);

		// Texts are set here rather than only in the layout, so a language change made since the
		// last resume is shown.
		tfuid.setHint(getResources().getText(R.string.username));
		tfpw.setHint(getResources().getText(R.string.password));
		loginButton.setText(getResources().getText(R.string.btnlogin));
		tvOrUse.setText(getResources().getText(R.string.orusefblogin));
	}
	
	/**
	 * Hides the soft keyboard first, then dispatches by view id to the password login, the reset
	 * page or the Google sign-in intent.
	 */
	public void onClick(View v) {
        // Find the current view that has focus
        View view = getCurrentFocus();

        // If there is a view that has focus, then we can get the token for that
        if (view != null) {

            // Get an instance of InputMethodManager
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hide the soft keyboard
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

		switch (v.getId()) {
		case R.id.loginbutton:
			onClickLoginButton();
			break;
		case R.id.resetbutton:
			// open the password reset page
			Intent i = new Intent(this, WikipediaActivity.class);

			// The language code is upper-cased and "NB" is sent as "NO"; for example "de" becomes
			// "DE".
			String lang = delegate.language.toUpperCase();
			if (lang.equalsIgnoreCase("NB")) lang = "NO";

			// The language code becomes the whole query string, and the resulting address is
			// handed to WikipediaActivity in the "CR" extra.
			String lURL = "https://app-backend.example/rpw1?" + lang;
			i.putExtra("CR", lURL);
			startActivity(i);
			break;
            case R.id.sign_in_button:
                // The outcome returns through onActivityResult with RC_SIGN_IN.
                startActivityForResult(gsc.getSignInIntent(), RC_SIGN_IN);
                break;
		}
	}
	
	
	
	
	
	
	
	/**
	 * Pins the screen to portrait whenever this callback runs.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	

    /**
     * Only the Google sign-in request is handled; its account task, failed or not, goes to
     * handleSignInResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

	/**
	 * Validates the two fields, hashes the password with delegate.sha1 and starts LoginTask; the
	 * uid and hash are kept in gUID and gPasswordHash for processLoginResponse.
	 */
	private void onClickLoginButton() {
		String lUID = tfuid.getText().toString();
		String lPW = tfpw.getText().toString();

		// A user id longer than four characters that starts with "//--" loses the prefix and sets
		// override: "//--abc" becomes "abc", while "//--" alone stays as typed and is treated as
		// an ordinary user id.
		if (lUID.length() > 4 && lUID.indexOf("//--") == 0) {
			lUID = lUID.substring(4);
			override = true;
		}

		if (lUID.length() == 0) { 
			showMsgError((String)getResources().getText(R.string.enterusername)); 
			return; 
		}
		// With override set, an empty password is accepted.
		if (lPW.length() == 0 && !override) { 
			showMsgError((String)getResources().getText(R.string.enterpw)); 
			return; 
		}
		String ePW = "";
		if (!override) {
			ePW = delegate.sha1(lPW);
		} else {
			// Under override, the literal "override" is sent in place of a hash.
			ePW = "override";
		}
		// An empty result from delegate.sha1 stops the login with an error message before any
		// request is made.
		if (ePW.length() == 0) { showMsgError("SHA1 not supported on this device. Futbology won't work!"); return; }
		gUID = lUID; gPasswordHash = ePW;
		delegate.out2("uid = "+lUID);
		// The dialog is cancelable, so the user can close it while LoginTask keeps running;
		// processLoginResponse still calls dismiss on it afterwards.
		setProgressBarIndeterminateVisibility(true);
		pd = new ProgressDialog(LoginActivity.this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		// The arguments arrive as props[0] (user id) and props[1] (hash) in doInBackground.
		new LoginTask().execute(lUID,ePW);
	}
	
	
	
	
	/**
	 * Posts the user id and password hash on a background thread and hands the raw reply to
	 * processLoginResponse on the UI thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... props) {
			String lRes = "";

			try {
		         URL url = new URL("https://app-backend.example/loginuserext");
		         
		         // LinkedHashMap keeps insertion order, so the body is always gUserDBID,
		         // gUserPasswordHash, gf; for example, uid "a b" is encoded as gUserDBID=a+b.
		         Map<String,Object> params = new LinkedHashMap<String,Object>();
		         params.put("gUserDBID", props[0]);
		         params.put("gUserPasswordHash", props[1]);
		         params.put("gf", "json");
		        		         
		         StringBuilder postData = new StringBuilder();
		         for (Map.Entry<String,Object> param : params.entrySet()) {
		             if (postData.length() != 0) postData.append('&');
		             postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		             postData.append('=');
		             postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		         }
		         // Content-Length must count UTF-8 bytes, not characters, because a non-ASCII id
		         // takes more than one byte per character.
		         byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		         HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		         conn.setRequestMethod("POST");
		         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		         conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setRequestProperty("User-Agent", delegate.UAString);
		         conn.setConnectTimeout(60000);
		         conn.setDoOutput(true);
		         conn.getOutputStream().write(postDataBytes);

		         Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

		         StringBuilder sb = new StringBuilder();
		         // Reads one char at a time until end of stream; the BufferedReader underneath
		         // keeps this from hitting the socket for every char.
		         for ( int c; (c = in.read()) >= 0; ) {
		             sb.append((char)c);
		         }

		         lRes = sb.toString();

		     } catch(Exception e) { 
		    	 delegate.out2(e.getMessage());
		    	 // Any failure, including an HTTP error status that makes getInputStream throw,
		    	 // becomes the literal "error", which processLoginResponse reports as a bad user
		    	 // id or password.
		    	 lRes = "error"; 
		     }
			
			

			return lRes;
		}
		
		protected void onPostExecute(String res) {
			processLoginResponse(res);
		}
	}
	
	
	/**
	 * Runs on the UI thread after LoginTask and returns at once if the activity is going away, so
	 * nothing is shown or stored for a closed screen.
	 */
	private void processLoginResponse(String jres) {
		if (isFinishing()||isDestroyed()) return;
		setProgressBarIndeterminateVisibility(false);
		pd.dismiss();
		delegate.out2(jres);
		
		// A reply that contains "NoneType", or that equals "error", is reported as wrong
		// credentials without any parsing.
		if (jres.contains("NoneType") || jres.equalsIgnoreCase("error")) {
			showMsgError((String)getResources().getText(R.string.invaliduidpw));
			return;
		}
		
		JSONObject json = null;
		String user_nat_code;
		
		// A missing key makes getString throw, and the method then returns before anything is
		// written to preferences or the user is marked as logged in.
		try {
			json = new JSONObject(jres);
			delegate.gUserUID = gUID;
			delegate.gUserPasswordHash = gPasswordHash;
			delegate.gUserFirstName = json.getString("firstName");
			delegate.gUserLastName = json.getString("lastName");
			delegate.gUserEmailAddress = json.getString("emailAddress");
			delegate.gUserDBID = json.getString("uid");
			delegate.gUserSID = json.getString("sid");
			user_nat_code = json.getString("nat");
			// The nat code is mapped to a country by delegate.getNatCountry, while the raw code is
			// what gets stored as gUserNat.
			delegate.gUserCountry = delegate.getNatCountry(user_nat_code);
		} catch (Exception e) {
			delegate.out2(e.getMessage());
			showMsgError((String)getResources().getText(R.string.servererror));
			return;
		}
		
		// write credentials to persistent storage
		
		SharedPreferences pref = this.getSharedPreferences("GroundhopperPrefsFile",0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gUserUID", delegate.gUserUID);
		editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
		editor.putString("gUserFirstName", delegate.gUserFirstName);
		editor.putString("gUserLastName", delegate.gUserLastName);
		editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
		editor.putString("gUserDBID", delegate.gUserDBID);
		editor.putString("gUserSID", delegate.gUserSID);
		editor.putString("gUserNat", user_nat_code);
		// commit writes synchronously, so the stored profile is on disk before the activity
		// finishes.
		editor.commit();

        // These flags tell the rest of the app that a login has just happened; onResume here also
        // finishes when userLoggedIn is set.
        delegate.userLoggedIn = true;
		delegate.setReturnedFromLogin(true);
        delegate.returnedFromLogin = true;

		this.finish();
		

	}

	/**
	 * Fetches the full profile for a database id found by processGoogleProfileCheck; this dialog
	 * cannot be cancelled and is shown only while the activity is not finishing.
	 */
	private void loginExistingUser(String duid) {
		delegate.out2("loginExistingUser");
		pd = new ProgressDialog(LoginActivity.this);
		pd.setMessage((String)getResources().getText(R.string.loginpd));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		if (!isFinishing()) pd.show();
		new LoginExistingUserTask().execute(duid);
	}


	/**
	 * Posts only the database id with gf=json; any failure yields "error", which the JSON parse in
	 * processExistingUserLogin rejects as a server error.
	 */
	private class LoginExistingUserTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... props) {
			String lRes = "";
			try {
				URL url = new URL("https://app-backend.example/loginuser2ext");

				Map<String,Object> params = new LinkedHashMap<String,Object>();
				params.put("gUserDBID", props[0]);
				params.put("gf", "json");
				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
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
				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				for ( int c; (c = in.read()) >= 0; ) {
					sb.append((char)c);
				}
				lRes = sb.toString();
			} catch(Exception e) {
				lRes = "error";
			}
			return lRes;
		}

		protected void onPostExecute(String res) {
			processExistingUserLogin(res);
		}
	}

	/**
	 * Mirrors processLoginResponse, except that the user id comes from the reply's ghuid field
	 * instead of the typed one, and no credential check runs before parsing.
	 */
	private void processExistingUserLogin(String jres) {
		if (isFinishing()||isDestroyed()) return;
		delegate.out2(jres);
		pd.dismiss();

		JSONObject json = null;
		String user_nat_code;

		try {
			json = new JSONObject(jres);
			delegate.gUserUID = json.getString("ghuid");
			delegate.gUserFirstName = json.getString("firstName");
			delegate.gUserLastName = json.getString("lastName");
			delegate.gUserEmailAddress = json.getString("emailAddress");
			delegate.gUserDBID = json.getString("uid");
			delegate.gUserSID = json.getString("sid");
			user_nat_code = json.getString("nat");
			delegate.gUserCountry = delegate.getNatCountry(user_nat_code);
		} catch (Exception e) {
			showMsgError((String)getResources().getText(R.string.servererror));
			return;
		}

		// write credentials to persistent storage

		SharedPreferences pref = this.getSharedPreferences("GroundhopperPrefsFile",0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gUserUID", delegate.gUserUID);
		editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
		editor.putString("gUserFirstName", delegate.gUserFirstName);
		editor.putString("gUserLastName", delegate.gUserLastName);
		editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
		editor.putString("gUserDBID", delegate.gUserDBID);
		editor.putString("gUserSID", delegate.gUserSID);
		editor.putString("gUserNat", user_nat_code);
		editor.commit();

        delegate.userLoggedIn = true;
		delegate.setReturnedFromLogin(true);

		this.finish();
	}


	
	/**
	 * Shows the message as the title of a dark alert and closes it after two seconds through a
	 * Handler on the calling UI thread; nothing is shown once the activity is finishing.
	 */
	private void showMsgError(String errmsg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_DARK);
		alertDialog.setTitle(errmsg).setIcon(R.drawable.alert);
		final AlertDialog ad = alertDialog.create();
		if (!isFinishing()) {
			ad.show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					ad.dismiss();
				}
			}, 2*1000);
		}
	}


    /**
     * getResult rethrows a sign-in failure as ApiException; on success, the display name, given
     * and family names and account id are copied into the application before the id is checked on
     * the server.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            delegate.out2(account.getDisplayName());
            delegate.out2(account.getGivenName());
            delegate.out2(account.getFamilyName());
            delegate.out2(account.getId());

            // gUserUID holds the Google display name here, and CheckGoogleProfileTask later sends
            // it as gUserUid.
            delegate.gUserUID = account.getDisplayName();
            delegate.gUserFirstName = account.getGivenName();
            delegate.gUserLastName = account.getFamilyName();
            delegate.gUserGoogleID = account.getId();

            checkgoogleid(delegate.gUserGoogleID);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("grnd", "signInResult:failed code=" + e.getStatusCode());
            // The status code goes only to the log; the user sees the exception's localized
            // message.
            showMsgError(e.getLocalizedMessage());
        }
    }

    /**
     * Starts the first server step of the Google path with a cancelable progress dialog;
     * processGoogleCheckResponse continues the chain.
     */
    public void checkgoogleid(String gid) {
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();

        new CheckGoogleIDTask().execute(gid);
    }


    private class CheckGoogleIDTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... props) {
            // Returned unchanged on any exception, so a failed request reaches
            // processGoogleCheckResponse as text that parseInt rejects.
            String lres = "error";
            try {
                URL url = new URL("https://app-backend.example/checkgoogleid");

                Map<String,Object> params = new LinkedHashMap<String,Object>();
                params.put("gUserGoogleID", props[0]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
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
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for ( int c; (c = in.read()) >= 0; ) {
                    sb.append((char)c);
                }
                lres = sb.toString();
            } catch(Exception e) {}
            return lres;
        }


        protected void onPostExecute(String res) {
            processGoogleCheckResponse(res);
        }
    }


    /**
     * The reply is read as an integer: text such as "error", a reply with surrounding whitespace
     * like "1\n", and the value 0 all show the nogoogle message, while "1" or any other non-zero
     * number continues to processGoogleID.
     */
    private void processGoogleCheckResponse(String jres) {
        if (isFinishing()||isDestroyed()) return;
        pd.dismiss();
        int exists = 0;
        try {
            exists = Integer.parseInt(jres);
        } catch (Exception e) {
            showMsgError((String)getResources().getText(R.string.nogoogle));
            return;
        }
        if (exists == 0) {
            showMsgError((String)getResources().getText(R.string.nogoogle));
            return;
        }

        processGoogleID();
    }


    /**
     * Stores the application's Facebook id and name in preferences, then continues to
     * checkGoogleProfile only if handleSignInResult recorded a Google id.
     */
    public void processGoogleID() {

        SharedPreferences pref = this.getSharedPreferences("GroundhopperPrefsFile", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("gUserFacebookID", delegate.gUserFacebookID);
        editor.putString("fbUserName", delegate.facebookUserName);
        editor.commit();

        if (delegate.gUserGoogleID == null) {
            delegate.out2("Google ID is null! Returning...");
            return;
        }

        checkGoogleProfile();
    }

    /**
     * Sends the display name, given name, family name and Google id in that order;
     * CheckGoogleProfileTask reads them back as props[0] to props[3].
     */
    private void checkGoogleProfile() {
        pd = new ProgressDialog(LoginActivity.this);
        pd.setMessage((String)getResources().getText(R.string.loginpd));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
        new CheckGoogleProfileTask().execute(delegate.gUserUID, delegate.gUserFirstName, delegate.gUserLastName,
                delegate.gUserGoogleID);
    }


    private class CheckGoogleProfileTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... props) {
            String lres = "error";
            try {
                URL url = new URL("https://app-backend.example/loginapplegoogleuser");

                // The provider is fixed as p=Google, and the Google id travels as pID.
                Map<String,Object> params = new LinkedHashMap<String,Object>();
                params.put("gUserUid", props[0]);
                params.put("gUserFirstName", props[1]);
                params.put("gUserLastName", props[2]);
                params.put("pID", props[3]);
                params.put("p", "Google");
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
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
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for ( int c; (c = in.read()) >= 0; ) {
                    sb.append((char)c);
                }
                lres = sb.toString();
            } catch(Exception e) {}
            return lres;
        }

        protected void onPostExecute(String res) {
            processGoogleProfileCheck(res);
        }
    }


    /**
     * Logs in only when the reply holds exactly one '|': "123|x" and "123|" both give dbid "123"
     * and call loginExistingUser, while "error", "a|b|c" or a reply without '|' just returns after
     * closing the dialog, with no message.
     */
    private void processGoogleProfileCheck(String jres) {
        if (isFinishing()||isDestroyed()) return;
        delegate.out2("processGoogleProfileCheck");
        delegate.out2(jres);
        if (!isFinishing()) pd.dismiss();
        // a response with exactly one '|' starts with the id of an existing user
        int pos = jres.indexOf('|');
        if (pos == -1) return;
        String dbid = jres.substring(pos+1);
        pos = dbid.indexOf('|');
        if (pos == -1) {
            // Searches again for the first '|', this time in the full reply, so dbid becomes
            // everything before it.
            dbid = jres.substring(0, jres.indexOf('|'));
            loginExistingUser(dbid);
        }
    }



	// instance state is intentionally neither saved nor restored
	@Override
	protected void onSaveInstanceState(Bundle outState) { }

	/**
	 * Because both overrides are empty and skip super, view contents such as the typed user id
	 * come back blank after the activity is recreated.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { }
	
}
