/*
 * Lets a signed-in user edit their profile (names, email, username, optional new password, secret
 * question and answer, country) and link a Google account. onCreate wires the views and focus
 * listeners, and onResume refills the form from the shared GroundhopperApplication object every
 * time the screen comes back. Leaving the email, repeat-password or username field runs local
 * checks; for email and username it also runs a background POST whose reply sets emailCheckFailed
 * or uidCheckFailed, which updateProfile reads before sending. updateProfile posts all fields
 * through UpdateProfileTask, and a successful reply is copied into the application object and
 * SharedPreferences before the screen closes. Google sign-in results pass through
 * handleSignInResult to RegisterGoogleIDTask.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.valdemex.ghlib.Country;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One onClick handles the OK, question and Google buttons, choosing by view id; the country row
 * has its own listener.
 */
public class EditProfileActivity extends AppCompatActivity implements
        View.OnClickListener {
	
	Button okButton;
	TextView headerText, tvFirstName, tvLastName, tvEmail, tvPW1, tvPW2, tvQtext, tvAnswer, tvLoc;
	EditText tffirstname, tflastname, tfemail1, tfpw1, tfpw2, tfanswer;
	Button qButton;
    /**
     * Index into delegate.secretQuestions; changeQuestion keeps it in the range 0 to 4. It is sent
     * to the server and saved as a string.
     */
    int currentQuestion;
    /**
     * SHA-1 of the new password from delegate.sha1. It is empty when no new password was typed,
     * and UpdateProfileTask then leaves the hash out of the request.
     */
    String pwHash;
    GroundhopperApplication delegate;
    private ProgressDialog pd;
    /**
     * Set true at the start of updateProfile and cleared by any failing check. updateProfile reads
     * it only right after comparePasswords.
     */
    Boolean formOK;
    LinearLayout countryView;
    /**
     * Set once a non-empty password is sent and never reset here. It tells processProfileResponse
     * whether to overwrite the stored hash.
     */
    boolean passwordChanged;

    TextView tvUID, tvGoogleConnect;
    EditText tfuid;
    SignInButton googleButton;
    /**
     * Built in onResume only when the account is not yet linked to Google; otherwise the sign-in
     * button is hidden.
     */
    GoogleSignInClient gsc;
    Boolean uidCheckFailed; // variable to keep track of whether UID taken or invalid
    Boolean emailCheckFailed; // variable to keep track of whether email already taken or invalid

	private Dialog mDialog;
    private Boolean changesMade = false; 
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in reply.
     */
    private int RC_SIGN_IN = 42;
    private final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final String CHARACTERS_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private final String EMAIL_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890@+-_.";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.editprofile);

        delegate = (GroundhopperApplication)this.getApplicationContext();
        // When the shared application state has not been set up, the launcher activity is
        // restarted with CLEAR_TOP. The early return keeps the view setup below from running
        // against missing data.
        if(delegate == null || !delegate.initiated){
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
		Application a = getApplication();
		a.setTheme (R.style.Theme_Notheme);
    	headerText     = (TextView) findViewById(R.id.titleText);
    	tvFirstName    = (TextView) findViewById(R.id.tvfirstname);
        tvLastName     = (TextView) findViewById(R.id.tvlastname);
        tvEmail        = (TextView) findViewById(R.id.tvemail);
        tvPW1          = (TextView) findViewById(R.id.tvpw1);
        tvPW2          = (TextView) findViewById(R.id.tvpw2);
        tvLoc          = (TextView) findViewById(R.id.tvloc);
        tvQtext        = (TextView) findViewById(R.id.qtext);
        tvAnswer       = (TextView) findViewById(R.id.tvanswer);
    	okButton       = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(this); 
        okButton.setEnabled(false);
        qButton        = (Button) findViewById(R.id.qbutton);
        qButton.setOnClickListener(this);
        tvUID          = (TextView) findViewById(R.id.tvuid);
        tfuid          = (EditText) findViewById(R.id.etusername);
        tvGoogleConnect = (TextView) findViewById(R.id.tvgconnect);
    	
        tfemail1       = (EditText) findViewById(R.id.etemail1);
        tffirstname    = (EditText) findViewById(R.id.etfirstname);
        tflastname     = (EditText) findViewById(R.id.etlastname);
            
        tfpw1          = (EditText) findViewById(R.id.etpw1);
        tfpw2          = (EditText) findViewById(R.id.etpw2);
                
        tfanswer       = (EditText) findViewById(R.id.etanswer);

        countryView    = (LinearLayout) findViewById(R.id.countryview);
        // Opens the country picker; the chosen country is picked up again when onResume reads
        // delegate.newUserCountry.
        countryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCountry();
            }
        });
        
        formOK = false;
        uidCheckFailed = false;
        emailCheckFailed = false;
        currentQuestion = delegate.gUserSecretQuestion; 
        okButton.setEnabled(true);
        String newQ = delegate.secretQuestions.get(currentQuestion);
        qButton.setText(newQ);
        
        // Each field gets its own listener instance, and the listener decides what to check by
        // comparing the view. For the name fields it does nothing beyond the empty-text test.
        tfemail1.setOnFocusChangeListener(new CheckInput());
        tfpw2.setOnFocusChangeListener(new CheckInput());
        tffirstname.setOnFocusChangeListener(new CheckInput());
        tflastname.setOnFocusChangeListener(new CheckInput());
        tfuid.setOnFocusChangeListener(new CheckInput());

        googleButton = findViewById(R.id.gconnectbutton);
        googleButton.setColorScheme(SignInButton.COLOR_DARK);
        googleButton.setSize(SignInButton.SIZE_STANDARD);
        googleButton.setOnClickListener(this);
        // The SignInButton's first child is cast to TextView so its label can be replaced. This
        // relies on the library's internal child layout.
        View gView = googleButton.getChildAt(0);
        TextView gText = (TextView)gView;
        gText.setText("Google");

    }
    
    @Override
    public void onResume() {
            super.onResume();
        if(delegate!= null && delegate.initiated){
            currentQuestion = delegate.gUserSecretQuestion;
            headerText.setText(getResources().getText(R.string.editprofile));
            tvFirstName.setText(getResources().getText(R.string.firstname));
            tvLastName.setText(getResources().getText(R.string.lastname));
            tvEmail.setText(getResources().getText(R.string.emailaddress));
            tvPW1.setText(getResources().getText(R.string.newpassword));
            tvPW2.setText(getResources().getText(R.string.repeatpassword));
            tvLoc.setText(getResources().getText(R.string.locationcolon));
            tvQtext.setText(getResources().getText(R.string.secretquestion));
            tvAnswer.setText(getResources().getText(R.string.youranswer));
            tvUID.setText((String) getResources().getText(R.string.uidhint) + ":");
            tfuid.setText(this.delegate.gUserUID);

            tffirstname.setText(this.delegate.gUserFirstName);
            tflastname.setText(this.delegate.gUserLastName);
            tfemail1.setText(this.delegate.gUserEmailAddress);
            // Both password fields start empty, so leaving them blank means the password is kept.
            tfpw1.setText("");
            tfpw2.setText("");
            tfanswer.setHint(getResources().getText(R.string.requiredhint));
            // A linked account hides the button. Otherwise a sign-in client is built that asks for
            // an ID token for delegate.gsiID.
            if(delegate.connectedToGoogle){
                googleButton.setVisibility(SignInButton.GONE);
                tvGoogleConnect.setText((String) getResources().getText(R.string.alreadyconnected));
            } else {
                tvGoogleConnect.setText((String) getResources().getText(R.string.pressconnect));
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(delegate.gsiID)
                        .build();
                gsc = GoogleSignIn.getClient(this, gso);
            }
            // A country picked but not yet saved (newUserCountry) takes priority over the saved
            // gUserCountry.
            Country c = delegate.newUserCountry;
            if(c == null){
                c = delegate.gUserCountry;
            }
            if(c != null){
                // The flag is found by reflection on an R.drawable field named "c" plus the
                // database id; for example, dbID 12 looks up R.drawable.c12. Any failure leaves
                // drawableIndex at -1, and the image is left unchanged.
                String name = "c" + c.dbID;
                TextView tvc = (TextView) findViewById(R.id.countrynamelabel);
                tvc.setText(c.name);
                ImageView flag = (ImageView)findViewById(R.id.flagicon);
                int drawableIndex = -1;
                try{
                    Class res = R.drawable.class;
                    java.lang.reflect.Field field = res.getField(name);
                    drawableIndex = field.getInt(null);
                } catch (Exception e) {}
                if(drawableIndex > -1){
                    flag.setImageResource(drawableIndex);
                }
            }

            qButton.setText(delegate.secretQuestions.get(currentQuestion));
            tfanswer.setText(delegate.gUserAnswer);
            qButton.setEnabled(true);
            // Cleared on each resume; updateProfile sets it again before it checks anything.
            formOK = false;
        } else {
            // Without initiated application state, the user is sent to UserDrawerActivity instead.
            startActivity(new Intent(EditProfileActivity.this, UserDrawerActivity.class));
            finish();
        }

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled; the task carries either the account or an
        // ApiException.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    void changeCountry(){
        Intent intent = new Intent(EditProfileActivity.this, NationalTeamPickerActivity.class);
        // The picker is opened with extra "PS" set to 1.
        intent.putExtra("PS", 1);
        startActivity(intent);
    }
    
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.okbutton:
        updateProfile();
            break;
        case R.id.qbutton:
            changeQuestion();
            break;
        case R.id.gconnectbutton:
            // gsc is set in onResume whenever this button is visible.
            Intent gintent = gsc.getSignInIntent();
            startActivityForResult(gintent, RC_SIGN_IN);
            break;
        default:break;
    }
    }

    public void onConfigurationChanged (Configuration changes){
        // Any configuration change that reaches here requests portrait orientation.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure with a single error dialog: email,
     * username, the flags left by the earlier focus checks, passwords, first name, last name,
     * answer. Only then is the password hashed, a non-cancelable progress dialog shown and the
     * update posted.
     */
    private void updateProfile() {
        String em = tfemail1.getText().toString();
        String uidnew = tfuid.getText().toString();
        if(em.length() == 0){
            showMsgError((String) getResources().getText(R.string.enteremail));
            return;
        }
        if(uidnew.length() == 0){
            showMsgError((String) getResources().getText(R.string.enterusername));
            return;
        }
        // These flags come from the asynchronous focus checks. A check still waiting for the
        // server does not block the submit.
        if(emailCheckFailed){
            showMsgError((String) getResources().getText(R.string.emailinuse));
            return;
        }
        if(uidCheckFailed){
            showMsgError((String) getResources().getText(R.string.usernameinuse));
            return;
        }
        // Set true first so that the result of comparePasswords alone decides whether to go on.
        formOK = true;
        comparePasswords();
        if(!formOK){
            return;
        }
        if(tffirstname.getText().toString().length() == 0){
            showMsgError((String) getResources().getText(R.string.enterfirstname));
            return;
        }
        if(tflastname.getText().toString().length() == 0){
            showMsgError((String) getResources().getText(R.string.enterlastname));
            return;
        }
        if(tfanswer.getText().toString().length() == 0){
            showMsgError((String) getResources().getText(R.string.mustanswer));
            return;
        }

        String pw1 = tfpw1.getText().toString();
        // Reset so that an empty password field sends an empty hash, which UpdateProfileTask
        // omits.
        pwHash = "";
        if(pw1.length() > 0){
            passwordChanged = true;
            pwHash = delegate.sha1(pw1);
        }

        okButton.setEnabled(true);
        qButton.setEnabled(false);
        pd = new ProgressDialog(this);
        pd.setMessage((String) getResources().getText(R.string.updateprofilepd));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // The country is chosen in the same way as in onResume. Its shortName is sent, or an empty
        // string when neither country is set.
        Country useCountry = delegate.newUserCountry;
        if(useCountry == null){
            useCountry = delegate.gUserCountry;
        }
        String ns = "";
        if(useCountry != null){
            ns = useCountry.shortName;
        }

        UpdateProfileTask task = new UpdateProfileTask();
        // The argument order must match the arg0 indexes in UpdateProfileTask: 0 database id, 1
        // email, 2 first name, 3 last name, 4 hash, 5 answer, 6 question index, 7 location, 8
        // nationality, 9 username.
        task.execute(delegate.gUserDBID, em, tffirstname.getText().toString(),
                tflastname.getText().toString(), pwHash, tfanswer.getText().toString(), Integer.toString(currentQuestion),
                delegate.gUserLocation, ns, uidnew);
    }
    

    /**
     * "uidex" and "emailex" mark the username or email as taken and set the matching flag, so a
     * second submit is refused until that field is checked again. Any other reply longer than one
     * character, including the task's "error", is a generic failure. A reply of at most one
     * character counts as success.
     */
    private void processProfileResponse(String server_reply) {
    	
    	pd.dismiss();
    	if(server_reply.equalsIgnoreCase("uidex")){
            showMsgError((String) getResources().getText(R.string.usernameinuse));
            formOK = false;
            uidCheckFailed = true;
            return;
        }
    	if (server_reply.equalsIgnoreCase("emailex")){
    		showMsgError((String) getResources().getText(R.string.emailinuse));
    		formOK = false;
    		emailCheckFailed = true;
    		return;
    	}
    	if(server_reply.length() > 1){
    		showMsgError((String) getResources().getText(R.string.errornoprofile));
    		return;
    	}
    	delegate.gUserEmailAddress = tfemail1.getText().toString();
        delegate.gUserFirstName  = tffirstname.getText().toString();
        delegate.gUserLastName  = tflastname.getText().toString();
        delegate.gUserUID = tfuid.getText().toString();
        // Without a new password the stored hash is kept.
        if(passwordChanged){
            delegate.gUserPasswordHash = pwHash;
        }

        delegate.gUserAnswer    = tfanswer.getText().toString();
        delegate.gUserSecretQuestion = currentQuestion;

        // A pending country choice becomes the saved one only after the server accepted the
        // update.
        if(delegate.newUserCountry != null){
            delegate.gUserCountry = delegate.newUserCountry;
            delegate.gUserNat = delegate.newUserNat;
        }

        // Mode 0 is MODE_PRIVATE. Every value, including the question index, is stored as a
        // string. commit writes synchronously, so the data is on disk before finish.
        SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gUserUID", delegate.gUserUID);
        editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
        editor.putString("gUserFirstName", delegate.gUserFirstName);
        editor.putString("gUserLastName", delegate.gUserLastName);
        editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
        editor.putString("gUserDBID", delegate.gUserDBID);
        editor.putString("gUserSID", delegate.gUserSID);
        editor.putString("gUserSecretQuestion", Integer.toString(currentQuestion));
    	editor.putString("gUserAnswer", delegate.gUserAnswer);
        editor.putString("gUserLocation", delegate.gUserLocation);
        editor.putString("gUserNat", delegate.gUserNat);
        editor.commit();

        finish();
    }
    
    /**
     * Both overrides are empty and skip super, so the framework's default saving and restoring of
     * view state does not happen; onResume refills the fields instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }


    /**
     * Cycles through indexes 0 to 4 of delegate.secretQuestions; for example, 4 becomes 5 and then
     * wraps to 0. The answer is cleared because it belonged to the previous question.
     */
    private void changeQuestion(){
        currentQuestion ++ ;
        if(currentQuestion > 4){
            currentQuestion = currentQuestion % 5;
        }
        String newQ = delegate.secretQuestions.get(currentQuestion);
        qButton.setText(newQ);
        tfanswer.setText("");
    }

    /**
     * An address equal to the current one, ignoring case, needs no server check. Otherwise every
     * character must be in the allowed set, then an '@' must be present, and only then is the
     * address sent to the server, behind a progress dialog that processEmailCheck dismisses.
     */
    private void checkEmailAddress(){

        String str = tfemail1.getText().toString();
        String icstr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890@+-_.";
        if(str.equalsIgnoreCase(delegate.gUserEmailAddress)){
            emailCheckFailed = false; // my own, so not taken by another user
            return; // no check required
        }
        for(int n=0; n<str.length(); n++){
            char s = str.charAt(n);
            if(icstr.indexOf(s) == -1){
                formOK = false;
                emailCheckFailed = true;
                showMsgError((String) getResources().getText(R.string.invalidemail));
                return;
            }
        }
        if(str.indexOf('@') == -1){
            formOK = false;
            emailCheckFailed = true;
            showMsgError((String) getResources().getText(R.string.emailnoat));
            return;
        }
        
      pd = new ProgressDialog(this);
	  pd.setMessage((String) getResources().getText(R.string.checkemailpd));
	  pd.setIndeterminate(true);
	  pd.setCancelable(false);
	  pd.show();
	  
	  CheckEmailTask task = new CheckEmailTask();
	  task.execute(str);
    }
    
    /**
     * Posts gEmail as a form-encoded body and returns the whole reply text; any exception becomes
     * the string "error".
     */
    private class CheckEmailTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... arg0) {
			try{
		        URL url = new URL("https://app-service.example/emailexists");
		        Map<String,Object> params = new LinkedHashMap<>();
		        params.put("gEmail", arg0[0]);

		        StringBuilder postData = new StringBuilder();
		        // calling each param/value into a stringbuilder
		         for (Map.Entry<String,Object> param : params.entrySet()) {
		             if (postData.length() != 0) postData.append('&');
		             postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		             postData.append('=');
		             postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		         }
		         // send parameters to server
		         byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		         conn.setRequestMethod("POST");
		         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		         conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		         conn.setConnectTimeout(60000);
		         conn.setDoOutput(true);
		         conn.getOutputStream().write(postDataBytes);
		         // get the server response to the params sent.
		         Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		         StringBuilder sb = new StringBuilder();
		         // Reads one character at a time until the end of the stream, so the reply is not
		         // split into lines.
		         for (int c; (c = in.read()) >= 0;)
		             sb.append((char)c);
		         String response = sb.toString();
		         return response;
		    }catch(Exception e){
		        return "error";
		    }
		}
		
		protected void onPostExecute(String response) {
			processEmailCheck(response);
		}
    }
    
    /**
     * A reply longer than one character (for example "error") is shown as a server error, and the
     * flag is left as it was. A single digit is parsed: "0" means the address is free, and "1"
     * means another account uses it.
     */
    private void processEmailCheck(String response){
    	pd.dismiss();
    	if(response.length() > 1){
    		showMsgError((String) getResources().getText(R.string.servererror));
    		return;
    	}
    	if(Integer.parseInt(response) > 0){
    		showMsgError((String) getResources().getText(R.string.emailinuse));
    		formOK = false;
    		emailCheckFailed = true;
    	} else {
    		emailCheckFailed = false;
    	}
    	okButton.setEnabled(true);
    }
    
    /**
     * Sends the profile with gf=json. The password hash is included only when non-empty, so the
     * server keeps the old password otherwise.
     */
    private class UpdateProfileTask extends AsyncTask<String, Void, String> {
		
    	@Override
	    protected String doInBackground(String... arg0) {

	         try{
	        	 URL url = new URL("https://app-service.example/updateprofiledbid2");
	             Map<String,Object> params = new LinkedHashMap<>();
	             params.put("gUserDBID", arg0[0]);
                 params.put("gUserEmailAddress", arg0[1]);
                 params.put("gUserFirstName", arg0[2]);
                 params.put("gUserLastName", arg0[3]);
                 params.put("gf", "json");
                 if(arg0[4].length() > 0){
                     params.put("gUserPasswordHash", arg0[4]);
                 }
	             params.put("gUserAnswer", arg0[5]);
	        	 params.put("gUserSecretQuestion", arg0[6]);
                 params.put("gUserLocation", arg0[7]);
                 params.put("gUserNat", arg0[8]);
                 params.put("gUserUID", arg0[9]);

	             StringBuilder postData = new StringBuilder();
	        
	             // calling each param/value into a stringbuilder
	              for (Map.Entry<String,Object> param : params.entrySet()) {
	                  if (postData.length() != 0) postData.append('&');
	                  postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
	                  postData.append('=');
	                  postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
	              }
	              // send parameters to server
	              byte[] postDataBytes = postData.toString().getBytes("UTF-8");
	              HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	              conn.setRequestMethod("POST");
	              conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	              conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
	              conn.setConnectTimeout(60 * 1000);
	              conn.setDoOutput(true);
	              conn.getOutputStream().write(postDataBytes);
	              // get the server response to the params sent.
	              Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	              StringBuilder sb = new StringBuilder();
	              for (int c; (c = in.read()) >= 0;)
	                  sb.append((char)c);
	              String response = sb.toString();
	              return response;
	         } catch(Exception e){
	             return "error";
	         }
	     }
	     protected void onPostExecute(String response) {
	         processProfileResponse(response);
	     }
	}
    
    /**
     * Acts only when a field loses focus and is not empty, so skipping a blank field does not show
     * errors. The check is chosen by comparing the view with each field.
     */
    protected class CheckInput implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                return;
            }
            EditText et = (EditText) v;
            if(et.getText().toString().length() == 0){
                return;
            }

            if(v == tfemail1){
                checkEmailAddress();
            }

            if(v == tfpw2){
                comparePasswords();
            }

            if(v == tfuid){
                checkUID();
            }

        }
    }
    
    /**
     * Clears formOK on a mismatch but never sets it true, so callers must set it first. Two empty
     * fields count as equal.
     */
    private void comparePasswords(){
    	String pw1 = tfpw1.getText().toString();
    	String pw2 = tfpw2.getText().toString();
    	if(!pw1.equals(pw2)){
    		showMsgError((String) getResources().getText(R.string.pwnotidentical));
    		formOK = false;
    	}

        okButton.setEnabled(true);
    }

    /**
     * Shows a light alert with the message and app icon and closes it by itself after 2000 ms
     * through a Handler on the calling thread.
     */
    private void showMsg(String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder( this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);

    }

    /**
     * Puts the message in the title of a dark alert and dismisses it automatically after 2000 ms.
     */
    private void showMsgError(String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);

    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. On success, the account
     * id is stored in gUserGoogleID and sent to the server.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            delegate.out2(account.getId());
            delegate.gUserGoogleID = account.getId();
            registerGoogleID(delegate.gUserGoogleID);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("grnd", "signInResult:failed code=" + e.getStatusCode());
            showMsgError(e.getLocalizedMessage());
        }
    }

    /**
     * Sends the user's database id and the Google id to the server in the background;
     * processGoogleRegisterResponse handles the reply.
     */
    public void registerGoogleID(String googleID) {
        RegisterGoogleIDTask task = new RegisterGoogleIDTask();
        task.execute(delegate.gUserDBID, googleID);
    }

    /**
     * Posts gUserDBID, remoteID and provider "g" as a form body; any exception returns "error".
     */
    private class RegisterGoogleIDTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL url = new URL("https://app-service.example/registerremoteid");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", strings[0]);
                params.put("remoteID", strings[1]);
                params.put("provider", "g");

                StringBuilder postData = new StringBuilder();

                // calling each param/value into a stringbuilder
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // send parameters to server
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                // get the server response to the params sent.
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;

            } catch (Exception e) {

                return "error";
            }
        }


        protected void onPostExecute(String response) {
            processGoogleRegisterResponse(response);
        }
    }

    /**
     * Any reply containing "error" is a server error. Otherwise the reply is read as an integer: a
     * negative value is shown as an error, a positive value hides the sign-in button and sets
     * connectedToGoogle, and zero changes nothing.
     */
    private void processGoogleRegisterResponse(String response){
        delegate.out2("Server response: " + response);
        if(response.contains("error")){
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        int i = Integer.parseInt(response);
        if(i < 0){
            showMsgError((String) getResources().getText(R.string.servererror));
        } else if(i > 0) {
            googleButton.setVisibility(SignInButton.GONE);
            tvGoogleConnect.setText((String) getResources().getText(R.string.alreadyconnected));
            delegate.connectedToGoogle = true;
        }

    }

    /**
     * Works on the trimmed name, and an unchanged name (ignoring case) skips the checks.
     * Characters are tested before length, so "a!" reports invalid characters while "ab" reports
     * the three-character minimum. A valid new name is sent to the server, behind a progress
     * dialog that processUIDCheck dismisses.
     */
    private void checkUID(){
        String str = tfuid.getText().toString().trim();
        String icstr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        if(str.equalsIgnoreCase(delegate.gUserUID)){
            uidCheckFailed = false; // my own, so not taken by another user
            return; // no check required
        }
        for(int n=0; n<str.length(); n++){
            char s = str.charAt(n);
            if(icstr.indexOf(s) == -1){
                formOK = false;
                uidCheckFailed = true;
                showMsgError((String) getResources().getText(R.string.usernamecontain));
                return;
            }
        }
        if(str.length() < 3){
            formOK = false;
            uidCheckFailed = true;
            showMsgError((String) getResources().getText(R.string.username3chars));
            return;
        }
        pd = new ProgressDialog(this);
        pd.setMessage((String) getResources().getText(R.string.checkuidpd));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        CheckUIDTask task = new CheckUIDTask();
        task.execute(str);
    }

    /**
     * Posts gUid as a form body and returns the whole reply text, or "error" on any exception.
     */
    private class CheckUIDTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... arg0) {
            try{
                URL url = new URL("http://app-service.example/profileexists");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUid", arg0[0]);

                StringBuilder postData = new StringBuilder();
                // calling each param/value into a stringbuilder
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // send parameters to server
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                // get the server response to the params sent.
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();
                return response;
            }catch(Exception e){
                return "error";
            }
        }

        protected void onPostExecute(String response) {
            processUIDCheck(response);
        }
    }

    /**
     * Follows the same rules as processEmailCheck: a reply longer than one character is a server
     * error, and a single digit above zero means the name is taken. Unlike the email check, it
     * does not change okButton.
     */
    private void processUIDCheck(String response){
        pd.dismiss();
        if(response.length() > 1){
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        if(Integer.parseInt(response) > 0){
            showMsgError((String) getResources().getText(R.string.usernameinuse));
            formOK = false;
            uidCheckFailed = true;
        } else {
            uidCheckFailed = false;
        }


    }
    
			
}
