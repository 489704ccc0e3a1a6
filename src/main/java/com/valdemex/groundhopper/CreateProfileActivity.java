/*
 * Collects a new user's profile details, checks them on the device, registers them with a remote
 * service, and then stores the account locally. Tapping OK runs createProfile. It validates the
 * fields in a fixed order and shows the first failure in a dialog that closes itself. If all
 * checks pass, it hashes the password into pwHash and starts CreateProfileTask. The task posts a
 * form-encoded request off the main thread and hands the raw reply to processProfileResponse on
 * the main thread. That method maps known replies to messages or, on success, copies the fields
 * into the shared GroundhopperApplication object and SharedPreferences and closes the screen.
 * currentQuestion carries the chosen secret question index from the dropdown to both the request
 * and the stored profile.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CreateProfileActivity extends AppCompatActivity {

    /**
     * Application-wide object that supplies the question list, the hashing helper and the user
     * fields this screen fills in on success.
     */
    GroundhopperApplication delegate;

    Button okButton;
    Button cancelButton;
    TextInputLayout ddQuestion;
    AutoCompleteTextView ddList;
    TextInputLayout tfuid;
    TextInputLayout tfFirstName;
    TextInputLayout tfLastName;
    TextView headerText;
    TextInputLayout tfEmail;
    TextInputLayout tfAnswer;
    TextInputLayout tfPW1;
    TextInputLayout tfPW2;
    TextView tvHeader;
    ProgressBar pb;
    TextView tvGoogleConnect;
    /**
     * SHA-1 hash of the password from the last submission, kept so processProfileResponse can
     * store it, since the task's reply does not carry it.
     */
    String pwHash;
    /**
     * Index into delegate.secretQuestions; it stays 0 until the user picks an item, so an
     * untouched dropdown submits the first question.
     */
    int currentQuestion = 0;
    private final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Allowed user name characters are ASCII letters and digits only, checked by checkUID.
     */
    private final String CHARACTERS_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    /**
     * Allowed email characters, checked by checkEmailAddress; anything else, such as a space,
     * fails the check.
     */
    private final String EMAIL_CHARACTERS= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890@+-_.";
    private Dialog mDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so both calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.createprofile2);

        delegate = (GroundhopperApplication) getApplicationContext();
        getApplication().setTheme(R.style.Theme_Notheme);

        pb = (ProgressBar) findViewById(R.id.pbar);

        tvHeader = (TextView) findViewById(R.id.titleText);

        okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                createProfile();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        tfuid = (TextInputLayout) findViewById(R.id.tfuid);
        tfFirstName = (TextInputLayout) findViewById(R.id.tffirstname);
        tfLastName = (TextInputLayout) findViewById(R.id.tflastname);
        tfEmail = (TextInputLayout) findViewById(R.id.tfemail);
        tfPW1 = (TextInputLayout) findViewById(R.id.tfpw1);
        tfPW2 = (TextInputLayout) findViewById(R.id.tfpw2);

        ddQuestion = (TextInputLayout) findViewById(R.id.ddquestion);
        ddList = (AutoCompleteTextView) findViewById(R.id.ddlist);

        // The dropdown shows the same list the click handler indexes, so a clicked position maps
        // directly to an entry in delegate.secretQuestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,delegate.secretQuestions);
        ddList.setAdapter(adapter);

        ddList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
                String selectedQuestion = delegate.secretQuestions.get(position);
                currentQuestion = position;
                // Choosing the question already saved in gUserSecretQuestion restores the saved
                // answer, and any other choice clears the answer field. tfAnswer is assigned
                // further down, which works because this listener only runs on a later user tap.
                if (position != delegate.gUserSecretQuestion)
                    tfAnswer.getEditText().setText("");
                else
                    tfAnswer.getEditText().setText(delegate.gUserAnswer);

            }
        });

        tfAnswer = (TextInputLayout) findViewById(R.id.tfanswer);
    }

    /**
     * Overridden with empty bodies and without calling super, so the framework's automatic saving
     * and restoring of view state is skipped for this screen.
     */
    protected void onRestoreInstanceState(Bundle state) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress bar left over from an earlier submission when the screen comes back.
        pb.setVisibility(View.INVISIBLE);

        tvHeader.setText((String) getResources().getText(R.string.createuserprofile));
        cancelButton.setText((String) getResources().getText(R.string.cancel));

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

    }

    @Override
    public void onConfigurationChanged( Configuration theConfig ) {
        // This lock the screen to portrait
        super.onConfigurationChanged(theConfig);
        // Requested after super, so every configuration change pins the screen to portrait again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void createProfile() {

        String email, uid, firstName, lastName, answer, password, password2;
        email = tfEmail.getEditText().getText().toString().toLowerCase();
        tfEmail.getEditText().setText(email);
        uid = tfuid.getEditText().getText().toString();
        firstName = tfFirstName.getEditText().getText().toString();
        lastName = tfLastName.getEditText().getText().toString();
        answer = tfAnswer.getEditText().getText().toString();
        password = tfPW1.getEditText().getText().toString();
        password2 = tfPW2.getEditText().getText().toString();

        // Checks run in this order and stop at the first failure, so only one error dialog shows:
        // passwords, empty email, user name, first name, last name, answer, then the user name and
        // email character rules.
        if (!comparePasswords())
            return;

        if (email.length() == 0) {
            showMsgError((String) getResources().getText(R.string.enteremail));
            return;
        }
        if (uid.length() == 0) {
            showMsgError((String) getResources().getText(R.string.enterusername));
            return;
        }
        if (firstName.length() == 0) {
            showMsgError((String) getResources().getText(R.string.enterfirstname));
            return;
        }
        if (lastName.length() == 0) {
            showMsgError((String) getResources().getText(R.string.enterlastname));
            return;
        }
        if (answer.length() == 0) {
            showMsgError((String) getResources().getText(R.string.mustanswer));
            return;
        }
        // checkUID and checkEmailAddress show their own messages, so this method only has to
        // return when they give false.
        if (!checkUID(uid))
            return;

        if (!checkEmailAddress(email))
            return;

        String hashedpw = delegate.sha1(password);

        // An empty hash is treated as the device lacking SHA-1, and the submission stops before
        // anything is sent.
        if (hashedpw.length() == 0) {
            // sha1 not supported on this device
            showMsgError("SHA1 not supported on this device. Futbology won't work!");
            return;

        }
        pwHash = hashedpw;
        // The progress bar stays visible until processProfileResponse hides it.
        pb.setVisibility(View.VISIBLE);

        CreateProfileTask cpt = new CreateProfileTask();
        // The argument order must match the params indexes read in doInBackground: 0 user name, 1
        // email, 2 first name, 3 last name, 4 hash, 5 answer, 6 question index as text.
        cpt.execute(uid,email,firstName, lastName, hashedpw, answer, Integer.toString(currentQuestion));
        return;

    }

    /**
     * Interprets the server reply. Any reply containing "error" (including the task's own failure
     * marker) or longer than 70 characters gets the generic failure message, and so does any other
     * reply that is not "uidex", "emailex" or exactly two '|'-separated parts. "uidex" and
     * "emailex" match case-insensitively and report a taken user name or email.
     */
    private void processProfileResponse(String a) {

        // The task may finish after the user cancelled or the activity was destroyed; in that case
        // the reply is dropped and no view or dialog is touched.
        if (!isFinishing() && !isDestroyed()) {
            pb.setVisibility(View.INVISIBLE);

            if (a.contains("error")) {
                // some other error
                showMsgError((String) getResources().getText(R.string.errornoprofile));
                return;
            }
            if (a.length() > 70) {
                // some other error
                showMsgError((String) getResources().getText(R.string.errornoprofile));
                return;
            }

            if (a.equalsIgnoreCase("uidex")) {
                // uid already in use
                showMsgError((String) getResources().getText(R.string.usernameinuse));
                return;
            }

            if (a.equalsIgnoreCase("emailex")) {

                // email already in use
                showMsgError((String) getResources().getText(R.string.emailinuse));
                return;
            }
            // split up a
            String[] parts = a.split("\\|");
            // A success reply holds the database id, then the session id; for example, "123|abc"
            // gives dbid "123" and sid "abc". An empty reply splits into one part and is rejected
            // here.
            if (parts.length != 2) {
                // some other error
                showMsgError((String) getResources().getText(R.string.errornoprofile));
                return;
            }
            String dbid = parts[0];
            String sid = parts[1];

            // if we made it until here everything is good.
            delegate.gUserUID = tfuid.getEditText().getText().toString();
            delegate.gUserEmailAddress = tfEmail.getEditText().getText().toString();
            delegate.gUserFirstName = tfFirstName.getEditText().getText().toString();
            delegate.gUserLastName = tfLastName.getEditText().getText().toString();
            // The hash comes from pwHash because the field holds the plain password; the other
            // values are read back from the input fields at reply time, not from the submitted
            // copies.
            delegate.gUserPasswordHash = pwHash;
            delegate.gUserAnswer = tfAnswer.getEditText().getText().toString();

            delegate.gUserDBID = dbid;
            delegate.gUserSID = sid;
            delegate.gUserSecretQuestion = currentQuestion;
            delegate.showOnboarding = true;

            Date dateNow = new Date();
            String dateCreatedDBString = delegate.dateAsDBString(dateNow);
            delegate.dateCreated = dateCreatedDBString;

            // Save the new profile in the local datastore
            SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
            // These keys are where the profile is stored, with the question index saved as text;
            // commit writes synchronously before the screen closes.
            SharedPreferences.Editor editor = settings.edit();
            // Save all variables to local datastore
            editor.putString("gUserUID", delegate.gUserUID);
            editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
            editor.putString("gUserFirstName", delegate.gUserFirstName);
            editor.putString("gUserLastName", delegate.gUserLastName);
            editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
            editor.putString("gUserDBID", delegate.gUserDBID);
            editor.putString("gUserSID", delegate.gUserSID);
            editor.putString("gUserSecretQuestion", Integer.toString(currentQuestion));
            editor.putString("gUserAnswer", delegate.gUserAnswer);
            editor.putString("dateCreated", dateCreatedDBString);

            editor.commit();
            // These flags tell the rest of the app that a freshly registered user is now logged
            // in, before finish returns control.
            delegate.userLoggedIn = true;
            delegate.brandNewUser = true;
            delegate.setReturnedFromLogin(true);
            finish();
            // activity finishes here
        }

    }

    private Boolean checkEmailAddress(String emailAddress) {
        // check that email address is ok...
        char a;
        for (int i = 0; i < emailAddress.length(); i++) {
            a = emailAddress.charAt(i);
            if (EMAIL_CHARACTERS.indexOf(a) == -1) {
                // one of the characters in emailaddress is not allowed.
                showMsgError((String) getResources().getText(R.string.invalidemail));
                return false;
            }
        }
        if (emailAddress.indexOf('@') == -1) {
            showMsgError((String) getResources().getText(R.string.emailnoat));
            return false;
        }

        return true;

    }

    /**
     * The character check runs before the length check, so "a!" reports the bad character rather
     * than the short length, while "ab" passes the loop and then fails the 3-character minimum. An
     * empty name never arrives here, because createProfile rejects it first.
     */
    private Boolean checkUID(String uid) {
        // check for <@-, . , () and so
        char a;
        for (int i = 0; i < uid.length(); i++) {
            a = uid.charAt(i);
            if (CHARACTERS_NUMBERS.indexOf(a) == -1) {
                // one of the characters in username is not allowed
                showMsgError((String) getResources().getText(R.string.usernamecontain));
                return false;
            }
        }
        if (uid.length() < 3) {
            showMsgError((String) getResources().getText(R.string.username3chars));
            return false;
        }
        return true;
    }

    /**
     * Reads both password fields directly; if either is empty it shows the enter-password message,
     * and the comparison is exact and case-sensitive.
     */
    private Boolean comparePasswords() {
        String a = tfPW1.getEditText().getText().toString();
        String b = tfPW2.getEditText().getText().toString();

        if (a.length() == 0 || b.length() == 0) {
            showMsgError((String) getResources().getText(R.string.enterpw));
            return false;
        }

        if (!a.equals(b)) {
            showMsgError((String) getResources().getText(R.string.pwnotidentical));
            return false;
        }

        // All is fine
        return true;
    }

    /**
     * Shows the text as the body of a light-themed dialog with an empty title, dismissed
     * automatically after 2000 ms.
     */
    private void showMsg(String msgString) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(msgString).setIcon(com.valdemex.groundhopper.R.drawable.mygroundsround64);

        final AlertDialog d = builder.create();

        d.show();

        // hide dialog after 2 seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                d.dismiss();
            }
        };
        // The Handler is created on the main thread, so the delayed dismiss also runs there, 2000
        // ms after the dialog appears.
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Error variant: dark theme, with the message shown as the title next to an alert icon, also
     * dismissed automatically after 2000 ms.
     */
    private void showMsgError(String msgString) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msgString).setIcon(com.valdemex.groundhopper.R.drawable.alert);

        final AlertDialog d = builder.create();

        d.show();

        // hide dialog after 2 seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                d.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Runs the network request on a background thread; onPostExecute then calls
     * processProfileResponse on the main thread with either the body text or "error".
     */
    private class CreateProfileTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            String response = "";
            try {
                URL url = new URL("https://profile-service.example/adduser2");
                // Post parameters, keys must be same as in server side
                Map<String,String> postParameters = new LinkedHashMap<String,String>();
                // LinkedHashMap keeps insertion order, so the request body lists the fields in the
                // order they are put here.
                postParameters.put("gUserUid", params[0]);
                postParameters.put("gUserEmailAddress", params[1]);
                postParameters.put("gUserFirstName", params[2]);
                postParameters.put("gUserLastName", params[3]);
                postParameters.put("gUserPasswordHash", params[4]);
                postParameters.put("gUserAnswer", params[5]);
                postParameters.put("gUserSecretQuestion", params[6]);

                StringBuilder stringBuilder = new StringBuilder();
                Set<Map.Entry<String,String>> entrySet = postParameters.entrySet();
                String value;
                for (Map.Entry<String,String> entry : entrySet) {
                    // '&' goes only between pairs, so the body reads like
                    // "gUserUid=bob&gUserEmailAddress=bob%40x.org&...", with each key and value
                    // URL-encoded as UTF-8.
                    if (stringBuilder.length() != 0) {
                        stringBuilder.append('&');
                    }
                    stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    stringBuilder.append('=');
                    value = String.valueOf(entry.getValue());
                    stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                }

                byte[] bytes = stringBuilder.toString().getBytes("UTF-8");



                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                connection.setRequestProperty("User-Agent",delegate.UAString);

                // Only the connect step is limited, to 60 seconds.
                connection.setConnectTimeout(60000);

                connection.setDoOutput(true);
                connection.getOutputStream().write(bytes);

                Reader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                // Reads the reply one character at a time until the end of the stream, so the
                // whole body, line breaks included, is returned.
                for (int c; (c = reader.read()) >= 0;)
                    builder.append((char)c);

                response = builder.toString();



            } catch (Exception ex) {
                // Any failure becomes "error", such as a network error or a non-success HTTP
                // status that makes getInputStream throw, and processProfileResponse reports it as
                // a generic failure.
                response = "error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String a) {
            processProfileResponse(a);
        }

    }
}
