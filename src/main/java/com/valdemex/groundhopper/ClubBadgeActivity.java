/*
 * Shows one club badge: a progress bar of the user's qualifying matches against the badge's
 * thresholds (or streak steps), an optional link to a competition page and, for paying users, a
 * day-grouped list of upcoming fixtures. onResume gets the badge from the application object using
 * the "badgeType" extra. It then either draws from data already cached on the Badge or starts
 * LoadMatchesTask and LoadFixturesTask. Those tasks POST form data off the UI thread and pass the
 * raw reply to processMatches and processFixtures, which parse it into Match objects, store them
 * on the Badge and set its loaded flags so later resumes skip the network. createCells flattens
 * the fixtures into header and match rows for MyAdapter, and taps hand the chosen badge, ground or
 * match to other screens through shared fields on GroundhopperApplication.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class ClubBadgeActivity extends AppCompatActivity {

    // Application-wide state, cast from the application context: user and session IDs, the club,
    // ground and national-team lookup maps, and the selection fields other activities read.
    private GroundhopperApplication delegate;
    // The badge on screen, set in onResume from the "badgeType" extra; every handler and both
    // graph views dereference it, so the screen needs that extra to be present.
    private Badge category;
    private TextView header,fixHeading,infoLabel,explanation;
    private RelativeLayout derbyView,infoView;
    private ImageView clubLogo;
    private LinearLayout vGraph;
    // Recomputed on each onResume from the night-mode flag and read by the graph views' onDraw to
    // pick bar and label colours.
    private Boolean darkMode = false;
    private ProgressBar pb;
    private MyAdapter mAdapter;
    private ListView fixList;
    // Flat row model for the fixture list; its indexes are the list positions, so the click
    // listener and MyAdapter both index it with the same position.
    private ArrayList <ListCell> cells;
    private int requestBadgeType;
    // Kept so loadFixtures can tell whether a previous fetch is still running.
    private LoadFixturesTask fixturesTask;
    // The part of the badge url after "@", sent to WikipediaActivity as the "CR" extra.
    private String competitionURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        getApplication().setTheme(R.style.Theme_Grey);
        // A window feature must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clubbadge);
        delegate = (GroundhopperApplication) getApplicationContext();
        header = findViewById(R.id.headerText);
        fixHeading = findViewById(R.id.fixheading);
        fixList = findViewById(R.id.fixturelist);
        clubLogo = findViewById(R.id.clubLogo);
        vGraph = findViewById(R.id.vGraph);
        explanation = findViewById(R.id.explanation);
        infoView = findViewById(R.id.infoView);
        infoLabel = findViewById(R.id.infoLabel);
        derbyView = findViewById(R.id.derby);
        pb = findViewById(R.id.pbar);
        cells = new ArrayList<>();
        // The adapter is bound to the still-empty cells list; createCells fills it later and calls
        // notifyDataSetChanged.
        mAdapter = new MyAdapter();
        fixList.setAdapter(mAdapter);

        // Tapping the graph opens the list of qualifying matches, which showMatches only allows
        // once they are loaded and non-empty.
        vGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMatches();
            }
        });

        derbyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRanking();
            }
        });

        // Opens the competition page. The url has the form "label@link", so for "Cup@page" the
        // extra "CR" is "page".
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category.url.length() == 0) { return; }
                Intent i = new Intent(ClubBadgeActivity.this,WikipediaActivity.class);
                String[] parts = category.url.split("@");
                competitionURL = parts[1];
                i.putExtra("CR",competitionURL);
                startActivity(i);
            }
        });

        fixList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions map straight onto cells because the adapter's getCount is
                // cells.size().
                ListCell cell = cells.get(position);
                // Header rows (special) and rows without a ground do not react to taps.
                if (cell.special) { return; }
                Ground theGround = cell.ground;
                if (theGround == null) { return; }
                // Tapping the match that is already selected does nothing, so the same match
                // screen is not opened twice.
                if (cell.match == delegate.selectedMatch) { return; }
                // FutureMatchActivity gets the match through these shared fields rather than
                // through intent extras.
                delegate.selectedGround = cells.get(position).ground;
                delegate.selectedMatch = cells.get(position).match;
                Intent i = new Intent(ClubBadgeActivity.this,FutureMatchActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen is locked to portrait whenever the configuration changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {

        // If the user picked a language that differs from the current locale, it is re-applied to
        // the resources before super.onResume, so text loaded afterwards uses it.
        if (delegate != null) {
            String currentlocale = getResources().getConfiguration().locale.toString();
            if ((delegate.languageSelected) && (!delegate.language.equalsIgnoreCase(currentlocale))) {
                delegate.updateResources(delegate.language);
                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(delegate.language);
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }
        super.onResume();

        boolean isNightMode = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Dark system bar icons are requested only in light mode, so they stay visible against the
        // bar.
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNightMode, this);
        pb.setVisibility(View.INVISIBLE);
        // After the process is recreated, the application state may be uninitialised; the app is
        // then relaunched from its launcher activity and this screen closes.
        if ((delegate == null) || (!delegate.initiated)) {
            // App state is not initialised: restart from the launcher activity
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            requestBadgeType = extras.getInt("badgeType");
            category = delegate.getBadgeCategoryForType(requestBadgeType);
        }

        darkMode = false;
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            darkMode = true;
        }

        // Logs the screen width, which the graph views also use to centre their bar.
        delegate.out2("" + delegate.screenWidth);
        fixHeading.setText(category.txt);
        // The logo URL is built from the club's database ID, and Glide loads it into the header
        // image.
        String logoUrl = "https://logos.example/" + category.club.dbID + ".png";
        Glide.with(getApplicationContext()).load(logoUrl).into(clubLogo);

        String expl = (String) getResources().getText(R.string.cbcheckin);
        // The "%%%" placeholder in the check-in text is replaced by the club name.
        expl = expl.replace("%%%",category.club.name);
        explanation.setText(expl);

        // The badge url has the form "label@link"
        if (category.url.length() > 0) {
            infoView.setVisibility(View.VISIBLE);
            String[] parts = category.url.split("@");
            competitionURL = parts[1];
            infoLabel.setText(parts[0]);
        } else {
            infoView.setVisibility(View.INVISIBLE);
        }

        // Qualifying matches are fetched once per badge; after that the cached list is drawn
        // straight away.
        if (!category.qMatchesLoaded) {
            loadMatches();
        } else {
            drawBar();
        }

        // Free subscribers never see fixtures. For others, fixtures are fetched once and then
        // rebuilt from the cache on later resumes.
        if (delegate.subscriptionStatus.equals("free")) {
            fixList.setVisibility(View.INVISIBLE);
        } else {
            if (!category.fixturesLoaded) {
                fixList.setVisibility(View.INVISIBLE);
                loadFixtures();
            } else {
                fixList.setVisibility(View.VISIBLE);
                createCells();
            }
        }
    }

    // Neither override calls super, so the framework keeps no view state across recreation;
    // onResume rebuilds the screen from delegate and category.
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
    }

    // The ranking screen gets the badge through delegate.selectedBadge rather than through an
    // extra.
    private void showRanking() {
        Intent i = new Intent(ClubBadgeActivity.this,ClubBadgeRankingActivity.class);
        delegate.selectedBadge = category;
        startActivity(i);
    }

    // Nothing happens until processMatches has set qMatchesLoaded and found at least one match.
    private void showMatches() {
        if (!category.qMatchesLoaded) { return; }
        if (category.qMatches.size() == 0) { return; }
        Intent i = new Intent(ClubBadgeActivity.this,MatchSearchActivity.class);
        // The flag "badgeMatches" = 1 is the only extra; the matches themselves travel on
        // delegate.selectedBadge.
        i.putExtra("badgeMatches",1);
        delegate.selectedBadge = category;
        startActivity(i);
    }

    private void loadFixtures() {
        // The start date is today, in the database date format, so only fixtures from today on are
        // asked for.
        Date today = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(today);
        String from = delegate.dateAsDBString(now.getTime());
        delegate.out2("CLUB BADGE FIXTURES!");
        // The progress bar is shown even when the guard below returns; the running task's
        // processFixtures hides it again.
        pb.setVisibility(View.VISIBLE);
        // A fetch still running is not started again, so its fixtures are not added twice.
        if (fixturesTask != null && fixturesTask.getStatus() != AsyncTask.Status.FINISHED) { return; }
        fixturesTask = new LoadFixturesTask();
        // Argument order (user ID, session ID, from date, badge type) must match strings[0] to
        // strings[3] in LoadFixturesTask.
        fixturesTask.execute(delegate.gUserDBID, delegate.gUserSID, from,"" + requestBadgeType);
    }

    private void processFixtures(String result) {
        // The task can finish after the activity is gone; views are then left alone.
        if (ClubBadgeActivity.this.isFinishing() || ClubBadgeActivity.this.isDestroyed()) { return; }
        pb.setVisibility(View.INVISIBLE);
        try {
            // An "error" reply is not JSON, so this throws; the catch logs it and fixturesLoaded
            // stays false, so the next onResume retries.
            JSONObject jObject = new JSONObject(result);
            int len = jObject.length();
            // An empty object also leaves fixturesLoaded false and skips createCells, which reads
            // fixtures.get(0) and needs at least one fixture.
            if (len == 0) { return; }
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String jo = jObject.getString(key);
                // Each value is a bracketed list of quoted fields
                jo = jo.substring(1,(jo.length() - 1));
                // After the brackets are stripped, the fields are split on commas and each loses
                // its surrounding quote characters. For ["D","H","A","K","x","C","G"] the date is
                // D, the teams H and A, kickoff K, competition C and ground G; index 4 is not read
                // here.
                String addresses[] = jo.split(",");
                String d1 = addresses[0];
                d1 = d1.substring(1,(d1.length() - 1));
                Date date = new Date(delegate.dbStringAsMS(d1));
                Match match = new Match(date);
                match.fixtureID = key;
                String thome = addresses[1];
                thome = thome.substring(1,(thome.length() - 1));
                String taway = addresses[2];
                taway = taway.substring(1,(taway.length() - 1));
                d1 = addresses[5];
                d1 = d1.substring(1,(d1.length() - 1));
                // A competition field with '|' marks national teams. For "W|Cup" with home field
                // "12", the home team is nationalTeams.get("W12") and the competition is "Cup".
                // Without '|', clubs are found or created by name ID.
                int dd = d1.indexOf('|');
                if (dd > -1) {
                    String[] parts = d1.split("\\|");
                    match.competition = d1.substring(dd + 1);
                    String home = parts[0] + thome;
                    String away = parts[0] + taway;
                    match.homeTeam = delegate.nationalTeams.get(home);
                    match.awayTeam = delegate.nationalTeams.get(away);
                } else {
                    match.homeTeam = delegate.addClubIfNotExists(thome);
                    match.awayTeam = delegate.addClubIfNotExists(taway);
                    match.competition = d1;
                }
                d1 = addresses[3];
                d1 = d1.substring(1,(d1.length() - 1));
                match.kickoff = d1;
                // Competition texts shorter than 3 characters are blanked, and createCells then
                // shows the home team's league name instead.
                if (match.competition.length() < 3) { match.competition = ""; }
                match.competition = delegate.localizeComp(match.competition);
                d1 = addresses[6];
                d1 = d1.substring(1,(d1.length() - 1));
                match.ground = delegate.addGroundIfNotExists(d1);
                // Fixtures are appended without clearing; the fixturesLoaded flag and the
                // running-task check in loadFixtures keep a second fetch from starting.
                category.fixtures.add(match);
            }
        } catch (Exception ignored) {
            delegate.out2(ignored.getMessage());
            return;
        }
        category.fixturesLoaded = true;
        // Ascending date order is needed because createCells starts a new day header only when the
        // date changes from the previous row.
        Collections.sort(category.fixtures, new CompareBadgeFixtures());
        createCells();
    }

    // Rebuilds the list rows: one header for each distinct day, followed by that day's matches.
    // Fixtures on today, today and a later date give Today, two match rows, a weekday-date header
    // and one match row, which is five cells. Requires a non-empty, date-sorted fixtures list.
    private void createCells() {
        cells.clear();
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // The "tomorrow" label is chosen by comparing database date strings, so the time of day
        // does not matter.
        cal.add(Calendar.DAY_OF_YEAR,1);
        Date tomorrow = cal.getTime();
        String refDate = delegate.dateAsDBString(today);
        String tomorrowRefDate = delegate.dateAsDBString(tomorrow);
        Date date = category.fixtures.get(0).date;
        String currentDate = delegate.dateAsDBString(date);

        // The first header comes from the first fixture; the loop below adds a header only when a
        // later fixture's day differs.
        ListCell cell = new ListCell();
        cell.special = true;
        if (currentDate.equalsIgnoreCase(refDate)) {
            cell.mainText = (String) getResources().getText(R.string.today);
        } else {
            if (currentDate.equalsIgnoreCase(tomorrowRefDate)) {
                cell.mainText = (String) getResources().getText(R.string.tomorrow);
            } else {
                // Days other than today and tomorrow are shown in full, such as a weekday, day,
                // month name and year, using the device's default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
                cell.mainText = dateFormat.format(date);
            }
        }
        cells.add(cell);

        for (Match match : category.fixtures) {
            String nD = delegate.dateAsDBString(match.date);
            if (!nD.equalsIgnoreCase(currentDate)) {
                ListCell cell2 = new ListCell();
                cell2.special = true;
                currentDate = nD;
                if (currentDate.equalsIgnoreCase(refDate)) {
                    cell2.mainText = (String) getResources().getText(R.string.today);
                } else {
                    if (currentDate.equalsIgnoreCase(tomorrowRefDate)) {
                        cell2.mainText = (String) getResources().getText(R.string.tomorrow);
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
                        cell2.mainText = dateFormat.format(match.date);
                    }
                }
                cells.add(cell2);
            }
            ListCell cell3 = new ListCell();
            cell3.special = false;
            if (match.competition.length() > 0) {
                cell3.mainText = match.competition;
            } else {
                // Fixtures with a blank competition show the home club's league name.
                cell3.mainText = match.homeTeam.pLeague.name;
            }
            cell3.secondaryText = match.homeTeam.name + " - " + match.awayTeam.name;
            Ground ground = match.ground;
            // Holds the ground name; the adapter reads the ground name from the match itself.
            cell3.numValue = ground.name;
            String mK = ": ";
            cell3.thirdText = (String) getResources().getText(R.string.kickoff) + mK + match.kickoff;
            cell3.ground = ground;
            cell3.club = match.homeTeam;
            cell3.match = match;
            cells.add(cell3);
        }
        fixList.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    // Badges whose text contains "Streak" use a different endpoint; drawBar makes the same check
    // to choose the streak graph.
    private void loadMatches() {
        pb.setVisibility(View.VISIBLE);
        delegate.out2("Loading badge matches...");
        String url = "https://backend.example/getclubbadgematchesext";
        if (category.txt.contains("Streak")) {
            url = "https://backend.example/getstreakbadgematchesext";
        }
        // Argument order (user ID, session ID, badge type, endpoint) must match strings[0] to
        // strings[3] in the task.
        new LoadMatchesTask().execute(delegate.gUserDBID, delegate.gUserSID,"" + category.type,url);
    }

    private class LoadMatchesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[3]);
                // LinkedHashMap keeps insertion order, so the form body always lists the
                // parameters in this order.
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", strings[0]);
                params.put("gSID", strings[1]);
                params.put("badgeID", strings[2]);
                params.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) { postData.append('&'); }
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length is the UTF-8 byte count of the encoded body, which is not the
                // same as its character count.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect timeout is set, to 60 seconds.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // The reply is read one character at a time until end of stream and returned
                // whole.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (Exception ignored) {
                // Any failure becomes the string "error", which processMatches cannot parse as
                // JSON.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so processMatches can touch views directly.
            processMatches(result);
        }
    }

    private void processMatches(String result) {
        if (ClubBadgeActivity.this.isFinishing() || ClubBadgeActivity.this.isDestroyed()) { return; }
        pb.setVisibility(View.INVISIBLE);
        delegate.out2(result);
        try {
            JSONObject jObject = new JSONObject(result);
            // An empty reply counts as loaded with zero matches, so the bar is drawn empty and no
            // later resume fetches again.
            if (jObject.length() == 0) {
                category.qMatchesLoaded = true;
                drawBar();
                return;
            }
            // Cleared first so a second fetch replaces the list instead of adding to it.
            category.qMatches.clear();
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String jo = jObject.getString(key);
                jo = jo.substring(1,(jo.length() - 1));
                String addresses[] = jo.split(",");
                String d1 = addresses[0];
                d1 = d1.substring(1,(d1.length() - 1));
                Date date = new Date(delegate.dbStringAsMS(d1));
                Match match = new Match(date);
                d1 = addresses[5];
                d1 = d1.substring(1,(d1.length() - 1));
                String d2 = addresses[1];
                d2 = d2.substring(1,(d2.length() - 1));
                String d3 = addresses[2];
                d3 = d3.substring(1,(d3.length() - 1));
                match.homeTeam = delegate.addClubIfNotExists(d2);
                match.awayTeam = delegate.addClubIfNotExists(d3);
                match.competition = d1;
                // The localized competition name is stored in both info and competition.
                match.info = delegate.localizeComp(match.competition);
                match.competition = match.info;
                // A match is skipped if either club could not be resolved.
                if ((match.homeTeam == null) || (match.awayTeam == null)) { continue; }
                d2 = addresses[3];
                d2 = d2.substring(1,(d2.length() - 1));
                d3 = addresses[4];
                d3 = d3.substring(1,(d3.length() - 1));
                // Index 3 is the home score and index 4 the away score. A non-numeric score
                // throws, ends the whole parse and leaves qMatchesLoaded false.
                match.homeScore = Integer.parseInt(d2);
                match.awayScore = Integer.parseInt(d3);
                d1 = addresses[6];
                d1 = d1.substring(1,(d1.length() - 1));
                // Ground keys containing '|' are created if missing. Plain keys must already be in
                // delegate.grounds, or the match is dropped.
                if (d1.contains("|")) {
                    match.ground = delegate.addGroundIfNotExists(d1);
                } else {
                    match.ground = delegate.grounds.get(d1);
                }
                if (match.ground == null) { continue; }
                category.qMatches.add(match);
            }
        } catch (Exception ignored) {
            delegate.out2(ignored.getMessage());
            return;
        }
        category.qMatchesLoaded = true;
        // Sorted newest first, the reverse of the fixture order.
        Collections.sort(category.qMatches,new CompareClubBadgeMatches());
        drawBar();
    }

    // x2 is the number of qualifying matches, or 0 before loading. On the standard graph, 9
    // matches times 6.6666667 gives a 60 dp fill.
    private void drawBar() {
        float x2 = 0;
        if (category.qMatchesLoaded) {
            x2 = category.qMatches.size();
        }

        // Clears vGraph, then adds a new graph view on each call.
        vGraph.removeAllViews();
        if (category.txt.contains("Streak")) {
            // The streak graph gets the match count and scales it to its last streak value. For
            // the other graph each match is worth 300/45 dp, so 45 matches fill the 300 dp bar.
            vGraph.addView(new MyStreakGraphview(ClubBadgeActivity.this, x2));
        } else {
            vGraph.addView(new MyGraphview(ClubBadgeActivity.this, x2 * 6.6666667f));
        }
    }

    private class LoadFixturesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Same request and reply handling as LoadMatchesTask, with a fixed endpoint and
                // the from date and badge type as parameters.
                URL url = new URL("https://backend.example/findbadgefixtures3ext");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", strings[0]);
                params.put("gSID", strings[1]);
                params.put("fromDate", strings[2]);
                params.put("badgeType", strings[3]);
                params.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) { postData.append('&'); }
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
            } catch (Exception ignored) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the raw reply or "error".
            processFixtures(result);
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            return cells.size();
        }
        public String getItem(int position) {
            return "";
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * A new row view is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;
            ListCell cc = cells.get(position);
            // Header rows use the country header layout with its subtitle hidden and the header
            // colours.
            if (cc.special) {
                v = mInflater.inflate(R.layout.countryheader3, parent, false);
                TextView headerTitle = v.findViewById(R.id.countryheadername);
                TextView headerSubtitle = v.findViewById(R.id.countryvisits);
                headerTitle.setText(cc.mainText);
                headerTitle.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                headerSubtitle.setVisibility(View.INVISIBLE);
                v.setBackgroundColor(getResources().getColor(R.color.headercolor));
            } else {
                v = mInflater.inflate(R.layout.matchlogocell, parent, false);
                TextView compLabel = v.findViewById(R.id.matchcomplabel);
                TextView dateLabel = v.findViewById(R.id.matchdatelabel);
                TextView hometeamLabel = v.findViewById(R.id.hometeamlabel);
                TextView awayteamLabel = v.findViewById(R.id.awayteamlabel);
                TextView resultLabel = v.findViewById(R.id.scorelabel);
                Match match = cc.match;
                // In match rows, the competition label shows the ground name and the date label
                // shows the cell's mainText, which is the competition or league text.
                compLabel.setText(match.ground.name);
                dateLabel.setText(cc.mainText);
                hometeamLabel.setText(match.homeTeam.name);
                awayteamLabel.setText(match.awayTeam.name);
                String tt = match.kickoff;
                if (tt.length() == 0) { tt = "-"; }
                resultLabel.setText(tt);
                Club homeClub = match.homeTeam;
                // User-added clubs get no logo, and the image view keeps its layout default.
                if (!homeClub.addedByUser) {
                    if (homeClub.nationalTeam) {
                        // National teams show the country flag drawable
                        String flagID = "c" + delegate.getNKCountry(homeClub.nk).dbID;
                        ImageView homeClubImage = v.findViewById(R.id.hometeamlogo);
                        int FR = -1;
                        try {
                            FR = R.drawable.class.getField(flagID).getInt(null);
                        } catch (Exception ignored) { }
                        if (FR > -1) {
                            homeClubImage.setImageResource(FR);
                        }
                    } else {
                        ImageView logo1 = v.findViewById(R.id.hometeamlogo);
                        String logoUrl = "https://logos.example/" + homeClub.dbID + ".png";
                        Glide.with(getApplicationContext()).load(logoUrl).into(logo1);
                    }
                }
                Club awayClub = match.awayTeam;
                if (!awayClub.addedByUser) {
                    if (awayClub.nationalTeam) {
                        String flagID = "c" + delegate.getNKCountry(awayClub.nk).dbID;
                        ImageView awayClubImage = v.findViewById(R.id.awayteamlogo);
                        int FR = -1;
                        try {
                            FR = R.drawable.class.getField(flagID).getInt(null);
                        } catch (Exception ignored) { }
                        if (FR > -1) {
                            awayClubImage.setImageResource(FR);
                        }
                    } else {
                        ImageView logo2 = v.findViewById(R.id.awayteamlogo);
                        String logoUrl = "https://logos.example/" + awayClub.dbID + ".png";
                        Glide.with(getApplicationContext()).load(logoUrl).into(logo2);
                    }
                }
                dateLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                compLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                hometeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                awayteamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                resultLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // Row shading alternates by list position, with headers included in the count.
                int a = position % 2;
                if (a != 0) {
                    v.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            }
            return v;
        }
    }

    protected class CompareBadgeFixtures implements Comparator<Match> {
        public int compare(Match f1, Match f2) {
            // Ascending by date, earliest fixture first.
            return f1.date.compareTo(f2.date);
        }
    }

    // Draws a 300 dp bar centred on screen. On the 300/45 dp per match scale, the ticks at 67, 134
    // and 201 dp mark about 10, 20 and 30 matches and the right edge marks 45. The tick positions
    // are fixed, and the threshold numbers are only drawn under them as labels.
    private class MyGraphview extends View {

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF r = new RectF(30F, 30F, 300F, 300F);
        int maxX = 300;
        private float qValue;

        public MyGraphview(Context context, float q) {
            super(context);
            qValue = q;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The bar is near-white in dark mode and light gray otherwise.
            paint.setColor(Color.parseColor("#f2f2f2"));
            if (!darkMode) { paint.setColor(Color.parseColor("#d3d3d3")); }
            float absLeft = diptopix(0f);
            float sX = maxX;
            float absRight = diptopix(sX);
            float absTop = diptopix(25f);
            float absBottom = diptopix(40f);
            // Centring offset in pixels, which assumes screenWidth is in pixels. With a width of
            // 1080 px and density 3, the bar is 900 px and shift is 90 px.
            float shift = ((float) delegate.screenWidth - (absRight - absLeft)) / 2f;
            r.set(absLeft + shift, absTop, absRight + shift, absBottom);
            canvas.drawRect(r, paint);
            // The orange fill is drawn only when there is at least one match; its length in dp is
            // qValue.
            if (qValue > 0) {
                paint.setColor(Color.parseColor("#ff8c00"));
                float x2 = qValue;
                delegate.out2("x2 = " + x2);
                absLeft = diptopix(0f);
                absRight = diptopix(x2);
                r.set(absLeft + shift, absTop, absRight + shift, absBottom);
                canvas.drawRect(r, paint);
            }
            // Each tick is a 1 dp black rectangle. Labels are then drawn in white in dark mode or
            // stay black, with the value below the bar and the tier name above it.
            paint.setColor(Color.BLACK);
            sX = 67f;
            float absLeft2 = diptopix(sX);
            sX = 68f;
            float absRight2 = diptopix(sX);
            r.set(absLeft2 + shift, absTop, absRight2 + shift, absBottom);
            canvas.drawRect(r, paint);
            // Text size and the label offsets below are in dp, so the labels keep their place
            // relative to the ticks at any screen density.
            paint.setTextSize(diptopix(13f));
            if (darkMode) {
                paint.setColor(Color.WHITE);
            }
            String tc = "" + category.bronze;
            canvas.drawText(tc, absLeft2 + shift - diptopix(7f), absTop + diptopix(33f), paint);
            tc = (String) getResources().getText(R.string.bronze);
            canvas.drawText(tc, absLeft2 + shift - diptopix(23f), absTop - diptopix(7f), paint);
            paint.setColor(Color.BLACK);
            absLeft2 = diptopix(134f);
            absRight2 = diptopix(135f);
            r.set(absLeft2 + shift, absTop, absRight2 + shift, absBottom);
            canvas.drawRect(r, paint);
            paint.setTextSize(diptopix(13f));
            if (darkMode) {
                paint.setColor(Color.WHITE);
            }
            tc = "" + category.silver;
            canvas.drawText(tc, absLeft2 + shift - diptopix(7f), absTop + diptopix(33f), paint);
            tc = (String) getResources().getText(R.string.silver);
            canvas.drawText(tc, absLeft2 + shift - diptopix(17f), absTop - diptopix(7f), paint);
            paint.setColor(Color.BLACK);
            absLeft2 = diptopix(201f);
            absRight2 = diptopix(202f);
            r.set(absLeft2 + shift, absTop, absRight2 + shift, absBottom);
            canvas.drawRect(r, paint);
            paint.setTextSize(diptopix(13f));
            if (darkMode) {
                paint.setColor(Color.WHITE);
            }
            tc = "" + category.gold;
            canvas.drawText(tc, absLeft2 + shift - diptopix(7f), absTop + diptopix(33f), paint);
            tc = (String) getResources().getText(R.string.gold);
            canvas.drawText(tc, absLeft2 + shift - diptopix(17f), absTop - diptopix(7f), paint);
            // The right end of the bar gets the "all" and platinum labels, drawn in the colour
            // left from the gold labels.
            absLeft2 = diptopix(300f) + shift;
            tc = (String) getResources().getText(R.string.all);
            canvas.drawText(tc, absLeft2 - diptopix(7f), absTop + diptopix(33f), paint);
            tc = (String) getResources().getText(R.string.platinum);
            canvas.drawText(tc, absLeft2 - diptopix(27f), absTop - diptopix(7f), paint);
        }
    }

    // Draws a 300 dp bar with one tick for each streak step, placed in proportion to the last
    // step. Requires category.streak to be non-empty and to hold integer strings.
    private class MyStreakGraphview extends View {

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF r = new RectF(30F, 30F, 300F, 300F);
        int maxX = 300;
        private float qValue;

        public MyStreakGraphview(Context context, float q) {
            super(context);
            qValue = q;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Unlike MyGraphview, the background colour does not change with dark mode.
            paint.setColor(Color.parseColor("#f2f2f2"));
            float sX = maxX;
            float absLeft = diptopix(0f);
            float absRight = diptopix(sX);
            float absTop = diptopix(0f);
            float absBottom = diptopix(15f);
            float shift = ((float) delegate.screenWidth - (absRight - absLeft)) / 2f;
            r.set(absLeft + shift, absTop, absRight + shift, absBottom);
            canvas.drawRect(r, paint);
            String[] vValues = category.streak;
            int qCount = vValues.length;
            float x;

            // The last streak step is the full width of the bar
            int maxVal = Integer.parseInt(vValues[qCount - 1]);

            if (qValue > 0) {
                paint.setColor(Color.parseColor("#dcca42"));
                // Fill length scales the match count to the last step. With 8 matches and a last
                // step of 20, it is 8 / 20 * 300 = 120 dp. It is not clamped, so counts above the
                // last step reach past the bar.
                float x2 = qValue / (float) maxVal * (float) maxX;
                delegate.out2("x2 = " + x2);
                absLeft = diptopix(0f);
                absRight = diptopix(x2);
                absTop = diptopix(0f);
                absBottom = diptopix(15f);
                r.set(absLeft + shift, absTop, absRight + shift, absBottom);
                canvas.drawRect(r, paint);
            }
            for (int i = 0; i < qCount; i++) {
                int vValue = Integer.parseInt(vValues[i]);
                // Ticks are placed in proportion to the last streak value. For example, streak
                // {"5","10","20"} puts ticks at 75, 150 and 300 dp. The fill follows the same
                // scale.
                x = (float) vValue / (float) maxVal;
                float f = (float) maxX * x;
                paint.setColor(Color.BLACK);
                float absLeft2 = diptopix(f);
                float absRight2 = diptopix(f + 1f);
                r.set(absLeft2 + shift, absTop, absRight2 + shift, absBottom);
                canvas.drawRect(r, paint);
                // Text size 50 and the 20 and 110 offsets are raw pixels, so these labels do not
                // scale with density the way the bar does.
                paint.setTextSize(50);
                canvas.drawText(vValues[i], absLeft2 + shift - 20f, absTop + 110f, paint);
            }
        }
    }

    // Converts dp to pixels with the display density and truncates to int. At density 2.625, 300
    // dp gives 787.5, which becomes 787.
    private int diptopix(float pix) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pix, getResources().getDisplayMetrics());
    }

    protected class CompareClubBadgeMatches implements Comparator<Match> {
        public int compare(Match t1, Match t2) {
            int r;
            r = t1.date.compareTo(t2.date);
            // Negating the date comparison sorts matches newest first.
            return (r * -1);
        }
    }
}
