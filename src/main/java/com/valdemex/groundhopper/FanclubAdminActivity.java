/*
 * Lets a signed-in user view the fanclubs they belong to and join another one with a six-character
 * invitation code. The list is read straight from shared state on the application object
 * (`delegate.myFanclubs`), which this screen and other screens read and update. That list is
 * downloaded once, when the user is a member and `fanclubsDownloaded` is still false. Joining
 * takes three steps in order: `checkCode` asks the backend about the code, `joinAlert` asks the
 * user to confirm, and `sendCode` submits the code and appends the returned fanclub. Each network
 * call runs in an `AsyncTask` whose `onPostExecute` passes the raw reply to a `process...` method
 * on the UI thread.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Fanclub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for fanclub membership: it shows the current fanclubs and takes invitation codes. It
 * keeps no list of its own, so every read and write goes through `delegate`.
 */
public class FanclubAdminActivity extends AppCompatActivity {

    /**
     * The application object, cast from the application context; it carries the user and session
     * ids, the fanclub list and its download flags, and the club lookups.
     */
    public GroundhopperApplication delegate;
    private ProgressBar pb;
    private Button okButton, regButton;
    private ListView fcList;
    /**
     * Adapter over `delegate.myFanclubs`; call `notifyDataSetChanged` on it after any change to
     * that list so the rows match.
     */
    private MyAdapter mAdapter;
    private EditText etCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, otherwise Android throws;
        // both requests therefore come before the layout is set.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.delegate = (GroundhopperApplication) this.getApplicationContext();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fanclubadmin);
        this.pb = (ProgressBar) this.findViewById(R.id.pbar);
        this.okButton = (Button) this.findViewById(R.id.okbutton);
        this.regButton = (Button) this.findViewById(R.id.regbutton);
        this.fcList = (ListView) this.findViewById(R.id.fclist);
        this.etCode = (EditText) this.findViewById(R.id.etcode);

        this.mAdapter = new MyAdapter();
        this.fcList.setAdapter(mAdapter);
        // Hides the soft keyboard, then starts the code check with whatever text is in the field;
        // the text watcher below only enables this button at exactly six characters.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(FanclubAdminActivity.this);
                String code = etCode.getText().toString();
                checkCode(code);
            }
        });
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current language is appended as the raw query string, and the page opens in
                // `WikipediaActivity` under the extra key "CR".
                String crUrl = "https://backend.example/createfanclub?"+delegate.language;
                Intent intent = new Intent(FanclubAdminActivity.this, WikipediaActivity.class);
                intent.putExtra("CR", crUrl);
                startActivity(intent);
            }
        });

        this.fcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position indexes `delegate.myFanclubs` directly, because the adapter's
                // count and rows come from that same list. The chosen fanclub is handed to
                // `FanclubActivity` through `delegate.selectedFanclub`, not through the intent.
                Fanclub selFanclub = delegate.myFanclubs.get(position);
                delegate.selectedFanclub = selFanclub;
                Intent intent = new Intent(FanclubAdminActivity.this, FanclubActivity.class);
                startActivity(intent);
            }
        });
        this.etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String code = etCode.getText().toString();
                // Only a length of exactly six enables the button: for example, "AB12C" (five
                // characters) greys it out and disables it, while "AB12CD" turns it green and
                // enables it.
                if (code.length() != 6) {
                    okButton.setBackgroundColor(Color.LTGRAY);
                    okButton.setEnabled(false);
                } else {
                    okButton.setBackground(getResources().getDrawable(R.drawable.buttongreen));
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration inConfig) {
        super.onConfigurationChanged(inConfig);
        // Every configuration change resets the requested orientation to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        // Reapplies the user's chosen language before `super.onResume` when it differs from the
        // device locale, so resource strings load in that language.
        if (this.delegate != null) {
            String deviceLocale = getResources().getConfiguration().locale.toString();
            if (this.delegate.languageSelected && !this.delegate.language.equalsIgnoreCase(deviceLocale)) {
                this.delegate.updateResources(this.delegate.language);
                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(this.delegate.language);
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }
        super.onResume();
        this.pb.setVisibility(View.GONE);
        // Without an initiated application state, the screen sends the user to
        // `UserDrawerActivity` and closes itself instead of showing data.
        if (delegate == null || !delegate.initiated) {
            Intent mIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(mIntent);
            this.finish();
        } else {
            // In night mode, `false` is passed to `updateSystemBarIcons`; outside night mode,
            // `true` is passed.
            boolean isNM = (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNM, this);
            // Clearing the field also fires `onTextChanged` with length zero, which greys out the
            // button. The explicit disable below covers the button state either way.
            this.etCode.setText("",null);
            this.okButton.setEnabled(false);
            mAdapter.notifyDataSetChanged();

            // Members download their list once; after a successful parse, or after joining, the
            // flag stops later resumes from fetching again.
            if (this.delegate.isFanclubMember && !this.delegate.fanclubsDownloaded) {
                this.getFanclubs();
            }
        }
    }
    /**
     * Shows the progress bar and starts the list download, with the user id at index 0 and the
     * session id at index 1, as `GetFanclubsTask` expects.
     */
    private void getFanclubs() {
        this.pb.setVisibility(View.VISIBLE);
        String userDbID = this.delegate.gUserDBID;
        String userSID = this.delegate.gUserSID;
        GetFanclubsTask mTASK = new GetFanclubsTask();
        String[] params = new String[2];
        params[0] = userDbID;
        params[1] = userSID;
        mTASK.execute(params);
    }
    /**
     * Downloads the user's fanclubs as one delimited text reply; on any exception it returns
     * "error" instead of throwing.
     */
    private class GetFanclubsTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String...params) {
            try {
                //POST
                URL url = new URL("https://backend.example/getfanclubsforuserext");
                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);

                StringBuilder postData = new StringBuilder();
                // Builds a form-encoded body in insertion order (hence the `LinkedHashMap`). For
                // example, user id 42 and session id "ab c" give "gUserDBID=42&gSID=ab+c".
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length must count the encoded bytes, not characters, so the body is
                // turned into UTF-8 bytes first.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Waits up to 60000 ms for the connection to open; reading the reply is not
                // covered by this limit.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                int res;
                // Reads the reply one character at a time until `read` returns -1 at end of
                // stream.
                for (int c; (c = in.read()) >= 0;) {
                    res = c;
                    sb.append((char) res);
                }

                return sb.toString();

            }
            catch(Exception E) {
                return "error";
            }
        }
        protected void onPostExecute(String res) {
            processfcResponse(res);
        }
    }
    private void processfcResponse(String response) {
        // The reply can arrive after the user has left the screen; touching views or showing
        // dialogs then would act on a dead activity.
        if (isFinishing() || isDestroyed())
            return;
        this.pb.setVisibility(View.INVISIBLE);
        // A one-character reply is treated as a server error.
        if (response.length() == 1) { //error
            this.showMsgError((String)this.getResources().getText(R.string.servererror));
        } else {
            delegate.myFanclubs.clear();
            // Records are separated by "%%%" and fields by "/-/", in the order id, name, club id.
            // For example, "a/-/b/-/c%%%d/-/e/-/f" yields two fanclubs.
            String rawFCs[] = response.split("%%%");
            for (String rawFC : rawFCs) {
                String fcDet[] = rawFC.split("/-/");
                // The list was already cleared, so a malformed record leaves only the fanclubs
                // parsed before it. `fanclubsDownloaded` stays false, so the next resume downloads
                // again.
                if (fcDet.length != 3) {
                    this.showMsgError((String)this.getResources().getText(R.string.servererror));
                    return;
                }
                Fanclub fanclub = new Fanclub();
                fanclub.dbid = fcDet[0];
                fanclub.name = fcDet[1];
                String pcDbID = fcDet[2];
                // A club id containing "|" is resolved or registered through `addClubIfNotExists`;
                // any other id is looked up in `nationalTeams`.
                if (pcDbID.contains("|")) {
                    fanclub.pClub = this.delegate.addClubIfNotExists(pcDbID);
                } else {
                    fanclub.pClub = this.delegate.nationalTeams.get(pcDbID);
                }
                delegate.myFanclubs.add(fanclub);
            }
            delegate.fanclubsDownloaded = true;
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds one row per entry in `delegate.myFanclubs`, showing a logo and the fanclub name.
     */
    private class MyAdapter extends BaseAdapter{

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return delegate.myFanclubs.size();

        }

        @Override
        public String getItem(int position) {
            // Rows read fanclubs directly from `delegate.myFanclubs` by position, so this value is
            // not used by this screen.
            return "";
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View cView, ViewGroup theParent) {
            View newView;
            // A new cell is inflated on every call, so each row is built from scratch.
            newView = mInflater.inflate(R.layout.logocell1, theParent, false);
            ImageView img = (ImageView) newView.findViewById(R.id.cellicon);
            TextView tv = (TextView) newView.findViewById(R.id.tctext);
            Fanclub selFan = delegate.myFanclubs.get(position);
            // Club logos are keyed by the club's id. National teams instead use their country's id
            // with a "c" prefix, looked up through `getNKCountry`.
            String tLogoUrl = "https://logos.example/"+selFan.pClub.dbID+".png";
            if (selFan.pClub.nationalTeam) {
                String cDbID = delegate.getNKCountry(selFan.pClub.nk).dbID;
                tLogoUrl = "https://logos.example/c"+cDbID+".png";
            }
            Glide.with(getApplicationContext()).load(tLogoUrl).into(img);
            tv.setText(selFan.name);
            tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            newView.setBackgroundColor(Color.TRANSPARENT);
            return newView;
        }
    }

    /**
     * Sends the user id, session id and entered code, in that index order, for validation only;
     * nothing is joined at this step.
     */
    private void checkCode(String code) {
        this.pb.setVisibility(View.VISIBLE);
        String userDbID = this.delegate.gUserDBID;
        String userSID = this.delegate.gUserSID;
        CheckCodeTask mTASK = new CheckCodeTask();
        String[] params = new String[3];
        params[0] = userDbID;
        params[1] = userSID;
        params[2] = code;
        mTASK.execute(params);
    }
    /**
     * This task POSTs the user id, session id and invCode to checkcode and returns the raw reply,
     * or "0".
     */
    private class CheckCodeTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String...params) {
            try {
                //POST
                URL url = new URL("https://backend.example/checkcode");
                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("invCode", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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
                int res;
                for (int c; (c = in.read()) >= 0;) {
                    res = c;
                    sb.append((char) res);
                }

                return sb.toString();

            }
            catch(Exception E) {
                // On failure the task returns "0", which the handler maps to the server error
                // message.
                return "0";
            }
        }
        protected void onPostExecute(String res) {
            processCodecheckResponse(res);
        }
    }
    private void processCodecheckResponse(String response) {
        if (isFinishing() || isDestroyed())
            return;
        this.pb.setVisibility(View.INVISIBLE);
        // One-character replies are status codes: "0" is a server error, "1" an invalid code, and
        // "2" means the user is already a member. Any other one-character reply, such as "3",
        // falls through and is treated as a fanclub name.
        if (response.length() == 1) {
            int nrChars = Integer.parseInt(response);
            if (nrChars == 0) { //error
                this.showMsgError((String) this.getResources().getText(R.string.servererror));
                return;
            } else if (nrChars == 1) { //wrong code
                this.showMsgError((String) this.getResources().getText(R.string.invalidcode));
                return;
            } else if (nrChars == 2) { //already member
                this.showMsg((String) this.getResources().getText(R.string.alreadymember));
                return;
            }
        }
        // A reply that is not a status code is the fanclub's name, which the user is then asked to
        // confirm.
        this.joinAlert(response);
    }
    private void joinAlert(String fcname) {
        String errMsg = (String)this.getResources().getText(R.string.join);
        // The "join" string carries "###" as a placeholder for the fanclub name.
        errMsg = errMsg.replace("###",fcname);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertBuilder.setMessage(errMsg)
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String)this.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Re-reads the code from the field instead of reusing the checked value,
                        // so whatever the field holds when "yes" is tapped is what gets sent.
                        sendCode(etCode.getText().toString());
                    }
                })
                .setNegativeButton((String)this.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog ALERT = alertBuilder.create();
        ALERT.show();
    }
    /**
     * Submits the code to actually join; the parameter order matches `checkCode`.
     */
    private void sendCode(String code) {
        this.pb.setVisibility(View.VISIBLE);
        String userDbID = this.delegate.gUserDBID;
        String userSID = this.delegate.gUserSID;
        SendCodeTask mTASK = new SendCodeTask();
        String[] params = new String[3];
        params[0] = userDbID;
        params[1] = userSID;
        params[2] = code;
        mTASK.execute(params);
    }
    /**
     * Joins the fanclub named by the code and returns either a status code or one fanclub record.
     */
    private class SendCodeTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String...params) {
            try {
                //POST
                URL url = new URL("https://backend.example/processcodeext");
                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("invCode", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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
                int res;
                for (int c; (c = in.read()) >= 0;) {
                    res = c;
                    sb.append((char) res);
                }

                return sb.toString();

            }
            catch(Exception E) {
                return "error";
            }
        }
        protected void onPostExecute(String res) {
            processCodeResponse(res);
        }
    }
    /**
     * Uses the same one-character status codes as the code check. Otherwise it expects exactly one
     * record, "id/-/name/-/club", which is appended to the existing list without clearing it.
     */
    private void processCodeResponse(String response) {
        if (isFinishing() || isDestroyed())
            return;
        this.pb.setVisibility(View.INVISIBLE);
        if (response.length() == 1) {
            int nrChars = Integer.parseInt(response);
            if (nrChars == 0) { //error
                this.showMsgError((String) this.getResources().getText(R.string.servererror));
                return;
            } else if (nrChars == 1) { //wrong code
                this.showMsgError((String) this.getResources().getText(R.string.invalidcode));
                return;
            } else if (nrChars == 2) { //already member
                this.showMsg((String) this.getResources().getText(R.string.alreadymember));
                return;
            }
        }
        String fcDet[] = response.split("/-/");
        if (fcDet.length != 3) {
            this.showMsgError((String)this.getResources().getText(R.string.servererror));
            return;
        }
        Fanclub fanclub = new Fanclub();
        fanclub.dbid = fcDet[0];
        fanclub.name = fcDet[1];
        String pcDbID = fcDet[2];
        if (pcDbID.contains("|")) {
            fanclub.pClub = this.delegate.addClubIfNotExists(pcDbID);
        } else {
            fanclub.pClub = this.delegate.nationalTeams.get(pcDbID);
        }
        // Marks the user as a member and the list as downloaded, so the next `onResume` shows the
        // local list and does not fetch it again.
        delegate.isFanclubMember = true;
        delegate.myFanclubs.add(fanclub);
        delegate.fanclubsDownloaded = true;
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Hides the soft keyboard using the window token of the focused view, or of a throwaway view
     * when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Shows a light, untitled dialog with the message and closes it after 2000 ms. The `Handler`
     * is created on the UI thread, so the dismiss runs there too.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog ALERT = builder.create();
        ALERT.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ALERT.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }
    /**
     * Shows the error text as the title of a dark dialog with an alert icon; it closes itself
     * after 2000 ms like `showMsg`.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog ALERT = builder.create();
        ALERT.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ALERT.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }
    /**
     * Both overrides are empty, so the activity writes nothing to the bundle and restores nothing
     * from it. The visible state is rebuilt from `delegate` in `onCreate` and `onResume`.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
