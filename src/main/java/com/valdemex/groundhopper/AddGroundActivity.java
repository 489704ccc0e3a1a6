/*
 * Collects a new stadium's details and submits them to a server for approval. Country, position,
 * address and description live on the shared GroundhopperApplication object, so the picker, map
 * and description screens opened from here can fill them in. onResume reads those values back into
 * the form and enables buttons as each piece becomes available. The OK button runs validate, then
 * uploadGround starts UploadGroundTask, which posts the form as URL-encoded fields and hands the
 * reply text to processResponse. A reply of "ok" clears the form and the shared fields; "dup",
 * "max" or anything else shows an error and re-enables OK.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddGroundActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private ProgressDialog pd;
    /**
     * Minimum description length, used by both validate and the description button colour in
     * onResume, so a description of 9 characters blocks submission and leaves the button red.
     */
    private int minLength=10;

    Geocoder geoCoder;

    TextView titleText,tvLatLong;
    EditText etAddress,etName,etCapacity,etEmail;
    ImageView flag;
    Button okButton,mapButton,addressButton,countryButton,descButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.addground);

        delegate = (GroundhopperApplication) getApplicationContext();

        // finish() does not end this method, so it returns right after and the view setup below
        // does not run; onResume repeats the initiated check before using the application state.
        if (delegate == null || !delegate.initiated) {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
            finish();
            return;
        }


        okButton=(Button) findViewById(R.id.okbutton);
        mapButton=(Button) findViewById(R.id.mapbutton);
        descButton=(Button) findViewById(R.id.descbutton);
        countryButton=(Button) findViewById(R.id.countrybutton);
        addressButton=(Button) findViewById(R.id.addressbutton);
        etAddress=(EditText) findViewById(R.id.etaddress);
        etName=(EditText) findViewById(R.id.etname);
        etEmail=(EditText) findViewById(R.id.etemail);
        etCapacity=(EditText) findViewById(R.id.etcapacity);
        etAddress.setOnFocusChangeListener(new CheckInput());
        etName.setOnFocusChangeListener(new CheckInput());
        etEmail.setOnFocusChangeListener(new CheckInput());
        etCapacity.setOnFocusChangeListener(new CheckInput());

        titleText=(TextView) findViewById(R.id.titleText);
        flag=(ImageView) findViewById(R.id.flag);
        tvLatLong=(TextView) findViewById(R.id.latlong);
        geoCoder = new Geocoder(this);
        // At first only the country can be picked; onResume enables map, address and OK once the
        // shared state holds a country, an address and a confirmed position.
        okButton.setEnabled(false);
        mapButton.setEnabled(false);
        addressButton.setEnabled(false);
        countryButton.setEnabled(true);


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // A failed check shows one generic message and does not say which field is
                // missing.
                if (!validate())
                {
                    showMsgError((String) getResources().getText(R.string.unspec));
                     return;
                }
                uploadGround();
            }

        });
        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AddGroundActivity.this, NationalTeamPickerActivity.class);
                intent.putExtra("AG", 1);
                startActivity(intent);
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AddGroundActivity.this, PositionMapActivity.class);
                intent.putExtra("AG", 1);
                startActivity(intent);

            }
        });
        addressButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String addressString = etAddress.getText().toString();
                // An empty address does nothing, so no geocoding request is made.
                if (addressString.length() == 0) {
                    return;
                }
                // The address is stored before geocoding so that onResume shows it again even if
                // the lookup fails.
                delegate.newGroundAddress = addressString;
                try {
                    // Asks for at most one match and runs on the UI thread. An empty result list
                    // makes get(0) throw, and the catch below turns that into an error dialog with
                    // the exception's message.
                    List<Address> address = geoCoder.getFromLocationName(addressString, 1);
                    if (address == null) {
                        return;
                    }
                    Address location = address.get(0);
                    // Builds the shared position from the first match, then opens the map screen
                    // with it.
                    delegate.newGroundLocation = new Location("foo");
                    delegate.newGroundLocation.setLatitude(location.getLatitude());
                    delegate.newGroundLocation.setLongitude(location.getLongitude());
                    delegate.out2("Address: " + delegate.newGroundLocation.getLatitude() + "," + delegate.newGroundLocation.getLongitude());
                    Intent intent = new Intent(AddGroundActivity.this, PositionMapActivity.class);
                    intent.putExtra("AG", 1);
                    startActivity(intent);
                } catch (Exception e) {
                    showMsgError(e.getLocalizedMessage());
                }

            }
        });
        descButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(AddGroundActivity.this, AddGroundDescriptionActivity.class);
                startActivity(intent);

            }

        });

    }

    public void onResume() {
        super.onResume();

        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        } else {
            this.overridePendingTransition(0, 0);
        }

        // Masks uiMode down to the night bits; dark system bar icons are requested whenever night
        // mode is not on.
        int nightModeFlags =getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final boolean isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        final boolean isBright = !isDarkMode;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), isBright,this);


        {
            // Hides any keyboard still open for the focused field when returning from another
            // screen.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }

        if (delegate.addGroundSelectedCountry != null) {
            // The flag drawable is found by reflection from "c" plus the country id, for example
            // id "44" gives R.drawable.c44; if no such field exists the lookup throws,
            // imageResource stays -1 and the flag is left unchanged.
            String imageURIString = "c" + delegate.addGroundSelectedCountry.dbID;
            int imageResource = -1;
            try {
                imageResource = R.drawable.class.getField(imageURIString).getInt(null);
            } catch (Exception e) {
            }
            if (imageResource > -1) {
                flag.setImageResource(imageResource);
            }
            // The map button is enabled only once a country is chosen.
            mapButton.setEnabled(true);
        }

        // newGroundAddress must not be null here; processResponse resets it to "" rather than
        // null.
        if (delegate.newGroundAddress.length() > 0) {
            addressButton.setEnabled(true);
            etAddress.setText(delegate.newGroundAddress);
        } else {
            addressButton.setEnabled(false);
        }
        if (delegate.gUserEmailAddress.length() > 1) {
            etEmail.setText(delegate.gUserEmailAddress);
        }
        String latlong = (String) getResources().getText(R.string.locnotset);
        // OK becomes enabled only after a position is confirmed, shown in green with its
        // coordinates; otherwise the label is red with the "not set" text.
        if (delegate.addedGroundPositionOK) {
            okButton.setEnabled(true);
            latlong=(delegate.newGroundLocation.getLatitude() + " , " + delegate.newGroundLocation.getLongitude());
            tvLatLong.setBackgroundColor(Color.parseColor("#006400"));

        }
        else
            tvLatLong.setBackgroundColor(Color.RED);
        tvLatLong.setText(latlong);
        titleText.setText((String) getResources().getText(R.string.addground));
        if (delegate.addedgrounddescription.length() < minLength) {
            descButton.setTextColor(Color.RED);
        }
        else
            descButton.setTextColor(Color.parseColor("#006496"));

    }



    /**
     * Both bodies are empty and skip the superclass, so no view state is saved; address, email,
     * position and description are rebuilt from the application object in onResume.
     */
    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    private void showMsg(String msg) {
        // The dialog closes itself after 2000 ms through a Handler posted on the UI thread;
        // showMsgError below works the same way with the alert icon.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, 5);
        alertDialog.setTitle("").setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        //hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {

            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    private void showMsgError(String msg) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, 2);
        alertDialog.setTitle("").setMessage(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        //hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {

            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Checks country, confirmed position, name, address and description length in that order and
     * stops at the first gap. On success it trims the name in the field, so uploadGround, which
     * reads etName afterwards, sends the trimmed text.
     */
    private Boolean validate() {

        if (delegate.addGroundSelectedCountry == null)
            return false;


        if (delegate.addedGroundPositionOK == false)
            return false;

        String nam = etName.getText().toString();
        if (nam.length() == 0)
            return false;

        String add = etAddress.getText().toString();
        if (add.length() == 0)
            return false;

        if (delegate.addedgrounddescription.length() < minLength)
            return false;

        etName.setText(delegate.trimws(nam));
        return true;


    }

    private void uploadGround() {

        // The dialog can be cancelled by the user, but that does not stop the running upload.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();


        Location loc = delegate.newGroundLocation;
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();

        AddGroundActivity.UploadGroundTask task = new AddGroundActivity.UploadGroundTask();

        // OK stays disabled while the request is in flight; processResponse re-enables it on every
        // failure reply.
        okButton.setEnabled(false);

        // Argument order must match the indexes read in doInBackground: user id, lat, long, name,
        // address, capacity, email, country id, description. Coordinates become plain decimal
        // strings, e.g. 51.5 gives "51.5".
        task.execute(delegate.gUserDBID, ""+lat,""+lon,
                etName.getText().toString(),
                etAddress.getText().toString(),
                etCapacity.getText().toString(),
                etEmail.getText().toString(),
                delegate.addGroundSelectedCountry.dbID,
                delegate.addedgrounddescription);

    }

    private class UploadGroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... dbstrings) {

            try {


                URL url = new URL("https://backend.example/addusergroundfromappwithdesc");


                // A LinkedHashMap keeps insertion order, so the fields appear in the body in this
                // order, e.g. a name of "Old Ground" is encoded as name=Old+Ground.
                Map<String, String> param = new LinkedHashMap<String, String>();
                param.put("gUserDBID", dbstrings[0]);
                param.put("lat", dbstrings[1]);
                param.put("long", dbstrings[2]);
                param.put("name", dbstrings[3]);
                param.put("address", dbstrings[4]);
                param.put("cap", dbstrings[5]);
                param.put("email", dbstrings[6]);
                param.put("cid", dbstrings[7]);
                param.put("desc", dbstrings[8]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // Content-Length is the UTF-8 byte count, which differs from the character count
                // when the text has non-ASCII characters.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                // Get the server response


                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until end of stream and returns the whole body
                // unchanged, so a reply such as "ok" followed by a newline would not match in
                // processResponse and would count as a server error.
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();

                //output is
                //ok, dup, max, error
                return   response;


            } catch (Exception e) { delegate.out2(e.toString()); }

            // Any exception is logged and turned into "error", which processResponse handles as a
            // generic server error.
            return "error";


        }

        @Override
        protected void onPostExecute(String result) {
            processResponse(result);
        }
    }

    private void processResponse(String s) {

        // If the activity is closing, the result is dropped and the progress dialog is left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pd.dismiss();


        if (s.equalsIgnoreCase("dup")) {
            showMsgError((String) getResources().getText(R.string.dupreq));
            okButton.setEnabled(true);
            return;
        }

        if (s.equalsIgnoreCase("max")) {
            showMsgError((String) getResources().getText(R.string.maxreq));
            okButton.setEnabled(true);
            return;
        }

        if (!s.equalsIgnoreCase("ok")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            okButton.setEnabled(true);
            return;
        }
        //ok
        String gsave = (String) getResources().getText(R.string.thanks);
        // The email notice is added only when the email field has more than one character, the
        // same threshold onResume uses.
        if (etEmail.getText().toString().length() > 1) {
            gsave += "\n\n" + getResources().getText(R.string.emailnotif);
        }


        showMsg(gsave);
        etName.setText("");
        etAddress.setText("");
        etCapacity.setText("");
        // Clears the shared state so the next ground starts empty. Country and email are kept, so
        // a following submission from the same country needs no new pick.
        delegate.newGroundLocation = null;
        delegate.addedGroundPositionOK=false;
        tvLatLong.setBackgroundColor(Color.RED);
        tvLatLong.setText((String) getResources().getText(R.string.locnotset));
        delegate.newGroundAddress = "";
        delegate.addedgrounddescription="";
        okButton.setEnabled(false);


    }

    protected class CheckInput implements View.OnFocusChangeListener {


        public void onFocusChange(View v, boolean hasFocus) {


            // Acts only when a field loses focus: the keyboard is hidden, and for the address
            // field the address button follows whether it has text.
            if (hasFocus)
                return;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            if (v == etAddress) {
                if (etAddress.getText().toString().length() > 0) {
                    addressButton.setEnabled(true);
                }
                else {
                    addressButton.setEnabled(false);
                }

            }

        }
    }


}
