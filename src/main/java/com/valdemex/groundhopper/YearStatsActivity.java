/*
 * Shows a user's match statistics for one calendar year or one winter season running from July 1st
 * to June 30th. onResume reads the year and season flag from the intent and fills the header. If
 * the application object has not yet loaded that year's matches, a background POST fetches them,
 * and processDownloadedMatches merges them into the application object. Otherwise, or after that
 * merge, displayStats picks the period's matches out of delegate.myGrounds, derives counts,
 * highlights and images, and keeps the results in fields. The tile click handlers read those
 * fields and pass selections to the next screens through shared fields on the application object.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class YearStatsActivity extends AppCompatActivity {

    /**
     * Shared application object: read for user, ground and match data, and written to pass the
     * selected match, ground list and map mode to the activities started from here.
     */
    private GroundhopperApplication delegate;

    /**
     * Both set from intent extras on every onResume. When winterSeason is true, the season starts
     * on July 1st of selectedYear.
     */
    private int selectedYear;
    private Boolean winterSeason = false;

    private LinearLayout firstRow;
    private LinearLayout secondRow;
    private LinearLayout thirdRow;
    private LinearLayout fourthRow;
    private LinearLayout bmRow;
    private ProgressBar pb;

    private ImageView profilePicture;
    private FrameLayout userImage;
    private TextView year;
    private TextView userName;
    private TextView matchCount;
    private TextView goalsCount;
    private TextView countriesCount;
    private TextView hsResult;
    private ImageView msHome;
    private ImageView msAway;
    private ImageView mostSeenLogo;
    private TextView msCount;
    private TextView groundsCount;
    private TextView newGroundsCount;
    private TextView mvGroundName;
    private TextView mvCount;
    private ImageView mvGroundImage;
    private RelativeLayout cMatches;
    private RelativeLayout cGrounds;
    private RelativeLayout cNewGrounds;
    private RelativeLayout cMostGoals;
    private LinearLayout cBestMatchView;

    private ImageView headerLogo;

    /**
     * Rebuilt by each displayStats run and read later by the tile click handlers; highScoreMatch
     * stays null when the period has no matches.
     */
    private Match highScoreMatch;
    private ArrayList<Ground> uniqueGrounds;
    private ArrayList<Ground> newUniqueGrounds;
    private ArrayList<Match> kamper;

    /**
     * Set only inside displayStats when a visit matches the user's best-match ids; hasBestMatch
     * decides whether the best-match row is shown.
     */
    private Match theBestMatch;
    private Boolean hasBestMatch = false;

    private Bitmap groundImage = null;
    private Boolean gotImageFromServer = false;

    /**
     * Either "2023" for a calendar year or "2023/24" for a winter season; used in the header and
     * the best-match caption.
     */
    private String seasonString = "";


    private Button shareButton;

    /**
     * Nothing is written here; all shown state is rebuilt in onResume from the intent and the
     * application object.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //Nothing needs to be restored
    }

    /**
     * Re-requests portrait on every configuration change so the screen keeps one layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // stay in portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.yearstats);
        delegate = (GroundhopperApplication) getApplicationContext();

        // Without an initiated application object, the user and ground data this screen needs are
        // not there. The app is relaunched from its launch intent with CLEAR_TOP, this activity
        // finishes, and the return skips all view setup.
        if (delegate == null || !delegate.initiated) {
            // restart the app from its launch activity
            Context context = getBaseContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        pb = (ProgressBar) findViewById(R.id.pbar);
        firstRow = (LinearLayout) findViewById(R.id.firstrow);
        secondRow = (LinearLayout) findViewById(R.id.secondrow);
        thirdRow = (LinearLayout) findViewById(R.id.thirdrow);
        fourthRow = (LinearLayout) findViewById(R.id.fourthrow);
        bmRow = (LinearLayout) findViewById(R.id.bestmatchrow);
        year = (TextView) findViewById(R.id.year);
        userName = (TextView) findViewById(R.id.userName);
        userImage = (FrameLayout) findViewById(R.id.userimage);
        profilePicture = (ImageView) findViewById(R.id.userFBimage);
        // Same view as bmRow; both fields point at the bestmatchrow layout.
        cBestMatchView = (LinearLayout) findViewById(R.id.bestmatchrow);
        matchCount = (TextView) findViewById(R.id.matchcount);
        goalsCount = (TextView) findViewById(R.id.goalsCount);
        countriesCount = (TextView) findViewById(R.id.countriesCount);
        hsResult = (TextView) findViewById(R.id.hsResult);
        msHome = (ImageView) findViewById(R.id.msHome);
        msAway = (ImageView) findViewById(R.id.msAway);
        mostSeenLogo = (ImageView) findViewById(R.id.mostSeenLogo);
        msCount = (TextView) findViewById(R.id.msCount);
        groundsCount = (TextView) findViewById(R.id.groundsCount);
        newGroundsCount = (TextView) findViewById(R.id.newGroundsCount);
        mvGroundName = (TextView) findViewById(R.id.mvGroundName);
        mvCount = (TextView) findViewById(R.id.mvCount);
        mvGroundImage = (ImageView) findViewById(R.id.mostVisitedImage);

        cMatches = (RelativeLayout) findViewById(R.id.cMatches);
        cGrounds = (RelativeLayout) findViewById(R.id.cGrounds);
        cNewGrounds = (RelativeLayout) findViewById(R.id.cNewGrounds);
        cMostGoals = (RelativeLayout) findViewById(R.id.cMostGoals);

        shareButton = (Button) findViewById(R.id.barbutton);

        // Allocated once here; displayStats clears and refills it on each run.
        kamper = new ArrayList<Match>();

        // Matches tile: the date range is passed as yyyyMMdd integers, and the list type and
        // cleared club filter are passed through the application object.
        cMatches.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                delegate.stat2Type = 7;
                delegate.statSelectedClub = null;
                Intent visitListIntent = new Intent(YearStatsActivity.this, FriendStats2Activity.class);
                visitListIntent.putExtra("LC",  0);
                visitListIntent.putExtra("filterDates", 1);

                // a winter season runs from July 1st to June 30th of the next year
                if (!winterSeason) {
                    // For selectedYear 2023 this gives startDate 20230101 and endDate 20231231.
                    String startDatoString = "" + selectedYear + "0101";
                    String endDatoString = "" + selectedYear + "1231";
                    int intStartDato = Integer.parseInt(startDatoString);
                    int intEndDato = Integer.parseInt(endDatoString);
                    visitListIntent.putExtra("startDate", intStartDato);
                    visitListIntent.putExtra("endDate", intEndDato);
                } else {
                    // For a 2023 winter season this gives 20230701 to 20240630, so the end date is
                    // in the following year.
                    String startDatoString = "" + selectedYear + "0701";
                    String endDatoString = "" + (selectedYear + 1) + "0630";
                    int intStartDato = Integer.parseInt(startDatoString);
                    int intEndDato = Integer.parseInt(endDatoString);
                    visitListIntent.putExtra("startDate", intStartDato);
                    visitListIntent.putExtra("endDate", intEndDato);
                }

                startActivity(visitListIntent);

            }
        });

        // Opens the highest-scoring match; the guard makes the tap do nothing until displayStats
        // has found at least one match.
        cMostGoals.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (highScoreMatch == null) {
                    return;
                }
                // The match and its ground are handed over through the application object, not the
                // intent.
                delegate.selectedGround = highScoreMatch.ground;
                delegate.selectedMatch = highScoreMatch;
                Intent selectIntent = new Intent(YearStatsActivity.this, HistMatchActivity.class);
                selectIntent.putExtra("PK",  0);
                selectIntent.putExtra("EK",  1);
                startActivity(selectIntent);
            }
        });

        // Opens the best match in the same way as the highest-scoring tile, and ignores taps while
        // no best match is set.
        cBestMatchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (theBestMatch == null) {
                    return;
                }
                delegate.selectedGround = theBestMatch.ground;
                delegate.selectedMatch = theBestMatch;
                Intent selectIntent = new Intent(YearStatsActivity.this, HistMatchActivity.class);
                selectIntent.putExtra("PK",  0);
                selectIntent.putExtra("EK",  1);
                startActivity(selectIntent);
            }
        });

        // Grounds tile: switches the shared map flags to ground mode and fills groundsInMap with
        // this period's distinct grounds before opening the map.
        cGrounds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                delegate.countryMap = false;
                delegate.friendMap = false;
                delegate.updatemap = true;
                delegate.userMap = false;
                delegate.groundMap = true;

                // Cleared first so the map shows only this period's grounds and none left from an
                // earlier screen.
                delegate.groundsInMap.clear();

                for (Ground g : uniqueGrounds) {
                    delegate.groundsInMap.add(g);
                }

                Intent newIntent = new Intent(YearStatsActivity.this, MapViewActivity.class);
                newIntent.putExtra("foo",  1);
                newIntent.putExtra("userID", delegate.gUserDBID);
                newIntent.putExtra("isSelf", 1);
                startActivity(newIntent);

            }
        });

        // New-grounds tile: same map setup as the grounds tile, but only with the grounds first
        // visited in this period.
        cNewGrounds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                delegate.countryMap = false;
                delegate.friendMap = false;
                delegate.updatemap = true;
                delegate.userMap = false;
                delegate.groundMap = true;

                delegate.groundsInMap.clear();

                for (Ground g : newUniqueGrounds) {
                    delegate.groundsInMap.add(g);
                }

                Intent newIntent = new Intent(YearStatsActivity.this, MapViewActivity.class);
                newIntent.putExtra("foo",  1);
                newIntent.putExtra("userID", delegate.gUserDBID);
                newIntent.putExtra("isSelf", 1);
                startActivity(newIntent);
            }
        });

        headerLogo = (ImageView) findViewById(R.id.ghlogo);
        // Back to the user drawer: SINGLE_TOP with CLEAR_TOP reuses an instance already on the
        // back stack and drops the activities above it; this screen then finishes.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(YearStatsActivity.this, UserDrawerActivity.class);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nextIntent);
                finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the capture so the button is not in the shared image; onResume
                // makes it visible again when the user returns.
                shareButton.setVisibility(View.INVISIBLE);
                // Captures the whole window, header and profile picture included, as a bitmap.
                Bitmap b = screenShot(getWindow().getDecorView().getRootView());
                // The application object turns the bitmap into a shareable Uri; on null nothing is
                // shared.
                Uri bmpUri = delegate.getLocalBitmapUri(b);
                if (bmpUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.setType("image/png");
                    // The chooser has a null title, so the system default heading is shown.
                    YearStatsActivity.this.startActivity(Intent.createChooser(shareIntent, null));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Masks out everything but the night bits; an undefined night mode matches neither case
        // and leaves darkTheme false.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        boolean darkTheme = false;

        switch(currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                darkTheme = false;

                break; // Night mode is not active, we're using the light theme
            case Configuration.UI_MODE_NIGHT_YES:
                darkTheme = true;
                break; // Night mode is active, we're using dark theme
        }

        // The second argument is true when the light theme is in use.
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkTheme, this);

        pb.setVisibility(View.INVISIBLE);

        shareButton.setVisibility(View.VISIBLE);

        // Without extras, selectedYear keeps its previous value (0 on first run) and winterSeason
        // stays as before.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedYear = extras.getInt("year");
            delegate.out2("selectedYear = " + selectedYear);

            winterSeason = (extras.getInt("winterseason") == 1);
            delegate.out2("winterSeason = " + winterSeason);
        }

        String name = delegate.trimws(delegate.gUserFirstName) + " " + delegate.trimws(delegate.gUserLastName);

        userName.setText(name);

        // Season label: for 2023 the winter form takes "2024".substring(2) = "24", giving
        // "2023/24"; the calendar form is just "2023".
        if (!winterSeason) {
            seasonString = "" + selectedYear;
            year.setText("" + selectedYear);
        } else {
            String lastDigits = (selectedYear + 1) + "";
            lastDigits = lastDigits.substring(2);
            seasonString = selectedYear + "/" + lastDigits;
        }

        year.setText(seasonString);



        // Profile picture loaded by the user's database id; setClipToOutline clips the image to
        // the view's outline shape.
        if (delegate.hasPP) {
            profilePicture.setVisibility(View.VISIBLE);
            String url = "https://avatars.statsapp.example/" + delegate.gUserDBID + ".png";
            Glide.with( getApplicationContext() ).load(url).into(profilePicture);

            profilePicture.setClipToOutline(true);

        }

        // Downloads only when the full match history is not on the device and this year's matches
        // were not fetched before. The rows stay hidden until processDownloadedMatches calls
        // displayStats.
        if (!delegate.allMatchesDownloaded && delegate.yearMatchesLoaded != selectedYear) {

            firstRow.setVisibility(View.INVISIBLE);
            secondRow.setVisibility(View.INVISIBLE);
            thirdRow.setVisibility(View.INVISIBLE);
            fourthRow.setVisibility(View.INVISIBLE);
            bmRow.setVisibility(View.INVISIBLE);

            downloadMatches();

        } else {
            displayStats();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decides whether a match falls in the selected period. For a calendar year only the year must
     * match. For a winter season, the match date as a yyyyMMdd integer is compared with fixed
     * bounds: for 2023, 20230915 is inside (>= 20230701), 20240630 is inside (< 20240701), while
     * 20230630 and 20240701 are outside.
     */
    protected Boolean matchWithinTimePeriod(Match m) {
        Boolean within = false;

        int y = delegate.getYear(m.date);

        if (!winterSeason) {

            within = (y == selectedYear);

        } else {
            String dateInteger = delegate.dateAsDBString(m.date);
            String startString = selectedYear + "0701";
            int startDate = Integer.parseInt(dateInteger);
            int startInteger = Integer.parseInt(startString);
            if (y == selectedYear) {
                if (startDate >= startInteger) {
                    within = true;
                }
            } else if (y == (selectedYear + 1)) {
                // The bound is July 1st with a strict less-than, so June 30th of the next year is
                // still included.
                String endString = (selectedYear + 1) + "0701";
                int endInteger = Integer.parseInt(endString);
                if (startDate < endInteger) {
                    within = true;
                }
            }
        }

        return within;

    }

    /**
     * Computes and shows all statistics for the period from the local ground data. Match counts,
     * goals, countries, the highest-scoring match, the most seen team, the most visited ground,
     * new grounds and the best match all come from one date-sorted list, kamper.
     */
    protected void displayStats() {

        firstRow.setVisibility(View.VISIBLE);
        secondRow.setVisibility(View.VISIBLE);
        thirdRow.setVisibility(View.VISIBLE);
        // The fourth row is always hidden by this method.
        fourthRow.setVisibility(View.GONE);


        delegate.out2("Displaying stats");

        // Reset on each run so a later visit or resume does not mix in results from the previous
        // period.
        highScoreMatch = null;
        uniqueGrounds = new ArrayList<Ground>();
        newUniqueGrounds = new ArrayList<Ground>();
        ArrayList<String> countries = new ArrayList<String>();
        ArrayList<Club> teams = new ArrayList<Club>();

        kamper.clear();
        uniqueGrounds.clear();
        newUniqueGrounds.clear();
        countries.clear();
        teams.clear();

        // loop through grounds, find visits in specified year
        int antKampe = 0;
        int antMaal = 0;

        // Scans every visit of every ground the user has; antKampe ends equal to kamper.size().
        for (Ground g : delegate.myGrounds) {

            for (Match m : g.visits) {

                if (matchWithinTimePeriod(m).booleanValue()) {
                    antKampe += 1;
                    kamper.add(m);
                }

            }
        }

        // sort matches according to date, ascending
        Collections.sort(kamper, new compareMatchDatoer());

        // With no matches the method returns after making the rows visible, so the labels keep
        // whatever they showed before and highScoreMatch stays null.
        if (kamper.size() == 0) {
            return;
        }

        // Starting at -1 makes the first match the highest-scoring one even when it ended 0-0.
        int maxScore = -1;

        for (Match m : kamper) {

            // The contains checks build distinct lists in date order; the index in each list is
            // later used as a slot in the visit count arrays.
            if (!uniqueGrounds.contains(m.ground)) {
                uniqueGrounds.add(m.ground);
            }
            // Countries are counted by the country database id of each match's ground.
            if (!countries.contains(m.ground.pCountry.dbID)) {
                countries.add(m.ground.pCountry.dbID);
            }
            if (!teams.contains(m.homeTeam)) {
                teams.add(m.homeTeam);
            }
            if (!teams.contains(m.awayTeam)) {
                teams.add(m.awayTeam);
            }

            // Because the comparison is strict, a later match with the same total does not replace
            // an earlier one; with 2-1 then 3-0, the 2-1 match is kept.
            int matchScore = m.homeScore + m.awayScore;
            antMaal += matchScore;
            if (matchScore > maxScore) {
                highScoreMatch = m;
                maxScore = matchScore;
            }

            // A visit matching bestMatchID is taken at once; otherwise a visit listed in
            // bestMatchIDYear's values qualifies. As kamper is in date order, a later-dated
            // qualifying visit replaces an earlier one in each branch.
            if (m.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID)) {
                hasBestMatch = true;
                theBestMatch = m;
            } else if (delegate.bestMatchIDYear.containsValue(m.matchVisitDBID)) {
                hasBestMatch = true;
                if (winterSeason) {
                    theBestMatch = m;
                } else {
                    if (theBestMatch == null) {
                        theBestMatch = m;
                    } else {
                        if (m.date.compareTo(theBestMatch.date) > 0) {
                            theBestMatch = m;
                        }
                    }
                }
            }

        }

        // find most visited / seen team
        int[] teamVisits = new int[teams.size()];
        for (int i = 0; i < teams.size(); i ++) {
            teamVisits[i] = 0;
        }

        for (Match m : kamper) {
            teamVisits[teams.indexOf(m.homeTeam)] += 1;
            teamVisits[teams.indexOf(m.awayTeam)] += 1;
        }

        int maxTeamVisits = 0;
        int maxVisitedTeamIndex = -1;

        for (int i = 0; i < teamVisits.length; i ++) {
            if (teamVisits[i] > maxTeamVisits) {
                maxVisitedTeamIndex = i;
                maxTeamVisits = teamVisits[i];
            }
        }

        // The index is at least 0 here, because kamper is not empty and each listed team has a
        // count of at least 1.
        Club mostVisitedTeam = (Club) teams.get(maxVisitedTeamIndex);

        // Find most visited ground
        int[] groundVisits = new int[uniqueGrounds.size()];
        for (int i = 0; i < uniqueGrounds.size(); i ++) {
            groundVisits[i] = 0;
        }
        for (Match m : kamper) {
            groundVisits[uniqueGrounds.indexOf(m.ground)] += 1;
        }
        int maxGroundVisits = 0;
        int maxVisitedGroundIndex = -1;
        for (int i = 0; i < groundVisits.length; i ++) {
            if (groundVisits[i] > maxGroundVisits) {
                maxVisitedGroundIndex = i;
                maxGroundVisits = groundVisits[i];
            }
        }
        Ground mostVisitedGround = uniqueGrounds.get(maxVisitedGroundIndex);


        // populate new ground list
        newUniqueGrounds.clear();
        for (Match m : kamper) {

            // A ground counts as new when this match is the first entry in that ground's visits
            // list.
            Match firstMatchAtG = (Match) m.ground.visits.get(0);

            if (m == firstMatchAtG) {
                // without all matches downloaded, the ground's first visit date decides
                if (delegate.allMatchesDownloaded) {
                    newUniqueGrounds.add(m.ground);
                } else if (delegate.dateAsDBString(m.date).equalsIgnoreCase(m.ground.firstDate)) {
                    newUniqueGrounds.add(m.ground);
                }
            }
        }

        matchCount.setText("" + antKampe);
        goalsCount.setText("" + antMaal);
        countriesCount.setText("" + countries.size());

        // National teams get a flag drawable looked up by reflection on an R.drawable field named
        // "c" plus the country id. A missing field throws, resID stays -1 and the image is left
        // unchanged; clubs get a crest loaded by Glide with a default placeholder.
        if (highScoreMatch.homeTeam != null && highScoreMatch.homeTeam.nationalTeam) {
            String id = "c" + delegate.getNKCountry(highScoreMatch.homeTeam.nk).dbID;
            int resID = -1;
            try {
                resID = R.drawable.class.getField(id).getInt(null);
            }
            catch (Exception e) {
            }
            if (resID > -1) {
                msHome.setImageResource(resID);
            }
        } else if (highScoreMatch.homeTeam != null) {
            String logoURL = "https://crests.statsapp.example/" + highScoreMatch.homeTeam.dbID + ".png";
            Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.defaultclublogo).into(msHome);
        }

        if (highScoreMatch.awayTeam != null && highScoreMatch.awayTeam.nationalTeam) {
            String id = "c" + delegate.getNKCountry(highScoreMatch.awayTeam.nk).dbID;
            int resID = -1;
            try {
                resID = R.drawable.class.getField(id).getInt(null);
            }
            catch (Exception e) {
            }
            if (resID > -1) {
                msAway.setImageResource(resID);
            }
        } else if (highScoreMatch.awayTeam != null) {
            String logoURL = "https://crests.statsapp.example/" + highScoreMatch.awayTeam.dbID + ".png";
            Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.defaultclublogo).into(msAway);
        }

        // Shown as, for example, "3 - 2".
        hsResult.setText("" + highScoreMatch.homeScore + " - " + highScoreMatch.awayScore);

        // The number of matches in which the most seen team played.
        msCount.setText("" + maxTeamVisits);

        if (mostVisitedTeam != null && mostVisitedTeam.nationalTeam) {
            String id = "c" + delegate.getNKCountry(mostVisitedTeam.nk).dbID;
            int resID = -1;
            try {
                resID = R.drawable.class.getField(id).getInt(null);
            }
            catch (Exception e) {
            }
            if (resID > -1) {
                mostSeenLogo.setImageResource(resID);
            }
        } else if (mostVisitedTeam != null) {
            String logoURL = "https://crests.statsapp.example/" + mostVisitedTeam.dbID + ".png";
            Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.defaultclublogo).into(mostSeenLogo);
        }

        groundsCount.setText("" + uniqueGrounds.size());
        newGroundsCount.setText("" + newUniqueGrounds.size());
        mvGroundName.setText(mostVisitedGround.name);
        mvCount.setText("" + maxGroundVisits);

        String groundURL = "https://venues.statsapp.example/" + mostVisitedGround.dbID + ".jpg";
        // The most visited ground's photo is loaded with corners rounded by 10 pixels and a
        // stadium placeholder.
        Glide.with(getApplicationContext()).load(groundURL).transform(new RoundedCorners(10)).placeholder(R.drawable.stadion).into(mvGroundImage);



        // When a best match exists, bmRow is made visible again, since onResume hid it before a
        // download.
        if (!hasBestMatch) {
            cBestMatchView.setVisibility(View.GONE);
        } else {

            bmRow.setVisibility(View.VISIBLE);
            cBestMatchView.setVisibility(View.VISIBLE);

            TextView bmh = (TextView) findViewById(R.id.bestmatchheader);
            String bestEverCaption = (String) getResources().getText(R.string.besteveryear);

            // The caption resource holds a "%%%" marker, which is replaced by the season label,
            // e.g. "2023/24".
            bestEverCaption = bestEverCaption.replace("%%%", seasonString);

            bmh.setText(bestEverCaption);

            ImageView gImage = (ImageView) findViewById(R.id.bestmatchgroundimage);

            String logoURL = "https://venues.statsapp.example/" + theBestMatch.ground.dbID + ".jpg";
            // The visit's own picture replaces the ground photo when the visit has one.
            if (theBestMatch.hasPicture) {
                logoURL = "https://visitpics.statsapp.example/" + theBestMatch.matchVisitDBID + ".jpg";
            }

            delegate.out2("logoURL: " + logoURL);

            Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.stadion).into(gImage);
            gImage.setClipToOutline(true);

            TextView bmDate = (TextView) findViewById(R.id.bestmatchdatelabel);
            TextView bmGround = (TextView) findViewById(R.id.bestmatchgroundlabel);
            TextView bmHome = (TextView) findViewById(R.id.bestmatchhometeamlabel);
            TextView bmAway = (TextView) findViewById(R.id.bestmatchawayteamlabel);
            ImageView bmHomeLogo = (ImageView) findViewById(R.id.bestmatchhometeamlogo);
            ImageView bmAwayLogo = (ImageView) findViewById(R.id.bestmatchawayteamlogo);

            bmDate.setText(delegate.dateAsString(theBestMatch.date));
            bmGround.setText(theBestMatch.ground.name);

            Club home = theBestMatch.homeTeam;
            // Without a linked club, the stored team name is shown and no logo is set; clubs
            // flagged addedByUser also get no logo.
            if (home == null) {
                bmHome.setText(theBestMatch.homeTeamName + " " + theBestMatch.homeScore);
            } else {
                bmHome.setText(home.name + " " + theBestMatch.homeScore);

                if (!home.addedByUser) {

                    if (home.nationalTeam) {
                        String id = "c" + delegate.getNKCountry(home.nk).dbID;
                        int resID = -1;
                        try {
                            resID = R.drawable.class.getField(id).getInt(null);
                        } catch (Exception e) {
                        }
                        if (resID > -1) {
                            bmHomeLogo.setImageResource(resID);
                        }
                    } else {
                        logoURL = "https://crests.statsapp.example/" + home.dbID + ".png";

                        Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.defaultclublogo).into(bmHomeLogo);
                    }

                }
            }

            // The away side follows the same name and logo rules as the home side.
            Club away = theBestMatch.awayTeam;
            if (away == null) {
                bmAway.setText(theBestMatch.awayTeamName + " " + theBestMatch.awayScore);
            } else {
                bmAway.setText(away.name + " " + theBestMatch.awayScore);

                if (!away.addedByUser) {
                    if (away.nationalTeam) {
                        String id = "c" + delegate.getNKCountry(away.nk).dbID;
                        int resID = -1;
                        try {
                            resID = R.drawable.class.getField(id).getInt(null);
                        } catch (Exception e) {
                        }
                        if (resID > -1) {
                            bmAwayLogo.setImageResource(resID);
                        }
                    } else {
                        logoURL = "https://crests.statsapp.example/" + away.dbID + ".png";

                        Glide.with( getApplicationContext() ).load(logoURL).placeholder(R.drawable.defaultclublogo).into(bmAwayLogo);
                    }
                }
            }
        }
    }

    /**
     * Orders matches by their date field in ascending order, using the date's own compareTo.
     */
    protected class compareMatchDatoer implements Comparator<Match> {
        public compareMatchDatoer() {

        }
        @Override
        public int compare(Match arg0, Match arg1) {
            return arg0.date.compareTo(arg1.date);
        }
    }

    /**
     * The progress bar stays up until processDownloadedMatches hides it on the main thread.
     */
    protected void downloadMatches() {
        pb.setVisibility(View.VISIBLE);
        new DownloadMatchesTask().execute();
    }

    /**
     * Merges the server reply into the application object. Keys containing "s" carry a ground's
     * first visit date, with "s" removed to get the ground key, so "s123" updates ground "123".
     * Every other key holds one match record, which is parsed into the application's data. Any
     * parse failure, including the plain "error" reply, logs the message and returns before
     * yearMatchesLoaded is set, so the stats rows stay hidden.
     */
    private void processDownloadedMatches(String msg) {

        pb.setVisibility(View.INVISIBLE);

        delegate.out2(msg);

        // An authentication error reply is only logged; nothing is parsed or shown.
        if (msg.equals("Server authentication error!")) {
            return;
        }

        try {
            JSONObject msgObject = new JSONObject(msg);
            Iterator<String> iter = msgObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                if (key.contains("s")) {
                    // first visit date of a ground

                    String keyGrounum = key.replace("s", "");
                    String firstDateString = msgObject.getString(key);
                    // Grounds unknown to the application object are skipped.
                    Ground gx = delegate.grounds.get(keyGrounum);
                    if (gx != null) {
                        gx.firstDate = firstDateString;
                    }

                } else {
                    JSONObject singleMatchObject = msgObject.getJSONObject(key);
                    String singleMatchObjectAsString = singleMatchObject.toString();
                    if (singleMatchObjectAsString.contains("error")) {
                        delegate.out2(singleMatchObjectAsString);
                    }
                    delegate.parseMatchDBRecordExt(singleMatchObject.toString(), true);
                }
            }
        } catch (Exception e) {

            delegate.out2("downloadMatches(): " + e.getMessage());
            return;
        }

        // Recorded so that the next onResume for the same year uses local data instead of
        // downloading again.
        delegate.yearMatchesLoaded = selectedYear;



        displayStats();
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of the view's current size; a view with zero
     * width or height makes createBitmap throw.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    /**
     * The request runs on a background thread; onPostExecute hands the raw reply string to
     * processDownloadedMatches on the main thread.
     */
    private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String urlReturnString = "";
            try {
                String link  = "https://api.statsapp.example/getuservisitsyearextfirstdate";
                URL url = new URL(link);

                // LinkedHashMap keeps the parameters in insertion order in the encoded body.
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", delegate.gUserDBID);
                params.put("gSID", delegate.gUserSID);

                String yearString = ""+selectedYear;
                params.put("year", yearString);
                params.put("gf", "json");

                // The winter flag is sent only for seasons; without it the server gets just the
                // year.
                if (winterSeason) {
                    params.put("winter", "1");
                }

                // Builds a form body such as key=value&year=2023&gf=json, URL-encoding each key
                // and value as UTF-8.
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the byte count of the UTF-8 body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect timeout is set here, at 60 seconds.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads the reply one character at a time until read returns -1 at the end of the
                // stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char) c);

                urlReturnString = sb.toString();

            } catch(Exception e) {
                // Any failure, such as network, HTTP or encoding errors, is logged and turned into
                // the string "error", which then fails JSON parsing in processDownloadedMatches.
                delegate.out2(e.toString());
                return "error";
            }

            return urlReturnString;
        }

        @Override
        protected void onPostExecute(final String success) {

            processDownloadedMatches(success);
        }
    }

}
