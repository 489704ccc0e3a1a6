/*
 * Lists football fixtures within a chosen radius of the device or search location for three days
 * from the search date, or, when the application's nearMatches list is not empty, a check-in list
 * of those matches. onResume sets the date strings and headers, and afterResume picks the view and
 * starts loading. A day's fixtures go from LoadFixturesDayAPITask through processNextDay and
 * ParseBackground into the application's day buckets. displayNextDayFixtures then filters, sorts
 * and rebuilds cells, which MyAdapter draws. Shared state lives on the GroundhopperApplication
 * object, and confirming a check-in posts the visit through SaveMatchTask before AtMatchActivity
 * opens.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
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
import java.util.List;
import java.util.Map;

/**
 * Screen state is split between these fields and the application object; buckets, loaded flags,
 * selected radius and the filtered result list live on the application, so they survive this
 * activity being recreated.
 */
public class NearbyFixturesActivity2 extends AppCompatActivity {
    private GroundhopperApplication delegate;
    /**
     * Rows drawn by MyAdapter, in display order. In the fixture view each of the three days has a
     * header followed by its match rows or one filler row. In the stadium view there is an
     * optional 'add match' header and then one row per match. createCells2 and listTodayMatches
     * clear and rebuild it completely.
     */
    private ArrayList<ListCell> cells;
    private ProgressBar pb;
    private ImageButton settingsButton;
    private RadioButton rb0;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rbDistance;
    private RadioButton rbKickoff;
    /**
     * Six fixed flag slots; displayFlags fills them in fixCountries order and stops after the
     * sixth.
     */
    private ImageView  flag1;
    private ImageView  flag2;
    private ImageView  flag3;
    private ImageView  flag4;
    private ImageView  flag5;
    private ImageView  flag6;
    private LinearLayout flagView;
    /**
     * Parallel to displayCountryFixtures: index i holds a country found in the current results, in
     * first-seen order, and displayCountryFixtures.get(i) says whether its fixtures are shown. The
     * filter methods clear and refill both together, so their sizes match.
     */
    private ArrayList<Country> fixCountries;
    private ArrayList<Boolean> displayCountryFixtures;
    private ArrayList<ImageView> flagImages;

    private MyAdapter mAdapter;
    private TextView geoText;
    private TextView sortbyText;
    private TextView headerText;

    private ListView fixtureList;
    /**
     * Search radius in kilometres, 50, 150 or 300. It is multiplied by 1000 both for the local
     * distance filter and for the server request, so ground distances are compared in metres. When
     * useMiles is set the buttons read 30, 90 and 180 miles but this value keeps the kilometre
     * numbers.
     */
    private int radius;
    private Date today;
    /**
     * Match picked in the stadium list; read by the check-in dialogs and by saveMatchToServer.
     */
    private Match selMatch;
    /**
     * True while the list shows the stadium matches built by listTodayMatches instead of nearby
     * fixtures; it changes row click handling, header content, sort buttons and row colours.
     */
    private Boolean showAtMatch = false;
    private Boolean overrideShowAtMatch = false;  // set when search date, location or radius changed: list all fixtures in range
    private String locString = "";
    /**
     * Location the geocoder and fixture requests use: the search location when one is set, else
     * the device location. It may be null, in which case requests send an empty latlng.
     */
    private Location loc = null;
    Geocoder geoCoder;
    /**
     * Day index 0, 1 or 2 of the request being started; each load task copies it when created and
     * writes it back before processNextDay, which uses it to pick the date string and loaded flag
     * for the response.
     */
    private int currentlyLoadingDay = 0;
    /**
     * Database-format date strings of the search date and the two following days; createCells2
     * uses them to place each result under its day header.
     */
    private String sDay0 = "", sDay1 = "", sDay2 = "";

    /**
     * Whether premium functions are available. onResume clears it unless the subscription status
     * is 'subscribed' or 'grace', then sets it again on the day the account was created.
     */
    private Boolean sub = true;
    private Boolean sday0Loaded = false, sday1Loaded = false, sday2Loaded = false;

    /**
     * Day offset from the search date that loadFixturesOnSearchDate requests.
     */
    private int currentlyLoadingSearchDay = 0;
    private ArrayList<Match> searchFixtures =  new ArrayList<>();
    /**
     * Per-day loading flags. createCells2 shows a spinner row under a day that has no results
     * while its flag is set.
     */
    private Boolean day0IsLoading = false, day1IsLoading = false, day2IsLoading = false;
    private String d1Header = "", d2Header = "", d3Header = "";
    private Boolean sortByKickoff = false;
    /**
     * While true, row taps and radio clicks are ignored; loadFixturesOnSearchDate sets it and
     * every onResume clears it.
     */
    private Boolean processingFixtures = false;

    /**
     * Set on the account's first day, together with sub.
     */
    private Boolean trial = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nearbyfixresults);

        // All shared state lives on the application object. If it is missing or not initialised,
        // the app is restarted from its launch intent with CLEAR_TOP and this activity finishes
        // before any view is set up.
        delegate = (GroundhopperApplication) getApplicationContext();
        if (delegate == null || !delegate.initiated)
        {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
            finish();
            return;
        }
        delegate.out2("NEARBY onCreate!");

        cells = new ArrayList<ListCell>();
        pb = findViewById(R.id.pbar);

        settingsButton = findViewById(R.id.settingsbutton);
        settingsButton.setOnClickListener(showSettings);
        rb0 = (RadioButton)findViewById(R.id.radio_50);
        rb1 = (RadioButton)findViewById(R.id.radio_150);
        rb2 = (RadioButton)findViewById(R.id.radio_300);
        rbDistance = (RadioButton)findViewById(R.id.radio_dist);
        rbKickoff = (RadioButton)findViewById(R.id.radio_ko);

        // The flag bar stays hidden until displayFlags finds at least two countries in the
        // results.
        flagView = (LinearLayout) findViewById(R.id.flagView);
        flagImages = new ArrayList<ImageView>();
        flag1 = (ImageView) findViewById(R.id.fixflag1);
        flag2 = (ImageView) findViewById(R.id.fixflag2);
        flag3 = (ImageView) findViewById(R.id.fixflag3);
        flag4 = (ImageView) findViewById(R.id.fixflag4);
        flag5 = (ImageView) findViewById(R.id.fixflag5);
        flag6 = (ImageView) findViewById(R.id.fixflag6);

        flagImages.add(flag1);
        flagImages.add(flag2);
        flagImages.add(flag3);
        flagImages.add(flag4);
        flagImages.add(flag5);
        flagImages.add(flag6);

        flagView.setVisibility(View.GONE);
        fixCountries = new ArrayList<Country>();
        displayCountryFixtures = new ArrayList<Boolean>();

        // Each flag toggles the show flag at its own slot index, rebuilds the rows without the
        // switched-off country and redraws the bar so the flag turns grey or coloured. Slot i maps
        // to displayCountryFixtures index i because displayFlags fills the slots in fixCountries
        // order, and only slots with a country are visible.
        flag1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(0);
                displayCountryFixtures.set(0, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(1);
                displayCountryFixtures.set(1, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(2);
                displayCountryFixtures.set(2, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(3);
                displayCountryFixtures.set(3, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(4);
                displayCountryFixtures.set(4, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean currentStatus = displayCountryFixtures.get(5);
                displayCountryFixtures.set(5, !currentStatus);
                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        geoText = findViewById(R.id.geotxt);
        sortbyText = findViewById(R.id.tvsortby);
        fixtureList = findViewById(R.id.fixlist);
        mAdapter = new MyAdapter();

        fixtureList.setAdapter(mAdapter);
        // Header rows carry numValue "1", "2" or "3" as set in createCells2. Tapping the second or
        // third header loads that day once, unless it is already loaded or a load for it is
        // running; the first day is loaded from afterResume, so its header does nothing.
        fixtureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a search-date load is marked as processing.
                if (processingFixtures)
                    return;
                ListCell cell = cells.get(position);
                if (cell.special == true) {
                    if (cell.numValue == "1") {
                        // day 1; do nothing

                    } else if (cell.numValue == "2") {
                        if (sday1Loaded)
                            return;

                        if (day1IsLoading)
                            return;
                        day1IsLoading = true;

                        // load second day
                        currentlyLoadingDay = 1;
                        // currentlyLoadingDay is set first because loadDayFixtures creates the
                        // load task, which copies it to file the response under this day.
                        loadDayFixtures(sDay1);
                    } else if (cell.numValue == "3") {
                        // cell.numValue == "3"
                        if (sday2Loaded)
                            return;

                        if (day2IsLoading)
                            return;
                        day2IsLoading = true;

                        currentlyLoadingDay = 2;
                        loadDayFixtures(sDay2);
                    }
                } else {
                    // In the stadium view the match rows mirror nearbyFixSearchResults. When the
                    // 'add match' header exists there is one more cell than results, so the
                    // position is shifted back. Example: three results plus a header give four
                    // cells, and tapping position 2 selects result 1.
                    if (showAtMatch && !overrideShowAtMatch) {
                        if (cells.size() > delegate.nearbyFixSearchResults.size()) {
                            // header cell shifts the positions by one
                            position = position - 1;
                        }
                        selMatch = delegate.nearbyFixSearchResults.get(position);

                        // A save already running for this match blocks a second check-in.
                        if (selMatch.beingRegistered)
                            return;

                        // Unregistered matches get the check-in dialog; registered ones open the
                        // match screen straight away with the selection stored on the application.
                        if (!selMatch.searchMatchAlreadyRegistered) {
                            showAtStadiumDialogNew();

                            return;
                        } else if (selMatch.searchMatchAlreadyRegistered) {
                            delegate.selectedMatch = selMatch;
                            delegate.selectedCheckinMatch = selMatch;
                            delegate.selectedGround = selMatch.ground;

                            Intent showAtMatch = new Intent(NearbyFixturesActivity2.this, AtMatchActivity.class);
                            startActivity(showAtMatch);

                            return; // shows game details
                        }
                    }
                    // Filler and spinner rows have no ground and do nothing; match rows open the
                    // future-match screen for their ground and match.
                    if (cell.ground != null) { // will display future match
                        delegate.selectedGround = cells.get(position).ground;
                        delegate.selectedMatch = cells.get(position).match;
                        Intent showFixtureInfo = new Intent(NearbyFixturesActivity2.this, FutureMatchActivity.class);
                        showFixtureInfo.putExtra("shownearby", false);
                        startActivity(showFixtureInfo);
                    }
                }
            }
        });

        geoCoder = new Geocoder(this);
    }

    /**
     * super is not called, so no view state is saved; everything shown is rebuilt from the
     * application object in onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // state is not saved
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // state is not restored
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen: it clears the progress bar and the processing lock,
        // rebuilds labels and dates, and hands over to afterResume.
        pb.setVisibility(View.INVISIBLE);

        processingFixtures = false;
        // If the application lost its state, the user goes to UserDrawerActivity instead.
        if (delegate == null || !delegate.initiated)
        {
            Intent showOverview = new Intent(this, UserDrawerActivity.class);
            startActivity(showOverview);

            finish();
            return;
        }
        Boolean a;

        // Night mode is read from the UI mode bits; the system bar helper is passed true when
        // night mode is off.
        int m = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        a = (m ==  Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !a, this);

        today = new Date();

        if (delegate.useMiles)
        {
            rb0.setText("30 miles");
            rb1.setText("90 miles");
            rb2.setText("180 miles");
        }
        else
        {
            rb0.setText("50 km");
            rb1.setText("150 km");
            rb2.setText("300 km");
        }

        // The sort choice is only held in this activity instance, so a new instance starts sorted
        // by distance.
        if (sortByKickoff)
            rbKickoff.setChecked(true);
        else
            rbDistance.setChecked(true);

        rbDistance.setText((String)this.getResources().getText(R.string.distance));
        rbKickoff.setText((String)this.getResources().getText(R.string.kickoff));
        sortbyText.setText((String)NearbyFixturesActivity2.this.getResources().getText(R.string.sortby));

        if (delegate.searchDate == null) {
            // default search date is today
            delegate.searchDate = today;
        }
        String searchDateStr = delegate.dateAsDBString(delegate.searchDate);
        String dateStr = delegate.dateAsDBString(today);
        Boolean searchForToday = false;

        // Headers use the full weekday, day number, month name and year form; the two later dates
        // are the search date plus one and plus two calendar days.
        SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTime(delegate.searchDate);
        Date item0Date = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date item1Date = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date item2Date = cal.getTime();

        // When the search date is not today, the first two headers show full dates and the stadium
        // view is switched off; otherwise they read Today and Tomorrow. The third header always
        // shows its full date.
        if (!searchDateStr.equalsIgnoreCase(dateStr))
        {
            searchForToday = true;
            d1Header = df.format(item0Date);
            d2Header = df.format(item1Date);

            showAtMatch = false;         // displays nearby fixtures
        }
        else
        {
            d1Header = (String)this.getResources().getText(R.string.today);
            d2Header = (String)this.getResources().getText(R.string.tomorrow);
        }
        d3Header = df.format(item2Date);

        sDay0 = delegate.dateAsDBString(item0Date);
        sDay1 = delegate.dateAsDBString(item1Date);
        sDay2 = delegate.dateAsDBString(item2Date);

        // A search location set by the user takes precedence over the device location.
        if (!delegate.searchLocationSet)
            loc  = delegate.myLocation;
        else
            loc = delegate.searchLocation;
        String subscrStatus = delegate.subscriptionStatus;
        // Any status other than subscribed or grace, compared ignoring case, turns premium off.
        if (!(subscrStatus.equalsIgnoreCase("subscribed") || subscrStatus.equalsIgnoreCase("grace")))  // not active
            sub = false;

        // On the day the account was created premium is granted as a trial, and the trial dialog
        // shows until showTrialDialog marks it displayed on the application.
        if (delegate.dateAsDBString(today).equalsIgnoreCase(delegate.dateCreated)) {
            // 1st day use
            sub = true;
            trial = true;

            if (!delegate.trialDialogDisplayed)
                showTrialDialog();
        }
        // A changed search date or a set search location forces the full fixture list even when
        // stadium matches exist.
        overrideShowAtMatch = false;

        if (delegate.searchDateChanged || delegate.searchLocationSet)
            overrideShowAtMatch = true;

        afterResume();
    }
    /**
     * Labels the location, then either shows the stadium list or prepares radius, distances and
     * buckets and starts or reuses the fixture load.
     */
    private void afterResume()
    {
        delegate.out2("afterResume()...");
        delegate.out2("Day0 loaded: " + delegate.day0Loaded);
        List<Address> addresses = null;
        // Asks the geocoder for one address at loc; any exception, including one from a null loc,
        // is only logged and leaves addresses null, which ends in the '?' label.
        try
        {
            addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        }
        catch (Exception e)
        {
            delegate.out2(e.toString());
        }

        String country = null;
        String city = null;
        // This local holds the street name and hides the Location field until the method ends; the
        // field is not changed here.
        String loc = null;
        String area = null;
        if (addresses != null)
        {
            Address address = addresses.isEmpty() ? null: addresses.get(0);
            country = address != null ? address.getCountryName(): null;
            city = address != null ? address.getLocality(): null;
            area = address != null ? address.getSubLocality(): null;
            loc = address != null ? address.getThoroughfare(): null;
        }
        // The label joins street, area and city with ', ' where present and replaces the country
        // name when any of them exists. Example: no street, area 'Centre', city 'Town' gives
        // 'Centre, Town'; no parts and no country give '?'.
        String postCode = "";
        String loc2 = "";
        if (loc != null)
            loc2 = loc + ", ";
        String area2 = "";
        if (area != null)
            area2 = area + ", ";
        if (city == null)
            city = "";
        if (country == null)
            country = "";
        postCode = loc2 + area2 + city;
        if (postCode.length() != 0)
            country = postCode;
        if (country.length() == 0)
            country = "?";		// no address found
        geoText.setText(country);
        delegate.currentAddress = country;

        String searchDateStr = delegate.dateAsDBString(delegate.searchDate);
        String dateStr = delegate.dateAsDBString(today);

        delegate.out2("d1: " + searchDateStr);
        delegate.out2("d2: " + dateStr);


        if (searchDateStr.equalsIgnoreCase(dateStr))
        {
            delegate.out2("Date is today!");
        }
        else
        {
            delegate.out2("Different search date!");
            showAtMatch = false;         // displays nearby fixtures
        }

        // The stadium list is used only when nearMatches is not empty, no search location is set,
        // the date is unchanged and nothing forces the override; all other cases fall through to
        // loading fixtures below.
        if (overrideShowAtMatch || delegate.nearMatches.size() == 0 || delegate.searchLocationSet || delegate.searchDateChanged)
        {
            // fixtures are loaded below
        }
        else
        {
            // show fixtures at stadium

            showAtMatch = true;					// display list at stadium
            flagView.setVisibility(View.GONE);
            listTodayMatches();

            if (delegate.selectedMatch != null)
            {
                // The previously selected match has both other-user check flags cleared.
                delegate.selectedMatch.checkedNumberOfOtherUsers = false;
                delegate.selectedMatch.checkedOtherUsers = false;
            }

            return;
        }
        // Without premium nothing is loaded and the list keeps whatever it held.
        if (!sub)
        {
            return;
        }
        // selectedRadius -1 means never chosen and becomes 0. Then 0 maps to 50 km, 1 to 150 km
        // and any other value to 300 km, with the matching button checked.
        if (delegate.selectedRadius == -1)		// not initiated yet
        {
            rb0.setChecked(true);
            radius = 50;

            delegate.selectedRadius = 0;
        }

        if (delegate.selectedRadius == 0)
        {
            rb0.setChecked(true);
            radius = 50;
        }
        else
        {
            if (delegate.selectedRadius == 1)
            {
                rb1.setChecked(true);
                radius = 150;
            }
            else
            {
                rb2.setChecked(true);
                radius = 300;
            }
        }
        delegate.out2("Radius: " + radius);
        // Ground distances are recomputed from the search location and locString keeps 'lat,lng'
        // for the map screen. If the search location moved since the last load, all buckets are
        // emptied so the days are fetched again.
        if (delegate.searchLocationSet) {
            delegate.calculateGroundDistancesAtSearchLocation();

            locString = delegate.searchLocation.getLatitude() + "," + delegate.searchLocation.getLongitude();

            if (delegate.searchLocationChanged)
                clearAllFixtures();
            // location changed since the fixtures were loaded => clear them to update the list

        } else {
            // Without a device location the rows are rebuilt from existing results, the label says
            // the location is unknown, and no request is made.
            if (delegate.myLocation == null)
            {
                createCells2();
                mAdapter.notifyDataSetChanged();
                geoText.setText((String)this.getResources().getText(R.string.unknownloc));
                return;
            }

            // calculate distance from grounds to my location
            delegate.calculateGroundDistances("nearbyFixtures");
            locString = delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude();
        }

        // Loading flags are reset before deciding what to fetch, so spinners left from an earlier
        // visit disappear.
        day0IsLoading = false;

        day1IsLoading = false;
        day2IsLoading = false;

        // A new search date recomputes the three date strings, empties buckets and results, shows
        // bare headers and loads only the first day; the other days load when their headers are
        // tapped.
        if (delegate.searchDateChanged)
        {
            delegate.out2("Search date has changed!");
            // this occurs when user choses to search fixtures for different date
            // only update the specific day selected to load, than wait before loading others
            Calendar cal0 = Calendar.getInstance();
            cal0.setTime(delegate.searchDate);
            Date item0Date = cal0.getTime();
            sDay0 = delegate.dateAsDBString(item0Date);

            cal0.add(Calendar.DAY_OF_YEAR, 1);
            Date item1Date = cal0.getTime();
            sDay1 = delegate.dateAsDBString(item1Date);

            cal0.add(Calendar.DAY_OF_YEAR, 1);
            Date item2Date = cal0.getTime();
            sDay2 = delegate.dateAsDBString(item2Date);

            clearAllFixtures();
            delegate.deleteNearbyFixtures();	// deletes loaded nearby fixtures
            createCells2();
            mAdapter.notifyDataSetChanged();

            currentlyLoadingDay = 0;
            delegate.day0Loaded = false;
            delegate.day1Loaded = false;
            delegate.day2Loaded = false;
            // daily load, load here to show day 1 matches immediately
            loadDayFixtures(sDay0);

            return;
        }
        // Otherwise only a missing first day is requested. The buckets already held are filtered
        // and shown now, and a started load filters again when its result has been parsed.
        if (!delegate.day0Loaded) {
            loadFirstDayMatches();
        }

        filterBucketFixtures();
        createCells2();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Blocks radius and sort changes while a day load runs; enableRadioButtons undoes it.
     */
    private void disableRadioButtons()
    {
        rb0.setEnabled(false);
        rb1.setEnabled(false);
        rb2.setEnabled(false);
        rbDistance.setEnabled(false);
        rbKickoff.setEnabled(false);

    }
    private void enableRadioButtons()
    {
        rb0.setEnabled(true);
        rb1.setEnabled(true);
        rb2.setEnabled(true);
        rbDistance.setEnabled(true);
        rbKickoff.setEnabled(true);
    }
    /**
     * Returns whether a match passes the search settings. A ground is required. Unvisited-only
     * mode drops visited grounds. With minLeagueLevel below 11 the ground must host a league of
     * the allowed gender at that level or higher (lower number), unless the home team is a
     * national team. The fixture's own gender check runs last and can still reject it. Example:
     * minLeagueLevel 3 and a club ground only in a level-5 league gives false.
     */
    private Boolean applysearchParams(Match m)
    {
        Ground pGround = m.ground;
        if (pGround == null)
            return false;

        Boolean display = true;
        Boolean leagueMatch = false;

        if (delegate.showUnvisitedGrounds)
        {
            if (pGround.visited != 0)
                display = false;		// only include unvisited stadiums
        }
        // A minLeagueLevel of 11 or more switches the league filter off.
        if (delegate.minLeagueLevel < 11)
        {
            for (League l : delegate.leagues.values())
            {
                // Leagues of the excluded gender are skipped, so they cannot make a ground
                // qualify.
                if (delegate.selectedGender == GroundhopperApplication.kOnlyMen && l.women)	// exclude all women leagues
                    continue;
                else if (delegate.selectedGender == GroundhopperApplication.kOnlyWomen && !l.women)	// exclude all men leagues
                    continue;

                if (l.level <= delegate.minLeagueLevel)
                {
                    if (l.groundIDs.contains(pGround.dbID))
                    {
                        leagueMatch = true;	// ground hosts a league at or above the minimum level
                        break;
                    }
                }
            }

            if (!leagueMatch)
            {
                // if national team fixture, include anyway
                if (m.homeTeam.nationalTeam)
                    leagueMatch = true;
            }
            display = display && leagueMatch;
        }

        // The gender of the fixture itself rejects the match outright, whatever the league check
        // said.
        Boolean isWomenFixture = delegate.isWomenFixture(m);

        if (isWomenFixture && delegate.selectedGender == GroundhopperApplication.kOnlyMen)	// exclude all women fixtures
            return false;

        if (!isWomenFixture && delegate.selectedGender == GroundhopperApplication.kOnlyWomen)	// exclude all men fixtures
            return false;


        return display;
    }
    /**
     * Rebuilds nearbyFixSearchResults from the three day buckets: distances are recomputed for the
     * current location, matches inside the radius that pass applysearchParams are kept, the list
     * is sorted, and the country lists are rebuilt with every country shown, which drops earlier
     * flag toggles.
     */
    private void filterBucketFixtures()
    {
        // Example: radius 150 gives 150000, so a ground 149999 m away is kept and one exactly
        // 150000 m away is not.
        int filterRadius = radius * 1000;

        delegate.deleteNearbyFixtures();
        if (delegate.searchLocationSet)
            delegate.calculateGroundDistancesAtSearchLocation();
        else
            delegate.calculateGroundDistances("NearbyFixtures filterBucketFixtures");


        Boolean displayMatch = false;

        for (Match m : delegate.day0Matches)
        {
            if (m.ground.distance < filterRadius)
            {
                displayMatch = applysearchParams(m);
                if (displayMatch)
                    delegate.addNearbyFixture(m);
            }
        }
        for (Match m : delegate.day1Matches)
        {
            if (m.ground.distance < filterRadius)
            {
                displayMatch = applysearchParams(m);
                if (displayMatch)
                    delegate.addNearbyFixture(m);
            }
        }
        for (Match m : delegate.day2Matches)
        {
            if (m.ground.distance < filterRadius)
            {
                displayMatch = applysearchParams(m);
                if (displayMatch)
                    delegate.addNearbyFixture(m);
            }
        }
        // Both comparators order by date first, so day sections stay together and only the order
        // inside a day changes.
        if (sortByKickoff)
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesKickoff());
        else
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesDistance());

        fixCountries.clear();
        displayCountryFixtures.clear();

        // Countries are collected in order of first appearance in the sorted results, which
        // becomes the slot order of the flag bar.
        for (Match m: delegate.nearbyFixSearchResults)
        {
            Country countryObj = m.ground.pCountry; // get country flag from ground data

            if (!fixCountries.contains(countryObj))
            {
                fixCountries.add(countryObj);
                displayCountryFixtures.add(true);
            }
        }
        displayFlags(); // creates flag bar
    }
    /**
     * Same filter, sort and flag rebuild as filterBucketFixtures, but the source is searchFixtures
     * instead of the three buckets.
     */
    private void filterSearchDayFixtures()
    {
        // create list nearbyFixSearchResults displaying current search day
        int filterRadius = radius * 1000;

        delegate.deleteNearbyFixtures();

        if (delegate.searchLocationSet)
            delegate.calculateGroundDistancesAtSearchLocation();
        else
            delegate.calculateGroundDistances("NearbyFixtures filterBucketFixtures");

        Boolean displayMatch = false;

        for (Match m : searchFixtures)
        {
            if (m.ground.distance < filterRadius)
            {
                displayMatch = applysearchParams(m);
                if (displayMatch)
                    delegate.addNearbyFixture(m);
            }
        }
        if (sortByKickoff)
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesKickoff());
        else
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesDistance());

        fixCountries.clear();
        displayCountryFixtures.clear();

        for (Match m: delegate.nearbyFixSearchResults)
        {
            Country countryObj = m.ground.pCountry; // get country flag from ground data

            if (!fixCountries.contains(countryObj))
            {
                fixCountries.add(countryObj);
                displayCountryFixtures.add(true);
            }
        }
        displayFlags(); // creates flag bar
    }
    /**
     * Called only for configuration changes the manifest declares as handled; the screen is then
     * held in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ignore orientation/keyboard change
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * True when any current result falls on the given date string, compared ignoring case; matches
     * hidden by hideNearby or a switched-off flag still count.
     */
    private Boolean fixturesOnDate(String dateStr)
    {
        // return false if no fixtures are listed for selected date
        for (Match m : delegate.nearbyFixSearchResults)
        {
            if (delegate.dateAsDBString(m.date).equalsIgnoreCase(dateStr))
                return true;
        }
        return false;
    }
    /**
     * Builds a match row: mainText is the competition or, when that is empty, the home team's
     * league name; secondaryText the pairing; numValue the ground name with distance; thirdText
     * the kickoff.
     */
    private ListCell formatMatchCell(Match m)
    {
        // general format function,
        ListCell cell = new ListCell();
        cell.special = false;

        if (m.competition.length() > 0)
            cell.mainText = m.competition;
        else
        {
            delegate.out2(m.getActText(""));
            cell.mainText = m.homeTeam.pLeague.name;
        }
        // Unknown fixtures are only logged and still formatted.
        if (m.unknown)
        {
            delegate.out2("UNKNOWN FIXTURE CAUSING CRASH: " + m.fixtureID);
        }
        cell.secondaryText = m.homeTeam.name + " - " + m.awayTeam.name;

        Ground g = m.ground;
        // Ground distance is in metres. Example: 12345 m gives 12.345, rounded to 12.3, and the
        // cast to long shows '12 km'.
        double distanceKm = g.distance/1000;
        distanceKm = (double) Math.round(distanceKm * 10) / 10; // 1 decimal
        if (!delegate.useMiles)
        {
            distanceKm = (double) Math.round(distanceKm * 10) / 10;
            cell.numValue = g.name + " (" + (long) distanceKm + " km)";
        }
        else
        {
            // Miles use a divisor of 1.6. Example: 12345 m gives 12.345, times 10 over 1.6 is
            // 77.16, rounded to 77, divided by 10 is 7.7, shown as '7 miles'. Only a whole value
            // of 1 uses the singular.
            double distanceMiles = g.distance/1000;

            distanceMiles = distanceMiles * 10 / 1.6;
            distanceMiles = (double) Math.round(distanceMiles);
            distanceMiles = distanceMiles/10; // 1 decimal

            cell.numValue = g.name + " (" + (long) distanceMiles + " miles)";

            if ((long) distanceMiles == 1)
                cell.numValue = g.name + " (" + (long) distanceMiles + " mile)";
        }
        cell.thirdText = (String)this.getResources().getText(R.string.kickoff) + ": " + m.kickoff;
        cell.ground = g;
        cell.club = m.homeTeam;
        cell.match = m;


        return cell;
    }
    /**
     * Rebuilds cells for the fixture view. Each of the three days gets a header carrying numValue
     * '1', '2' or '3' and its date string, then its match rows or one filler. The filler is a
     * spinner (closed) while the day loads, a 'no fixtures' row once loaded, and absent otherwise.
     * Matches marked hideNearby or from a switched-off country are left out.
     */
    private void createCells2()
    {
        fixtureList.setVisibility(View.VISIBLE);
        cells.clear();

        ListCell cell = new ListCell();
        cell.special = true;
        cell.visual = true;
        cell.numValue = "1";
        cell.mainText = d1Header;
        cell.sDate = sDay0;

        if (day1IsLoading)
            cell.visual = false;

        cells.add(cell);
        // This local is reused below for the second and third days' loaded flags.
        Boolean day0Loaded = delegate.day0Loaded;    // assume fully loaded, display fixtures...

        // When a day has results but all are hidden or flag-filtered, its section gets neither
        // match rows nor a filler.
        if (!fixturesOnDate(sDay0)) {
            // no fixtures on day
            ListCell filler = new ListCell();

            filler.special = false;
            filler.match = null;
            filler.closed = false;


            if (day0IsLoading) {		// show ...
                filler.closed = true;
                cells.add(filler);
            } else if (day0Loaded) {
                cells.add(filler);
            }
        }
        else
        {
            for (Match m : delegate.nearbyFixSearchResults)
            {
                if (delegate.dateAsDBString(m.date).equalsIgnoreCase(sDay0))
                {
                    if (m.hideNearby)
                        continue;

                    if (showCountry(m)) {
                        cells.add(formatMatchCell(m));
                    }
                }
            }
        }

        cell = new ListCell();

        cell.special = true;
        cell.mainText = d2Header;
        cell.sDate = sDay1;
        cell.visual = true;
        cell.numValue = "2";

        // Headers of the second and third days hide their map button until that day is loaded.
        day0Loaded = delegate.day1Loaded;    // assume fully loaded, display fixtures...

        if (!day0Loaded)
            cell.visual = false;
        cells.add(cell);		// show matches when fully loaded...
        if (!fixturesOnDate(sDay1)) {
            // no fixtures on day
            ListCell filler = new ListCell();
            filler.special = false;
            filler.match = null;
            filler.closed = false;

            if (day1IsLoading) {		// show ...
                filler.closed = true;
                cells.add(filler);
            } else if (day0Loaded) {
                cells.add(filler);
            }
        }
        else
        {
            for (Match m : delegate.nearbyFixSearchResults)
            {
                if (delegate.dateAsDBString(m.date).equalsIgnoreCase(sDay1))
                {
                    if (m.hideNearby)
                        continue;

                    if (showCountry(m)) {
                        cells.add(formatMatchCell(m));
                    }
                }
            }
        }

        cell = new ListCell();

        cell.special = true;
        cell.mainText = d3Header;
        cell.sDate = sDay2;
        cell.visual = true;
        cell.numValue = "3";

        day0Loaded = delegate.day2Loaded;    // assume fully loaded, display fixtures...

        if (!day0Loaded)
            cell.visual = false;

        cells.add(cell);		// show matches when fully loaded...

        if (!fixturesOnDate(sDay2)) {
            // no fixtures on day
            ListCell filler = new ListCell();
            filler.special = false;
            filler.match = null;
            filler.closed = false;


            if (day2IsLoading) {		// show ...
                filler.closed = true;
                cells.add(filler);
            } else if (day0Loaded) {
                cells.add(filler);
            }
        }
        else
        {
            for (Match m : delegate.nearbyFixSearchResults)
            {
                if (delegate.dateAsDBString(m.date).equalsIgnoreCase(sDay2))
                {
                    if (m.hideNearby)
                        continue;

                    if (showCountry(m)) {
                        cells.add(formatMatchCell(m));
                    }
                }
            }
        }
    }

    /**
     * Builds the stadium view: nearMatches are copied into the results, each match with a stored
     * token is marked registered with that token as its visit id, and all are listed. If any is
     * unregistered an 'add match' header comes first, which is why click and draw code shift
     * positions by one when cells outnumber results. An empty list just redraws.
     */
    void listTodayMatches()
    {
        cells.clear();

        delegate.deleteNearbyFixtures();
        for (Match m : delegate.nearMatches)
        {
            delegate.addNearbyFixture(m);
        }

        if (delegate.nearbyFixSearchResults.isEmpty())
        {
            mAdapter.notifyDataSetChanged();
            return;
        }

        Boolean allMatchesAdded = true;
        String tokenID;

        for (Match m : delegate.nearbyFixSearchResults)
        {
            tokenID = delegate.getMatchToken(m);

            // A non-empty token means a visit is already stored for this match.
            if (tokenID.length() > 0)
            {
                m.searchMatchAlreadyRegistered = true;
                m.matchVisitDBID = tokenID;
            }
        }
        // allMatchesAdded stays true only if every match is registered, and then no header row is
        // added.
        for (Match m : delegate.nearbyFixSearchResults)
            allMatchesAdded = allMatchesAdded && m.searchMatchAlreadyRegistered;

        if (!allMatchesAdded)
        {
            ListCell cellObj = new ListCell();

            cellObj.special = true;
            cellObj.mainText = (String)this.getResources().getText(R.string.addmatch);
            cellObj.mainText += ":";
            cells.add(cellObj);
        }
        for (Match m : delegate.nearbyFixSearchResults)
        {
            ListCell cell = new ListCell();

            cell.special = false;
            if (m.competition.length() > 0)
                cell.mainText = m.competition;
            else
                cell.mainText = m.homeTeam.pLeague.name;

            cell.secondaryText = m.homeTeam.name + " - " + m.awayTeam.name;

            Ground g = m.ground;
            double distanceKm = g.distance/1000;
            distanceKm = (double) Math.round(distanceKm * 10) / 10; // 1 decimal


            if (!delegate.useMiles)
            {
                distanceKm = (double) Math.round(distanceKm * 10) / 10;
                cell.numValue = g.name + " (" + (long) distanceKm + " km)";
            }
            else
            {
                double distanceMiles = g.distance/1000;

                distanceMiles = distanceMiles * 10 / 1.6;
                distanceMiles = (double) Math.round(distanceMiles);
                distanceMiles = distanceMiles/10; // 1 decimal

                cell.numValue = g.name + " (" + (long) distanceMiles + " miles)";

                if ((long) distanceMiles == 1)
                    cell.numValue = g.name + " (" + (long) distanceMiles + " mile)";
            }
            cell.thirdText = (String)this.getResources().getText(R.string.kickoff) + ": " + m.kickoff;
            cell.ground = g;
            cell.club = m.homeTeam;
            cell.ground = m.homeTeam.pGround;
            cell.match = m;
            cells.add(cell);
        }

        mAdapter.notifyDataSetChanged();
    }
    /**
     * OK opens the subscription screen; cancel just closes the dialog.
     */
    private void showPremiumDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        String smsg = "\n" + (String)this.getResources().getText(R.string.promsg1);
        smsg += "\n\n";

        smsg += (String)this.getResources().getText(R.string.promsg3);
        smsg += "\n\n";

        builder.setMessage(smsg).setTitle("Futbology Premium").setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotoPremium();
                    } })
                .setNegativeButton((String)this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    } });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view only exists after show(), so centring, padding and text size are
        // applied afterwards.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1,1,1,1);
        textView.setTextSize(16);
    }
    private void gotoPremium()
    {
        Intent i = new Intent(this, SubscriptionActivity.class);
        startActivity(i);
    }
    /**
     * Click handler for the three radius buttons and the two sort buttons. Premium is required,
     * and any click sets the override so the full fixture list replaces the stadium list.
     */
    public void onRadioButtonClicked(View view) {
        if (processingFixtures)
            return;
        if (!sub)
        {
            // show description upgrade to premium ...
            showPremiumDialog();
            return;
        }


        boolean checked = ((RadioButton) view).isChecked();
        // The old radius index tells a radius change apart from a sort change.
        int radioBtOld = delegate.selectedRadius;

        overrideShowAtMatch = true;		// display all fixtures in range, not matches at current stadium
        Boolean oldSort = sortByKickoff;
        currentlyLoadingDay = 0;

        // Check which radio button was clicked
        switch(view.getId()) {
            // radius follows the clicked button, while selectedRadius changes only when the button
            // reports checked.
            case R.id.radio_50:
                if (checked)
                    delegate.selectedRadius = 0;

                radius = 50;
                break;
            case R.id.radio_150:
                if (checked)
                    delegate.selectedRadius = 1;

                radius = 150;
                break;
            case R.id.radio_300:
                if (checked)
                    delegate.selectedRadius = 2;

                radius = 300;
                break;
            // In the stadium view the sort buttons do nothing.
            case R.id.radio_dist:
                if (showAtMatch)	// disable sort menu ...
                    return;
                if (checked){
                    sortByKickoff = false;
                }
                break;
            case R.id.radio_ko:

                if (showAtMatch)	// disable sort menu ...
                    return;
                if (checked){
                    sortByKickoff = true;
                }
                break;
        }

        // A new radius drops all buckets, shows empty headers and reloads the first day from the
        // server with the new radius.
        if (radioBtOld != delegate.selectedRadius)
        {
            // 50-150-300 km changed
            // So update...
            clearAllFixtures();
            filterBucketFixtures();
            createCells2();
            mAdapter.notifyDataSetChanged();

            loadFirstDayMatches();
        }

        // Clicking the option that is already selected changes nothing.
        if (radioBtOld == delegate.selectedRadius && oldSort == sortByKickoff)
            return;

        // From here the list switches to fixtures and is re-filtered and re-sorted for the new
        // settings.
        showAtMatch = false;					// display fixtures

        if (delegate.searchLocationSet) {
            delegate.calculateGroundDistancesAtSearchLocation();

            locString = delegate.searchLocation.getLatitude() + "," + delegate.searchLocation.getLongitude();

        } else {
            // calculate distance from grounds to my location
            if (delegate.myLocation == null)
            {
                showMsgError((String)this.getResources().getText(R.string.unknownloc));
                geoText.setText((String)this.getResources().getText(R.string.unknownloc));
                return;
            }

            delegate.calculateGroundDistances("NearbyFixtures radioButton clicked");

            locString = delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude();
        }
        filterBucketFixtures();
        createCells2();
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Shows an untitled dialog that a Handler on the main thread dismisses after 2000 ms.
     */
    private void showMsg(String smsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(smsg)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                dialog.dismiss();

            }
        };
        handler.postDelayed(runnable, 2000);
    }
    /**
     * Same timed dialog, with the message as title and the alert icon.
     */
    private void showMsgError(String smsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(smsg)
                .setIcon(R.drawable.alert);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                dialog.dismiss();

            }
        };
        handler.postDelayed(runnable, 2000);
    }
    /**
     * Asks whether to add a visit for selMatch; yes starts the server save.
     */
    private void showOptions()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        String smsg = "\n" + selMatch.homeTeam.name;
        smsg += " - " + selMatch.awayTeam.name + "\n\n";

        smsg += (String)this.getResources().getText(R.string.resultlater);
        String title = (String)this.getResources().getText(R.string.addvisit);
        title += "?";
        builder.setMessage(smsg).setTitle(title).setIcon(R.drawable.mygroundsround)
                .setPositiveButton((String)this.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveMatchToServer();
                    } })
                .setNegativeButton((String)this.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    } });

        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1,1,1,1);
        textView.setTextSize(16);
    }
    /**
     * Check-in dialog for selMatch built from the checkin2 layout, with the ground name, both team
     * names and logos; yes starts the server save.
     */
    private void showAtStadiumDialogNew()
    {
        String smsg = "\n" + selMatch.homeTeam.name;
        smsg += " - " + selMatch.awayTeam.name + "\n" + selMatch.ground.name + "\n\n";

        smsg += (String)this.getResources().getText(R.string.resultlater);
        String title = (String)this.getResources().getText(R.string.checkin);
        title += "?";

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(NearbyFixturesActivity2.this, AlertDialog.THEME_HOLO_LIGHT);

        View v = LayoutInflater.from(NearbyFixturesActivity2.this).inflate(R.layout.checkin2, null);
        Ground g = selMatch.ground;
        String gdbID = g.dbID;
        TextView tv = v.findViewById(R.id.groundname);
        // Adjust size manually for long names

        if (g.name.length() > 30)
        {
            tv.setTextSize(14);
        }
        else if (g.name.length() > 25)
        {
            tv.setTextSize(16);
        }
        else if (g.name.length() > 20)
        {
            tv.setTextSize(18);
        }
        tv.setText(g.name);
        LinearLayout checkinHeaderLL = v.findViewById(R.id.checkinheader);
        checkinHeaderLL.setAlpha((float) 0.85);
        checkinHeaderLL.bringToFront();

        LinearLayout llDisplayMatch = v.findViewById(R.id.llmatchinfo);

        llDisplayMatch.setAlpha((float) 0.85);

        ImageView hlogo = v.findViewById(R.id.clublogoht);
        ImageView alogo = v.findViewById(R.id.clublogoat);

        TextView homeTeamLabel = v.findViewById(R.id.tvHometeam);
        TextView awayTeamLabel = v.findViewById(R.id.tvAwayteam);

        Club hc = selMatch.homeTeam;
        homeTeamLabel.setText(hc.name);

        // National teams use a bundled drawable named 'c' plus the country id, found by reflection
        // on R.drawable; if no such field exists the image stays unchanged. Clubs load a remote
        // logo through Glide with the default logo as placeholder.
        if (hc.nationalTeam)
        {
            Country c = delegate.getNKCountry(hc.nk);
            String logoName = "c" + c.dbID;

            int resID = -1;
            try
            {
                Class res = R.drawable.class;
                Field field = res.getField(logoName);
                resID = field.getInt(null);
            }
            catch (Exception e) {
            }
            if (resID > -1)
                hlogo.setImageResource(resID);
        }
        else
        {
            String logoUrl = "https://logos.example/" + hc.dbID + ".png";

            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(hlogo);
        }

        Club ac = selMatch.awayTeam;
        awayTeamLabel.setText(ac.name);

        if (ac.nationalTeam)
        {
            Country c = delegate.getNKCountry(ac.nk);
            String logoName = "c" + c.dbID;

            int resID = -1;
            try
            {
                Class res = R.drawable.class;
                Field field = res.getField(logoName);
                resID = field.getInt(null);
            }
            catch (Exception e) {
            }
            if (resID > -1)
                alogo.setImageResource(resID);
        }
        else
        {
            String logoUrl = "https://logos.example/" + ac.dbID + ".png";

            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(alogo);
        }

        dBuilder.setView(v);

        dBuilder.setTitle(title).setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String)this.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveMatchToServer();
                    } })
                .setNegativeButton((String)this.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    } });

        AlertDialog dialog = dBuilder.create();
        dialog.show();
    }
    /**
     * Sends a check-in for selMatch. beingRegistered is set before the task starts, so repeated
     * taps are ignored until processSaveMatchResponse clears it on failure.
     */
    private void saveMatchToServer()
    {
        if (selMatch.beingRegistered)
            return;
        pb.setVisibility(View.VISIBLE);
        selMatch.beingRegistered = true;

        String hometeamID = selMatch.homeTeam.dbID;
        String awayteamID = selMatch.awayTeam.dbID;
        String hometeamName = "";
        String awayteamName = "";

        // National teams are sent with team id '0' and a name of the form 'id|name'; clubs send
        // their id and an empty name.
        if (selMatch.homeTeam.nationalTeam) {
            hometeamName = selMatch.homeTeam.dbID + "|" + selMatch.homeTeam.name;
            hometeamID = "0";
        }
        if (selMatch.awayTeam.nationalTeam) {
            awayteamName = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
            awayteamID = "0";
        }

        String isNeutralGround = "0";
        // In stadium mode the neutral-ground value is '1'.
        if (delegate.stadiumMode)
            isNeutralGround = "1";

        SaveMatchTask saveMatchTask = new SaveMatchTask();

        // SaveMatchTask reads these by position: 0 user id, 1 session, 2 ground, 3 to 6 home and
        // away id and name, 7 date, 8 and 9 scores, 10 attendance, 11 competition, 15 fixture id
        // and 16 neutral flag.
        saveMatchTask.execute(delegate.gUserDBID,
                delegate.gUserSID, // login session ID
                selMatch.ground.dbID, hometeamID, hometeamName, awayteamID, awayteamName,
                delegate.dateAsDBString(selMatch.date),
                Integer.toString(selMatch.homeScore), Integer.toString(selMatch.awayScore),
                selMatch.attendance, selMatch.competition, "0", selMatch.matchDBID,
                selMatch.matchVisitDBID,
                selMatch.fixtureID,
                isNeutralGround);
    }
    /**
     * Posts the visit as a URL-encoded form on a background thread and returns the raw reply, or
     * 'error' on any exception.
     */
    private class SaveMatchTask extends AsyncTask<String, Void, String> {
        // The match this save is for: selMatch moves on when the user taps another row meanwhile.
        private final Match match = selMatch;

        @Override
        protected String doInBackground(String... params) {
            String link;
            try {
                link = "https://backend.example/addmatchvisit";
                URL url = new URL(link);

                Map<String,Object> paramsAddVisit = new LinkedHashMap<>();
                paramsAddVisit.put("gUserDBID", params[0]);
                paramsAddVisit.put("gSID", params[1]);
                paramsAddVisit.put("groundID", params[2]);
                paramsAddVisit.put("homeTeamID", params[3]);
                // Team names are added only for national teams, whose id argument is the '0' set
                // in saveMatchToServer.
                if (params[3] == "0")
                    paramsAddVisit.put("homeTeamName", params[4]);
                paramsAddVisit.put("awayTeamID", params[5]);
                if (params[5] == "0")
                    paramsAddVisit.put("awayTeamName", params[6]);
                paramsAddVisit.put("matchDate", params[7]);
                paramsAddVisit.put("homeScore", params[8]);
                paramsAddVisit.put("awayScore", params[9]);
                paramsAddVisit.put("attendance", params[10]);
                paramsAddVisit.put("notes", params[11]);
                // prov and badgestats are fixed values in every request.
                paramsAddVisit.put("prov", "2");
                paramsAddVisit.put("badgestats", "1");
                paramsAddVisit.put("fixtureID", params[15]);
                paramsAddVisit.put("stadiummode", params[16]);

                StringBuilder postData = new StringBuilder();
                // Entries become key=value pairs joined by '&', each part UTF-8 URL-encoded, in
                // insertion order because the map is a LinkedHashMap.
                for (Map.Entry<String,Object> param : paramsAddVisit.entrySet()) {

                    if (postData.length() != 0) postData.append('&');

                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the encoded body.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

                conn.setConnectTimeout(60000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // The reply is read one character at a time until end of stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();

                return response;
            }
            catch (Exception e){
                return "error";
            }
        }
        @Override
        protected void onPostExecute(final String result)  {
            // Runs on the main thread with the match captured when the task was created.
            processSaveMatchResponse(result, match);
        }
    }
    /**
     * Handles the check-in reply on the main thread; the parameter hides the selMatch field, so
     * the reply always applies to the match that was sent.
     */
    private void processSaveMatchResponse(String response, Match selMatch)
    {
        if (NearbyFixturesActivity2.this.isFinishing() || NearbyFixturesActivity2.this.isDestroyed()) {  // activity died...
            return;
        }
        pb.setVisibility(View.INVISIBLE);

        // Any reply containing 'error' counts as failure; the match is released so it can be saved
        // again.
        if (response.indexOf("error") != -1)
        {
            selMatch.beingRegistered = false;
            showMsgError((String)this.getResources().getText(R.string.couldnotstorematch));
            return;
        }

        // update visited status of the clubs
        try
        {
            // A failure updating club visits is ignored and the check-in still goes on.
            delegate.updateClubVisitsMatchCheckin(selMatch.homeTeam, selMatch.awayTeam, true);
        }
        catch (Exception e)
        {
            // error updating club visit in db
        }
        // After success the application processes the reply, the stadium list is rebuilt, the
        // match becomes the selected check-in, local data is marked for refresh, and the match
        // screen opens.
        delegate.processSavedAtMatch(selMatch, response);
        listTodayMatches();

        delegate.selectedMatch = selMatch;
        delegate.selectedCheckinMatch = selMatch;
        delegate.selectedGround = selMatch.ground;
        delegate.matchesNeedRefresh = true;
        selMatch.searchMatchAlreadyRegistered = true;

        delegate.dontUseLocalGVFile();
        Intent showAtMatch = new Intent(NearbyFixturesActivity2.this, AtMatchActivity.class);
        startActivity(showAtMatch);
    }
    /**
     * Recomputes the three date strings from searchDate and requests the first day.
     */
    private void loadFirstDayMatches()
    {
        Calendar cal0 = Calendar.getInstance();
        cal0.setTime(delegate.searchDate);
        Date item0Date = cal0.getTime();
        sDay0 = delegate.dateAsDBString(item0Date);

        cal0.add(Calendar.DAY_OF_YEAR, 1);
        Date item1Date = cal0.getTime();
        sDay1 = delegate.dateAsDBString(item1Date);

        cal0.add(Calendar.DAY_OF_YEAR, 1);
        Date item2Date = cal0.getTime();
        sDay2 = delegate.dateAsDBString(item2Date);

        delegate.out2("Loading fixtures on: " + sDay0);
        currentlyLoadingDay = 0;
        loadDayFixtures(sDay0);
    }

    private void loadDayFixtures(String date)
    {
        // Radius and sort changes stay blocked until displayNextDayFixtures or the empty-result
        // or error branch of processNextDay enables them again.
        disableRadioButtons();
        delegate.out2("currentlyLoadingDay: " + currentlyLoadingDay);
        delegate.out2("Date: " + date);

        // For day 0, 1 or 2 exactly one loading flag is set, so createCells2 shows a spinner under
        // that day only.
        if (currentlyLoadingDay == 0) {
            day0IsLoading = true;
            day1IsLoading = false;
            day2IsLoading = false;

        } else if (currentlyLoadingDay == 1) {
            day0IsLoading = false;
            day1IsLoading = true;
            day2IsLoading = false;

        } else if (currentlyLoadingDay == 2) {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = true;

        }

        // display loading (auto)
        createCells2();						// display loading spinner
        mAdapter.notifyDataSetChanged();

        String lt = "";

        // With no location, latlng is sent empty.
        if (loc != null)
            lt = "" + loc.getLatitude() + "," + loc.getLongitude();

        // The server gets the radius in metres, e.g. 50 km is sent as '50000'.
        String sRadius = "" + radius *1000;

        LoadFixturesDayAPITask loadTask = new LoadFixturesDayAPITask();
        loadTask.execute(delegate.gUserDBID,
                delegate.gUserSID,
                lt,
                date,
                sRadius);
    }

    /**
     * Posts uid, session, latlng, date, radius and a json format flag, and returns the raw reply,
     * or 'error' on any exception after logging it.
     */
    private class LoadFixturesDayAPITask extends AsyncTask<String, Void, String> {
        /**
         * Initialised on the main thread when the task is created, so it records the day this
         * request is for.
         */
        private int day = currentlyLoadingDay;

        @Override
        protected String doInBackground(String... params) {

            String link;
            try {
                link = "https://backend.example/nearbyfixtures";

                URL url = new URL(link);

                Map<String,Object> paramsNearbyDay = new LinkedHashMap<>();
                paramsNearbyDay.put("uid", params[0]);
                paramsNearbyDay.put("gSID", params[1]);

                paramsNearbyDay.put("latlng", params[2]);
                paramsNearbyDay.put("date", params[3]);
                paramsNearbyDay.put("radius", params[4]);
                paramsNearbyDay.put("gf", "json");


                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : paramsNearbyDay.entrySet()) {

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
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String output = sb.toString();
                return output;
            }
            catch (Exception e){
                delegate.out2(e.getMessage());
                return "error";
            }
        }
        @Override
        protected void onPostExecute(final String result)  {
            currentlyLoadingDay = day;
            processNextDay(result);
        }
    }
    /**
     * Parses a day's reply on a background thread into the application bucket picked by the index,
     * then shows it. Arguments: date string, reply text and day index as text.
     */
    private class ParseBackground extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params)  {
            String dateStr = params[0];
            String resultStr = params[1];
            int idx = Integer.parseInt(params[2]);
            delegate.parseBucketFixturesAPI(dateStr, resultStr, idx);

            return "OK";

        }
        protected void onPostExecute(String result) {

            displayNextDayFixtures();
        }
    }
    /**
     * Final step of a successful load: all buckets are filtered, rows rebuilt and the radio
     * buttons unlocked. Nothing happens once the activity is finishing or destroyed.
     */
    private void displayNextDayFixtures()
    {
        if (NearbyFixturesActivity2.this.isFinishing() || NearbyFixturesActivity2.this.isDestroyed()) {  // activity died...
            return;
        }
        filterBucketFixtures();
        createCells2();
        mAdapter.notifyDataSetChanged();
        enableRadioButtons();

        return;
    }

    /**
     * Handles a day reply on the main thread, before any parsing.
     */
    private void processNextDay(String result)
    {
        if (NearbyFixturesActivity2.this.isFinishing() || NearbyFixturesActivity2.this.isDestroyed()) {  // activity died...
            return;
        }
        delegate.out2(result);

        // Any response that contains the text "error" counts as a failure, including the "error"
        // string the load task returns on an exception. The loading state is then cleared and the
        // radio buttons work again. A failed day is not requested again from here.
        if (result.contains("error"))
        {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = false;
            createCells2();
            mAdapter.notifyDataSetChanged();
            enableRadioButtons();
            return;
        }

        // These change flags are cleared only after a reply without 'error', so a failed load is
        // requested again on the next onResume.
        delegate.searchDateChanged = false;// dont need search again
        delegate.searchLocationChanged = false;

        String pDateStr = "";

        // The load task sets currentlyLoadingDay back to the day it was sent for, so a header tap
        // while another day is in flight does not file this response under the tapped day.
        if (currentlyLoadingDay == 0)
        {
            pDateStr = sDay0;
            delegate.day0Loaded = true;

            day0IsLoading = false;
        }
        else if (currentlyLoadingDay == 1)
        {
            pDateStr = sDay1;
            delegate.day1Loaded = true;

            day1IsLoading = false;
        }
        else if (currentlyLoadingDay == 2)
        {
            pDateStr = sDay2;
            delegate.day2Loaded = true;

            day2IsLoading = false;
        }

        // A reply of only whitespace means no fixtures; the rows are rebuilt now, so the day shows
        // the 'no fixtures' row.
        if (result.strip().length() == 0)
        {
            delegate.out2("Empty results!");
            createCells2();
            mAdapter.notifyDataSetChanged();

            enableRadioButtons();
            return;
        }

        // parse the day fixtures in the background
        ParseBackground pbg = new ParseBackground();
        // The day index goes as text and ParseBackground parses it back.
        pbg.execute(pDateStr, result, "" + currentlyLoadingDay);
    }

    /**
     * Orders by date, then by ground distance ascending; equal distances compare as 0.
     */
    protected class compareNearbyFixturesDistance implements Comparator<Match>
    {
        @Override
        public int compare(Match o1, Match o2)
        {
            int i = o1.date.compareTo(o2.date);
            if (i != 0) return i;

            if (o1.ground.distance > o2.ground.distance)
                return 1;
            if (o1.ground.distance == o2.ground.distance)
                return 0;
            return -1;
        }
    }
    /**
     * Orders by date, then kickoff string, then distance. Kickoffs equal ignoring case go on to
     * distance; others use plain string order, so '09:30' sorts before '15:00' but '9:30' sorts
     * after it.
     */
    protected class compareNearbyFixturesKickoff implements java.util.Comparator<Match>
    {
        @Override
        public int compare(Match o1, Match o2)
        {
            int i = o1.date.compareTo(o2.date);
            if (i != 0) return i;

            String str1 = o1.kickoff, str2 = o2.kickoff;

            if (!str1.equalsIgnoreCase(str2))
            {
                int j = str1.compareTo(str2);
                return j;
            }
            if (o1.ground.distance > o2.ground.distance)
                return 1;
            if (o1.ground.distance == o2.ground.distance)
                return 0;
            return -1;
        }
    }
    /**
     * Like loadDayFixtures, but the date is searchDate plus currentlyLoadingSearchDay days, the
     * flag bar hides for offset 0, and processingFixtures blocks taps and radio clicks until
     * onResume clears it.
     */
    private void loadFixturesOnSearchDate()
    {
        processingFixtures = true;
        disableRadioButtons();

        int day = currentlyLoadingSearchDay;

        String pDateStr;
        String lt = "";

        if (loc != null)
            lt = "" + loc.getLatitude() + "," + loc.getLongitude();

        Calendar cal = Calendar.getInstance();
        cal.setTime(delegate.searchDate);

        cal.add(Calendar.DAY_OF_YEAR, day);
        Date item1Date = cal.getTime();

        pDateStr = delegate.dateAsDBString(item1Date);

        if (currentlyLoadingSearchDay == 0) {
            flagView.setVisibility(View.GONE);
            day0IsLoading = true;
            day1IsLoading = false;
            day2IsLoading = false;


        } else if (currentlyLoadingSearchDay == 1) {
            day0IsLoading = false;
            day1IsLoading = true;
            day2IsLoading = false;


        } else {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = true;
        }

        // display loading (auto)
        createCells2(); //Creates loading indicators
        mAdapter.notifyDataSetChanged();

        String sRadius = "" + radius *1000;

        LoadFixturesDayAPITask loadTask = new LoadFixturesDayAPITask();
        loadTask.execute(delegate.gUserDBID,
                delegate.gUserSID,
                lt,
                pDateStr,
                sRadius);
    }
    /**
     * Shows the flag bar only when results span at least two countries. All slots are hidden
     * first, then up to six countries get their flag through Glide, in full colour when shown and
     * greyscale when switched off. Countries after the sixth get no flag and cannot be toggled.
     */
    private void displayFlags()
    {
        if (fixCountries.size() <= 1)
        {
            flagView.setVisibility(View.GONE);
            return;
        }

        Iterator<Country> iter;
        String url;
        Country c;
        ImageView imgView;

        for (ImageView f : flagImages)
            f.setVisibility(View.INVISIBLE);
        int i = 0;

        iter = fixCountries.iterator();
        Boolean show;

        while (iter.hasNext())
        {
            c = iter.next();

            url = "https://logos.example/c" + c.dbID + ".png";
            imgView = flagImages.get(i);

            Glide.with(getApplicationContext()).load(url).into(imgView);
            imgView.setVisibility(View.VISIBLE);
            show = displayCountryFixtures.get(i);

            ColorMatrix matrix = new ColorMatrix();

            if (show == false)
            {

                matrix.setSaturation(0); //0 means grayscale
                imgView.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));


            }
            else
            {
                matrix.setSaturation(1); //1 means full color
                imgView.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));

            }
            i++;

            // After the sixth flag i is 6, so the loop stops before asking for a slot that does
            // not exist.
            if (i > 5)
                break;
        }

        flagView.setVisibility(View.VISIBLE);

    }
    /**
     * Returns false only when the match's ground country is in fixCountries with its show flag
     * off; countries are compared by dbID ignoring case, and unlisted countries are shown.
     */
    private Boolean showCountry(Match m)
    {
        // return if fixture should be displayed
        Country c2 = m.ground.pCountry;
        Country c;
        Boolean found = false;
        Boolean show;

        for (int i = 0; i < fixCountries.size(); i++)
        {
            c = fixCountries.get(i);

            if (c.dbID.equalsIgnoreCase(c2.dbID))
            {
                found = true;
                show = displayCountryFixtures.get(i);

                return show;
            }
        }
        if (!found)
            return true;

        return true;
    }
    /**
     * Marks the trial dialog as displayed on the application first, so onResume does not show it
     * again.
     */
    private void showTrialDialog()
    {
        delegate.trialDialogDisplayed = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        String smsg = "\n" + (String)this.getResources().getText(R.string.trial2);

        String title = (String)this.getResources().getText(R.string.trial1);
        builder.setMessage(smsg).setTitle(title).setIcon(R.drawable.mygroundsround64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    } });

        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1,1,1,1);
        textView.setTextSize(16);
    }
    /**
     * Empties the results and all three buckets and marks every day unloaded, so later loads go to
     * the server; loading flags and cells are left to the caller.
     */
    private void clearAllFixtures()
    {
        delegate.deleteNearbyFixtures();

        delegate.day0Matches.clear();
        delegate.day1Matches.clear();
        delegate.day2Matches.clear();

        delegate.day0Loaded = false;
        delegate.day1Loaded = false;
        delegate.day2Loaded = false;

    }
    /**
     * Opens the search settings screen; changes made there are picked up in onResume.
     */
    View.OnClickListener showSettings = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent showSettings = new Intent(NearbyFixturesActivity2.this, SearchSettingsActivity.class);

            startActivity(showSettings);
        }
    };
    /**
     * Map button handler on day headers. The tag is 'label@date' from getView, and the date after
     * '@' is turned into a Date through dbStringAsMS.
     */
    View.OnClickListener showMapFixtures = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Object tagObj = v.getTag();
            String val = "";
            if (tagObj instanceof String)
                val = (String) tagObj;

            String sDate = val.split("@")[1];

            // filter all fixtures on this date and show in map
            Date selDate = new Date(delegate.dbStringAsMS(sDate));

            // Date.equals compares exact milliseconds, so a match goes on the map only when its
            // date value equals the parsed day.
            delegate.fixturesInMap.clear();

            // filterBucketFixtures fills the results from all three buckets, within the radius
            // and the search settings, so the buckets are not read again here.
            for (Match m: delegate.nearbyFixSearchResults)
            {
                if  (m.date.equals(selDate))
                    delegate.fixturesInMap.add(m);
            }
            // The location and date range are stored on the application for the map screen.
            delegate.previousLocString = locString;
            delegate.previousFromDate = delegate.fromFixDate;
            delegate.previousToDate = delegate.toFixDate;

            Intent myIntent = new Intent(NearbyFixturesActivity2.this, FixtureMapActivity.class);
            myIntent.putExtra("ds", val);

            // commit writes the updateMap flag synchronously, so it is stored before the map
            // screen starts.
            SharedPreferences sp = getSharedPreferences("GroundhopperPrefsFile", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("updateMap", "1");
            editor.commit();

            startActivity(myIntent);
        }
    };
    /**
     * Badge oval handler; the tag holds the badge type as text. A type the user already has opens
     * their badge screen, any other opens the badge category url in WikipediaActivity.
     */
    View.OnClickListener showBadge = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Object tagObj = v.getTag();
            String val = "";
            int bt = 0;

            if (tagObj instanceof String) {
                val =  (String)tagObj;
                // A tag that is not a String leaves the type at 0.
                bt = Integer.parseInt(val);
            }

            if (delegate.badgeList.contains(bt))
            {
                // show badge in user set
                Intent myIntent = new Intent(NearbyFixturesActivity2.this, UserBadgesActivity.class);
                myIntent.putExtra("uid", delegate.gUserDBID);
                myIntent.putExtra("badgeType", bt);

                startActivity(myIntent);
                return;
            }
            Badge badge = delegate.getBadgeCategoryForType(bt);

            Intent wikiSearch2 = new Intent(NearbyFixturesActivity2.this, WikipediaActivity.class);
            wikiSearch2.putExtra("CR", badge.url);

            startActivity(wikiSearch2);


        }
    };
    /**
     * Draws cells. Every call inflates a new view and convertView is not reused, so no state
     * carries over between rows.
     */
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public String getItem(int position) {
            // Rows read cells directly, so the item value is an empty string.
            String i = "";

            return i;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListCell cell = cells.get(position);

            // Header rows show the day label, and in the fixture view a map button and up to three
            // badge ovals.
            if (cell.special == true) {
                View infl = mInflater.inflate(R.layout.nearbyheadercell2, parent, false);
                TextView textView = infl.findViewById(R.id.datelabel);

                textView.setText(cell.mainText);
                Button mapButton= infl.findViewById(R.id.mapbutton);
                ImageView bdor1 = infl.findViewById(R.id.bdor1);
                ImageView bdor2 = infl.findViewById(R.id.bdor2);
                ImageView bdor3 = infl.findViewById(R.id.bdor3);

                // All badge ovals start hidden; each badge type found for the date shows one.
                bdor1.setVisibility(View.INVISIBLE);
                bdor2.setVisibility(View.INVISIBLE);
                bdor3.setVisibility(View.INVISIBLE);

                ArrayList<ImageView> ovals = new ArrayList<>();
                ovals.add(bdor1);
                ovals.add(bdor2);
                ovals.add(bdor3);
                // In the stadium view the header shows only its text.
                if (!showAtMatch)
                {
                    // The 'label@date' tag is what showMapFixtures splits.
                    mapButton.setTag(cell.mainText + "@" + cell.sDate);
                    mapButton.setOnClickListener(showMapFixtures);

                    if (!cell.visual)
                    {
                        mapButton.setVisibility(View.INVISIBLE);
                    }
                    else
                        mapButton.setVisibility(View.VISIBLE);
                    // badgesOnDate returns comma-separated badge types; e.g. '3,7' fills the first
                    // two ovals with those badge images and tags.
                    String dateBadges = delegate.badgesOnDate(cell.sDate);

                    if (dateBadges.length() > 0)
                    {
                        String bla[] = dateBadges.split(",");

                        for (int i = 0; i < bla.length; i++)
                        {
                            ImageView bdor = ovals.get(i);
                            bdor.setVisibility(View.VISIBLE);

                            String url = "https://logos.example/b" + bla[i] + ".png";
                            Glide.with(getApplicationContext()).load(url).into(bdor);

                            int bt = Integer.parseInt(bla[i]);

                            bdor.setTag(bla[i]);

                            bdor.setOnClickListener(showBadge);
                        }
                    }

                }
                else
                    mapButton.setVisibility(View.INVISIBLE);


                infl.setBackgroundColor(getResources().getColor(R.color.headercolor));

                return infl;
            }

            else if (cell.special == false && cell.match == null) {
                // closed marks a loading spinner; otherwise the 'no fixtures found' text is shown.
                if (cell.closed)
                {
                    // display loading img
                    View infl = mInflater.inflate(R.layout.spinnercell, parent, false);
                    infl.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));

                    return infl;
                }
                else
                {

                    View infl = mInflater.inflate(R.layout.pickercell, parent, false);
                    TextView textView = infl.findViewById(R.id.textlabel);
                    textView.setText(getResources().getText(R.string.nofixfound));
                    textView.setTextSize(14);
                    infl.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    return infl;
                }
            }
            else {						// match cell
                // Ordinary matches, and every match in the stadium view, use the plain layout;
                // derbies, badge tournaments and open-close matches get the highlighted layout in
                // the fixture view.
                Match m = cell.match;
                if ((!m.isDerby && !m.isBadgeTournament && !m.isOpenCloseMatch)	/// display open-close as others (for now)
                        || showAtMatch){

                    View infl = mInflater.inflate(R.layout.matchlogocellyt, parent, false);

                    TextView compTV = (TextView) infl.findViewById(R.id.matchcomplabel);
                    TextView dateTV = (TextView) infl.findViewById(R.id.matchdatelabel);
                    TextView htTV = (TextView) infl.findViewById(R.id.hometeamlabel);
                    TextView atTV = (TextView) infl.findViewById(R.id.awayteamlabel);
                    TextView scoreTV = (TextView) infl.findViewById(R.id.scorelabel);
                    ImageView ytIcon =  infl.findViewById(R.id.yticon);

                    if (m.hasTicket)
                        ytIcon.setVisibility(View.VISIBLE);
                    else
                        ytIcon.setVisibility(View.GONE);

                    // The competition label gets numValue, the ground and distance, and the date
                    // label gets mainText, the competition.
                    compTV.setText(cell.numValue);
                    dateTV.setText(cell.mainText);
                    htTV.setText(m.homeTeam.name);
                    atTV.setText(m.awayTeam.name);
                    String kickoff = m.kickoff;
                    if (kickoff.length() == 0)
                        kickoff = "-";

                    scoreTV.setText(kickoff);
                    Club c = m.homeTeam;
                    // Teams added by the user get no logo; national teams use a bundled flag
                    // drawable found by reflection, clubs a remote logo through Glide.
                    if (!c.addedByUser) {
                        if (c.nationalTeam) {
                            com.valdemex.ghlib.Country cn = delegate.getNKCountry(c.nk);
                            String logoName = "c" + cn.dbID;

                            int resID = -1;
                            try {
                                Class res = R.drawable.class;
                                Field field = res.getField(logoName);
                                resID = field.getInt(null);
                            } catch (Exception e) {
                            }
                            ImageView im = infl.findViewById(R.id.hometeamlogo);
                            if (resID > -1)
                                im.setImageResource(resID);
                        } else {
                            final ImageView im = infl.findViewById(R.id.hometeamlogo);
                            String logoUrl = "https://logos.example/" + c.dbID + ".png";

                            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    c = m.awayTeam;
                    if (!c.addedByUser) {
                        if (c.nationalTeam) {
                            com.valdemex.ghlib.Country cn = delegate.getNKCountry(c.nk);
                            String logoName = "c" + cn.dbID;

                            int resID = -1;
                            try {
                                Class res = R.drawable.class;
                                Field field = res.getField(logoName);
                                resID = field.getInt(null);
                            } catch (Exception e) {
                            }
                            ImageView im = infl.findViewById(R.id.awayteamlogo);
                            if (resID > -1)
                                im.setImageResource(resID);
                        } else {
                            final ImageView im = infl.findViewById(R.id.awayteamlogo);
                            String logoUrl = "https://logos.example/" + c.dbID + ".png";

                            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    dateTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    compTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    htTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    atTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    scoreTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    // Visited grounds get the visit colour; other rows alternate by odd and even
                    // position, counting header rows.
                    if (m.ground.visited > 0)
                        infl.setBackgroundColor(getResources().getColor(R.color.visitcolor));
                    else {
                        if (position % 2 != 0)	// alternating row colors
                        {
                            infl.setBackgroundColor(getResources().getColor(R.color.row1color));
                        }
                        else
                        {
                            infl.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                    }

                    // The stadium view uses its own text colours and background and hides the
                    // ticket icon; registered matches get a second background. The position is
                    // shifted for the 'add match' header as in the click handler.
                    if (!overrideShowAtMatch && showAtMatch)
                    {
                        htTV.setTextColor(Color.BLACK);
                        atTV.setTextColor(Color.BLACK);
                        scoreTV.setTextColor(Color.DKGRAY);
                        dateTV.setTextColor(Color.DKGRAY);
                        ytIcon.setVisibility(View.GONE);

                        compTV.setTextColor(Color.BLACK);
                        compTV.setBackgroundColor(Color.TRANSPARENT);
                        infl.setBackgroundColor(Color.parseColor("#f0ffff"));
                        int adjListIdx = position;
                        if (cells.size() > delegate.nearbyFixSearchResults.size())
                            // header cell shifts the positions by one
                            adjListIdx = position - 1;
                        if (delegate.nearbyFixSearchResults.get(adjListIdx).searchMatchAlreadyRegistered)
                            infl.setBackgroundColor(Color.parseColor("#90ee90"));
                    }
                    return infl;
                }
                else
                {
                    // derby, badge tournament or open-close match
                    View infl = mInflater.inflate(R.layout.matchlogocell2yt, parent, false);

                    TextView compTV = (TextView) infl.findViewById(R.id.matchcomplabel);
                    TextView dateTV = (TextView) infl.findViewById(R.id.matchdatelabel);
                    TextView htTV = (TextView) infl.findViewById(R.id.hometeamlabel);
                    TextView atTV = (TextView) infl.findViewById(R.id.awayteamlabel);
                    TextView scoreTV = (TextView) infl.findViewById(R.id.scorelabel);
                    TextView groundTV = (TextView) infl.findViewById(R.id.matchgroundlabel);
                    ImageView ytIcon =  infl.findViewById(R.id.yticon);

                    // The background drawable marks the match type: derby, open-close or badge
                    // tournament.
                    if (m.isDerby)
                        infl.setBackground(getResources().getDrawable(R.drawable.bakgr1));
                    else if (m.isOpenCloseMatch)
                        infl.setBackground(getResources().getDrawable(R.drawable.bakgr3));
                    else
                        infl.setBackground(getResources().getDrawable(R.drawable.bakgr2));

                    htTV.setText(m.homeTeam.name);
                    atTV.setText(m.awayTeam.name);
                    htTV.setTextColor(Color.WHITE);
                    atTV.setTextColor(Color.WHITE);

                    compTV.setText(cell.numValue);
                    compTV.setTextColor(Color.WHITE);

                    // Derbies and open-close matches show their derby name in bold upper case in
                    // the ground label; badge tournaments leave that space empty.
                    if ((m.isDerby || m.isOpenCloseMatch))
                    {
                        groundTV.setVisibility(View.VISIBLE);
                        groundTV.setTextColor(Color.WHITE);

                        groundTV.setText(m.derbyName.toUpperCase());
                        groundTV.setTypeface(null, Typeface.BOLD);
                    } else
                        groundTV.setVisibility(View.INVISIBLE);

                    // The competition is passed through localizeComp here, unlike in the plain
                    // layout.
                    if (m.competition.length() > 0)
                        dateTV.setText(delegate.localizeComp(m.competition));
                    else
                        dateTV.setText(m.homeTeam.pLeague.name);

                    dateTV.setTextColor(Color.WHITE);

                    // The ticket icon drawable is looked up by name through reflection; if it is
                    // not found the icon keeps its layout image.
                    if (m.hasTicket)
                    {
                        int resID = -1;
                        try	{
                            Class res = R.drawable.class;
                            Field field = res.getField("icon_ticket");
                            resID = field.getInt(null);
                        }
                        catch (Exception e) {
                        }
                        ImageView im = infl.findViewById(R.id.yticon);
                        if (resID > -1)
                            im.setImageResource(resID);

                        ytIcon.setVisibility(View.VISIBLE);
                    } else
                        ytIcon.setVisibility(View.GONE);

                    String kickoff = m.kickoff;
                    if (kickoff.length() == 0)
                        kickoff = "-";

                    scoreTV.setText(kickoff);
                    scoreTV.setTextColor(Color.WHITE);

                    // Team logos follow the same rules as in the plain layout.
                    Club c = m.homeTeam;

                    if (!c.addedByUser) {
                        if (c.nationalTeam) {
                            com.valdemex.ghlib.Country cn = delegate.getNKCountry(c.nk);
                            String logoName = "c" + cn.dbID;

                            int resID = -1;
                            try {
                                Class res = R.drawable.class;
                                Field field = res.getField(logoName);
                                resID = field.getInt(null);
                            } catch (Exception e) {
                            }
                            ImageView im = infl.findViewById(R.id.hometeamlogo);
                            if (resID > -1)
                                im.setImageResource(resID);
                        } else {
                            final ImageView im = infl.findViewById(R.id.hometeamlogo);
                            String logoUrl = "https://logos.example/" + c.dbID + ".png";
                            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    c = m.awayTeam;

                    if (!c.addedByUser) {
                        if (c.nationalTeam) {
                            com.valdemex.ghlib.Country cn = delegate.getNKCountry(c.nk);
                            String logoName = "c" + cn.dbID;

                            int resID = -1;
                            try {
                                Class res = R.drawable.class;
                                Field field = res.getField(logoName);
                                resID = field.getInt(null);
                            } catch (Exception e) {
                            }
                            ImageView im = infl.findViewById(R.id.awayteamlogo);
                            if (resID > -1)
                                im.setImageResource(resID);
                        } else {
                            ImageView im = infl.findViewById(R.id.awayteamlogo);
                            String logoUrl = "https://logos.example/" + c.dbID + ".png";

                            Glide.with(getApplicationContext()).load(logoUrl).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }
                    return infl;
                }
            }
        }
    }
}
