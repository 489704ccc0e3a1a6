/*
 * Shows one fan club held in delegate.selectedFanclub: header, member count, web and social links,
 * and five ranking rows of top supporters. onResume works out membership, then either fetches
 * details (LoadFanclubTask, processfcResponse) or uses cached ones. displayDetails in the same way
 * fetches or reuses the ranking holders (GetNo1Task, processno1Response, displaygh1). Member taps
 * fetch the member list once and open the stats screen with a stat index, and the member icon
 * leads to a confirmed leave that resets the cache flags and reloads. Each of the four tasks posts
 * form data and returns the raw reply to a handler on the main thread.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Fanclub;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate only binds views and listeners, and no data is loaded until onResume. onResume runs
 * again on every return to the screen, so each data path must cope with being entered repeatedly.
 * The got* flags on the selected club decide whether a request is made.
 */
public class FanclubActivity extends AppCompatActivity {

    /**
     * Application object cast from getApplicationContext in onCreate. It holds the session ids,
     * the selected club and the user's club lists that every method here reads. onResume checks it
     * for null before using it.
     */
    public GroundhopperApplication delegate;
    private ProgressBar pb;
    private LinearLayout membersContainer;
    private TextView membersLabel;
    private ImageView fcLogo;
    private ImageView fcbg;
    private TextView fcName;
    private TextView countryName;
    private ImageView flag;
    private LinearLayout wwwContainer;
    private LinearLayout twitterContainer;
    private LinearLayout picsContainer;
    private ImageView wwwLogo;
    private ImageView twitterLogo;

    private LinearLayout rankingView;
    private RelativeLayout gh1View;
    private RelativeLayout gh1g1View;
    private RelativeLayout gh1g2View;
    private RelativeLayout gh1mostView;
    private RelativeLayout gh1mostcountriesView;

    /**
     * Index passed as the "stat" extra to FanclubStatsActivity: 0 for the member count, 1 to 5 for
     * the ranking rows in display order. The tapped view sets it before any members request
     * starts, so processMembersResponse opens the stat that was tapped.
     */
    private int selectedStat;
    /**
     * Boxed flag set to false in onCreate. onResume only ever sets it to true, and only
     * processLeaveResponse sets it back to false. It gates the pictures, members and ranking taps
     * and decides hideDetails.
     */
    private Boolean isMember;
    /**
     * Null until onResume or processfcResponse assigns it. Both assign it before displayDetails
     * runs, which matters because displaygh1 unboxes it. True means names and counts in the
     * ranking rows become an ellipsis and avatars are not loaded.
     */
    private Boolean hideDetails;

    private ImageView headerLogo;
    private ImageView memberIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so both requests
        // come before the layout is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        delegate = (GroundhopperApplication) getApplicationContext();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fanclub);

        pb = (ProgressBar)findViewById(R.id.pbar);
        memberIcon = findViewById(R.id.memberIcon);
        fcLogo = findViewById(R.id.fcLogo);
        fcbg = findViewById(R.id.fcbg);
        fcName = findViewById(R.id.fcName);
        countryName = findViewById(R.id.fcCountryName);
        flag = findViewById(R.id.fcFlag);
        membersLabel = findViewById(R.id.membersLabel);
        membersContainer = findViewById(R.id.membersContainer);
        wwwContainer = findViewById(R.id.wwwContainer);
        twitterContainer = findViewById(R.id.twitterContainer);
        picsContainer = findViewById(R.id.picsContainer);
        wwwLogo = findViewById(R.id.wwwLogo);
        twitterLogo = findViewById(R.id.twitterLogo);

        rankingView = findViewById(R.id.rankingView);
        gh1View = findViewById(R.id.gh1view);
        gh1g1View = findViewById(R.id.gh1g1view);
        gh1g2View = findViewById(R.id.gh1g2view);
        gh1mostView = findViewById(R.id.gh1mostview);
        gh1mostcountriesView = findViewById(R.id.gh1mostcountriesview);

        isMember = false;

        headerLogo = findViewById(R.id.ghlogo);
        // CLEAR_TOP with SINGLE_TOP returns to an existing UserDrawerActivity instead of stacking
        // a new one, and removes the screens above it. finish then closes this screen as well.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent(FanclubActivity.this, UserDrawerActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(resultIntent);
                finish();
            }
        });

        wwwContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A length over one is the same test displayDetails uses to pick the coloured or
                // gray icon, so a grayed link does nothing when tapped. The URL goes to
                // WikipediaActivity under the "CR" extra.
                if(delegate.selectedFanclub.webURL.length() > 1)  {
                    Intent drawerIntent = new Intent(FanclubActivity.this, WikipediaActivity.class);
                    drawerIntent.putExtra("CR", delegate.selectedFanclub.webURL);
                    startActivity(drawerIntent);
                }
            }
        });

        twitterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate.selectedFanclub.twitter.length() > 1)  {
                    Intent drawerIntent = new Intent(FanclubActivity.this, WikipediaActivity.class);
                    // The stored handle is appended to the mobile profile base as it is, with no
                    // encoding.
                    drawerIntent.putExtra("CR", "https://mobile.twitter.com/" + delegate.selectedFanclub.twitter);
                    startActivity(drawerIntent);
                }
            }
        });

        picsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-members get a two-second error dialog instead of the picture stream.
                if(isMember) {
                    Intent drawerIntent = new Intent(FanclubActivity.this, PictureStreamActivity2.class);
                    startActivity(drawerIntent);
                } else
                    showMsgError((String)getResources().getText(R.string.membersonly));
            }
        });

        memberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is shown only while isMember is true, so this is the members' way to
                // leave the club.
                confirmLeave();
            }
        });

        membersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The six stat listeners differ only in the index they store. Once
                // processMembersResponse has set gotMembers, later taps skip the request and go
                // straight to showStats.
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 0;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });

        // Index 1 is the first ranking row. Indices 2 to 5 follow the row order that displaygh1
        // fills.
        gh1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 1;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });

        gh1g1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 2;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });

        gh1g2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 3;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });

        gh1mostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 4;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });

        gh1mostcountriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMember) {
                    showMsgError((String)getResources().getText(R.string.membersonly));
                } else {
                    selectedStat = 5;
                    if (delegate.selectedFanclub.gotMembers)
                        showStats();
                    else
                        loadMembers();
                }
            }
        });


    }

    @Override
    public void onResume() {
        // Reapplies the language chosen in the app when it differs from the locale string the
        // resources report, ignoring case. For example, a stored "en" against a current "en_US"
        // does not match, so the update runs. This happens before super.onResume, so text read
        // later in this method comes from the updated resources.
        if( delegate != null) {
            String languageToLoad  = getResources().getConfiguration().locale.toString();
            if(delegate.languageSelected) {
                if(!delegate.language.equalsIgnoreCase(languageToLoad)) {
                    delegate.updateResources(delegate.language);
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    conf.locale = new Locale(delegate.language);
                    res.updateConfiguration(conf, res.getDisplayMetrics());
                }
            }
        }

        super.onResume();
        // Hides any spinner left visible if a request was still running when the screen was left.
        pb.setVisibility(ProgressBar.GONE);

        // Without an initialised application object, the else branch sends the user to the drawer
        // screen and closes this one.
        if(delegate != null && delegate.initiated == true ) {

            // Masks out the night bits of uiMode. The system-bar call receives true when the
            // screen is not in dark mode.
            int nightModeFlags =
                    getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isDark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDark, this);

            // Kept hidden until displaygh1 runs and sets each row's visibility.
            rankingView.setVisibility(View.INVISIBLE);

            // Membership is found by matching the club's dbid, ignoring case, first against the
            // user's club objects and then against the plain id list. Either match is enough.
            for(Fanclub f : delegate.myFanclubs) {
                if(f.dbid.equalsIgnoreCase(delegate.selectedFanclub.dbid)) {
                    isMember = true;
                    break;
                }
            }

            if(!isMember) {
                for (String s : delegate.fanclubIDs) {
                    if (s.equalsIgnoreCase(delegate.selectedFanclub.dbid)) {
                        isMember = true;
                        break;
                    }
                }
            }

            // These accounts are always treated as members
            if(delegate.gUserDBID.equalsIgnoreCase("1173054"))
                isMember = true;

            if(delegate.gUserDBID.equalsIgnoreCase("879002"))
                isMember = true;

            if(isMember)
                memberIcon.setVisibility(View.VISIBLE);
            else
                memberIcon.setVisibility(View.GONE);

            // Without details, the fetch path runs and processfcResponse computes hideDetails.
            // Otherwise it is computed here from cached data: members always see details, and for
            // others the club's blur flag decides.
            if(!delegate.selectedFanclub.gotDetails)
                loadFanclub();
            else {
                if(isMember)
                    hideDetails = false;
                else
                    hideDetails = delegate.selectedFanclub.blur;

                displayDetails();
            }
        } else {
            Intent startIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(startIntent);
            this.finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change that reaches this method pins the activity to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Background POST for the club's top supporters. doInBackground runs off the main thread and
     * returns the reply body or the literal "error". onPostExecute runs on the main thread and
     * hands that string to processno1Response.
     */
    private class GetNo1Task extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            try {
                // Create a URL for the desired page
                URL url = new URL("https://backend.example/fanclubno1");

                // LinkedHashMap keeps insertion order, so the fields are always sent as gUserDBID,
                // gSID, fcID, gf. For example, ids 42 and s with club 7 give
                // gUserDBID=42&gSID=s&fcID=7&gf=1. URLEncoder turns a space into + and & into %26.
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]);
                params.put("fcID", data[2]);
                params.put("gf", "1");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length must count bytes, not characters. URL-encoded text is all ASCII,
                // so the two counts agree here.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // The 60000 ms limit applies to connecting only.
                conn.setConnectTimeout(60000);

                // getOutputStream requires doOutput to be true, and writing to that stream sends
                // the POST body.
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder serverResponse = new StringBuilder();

                // Reads the whole reply one char at a time until read returns -1 at the end of the
                // stream.
                for (int c; (c = in.read()) >= 0;)
                    serverResponse.append((char)c);

                return serverResponse.toString();

            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // becomes the five-letter string "error". The process methods handle that reply
                // through their length check or a failed parse, not by comparing its value.
                return "error";
            }

        }



        /**
         * Runs on the main thread, which is why the process method can touch views.
         */
        @Override
        protected void onPostExecute(String result) {
            processno1Response(result);
        }
    }

    /**
     * Same request pattern as GetNo1Task, posting gUserDBID, gSID and the club dbid. The reply is
     * a %%%-separated record parsed by processfcResponse.
     */
    private class LoadFanclubTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            try {
                // Create a URL for the desired page
                URL url = new URL("https://backend.example/getfanclubdetails2");

                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]);
                params.put("dbid", data[2]);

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

                StringBuilder serverResponse = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    serverResponse.append((char)c);

                return serverResponse.toString();

            } catch (Exception e) {
                return "error";
            }

        }



        @Override
        protected void onPostExecute(String result) {
            processfcResponse(result);
        }
    }

    /**
     * Posts for the full member list with the same fixed gf=1 field as GetNo1Task. The reply is a
     * JSON array read by processMembersResponse.
     */
    private class LoadMembersTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            try {
                // Create a URL for the desired page
                URL url = new URL("https://backend.example/getfanclubmembers");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]);
                params.put("dbid", data[2]);
                params.put("gf", "1");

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

                StringBuilder serverResponse = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    serverResponse.append((char)c);

                return serverResponse.toString();

            } catch (Exception e) {
                return "error";
            }

        }


        @Override
        protected void onPostExecute(String result) {
            processMembersResponse(result);
        }
    }

    /**
     * Posts the leave request with the club id under the field fcid. processLeaveResponse treats a
     * one-character reply as success.
     */
    private class LeaveFanclubTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            try {
                // Create a URL for the desired page
                URL url = new URL("https://backend.example/removeuserfromfanclub");

                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]);
                params.put("fcid", data[2]);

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

                StringBuilder serverResponse = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    serverResponse.append((char)c);

                return serverResponse.toString();

            } catch (Exception e) {
                return "error";
            }

        }



        @Override
        protected void onPostExecute(String result) {
            processLeaveResponse(result);
        }
    }


    /**
     * Shows the spinner, which processno1Response hides when the reply arrives. The session ids
     * and club id are read here on the main thread and passed to the task as its arguments.
     */
    private void getno1() {
        pb.setVisibility(ProgressBar.VISIBLE);
        new GetNo1Task().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedFanclub.dbid);
    }

    private void processno1Response(String result) {
        // The task can finish after the user has left the screen. Touching views then would act on
        // a finished activity, so the reply is dropped.
        if(isFinishing() || isDestroyed())
            return;

        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(result);

        // A one-character reply is the server's failure signal here. The task's own "error" string
        // is longer, so it fails in the JSONObject constructor below, is logged, and the method
        // returns without a dialog.
        if(result.length() == 1) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // Each holder found is appended to gh1Users in a fixed order: gh1, gh1g1, gh1g2, gh1most,
        // gh1mostc. displaygh1 walks the same order with a counter, so list positions and has*
        // flags must stay aligned. For example, if only gh1 and gh1mostc are present the list is
        // [A, B]: rows 1 and 5 show, and row 5 reads index 1.
        Fanclub fc = delegate.selectedFanclub;

        try {
            JSONObject obj = new JSONObject(result);

            boolean hasgh1 = obj.has("gh1");
            if(hasgh1) {

                JSONObject gh1 = obj.getJSONObject("gh1");
                String dbid =  gh1.getString("dbid");

                // A dbid of "0" means there is no holder for this ranking, so the flag is cleared
                // and nothing is appended.
                if(!dbid.equalsIgnoreCase("0")) {
                    User u = new User(dbid);
                    u.firstName = gh1.getString("fn");
                    u.lastName = gh1.getString("ln");
                    // The shared count field c goes into a different User field per ranking:
                    // matches here, then matchesg1, matchesg2, grounds and countries below. These
                    // are the fields each row in displaygh1 reads.
                    u.matches = Integer.parseInt(gh1.getString("c"));
                    // pp arrives as a numeric string, and only 1 counts as having a profile
                    // picture.
                    u.hasProfilePicture = (Integer.parseInt(gh1.getString("pp")) == 1);

                    fc.gh1Users.add(u);
                    fc.hasGH1 = true;
                } else
                    fc.hasGH1 = false;
            } else
                fc.hasGH1 = false;

            boolean hasgh1g1 = obj.has("gh1g1");
            if(hasgh1g1) {

                JSONObject gh1 = obj.getJSONObject("gh1g1");
                String dbid =  gh1.getString("dbid");

                if(!dbid.equalsIgnoreCase("0")) {
                    User u = new User(dbid);
                    u.firstName = gh1.getString("fn");
                    u.lastName = gh1.getString("ln");
                    u.matchesg1 = Integer.parseInt(gh1.getString("c"));
                    u.hasProfilePicture = (Integer.parseInt(gh1.getString("pp")) == 1);
                    fc.gh1Users.add(u);
                    fc.hasGH1g1 = true;
                } else
                    fc.hasGH1g1 = false;
            } else
                fc.hasGH1g1 = false;

            boolean hasgh1g2 = obj.has("gh1g2");
            if(hasgh1g2) {

                JSONObject gh1 = obj.getJSONObject("gh1g2");
                String dbid =  gh1.getString("dbid");

                if(!dbid.equalsIgnoreCase("0")) {
                    User u = new User(dbid);
                    u.firstName = gh1.getString("fn");
                    u.lastName = gh1.getString("ln");
                    u.matchesg2 = Integer.parseInt(gh1.getString("c"));
                    u.hasProfilePicture = (Integer.parseInt(gh1.getString("pp")) == 1);
                    fc.gh1Users.add(u);
                    fc.hasGH1g2 = true;
                } else
                    fc.hasGH1g2 = false;
            } else
                fc.hasGH1g2 = false;

            boolean hasgh1most = obj.has("gh1most");
            if(hasgh1most) {

                JSONObject gh1 = obj.getJSONObject("gh1most");
                String dbid =  gh1.getString("dbid");

                if(!dbid.equalsIgnoreCase("0")) {
                    User u = new User(dbid);
                    u.firstName = gh1.getString("fn");
                    u.lastName = gh1.getString("ln");
                    u.grounds = Integer.parseInt(gh1.getString("c"));
                    u.hasProfilePicture = (Integer.parseInt(gh1.getString("pp")) == 1);
                    fc.gh1Users.add(u);
                    fc.hasGH1most = true;
                } else
                    fc.hasGH1most = false;
            } else
                fc.hasGH1most = false;

            boolean hasgh1mostcountries = obj.has("gh1mostc");
            if(hasgh1mostcountries) {

                JSONObject gh1 = obj.getJSONObject("gh1mostc");
                String dbid =  gh1.getString("dbid");

                if(!dbid.equalsIgnoreCase("0")) {
                    User u = new User(dbid);
                    u.firstName = gh1.getString("fn");
                    u.lastName = gh1.getString("ln");
                    u.countries = Integer.parseInt(gh1.getString("c"));
                    u.hasProfilePicture = (Integer.parseInt(gh1.getString("pp")) == 1);
                    fc.gh1Users.add(u);
                    fc.hasGH1mostcountries = true;
                } else
                    fc.hasGH1mostcountries = false;
            } else
                fc.hasGH1mostcountries = false;
        } catch(Exception e) {
            // A missing key or non-numeric count aborts the whole parse. gotNo1 stays false and
            // displaygh1 is not called, so the ranking panel stays hidden and the next display
            // pass requests again.
            delegate.out2(e.getMessage());
            return;
        }

        // Set only after a full parse, so displayDetails reuses the cached holders on later visits
        // instead of requesting again.
        fc.gotNo1 = true;
        displaygh1();
    }

    /**
     * Renders the header from cached club data, then makes sure the ranking panel is filled,
     * requesting it while gotNo1 is false. hideDetails must already be assigned, since displaygh1
     * reads it.
     */
    private void displayDetails() {

        Fanclub fc = delegate.selectedFanclub;

        // A narrow logo is drawn alone over the background image with FIT_CENTER, and the separate
        // logo, name, country and flag views are hidden. Otherwise the standard background is
        // stretched and those views are shown.
        if(fc.hasNarrowLogo) {
            fcLogo.setVisibility(View.GONE);
            fcName.setVisibility(View.GONE);
            countryName.setVisibility(View.GONE);
            flag.setVisibility(View.GONE);

            fcbg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(getApplicationContext()).load(fc.logoURL).into(fcbg);
        } else {

            fcLogo.setVisibility(View.VISIBLE);
            fcName.setVisibility(View.VISIBLE);
            countryName.setVisibility(View.VISIBLE);
            flag.setVisibility(View.VISIBLE);

            fcbg.setScaleType(ImageView.ScaleType.FIT_XY);
            fcbg.setImageResource(R.drawable.fanklubbbakgrunn);

            String imgURL;
            // With no logo URL, the crest falls back to one keyed by the club's dbID. For a
            // national team it is keyed instead by the c-prefixed dbID of the country that
            // getNKCountry returns for fc.pClub.nk.
            if(fc.logoURL.length() > 0) {
                Glide.with(getApplicationContext()).load(fc.logoURL).into(fcLogo);
            } else {
                imgURL = "https://crests.example/" + fc.pClub.dbID + ".png";

                if(fc.pClub.nationalTeam)
                    imgURL = "https://crests.example/c" + delegate.getNKCountry(fc.pClub.nk).dbID + ".png";

                Glide.with(getApplicationContext()).load(imgURL).into(fcLogo);
            }

            fcName.setText(fc.name);

            countryName.setText(fc.pCountry.name);
            // Flag drawables are looked up by name through reflection on R.drawable, so country
            // dbID 47 gives the field c47. A missing field throws and leaves fint at -1, and the
            // flag view then keeps its current image.
            String fName = "c" + fc.pCountry.dbID;
            int fint = -1;
            try {
                Field fContent = R.drawable.class.getField(fName);
                fint = fContent.getInt(null);
            } catch (Exception ex) {
                // no flag drawable for this country
            }

            if (fint > -1) {
                flag.setImageResource(fint);
            }
        }

        // Appending an empty string turns the int into text. setText with a bare int would be
        // taken as a string resource id.
        membersLabel.setText(fc.nMembers + "");

        if(fc.webURL.length() > 1)
            wwwLogo.setImageResource(R.drawable.icon_www);
        else
            wwwLogo.setImageResource(R.drawable.icon_www_gray);

        if(fc.twitter.length() > 1)
            twitterLogo.setImageResource(R.drawable.twitter);
        else
            twitterLogo.setImageResource(R.drawable.twitter_gray);

        // Second stage of loading: with details in hand, either draw the cached #1 holders or
        // fetch them.
        if(fc.gotNo1)
            displaygh1();
        else
            getno1();
    }

    /**
     * Starts the details request; processfcResponse hides the spinner again.
     */
    private void loadFanclub() {
        pb.setVisibility(ProgressBar.VISIBLE);
        new LoadFanclubTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedFanclub.dbid);
    }

    private void processfcResponse(String result) {
        if(isFinishing() || isDestroyed())
            return;

        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(result);

        // The task's own "error" reply splits into one field and fails the count check below, so
        // both kinds of failure show the same server error.
        if(result.length() == 1) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // The reply must split into exactly nine fields: country key, social handle, web URL, logo
        // URL, member count, ground, previous ground, blur flag and narrow-logo flag. split drops
        // trailing empty strings, so a reply whose last fields are empty yields fewer than nine
        // and is rejected.
        String[] arr = result.split("%%%");
        if(arr.length != 9) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        Fanclub fc = delegate.selectedFanclub;
        // The first field is a key into delegate.countries. displayDetails reads the name and dbID
        // of the country found here.
        fc.pCountry = delegate.countries.get(arr[0]);

        // Text fields of one character or less leave the club's existing value in place, so a
        // placeholder such as "-" does not overwrite a cached link.
        if(arr[1].length() > 1)
            fc.twitter = arr[1];

        if(arr[2].length() > 1)
            fc.webURL = arr[2];

        if(arr[3].length() > 1)
            fc.logoURL = arr[3];

        fc.nMembers = Integer.parseInt(arr[4]);

        // Grounds are resolved through delegate.addGroundIfNotExists. displaygh1 reads pGround for
        // the header of the second ranking row and pPreviousGround for the third.
        if(arr[5].length() > 1)
            fc.pGround = delegate.addGroundIfNotExists(arr[5]);

        if(arr[6].length() > 1)
            fc.pPreviousGround = delegate.addGroundIfNotExists(arr[6]);

        // Both flags count as true only when the field is 1.
        fc.blur = Integer.parseInt(arr[7]) == 1;
        fc.hasNarrowLogo = Integer.parseInt(arr[8]) == 1;
        // Set before displayDetails, so a later onResume renders from the cache instead of
        // refetching.
        fc.gotDetails = true;

        if(isMember)
            hideDetails = false;
        else
            hideDetails = fc.blur;

        this.displayDetails();
    }

    /**
     * Fills the five ranking rows from gh1Users in a fixed order and hides each row whose has*
     * flag is false. ucounter advances only after a row is drawn, so it always points at the next
     * holder not yet shown.
     */
    private void displaygh1() {
        rankingView.setVisibility(View.VISIBLE);

        int ucounter = 0;
        Fanclub fc = delegate.selectedFanclub;

        if(fc.hasGH1) {
            User u = fc.gh1Users.get(ucounter);

            gh1View.setVisibility(View.VISIBLE);

            TextView name = findViewById(R.id.gh1username);
            String fullname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);

            // When details are hidden, the name and count show an ellipsis and the avatar is not
            // loaded, but the row itself still appears.
            if(hideDetails)
                name.setText("...");
            else
                name.setText(fullname);

            TextView visits = findViewById(R.id.gh1uservisits);
            String visittext;
            // Exactly one visit uses the singular string without a number. Any other value,
            // including 0, is prefixed with the count, so 3 gives "3 " plus the plural string.
            if(u.matches == 1)
                visittext = (String)getResources().getText(R.string.gh1visit);
            else
                visittext = u.matches + " " + (String)getResources().getText(R.string.gh1visits);

            if(hideDetails)
                visits.setText("...");
            else
                visits.setText(visittext);

            TextView header = findViewById(R.id.gh1header);
            header.setText(getResources().getText(R.string.no1supporter));

            ImageView img = findViewById(R.id.gh1image);
            if(!hideDetails) {

                // Glide loads the avatar from a URL built from the user's DBID, and clipping
                // shapes the image to the view's outline. Without a picture, the view keeps
                // whatever the layout gave it.
                if (u.hasProfilePicture) {
                    String url = "https://avatars.example/" + u.DBID + ".png";
                    Glide.with(getApplicationContext()).load(url).into(img);
                    img.setClipToOutline(true);
                }
            }

            ucounter++;
        } else
            gh1View.setVisibility(View.GONE);

        if(fc.hasGH1g1) {
            User u = fc.gh1Users.get(ucounter);

            gh1g1View.setVisibility(View.VISIBLE);

            TextView name = findViewById(R.id.gh1g1username);
            String fullname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);

            if(hideDetails)
                name.setText("...");
            else
                name.setText(fullname);

            TextView visits = findViewById(R.id.gh1g1uservisits);
            String visittext;

            if(u.matchesg1 == 1)
                visittext = (String)getResources().getText(R.string.gh1visit);
            else
                visittext = u.matchesg1 + " " + (String)getResources().getText(R.string.gh1visits);

            if(hideDetails)
                visits.setText("...");
            else
                visits.setText(visittext);

            TextView header = findViewById(R.id.gh1g1header);

            // The header names the club's ground, so this row needs pGround to have been set by
            // processfcResponse.
            header.setText("#1 " + fc.pGround.name);

            ImageView img = findViewById(R.id.gh1g1image);

            if(!hideDetails) {
                if (u.hasProfilePicture) {
                    String url = "https://avatars.example/" + u.DBID + ".png";
                    Glide.with(getApplicationContext()).load(url).into(img);
                    img.setClipToOutline(true);
                }
            }

            ucounter++;
        } else
            gh1g1View.setVisibility(View.GONE);

        if(fc.hasGH1g2) {
            User u = fc.gh1Users.get(ucounter);

            gh1g2View.setVisibility(View.VISIBLE);

            TextView name = findViewById(R.id.gh1g2username);
            String fullname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);

            if(hideDetails)
                name.setText("...");
            else
                name.setText(fullname);

            TextView visits = findViewById(R.id.gh1g2uservisits);
            String visittext;

            if(u.matchesg2 == 1)
                visittext = (String)getResources().getText(R.string.gh1visit);
            else
                visittext = u.matchesg2 + " " + (String)getResources().getText(R.string.gh1visits);


            if(hideDetails)
                visits.setText("...");
            else
                visits.setText(visittext);

            TextView header = findViewById(R.id.gh1g2header);

            // removeDemolished is applied to the previous ground's name before it becomes the
            // header text.
            String gTitle = "#1 " + delegate.removeDemolished(fc.pPreviousGround.name);
            header.setText(gTitle);

            ImageView img = findViewById(R.id.gh1g2image);

            if(!hideDetails) {
                if (u.hasProfilePicture) {
                    String url = "https://avatars.example/" + u.DBID + ".png";
                    Glide.with(getApplicationContext()).load(url).into(img);
                    img.setClipToOutline(true);
                }
            }

            ucounter++;
        } else
            gh1g2View.setVisibility(View.GONE);

        if(fc.hasGH1most) {
            User u = fc.gh1Users.get(ucounter);

            gh1mostView.setVisibility(View.VISIBLE);

            TextView name = findViewById(R.id.gh1mostusername);
            String fullname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);

            if(hideDetails)
                name.setText("...");
            else
                name.setText(fullname);

            TextView visits = findViewById(R.id.gh1mostuservisits);
            // The most-grounds and most-countries rows always show the number with the
            // plural-style label, even for a count of 1.
            String visittext = u.grounds + " " + (String)getResources().getText(R.string.tabgrounds);

            if(hideDetails)
                visits.setText("...");
            else
                visits.setText(visittext);

            TextView header = findViewById(R.id.gh1mostheader);
            String gTitle = "#1 " + getResources().getText(R.string.grounds);
            header.setText(gTitle);

            ImageView img = findViewById(R.id.gh1mostimage);

            if(!hideDetails) {
                if (u.hasProfilePicture) {
                    String url = "https://avatars.example/" + u.DBID + ".png";
                    Glide.with(getApplicationContext()).load(url).into(img);
                    img.setClipToOutline(true);
                }
            }

            ucounter++;
        } else
            gh1mostView.setVisibility(View.GONE);


        // Last row, so the counter is not advanced afterwards.
        if(fc.hasGH1mostcountries) {
            User u = fc.gh1Users.get(ucounter);

            gh1mostcountriesView.setVisibility(View.VISIBLE);

            TextView name = findViewById(R.id.gh1mostcountriesusername);
            String fullname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);

            if(hideDetails)
                name.setText("...");
            else
                name.setText(fullname);

            TextView visits = findViewById(R.id.gh1mostcountriesuservisits);
            String visittext = u.countries + " " + (String)getResources().getText(R.string.countries);

            if(hideDetails)
                visits.setText("...");
            else
                visits.setText(visittext);

            TextView header = findViewById(R.id.gh1mostcountriesheader);
            String gTitle = "#1 " + getResources().getText(R.string.countries);
            header.setText(gTitle);

            ImageView img = findViewById(R.id.gh1mostcountriesimage);

            if(!hideDetails) {
                if (u.hasProfilePicture) {
                    String url = "https://avatars.example/" + u.DBID + ".png";
                    Glide.with(getApplicationContext()).load(url).into(img);
                    img.setClipToOutline(true);
                }
            }
        } else
            gh1mostcountriesView.setVisibility(View.GONE);


    }

    private void loadMembers() {
        // processMembersResponse hides this spinner when the reply arrives.
        pb.setVisibility(ProgressBar.VISIBLE);
        new LoadMembersTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedFanclub.dbid);
    }

    private void processMembersResponse(String result) {
        if(isFinishing() || isDestroyed())
            return;

        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(result);

        // One-character replies show the server error. The task's "error" string instead fails the
        // JSONArray parse below, and that exception's message is shown.
        if(result.length() == 1) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        Fanclub fc = delegate.selectedFanclub;

        try {
            JSONArray arr = new JSONArray(result);

            // Each element must carry dbid, fn and ln, plus numeric strings cc, ug, g1, g2, uc and
            // pp. These fill matches, grounds, matchesg1, matchesg2, countries and the picture
            // flag, in that order.
            for(int i = 0; i < arr.length(); i++) {
                JSONObject e = (JSONObject)arr.get(i);

                User u = new User(e.getString("dbid"));

                u.firstName = e.getString("fn");
                u.lastName = e.getString("ln");
                u.matches = Integer.parseInt(e.getString("cc"));
                u.grounds = Integer.parseInt(e.getString("ug"));
                u.matchesg1 = Integer.parseInt(e.getString("g1"));
                u.matchesg2 = Integer.parseInt(e.getString("g2"));
                u.countries = Integer.parseInt(e.getString("uc"));
                u.hasProfilePicture = (Integer.parseInt(e.getString("pp")) == 1);

                fc.members.add(u);
            }
        } catch(Exception e) {
            delegate.out2(e.getMessage());
            showMsgError(e.getMessage());
            return;
        }

        // Set only when every element parsed, so later taps on the count or a ranking row open the
        // stats screen without a request.
        fc.gotMembers = true;
        this.showStats();
    }

    /**
     * Only the stat index travels in the intent; the member list stays on
     * delegate.selectedFanclub.
     */
    private void showStats() {
        Intent resultIntent = new Intent(this, FanclubStatsActivity.class);
        resultIntent.putExtra("stat", selectedStat);
        startActivity(resultIntent);
    }

    /**
     * Yes starts leaveFanclub. No only cancels the dialog and leaves membership untouched.
     */
    private void confirmLeave() {
        String message = (String)getResources().getText(R.string.doyouleave);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder
                .setMessage(message)
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        leaveFanclub();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void leaveFanclub() {
        // The spinner stays up until processLeaveResponse runs.
        pb.setVisibility(ProgressBar.VISIBLE);
        new LeaveFanclubTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedFanclub.dbid, delegate.selectedFanclub.dbid);
    }

    private void processLeaveResponse(String result) {
        if(isFinishing() || isDestroyed())
            return;

        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(result);

        // The reverse of the fetch handlers: here exactly one character means success. The task's
        // five-character "error" reply therefore shows the server error.
        if(result.length() != 1) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // Both local lists drop the club, so the next onResume no longer finds a membership for
        // it.
        delegate.myFanclubs.remove(delegate.selectedFanclub);
        delegate.fanclubIDs.remove(delegate.selectedFanclub.dbid);

        // When no clubs remain, the application's isFanclubMember flag is cleared.
        if(delegate.myFanclubs.size() == 0)
            delegate.isFanclubMember = false;

        isMember = false;
        memberIcon.setVisibility(View.GONE);

        // Clearing both flags and reloading makes the screen fetch again as a non-member, so
        // hideDetails is recomputed from the club's blur flag. The old #1 holders are dropped, so
        // the rows show the refetched ones.
        delegate.selectedFanclub.gotDetails = false;
        delegate.selectedFanclub.gotNo1 = false;
        delegate.selectedFanclub.gh1Users.clear();
        // Hidden so the old rows are not visible while the reload runs.
        rankingView.setVisibility(View.INVISIBLE);

        loadFanclub();
    }

    /**
     * Light info dialog with an empty title. It dismisses itself after 2000 ms through a Handler
     * created on the calling main thread.
     */
    private void showMsg(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(message)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Same auto-dismiss pattern as showMsg, but the message is set as the title of a dark dialog
     * with the alert icon. Every error shown by this screen goes through here and disappears after
     * two seconds without any user action.
     */
    private void showMsgError(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(message)
                .setIcon(R.drawable.alert);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Empty and without a super call, so nothing is restored from the bundle. onResume rebuilds
     * the screen from the application object.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Also empty and without a super call, so no state, view state included, is written to the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }
}
