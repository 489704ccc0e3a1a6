/*
 * Shows a list of football matches and lets the user register one of them as a visit. onResume
 * chooses a mode from the intent extras. Four modes copy lists already held by the application
 * object: the selected club's last five, the selected match's two head-to-head lists and the
 * selected badge's matches. Otherwise it posts a club, competition or ground search through
 * LoadMatchesTask, and processMatches parses the reply into matches sorted newest first for
 * MyAdapter. Tapping a row opens HistMatchActivity. Tapping a row's plus button sets selMatch,
 * asks for confirmation, then SaveMatchTask and processSaveMatchResponse store the visit. The mode
 * flags are shared by onResume, processMatches and the adapter, so they must be set before rows
 * are parsed or drawn.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MatchSearchActivity extends AppCompatActivity {

    /**
     * Backing list for MyAdapter. It is only cleared and refilled in place, so the adapter keeps
     * reading the same object and each change needs notifyDataSetChanged.
     */
    private ArrayList<Match> matches;
    private MyAdapter mAdapter;
    /**
     * Set by registerMatch just before showOptions. saveMatchToServer reads it, and SaveMatchTask
     * captures it when the task is constructed.
     */
    private Match selMatch;
    /**
     * Mode flags taken from the intent extras in onResume. getView and processMatches branch on
     * them to pick the layout, the ground source and the expected field count.
     */
    private Boolean clubSearch = false;
    private Boolean compSearch = false;
    private Boolean h2h = false;
    private Boolean myh2h = false;
    private Boolean showLast5 = false;
    private Boolean badgeMatches = false;
    private String compString = "";
    /**
     * These four values form the key of the last network search. onResume skips a new request when
     * all four match, ignoring case.
     */
    private String previousSearchURL = "";
    private String previousSearchID = "";
    private String previousSearchYear = "";
    private String previousSearchParam = "";
    private ListView matchList;
    private ProgressBar pb;
    private LinearLayout llMsg;
    private TextView headerText;
    /**
     * Application object that holds the shared selections (club, ground, match, badge), the search
     * year, the user IDs and the club and ground lookup tables.
     */
    private GroundhopperApplication delegate;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.matchsearch);
        matchList = (ListView) findViewById(R.id.matchlist);
        matches = new ArrayList<Match>();
        llMsg = (LinearLayout)findViewById(R.id.llmatchsearch);
        delegate = (GroundhopperApplication) getApplicationContext();
        // Without an initiated application object none of the selections exist, so the app's
        // launch activity is restarted with CLEAR_TOP and this screen finishes before any view is
        // wired.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        pb = (ProgressBar) findViewById(R.id.pbar);
        headerText = (TextView) findViewById(R.id.headerText);
        mAdapter = new MyAdapter();
        matchList.setAdapter(mAdapter);
        // The tapped match is handed over through delegate.selectedMatch rather than the intent.
        // Only the int extra PK, set to 0, travels with the intent.
        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                delegate.selectedMatch = matches.get(position);
                Intent mhIntent = new Intent(MatchSearchActivity.this, HistMatchActivity.class);
                mhIntent.putExtra("PK", 0);
                startActivity(mhIntent);
            }
        });
    }

    /**
     * Left empty because onResume rebuilds the whole list from the intent extras and the
     * application object each time.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Runs on every return to the screen. The list is either refilled from the application object
     * or reloaded from the server, depending on the mode flags.
     */
    public void onResume() {
        super.onResume();
        pb.setVisibility(View.INVISIBLE);
        if (delegate == null || !delegate.initiated) {
            Intent roundIntent = new Intent(MatchSearchActivity.this, UserDrawerActivity.class);
            startActivity(roundIntent);
            finish();
            return;
        }
        // Status-bar icons are drawn dark only when the night-mode bits are not set.
        boolean darkModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeEnabled, this);
        // Five of the flags are cleared so that a previous mode cannot leak into this resume. Each
        // flag becomes true only when its int extra is exactly 1, and a missing extra reads as 0.
        clubSearch = false;
        h2h = false;
        showLast5 = false;
        badgeMatches = false;
        myh2h = false;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            clubSearch = (bundle.getInt("clubsearch") == 1);
            compSearch = (bundle.getInt("compsearch") == 1);
            if (compSearch) {
                compString = bundle.getString("compstring");
                String pageHeaderTxt = bundle.getString("header");
                headerText.setText(pageHeaderTxt);
            }
            h2h = (bundle.getInt("h2h") == 1);
            myh2h = (bundle.getInt("myh2h") == 1);
            showLast5 = (bundle.getInt("last5") == 1);
            badgeMatches = (bundle.getInt("badgeMatches") == 1);
        }
        llMsg.setVisibility(View.INVISIBLE);
        // The local modes return before the search-key check, so they never change the
        // previousSearch fields.
        if (showLast5 == true) {
            headerText.setText(delegate.selectedClub.name);
            matches.clear();
            mAdapter.notifyDataSetChanged();
            // Copies at most five matches. After the fifth add, ++i gives 5, which is greater than
            // 4, so the loop breaks. A shorter list is copied whole.
            int i = 0;
            for (Match match : delegate.selectedClub.last5) {
                matches.add(match);
                if (++i > 4) {
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        else if (h2h == true) {
            headerText.setText((String) getResources().getText(R.string.headtohead));
            matches.clear();
            mAdapter.notifyDataSetChanged();
            for (Match match : delegate.selectedMatch.headToHead) {
                matches.add(match);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        else if (myh2h == true) {
            headerText.setText((String) getResources().getText(R.string.headtohead));
            matches.clear();
            mAdapter.notifyDataSetChanged();
            for (Match match : delegate.selectedMatch.myH2H) {
                matches.add(match);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        else if (badgeMatches == true) {
            headerText.setText((String) getResources().getText(R.string.myvisits));
            matches.clear();
            mAdapter.notifyDataSetChanged();
            for (Match match : delegate.selectedBadge.qMatches) {
                matches.add(match);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        // From here on is the network search. The default endpoint searches by ground, and
        // compSearch switches it to a different endpoint before the branches below pick the ID and
        // field name.
        String searchID = "";
        String url = "https://backend.matchapp.example/searchmatches2ext";
        String paramName = "";
        if (compSearch == true) {
            url =   "https://backend.matchapp.example/searchmatches3ext";
        }
        // A club search uses the club's dbID. National teams use a country endpoint, and women's
        // national teams use a separate one.
        if (clubSearch == true) {
            searchID = delegate.selectedClub.dbID;
            url = "https://backend.matchapp.example/searchclubmatchesext";
            if (delegate.selectedClub.nationalTeam == true) {
                url =  "https://backend.matchapp.example/searchcountrymatches2";
                if (delegate.selectedClub.women == true) {
                    url =  "https://backend.matchapp.example/searchwomenscountrymatches2";
                }
            }
            headerText.setText(delegate.selectedClub.name + " " + delegate.searchYear);
            // paramName becomes the form field that carries searchID in LoadMatchesTask (clubID,
            // comp or groundID).
            paramName = "clubID";
        }
        else if (compSearch == true) {
            searchID = compString;
            paramName = "comp";
        }
        else {
            searchID = delegate.selectedGround.dbID;
            headerText.setText(delegate.selectedGround.name + " " + delegate.searchYear);
            paramName = "groundID";
        }
        delegate.out2("url: " + url);
        delegate.out2("paramName: " + paramName);
        delegate.out2("searchID: " + searchID);
        // Returning with the same field name, ID, endpoint and year keeps the current rows. For
        // example, coming back from HistMatchActivity to the same ground in the same year sends no
        // request.
        if (previousSearchParam.equalsIgnoreCase(paramName) &&
                previousSearchID.equalsIgnoreCase(searchID) &&
                previousSearchURL.equalsIgnoreCase(url) &&
                previousSearchYear.equalsIgnoreCase(delegate.searchYear)) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        // The key is stored before the task runs, so a later resume with the same key will not
        // fetch again, whatever this request returns.
        previousSearchID = searchID;
        previousSearchYear = delegate.searchYear;
        previousSearchURL = url;
        previousSearchParam = paramName;
        pb.setVisibility(View.VISIBLE);
        // LoadMatchesTask reads its arguments by position: 0 user ID, 1 session ID, 2 search ID, 3
        // year, 4 endpoint, 5 field name.
        new LoadMatchesTask().execute(delegate.gUserDBID, delegate.gUserSID, searchID, delegate.searchYear, url, paramName);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showOptions() {
        // Ask whether the selected match should be added as a visit.
        String msg = "\n";
        // Builds text such as "\nA - B (2 - 1) ?\n" from the selected match. Yes starts
        // saveMatchToServer and No only closes the dialog.
        msg = msg + selMatch.homeTeam.name + " - ";
        msg = msg + selMatch.awayTeam.name + " (";
        msg = msg + selMatch.homeScore + " - ";
        msg = msg + selMatch.awayScore + ") ";
        msg = msg + "?\n";
        String title = (String) getResources().getText(R.string.addvisit) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(MatchSearchActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle(title)
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveMatchToServer();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void processMatches(String result) {
        // The request can finish after the user has left the screen, and touching the views then
        // is pointless.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        matches.clear();
        mAdapter.notifyDataSetChanged();
        // doInBackground returns "error" on any exception, and any reply containing that word is
        // shown as a server error.
        if (result.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        delegate.out2(result);
        try {
            JSONObject obj = new JSONObject(result);
            // An empty JSON object means the search found nothing, so the no-matches message
            // layout is shown instead of a dialog.
            if (obj.length() == 0) {
                llMsg.setVisibility(View.VISIBLE);
                return;
            }
            // Each key is a match DB ID. Each value is a bracketed list of quoted fields: the
            // brackets are cut off, the rest is split on commas, and each part loses its first and
            // last character. Field order is 0 date, 1 home key, 2 away key, 3 home score, 4 away
            // score, 5 competition, and 6 ground for club and competition searches.
            Iterator iter = obj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = obj.getString(key);
                String shortenedValue = value.substring(1, value.length() - 1);
                String[] parts = shortenedValue.split(",");
                String dateStr = parts[0].substring(1, parts[0].length() - 1);
                Date mDate = new Date(delegate.dbStringAsMS(dateStr));
                Match mtc = new Match(mDate);
                mtc.matchDBID = key;
                String comp = parts[5].substring(1, parts[5].length() - 1);
                // A '|' in the competition marks national teams. The text before it is prefixed to
                // each team key for the nationalTeams lookup, and the text after it is the
                // competition. For example, "X|Cup" with home key "12" looks up "X12" and sets the
                // competition to "Cup".
                int andindex = comp.indexOf('|');
                String hK = parts[1].substring(1, parts[1].length() - 1);
                String aK = parts[2].substring(1, parts[2].length() - 1);
                if (andindex > -1) {
                    mtc.competition = comp.substring(andindex + 1);
                    String[] tempArr = comp.split("\\|");
                    String homeClubKey = tempArr[0] + hK;
                    String awayClubKey = tempArr[0] + aK;
                    mtc.homeTeam = delegate.nationalTeams.get(homeClubKey);
                    mtc.awayTeam = delegate.nationalTeams.get(awayClubKey);
                }
                else {
                    // Club keys are resolved through addClubIfNotExists, which returns the club
                    // object stored in the application for that key.
                    mtc.homeTeam = delegate.addClubIfNotExists(hK);
                    mtc.awayTeam = delegate.addClubIfNotExists(aK);
                    mtc.competition = comp;
                }
                // The localized competition name is stored in both info and competition, and the
                // adapter shows competition.
                mtc.info = delegate.localizeComp(mtc.competition);
                mtc.competition = mtc.info;
                // A match whose home or away team cannot be found is dropped without an error.
                if (mtc.homeTeam != null && mtc.awayTeam != null) {
                    String hsStr = parts[3].substring(1, parts[3].length() - 1);
                    String asStr = parts[4].substring(1, parts[4].length() - 1);
                    mtc.homeScore = Integer.parseInt(hsStr);
                    mtc.awayScore = Integer.parseInt(asStr);
                    // In club and competition searches the ground comes from field 6. A value with
                    // '|' goes through addGroundIfNotExists, and any other value must already be
                    // in delegate.grounds. A match whose ground is still null is skipped, so
                    // getView can rely on a non-null ground.
                    if (clubSearch == true || compSearch == true) {
                        String groundStr = parts[6].substring(1, parts[6].length() - 1);
                        if (groundStr.contains("|")) {
                            mtc.ground = delegate.addGroundIfNotExists(groundStr);
                        }
                        else {
                            mtc.ground = delegate.grounds.get(groundStr);
                        }
                        if (mtc.ground == null) {
                            continue;
                        }
                    } else {
                        mtc.ground = delegate.selectedGround;
                    }
                    // One extra trailing field marks a match the user has already registered.
                    // Ground searches carry six base fields, so seven means registered. Club and
                    // competition searches carry seven, so eight means registered.
                    int arrSize = 7;
                    if (clubSearch || compSearch) {
                       arrSize = 8;
                    }
                    if (parts.length == arrSize) {
                        mtc.searchMatchAlreadyRegistered = true;
                    }
                    matches.add(mtc);
                }
            }
        }
        catch (Exception e) {
            // Any parse failure (not JSON, a missing field, a bad score) ends the loop. Rows added
            // before the failure stay in the list unsorted, and a no-matches dialog is shown.
            mAdapter.notifyDataSetChanged();
            showMsgError((String) getResources().getText(R.string.nomatches));
            return;
        }
        // Newest match first.
        Collections.sort(matches, new compareMatchDatoer2());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Draws rows straight from the matches list. The mode flags decide the row layout, whether the
     * ground label is filled and whether the plus button appears.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) MatchSearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        /**
         * Always returns an empty string. Callers read matches.get(position) directly.
         */
        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so colors,
            // background and button visibility always start from the layout. Every mode except
            // ground search uses the second layout, which has a ground label.
            convertView = mInflater.inflate(R.layout.matchlogocellplus, parent, false);
            if (clubSearch == true || showLast5 || h2h == true || myh2h == true || badgeMatches == true || compSearch == true) {
                convertView = mInflater.inflate(R.layout.matchlogocell2plus, parent, false);
            }
            TextView compLbl = (TextView) convertView.findViewById(R.id.matchcomplabel);
            TextView dateLbl = (TextView) convertView.findViewById(R.id.matchdatelabel);
            TextView homeLbl = (TextView) convertView.findViewById(R.id.hometeamlabel);
            TextView awayLbl = (TextView) convertView.findViewById(R.id.awayteamlabel);
            TextView scoreLbl = (TextView) convertView.findViewById(R.id.scorelabel);
            // Text colors are reset here because a registered row switches them to white further
            // down.
            dateLbl.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            homeLbl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            awayLbl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            scoreLbl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            compLbl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            Match mtc = matches.get(position);
            TextView gLbl = null;
            // This label exists only in the second layout. Its ground is never null:
            // processMatches sets the ground in search modes, and the local lists come with
            // matches that have one.
            if (clubSearch || showLast5 || h2h || myh2h || badgeMatches || compSearch) {
                gLbl = (TextView) convertView.findViewById(R.id.matchgroundlabel);
                gLbl.setText(mtc.ground.name);
                gLbl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            }
            compLbl.setText(mtc.competition);
            dateLbl.setText(delegate.dateAsString(mtc.date));
            homeLbl.setText(mtc.homeTeam.name);
            awayLbl.setText(mtc.awayTeam.name);
            scoreLbl.setText(mtc.homeScore + " - " + mtc.awayScore);
            Club hClub = mtc.homeTeam;
            // No logo is loaded for clubs the user added. National teams use a bundled drawable
            // named "c" plus their country's dbID, found by reflection on R.drawable. A missing
            // drawable leaves resID at -1 and the image untouched.
            if (!hClub.addedByUser) {
                if (hClub.nationalTeam) {
                    String logoName = "c" + delegate.getNKCountry(hClub.nk).dbID;
                    ImageView team = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                    int resID = -1;
                    try { resID = R.drawable.class.getField(logoName).getInt(null); } catch (Exception e1) {}
                    if (resID > -1) {
                        team.setImageResource(resID);
                    }
                }
                else {
                    // Other clubs load a PNG named after their dbID through Glide, showing the
                    // default club logo until it arrives.
                    ImageView team = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                    String mURL = "https://logos.matchapp.example/" + hClub.dbID + ".png";
                    Glide.with(getApplicationContext()).load(mURL).placeholder(R.drawable.defaultclublogo).into(team);
                }
            }
            Club aClub = mtc.awayTeam;
            if (!aClub.addedByUser) {
                if (aClub.nationalTeam) {
                    String logoName = "c" + delegate.getNKCountry(aClub.nk).dbID;
                    ImageView team = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                    int resID = -1;
                    try { resID = R.drawable.class.getField(logoName).getInt(null); } catch (Exception e1) {}
                    if (resID > -1) {
                        team.setImageResource(resID);
                    }
                }
                else {
                    ImageView team = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                    String mURL = "https://logos.matchapp.example/" + aClub.dbID + ".png";
                    Glide.with(getApplicationContext()).load(mURL).placeholder(R.drawable.defaultclublogo).into(team);
                }
            }
            // Rows alternate background colors: odd positions use row1color and even positions use
            // row2color.
            if (position%2 != 0) {
                convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
            }
            else {
                convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            Button addBtn = (Button)convertView.findViewById(R.id.plusbutton);
            // The plus button only appears in search modes. There, registered rows get their own
            // background with white text and no button.
            if (showLast5 || h2h || badgeMatches || myh2h) {
                addBtn.setVisibility(View.GONE);
            }
            else {
                if (mtc.searchMatchAlreadyRegistered == true) {
                    convertView.setBackgroundColor(Color.parseColor("#007d5c"));
                    dateLbl.setTextColor(Color.WHITE);
                    homeLbl.setTextColor(Color.WHITE);
                    awayLbl.setTextColor(Color.WHITE);
                    scoreLbl.setTextColor(Color.WHITE);
                    compLbl.setTextColor(Color.WHITE);
                    if (gLbl != null) {
                        gLbl.setTextColor(Color.WHITE);
                    }
                    addBtn.setVisibility(View.GONE);
                }
                else {
                    addBtn.setVisibility(View.VISIBLE);
                    // The position is stored as a String tag because registerMatch parses it back
                    // into an index into matches.
                    addBtn.setTag("" + position);
                    addBtn.setTextColor(Color.WHITE);
                    addBtn.setText("+");
                    addBtn.setTextSize(18);
                    // A focusable button inside a ListView row stops the row's own item clicks, so
                    // the button is kept unfocusable to keep onItemClick working.
                    addBtn.setFocusable(false);
                    addBtn.setFocusableInTouchMode(false);
                    addBtn.setOnClickListener(registerMatch);
                }
            }
            return convertView;
        }
    }

    /**
     * Posts one search and passes the raw reply text to processMatches on the main thread.
     */
    private class LoadMatchesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url;
                url = new URL(params[4]);
                // A LinkedHashMap keeps the form fields in insertion order: user ID, session ID,
                // the search field named by params[5], year, then gf=json. Each key and value is
                // URL-encoded in UTF-8.
                Map<String, Object> parms = new LinkedHashMap<>();
                parms.put("gUserDBID", params[0]);
                parms.put("gSID", params[1]);
                parms.put(params[5], params[2]);
                parms.put("year", params[3]);
                parms.put("gf", "json");
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : parms.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the number of UTF-8 bytes, not characters, so non-ASCII values
                // are counted correctly.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads one char at a time until read returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (Exception e) {
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            processMatches(result);
        }
    }

    View.OnClickListener registerMatch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only String tags set by getView are handled. A registered match returns early, so no
            // dialog opens for it.
            Object tag = v.getTag();
            if (tag instanceof String) {
                int position = Integer.parseInt(((String) tag));
                selMatch = matches.get(position);
                if (selMatch.searchMatchAlreadyRegistered == true) {
                    return;
                }
                showOptions();
            }
        }
    };

    protected class compareMatchDatoer2 implements Comparator<Match> {
        public int compare(Match a, Match b) {
            // Negating compareTo sorts in descending date order, and equal dates compare as 0.
            return (a.date.compareTo(b.date)) * -1;
        }
    }

    /**
     * Shows an untitled message dialog that a Handler closes after 2000 ms.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MatchSearchActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mBuilder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog alert = mBuilder.create();
        alert.show();
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                alert.dismiss();
            }
        };
        handler.postDelayed(r, 2000);
    }

    private void showMsgError(String msg) {
        // Shows the message as the title of a dark-themed dialog, which closes itself after 2000
        // ms.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MatchSearchActivity.this, AlertDialog.THEME_HOLO_DARK);
        mBuilder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog alert = mBuilder.create();
        alert.show();
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                alert.dismiss();
            }
        };
        handler.postDelayed(r, 2000);
    }

    private void saveMatchToServer() {
        // beingRegistered blocks a second submission for the same match while a save is pending.
        // It is cleared again only when the save fails.
        if (selMatch.beingRegistered == true) {
            return;
        }
        pb.setVisibility(View.VISIBLE);
        selMatch.beingRegistered = true;
        String hCIDStr = selMatch.homeTeam.dbID;
        String aCIDStr = selMatch.awayTeam.dbID;
        String hNatStr = "";
        // A national team is sent with ID "0" and a name string made of its dbID and name joined
        // by '|'. For example, dbID "7" and name "N" give "7|N".
        if (selMatch.homeTeam.nationalTeam == true) {
            hNatStr = selMatch.homeTeam.dbID + "|" + selMatch.homeTeam.name;
            hCIDStr = "0";
        }
        String aNatStr = "";
        if (selMatch.awayTeam.nationalTeam == true) {
            aNatStr = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
            aCIDStr = "0";
        }
        // SaveMatchTask reads these by position: 0 user, 1 session, 2 ground, 3 and 4 home ID and
        // name, 5 and 6 away ID and name, 7 date, 8 and 9 scores, 10 attendance. The competition
        // at index 11 is posted as the notes field.
        new SaveMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, selMatch.ground.dbID, hCIDStr, hNatStr, aCIDStr, aNatStr, delegate.dateAsDBString(selMatch.date),
                Integer.toString(selMatch.homeScore), Integer.toString(selMatch.awayScore), selMatch.attendance, selMatch.competition, "0", selMatch.matchDBID, selMatch.matchVisitDBID);
    }

    private class SaveMatchTask extends AsyncTask<String, Void, String> {
        // The match this save is for: selMatch moves on when the user taps another row meanwhile.
        private final Match match = selMatch;

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url;
                // Posts the visit as a URL-encoded form in the same way as LoadMatchesTask.
                url = new URL("https://backend.matchapp.example/addmatchvisit");
                Map<String, Object> parms = new LinkedHashMap<>();
                parms.put("gUserDBID", params[0]);
                parms.put("gSID", params[1]);
                parms.put("groundID", params[2]);
                parms.put("homeTeamID", params[3]);
                if (params[3] == "0") {
                    parms.put("homeTeamName", params[4]);
                }
                parms.put("awayTeamID", params[5]);
                if (params[5] == "0") {
                    parms.put("awayTeamName", params[6]);
                }
                parms.put("matchDate", params[7]);
                parms.put("homeScore", params[8]);
                parms.put("awayScore", params[9]);
                parms.put("attendance", params[10]);
                parms.put("notes", params[11]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : parms.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (Exception e) {
                // doInBackground runs off the main thread, so hiding the progress bar is posted
                // back to the view's thread.
                pb.post(new Runnable() {
                    public void run() {
                        pb.setVisibility(View.INVISIBLE);
                    }
                });
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            // The match captured at construction is used rather than the field, so the reply
            // updates the match that was actually sent.
            processSaveMatchResponse(result, match);
        }
    }

    /**
     * The parameter deliberately shadows the field and is the match captured by SaveMatchTask.
     */
    private void processSaveMatchResponse(String result, Match selMatch) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // On failure, beingRegistered is cleared so the user can try the plus button again.
        if (result.indexOf("error") != -1) {
            selMatch.beingRegistered = false;
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String) getResources().getText(R.string.couldnotstorematch));
            return;
        }
        // A successful reply is split on '|' into the visit ID and then the match ID. For example,
        // "55|900" sets matchVisitDBID to "55" and matchDBID to "900".
        String[] ids = result.split("\\|");
        selMatch.matchVisitDBID = ids[0];
        selMatch.matchDBID = ids[1];
        // Marking the match registered makes the next redraw show the registered row style without
        // a plus button.
        selMatch.searchMatchAlreadyRegistered = true;
        Ground g = selMatch.ground;
        g.addVisit(selMatch);
        // After addVisit, a visit count of 1 means this is the ground's first visit. The ground
        // then joins the user's grounds (addVisit has counted it in its clubs' leagues).
        if (g.visited == 1) {  // g was not added to user's Grounds
            delegate.addToMyGrounds(g);
        }
        try {
            // The club visit totals are updated for both teams, and any exception from that update
            // is ignored so the rest of the success path still runs.
            delegate.updateClubVisitsMatch(selMatch.homeTeam, selMatch.awayTeam, true);
        } catch (Exception e) {
        }
        pb.setVisibility(View.INVISIBLE);
        mAdapter.notifyDataSetChanged();
        // These two calls on the application object mark its match data for refresh and stop it
        // from using its local ground-visit file after this save.
        delegate.matchesNeedRefresh = true;
        delegate.dontUseLocalGVFile();
    }
}
