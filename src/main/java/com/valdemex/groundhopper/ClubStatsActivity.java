/*
 * Shows a football club's match statistics, either for the signed-in user or for a chosen fan club
 * member. The figures are match counts, goal totals, biggest win and defeat, most played opponent
 * and a three-bar result chart. onResume reads the launch extras. It then either starts
 * DownloadMatchesTask or goes straight to displayStats or displayStatsFanclub. The download path
 * ends in processDownloadedMatches, which sets the loaded flag and calls the same display method.
 * Shared state sits on the GroundhopperApplication delegate (selected club or fan club, the user's
 * grounds and visits, the opponent list, the map grounds), and click listeners write the chosen
 * match, ground or map flags there before starting each follow-up screen.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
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

/**
 * Work runs on the main thread except the two AsyncTask network calls, whose results come back
 * through onPostExecute to processRank and processDownloadedMatches.
 */
public class ClubStatsActivity extends AppCompatActivity {

    private ImageView headerLogo;
    private TextView hMatches, matchCount, homeCount, awayCount, groundCount, goalCount, hGoals,
            winscount,drawscount,defeatscount, opponentCountText;
    private TextView clubName, userRank;
    private TextView winScore, defeatScore, countriesText;
    private ImageView clubLogo, winLogo, defeatLogo, clublogoOpp;
    private GroundhopperApplication delegate;
    /**
     * Matches counted by the last display pass, sorted by date so that the first and last entries
     * give the year range in the header.
     */
    private ArrayList<Match> kamper;
    /**
     * Distinct countries of the grounds where counted matches were played; its size fills
     * countriesText.
     */
    private ArrayList<Country> countries;
    private LinearLayout cCountriesOpp, pilView, pieChart;
    private RelativeLayout cOpponents, cMatches, cBiggestWin, cBiggestDefeat, cCountriesVisited;
    private RelativeLayout clickableLogo, cGrounds;
    /**
     * Both stay null until a display pass finds a match with a positive or negative goal
     * difference, and the two biggest-result panels ignore taps while they are null.
     */
    private Match winMatch =null, defeatMatch = null;
    private Boolean linkToClub = true;
    private LinearLayout statsView;
    private ProgressBar pb;
    private Button shareButton;
    /**
     * Season mode, set from the seasonstats extra, limits counting to statYear, or to the July to
     * June season starting in statYear when winterSeason is set.
     */
    private Boolean seasonStats = false;
    private Boolean winterSeason = false;
    private int statYear = 0;
    /**
     * Largest raw bar value found by findMax; calculateData scales every bar against it.
     */
    private float maxValue;
    private User user;
    /**
     * Fan club mode, set from the fcstats extra, shows delegate.selectedFanclub's club for its
     * selected user instead of delegate.statSelectedClub for the signed-in user.
     */
    private Boolean fanclubStats = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //keep portrait orientation
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clubstats);
        delegate = ((GroundhopperApplication) getApplicationContext());
        // Calling finish() inside onCreate makes Android skip onStart and onResume, so the
        // unassigned view fields below are never touched on this instance.
        if(delegate == null || delegate.initiated == false){
            //app state is lost, restart from the launcher
            Context context = getBaseContext();
            PackageManager manager = context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        kamper = new ArrayList<>();
        countries = new ArrayList<>();
        clubLogo = (ImageView)findViewById(R.id.clubLogo);
        winLogo = (ImageView)findViewById(R.id.clublogowin);
        defeatLogo = (ImageView)findViewById(R.id.clublogodefeat);
        clubName = (TextView)findViewById(R.id.clubName);
        userRank = (TextView)findViewById(R.id.userRank);
        hMatches = (TextView)findViewById(R.id.hMatches);
        matchCount = (TextView)findViewById(R.id.matchcount);
        homeCount = (TextView)findViewById(R.id.homecount);
        awayCount = (TextView)findViewById(R.id.awaycount);
        groundCount = (TextView)findViewById(R.id.groundcount);
        goalCount = (TextView)findViewById(R.id.goalcount);
        hGoals = (TextView)findViewById(R.id.hGoals);
        winScore  = (TextView)findViewById(R.id.winscore);
        defeatScore  = (TextView)findViewById(R.id.defeatscore);
        winscount  = (TextView)findViewById(R.id.winscount);
        drawscount  = (TextView)findViewById(R.id.drawscount);
        defeatscount  = (TextView)findViewById(R.id.defeatscount);
        cCountriesOpp = (LinearLayout)findViewById(R.id.countriesopp);
        countriesText = (TextView)findViewById(R.id.countriestxt);
        clublogoOpp = (ImageView)findViewById(R.id.clublogoopp);
        opponentCountText = (TextView)findViewById(R.id.opponentcount);
        cCountriesVisited = (RelativeLayout)findViewById(R.id.cCountriesVisited);
        cOpponents = (RelativeLayout)findViewById(R.id.cOpponents);
        pieChart = (LinearLayout) findViewById(R.id.pie);
        cMatches = (RelativeLayout)findViewById(R.id.cMatches);
        cBiggestWin = (RelativeLayout)findViewById(R.id.cBiggestwin);
        cBiggestDefeat = (RelativeLayout)findViewById(R.id.cBiggestdefeat);

        clickableLogo = (RelativeLayout)findViewById(R.id.clubnameandlogo);
        cGrounds = (RelativeLayout)findViewById(R.id.cGrounds);
        statsView = (LinearLayout) findViewById(R.id.allstatsview);
        pb = (ProgressBar) findViewById(R.id.pbar);
        pilView = (LinearLayout)findViewById(R.id.pilView);


        shareButton = (Button)findViewById(R.id.barbutton);

        headerLogo = (ImageView)findViewById(R.id.ghlogo);
        // Returns to the user drawer screen; CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // in the task instead of stacking a new one, and this screen finishes.
        headerLogo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent myIntent = new Intent(ClubStatsActivity.this, UserDrawerActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ClubStatsActivity.this.startActivity(myIntent);
                ClubStatsActivity.this.finish();
            }
        });

        // Opens the year picker only in the all-time club view; in season or fan club mode the tap
        // is ignored. The club shown here is copied to selectedSeasonStatsClub before the picker
        // starts.
        pilView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(seasonStats)
                    return;

                if(fanclubStats){
                    return;
                }
                Intent myIntent = new Intent(ClubStatsActivity.this, YearPickerActivity.class);
                myIntent.putExtra("seasonstats", 1);
                myIntent.putExtra("clubseasonstats", 1);

                delegate.selectedSeasonStatsClub = delegate.statSelectedClub;
                startActivity(myIntent);
            }
        });

        // Opens the match list for this club after setting delegate.stat2Type; the tap is ignored
        // in fan club mode.
        cMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(fanclubStats)
                    return;

                delegate.stat2Type = 7;
                Intent myIntent = new Intent(ClubStatsActivity.this, FriendStats2Activity.class);
                myIntent.putExtra("LC", 0);

                // In season mode the list also gets a date range as year-month-day digits. For
                // statYear 2019 that is 20190101 to 20191231, or 20190701 to 20200630 when
                // winterSeason is set.
                if(seasonStats) {
                    myIntent.putExtra("filterDates", 1);
                    int startDate, endDate;
                    String startstring, endstring;
                    if (!winterSeason) {
                        startstring = statYear + "0101";
                        endstring = statYear + "1231";
                        startDate = Integer.parseInt(startstring);
                        endDate = Integer.parseInt(endstring);
                    } else {
                        startstring = statYear + "0701";
                        endstring = (statYear + 1) + "0630";
                        startDate = Integer.parseInt(startstring);
                        endDate = Integer.parseInt(endstring);
                    }
                    myIntent.putExtra("startDate", startDate);
                    myIntent.putExtra("endDate", endDate);
                }
                startActivity(myIntent);
            }
        });

        // Opens the biggest win in the match screen. The ground and match go through the delegate
        // rather than the intent, and EK is 0 in fan club mode and 1 otherwise.
        cBiggestWin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(winMatch == null){
                    return;
                }
                delegate.selectedGround = winMatch.ground;
                delegate.selectedMatch = winMatch;
                Intent myIntent = new Intent(ClubStatsActivity.this, HistMatchActivity.class);
                myIntent.putExtra("PK", 0);
                if(fanclubStats){
                    myIntent.putExtra("EK", 0);
                }else
                    myIntent.putExtra("EK", 1);
                startActivity(myIntent);
            }
        });

        // Same handoff as the biggest-win panel, using defeatMatch.
        cBiggestDefeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(defeatMatch == null){
                    return;
                }
                delegate.selectedGround = defeatMatch.ground;
                delegate.selectedMatch = defeatMatch;
                Intent myIntent = new Intent(ClubStatsActivity.this, HistMatchActivity.class);
                myIntent.putExtra("PK", 0);
                if(fanclubStats){
                    myIntent.putExtra("EK", 0);
                }else
                    myIntent.putExtra("EK", 1);
                startActivity(myIntent);
            }
        });

        // Outside fan club mode this lists the user's grounds for the club; in fan club mode it
        // opens the ground map instead, with the same delegate flags and extras as the countries
        // panel.
        cGrounds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!fanclubStats){
                    //displaying list of grounds the user visited for the selected club
                    Intent myIntent = new Intent(ClubStatsActivity.this, MyGroundsActivity.class);
                    myIntent.putExtra("clubGrounds", true);
                    startActivity(myIntent);
                }else{
                    // The map flags are written before the activity starts; apart from updatemap,
                    // groundMap is the only one set true.
                    delegate.countryMap = false;
                    delegate.friendMap = false;
                    delegate.updatemap = true;
                    delegate.userMap = false;
                    delegate.groundMap = true;
                    Intent intent = new Intent(ClubStatsActivity.this, MapViewActivity.class);
                    intent.putExtra("foo", 1);
                    if(fanclubStats){
                        intent.putExtra("userID", delegate.selectedFanclub.selectedUserID);
                        intent.putExtra("isSelf", 0);
                        intent.putExtra("fcmap", 1);
                    }else {
                        intent.putExtra("userID", delegate.gUserDBID);
                        intent.putExtra("isSelf", 1);
                    }
                    startActivity(intent);
                }
            }
        });

        // delegate.groundsInMap was refilled by the last display pass with each ground counted
        // there. In fan club mode the map gets the selected member's ID and isSelf 0, otherwise
        // the signed-in user's ID and isSelf 1.
        cCountriesVisited.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //display map with grounds for the selected club
                delegate.countryMap = false;
                delegate.friendMap = false;
                delegate.updatemap = true;
                delegate.userMap = false;
                delegate.groundMap = true;
                Intent intent = new Intent(ClubStatsActivity.this, MapViewActivity.class);
                intent.putExtra("foo", 1);
                if(fanclubStats){
                    intent.putExtra("userID",delegate.selectedFanclub.selectedUserID);
                    intent.putExtra("isSelf", 0);
                    intent.putExtra("fcmap", 1);
                }else {
                    intent.putExtra("userID", delegate.gUserDBID);
                    intent.putExtra("isSelf", 1);
                }

                startActivity(intent);
            }
        });

        // Opens the opponent list after setting delegate.statType; delegate.opponents was rebuilt
        // by the last displayStats pass and, outside season mode, sorted.
        cOpponents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 11;
                Intent intent = new Intent(ClubStatsActivity.this, FriendStatsActivity.class);
                startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden before the capture so it is not drawn into the image;
                // onResume makes it visible again.
                shareButton.setVisibility(View.INVISIBLE);

                Bitmap bitmap = screenShot(getWindow().getDecorView().getRootView());
                // Store image in storage
                Uri bmpUri = delegate.getLocalBitmapUri(bitmap);
                // A null Uri skips the share sheet without any message.
                if (bmpUri != null) {
                    // Construct a ShareIntent with link to image
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.setType("image/png");
                    // Launch sharing dialog for image
                    startActivity(Intent.createChooser(shareIntent, null));
                }
            }
        });
    }

    /**
     * Neither override calls super, so the framework saves and restores no view state; onResume
     * rebuilds the screen from the intent extras and the application object each time.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // do nothing
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the mode flags, visibility and statistics are
        // recomputed from the current intent and delegate state each time.
        super.onResume();
        boolean dark45678 = false;
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, and only
        // UI_MODE_NIGHT_YES counts as dark; updateSystemBarIcons receives true in light mode and
        // false in dark mode.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if(nightMode == Configuration.UI_MODE_NIGHT_YES){
            dark45678 = true;
        }
        //User System dark light mode
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !dark45678, this);

        pb.setVisibility(View.INVISIBLE);

        //read launch options
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so every flag read here is false unless its
        // extra is present and nonzero. statYear keeps its previous value when year is 0 or
        // missing.
        if(bundle != null){
            int link = bundle.getInt("LC");
            if(link == 0){
                linkToClub = false;
            }else
                linkToClub = true;
            int year = bundle.getInt("year");
            if(year != 0){
                statYear = year;
            }
            int boolWS = bundle.getInt("winterseason");
            winterSeason = true;
            if(boolWS == 0)
                winterSeason = false;

            int ss = bundle.getInt("seasonstats");
            seasonStats = true;
            if(ss == 0)
                seasonStats = false;

            int fcs = bundle.getInt("fcstats");
            fanclubStats = true;
            if(fcs == 0)
                fanclubStats = false;
        }else{
            linkToClub = true;
        }
        // The stats stay hidden until a display method shows them, and the progress bar appears
        // only while a download runs.
        statsView.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        delegate.statType = 5;

        if(seasonStats){
            pilView.setVisibility(View.INVISIBLE);
        }else{
            pilView.setVisibility(View.VISIBLE);
            cCountriesOpp.setVisibility(View.VISIBLE);
        }
        //fetch matches from the server if not loaded yet
        if(fanclubStats){
            pilView.setVisibility(View.INVISIBLE);
            cCountriesOpp.setVisibility(View.GONE);
            // The fan club member is read fresh on each resume; that member's matchesLoaded flag
            // decides between a download and an immediate display.
            user = delegate.selectedFanclub.getSelectedUser();
            if(user.matchesLoaded == false){
                this.downloadMatches();
            }else{
                displayStatsFanclub();
            }
        }else{
            // A download is needed only when neither all of the user's matches nor this club's
            // matches are loaded; either flag lets displayStats count from the delegate's grounds.
            if(delegate.allMatchesDownloaded == false && delegate.statSelectedClub.matchesLoaded == false){
                this.downloadMatches();
            }else{
                displayStats();
            }
        }
    }

    /**
     * Recounts everything for delegate.statSelectedClub from delegate.myGrounds and each ground's
     * visits, filtering by season when seasonStats is set. It fills the header, counters, biggest
     * results, opponent block and bar chart. It also refills delegate.opponents, each club's
     * oppcount, each country's clubVisits, each ground's clubGroundVisits and
     * delegate.groundsInMap.
     */
    protected void displayStats(){
        this.statsView.setVisibility(View.VISIBLE);
        Club myClub = delegate.statSelectedClub;
        // A national team's logo is a bundled drawable named c plus its country's dbID, found by
        // reflection on R.drawable. A missing field throws, leaves rid at -1 and keeps the current
        // image.
        if(myClub.nationalTeam){
            String natkode = delegate.getNKCountry(myClub.nk).dbID;
            String resName = "c" + natkode;
            Class res = R.drawable.class;
            int rid = -1;
            try {
                Field idField = res.getField(resName);
                rid = idField.getInt(null);
            }
            catch (Exception e) {}
            if(rid > -1){
                this.clubLogo.setImageResource(rid);
            }
        }else{
            // Clublogo
            String logoPath = "https://images.example/"
                    + myClub.dbID + ".png";
            // Club logos load from a URL built from the club's dbID, with the default logo shown
            // while loading.
            Glide.with(getApplicationContext())
                    .load(logoPath)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(clubLogo);
        }
        //my ranking at this club
        String ownName = delegate.trimws(delegate.gUserFirstName) + " "
                + delegate.trimws(delegate.gUserLastName);

        String clubNameText = myClub.name;
        // In season mode the title gets a season suffix: 2019 for a calendar year, or 2019/20 when
        // winterSeason is set, built from the last two digits of statYear + 1.
        if(seasonStats){
            String sstring = "";
            if (winterSeason == false)
                sstring = "" + statYear;
            else{
                sstring = "" + (statYear + 1);
                sstring = sstring.substring(2);
                sstring = statYear + "/" + sstring;
            }
            clubNameText = clubNameText + " " + sstring;
        }
        this.clubName.setText(clubNameText);

        if (myClub.selfRank > 0) {
            this.userRank.setText(ownName + " ( #"
                    + myClub.selfRank + " )");
        } else {
            this.userRank.setText(ownName);
        }

        // A rank of zero or less means none is known; it is fetched from the server only when the
        // club was not added by the user.
        if(myClub.selfRank <= 0){
            if(myClub.addedByUser == false){
                //club not in my inventory
                //need to load my club ranking from server
                this.loadSelfRank();
            }
        }

        // The opponent and country lists are emptied even when no matches are loaded, so nothing
        // from a previous club carries over.
        delegate.opponents.clear();
        countries.clear();

        //reset opponent counts before recounting
        for (Ground ground : delegate.myGrounds) {
            for (Match match : ground.visits) {
                match.homeTeam.oppcount = 0;
                match.awayTeam.oppcount = 0;
            }
        }
        // Distinct grounds where counted matches took place; it becomes delegate.groundsInMap and
        // its size is the grounds counter.
        ArrayList<Ground> groundsInClubVisits = new ArrayList<>();
        // Without loaded matches only the logo, name and rank are updated.
        if (myClub.matchesLoaded || delegate.allMatchesDownloaded) {
            this.kamper.clear();

            // Country visit counts are zeroed for every country first, because they are only
            // incremented below.
            for (Country c : delegate.countries.values()) {
                c.clubVisits = 0;
            }

            //need to prepare calculations
            int homematch_count = 0, awaymatch_count = 0, homegoals = 0, awaygoals = 0, draws = 0, defeats = 0, wins = 0;
            int winCount1 = 0, loseCount1 = 0;
            for (Ground g : delegate.myGrounds) {
                g.clubGroundVisits = 0;
                for (Match kamp : g.visits) {
                    // Clubs are compared by reference, so the match must hold the same Club object
                    // as delegate.statSelectedClub.
                    if (myClub == kamp.homeTeam || myClub == kamp.awayTeam) {
                        Boolean valid = true;
                        if (seasonStats) {
                            valid = false;
                            int mYear = delegate.getYear(kamp.date);
                            if (winterSeason == false) {
                                //check if match in statYear
                                if (mYear == statYear)
                                    valid = true;
                            } else {
                                //season runs from 1 July to 30 June
                                String sdate = delegate.dateAsDBString(kamp.date);
                                // Winter check for statYear 2019: a 2019 match counts from
                                // 20190701 on and a 2020 match counts before 20200701, so 20190815
                                // and 20200630 pass while 20190630 and 20200701 fail. Matches from
                                // other years never pass.
                                String startdato = statYear + "0701";
                                String enddato = (statYear + 1) + "0701";
                                int sdateInt = Integer.parseInt(sdate);
                                int startInt = Integer.parseInt(startdato);
                                int endInt = Integer.parseInt(enddato);
                                if (mYear == statYear) {
                                    if (sdateInt >= startInt)
                                        valid = true;
                                } else if ((mYear) == (statYear + 1)) {
                                    if (sdateInt < endInt)
                                        valid = true;
                                }
                            }
                        }
                        // Each valid match is added once here, separately from the home and away
                        // branches below.
                        if (valid)
                            this.kamper.add(kamp);
                        if (valid && myClub == kamp.homeTeam) {
                            homematch_count++;
                            homegoals += kamp.homeScore;
                            awaygoals += kamp.awayScore;
                            // diff is taken from the club's side: positive is a win, zero a draw,
                            // negative a defeat.
                            int diff = kamp.homeScore - kamp.awayScore;
                            if (diff == 0) {
                                draws++;
                                //equal
                            } else if (diff > 0) {
                                wins++;
                            } else {
                                defeats++;
                            }

                            // A larger positive difference replaces winMatch; the equal-difference
                            // check right after then compares the match with itself and keeps it.
                            // winMatch is never null in that check, because winCount1 is only
                            // above zero after a match was stored in this pass.
                            if (diff > 0 && diff > winCount1) {
                                winCount1 = diff;
                                this.winMatch = kamp;
                            }
                            // Tie example: a stored 3-0 home win, then a 4-1 home win. Both
                            // differences are 3, and 4 beats the stored home score of 3, so 4-1
                            // becomes winMatch.
                            if (diff > 0 && diff == winCount1) {
                                if (kamp.homeScore > winMatch.homeScore) {
                                    winCount1 = diff;
                                    this.winMatch = kamp;
                                }
                            }

                            // Defeats mirror this with loseCount1 starting at 0 and moving down. A
                            // 0-3 home loss sets it to -3; a later 1-4 home loss ties but has the
                            // higher home score, so 0-3 stays.
                            if (diff < 0 && diff < loseCount1) {
                                loseCount1 = diff;
                                this.defeatMatch = kamp;
                            }
                            if (diff < 0 && diff == loseCount1) {
                                if (kamp.homeScore < defeatMatch.homeScore) {
                                    loseCount1 = diff;
                                    this.defeatMatch = kamp;
                                }
                            }

                            // Each opponent enters delegate.opponents once, while its oppcount
                            // rises for every valid meeting.
                            if (!delegate.opponents.contains(kamp.awayTeam))
                                delegate.opponents.add(kamp.awayTeam);
                            kamp.awayTeam.oppcount++;
                        }
                        // The away branch mirrors the home one with the scores swapped, so diff is
                        // awayScore minus homeScore, and its tie checks compare away scores with
                        // the stored match's away score.
                        if (valid && myClub == kamp.awayTeam) {
                            awaymatch_count++;
                            homegoals += kamp.awayScore;
                            awaygoals += kamp.homeScore;
                            int diff = kamp.awayScore - kamp.homeScore;
                            if (diff == 0) {
                                draws++;
                                //equal
                            } else if (diff > 0) {
                                wins++;
                            } else {
                                defeats++;
                            }

                            if (diff > 0 && diff > winCount1) {
                                winCount1 = diff;
                                this.winMatch = kamp;
                            }
                            if (diff > 0 && diff == winCount1) {
                                if (kamp.awayScore > winMatch.awayScore) {
                                    winCount1 = diff;
                                    this.winMatch = kamp;
                                }
                            }

                            if (diff < 0 && diff < loseCount1) {
                                loseCount1 = diff;
                                this.defeatMatch = kamp;
                            }
                            if (diff < 0 && diff == loseCount1) {
                                if (kamp.awayScore < defeatMatch.awayScore) {
                                    loseCount1 = diff;
                                    this.defeatMatch = kamp;
                                }
                            }
                            if (!delegate.opponents.contains(kamp.homeTeam))
                                delegate.opponents.add(kamp.homeTeam);
                            kamp.homeTeam.oppcount++;
                        }
                        //countries
                        if (valid) {
                            // clubGroundVisits counts every valid match at the ground, but the
                            // country's clubVisits rises only the first time a ground is seen. Two
                            // valid matches at one ground give clubGroundVisits 2 and add 1 to its
                            // country.
                            g.clubGroundVisits++;
                            if (!groundsInClubVisits.contains(g)) {
                                //prevent duplicate matches at same ground from causing duplicate grounds
                                groundsInClubVisits.add(g);
                                g.pCountry.clubVisits++;
                                if (!countries.contains(g.pCountry)) {
                                    countries.add(g.pCountry);
                                }
                            }
                        }
                    }
                }
            }
            //move groundsInClubVisits to delegate.
            delegate.groundsInMap.clear();
            for (Ground g : groundsInClubVisits) {
                delegate.groundsInMap.add(g);
            }
            // Sorting by ascending date puts the earliest match first and the latest last, which
            // the year range below reads.
            Collections.sort(this.kamper, new compareMatchDatoer());

            String ts = (String) getResources().getText(R.string.matches);
            if (!seasonStats) {
                // Without counted matches there is no range to show.
                if (!this.kamper.isEmpty()) {
                    int minYear = delegate.getYear(this.kamper.get(0).date);
                    int maxYear = delegate.getYear(this.kamper.get(this.kamper.size() - 1).date);
                    ts = ts + " " + minYear + " - " + maxYear;
                }
            } else {
                String sstring = "";
                if (winterSeason == false)
                    sstring = "" + statYear;
                else{
                    sstring = "" + (statYear + 1);
                    sstring = sstring.substring(2);
                    sstring = statYear + "/" + sstring;
                }
                ts = ts + " " + sstring;

            }
            this.hMatches.setText(ts);
            // The match counter is the number of valid matches, which equals the home count plus
            // the away count.
            this.matchCount.setText("" + this.kamper.size());
            this.homeCount.setText("" + homematch_count);
            this.awayCount.setText("" + awaymatch_count);
            this.hGoals.setText(getResources().getText(R.string.goals));
            this.groundCount.setText("" + groundsInClubVisits.size());
            this.goalCount.setText("" + homegoals + " - " + awaygoals);

            // The score is written from the club's side, so a 1-3 away win shows as 3 - 1; the
            // opponent is the other team in that match.
            if (this.winMatch != null) {
                Club opponent = null;
                String score;
                if (winMatch.homeTeam == myClub) {
                    opponent = winMatch.awayTeam;
                    score = "" + winMatch.homeScore + " - " + winMatch.awayScore;
                } else {
                    opponent = winMatch.homeTeam;
                    score = "" + winMatch.awayScore + " - " + winMatch.homeScore;
                }
                // Same drawable lookup as the header logo; when no drawable matches, winLogo keeps
                // whatever image it already had.
                if (opponent.nationalTeam) {
                    String natkode = delegate.getNKCountry(opponent.nk).dbID;
                    String resName = "c" + natkode;
                    Class res = R.drawable.class;
                    int rid = -1;
                    try {
                        Field idField = res.getField(resName);
                        rid = idField.getInt(null);
                    } catch (Exception e) {
                    }
                    if (rid > -1) {
                        this.winLogo.setImageResource(rid);
                    }
                } else {
                    // Clublogo
                    String logoPath = "https://images.example/"
                            + opponent.dbID + ".png";
                    Glide.with(getApplicationContext())
                            .load(logoPath)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(winLogo);
                }
                this.winScore.setText(score);
                this.winLogo.setVisibility(View.VISIBLE);
                this.cBiggestWin.setVisibility(View.VISIBLE);
            } else {
                // With no positive difference among the counted matches, the panel is hidden but
                // still takes up its layout space.
                this.cBiggestWin.setVisibility(View.INVISIBLE);
            }

            if (this.defeatMatch != null) {
                Club opponent = null;
                String score;
                if (defeatMatch.homeTeam == myClub) {
                    opponent = defeatMatch.awayTeam;
                    score = "" + defeatMatch.homeScore + " - " + defeatMatch.awayScore;
                } else {
                    opponent = defeatMatch.homeTeam;
                    score = "" + defeatMatch.awayScore + " - " + defeatMatch.homeScore;
                }
                if (opponent.nationalTeam) {
                    String natkode = delegate.getNKCountry(opponent.nk).dbID;
                    String resName = "c" + natkode;
                    Class res = R.drawable.class;
                    int rid = -1;
                    try {
                        Field idField = res.getField(resName);
                        rid = idField.getInt(null);
                    } catch (Exception e) {
                    }
                    if (rid > -1) {
                        this.defeatLogo.setImageResource(rid);
                    }
                } else {
                    // Clublogo
                    String logoPath = "https://images.example/"
                            + opponent.dbID + ".png";
                    Glide.with(getApplicationContext())
                            .load(logoPath)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(defeatLogo);
                }
                this.defeatScore.setText(score);
                this.defeatLogo.setVisibility(View.VISIBLE);
                this.cBiggestDefeat.setVisibility(View.VISIBLE);
            } else {
                this.cBiggestDefeat.setVisibility(View.INVISIBLE);
            }

            // The countries and top-opponent block appears only outside season mode. After
            // sorting, the first opponent is the one met most often, with ties broken by name.
            if (seasonStats) {
                cCountriesOpp.setVisibility(View.GONE);
            } else {
                cCountriesOpp.setVisibility(View.VISIBLE);
                countriesText.setText("" + countries.size());
                if (delegate.opponents.size() > 0) {
                    Collections.sort(delegate.opponents, new compareOpponentCount());
                    Club opponent = delegate.opponents.get(0);
                    delegate.out2("Opponent 1: " + opponent.name);
                    opponentCountText.setText("" + opponent.oppcount);
                    // Clublogo
                    String logoPath = "https://images.example/"
                            + opponent.dbID + ".png";
                    // National teams use a remote image named c plus the country dbID instead of
                    // the club URL.
                    if (opponent.nationalTeam == true) {
                        logoPath = "https://images.example/c" + delegate.getNKCountry(opponent.nk).dbID + ".png";
                    }

                    delegate.out2(logoPath);
                    Glide.with(getApplicationContext())
                            .load(logoPath)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(clublogoOpp);
                }
            }

            // The chart values are wins, draws and defeats in that order, matching the COLORS
            // order in MyGraphview. calculateData scales the same array in place, so value_degree
            // and vertical_degree end up as one scaled array.
            float[] value_degree = new float[3];

            value_degree[0] = wins;
            value_degree[1] = draws;
            value_degree[2] = defeats;

            float[] vertical_degree = value_degree;
            vertical_degree = calculateData(vertical_degree);

            MyGraphview graphview = new MyGraphview(this, vertical_degree);
            // Any previous chart is removed before the new one is added, so repeated resumes do
            // not stack charts.
            this.pieChart.removeAllViews();
            this.pieChart.addView(graphview);

            this.winscount.setText("" + wins);
            this.drawscount.setText("" + draws);
            this.defeatscount.setText("" + defeats);
        }
    }

    /**
     * Works like displayStats but counts every match in the selected member's user.clubMatches for
     * the fan club's club, with no season filter and no opponent, country or club-visit counting.
     * Missing biggest results show a dash and a hidden logo instead of hiding the whole panel.
     */
    protected void displayStatsFanclub(){
        this.statsView.setVisibility(View.VISIBLE);
        Club myClub = delegate.selectedFanclub.pClub;
        if(myClub.nationalTeam){
            String natkode = delegate.getNKCountry(myClub.nk).dbID;
            String resName = "c" + natkode;
            Class res = R.drawable.class;
            int rid = -1;
            try {
                Field idField = res.getField(resName);
                rid = idField.getInt(null);
            }
            catch (Exception e) {}
            if(rid > -1){
                this.clubLogo.setImageResource(rid);
            }
        }else{
            // Clublogo
            String logoPath = "https://images.example/"
                    + myClub.dbID + ".png";
            Glide.with(getApplicationContext())
                    .load(logoPath)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(clubLogo);
        }
        //the fan's ranking at this club
        String ownName = delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName);
        String clubNameText = myClub.name;
        this.clubName.setText(clubNameText);
        // The rank shown is the member's sRank, shown only when above zero; unlike the club view,
        // no rank is fetched from the server here.
        if (user.sRank > 0) {
            this.userRank.setText(ownName + " ( #" + user.sRank + " )");
        } else {
            this.userRank.setText(ownName);
        }

        // Grounds are taken from each match's own ground and collected once each.
        ArrayList<Ground> groundsInClubVisits = new ArrayList<>();
        if (user.matchesLoaded) {
            kamper.clear();
            //need to prepare calculations
            int homematch_count = 0, awaymatch_count = 0, homegoals = 0, awaygoals = 0, draws = 0, defeats = 0, wins = 0;
            int winCount1 = 0, loseCount1 = 0;
            int diff = 0;
            for (Match kamp: user.clubMatches) {

                // Every match in user.clubMatches goes into kamper and the ground list; only the
                // branches below require the fan club's club as one of the teams.
                kamper.add(kamp);
                if(!groundsInClubVisits.contains(kamp.ground))
                    groundsInClubVisits.add(kamp.ground);
                if (myClub == kamp.homeTeam) {
                    homematch_count++;
                    homegoals += kamp.homeScore;
                    awaygoals += kamp.awayScore;
                    diff = kamp.homeScore - kamp.awayScore;
                    if (diff == 0) {
                        draws++;
                        //equal
                    } else if (diff > 0) {
                        wins++;
                    } else {
                        defeats++;
                    }
                    if (diff > 0 && diff > winCount1) {
                        winCount1 = diff;
                        this.winMatch = kamp;
                    }
                    if (diff > 0 && diff == winCount1) {
                        if (kamp.homeScore > winMatch.homeScore) {
                            winCount1 = diff;
                            this.winMatch = kamp;
                        }
                    }

                    if (diff < 0 && diff < loseCount1) {
                        loseCount1 = diff;
                        this.defeatMatch = kamp;
                    }
                    if (diff < 0 && diff == loseCount1) {
                        if (kamp.homeScore < defeatMatch.homeScore) {
                            loseCount1 = diff;
                            this.defeatMatch = kamp;
                        }
                    }

                }
                if (myClub == kamp.awayTeam) {
                    awaymatch_count++;
                    homegoals += kamp.awayScore;
                    awaygoals += kamp.homeScore;
                    diff = kamp.awayScore - kamp.homeScore;
                    if (diff == 0) {
                        draws++;
                        //equal
                    } else if (diff > 0) {
                        wins++;
                    } else {
                        defeats++;
                    }

                    if (diff > 0 && diff > winCount1) {
                        winCount1 = diff;
                        this.winMatch = kamp;
                    }
                    if (diff > 0 && diff == winCount1) {
                        if (kamp.awayScore > winMatch.awayScore) {
                            winCount1 = diff;
                            this.winMatch = kamp;
                        }
                    }

                    if (diff < 0 && diff < loseCount1) {
                        loseCount1 = diff;
                        this.defeatMatch = kamp;
                    }
                    if (diff < 0 && diff == loseCount1) {
                        if (kamp.awayScore < defeatMatch.awayScore) {
                            loseCount1 = diff;
                            this.defeatMatch = kamp;
                        }
                    }
                }
            }
            //move groundsInClubVisits to delegate.
            delegate.groundsInMap.clear();
            for(Ground g: groundsInClubVisits){
                delegate.groundsInMap.add(g);
            }
            // Ascending date order lets the header read the first and last years from the two ends
            // of the list.
            Collections.sort(kamper, new compareMatchDatoer());

            String ts = (String) getResources().getText(R.string.matches);
            // The fan club header shows the full year range when there are matches.
            if (!this.kamper.isEmpty()) {
                int minYear = delegate.getYear(this.kamper.get(0).date);
                int maxYear = delegate.getYear(this.kamper.get(this.kamper.size() - 1).date);
                ts = ts + " " + minYear + " - " + maxYear;
            }
            this.hMatches.setText(ts);
            this.matchCount.setText("" + this.kamper.size());

            this.homeCount.setText("" + homematch_count);
            this.awayCount.setText("" + awaymatch_count);
            this.hGoals.setText(getResources().getText(R.string.goals));
            this.groundCount.setText("" + groundsInClubVisits.size());
            this.goalCount.setText("" + homegoals + " - " + awaygoals);

            if (this.winMatch != null) {
                Club opponent = null;
                String score;
                if (winMatch.homeTeam == myClub) {
                    opponent = winMatch.awayTeam;
                    score = "" + winMatch.homeScore + " - " + winMatch.awayScore;
                } else {
                    opponent = winMatch.homeTeam;
                    score = "" + winMatch.awayScore + " - " + winMatch.homeScore;
                }
                if (opponent.nationalTeam) {
                    String natkode = delegate.getNKCountry(opponent.nk).dbID;
                    String resName = "c" + natkode;
                    Class res = R.drawable.class;
                    int rid = -1;
                    try {
                        Field idField = res.getField(resName);
                        rid = idField.getInt(null);
                    } catch (Exception e) {
                    }
                    if (rid > -1) {
                        this.winLogo.setImageResource(rid);
                    }
                } else {
                    // Clublogo
                    String logoPath = "https://images.example/"
                            + opponent.dbID + ".png";
                    Glide.with(getApplicationContext())
                            .load(logoPath)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(winLogo);
                }
                this.winScore.setText(score);
                this.winLogo.setVisibility(View.VISIBLE);
            } else {
                // Unlike displayStats, the panel stays visible here and shows a dash.
                this.winLogo.setVisibility(View.INVISIBLE);
                this.winScore.setText("-");
            }

            if (this.defeatMatch != null) {
                Club opponent = null;
                String score;
                if (defeatMatch.homeTeam == myClub) {
                    opponent = defeatMatch.awayTeam;
                    score = "" + defeatMatch.homeScore + " - " + defeatMatch.awayScore;
                } else {
                    opponent = defeatMatch.homeTeam;
                    score = "" + defeatMatch.awayScore + " - " + defeatMatch.homeScore;
                }
                if (opponent.nationalTeam) {
                    String natkode = delegate.getNKCountry(opponent.nk).dbID;
                    String resName = "c" + natkode;
                    Class res = R.drawable.class;
                    int rid = -1;
                    try {
                        Field idField = res.getField(resName);
                        rid = idField.getInt(null);
                    } catch (Exception e) {
                    }
                    if (rid > -1) {
                        this.defeatLogo.setImageResource(rid);
                    }
                } else {
                    // Clublogo
                    String logoPath = "https://images.example/"
                            + opponent.dbID + ".png";
                    Glide.with(getApplicationContext())
                            .load(logoPath)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(defeatLogo);
                }
                this.defeatScore.setText(score);
                this.defeatLogo.setVisibility(View.VISIBLE);
            } else {
                this.defeatLogo.setVisibility(View.INVISIBLE);
                this.defeatScore.setText("-");
            }

            float[] value_degree = new float[3];

            value_degree[0] = wins;
            value_degree[1] = draws;
            value_degree[2] = defeats;

            float[] vertical_degree = value_degree;
            // The same in-place scaling as in displayStats turns wins, draws and defeats into bar
            // lengths.
            vertical_degree = calculateData(vertical_degree);

            MyGraphview graphview = new MyGraphview(this, vertical_degree);
            this.pieChart.removeAllViews();
            this.pieChart.addView(graphview);

            this.winscount.setText("" + wins);
            this.drawscount.setText("" + draws);
            this.defeatscount.setText("" + defeats);
        }
    }

    //support to get self ranking from server
    private void loadSelfRank(){
        // The request uses delegate.selectedClub, and the national-team flag travels as the string
        // 1 or 0 in the fourth argument.
        String uid = delegate.gUserDBID;
        String sid = delegate.gUserSID;
        String cid = delegate.selectedClub.dbID;
        String nt = "0";
        if(delegate.selectedClub.nationalTeam)
            nt = "1";
        // The task runs off the main thread and hands its reply text to processRank through
        // onPostExecute.
        LoadRankTask grt = new LoadRankTask();
        grt.execute(uid, sid, cid, nt);
    }

    /**
     * Receives the raw server reply. Replies containing rror, non-numbers and ranks of zero or
     * below leave the label unchanged, and the empty reply of a failed request fails parseInt and
     * returns. A reply of 12 stores 12 in delegate.selectedClub.selfRank and shows the name
     * followed by ( #12 ).
     */
    private void processRank(String srank){
        if (isFinishing() || isDestroyed()) {
            // Activity is finishing or has been destroyed, don't execute the task
            return;
        }
        if(srank.indexOf("rror") > -1)
            return;
        int irank;
        try {
            irank = Integer.parseInt(srank);
        } catch (NumberFormatException e) {
            //no usable rank returned
            return;
        }
        if(irank <= 0)
            return;
        String ownName = delegate.trimws(delegate.gUserFirstName) + " "
                + delegate.trimws(delegate.gUserLastName);
        delegate.selectedClub.selfRank = irank;
        this.userRank.setText(ownName + " ( #"
                + srank + " )");
    }

    // Method to find the maximum
    // value in the dataset
    private void findMax(float[] a)
    {
        // The running maximum starts at zero, so maxValue is written only when some entry is above
        // zero; for 10, 5 and 2 it ends as 10.
        float maximum = 0;
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] > maximum)
            {
                maxValue = a[i];
                maximum = a[i];
            }
        }
    }

    // Method to calculate the height
    // of the graph bars
    private float[] calculateData(float[] a)
    {
        // Scales each value in place to a bar length out of 350, which MyGraphview uses as pixel
        // widths. Wins 10, draws 5 and defeats 2, with maximum 10, become 350, 175 and 70.
        findMax(a);
        float target = 350;
        for (int i = 0; i < a.length; i++)
        {
            // Formula to calculate height
            // of the bars by keeping
            // maximum value as the
            // reference
            float k = a[i] / maxValue * target;
            a[i] = k;
        }
        return a;
    }

    /**
     * Draws one horizontal bar per value. Each bar starts at the left edge and ends at its value
     * in pixels; bars are 20 dp tall and spaced 30 dp apart.
     */
    private class MyGraphview extends View
    {
        private float[] value_degree;
        int temp = 0;
        RectF rectf = new RectF(30, 30, 300,300);
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int hcolor = Color.parseColor("#30d1a6"), ucolor = Color.parseColor("#00bfff"), bcolor = Color.parseColor("#ec534b");
        private int[] COLORS = {hcolor, ucolor, bcolor};

        public MyGraphview(Context context, float[] values) {
            super(context);
            // The values are copied, so later changes to the caller's array do not alter the drawn
            // bars.
            value_degree = new float[values.length];
            for(int i = 0; i < values.length; i++)
                value_degree[i] = values[i];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            temp = 0;
            super.onDraw(canvas);

            for(int i = 0; i < value_degree.length; i++)
            {
                // The values array must have at most three entries, one per colour in COLORS.
                paint.setColor(COLORS[i]);
                // Bar 0 spans 0 to 20 dp from the top, bar 1 spans 30 to 50 dp, and bar 2 spans 60
                // to 80 dp.
                int top = diptopix(30*i);
                int bottom = diptopix(20) + top;

                int left = 0;
                int right = (int)value_degree[i];
                canvas.drawRect(new RectF(left, top, right, bottom), paint);
            }
        }

        /**
         * Converts density-independent pixels to pixels for the current screen, dropping the
         * fraction by the int cast.
         */
        private int diptopix(float dps){
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dps,
                    getResources().getDisplayMetrics()
            );
        }
    }

    /**
     * Posts the user ID, session ID and club ID as a form-encoded body. It returns the reply text,
     * or an empty string if any step throws.
     */
    private class LoadRankTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {
            String result = "";
            String sserver = "https://server.example/getselfrank";
            boolean isnational = false;
            String cid = data[2];
            if(data[3].equalsIgnoreCase("1"))
                isnational = true;
            Boolean nt = isnational;
            // National teams use a separate endpoint and have every n removed from the club ID, so
            // n47 is sent as 47.
            if(nt){
                sserver = "https://server.example/getselfranknat";
                cid = data[2].replace("n","");
            }
            try {
                URL url = new URL(sserver);
                // A LinkedHashMap keeps the fields in insertion order, giving a body of gUserDBID,
                // gSID and clubID joined by ampersands, with keys and values URL-encoded in UTF-8.
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", data[0]);
                params.put("gSID", data[1]); //log in session ID
                params.put("clubID", cid);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the UTF-8 byte count, which can exceed the character count
                // when values hold non-ASCII text.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // The connection attempt gives up after 60 seconds and then falls into the catch,
                // returning the empty result.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();

                // The reply is read one character at a time until read returns -1 at the end of
                // the stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);

                result = sb.toString();
                return result;
            }catch (Exception e){
                return result;
            }
        }
        /**
         * Runs on the main thread, so processRank may update the view.
         */
        protected void onPostExecute(String result) {
            processRank(result);
        }
    }

    /**
     * Orders matches by ascending date using the date's own compareTo.
     */
    protected class compareMatchDatoer implements Comparator<Match> {
        public int compare(Match m1, Match m2) {
            return m1.date.compareTo(m2.date);
        }
    }

    //most played opponents first, then by name
    protected class compareOpponentCount implements Comparator<Club> {
        public int compare(Club c1, Club c2) {
            if (c1.oppcount > c2.oppcount)
                return -1;
            else if (c1.oppcount < c2.oppcount)
                return 1;
            return c1.name.compareTo(c2.name);
        }
    }

    //download matches
    private class DownloadMatchesTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... data) {
            String content = "";
            //different server method depending on club, national team and fan club stats
            String sserver = "https://server.example/getuservisitsclubext";
            if(fanclubStats) {
                sserver = "https://server.example/getuservisitsclubfcext";
                if(delegate.selectedFanclub.pClub.nationalTeam){
                    sserver = "https://server.example/getuservisitsnatfc";
                }
            }else{
                if(delegate.statSelectedClub.nationalTeam){
                    sserver = "https://server.example/getuservisitscountry";
                }
            }
            try {
                URL url = new URL(sserver);
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", delegate.gUserDBID);
                params.put("gSID", delegate.gUserSID); //log in session ID
                // Club mode sends statSelectedClub's ID. Fan club mode sends the fan club's club
                // ID plus the selected member's ID as bioID. gf is json in both cases.
                if(!fanclubStats) {
                    params.put("clubID", delegate.statSelectedClub.dbID);
                }else{
                    params.put("clubID", delegate.selectedFanclub.pClub.dbID);
                    params.put("bioID", delegate.selectedFanclub.selectedUserID);
                }
                params.put("gf", "json");
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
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

                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);

                content = sb.toString();
                return content;
            } catch (Exception e) {
                // The literal error is what processDownloadedMatches checks to stop early.
                return "error";
            }
        }
        protected void onPostExecute(String result){
            processDownloadedMatches(result);
        }
    }

    /**
     * Shows the progress bar and hides the stats before starting the task;
     * processDownloadedMatches hides the progress bar again when the reply arrives.
     */
    protected void downloadMatches(){
        pb.setVisibility(View.VISIBLE);
        statsView.setVisibility(View.INVISIBLE);
        new DownloadMatchesTask().execute();
    }

    /**
     * Expects a JSON object whose values are match objects, one per key; each is passed to
     * parseMatchDBRecordExt as text. In club mode the returned match is not kept here, while in
     * fan club mode non-null matches are appended to user.clubMatches. On an error reply or a JSON
     * failure the loaded flag is not set and the stats stay hidden.
     */
    private void processDownloadedMatches(String jsonmatchdata){
        if (isFinishing() || isDestroyed()) {
            // Activity is finishing or has been destroyed, don't execute the task
            return;
        }
        // Hidden first so that every exit path below ends without the spinner.
        pb.setVisibility(View.INVISIBLE);
        delegate.out2(jsonmatchdata);
        if(jsonmatchdata.equalsIgnoreCase("error")){
            return;
        }

        try {
            JSONObject jsonRootObject = new JSONObject(jsonmatchdata);
            Iterator<String> keys = jsonRootObject.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject matchobj = jsonRootObject.getJSONObject(key);
                if(fanclubStats == false) {
                    delegate.parseMatchDBRecordExt(matchobj.toString(), true);
                }else{
                    Match match = delegate.parseMatchDBRecordExt(matchobj.toString(), false);
                    if(match != null)
                        user.clubMatches.add(match);
                }
            }
        } catch (Exception ed) {
            delegate.out2("downloadMatches(): "+ ed.getMessage());
            return;
        }
        // Only a fully parsed reply marks the matches as loaded and triggers the matching display
        // method.
        if(!fanclubStats) {
            delegate.statSelectedClub.matchesLoaded = true;
            displayStats();
        }else{
            user.matchesLoaded = true;
            displayStatsFanclub();

        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size. The view must be laid
     * out, because createBitmap rejects a zero width or height.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
