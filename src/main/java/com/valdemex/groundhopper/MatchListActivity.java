/*
 * Shows the matches seen at the selected ground, either the user's own visits or a friend's,
 * newest first under one header per year. onResume reads mode flags from the intent extras. It
 * then either downloads the ground's visits with a background POST or builds the list from data
 * already held by the application object. The task's result reaches processDownloadedMatches on
 * the main thread, which parses each JSON record into a Match and rebuilds the cells through
 * prepareData. MyAdapter draws header rows and match rows from those cells, and tapping a match
 * row stores the match on the application object and opens HistMatchActivity.
 */
package com.valdemex.groundhopper;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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

public class MatchListActivity extends AppCompatActivity {
    /**
     * Shared application object that carries the selected ground, friend and match, the user's DB
     * id and session id, and the caches that decide whether a download is needed.
     */
    private GroundhopperApplication delegate;
    private Button exportButton;
    /**
     * Flat list behind the ListView that mixes year header cells (special true) with one cell per
     * match; both getView and the click listener index it directly by list position.
     */
    private ArrayList<ListCell> cells;
    private TextView headerText;
    private ProgressBar pb;
    private ListView statList;
    private MyAdapter mAdapter;
    /**
     * Working copy of the ground's visits, sorted newest first; prepareData clears and refills it
     * each time it runs.
     */
    private ArrayList<Match> sortedMatches;

    /**
     * ownMatches starts true and the other two flags start false in the constructor; onResume
     * overwrites all three whenever the intent has extras.
     */
    private Boolean ownMatches = true;
    private Boolean friendMatches,picsMatches;

    public MatchListActivity() {
        this.friendMatches = false;
        this.picsMatches = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.delegate = (GroundhopperApplication)this.getApplicationContext();
        // When the application has not been initiated, the app's launch activity is started with
        // CLEAR_TOP and this one finishes, returning before any view is looked up.
        if (this.delegate == null || !this.delegate.initiated) {
            Intent intent = this.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(this.getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
            return;
        }
        this.setContentView(R.layout.friendstats);
        this.pb = this.findViewById(R.id.pbar );
        this.exportButton = this.findViewById(R.id.barbutton);
        // The export button is hidden and disabled, and this class never makes it visible again.
        this.exportButton.setVisibility(View.INVISIBLE);
        this.exportButton.setEnabled(false);
        this.statList = this.findViewById(R.id.statlist);
        this.headerText = findViewById(R.id.headerText);
        this.sortedMatches = new ArrayList<>();
        this.cells = new ArrayList<>();
        this.mAdapter = new MyAdapter();
        this.statList.setAdapter(this.mAdapter);
        this.statList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into cells because the adapter serves cells in the same
                // order; taps on year headers are ignored.
                ListCell cell = cells.get(position);
                if (cell.special) {
                    return;
                }
                // Rows only open the detail screen in own or friend mode; when both flags are
                // false, a tap does nothing.
                if (!ownMatches && !friendMatches)
                    return;
                // The chosen match travels through the application object rather than the intent;
                // newVisit and editPreviousVisit are both cleared before the detail screen opens.
                delegate.selectedMatch = cell.match;
                delegate.newVisit = false;
                delegate.editPreviousVisit = false;
                // antingen mina match eller träffade match
                Intent intent = new Intent(MatchListActivity.this, HistMatchActivity.class);
                // PK is always 0, while EK and VK are each added only in their own mode, so the
                // receiver can tell own matches from friend matches.
                intent.putExtra("PK",0);
                if (ownMatches)
                    intent.putExtra("EK",1);
                if (friendMatches)
                    intent.putExtra("VK",1);
                MatchListActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress bar is hidden on every resume; downloadMatches shows it again when a
        // download starts.
        this.pb.setVisibility(View.INVISIBLE);
        // Same initiated check as in onCreate, but here the app falls back to UserDrawerActivity.
        if (this.delegate == null || !this.delegate.initiated) {
            this.startActivity(new Intent(this, UserDrawerActivity.class));
            this.finish();
        } else {
            // lightmode is true unless the night-mode bits equal UI_MODE_NIGHT_YES, and it decides
            // the style of the system bar icons.
            int iMode = this.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            Boolean lightmode = iMode != Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(this.getWindow(),lightmode,this);
            // Bundle.getInt returns 0 for a missing key, so any extras without OM set to 1 switch
            // the screen into friend mode.
            ownMatches = true;
            Bundle extras = getIntent().getExtras();
            if (null != extras) {
                ownMatches = (extras.getInt("OM") == 1);
                friendMatches = (extras.getInt("FM") == 1);
                picsMatches = (extras.getInt("PM") == 1);
            }
            Ground g = this.delegate.selectedGround;

            this.delegate.out2("ownMatches: " + ownMatches);
            this.headerText.setText(g.name);
            // In own mode the visits are downloaded unless every match is already downloaded or
            // this ground is flagged loaded. In friend mode they are downloaded when the friend
            // has no entry for the ground. Otherwise the list is built from the cache; for
            // example, own mode with matchesLoaded true goes straight to prepareData.
            if (ownMatches && !this.delegate.allMatchesDownloaded && !g.matchesLoaded) {
                this.downloadMatches(this.delegate.gUserDBID);
            } else if (!ownMatches && this.delegate.selectedFriend.groundVisits.get(g) == null) {
                this.downloadMatches(this.delegate.selectedFriend.DBID);
            } else
                this.prepareData();
            // This runs straight away even after a download starts, so the list shows the old
            // cells until processDownloadedMatches rebuilds them.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Every configuration change locks the screen back to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Rebuilds sortedMatches and cells from the cached visits. If the friend has no entry for the
     * ground, it returns before clearing cells, so the old rows stay in place.
     */
    private void prepareData() {
        Ground g = this.delegate.selectedGround;

        this.sortedMatches.clear();
        if (ownMatches) {
            for (Match match : g.visits) {
                this.sortedMatches.add(match);
            }
        } else {
            if (this.delegate.selectedFriend.groundVisits.get(g) == null)
                return;
            for (Match match : this.delegate.selectedFriend.groundVisits.get(g)) {
                this.sortedMatches.add(match);
            }
        }
        Collections.sort(this.sortedMatches, new MatchListActivity.compareMatchDatoer());
        this.cells.clear();
        // With no matches, cells stays empty and no year header is added.
        if (this.sortedMatches.size() == 0)
            return;
        // The first header comes from the newest match, taking the first four characters of
        // dateAsDBString as the year; a date string shorter than four characters would throw
        // StringIndexOutOfBoundsException.
        Match match = this.sortedMatches.get(0);
        String year = this.delegate.dateAsDBString(match.date).substring(0,4);
        String lastyear = year;

        ListCell headerCell = new ListCell();
        headerCell.mainText = year;
        headerCell.special = true;
        this.cells.add(headerCell);
        for (Match m : this.sortedMatches) {
            year = this.delegate.dateAsDBString(m.date).substring(0,4);
            // Because the list is sorted newest first, a year change always starts a new header.
            // For example, matches in 2023, 2023 and 2021 give the cells [2023, m, m, 2021, m].
            if (!year.equalsIgnoreCase(lastyear)) {
                headerCell = new ListCell();
                headerCell.mainText = year;
                headerCell.special = true;
                this.cells.add(headerCell);
                lastyear = year;
            }
            ListCell cell = new ListCell();
            cell.special = false;
            // The formatter uses the default locale and full day and month names, for example
            // "Saturday 4 March 2023".
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy");
            String s = formatter.format(m.date);
            cell.secondaryText = s;
            // Own mode always takes the club objects' names. Friend mode prefers homeTeamName and
            // awayTeamName when they are not empty and falls back to the club's name otherwise.
            if (ownMatches)
                cell.mainText = m.homeTeam.name + " - " + m.awayTeam.name;
            else
                cell.mainText = "" +
                        (m.homeTeamName.length() > 0 ? m.homeTeamName : m.homeTeam.name) + " - " +
                        (m.awayTeamName.length() > 0 ? m.awayTeamName : m.awayTeam.name);
            cell.numValue = "" + m.homeScore + " - " + m.awayScore;
            cell.match = m;
            // thirdText holds the comma-separated badge string that getView splits into badge
            // images.
            cell.thirdText = m.badgeString;
            this.cells.add(cell);

        }
        // Each year header shows the number of matches that follow it
        int count = 0;
        // Walking backwards counts match cells until a header is reached, then stores that count
        // on the header and starts again. For [2023, m, m, 2021, m], 2021 gets "1" and 2023 gets
        // "2".
        for (int i = this.cells.size() - 1; i >= 0; i--) {
            ListCell tmp = this.cells.get(i);
            if (tmp.special) {
                tmp.numValue = "" + count;
                count = 0;
            } else
                count++;
        }
    }
    /**
     * friend is the DB id whose visits are requested: the user's own id in own mode, the friend's
     * id otherwise. The array order (user id, session id, friend id, ground id) must match
     * params[0..3] in doInBackground.
     */
    protected void downloadMatches(String friend) {
        this.pb.setVisibility(View.VISIBLE);
        DownloadMatchesTask task = new DownloadMatchesTask();
        task.execute(new String[] { this.delegate.gUserDBID, this.delegate.gUserSID, friend, this.delegate.selectedGround.dbID});
    }
    private void processDownloadedMatches(String response) {
        // The result can arrive after the screen has closed, and then no view is touched.
        if (this.isFinishing() || this.isDestroyed() )
            return;
        this.pb.setVisibility(View.INVISIBLE);
        this.delegate.out2(response);
        // "error" is the value doInBackground returns on any exception; the list is then left as
        // it was and matchesLoaded stays false.
        if (response.equalsIgnoreCase("error")) {
            this.delegate.out2("Response contains 'error'");
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Each top-level key holds one match record, which is passed as JSON text together
            // with the ownMatches flag. In friend mode each non-null result is added to
            // selectedFriend, where prepareData later finds it through groundVisits; in own mode
            // this loop only logs the result.
            for (Iterator<String> it = jsonResponse.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject obj = jsonResponse.getJSONObject(key);
                Match dbm = this.delegate.parseMatchDBRecordExt(obj.toString(),ownMatches);
                if (dbm != null)
                    this.delegate.out2(dbm.getActText(""));
                this.delegate.out2("Visits: " + this.delegate.selectedGround.visits.size());
                if (!ownMatches && dbm != null)
                    this.delegate.selectedFriend.addVisit(dbm);
            }
        } catch (Exception e) {
            this.delegate.out2("downloadMyGrounds(): " + e.getMessage());
            return;
        }
        // The ground is flagged loaded only after the whole response parsed, which stops onResume
        // from downloading it again in own mode.
        if (ownMatches)
            this.delegate.selectedGround.matchesLoaded = true;
        this.prepareData();
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the form on a background thread and hands back either the response body or "error";
     * onPostExecute then forwards it on the main thread.
     */
    private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
        private DownloadMatchesTask() {}

        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.example/getuservisitsgroundext");
                // LinkedHashMap keeps the fields in insertion order. Each key and value is
                // URL-encoded as UTF-8 and the pairs are joined with '&', giving for example
                // gUserDBID=12&gSID=...&gf=json.
                Map<String, Object> parameters = new LinkedHashMap();
                parameters.put("gUserDBID", params[0]);
                parameters.put("gSID", params[1]);
                parameters.put("gFriendDBID", params[2]);
                parameters.put("groundID", params[3]);
                parameters.put("gf", "json");
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : parameters.entrySet()) {
                    if (postData.length() != 0)
                        postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()),"UTF-8"));
                }
                // Content-Length counts the UTF-8 bytes, which can be more than the number of
                // characters when names contain non-ASCII letters.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // The connection attempt times out after 60 seconds.
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                // For HTTP status codes of 400 and above, getInputStream throws an IOException, so
                // such replies also end up as "error".
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // The body is read one character at a time until read returns -1.
                for (int c = in.read(); c >= 0; c = in.read())
                    sb.append((char)c);
                return sb.toString();
            } catch (Exception e) {
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            MatchListActivity.this.processDownloadedMatches(result);
        }
    }
    /**
     * Serves cells to the ListView. getItem always returns an empty string and the item id is the
     * position, so callers work from cells directly.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyAdapter() {
            this.mInflater = (LayoutInflater)MatchListActivity.this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListCell cell = cells.get(position);

            if (cell.special) {
                convertView = this.mInflater.inflate(R.layout.countryheader3,parent,false);
                TextView text = convertView.findViewById(R.id.countryheadername);
                text.setText(cell.mainText);
                text.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                text = convertView.findViewById(R.id.countryvisits);
                text.setText(cell.numValue);
                text.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                convertView.setBackgroundColor(getResources().getColor(R.color.headercolor));
                return convertView;
            }
            convertView = this.mInflater.inflate(R.layout.matchpiccell3, parent, false);

            Match m = cell.match;
            String gst;
            TextView text;
            text = convertView.findViewById(R.id.matchdatelabel);
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy");
            String s = formatter.format(m.date);
            text.setText(s);

            text = convertView.findViewById(R.id.groundlabel);
            text.setText(m.ground.name);

            String homeName,awayName;
            if (m.homeTeam != null)
                homeName = m.homeTeam.name;
            else
                homeName = m.homeTeamName;

            if (m.awayTeam != null)
                awayName = m.awayTeam.name;
            else
                awayName = m.awayTeamName;
            text = convertView.findViewById(R.id.hometeamlabel);
            text.setText(homeName);
            text = convertView.findViewById(R.id.awayteamlabel);
            text.setText(awayName);
            text = convertView.findViewById(R.id.homescorelabel);
            text.setText(""+ m.homeScore);
            text = convertView.findViewById(R.id.awayscorelabel);
            text.setText(""+ m.awayScore);
            // Row colour alternates by absolute list position, so header rows also shift the
            // pattern.
            if (position % 2 != 0)
                convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
            else
                convertView.setBackgroundColor(getResources().getColor(R.color.row2color));

            ImageView pic = (ImageView)convertView.findViewById(R.id.matchpic);
            // The visit's own picture is loaded by matchVisitDBID when hasPicture is set;
            // otherwise the ground's picture is loaded by ground dbID.
            gst = "https://matchpics.example/" + m.matchVisitDBID + ".jpg";
            if (!m.hasPicture)
                gst = "https://stadiumpics.example/" + m.ground.dbID + ".jpg";

            Glide.with(MatchListActivity.this.getApplicationContext())
                    .load(gst).into(pic);
            if (!m.hasPicture) {
                // Show the fallback ground picture in grayscale
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                pic.setColorFilter(filter);
            }

            Club club;
            // Crests are only set for clubs not added by the user. National teams use a bundled
            // drawable named "c" plus the country's dbID, looked up by reflection on R.drawable,
            // and a missing field leaves id at -1 and the image unchanged. Other clubs load a
            // remote crest, showing the default logo until it arrives.
            if ((club = m.homeTeam) != null && !club.addedByUser) {
                if (club.nationalTeam) {
                    String nationakey = "c" + MatchListActivity.this.delegate.getNKCountry(club.nk).dbID;
                    int id = -1;
                    pic = (ImageView)convertView.findViewById(R.id.hometeamlogo);
                    try {
                        id = R.drawable.class.getField(nationakey).getInt(null);
                    } catch (Exception e) {
                        id = -1;
                    }
                    if (id > -1)
                        pic.setImageResource(id);
                } else {
                    pic = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                    gst = "https://crests.example/" + club.dbID + ".png";
                    Glide.with(MatchListActivity.this.getApplicationContext())
                            .load(gst)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(pic);
                }
            }
            // The away crest follows the same rules as the home crest, just applied to
            // awayTeamlogo.
            if ((club = m.awayTeam) != null && !club.addedByUser) {
                if (club.nationalTeam) {
                    String nationakey = "c" + MatchListActivity.this.delegate.getNKCountry(club.nk).dbID;
                    int id = -1;
                    pic = (ImageView)convertView.findViewById(R.id.awayteamlogo);
                    try {
                        id = R.drawable.class.getField(nationakey).getInt(null);
                    } catch (Exception e) {
                        id = -1;
                    }
                    if (id > -1)
                        pic.setImageResource(id);
                } else {
                    pic = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                    gst = "https://crests.example/" + club.dbID + ".png";
                    Glide.with(MatchListActivity.this.getApplicationContext())
                            .load(gst)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(pic);
                }
            }
            text = convertView.findViewById(R.id.matchdatelabel);
            text.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            text = convertView.findViewById(R.id.groundlabel);
            text.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            text = convertView.findViewById(R.id.hometeamlabel);
            text.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            text = convertView.findViewById(R.id.awayteamlabel);
            text.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            text = convertView.findViewById(R.id.homescorelabel);
            text.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            text = convertView.findViewById(R.id.awayscorelabel);
            text.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            ImageView mvb0, mvb1, mvb2, mvb3;
            mvb0 = convertView.findViewById(R.id.mvbadge0);
            mvb1 = convertView.findViewById(R.id.mvbadge1);
            mvb2 = convertView.findViewById(R.id.mvbadge2);
            mvb3 = convertView.findViewById(R.id.mvbadge3);

            // All four badge slots are hidden first, and one slot is shown per badge entry.
            mvb0.setVisibility(View.GONE);
            mvb1.setVisibility(View.GONE);
            mvb2.setVisibility(View.GONE);
            mvb3.setVisibility(View.GONE);


            // The length check matters because splitting an empty string yields one empty entry,
            // which would show a blank badge. Only the first four entries get a slot, so
            // "a,b,c,d,e" shows four badges and drops the fifth.
            if (cell.thirdText.length() > 0) {
                String[] badgs = cell.thirdText.split(",");
                for (int q = 0; q < badgs.length; q++) {
                    ImageView pict = null;

                    switch (q) {
                        case 0:
                            pict = mvb0;
                            break;
                        case 1:
                            pict = mvb1;
                            break;
                        case 2:
                            pict = mvb2;
                            break;
                        case 3:
                            pict = mvb3;
                            break;
                        default:
                            break;
                    }
                    if (pict != null) {
                        pict.setVisibility(View.VISIBLE);
                        // Each badge image URL is built from the value badgeValueString returns
                        // for that entry.
                        String str1 = "https://crests.example/b" +
                                MatchListActivity.this.delegate.badgeValueString(badgs[q]) + ".png";
                        Glide.with(MatchListActivity.this.getApplicationContext())
                                .load(str1).into(pict);
                    }

                }
            }
            return convertView;
        }
    }
    /**
     * Orders matches newest first by negating Date.compareTo; matches with the same date compare
     * as 0.
     */
    protected class compareMatchDatoer implements Comparator<Match> {
        @Override
        public int compare(Match o1, Match o2) {
            return o1.date.compareTo(o2.date) * -1;
        }
    }
}
