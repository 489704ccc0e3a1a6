/*
 * Shows one user's statistics screen: totals worked out from the grounds and leagues held on the
 * application object, the user's best-ever match, and leader figures fetched from a server.
 * onResume drives the flow: it may request per-year match counts, recomputes totals in
 * prepareData, draws them in displayPersonalStats, and requests the best match while
 * lastMatchLoaded is false and the leader summary while statsLoaded is false. Row taps open other
 * screens, first fetching their data when the cached string or load flag on the application object
 * says it is missing. Each request is an AsyncTask whose onPostExecute passes the reply, on the UI
 * thread, to a matching process method that checks for a finishing activity, parses, caches on the
 * application object and then redraws or opens the next screen.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewStatsActivity extends AppCompatActivity {
    /**
     * Application object cast from getApplicationContext in onCreate; it carries the user's
     * grounds, leagues and clubs, the cached rank strings and lists, and the load flags that let
     * this screen skip requests already answered while that object lives.
     */
    private GroundhopperApplication delegate;
    private ProgressBar pb;
    private int offset = 0, limit = 1000;
    /**
     * Size in sp for the big count labels, applied on each displayPersonalStats call; onResume
     * lowers it to 24 once delegate.screenHeight is under 1500, so 1280 gives 24, and nothing
     * raises it back for this instance.
     */
    private float numberFontSize = 36;

    private ImageView profilePic1;
    /**
     * Ground with the highest visited count, chosen in prepareData and read by
     * displayPersonalStats; while null, that row keeps its layout text.
     */
    private Ground mostVisitedGround;
    /**
     * Total of visited over all of delegate.myGrounds, recomputed on every resume; while it is
     * zero the most-seen ground, most-seen club and season summary taps do nothing.
     */
    private int matchVisits;
    /**
     * Club named in section 1 of the summary reply, with its no1Count; drawn by displayGlobalStats
     * once non-null.
     */
    private Club no1Club;
    /**
     * loadingStat selects which global top list is being fetched (0 to 3). LoadGlobalStatsTask
     * keeps the value it was started with and sets it back when its reply arrives.
     */
    private int completeLeagues, completeLeaguesClubs, countryVisits, loadingStat;
    private Club mostSeenClub;
    /**
     * Leaders parsed by processStats from sections 0, 2, 3 and 4 of the summary reply; null until
     * that reply is parsed, and displayGlobalStats skips any that is still null.
     */
    private User no1Supporter, no1Matches, no1Grounds, no1Countries;
    /**
     * Number of comma-separated entries in delegate.matchesPerYear, so a value with two commas
     * gives 3; it stays 0 until that string is known, and when it is empty.
     */
    private int seasonCount = 0;

    private TextView favClubRank;
    private TextView tvHeaderMostVisited, tvMostSeenGroundCount, tvMostVisitedGroundName, tvSeasonsCount, tvMostSeenClubName, tvCompleteLeaguesCount, tvCompleteLeaguesClubsCount, tvFriendMatchesCount, tvFriendGroundsCount, tvFriendCountriesCount, tvNo1ClubCount, tvNo1SupporterName, tvMostSupportedClubCount, tvMostSupportedClubName, tvMostMatchesCount, tvMostMatchesName, tvMostGroundsCount, tvMostGroundsName, tvMostCountriesCount, tvMostCountriesName, tvMostSeenClub;
    private ImageView favClubLogo, ivMostSeenGround, ivMostSeenClubLogo, ivNo1ClubLogo, ivMostSupportedClubLogo, ivMostMatchesFlag, ivMostGroundsFlag, ivMostCountriesFlag;
    private ImageView groundImage, htLogo, atLogo;
    private LinearLayout rlMostSeenGround, rlMostSeenClub, rlCompleteLeagues, rlCompleteLeaguesClubs, rlSeasonSummary, rlFriendMatches, rlFriendGrounds, rlFriendCountries, rlNo1Supporter, rlMostSupportedClub, rlMostMatches, rlMostGrounds, rlMostCountries;
    private LinearLayout noBMRow, bmRow;
    private TextView compLabel, dateLabel, groundLabel, last3Label, homeTeamLabel, homeScoreLabel, awayScoreLabel, awayTeamLabel, msgHeading, msgText;
    private TextView hdrCompleteLeagues, hdrCompleteLeaguesLine2, hdrCompleteLeaguesClubs, hdrCompleteLeaguesClubsLine2;
    private Button shareButton;
    /**
     * False for each new instance, set in onCreate; processStats sets it after a complete parse,
     * and from then on onResume redraws the leaders from the fields without another request.
     */
    private Boolean statsLoaded;

    /**
     * Builds the screen once: checks the application state, caches every view and wires each row's
     * tap; the data is filled in later by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newstats2);
        delegate = (GroundhopperApplication) getApplicationContext();
        // With no initialised application object, the launch activity is started with
        // FLAG_ACTIVITY_CLEAR_TOP and this one finishes; returning here keeps the code below from
        // running, and because finish() is called inside onCreate the system goes on to onDestroy
        // without calling onResume.
        if ((delegate == null) || (!(delegate.initiated))) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        statsLoaded = false;

        // Each id must exist in the newstats2 layout: findViewById returns null otherwise, and the
        // first use of that field throws.
        pb = findViewById(R.id.pbar);
        profilePic1 = findViewById(R.id.profilePic1);
        favClubLogo = findViewById(R.id.favclubLogo);
        favClubRank = findViewById(R.id.favclubrank);
        tvMostSeenGroundCount = findViewById(R.id.tvMostSeenGroundCount);
        ivMostSeenGround = findViewById(R.id.imgMostSeenGround);
        tvMostSeenClub = findViewById(R.id.tvMostSeenClubCount);
        ivMostSeenClubLogo = findViewById(R.id.imgMostSeenClub);
        tvCompleteLeaguesCount = findViewById(R.id.tvCompleteLeaguesCount);
        tvCompleteLeaguesClubsCount = findViewById(R.id.tvCompleteLeaguesClubsCount);
        hdrCompleteLeagues = findViewById(R.id.hdrCompleteLeagues);
        hdrCompleteLeaguesLine2 = findViewById(R.id.hdrCompleteLeaguesLine2);
        hdrCompleteLeaguesClubs = findViewById(R.id.hdrCompleteLeaguesClubs);
        hdrCompleteLeaguesClubsLine2 = findViewById(R.id.hdrCompleteLeaguesClubsLine2);
        tvFriendMatchesCount = findViewById(R.id.tvFriendMatchesCount);
        tvFriendGroundsCount = findViewById(R.id.tvFriendGroundsCount);
        tvFriendCountriesCount = findViewById(R.id.tvFriendCountriesCount);
        ivNo1ClubLogo = findViewById(R.id.imgNo1Club);
        tvNo1ClubCount = findViewById(R.id.tvNo1ClubCount);
        tvNo1SupporterName = findViewById(R.id.tvNo1SupporterName);
        ivMostSupportedClubLogo = findViewById(R.id.imgMostSupportedClubLogo);
        tvMostSupportedClubCount = findViewById(R.id.tvMostSupportedClubCount);
        tvMostSupportedClubName = findViewById(R.id.tvNo1MostSupportedClubName);
        tvMostMatchesCount = findViewById(R.id.tvMostMatchesCount);
        tvMostMatchesName = findViewById(R.id.tvMostMatchesName);
        ivMostMatchesFlag = findViewById(R.id.imgMostMatchesCountry);
        tvMostGroundsCount = findViewById(R.id.tvMostGroundsCount);
        tvMostGroundsName = findViewById(R.id.tvMostGroundsName);
        ivMostGroundsFlag = findViewById(R.id.imgMostGroundsCountry);
        tvMostCountriesCount = findViewById(R.id.tvMostCountriesCount);
        tvMostCountriesName = findViewById(R.id.tvMostCountriesName);
        ivMostCountriesFlag = findViewById(R.id.imgMostCountriesCountry);
        tvHeaderMostVisited = findViewById(R.id.hdrMostSeenGround);
        tvSeasonsCount = findViewById(R.id.tvSeasonsCount);

        rlMostSeenGround = findViewById(R.id.mostvisitedgroundrow);
        rlMostSeenClub = findViewById(R.id.mostseenclubrow);
        rlCompleteLeagues = findViewById(R.id.rlCompleteLeagues);
        rlCompleteLeaguesClubs = findViewById(R.id.rlCompleteLeaguesClubs);
        rlSeasonSummary = findViewById(R.id.rlSeasonSummary);
        rlFriendMatches = findViewById(R.id.rlFriendMatches);
        rlFriendGrounds = findViewById(R.id.rlFriendGrounds);
        rlFriendCountries = findViewById(R.id.rlFriendCountries);
        rlNo1Supporter = findViewById(R.id.rlNo1Supporter);
        rlMostSupportedClub = findViewById(R.id.rlMostSupportedClub);
        rlMostMatches = findViewById(R.id.rlMostMatches);
        rlMostGrounds = findViewById(R.id.rlMostGrounds);
        rlMostCountries = findViewById(R.id.rlMostCountries);
        tvMostSeenClubName = findViewById(R.id.tvMostSeenClubName);
        tvMostVisitedGroundName = findViewById(R.id.tvMostVisitedGroundName);
        last3Label = findViewById(R.id.last3Label);
        compLabel = findViewById(R.id.matchcomplabel);
        dateLabel = findViewById(R.id.matchdatelabel);
        groundLabel = findViewById(R.id.matchgroundlabel);
        homeTeamLabel = findViewById(R.id.hometeamlabel);
        awayTeamLabel = findViewById(R.id.awayteamlabel);
        homeScoreLabel = findViewById(R.id.homeScorelabel);
        awayScoreLabel = findViewById(R.id.awayScorelabel);
        groundImage = findViewById(R.id.groundimage);
        htLogo = findViewById(R.id.hometeamlogo);
        atLogo = findViewById(R.id.awayteamlogo);
        noBMRow = findViewById(R.id.nobmrow);
        bmRow = findViewById(R.id.bmrow);
        msgHeading = findViewById(R.id.msgheading);
        msgText = findViewById(R.id.msgtext);
        shareButton = findViewById(R.id.barbutton);

        // Ignored when matchVisits is 0. Otherwise statType 6 is written to the application object
        // and FriendStatsActivity starts with an intent that has no extras, so that value is the
        // only choice handed over.
        rlMostSeenGround.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (matchVisits == 0)
                    return;
                delegate.statType = 6;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        rlMostSeenClub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (matchVisits == 0)
                    return;
                delegate.statType = 5;
                // The club counts are fetched only when neither allClubsLoaded nor
                // allMatchesDownloaded is set; processClubs then opens FriendStatsActivity itself
                // once the reply is parsed, and sets allClubsLoaded so later taps go straight to
                // the screen.
                if ((!delegate.allClubsLoaded) && (!delegate.allMatchesDownloaded)) {
                    loadClubs(delegate.gUserDBID);
                } else {
                    Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                    startActivity(i2);
                }
            }
        });
        // The completed-league rows and the three count rows below open FriendStatsActivity
        // without the matchVisits check, each with its own statType value.
        rlCompleteLeagues.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 3;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        rlCompleteLeaguesClubs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 13;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        // The matchVisits guard for this row sits inside showSeasonSummary.
        rlSeasonSummary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSeasonSummary();
            }
        });
        rlFriendMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 1;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        rlFriendGrounds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 0;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        rlFriendCountries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.statType = 2;
                Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
                startActivity(i2);
            }
        });
        // Country rank text is cached on the application object, and an empty string means not
        // fetched yet: the first tap runs getSRankCountries, whose reply handler caches it and
        // opens CountryRankActivity, and later taps open that screen directly with the same
        // loadingStat extra, 0.
        rlNo1Supporter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate.sRankCountries.length() == 0) {
                    getSRankCountries();
                } else {
                    Intent i2 = new Intent(NewStatsActivity.this, CountryRankActivity.class);
                    i2.putExtra("loadingStat", 0);
                    startActivity(i2);
                }
            }
        });
        // Same cache-or-fetch rule as the row above, using cRankCountries, getCRankCountries and
        // loadingStat extra 4.
        rlMostSupportedClub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate.cRankCountries.length() == 0) {
                    getCRankCountries();
                } else {
                    Intent i2 = new Intent(NewStatsActivity.this, CountryRankActivity.class);
                    i2.putExtra("loadingStat", 4);
                    startActivity(i2);
                }
            }
        });
        // Only ranks 2 and 3 are reached from these rows; showRanking opens the list at once or
        // fetches it first.
        rlMostMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRanking(2);
            }
        });
        rlMostCountries.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRanking(3);
            }
        });
        // Same cache-or-fetch rule, using gRankCountries, getGRankCountries and loadingStat extra
        // 1.
        rlMostGrounds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate.gRankCountries.length() == 0)
                    getGRankCountries();
                else {
                    Intent i2 = new Intent(NewStatsActivity.this, CountryRankActivity.class);
                    i2.putExtra("loadingStat", 1);
                    startActivity(i2);
                }
            }
        });
        // The row is made visible only in branches where bestEverMatch is non-null, so
        // match.ground can be read here. The match and its ground become the application's
        // selection, and newVisit and editPreviousVisit are cleared before HistMatchActivity opens
        // with the PK and EK extras.
        bmRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Match match = delegate.bestEverMatch;
                delegate.selectedMatch = match;
                delegate.selectedGround = match.ground;
                delegate.newVisit = false;
                delegate.editPreviousVisit = false;
                Intent i = new Intent(NewStatsActivity.this, HistMatchActivity.class);
                i.putExtra("PK", 0);
                i.putExtra("EK", 1);
                startActivity(i);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hiding the button before the capture keeps it out of the picture, since an
                // invisible child is skipped when the window draws; onResume shows it again.
                shareButton.setVisibility(View.INVISIBLE);
                Bitmap bitmap = screenShot(getWindow().getDecorView().getRootView());
                // With a null Uri nothing is shared. Otherwise an ACTION_SEND intent carrying the
                // image as EXTRA_STREAM with type image/png goes through a chooser, which lists
                // the apps that accept it.
                Uri uri = delegate.getLocalBitmapUri(bitmap);
                if (uri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/png");
                    startActivity(Intent.createChooser(shareIntent, null));
                }
            }
        });

    }

    /**
     * Redraws everything each time the screen returns: personal totals are recomputed from the
     * application object, while network requests run only for data not yet cached. Requests
     * started here finish later in their process methods, which redraw the parts they fill.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen size; delegate.screenHeight then picks the number font size.
        delegate.out2("Width: " + delegate.screenWidth);
        delegate.out2("Height: " + delegate.screenHeight);
        if (delegate.screenHeight < 1500)
            numberFontSize = 24.0f;

        pb.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        // Second guard for an uninitialised application object, this time sending the user to
        // UserDrawerActivity; otherwise the open transition animation is suppressed.
        if ((delegate == null) || (!(delegate.initiated))) {
            Intent myIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(myIntent);
            finish();
            return;
        } else {
            overridePendingTransition(0, 0);
        }
        // uiMode masked with UI_MODE_NIGHT_MASK tells whether night mode is on;
        // updateSystemBarIcons gets true in day mode and false at night.
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        boolean isNight = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNight, this);

        Boolean check = false;
        // Per-year counts are requested when flagged stale or never loaded. That request is
        // asynchronous, so seasonCount keeps its old value until processYearMatches sets it and
        // redraws; with a cached string the count comes straight from splitting it on commas.
        if ((delegate.matchesNeedRefresh) || (delegate.matchesPerYear.length() == 0))
            check = true;
        delegate.out2("Check: " + check);
        if (check)
            getYearMatches();
        else
            seasonCount = delegate.matchesPerYear.split(",").length;

        // prepareData has to run before displayPersonalStats below, because it fills matchVisits,
        // countryVisits, the complete-league counts and mostVisitedGround, which the display
        // reads.
        prepareData();
        // The profile picture URL is built from the user's database id; the placeholder shows
        // until Glide loads the image, and setClipToOutline clips it to the view's outline.
        String imageurl = "https://profilepics.sample-host.example/" + delegate.gUserDBID + ".png";
        Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.frienddefault80).into(profilePic1);
        profilePic1.setClipToOutline(true);

        // An sRank of -1 clears the rank text; any other value shows as, for example, "#7" for 7.
        // The logo beside it comes from sRankClub.dbID.
        if (delegate.sRankClub != null) {
            String s = "#" + delegate.sRank;
            if (delegate.sRank == -1)
                s = "";
            favClubRank.setText(s);
            imageurl = "https://logos.sample-host.example/" + delegate.sRankClub.dbID + ".png";
            Glide.with(getApplicationContext()).load(imageurl).into(favClubLogo);
        }

        TextView tvTemp = (TextView) findViewById(R.id.userName);
        tvTemp.setText(delegate.gUserFirstName + " " + delegate.gUserLastName);
        Country gUserCountry = delegate.gUserCountry;
        if (gUserCountry != null) {
            // The flag is looked up by reflection: the field name is "c" followed by the country's
            // dbID, so dbID 12 looks for R.drawable.c12. A missing field throws, the catch
            // swallows it, n stays -1 and the flag image is left as it was.
            String ciso = "c"+gUserCountry.dbID;
            TextView tvTemp2 = (TextView)findViewById(R.id.userCountry);
            tvTemp2.setText(gUserCountry.name);
            ImageView ivTemp = (ImageView) findViewById(R.id.userFlag);
            int n = -1;
            try {
                Field idField = R.drawable.class.getField(ciso);
                n = idField.getInt(null);
            } catch (Exception e) {
            }
            if (n > -1)
                ivTemp.setImageResource(n);
        }

        // The best-match request runs once while lastMatchLoaded is false. Meanwhile both rows are
        // INVISIBLE, which keeps their space and blocks taps; processLastMatch later sets the flag
        // and, on most paths, redraws the rows.
        if (delegate.lastMatchLoaded) {
            if (delegate.bestEverMatch == null) {
                noBMRow.setVisibility(View.VISIBLE);
                bmRow.setVisibility(View.GONE);
            } else {
                noBMRow.setVisibility(View.GONE);
                bmRow.setVisibility(View.VISIBLE);
            }
        } else {
            bmRow.setVisibility(View.INVISIBLE);
            noBMRow.setVisibility(View.INVISIBLE);
            loadLastMatch();
        }

        // Personal stats are drawn at once from the fields; the leader figures are fetched only
        // until a summary reply parses in this instance, and are redrawn from memory afterwards.
        displayPersonalStats();
        if (!statsLoaded)
            loadStats();
        else
            displayGlobalStats();
    }

    /**
     * Every configuration change delivered here re-requests portrait orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //
        // Force lock to portrait mode
        //
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return;
    }

    /**
     * Nothing is written to outState; on recreation the screen is rebuilt from the application
     * object in onCreate and onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Nothing is restored, matching the empty save above.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Opens YearPickerActivity with the seasonstats extra set to 1, but only once the user has at
     * least one match visit.
     */
    private void showSeasonSummary() {
        if (matchVisits == 0)
            return;
        Intent i = new Intent(this, YearPickerActivity.class);
        i.putExtra("seasonstats", 1);
        startActivity(i);
    }

    /**
     * Recomputes the personal totals from delegate.myGrounds and delegate.leagues. Three grounds
     * visited 3, 5 and 5 give matchVisits 13 and pick the second ground, because a later tie does
     * not beat the current maximum.
     */
    private void prepareData() {
        Ground g;
        matchVisits = 0;
        // currentmax starts at 0, so a ground with no visits is never chosen; mostVisitedGround is
        // not reset here, so when no ground has a positive count it keeps the value from an
        // earlier call, or null on the first.
        int currentmax = 0;

        ArrayList<Country> cList = new ArrayList<Country>();
        ArrayList<Ground> orderedGrounds = new ArrayList<Ground>();

        for (int i = 0; i < delegate.myGrounds.size(); i++) {
            g = delegate.myGrounds.get(i);
            matchVisits = matchVisits + g.visited;
            if (g.visited > currentmax) {
                currentmax = g.visited;
                mostVisitedGround = g;
            }
            // Distinct countries are counted with ArrayList.contains, which compares with equals;
            // a null pCountry is counted once as its own entry.
            if (!cList.contains(g.pCountry))
                cList.add(g.pCountry);
        }
        countryVisits = cList.size();

        // A league is complete when every one of its grounds (or clubs) has been visited
        completeLeagues = 0;
        completeLeaguesClubs = 0;
        for (League league : delegate.leagues.values()) {
            // The > 0 test stops a league with no grounds from counting as complete, since 0 would
            // equal an empty groundIDs size; 18 of 18 counts, 17 of 18 does not. The club test
            // works the same way with clubIDs.
            if ((league.groundsVisited > 0) && (league.groundsVisited == league.groundIDs.size()))
                completeLeagues++;
            if ((league.clubsVisited > 0) && (league.clubsVisited == league.clubIDs.size()))
                completeLeaguesClubs++;
        }

        // With all matches downloaded, the times-seen ranking on the application object is
        // refreshed so displayPersonalStats can read it.
        if (delegate.allMatchesDownloaded)
            delegate.findTimesSeen();
    }

    /**
     * Fills the personal rows from the fields set by prepareData and from the application object,
     * then redraws the best-match block. It is called from onResume and again by the year-count
     * and best-match reply handlers, so it must give the same result however many times it runs.
     */
    private void displayPersonalStats() {
        String imageurl;
        int grounds = delegate.groundCount;
        // Skipped while no ground has been chosen; the image uses circleCrop with the stadium
        // placeholder.
        if (mostVisitedGround != null) {
            String s3 = mostVisitedGround.visited + " " + (String) getResources().getText(R.string.matches);
            tvMostSeenGroundCount.setText(s3);
            imageurl = "https://grounds.sample-host.example/" + mostVisitedGround.dbID + ".jpg";
            Glide.with(getApplicationContext()).load(imageurl).circleCrop().placeholder(R.drawable.stadion).into(ivMostSeenGround);
            tvMostVisitedGroundName.setText(mostVisitedGround.name);
            tvMostVisitedGroundName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        }

        Club tempClub = null;
        int timesSeen = 0;

        // The most-seen club comes from uc1Club and uc1Count when set. Otherwise, if the user has
        // any grounds, findTimesSeen runs and the first entry of clubsRankedByTimesSeen is used
        // with its own timesSeen count. When neither gives a club, the labels keep their previous
        // text.
        tempClub = delegate.uc1Club;
        timesSeen = delegate.uc1Count;
        if (tempClub == null) {
            if (delegate.myGrounds.size() > 0) {
                delegate.findTimesSeen();
                if (delegate.clubsRankedByTimesSeen.size() > 0) {
                    tempClub = delegate.clubsRankedByTimesSeen.get(0);
                    timesSeen = tempClub.timesSeen;
                }
            }
        }
        if (tempClub != null) {
            String s3 = timesSeen + " " + (String) getResources().getText(R.string.matches);
            tvMostSeenClub.setText(s3);
            tvMostSeenClubName.setText(tempClub.name);
            tvMostSeenClubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            imageurl = "https://logos.sample-host.example/" + tempClub.dbID + ".png";
            Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.defaultclublogo).into(ivMostSeenClubLogo);
        }

        // Sizes are set on every call, so a lowered numberFontSize takes effect on the next
        // redraw.
        tvCompleteLeaguesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberFontSize);
        tvFriendMatchesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberFontSize);
        tvFriendGroundsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberFontSize);
        tvFriendCountriesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberFontSize);
        tvSeasonsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberFontSize);

        // Counts become text by concatenation with an empty string; the header texts are set from
        // string resources on each call.
        tvCompleteLeaguesCount.setText(completeLeagues + "");
        hdrCompleteLeagues.setText(getResources().getText(R.string.leagues));
        String s = "(" + getResources().getText(R.string.grounds) + ")";
        hdrCompleteLeaguesLine2.setText(s);
        tvCompleteLeaguesClubsCount.setText(completeLeaguesClubs + "");
        hdrCompleteLeaguesClubs.setText(getResources().getText(R.string.leagues));
        s = "(" + getResources().getText(R.string.clubs) + ")";
        hdrCompleteLeaguesClubsLine2.setText(s);
        tvFriendMatchesCount.setText(matchVisits + "");
        // The grounds figure is delegate.groundCount, not the size of myGrounds.
        tvFriendGroundsCount.setText(delegate.groundCount + "");
        tvFriendCountriesCount.setText(countryVisits + "");
        tvSeasonsCount.setText(seasonCount + "");

        displayBestEverMatch();
    }

    /**
     * Does nothing until the best-match request has been answered. With no match it shows the
     * no-match row and its texts; otherwise the match row gets competition, date, ground, score
     * and images.
     */
    private void displayBestEverMatch() {
        if (!delegate.lastMatchLoaded)
            return;
        Match m = delegate.bestEverMatch;
        if (m == null) {
            noBMRow.setVisibility(View.VISIBLE);
            bmRow.setVisibility(View.GONE);
            msgHeading.setText(getResources().getText(R.string.besteverheading));
            msgText.setText(getResources().getText(R.string.bestevertext));
        } else {
            noBMRow.setVisibility(View.GONE);
            bmRow.setVisibility(View.VISIBLE);
            last3Label.setText((String)getResources().getText(R.string.bestever));
            compLabel.setText(m.competition);
            dateLabel.setText(delegate.dateAsString(m.date));
            groundLabel.setText(m.ground.name);
            homeScoreLabel.setText(m.homeScore + "");
            awayScoreLabel.setText(m.awayScore + "");
            String imageurl;
            imageurl = "https://grounds.sample-host.example/" + m.ground.dbID + ".jpg";
            // Glide's RoundedCorners takes a radius in pixels, so the ground photo gets 10 px
            // corners.
            Glide.with(getApplicationContext()).load(imageurl).transform(new RoundedCorners(10)).placeholder(R.drawable.stadion).into(groundImage);
            // A null team shows the stored free-text name and loads no logo. A team with
            // addedByUser also loads no logo; a national team uses a logo keyed by "c" and the
            // dbID of the country getNKCountry returns for its nk, and any other team uses its own
            // dbID.
            if (m.homeTeam == null)
                homeTeamLabel.setText(m.homeTeamName);
            else {
                homeTeamLabel.setText(m.homeTeam.name);
                if (!m.homeTeam.addedByUser) {
                    imageurl = "https://logos.sample-host.example/" + m.homeTeam.dbID + ".png";
                    if (m.homeTeam.nationalTeam)
                        imageurl = "https://logos.sample-host.example/c" + delegate.getNKCountry(m.homeTeam.nk).dbID + ".png";
                    delegate.out2(imageurl);
                    Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.defaultclublogo).into(htLogo);
                }
            }
            // The away side follows the same rules as the home side.
            if (m.awayTeam == null)
                awayTeamLabel.setText(m.awayTeamName);
            else {
                awayTeamLabel.setText(m.awayTeam.name);
                if (!m.awayTeam.addedByUser) {
                    imageurl = "https://logos.sample-host.example/" + m.awayTeam.dbID + ".png";
                    if (m.awayTeam.nationalTeam)
                        imageurl = "https://logos.sample-host.example/c" + delegate.getNKCountry(m.awayTeam.nk).dbID + ".png";
                    Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.defaultclublogo).into(atLogo);
                }
            }
        }
    }

    /**
     * Draws the five leader rows from the fields processStats fills. Each block is skipped while
     * its field is null, so a row stays as laid out until a reply supplies it.
     */
    private void displayGlobalStats() {
        String s;

        if (no1Supporter != null) {
            tvNo1ClubCount.setText(Integer.toString(no1Supporter.matches));
            // The supporter row shows that user's match count next to the logo of that user's
            // sRankClub.
            String imageurl = "https://logos.sample-host.example/" + no1Supporter.sRankClub.dbID + ".png";
            Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.defaultclublogo).into(ivNo1ClubLogo);
            // Names are passed through delegate.trimws and joined with one space.
            s = delegate.trimws(no1Supporter.firstName) + " " + delegate.trimws(no1Supporter.lastName);
            tvNo1SupporterName.setText(s);
        }

        if (no1Club != null) {
            String imageurl = "https://logos.sample-host.example/" + no1Club.dbID + ".png";
            Glide.with(getApplicationContext()).load(imageurl).placeholder(R.drawable.defaultclublogo).into(ivMostSupportedClubLogo);
            tvMostSupportedClubCount.setText(no1Club.no1Count + "");
            tvMostSupportedClubName.setText(no1Club.name);
        }

        if (no1Matches != null) {
            tvMostMatchesCount.setText(no1Matches.matches + "");
            s = delegate.trimws(no1Matches.firstName) + " " + delegate.trimws(no1Matches.lastName);
            tvMostMatchesName.setText(s);
            if (no1Matches.country != null) {
                // The flag is found by the same "c" plus dbID reflection as the user's own flag in
                // onResume; if no drawable exists, the image is not touched.
                String ciso = "c"+no1Matches.country.dbID;
                ImageView ivTemp = (ImageView) findViewById(R.id.userFlag);
                int n = -1;
                try {
                    Field idField = R.drawable.class.getField(ciso);
                    n = idField.getInt(null);
                } catch (Exception e) {
                }
                if (n > -1)
                    ivMostMatchesFlag.setImageResource(n);
            }
        }

        if (no1Grounds != null) {
            tvMostGroundsCount.setText(no1Grounds.grounds + "");
            s = delegate.trimws(no1Grounds.firstName) + " " + delegate.trimws(no1Grounds.lastName);
            tvMostGroundsName.setText(s);
            if (no1Grounds.country != null) {
                String ciso = "c" + no1Grounds.country.dbID;
                ImageView ivTemp = (ImageView) findViewById(R.id.userFlag);
                int n = -1;
                try {
                    Field idField = R.drawable.class.getField(ciso);
                    n = idField.getInt(null);
                } catch (Exception e) {
                }
                if (n > -1)
                    ivMostGroundsFlag.setImageResource(n);
            }
        }

        if (no1Countries != null) {
            tvMostCountriesCount.setText(no1Countries.countries + "");
            s = delegate.trimws(no1Countries.firstName) + " " + delegate.trimws(no1Countries.lastName);
            tvMostCountriesName.setText(s);
            if (no1Countries.country != null) {
                String ciso = "c"+no1Countries.country.dbID;
                ImageView ivTemp = (ImageView) findViewById(R.id.userFlag);
                int n = -1;
                try {
                    Field idField = R.drawable.class.getField(ciso);
                    n = idField.getInt(null);
                } catch (Exception e) {
                }
                if (n > -1)
                    ivMostCountriesFlag.setImageResource(n);
            }
        }
    }

    private void loadStats() {
        new LoadStatsTask().execute();
    }

    /**
     * Fetches the leader summary with a plain GET and no parameters; the result goes to
     * processStats.
     */
    private class LoadStatsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String response = "error";
            try {
                URL url = new URL("https://data.sample-host.example/statsext.data");
                // The \\A delimiter matches only the start of input, so next() returns the whole
                // body as one token. An empty body has no token and throws NoSuchElementException,
                // which is turned into "zero"; any other failure leaves "error".
                response = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException e) {
                response = "zero";
            } catch (Exception e) {
            }
            return response;
        }

        /**
         * onPostExecute runs on the UI thread, which processStats needs because it writes to
         * views.
         */
        @Override
        protected void onPostExecute(String response) {
            processStats(response);
        }
    }

    /**
     * Expects five sections split on "//-//", each split on "%%": section 0 is id, first name,
     * last name, nat, club key and match count; section 1 is club key and count; sections 2, 3 and
     * 4 are id, first name, last name, nat and a count of matches, grounds and countries. Any
     * other number of sections changes nothing.
     */
    private void processStats(String response) {
        // The reply can arrive after the user has left, so a finishing or destroyed activity is
        // left alone.
        if ((isFinishing()) || (isDestroyed()))
            return;
        if (response == null)
            return;
        if (response.length() == 0)
            return;
        // Any reply containing "error" anywhere, including the task's own failure value, is
        // ignored, and statsLoaded stays false, so a later resume asks again.
        if (response.contains("error"))
            return;
        if (response == "zero")
            return;

        String[] s2 = response.split("//-//");
        if (s2.length != 5)
            return;

        String[] parts;
        for (int a = 0; a < s2.length; a++) {
            parts = s2[a].split("%%");
            switch (a) {
                case 0: {
                    User u = new User(parts[0]);
                    u.firstName = parts[1];
                    u.lastName = parts[2];
                    u.nat = parts[3];
                    // nat is uppercased before getNatCountry, so "ab" and "AB" give the same
                    // country.
                    u.nat = u.nat.toUpperCase();
                    u.country = delegate.getNatCountry(u.nat);
                    // The club key is resolved through delegate.addClubIfNotExists, and that club
                    // supplies the logo id drawn for this row.
                    u.sRankClub = delegate.addClubIfNotExists(parts[4]);
                    u.matches = Integer.parseInt(parts[5]);
                    no1Supporter = u;
                    break;
                }
                case 1: {
                    no1Club = delegate.addClubIfNotExists(parts[0]);
                    no1Club.no1Count = Integer.parseInt(parts[1]);
                    break;
                }
                case 2: {
                    User u = new User(parts[0]);
                    u.firstName = parts[1];
                    u.lastName = parts[2];
                    u.nat = parts[3];
                    u.nat = u.nat.toUpperCase();
                    u.country = delegate.getNatCountry(u.nat);
                    u.matches = Integer.parseInt(parts[4]);
                    no1Matches = u;
                    break;
                }
                case 3: {
                    User u = new User(parts[0]);
                    u.firstName = parts[1];
                    u.lastName = parts[2];
                    u.nat = parts[3];
                    u.nat = u.nat.toUpperCase();
                    u.country = delegate.getNatCountry(u.nat);
                    u.grounds = Integer.parseInt(parts[4]);
                    no1Grounds = u;
                    break;
                }
                case 4: {
                    User u = new User(parts[0]);
                    u.firstName = parts[1];
                    u.lastName = parts[2];
                    u.nat = parts[3];
                    u.nat = u.nat.toUpperCase();
                    u.country = delegate.getNatCountry(u.nat);
                    u.countries = Integer.parseInt(parts[4]);
                    no1Countries = u;
                    break;
                }
            }
        }
        // Set only after all five sections have parsed; until then every resume of this instance
        // starts another request.
        statsLoaded = true;
        displayGlobalStats();
    }

    /**
     * Shows msg in a light dialog with no title and closes it after 2000 ms; the Handler is
     * created on the calling thread's looper, so the dismissal runs there.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog alert = builder.create();
        alert.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, 2000);
    }

    /**
     * Works like showMsg but uses a dark theme and an alert icon, and puts the text in the title
     * instead of the message.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog alert = builder.create();
        alert.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, 2000);
    }

    /**
     * Shows the progress bar and starts LoadClubsTask with delegate.gUserDBID and
     * delegate.gUserSID; processClubs hides the bar again.
     */
    protected void loadClubs(String userDBID) {
        pb.setVisibility(View.VISIBLE);
        new LoadClubsTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    private class LoadClubsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.sample-backend.example/userclubswithnatext");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("gf", "json");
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
                // Content-Length is the byte count of the UTF-8 body, which differs from its
                // character count once a value has non-ASCII characters.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads one char at a time until read() returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processClubs(response);
        }
    }

    /**
     * Parses the club counts, refreshes the times-seen ranking and opens FriendStatsActivity. The
     * failure string "error" is not valid JSON, so it ends in the outer catch, which hides the
     * progress bar.
     */
    private void processClubs(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;
        JSONObject json;

        delegate.out2(response);

        // The server's authentication message, compared without regard to case, is shown as an
        // error dialog.
        if (response.equalsIgnoreCase("Server authentication error!")) {
            pb.setVisibility(View.INVISIBLE);
            showMsgError(response);
            return;
        }

        if (response.length() == 0) {
            pb.setVisibility(View.INVISIBLE);
            return;
        }

        try {
            json = new JSONObject(response);
            if (json.length() == 0) {
                return;
            }
            // The ranking list is cleared before it is refilled, so a repeated load replaces
            // entries instead of adding to them.
            delegate.clubsRankedByTimesSeen.clear();
            try {
                // Member "g" holds an object, as a string, mapping team keys to counts. A key with
                // "|" is a club key; otherwise a key containing "n" or "w" is looked up in
                // nationalTeams. The order matters: a key holding both "|" and "n" is treated as a
                // club. Unmatched or unknown keys are skipped.
                JSONObject grounds = new JSONObject(json.getString("g"));
                Iterator<String> keys = grounds.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A count that is not an integer throws into the inner catch: the list keeps
                    // the entries read so far and allClubsLoaded stays unset, so a later tap can
                    // fetch again.
                    Integer count = Integer.parseInt(grounds.getString(key));
                    Club c = null;
                    if (key.indexOf("|") > -1) {
                        c = delegate.addClubIfNotExists(key);
                    } else if (key.indexOf("n") > -1) {
                        c = delegate.nationalTeams.get(key);
                    } else if (key.indexOf("w") > -1) {
                        c = delegate.nationalTeams.get(key);
                    }
                    if (c == null)
                        continue;
                    c.timesSeen = count;
                    delegate.clubsRankedByTimesSeen.add(c);
                }
            } catch (Exception e) {
                delegate.out2(e.getMessage());
                pb.setVisibility(View.INVISIBLE);
                return;
            }
        } catch (Exception e) {
            pb.setVisibility(View.INVISIBLE);
            return;
        }

        // Reached only after a full parse: allClubsLoaded is set, and findTimesSeen runs on the
        // new timesSeen values before the screen opens.
        pb.setVisibility(View.INVISIBLE);
        delegate.allClubsLoaded = true;
        delegate.findTimesSeen();

        Intent i2 = new Intent(NewStatsActivity.this, FriendStatsActivity.class);
        startActivity(i2);
    }

    /**
     * Starts the country list fetch for the supporter rank row, with the progress bar shown until
     * processSrank runs.
     */
    private void getSRankCountries() {
        pb.setVisibility(View.VISIBLE);
        new LoadSrankTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    private class LoadSrankTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.sample-backend.example/srankcountries");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processSrank(response);
        }
    }

    /**
     * The progress bar is hidden before any check, so it clears on every outcome except a
     * finishing screen. An authentication message is shown as an error, and "error" or an empty
     * reply changes nothing. Any other reply is cached as-is on sRankCountries, so the row's next
     * tap skips the request, and CountryRankActivity opens with loadingStat 0.
     */
    private void processSrank(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }
        if ((response.length() == 0) || (response.equals("error")))
            return;
        delegate.sRankCountries = response;
        Intent i = new Intent(this, CountryRankActivity.class);
        i.putExtra("loadingStat", 0);
        startActivity(i);
    }

    /**
     * Counterpart of getSRankCountries for the grounds rank row.
     */
    private void getGRankCountries() {
        pb.setVisibility(View.VISIBLE);
        new LoadGrankTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    private class LoadGrankTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.sample-backend.example/grankcountries");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processGrank(response);
        }
    }

    /**
     * Same checks as processSrank; the reply is cached on gRankCountries, and CountryRankActivity
     * opens with loadingStat 1.
     */
    private void processGrank(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }
        if ((response.length() == 0) || (response.equals("error")))
            return;
        delegate.gRankCountries = response;
        Intent i = new Intent(this, CountryRankActivity.class);
        i.putExtra("loadingStat", 1);
        startActivity(i);
    }

    /**
     * Starts LoadCrankTask for the most-supported club row, with the progress bar shown until
     * processCrank runs.
     */
    private void getCRankCountries() {
        pb.setVisibility(View.VISIBLE);
        new LoadCrankTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    private class LoadCrankTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.sample-backend.example/crankcountries");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processCrank(response);
        }
    }

    /**
     * Same checks as processSrank; the reply is cached on cRankCountries and logged, and
     * CountryRankActivity opens with loadingStat 4.
     */
    private void processCrank(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }
        if ((response.length() == 0) || (response.equals("error")))
            return;
        delegate.cRankCountries = response;
        delegate.out2(response);
        Intent i = new Intent(this, CountryRankActivity.class);
        i.putExtra("loadingStat", 4);
        startActivity(i);
    }

    /**
     * Maps the index to its load flag on the application object: 0 no1SupporterLoaded, 1
     * groundStatsLoaded, 2 matchStatsLoaded, 3 countryStatsLoaded. When the flag is set,
     * GlobalStatsActivity opens with RANK at once; otherwise the list is fetched and
     * processGlobalStats opens it. Any other index leaves dataLoaded false and starts a fetch.
     */
    private void showRanking(int rank) {
        Boolean dataLoaded = false;
        switch(rank) {
            case 0:dataLoaded = delegate.no1SupporterLoaded;break;
            case 1:dataLoaded = delegate.groundStatsLoaded;break;
            case 2:dataLoaded = delegate.matchStatsLoaded;break;
            case 3:dataLoaded = delegate.countryStatsLoaded;break;
        }
        if (dataLoaded) {
            Intent i = new Intent(this, GlobalStatsActivity.class);
            i.putExtra("RANK", rank);
            startActivity(i);
        } else
            loadGlobalStats(rank);
    }

    /**
     * Shows the progress bar for the fetch; processGlobalStats hides it when the reply arrives.
     */
    private void loadGlobalStats(int which) {
        pb.setVisibility(View.VISIBLE);
        // loadingStat must be set before execute. The task keeps it to pick the endpoint, and hands
        // it back to processGlobalStats to pick the key, the list and the flag.
        loadingStat = which;
        new LoadGlobalStatsTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    /**
     * Starts a fetch for whatever index loadingStat already holds, since the task reads that field
     * when it is built.
     */
    private void loadGlobalStats() {
        pb.setVisibility(View.VISIBLE);
        new LoadGlobalStatsTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    /**
     * Posts the user id, session and gf=json to one of four top-list endpoints chosen by stat; an
     * index outside 0 to 3 goes to the same endpoint as 1. The reply text, or "error" on any
     * exception, goes back to the UI thread.
     */
    private class LoadGlobalStatsTask extends AsyncTask<String, Void, String> {
        // The ranking this request is for: a tap on another ranking moves loadingStat on meanwhile.
        private final int stat = loadingStat;

        @Override
        protected String doInBackground(String... args) {
            try {
                URL url;
                switch (stat) {
                    case 0:url = new URL("https://api.sample-backend.example/top100clbs");break;
                    case 1:url = new URL("https://api.sample-backend.example/top100g");break;
                    case 2:url = new URL("https://api.sample-backend.example/top100m");break;
                    case 3:url = new URL("https://api.sample-backend.example/top100c");break;
                    default:url = new URL("https://api.sample-backend.example/top100g");break;
                }
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("gf", "json");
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Set back first because processGlobalStats reads loadingStat to pick the key, the
            // list and the flag; without this, a reply would be filed under whichever index the
            // last tap chose.
            loadingStat = stat;
            processGlobalStats(response);
        }
    }

    /**
     * Turns the top-list JSON array into User objects appended to the application list for the
     * index, then sets that index's load flag and opens GlobalStatsActivity. "error" from the task
     * is not a JSON array, so it ends in the catch and the method returns with only the progress
     * bar hidden.
     */
    private void processGlobalStats(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        if (response.length() == 0) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // countryCode holds the member that carries the count: "g", "m" or "c" for indexes 1, 2
        // and 3; index 0 reads clubdbid and count instead and leaves it empty.
        String countryCode = "";
        try {
            switch (loadingStat) {
                case 0:break;
                case 1:countryCode = "g";break;
                case 2:countryCode = "m";break;
                case 3:countryCode = "c";break;
            }
            JSONArray results = new JSONArray(response);
            // An empty array is shown as a server error and sets no flag.
            if (results.length() == 0) {
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }

            for (int a = 0; a < results.length(); a++) {
                JSONObject obj = results.getJSONObject(a);
                User user = new User(obj.getString("dbid"));
                user.firstName = obj.getString("fn");
                user.lastName = obj.getString("ln");
                user.uid = obj.getString("uid");
                user.nat = obj.getString("nat");
                user.country = delegate.getNatCountry(user.nat);
                switch (loadingStat) {
                    case 0:
                        user.clubID = obj.getString("clubdbid");
                        user.clubCount = Integer.parseInt(obj.getString("count"));
                        // Entries are appended, not replaced; the flag set below is what stops
                        // showRanking from fetching the same list again.
                        delegate.top50No1Supporter.add(user);
                        break;
                    case 1:
                        user.grounds = Integer.parseInt(obj.getString(countryCode));
                        delegate.top25Grounds.add(user);
                        break;
                    case 2:
                        user.matches = Integer.parseInt(obj.getString(countryCode));
                        delegate.top25Matches.add(user);
                        break;
                    case 3:
                        user.countries = Integer.parseInt(obj.getString(countryCode));
                        delegate.top25Countries.add(user);
                        break;
                }
            }
        } catch (Exception e) {
            // Any missing member or bad number drops the rest of the array: no flag is set and no
            // screen opens, so the next tap fetches again.
            return;
        }
        // Flags are set only once the whole array has parsed.
        switch (loadingStat) {
            case 0:delegate.no1SupporterLoaded = true;break;
            case 1:delegate.groundStatsLoaded = true;break;
            case 2:delegate.matchStatsLoaded = true;break;
            case 3:delegate.countryStatsLoaded = true;break;
        }
        Intent i = new Intent(this, GlobalStatsActivity.class);
        // RANK carries the same index, 0 to 3, that chose the endpoint and the list.
        i.putExtra("RANK", loadingStat);
        startActivity(i);
    }

    /**
     * Posts only the user id, without a session value; any exception is logged through out2, and
     * "error" is returned.
     */
    private class GetYearMatchesTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://prf.sample-backend.example/countyearmatches");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processYearMatches(response);
        }
    }

    /**
     * Stores the per-year reply, updates seasonCount and redraws the personal stats. Any reply
     * containing "error" is ignored and matchesNeedRefresh stays as it was, so the next resume
     * asks again.
     */
    private void processYearMatches(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        delegate.out2("yearmatches: "+response);
        if (response.contains("error"))
            return;

        // strip removes leading and trailing whitespace; an empty remainder means no seasons and
        // skips updateYearMatchesDict.
        delegate.matchesPerYear = response.strip();
        if (delegate.matchesPerYear.length() == 0)
            seasonCount = 0;
        else {
            delegate.updateYearMatchesDict();
            // Splitting on commas gives the number of entries, so a reply with two commas gives 3.
            seasonCount = response.split(",").length;
        }
        // Clearing the flag lets onResume use the cached string next time.
        delegate.matchesNeedRefresh = false;
        displayPersonalStats();
    }

    /**
     * Shows the progress bar and starts GetYearMatchesTask with the user id as its only argument;
     * processYearMatches hides the bar.
     */
    private void getYearMatches() {
        String[] args = new String[1];
        args[0] = delegate.gUserDBID;
        pb.setVisibility(View.VISIBLE);
        GetYearMatchesTask gymt = new GetYearMatchesTask();
        gymt.execute(args);
    }

    /**
     * Starts the best-match request with the user's id and session; processLastMatch hides the
     * progress bar.
     */
    private void loadLastMatch() {
        pb.setVisibility(View.VISIBLE);
        new LoadLastMatchTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID});
    }

    private class LoadLastMatchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.sample-backend.example/ownbestmatchext");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();
                return response;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processLastMatch(response);
        }
    }

    /**
     * Parses the best-match reply. Fields are split on "%%" in this order: date string, ground
     * key, home team, away team, score, match visit id, and an optional competition. Whatever the
     * outcome, except a failed request, lastMatchLoaded ends up true, so the request is not
     * repeated while the application object keeps that flag.
     */
    private void processLastMatch(String response) {
        if ((isFinishing()) || (isDestroyed()))
            return;

        pb.setVisibility(View.INVISIBLE);
        // An authentication error counts as answered with no match. The rows are not touched here,
        // so they stay hidden until the next resume shows the no-match row.
        if (response.equalsIgnoreCase("Server authentication error!")) {
            delegate.bestEverMatch = null;
            delegate.lastMatchLoaded = true;
            return;
        }
        // No answer: lastMatchLoaded stays false, so the next onResume asks again.
        if (response.equals("error"))
            return;
        if (response.length() == 0) {
            delegate.bestEverMatch = null;
            delegate.lastMatchLoaded = true;
            bmRow.setVisibility(View.GONE);
            noBMRow.setVisibility(View.VISIBLE);
            displayPersonalStats();
            return;
        }

        String[] parts = response.split("%%");
        // date, ground, home team, away team, score and visit id are required
        if (parts.length > 5) {
            String s = parts[0];
            // dbStringAsMS turns the date field into a number, which Date(long) reads as
            // milliseconds since the epoch.
            java.util.Date matchDate = new java.util.Date(delegate.dbStringAsMS(s));
            Match m = new Match(matchDate);
            s = parts[1];
            m.ground = delegate.addGroundIfNotExists(s);
            s = parts[2];
            // When the team field splits on "|" into two parts, a first part containing "a" marks
            // a free-text team named by the second part, and any other first part is a key into
            // nationalTeams. Any other split, such as a plain club key, is resolved whole through
            // addClubIfNotExists.
            String[] mparts = s.split("\\|");
            if (mparts.length == 2) {
                if (mparts[0].indexOf("a")>-1) {
                    m.homeTeam = null;
                    m.homeTeamName = mparts[1];
                } else
                    m.homeTeam = delegate.nationalTeams.get(mparts[0]);
            } else
                m.homeTeam = delegate.addClubIfNotExists(s);
            s = parts[3];
            mparts = s.split("\\|");
            if (mparts.length == 2) {
                if (mparts[0].indexOf("a")>-1) {
                    m.awayTeam = null;
                    m.awayTeamName = mparts[1];
                } else
                    m.awayTeam = delegate.nationalTeams.get(mparts[0]);
            } else
                m.awayTeam = delegate.addClubIfNotExists(s);
            // A free-text team, or a national key missing from nationalTeams, discards the match:
            // bestEverMatch is null, the flag is set, and the rows are left for the next resume to
            // draw.
            if ((m.homeTeam == null) || (m.awayTeam == null)) {
                delegate.bestEverMatch = null;
                delegate.lastMatchLoaded = true;
                return;
            }
            s = parts[4];
            m.matchVisitDBID = parts[5];
            // The score field is split on "-", so "2-1" gives homeScore 2 and awayScore 1.
            String[] sparts = s.split("-");
            m.homeScore = Integer.parseInt(sparts[0]);
            m.awayScore = Integer.parseInt(sparts[1]);

            if (parts.length > 6) {
                m.competition = parts[6];
                // replace removes every "n|" and "w|" in the competition text before localizeComp;
                // without a seventh field, the competition is empty.
                m.competition = m.competition.replace("n|","");
                m.competition = m.competition.replace("w|","");
                m.competition = delegate.localizeComp(m.competition);
            } else
                m.competition = "";

            delegate.bestEverMatch = m;
            // bestMatchID keeps the visit id on the application object alongside the match.
            delegate.bestMatchID = m.matchVisitDBID;
        } else {
            // With fewer than six fields there is no match, and displayPersonalStats below shows
            // the no-match row and its texts.
            delegate.bestEverMatch = null;
        }
        delegate.lastMatchLoaded = true;
        displayPersonalStats();
    }

    /**
     * Copies what the view currently shows into a new bitmap of the view's size. ARGB_8888 uses 4
     * bytes per pixel, so a 1080 by 2400 window takes 10,368,000 bytes; a zero width or height
     * makes createBitmap throw.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
