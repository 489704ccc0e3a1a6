/*
 * Lists match visits grouped by year, either for the signed-in user or for
 * delegate.selectedFriend, and exports all of the user's own visits as a CSV file. onResume
 * decides whether the per-year counts must be fetched (GetYearMatchesTask, then
 * processYearMatches) and whether a year's visits must be downloaded (DownloadMatchesTask, then
 * processDownloadedMatches). Each reply is merged into state held on the GroundhopperApplication
 * object, and prepareData rebuilds the flat cells list that MyAdapter draws. Tapping a year header
 * collapses, expands or downloads that year, and tapping a match opens HistMatchActivity. Export
 * first pages through every visit in batches of limit, then builds matchCSVString, asks for a
 * target document and writes the text in onActivityResult.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Most state lives on delegate or delegate.selectedFriend rather than here, so cached years,
 * collapse state and downloads survive leaving and reopening this screen.
 */
public class MatchPicsActivity extends AppCompatActivity {

    /**
     * Year that the next downloadMatches call fetches. It stays empty until prepareData sets it to
     * the first valid year in the counts string, which is the year processYearMatches downloads
     * first.
     */
    private String loadingYear = "";
    private MyAdapter mAdapter;
    /**
     * Flat list in display order that mixes year header cells (special true) with match cells. The
     * click listener and MyAdapter both index it by list position, so every rebuild by prepareData
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<ListCell> cells;
    private GroundhopperApplication delegate;
    private TextView headerText;
    private ListView statList;
    private ProgressBar pb;
    private Button exportButton;

    /**
     * Set only in onResume and read by every branch that picks between delegate's own fields and
     * delegate.selectedFriend's fields.
     */
    private Boolean ownMatches;

    /**
     * The item listener registered here reads ownMatches, which is assigned in onResume, and the
     * lifecycle always runs onResume before a row can be tapped.
     */
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The application object carries the session and all cached match data that this screen
        // reads.
        delegate = (GroundhopperApplication) getApplicationContext();
        // finish() does not stop this method, so it returns right after and the layout setup below
        // does not run. onResume repeats the check.
        if (delegate == null || !(delegate.initiated)) {
            // Restarts the app from its launch activity, with CLEAR_TOP, when the shared state is
            // not ready.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }


        setContentView(R.layout.friendstats);

        pb = findViewById(R.id.pbar);
        exportButton = findViewById(R.id.barbutton);
        // Export stays disabled until at least one year of own visits is downloaded. onResume,
        // processYearMatches and processDownloadedMatches enable it again.
        exportButton.setEnabled(false);

        // Refilled from scratch by doExportMatches on each export.
        sortedMatches = new ArrayList<Match>();

        statList = findViewById(R.id.statlist);
        headerText = findViewById(R.id.headerText);
        cells = new ArrayList<ListCell>();

        mAdapter = new MyAdapter();
        statList.setAdapter(mAdapter);

        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped position. It equals an index into cells because the list has
                // no header views and getCount returns cells.size().
                ListCell cl = cells.get(arg2);
                // For a header cell, mainText holds the first half of a "year:count" pair. For
                // example, counts "2023:14,2022:9" give headers with mainText "2023" and "2022".
                if (cl.special) {
                    String yearClicked = cl.mainText;
                    Boolean yearDownloaded = false;
                    Boolean yearCollapsed = false;

                    // Own mode: a year that is already downloaded is only moved into or out of
                    // collapsedYears and the list is redrawn. prepareData then leaves out the
                    // match cells of a collapsed year. A year that is not downloaded falls through
                    // to the download below.
                    if (ownMatches) {
                        yearDownloaded = delegate.downloadedYears.contains(yearClicked);
                        yearCollapsed = delegate.collapsedYears.contains(yearClicked);
                        if (yearDownloaded) {
                            if (yearCollapsed) {
                                delegate.collapsedYears.remove(yearClicked);
                            } else {
                                delegate.collapsedYears.add(yearClicked);
                            }
                            prepareData();
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                        // Download YearData...
                    } else {
                        // Friend mode uses the same toggle on selectedFriend's own downloadedYears
                        // and collapsedYears, so collapse state is kept separately for each
                        // friend.
                        yearDownloaded = delegate.selectedFriend.downloadedYears.contains(yearClicked);
                        yearCollapsed = delegate.selectedFriend.collapsedYears.contains(yearClicked);
                        if (yearDownloaded) {
                            if (yearCollapsed) {
                                delegate.selectedFriend.collapsedYears.remove(yearClicked);
                            } else {
                                delegate.selectedFriend.collapsedYears.add(yearClicked);
                            }
                            prepareData();
                            mAdapter.notifyDataSetChanged();

                            return;
                        }
                    }

                    // The download task keeps loadingYear, so its reply marks the year it was
                    // asked for, also when another year is clicked before it completes.
                    loadingYear = yearClicked;
                    downloadMatches(yearClicked);

                } else {

                    // HistMatchActivity receives only the "EK" or "VK" extra, so the tapped match
                    // and its ground travel through delegate. newVisit, editPreviousVisit and
                    // searchMatchAlreadyRegistered are reset before it starts.
                    delegate.selectedMatch = cl.match;
                    delegate.selectedGround =  delegate.selectedMatch.ground;

                    delegate.newVisit = false;
                    delegate.editPreviousVisit = false;
                    delegate.selectedMatch.searchMatchAlreadyRegistered = false;

                    Intent intent;
                    // Both branches open the same activity, and ownMatches decides only which
                    // extra key is set.
                    if (ownMatches) {
                        intent = new Intent(MatchPicsActivity.this, HistMatchActivity.class);
                        intent.putExtra("EK", 1);
                    } else {
                        intent = new Intent(MatchPicsActivity.this, HistMatchActivity.class);
                        intent.putExtra("VK", 1);
                    }
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Runs on every return to this screen, so ownMatches is re-read, the list is rebuilt from
     * delegate and network tasks may start again.
     */
    public void onResume() {	// NB -->... when first time activity is called (not resume) onResume() is called automatically afterwards !!

        super.onResume();

        pb.setVisibility(ProgressBar.INVISIBLE);

        if (delegate == null || !(delegate.initiated)) {
            startActivity(new Intent(MatchPicsActivity.this, UserDrawerActivity.class));
            finish();
        } else {

            // Masks the night-mode bits out of uiMode. System bar icons are asked for
            // dark-on-light only when night mode is not YES.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            Boolean isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
            Window myWindow = this.getWindow();
            GroundhopperApplication.updateSystemBarIcons(myWindow, !isDarkMode, this);

            ownMatches = true;
            Bundle extras = getIntent().getExtras();
            // When the extras lack the "ownMatches" key, getBoolean gives false, so any other
            // extra switches the screen to friend mode. With no extras at all it stays true.
            if (extras != null) {
                ownMatches = extras.getBoolean("ownMatches");
            }

            String headerFriend = (String) getResources().getText(R.string.mymatches);
            if (! ownMatches) {
                Friend f = delegate.selectedFriend;
                // In friend mode the header shows the friend's first name, passed through
                // delegate.trimws.
                headerFriend = delegate.trimws(f.firstName);
            }

            headerText.setText(headerFriend);

            // Own counts are refetched when matchesNeedRefresh is set or the cached counts string
            // is empty. A friend's counts are refetched only when empty. processYearMatches clears
            // matchesNeedRefresh after a fetch.
            Boolean refreshNeeded = false;
            if (ownMatches) {
                refreshNeeded = delegate.matchesNeedRefresh ? true : delegate.matchesPerYear.length() == 0;
            } else {
                refreshNeeded = delegate.selectedFriend.matchesPerYear.length() == 0;
            }

            cells.clear();
            // Draws whatever is already cached straight away, before any fetch started below
            // completes.
            prepareData();
            mAdapter.notifyDataSetChanged();

            // Same view as exportButton, since both are looked up by R.id.barbutton.
            Button barButton = (Button) findViewById(R.id.barbutton);
            barButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            barButton.setTextSize(12);

            barButton.setOnClickListener(exportMatches);
            // Export is offered only for own matches. The button is hidden, not removed, in friend
            // mode.
            if (ownMatches) {
                barButton.setVisibility(View.VISIBLE);
            } else {
                barButton.setVisibility(View.INVISIBLE);
            }

            if (refreshNeeded) {
                // Get Year tabulation
                getYearMatches();
            } else {
                // Cached counts path, own mode: export is enabled if any year is loaded. Otherwise
                // the first pair of matchesPerYear is downloaded, for example "2023:14,2022:9"
                // gives arr ["2023","14"] and loadingYear "2023". An empty string splits into
                // [""], fails the length-2 check and starts nothing. Friend mode starts no
                // download here.
                if (ownMatches) {
                    if (delegate.downloadedYears.size() > 0) {
                        exportButton.setEnabled(true);
                    }
                    if (delegate.downloadedYears.size() == 0) {
                        // No years downloaded :(
                        String tmp = delegate.matchesPerYear;
                        String[] arrW = tmp.split(",");
                        if (arrW.length > 0) {
                            String[] arr = arrW[0].split(":");
                            if (arr.length == 2) {
                                loadingYear = arr[0];
                                downloadMatches(loadingYear);
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pins the screen to portrait whenever the configuration changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * With empty bodies and no super call, no view state is saved or restored here. onResume
     * rebuilds the list from delegate instead.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Shared listener for the bar button, attached again in each onResume.
     */
    View.OnClickListener exportMatches = new View.OnClickListener() {

        public void onClick(View v){

            doExportMatches();

        }

    };


    /**
     * Rebuilds cells from the comma-separated "year:count" string. Each valid pair adds a header,
     * followed by that year's matches from yearMatchesDict unless the year is collapsed or has no
     * entry yet. Pieces that do not split into exactly two parts are skipped.
     */
    private void prepareData() {

        cells.clear();
        String tmp;
        if (ownMatches) {
            tmp = delegate.matchesPerYear;
        } else {
            tmp = delegate.selectedFriend.matchesPerYear;
        }
        // split drops trailing empty strings, so the early return only fires for strings made up
        // only of commas. An empty string yields [""] and the loop skips it through the length
        // check.
        String[] arr = tmp.split(",");

        if (arr.length == 0) return;

        for (String w: arr) {
            String[] a = w.split(":");
            if (a.length == 2) {
                String numV = a[1];
                String mainTxt = a[0];
                ListCell cl = new ListCell();
                cl.mainText = mainTxt;
                cl.numValue = numV;
                cl.special = true;
                Boolean yearDownloaded = false;
                if (ownMatches) {
                    yearDownloaded = delegate.downloadedYears.contains(mainTxt);
                } else {
                    yearDownloaded = delegate.selectedFriend.downloadedYears.contains(mainTxt);
                }
                // On a header, visual means "not downloaded yet" and makes MyAdapter show the
                // download icon.
                if (yearDownloaded) {
                    cl.visual = false;
                } else {
                    cl.visual = true;
                }
                cells.add(cl);

                // Only the first valid year is taken, and only while loadingYear is still empty,
                // so later rebuilds keep whatever year was set before.
                if (loadingYear.length() == 0) {
                    loadingYear = mainTxt;
                }

                ArrayList<Match> yearMatches;

                Boolean yearCollapsed = false;
                if (ownMatches) {
                    yearMatches = delegate.yearMatchesDict.get(mainTxt);
                    yearCollapsed = delegate.collapsedYears.contains(mainTxt);
                } else {
                    yearMatches = delegate.selectedFriend.yearMatchesDict.get(mainTxt);
                    yearCollapsed = delegate.selectedFriend.collapsedYears.contains(mainTxt);
                }

                // Null for a year with no entry in the dictionary, so a year that is not
                // downloaded shows only its header.
                if (yearMatches != null) {

                    if (!yearCollapsed) {
                        // Uses the default locale, giving text such as "Saturday 4 March 2023".
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");

                        delegate.out2("Matches in " + mainTxt + ": " + yearMatches.size());
                        for (Match m : yearMatches) {

                            ListCell cMv = new ListCell();
                            cMv.special = false;
                            cMv.secondaryText = sdf.format(m.date);
                            // Falls back to the stored plain names when the club object is not
                            // resolved. MyAdapter may resolve it later, but the cell text changes
                            // only on the next prepareData.
                            String homeTeamName = m.homeTeam != null ? m.homeTeam.name : m.homeTeamName;
                            String awayTeamName = m.awayTeam != null ? m.awayTeam.name : m.awayTeamName;
                            cMv.mainText = homeTeamName;
                            cMv.thirdText = awayTeamName;
                            cMv.numValue = m.badgeString;
                            // The visit id is turned into a string and compared
                            // case-insensitively. visual on a match cell selects the highlighted
                            // row colours in MyAdapter.
                            String currentVisitDBID = "" + m.matchVisitDBID;
                            if (currentVisitDBID.equalsIgnoreCase(delegate.bestMatchID)) {
                                cMv.visual = true;
                            } else {
                                cMv.visual = false;
                            }
                            // In friend mode a row is also highlighted when it is the friend's
                            // bestMatchEver. The delegate.bestMatchID check above runs in both
                            // modes.
                            if (!ownMatches) {
                                if (delegate.selectedFriend.bestMatchEver != null && currentVisitDBID.equalsIgnoreCase(delegate.selectedFriend.bestMatchEver.matchVisitDBID)) {
                                    cMv.visual = true;
                                }
                            }
                            // closed is true when the visit id is among the values of
                            // bestMatchIDYear. MyAdapter applies closed after visual, so its
                            // colours win when both are set.
                            if (delegate.bestMatchIDYear.containsValue(currentVisitDBID)) {
                                cMv.closed = true;
                            } else {
                                cMv.closed = false;
                            }
                            if (!ownMatches) {
                                if (delegate.selectedFriend.bestMatchIDYear.containsValue(currentVisitDBID)) {
                                    cMv.closed = true;
                                }
                            }
                            cMv.match = m;
                            cells.add(cMv);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the user's DBID, or the friend's DBID in friend mode, to the count endpoint. The reply
     * is handled on the UI thread by processYearMatches.
     */
    private void getYearMatches() {

        exportButton.setEnabled(false);

        String gUserDBID = delegate.gUserDBID;

        String friendDBID = gUserDBID;
        if (! ownMatches) {
            friendDBID = delegate.selectedFriend.DBID;
        }
        pb.setVisibility(ProgressBar.VISIBLE);
        MatchPicsActivity.GetYearMatchesTask ycTsk = new MatchPicsActivity.GetYearMatchesTask();
        ycTsk.execute(friendDBID);
    }

    /**
     * Type "0" download: the fourth and fifth task arguments are the year and the friend DBID,
     * which is empty in own mode.
     */
    protected void downloadMatches(String yearToDownload) {

        pb.setVisibility(ProgressBar.VISIBLE);
        // Must be assigned before the task is constructed, because DownloadMatchesTask copies this
        // field and loadingYear in its field initializers.
        downloadingAllMatches = false;

        String urlStr = ownMatches ? "https://api.backend.example/getuservisitsyearext" : "https://api.backend.example/getfriendvisitsyearext";

        String friendOrUserDBID = ownMatches ? "" : delegate.selectedFriend.DBID;
        DownloadMatchesTask dwTsk = new DownloadMatchesTask();
        dwTsk.execute(delegate.gUserDBID, delegate.gUserSID, urlStr, yearToDownload, friendOrUserDBID, "0");
    }

    /**
     * Type "1" download: offset and limit are passed in the year and friend slots, and
     * doInBackground sends them as "of" and "lmt". Only own visits are paged this way.
     */
    protected void downloadAllMatches() {
        pb.setVisibility(ProgressBar.VISIBLE);
        downloadingAllMatches = true;

        String urlStr = "https://api.backend.example/getuservisitsbatchext";
        DownloadMatchesTask dwTsk = new DownloadMatchesTask();
        // offset + "" and limit + "" turn the ints into the String arguments the task expects.
        dwTsk.execute(delegate.gUserDBID, delegate.gUserSID, urlStr, offset + "", limit + "", "1");
    }

    /**
     * loadingYear and downloadingAllMatches here are the values captured by the task when it
     * started, not the current fields of the activity.
     */
    private void processDownloadedMatches(String s, String loadingYear, Boolean downloadingAllMatches) {

        // A reply that arrives after the activity is closing is dropped before any view is
        // touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(s);
        // A failed request returns "error", which is not valid JSON, so the catch below returns
        // with the spinner hidden and nothing changed.
        if (s.equals("Server authentication error!")) {
            showMsgError((String)getResources().getText (R.string.servererror));
            return;
        }

        int matchesFound;

        // The reply is one JSON object whose values are match records. matchesFound counts its
        // keys, and each value is re-serialized and handed to parseMatchDBRecordExt.
        try {

            JSONObject jObject = new JSONObject(s);
            matchesFound = 0;
            for(Iterator<String> iter = jObject.keys(); iter.hasNext();) {
                matchesFound++;
                String value = jObject.getJSONObject(iter.next()).toString();

                if (ownMatches) {
                    delegate.parseMatchDBRecordExt(value, true);
                } else {
                    // In friend mode the parsed match is returned and attached with addVisit. In
                    // own mode the returned value is not used here.
                    Match foundMatch = delegate.parseMatchDBRecordExt(value, false);
                    if (foundMatch != null) {
                        delegate.selectedFriend.addVisit(foundMatch);
                        delegate.out2(foundMatch.getActText(""));
                    } else {
                        delegate.out2("Match is NULL:");
                        delegate.out2(value);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }


            // Three outcomes follow: the next step of batch paging, a finished year download for
            // the user, or a finished year download for a friend.
            if (ownMatches) {

                if (downloadingAllMatches) {
                    delegate.setMatchesPerYear();
                    // A full batch means there may be more matches to fetch
                    if (matchesFound == limit) {
                        // With limit 500, a reply with 500 records moves offset from 0 to 500 and
                        // requests the next batch. A reply with 120 ends paging, marks
                        // allMatchesDownloaded and re-enters doExportMatches, which now builds the
                        // file.
                        offset = offset + limit;
                        exportButton.setEnabled(false);
                        downloadAllMatches();
                    } else {
                        delegate.allMatchesDownloaded = true;
                        exportButton.setEnabled(true);
                        doExportMatches();
                    }
                } else {
                    // The year is added only once, and the year dictionary is rebuilt so
                    // prepareData finds the new matches.
                    if (! delegate.downloadedYears.contains(loadingYear)) {
                        delegate.downloadedYears.add(loadingYear);
                    }
                    delegate.updateYearMatchesDict();
                    exportButton.setEnabled(true);
                }
            } else {
                if (! delegate.selectedFriend.downloadedYears.contains(loadingYear)) {
                    delegate.selectedFriend.downloadedYears.add(loadingYear);
                }
                delegate.selectedFriend.updateYearMatchesDict();
            }

        // Rebuilds the list for every reply that parsed, including each batch during paging.
        prepareData();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * doInBackground expects six strings in this order: user DBID, session id, URL, year or
     * offset, friend DBID or limit, and download type "0" or "1".
     */
    private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
        // The year or batch this download is for: a click on another year, or on export, moves
        // loadingYear and downloadingAllMatches on meanwhile.
        private final String forYear = loadingYear;
        private final Boolean allMatches = downloadingAllMatches;

        protected String doInBackground(String... strings) {

            String gUserDBID = strings[0];
            String gSID = strings[1];
            String urlString = strings[2];
            String year = strings[3];
            String friendDBID = strings[4];
            int downloadType = Integer.parseInt(strings[5]);

            try {
                URL url = new URL(urlString);

                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", gUserDBID);
                params.put("gSID", gSID);

                // Type 0 fetches one year, and any other type sends the offset and limit of a
                // batch.
                if (downloadType == 0) {
                    params.put("year", year);
                    params.put("friendDBID", friendDBID);
                } else {
                    params.put("of", year);
                    params.put("lmt", friendDBID);
                }
                // Asks the server for JSON in every request.
                params.put("gf", "json");


                // Builds a form body in insertion order, URL-encoding each key and value as UTF-8,
                // for example "gUserDBID=...&gSID=...&year=...".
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
                // The length is that of the encoded UTF-8 bytes, which is also what gets written.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                // Reads the whole reply one char at a time. Any exception, including an HTTP error
                // status raised by getInputStream, is passed to delegate.out2 and turned into
                // "error".
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                return sb.toString();
            } catch (Exception e) {
                delegate.out2(e.toString());
            }
            return "error";
        }

        /**
         * Runs on the UI thread and passes the year and mode captured at construction.
         */
        protected void onPostExecute(String result) {
            processDownloadedMatches(result, forYear, allMatches);
        }
    }

    /**
     * Light dialog with the message that closes itself after 2000 ms. The Handler posts to the
     * looper of the calling thread, so it must be called from the UI thread.
     */
    private void showMsg(String msg) {

        AlertDialog.Builder adb = new AlertDialog.Builder(MatchPicsActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        adb.setTitle("").setMessage(msg).setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = adb.create();
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Dark dialog that shows the message as its title and also closes after 2000 ms.
     */
    private void showMsgError(String msg) {

        AlertDialog.Builder adb = new AlertDialog.Builder(MatchPicsActivity.this, AlertDialog.THEME_HOLO_DARK);
        adb.setTitle(msg).setIcon(R.drawable.alert);
        final AlertDialog dialog = adb.create();
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Takes one argument, the DBID whose per-year counts are wanted. Only that value is posted,
     * with no session id.
     */
    private class GetYearMatchesTask extends AsyncTask<String, Void, String> {



        protected String doInBackground(String... userID) {

            try {

                URL url = new URL("https://stats.backend.example/countyearmatches");

                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", userID[0]);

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
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (Exception e) {
                delegate.out2(e.toString());
            }

            return "error";
        }

        protected void onPostExecute(String s) {
            processYearMatches(s);
        }

    }

    private void processYearMatches(String s) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(ProgressBar.INVISIBLE);
        delegate.out2(s);
        // Any reply that contains "error" anywhere is treated as a failure, including the "error"
        // string returned by doInBackground.
        if (s.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // The raw reply is stored as the counts string that prepareData splits.
        if (ownMatches) {
            delegate.matchesPerYear = s;
            delegate.updateYearMatchesDict();
        } else {
            delegate.selectedFriend.matchesPerYear = s;
            delegate.selectedFriend.updateYearMatchesDict();
        }

        prepareData();
        mAdapter.notifyDataSetChanged();

        // Cleared in both modes, although only the own-mode check in onResume reads it.
        delegate.matchesNeedRefresh = false;

        // Download 1st loadingYear detailed
        if (ownMatches) {
            // Own mode downloads only when paging has not finished and no year is loaded yet.
            // loadingYear is then the first year that prepareData just set.
            if (! delegate.allMatchesDownloaded) {
                if (delegate.downloadedYears.size() == 0) {
                    exportButton.setEnabled(false);
                    downloadMatches(loadingYear);
                } else {
                    // some years already downloaded
                    exportButton.setEnabled(true);
                }
            } else {
                // allMatchesDownloaded
                exportButton.setEnabled(true);
            }
        } else {
            // Download the first year if none is loaded yet
            if (delegate.selectedFriend.downloadedYears.size() == 0) {
                downloadMatches(loadingYear);
            }
        }


    }

    /**
     * Each getView call inflates a new row instead of reusing convertView, so header and match
     * layouts are never mixed up when rows are recycled.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return cells.size();
        }

        /**
         * Returns an empty string because callers read the data from cells, never through getItem.
         */
        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ListCell cl = cells.get(position);

            // Header row: the year label, the count text and a download icon that is shown only
            // while the year is not downloaded.
            if (cl.special) {
                convertView = mInflater.inflate(R.layout.matchyearheader, parent, false);

                TextView yearLabel = convertView.findViewById(R.id.yearlabel);
                yearLabel.setText(cl.mainText);
                TextView matchesLabel = convertView.findViewById(R.id.matchvisitslabel);
                matchesLabel.setText(cl.numValue);
                ImageView iconLogo = convertView.findViewById(R.id.downloadicon);

                yearLabel.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                matchesLabel.setTextColor(getResources().getColor(R.color.headerlabelcolor));

                if (cl.visual) {
                    iconLogo.setVisibility(View.VISIBLE);
                } else {
                    iconLogo.setVisibility(View.GONE);
                }

                convertView.setBackgroundColor(getResources().getColor(R.color.headercolor));
                return convertView;
            }

            // Match row: mainText holds the home team, thirdText the away team and secondaryText
            // the formatted date, all set by prepareData.
            convertView = mInflater.inflate(R.layout.matchpiccell3, parent, false);

            TextView matchDateLabel = convertView.findViewById(R.id.matchdatelabel);
            matchDateLabel.setText(cl.secondaryText);

            TextView groundLabel = convertView.findViewById(R.id.groundlabel);
            groundLabel.setText(cl.match.ground.name);

            TextView hometeamLabel = convertView.findViewById(R.id.hometeamlabel);
            hometeamLabel.setText(cl.mainText);
            TextView awayteamLabel = convertView.findViewById(R.id.awayteamlabel);
            awayteamLabel.setText(cl.thirdText);
            TextView homescoreLabel = convertView.findViewById(R.id.homescorelabel);
            homescoreLabel.setText(cl.match.homeScore + "");
            TextView awayscoreLabel = convertView.findViewById(R.id.awayscorelabel);
            awayscoreLabel.setText(cl.match.awayScore + "");


            matchDateLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            groundLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            hometeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            awayteamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            homescoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            awayscoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));


            // Positions count header rows too, so the alternation can restart differently after
            // each header.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            // Applied after the stripe colour, and closed is applied after visual, so a closed row
            // always ends up with the closed colours.
            if (cl.visual) {
                convertView.setBackgroundColor(Color.parseColor("#8a7200"));
                matchDateLabel.setTextColor(Color.WHITE);
                homescoreLabel.setTextColor(Color.WHITE);
                awayscoreLabel.setTextColor(Color.WHITE);
                hometeamLabel.setTextColor(Color.WHITE);
                awayteamLabel.setTextColor(Color.WHITE);
                groundLabel.setTextColor(Color.WHITE);
            }

            if (cl.closed) {
                convertView.setBackgroundColor(Color.parseColor("#575f64"));
                matchDateLabel.setTextColor(Color.WHITE);
                homescoreLabel.setTextColor(Color.WHITE);
                awayscoreLabel.setTextColor(Color.WHITE);
                hometeamLabel.setTextColor(Color.WHITE);
                awayteamLabel.setTextColor(Color.WHITE);
                groundLabel.setTextColor(Color.WHITE);
            }


            ImageView matchPic = convertView.findViewById(R.id.matchpic);

            // Uses the visit's own picture by visit id. When hasPicture is false it falls back to
            // the ground's picture, looked up by ground dbID.
            String imgURLStr = "https://visitpics.media.example/" + cl.match.matchVisitDBID + ".jpg";
            if (! cl.match.hasPicture) {
                imgURLStr = "https://groundpics.media.example/" + cl.match.ground.dbID + ".jpg";

            }

            Glide.with(getApplicationContext())
                    .load(imgURLStr)
                    .transform(new RoundedCorners(10))
                    .into(matchPic);

            // Grey out the ground picture used when the visit has no own picture
            if (! cl.match.hasPicture) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter ff = new ColorMatrixColorFilter(matrix);
                matchPic.setColorFilter(ff);
            }


            // Resolves pending club ids through delegate.clubs while drawing, clearing each id
            // once found and clearing unknown once both are empty. This changes the shared Match,
            // so later drawing and the CSV export see the resolved clubs.
            if (cl.match.unknown) {
                if (cl.match.unknownHomeID.length() > 0) {
                    Club homeClub = delegate.clubs.get(cl.match.unknownHomeID);
                    if (homeClub != null) {
                        cl.match.homeTeam = homeClub;
                        cl.match.unknownHomeID = "";
                    }
                }

                if (cl.match.unknownAwayID.length() > 0) {
                    Club awayClub = delegate.clubs.get(cl.match.unknownAwayID);
                    if (awayClub != null) {
                        cl.match.awayTeam = awayClub;
                        cl.match.unknownAwayID = "";
                    }

                }

                if (cl.match.unknownHomeID.length() == 0 && cl.match.unknownAwayID.length() == 0) {
                    cl.match.unknown = false;
                }

            }

            Club homeTeam = cl.match.homeTeam;
            // Clubs added by the user get no logo. National teams use a bundled drawable named "c"
            // followed by the country dbID, found by reflection. When no such field exists, id
            // stays -1 and the view is left unchanged. Other clubs load their logo by club dbID,
            // with a placeholder.
            if (homeTeam != null && ! homeTeam.addedByUser) {
                if (homeTeam.nationalTeam) {
                    String logoFileName = "c" + delegate.getNKCountry(homeTeam.nk).dbID;

                    int id = -1;

                    ImageView homeLogo = convertView.findViewById(R.id.hometeamlogo);
                    try {
                        id = R.drawable.class.getField(logoFileName).getInt(null);
                    } catch (Exception e) {
                    }
                    if (id > -1) {
                        homeLogo.setImageResource(id);
                    }

                } else {
                    ImageView homeLogo = convertView.findViewById(R.id.hometeamlogo);
                    String logoURLStr = "https://logos.media.example/" + homeTeam.dbID + ".png";

                    Glide.with(getApplicationContext())
                            .load(logoURLStr)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(homeLogo);
                }

            }

            // Same logo lookup as for the home team.
            Club awayTeam = cl.match.awayTeam;
            if (awayTeam != null && ! awayTeam.addedByUser) {
                if (awayTeam.nationalTeam) {
                    String logoFileName = "c" + delegate.getNKCountry(awayTeam.nk).dbID;

                    int id = -1;

                    ImageView awayLogo = convertView.findViewById(R.id.awayteamlogo);
                    try {
                        id = R.drawable.class.getField(logoFileName).getInt(null);

                    } catch (Exception e) {
                    }
                    if (id > -1) {
                        awayLogo.setImageResource(id);
                    }
                } else {
                    ImageView awayLogo = convertView.findViewById(R.id.awayteamlogo);
                    String logoURLStr = "https://logos.media.example/" + awayTeam.dbID + ".png";

                    Glide.with(getApplicationContext())
                            .load(logoURLStr)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(awayLogo);
                }
            }

            // Up to four badge views exist, and all are hidden first so that only the badges
            // present are shown.
            ImageView badge0 = convertView.findViewById(R.id.mvbadge0);
            ImageView badge1 = convertView.findViewById(R.id.mvbadge1);
            ImageView badge2 = convertView.findViewById(R.id.mvbadge2);
            ImageView badge3 = convertView.findViewById(R.id.mvbadge3);

            badge0.setVisibility(View.GONE);
            badge1.setVisibility(View.GONE);
            badge2.setVisibility(View.GONE);
            badge3.setVisibility(View.GONE);

            // For match cells numValue holds m.badgeString. Three comma-separated entries show
            // badge0 to badge2, and entries past the fourth are ignored because the switch leaves
            // nxtBadge null. Each entry is turned into a file name by delegate.badgeValueString.
            if (cl.numValue.length() > 0) {
                String[] badgeStrings = cl.numValue.split(",");
                for (int i = 0; i < badgeStrings.length; i++) {
                    ImageView nxtBadge = null;

                    switch (i) {
                        case 0: nxtBadge = badge0; break;
                        case 1: nxtBadge = badge1; break;
                        case 2: nxtBadge = badge2; break;
                        case 3: nxtBadge = badge3; break;
                    }

                    if (nxtBadge != null) {
                        nxtBadge.setVisibility(View.VISIBLE);
                        String imgURLString = "https://logos.media.example/b" + delegate.badgeValueString(badgeStrings[i]) + ".png";

                        Glide.with(getApplicationContext())
                                .load(imgURLString)
                                .into(nxtBadge);
                    }

                }
            }

            return convertView;
        }

    }

    /**
     * Negates the date comparison, so matches sort newest first. The comparator below has the same
     * body, and export uses this one.
     */
    protected class compareMatchDatoerOmvendt implements Comparator<Match> {
        @Override
        public int compare(Match a, Match b) {
            return a.date.compareTo(b.date) * -1;
        }
    }

    protected class compareMatchDatoer implements Comparator<Match> {
        @Override
        public int compare(Match a, Match b) {
            return a.date.compareTo(b.date) * -1;
        }
    }

    /**
     * Paging state for downloadAllMatches. offset grows by limit after each full batch.
     */
    private int offset = 0;
    private int limit = 500;
    /**
     * Read by DownloadMatchesTask when it is constructed, not when its reply arrives.
     */
    private Boolean downloadingAllMatches = false;

    private ArrayList<Match> sortedMatches;

    /**
     * Lets onActivityResult recognise the reply of the document request made in
     * createFileAttachment.
     */
    private static final int WRITE_REQUEST_CODE = 1011;

    /**
     * Kept in a field because the document picker returns asynchronously and the text is written
     * only in onActivityResult.
     */
    private String matchCSVString = "";

    /**
     * Runs in two passes. If not every visit is loaded, it only starts paging and returns, and the
     * last batch calls back into this method. The second pass gathers the visits of all of
     * delegate.myGrounds, sorts them newest first and builds one line per visit.
     */
    private void doExportMatches() {
        delegate.out2("In exportMatches...");


        if (! delegate.allMatchesDownloaded) {
            downloadAllMatches();
            return;
        }

        sortedMatches.clear();

        for (Ground g: delegate.myGrounds) {

            for (Match m: g.visits) {
                sortedMatches.add(m);
            }
        }

        Collections.sort(sortedMatches, new compareMatchDatoerOmvendt());

        delegate.out2("sortedMatches: " + sortedMatches.size());
        pb.setVisibility(ProgressBar.VISIBLE);

        matchCSVString = "";

        for (Match m: sortedMatches) {
            String matchweek = m.info;

            // Strip the known prefixes from the info field
            if (matchweek.length() > 0) {
                // The prefixes are checked in order. For example, "w|2023|12" loses "w|" to become
                // "2023|12", and because its "|" is then at index 4, it ends up as "|12".
                if (matchweek.indexOf("n|") == 0) {
                    matchweek = matchweek.substring(2);
                }
                if (matchweek.indexOf("w|") == 0) {
                    matchweek = matchweek.substring(2);
                }
                if (matchweek.indexOf("|") == 4) {
                    matchweek = matchweek.substring(4);
                }

            }

            // Like prepareData, this falls back to homeTeamName and awayTeamName when a club is
            // unresolved. Fields are joined with ":" and each line ends with "\n".
            String homeTeamName = m.homeTeam != null ? m.homeTeam.name : m.homeTeamName;
            String awayTeamName = m.awayTeam != null ? m.awayTeam.name : m.awayTeamName;
            String line = delegate.dateAsDBString(m.date) + ":" + m.ground.name + ":" +  homeTeamName + ":" + awayTeamName + ":" +
                    m.homeScore + ":" + m.awayScore + ":" +
                    m.attendance + ":" + matchweek + "\n";

            // The lines build up in the field that onActivityResult later writes.
            matchCSVString += line;

        }

        // The spinner shown above is hidden only by writeToCSVFile.
        createFileAttachment();

    }

    /**
     * Asks the system to let the user choose where to create a text/csv document with a suggested
     * file name. The choice arrives in onActivityResult with WRITE_REQUEST_CODE.
     */
    private void createFileAttachment() {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "Matchlog matches.csv");
        startActivityForResult(intent, WRITE_REQUEST_CODE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Writes only when the request succeeded and returned data. A cancelled picker writes
        // nothing.
        if (requestCode == WRITE_REQUEST_CODE
                && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                writeToCSVFile(uri, matchCSVString);
            }
        }
    }

    /**
     * Writes on the UI thread through an OutputStreamWriter with the platform default charset,
     * which is UTF-8 on Android. An IOException hides the spinner and shows its message in the
     * error dialog.
     */
    private void writeToCSVFile(Uri uri, String content) {
        try {
            pb.setVisibility(ProgressBar.VISIBLE);

            OutputStream outputStream = this.getContentResolver().openOutputStream(uri);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

            bw.write(content);
            bw.flush();
            bw.close();

            pb.setVisibility(ProgressBar.INVISIBLE);

        } catch (IOException e) {
            pb.setVisibility(ProgressBar.INVISIBLE);
            showMsgError(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
