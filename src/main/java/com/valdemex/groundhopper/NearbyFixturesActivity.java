/*
 * Lists football fixtures near the user's location, or a chosen one, for three consecutive days,
 * and in a second mode lets the user check in to a match being played nearby today. onResume works
 * out the three dates and the mode. afterResume then either lists today's near matches for
 * check-in or filters fixtures into the application's shared result list, using radius, league
 * level, gender and visited grounds. createCells2 turns that list into header, spinner, empty and
 * match rows for MyAdapter. When the search date is today, per-day fixture files are parsed into
 * the application's day lists; for any other date each day is downloaded into searchFixtures, and
 * in both cases only day 0 loads by itself while days 1 and 2 load when their headers are tapped.
 * Country flags hide or show each country's rows, the radio buttons change radius or sort order
 * and refilter, and check-ins are posted to a server in the background before the at-match screen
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
import android.graphics.ColorMatrixColorFilter;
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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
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
import java.util.Scanner;

public class NearbyFixturesActivity extends AppCompatActivity
{
    /**
     * The application object holds the state this screen shares with other screens: the day lists,
     * the filtered result list, the search date and location, the selection and the login data.
     * Every method reads or writes it, so it has to be initiated before the screen does anything,
     * which onCreate and onResume check.
     */
    private GroundhopperApplication delegate;

    //Search
    View.OnClickListener showSettings = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Opens the search settings screen; when the user comes back, onResume reads the
            // shared search date, location and radius state again.
            Intent intent = new Intent(NearbyFixturesActivity.this, SearchSettingsActivity.class);
            startActivity(intent);
        }
    };
    private ImageButton settingsButton;
    private ListView fixtureList;
    /**
     * The three radius buttons map to selectedRadius 0, 1 and 2 and to 50, 150 and 300 km; the
     * last two buttons choose between distance and kickoff sorting.
     */
    private RadioButton rb0, rb1, rb2, rbDistance, rbKickoff;

    private TextView headerText, geoText, sortbyText;
    /**
     * Used by afterResume to turn the current location into the address text shown at the top.
     */
    Geocoder geoCoder;

    /**
     * Search radius in kilometres; it is multiplied by 1000 before being compared with ground
     * distances, so those distances are taken as metres.
     */
    private int radius;

    /**
     * Match picked in at-match mode; the check-in dialog and saveMatchToServer read it, so
     * onItemClick must set it before they run.
     */
    private Match selMatch;

    //Map fixtures....
    View.OnClickListener showMapFixtures = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The map button's tag is header@date, with the date as a DB date string; tokens[1] is
            // turned into milliseconds and then a Date, which must equal match.date exactly for a
            // match to go to the map.
            Object tag = v.getTag();
            String dateTag;

            if(tag instanceof String)
                dateTag = (String)tag;
            else
                dateTag = "";

            //Tag format: header@date
            String[] tokens = dateTag.split("@");
            Date date = new Date(delegate.dbStringAsMS(tokens[1]));

            // fixturesInMap is rebuilt on every tap, so the map gets only the one tapped day's
            // fixtures.
            delegate.fixturesInMap.clear();

            if(useBucketFixtures)
            {
                // The search results are the day lists filtered by radius and search settings, so
                // the day lists are not read again here.
                for(Match match : delegate.nearbyFixSearchResults)
                {
                    if(match.date.equals(date))
                        delegate.fixturesInMap.add(match);
                }
            }
            else
            {
                // In search mode every downloaded fixture on the date is taken from
                // searchFixtures, including those outside the radius or marked hideNearby.
                for(Match match : searchFixtures)
                {
                    if(match.date.equals(date))
                        delegate.fixturesInMap.add(match);
                }
            }

            delegate.previousLocString = locString;
            delegate.previousFromDate = delegate.fromFixDate;
            delegate.previousToDate = delegate.toFixDate;

            Intent intent = new Intent(NearbyFixturesActivity.this, FixtureMapActivity.class);
            intent.putExtra("ds", dateTag);

            // The updateMap flag is written with commit, which stores it synchronously, so the
            // value is saved before the map activity is started.
            SharedPreferences.Editor editor = getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("updateMap", "1");
            editor.commit();

            startActivity(intent);
        }
    };

    //Fixture lists
    private ArrayList<ListCell> cells;
    /**
     * Renders cells; every change to cells has to be followed by notifyDataSetChanged on this
     * adapter.
     */
    private MyAdapter mAdapter;

    //Session data
    private ProgressBar pb;

    /**
     * Set to the current time on each onResume and used to tell whether the search date is today.
     */
    private Date today;
    /**
     * True while the list shows today's near matches for check-in instead of the three-day fixture
     * list; taps, row colours, map buttons and the sort buttons all behave differently then.
     */
    private Boolean showAtMatch = false;
    /**
     * Set when the user has changed the date or location, or tapped a radio button; it forces the
     * normal fixture list even when near matches exist.
     */
    private Boolean overrideShowAtMatch = false;

    /**
     * locString holds the search centre as "lat,lng"; the three headers are the titles of the
     * three day rows.
     */
    private String locString = "", d1Header = "", d2Header = "", d3Header = "";
    /**
     * Location used for the address line: the device location, unless a search location has been
     * set.
     */
    private Location loc = null;

    /**
     * Which bucket day (0, 1 or 2) is being downloaded; processNextDay reads it to decide which
     * day list was loaded and which flags to set.
     */
    private int currentlyLoadingDay = 0;

    /**
     * DB date strings of the three listed days, used for download names, header tags and matching
     * fixtures to their day.
     */
    private String sDay0 = "", sDay1 = "", sDay2 = "";
    /**
     * True when the search date is today, so fixtures come from the application's per-day lists;
     * false means they come from searchFixtures.
     */
    private Boolean useBucketFixtures = true;

    /**
     * Loaded flags of the three days in search mode; bucket mode uses the application's day0Loaded
     * to day2Loaded instead.
     */
    private Boolean sday0Loaded = false, sday1Loaded = false, sday2Loaded = false;
    /**
     * Day offset from the search date for the next search-mode download; displayLoadedDayFixtures
     * reads it again to mark which day finished.
     */
    private int currentlyLoadingSearchDay = 0;

    View.OnClickListener showBadge = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Badge image tags hold the badge type as a decimal string, set in getView; a view
            // whose tag is not a String falls back to type 0.
            Object tag = v.getTag();
            int badgeType;

            if(tag instanceof String)
                badgeType = Integer.parseInt((String)tag);
            else
                badgeType = 0;

            //Earned badges open the user's badge list, others the category description
            if(delegate.badgeList.contains(badgeType))
            {
                Intent intent = new Intent(NearbyFixturesActivity.this, UserBadgesActivity.class);
                intent.putExtra("uid", delegate.gUserDBID);
                intent.putExtra("badgeType", badgeType);
                startActivity(intent);
            }
            else
            {
                Badge badge = delegate.getBadgeCategoryForType(badgeType);

                Intent intent = new Intent(NearbyFixturesActivity.this, WikipediaActivity.class);
                intent.putExtra("CR", badge.url);
                startActivity(intent);
            }
        }
    };

    private Boolean sub = true; //Subscriber or trial!
    private Boolean trial = false; //New user on trial.

    /**
     * sortByKickoff picks the comparator used after filtering; processingFixtures blocks list taps
     * and radio changes while a search-mode download runs.
     */
    private Boolean sortByKickoff = false, processingFixtures = false;

    //Country flags
    private LinearLayout flagView;
    private ImageView flag1, flag2, flag3, flag4, flag5, flag6;
    /**
     * flagImages, fixCountries and displayCountryFixtures are parallel by index: the i-th flag
     * shows the i-th country that has fixtures, and the i-th Boolean says whether that country's
     * rows are shown.
     */
    private ArrayList<ImageView> flagImages;
    private ArrayList<Country> fixCountries;
    private ArrayList<Boolean> displayCountryFixtures;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nearbyfixresults);

        // The application context is cast to the application class; a missing or uninitiated
        // application sends the user back through the launch activity with CLEAR_TOP, and this
        // screen finishes without building any views.
        delegate = (GroundhopperApplication)getApplicationContext();

        //Make sure everything is initiated! If not: restart!
        if(delegate == null)
        {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
            return;
        }
        else if(!delegate.initiated)
        {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
            return;
        }

        delegate.out2("NEARBY onCreate!");

        cells = new ArrayList<ListCell>();

        pb = (ProgressBar)findViewById(R.id.pbar);

        settingsButton = (ImageButton) findViewById(R.id.settingsbutton);
        settingsButton.setOnClickListener(showSettings);

        rb0 = (RadioButton)findViewById(R.id.radio_50);
        rb1 = (RadioButton)findViewById(R.id.radio_150);
        rb2 = (RadioButton)findViewById(R.id.radio_300);

        rbDistance = (RadioButton)findViewById(R.id.radio_dist);
        rbKickoff = (RadioButton)findViewById(R.id.radio_ko);

        //Country flags....
        flagView = (LinearLayout)findViewById(R.id.flagView);
        flagImages = new ArrayList<ImageView>();
        flag1 = (ImageView)findViewById(R.id.fixflag1);
        flag2 = (ImageView)findViewById(R.id.fixflag2);
        flag3 = (ImageView)findViewById(R.id.fixflag3);
        flag4 = (ImageView)findViewById(R.id.fixflag4);
        flag5 = (ImageView)findViewById(R.id.fixflag5);
        flag6 = (ImageView)findViewById(R.id.fixflag6);
        flagImages.add(flag1);
        flagImages.add(flag2);
        flagImages.add(flag3);
        flagImages.add(flag4);
        flagImages.add(flag5);
        flagImages.add(flag6);
        // The flag row stays hidden until displayFlags finds fixtures in at least two countries.
        flagView.setVisibility(View.GONE);
        fixCountries = new ArrayList<>();
        displayCountryFixtures = new ArrayList<>();

        // Each flag toggles its own entry in displayCountryFixtures, rebuilds the rows so
        // showCountry hides or shows that country, and redraws the flags so a hidden country
        // appears greyed.
        flag1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(0);
                displayCountryFixtures.set(0, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(1);
                displayCountryFixtures.set(1, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(2);
                displayCountryFixtures.set(2, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag4.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(3);
                displayCountryFixtures.set(3, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag5.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(4);
                displayCountryFixtures.set(4, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        flag6.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Boolean b = displayCountryFixtures.get(5);
                displayCountryFixtures.set(5, !b);

                createCells2();
                mAdapter.notifyDataSetChanged();

                displayFlags();
            }
        });

        geoText = (TextView)findViewById(R.id.geotxt);
        sortbyText = (TextView)findViewById(R.id.tvsortby);

        fixtureList = (ListView) findViewById(R.id.fixlist);
        mAdapter = new MyAdapter();
        fixtureList.setAdapter(mAdapter);
        fixtureList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps are ignored while loadFixturesOnSearchDate has set processingFixtures, so
                // cells don't change under the user mid-download.
                if(processingFixtures)
                    return;

                ListCell cell = (ListCell) cells.get(position);

                // Header taps load a day on demand. Day 0 ("1") loads on its own, "2" loads day 1
                // and "3" loads day 2; other headers do nothing. The loaded and loading checks stop a second
                // download of the same day.
                if(cell.special)
                {
                    if(cell.numValue == "1")
                        return;

                    if(cell.numValue == "2")
                    {
                        if(sday1Loaded == true)
                            return;

                        if(day1IsLoading == true)
                            return;

                        // The loading flag is raised before the download starts, so a second tap
                        // returns at the check above until the day's result clears it.
                        day1IsLoading = true;

                        if(useBucketFixtures)
                        {
                            currentlyLoadingDay = 1;
                            loadNextDay(sDay1);
                        }
                        else
                        {
                            currentlyLoadingSearchDay = 1;

                            loadFixturesOnSearchDate();
                        }
                        return;
                    }

                    if(cell.numValue != "3")
                        return;

                    if(sday2Loaded == true)
                        return;

                    if(day2IsLoading == true)
                        return;

                    day2IsLoading = true;

                    if(useBucketFixtures)
                    {
                        currentlyLoadingDay = 2;
                        loadNextDay(sDay2);
                    }
                    else
                    {
                        currentlyLoadingSearchDay = 2;

                        loadFixturesOnSearchDate();
                    }
                    return;
                }

                // In at-match mode the rows follow nearbyFixSearchResults in order, plus an
                // optional first header from listTodayMatches. When that header exists there is
                // one more cell than fixtures, so the position is shifted: with three matches and
                // a header, a tap on position 2 selects fixture 1.
                if(showAtMatch == true && overrideShowAtMatch == false)
                {
                    int cellcount = cells.size();
                    int fixturecount = delegate.nearbyFixSearchResults.size();

                    if(cellcount > fixturecount)
                        --position;

                    selMatch = (Match)delegate.nearbyFixSearchResults.get(position);

                    // A match whose save is still running can't be saved a second time.
                    if(selMatch.beingRegistered == true)
                        return;

                    // Unregistered matches open the check-in dialog; registered ones go straight
                    // to the at-match screen with the match and its ground selected.
                    if(selMatch.searchMatchAlreadyRegistered == false)
                    {
                        showAtStadiumDialogNew();
                        return;
                    }
                    else if(selMatch.searchMatchAlreadyRegistered == true)
                    {
                        delegate.selectedMatch = selMatch;
                        delegate.selectedCheckinMatch = selMatch;

                        delegate.selectedGround = selMatch.ground;

                        Intent atMatchIntent = new Intent(NearbyFixturesActivity.this, AtMatchActivity.class);
                        startActivity(atMatchIntent);
                    }
                    return;
                }

                // In the fixture list only match rows carry a ground; headers and placeholder rows
                // fall through and do nothing.
                if(cell.ground != null)
                {
                    delegate.selectedGround = ((ListCell)cells.get(position)).ground;
                    delegate.selectedMatch = ((ListCell)cells.get(position)).match;

                    Intent intent = new Intent(NearbyFixturesActivity.this, FutureMatchActivity.class);
                    intent.putExtra("shownearby", false);
                    startActivity(intent);
                }
            }
        });

        geoCoder = new Geocoder(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The spinner and the tap lock are cleared on every resume, before any new download is
        // started below.
        pb.setVisibility(View.INVISIBLE);
        processingFixtures = false;

        if(delegate == null || delegate.initiated == false)
        {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);

            finish();
            return;
        }

        //Set status bar color...
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The night-mode bits of uiMode choose dark or light system bar icons.
        Boolean isDarkMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, NearbyFixturesActivity.this);

        today = new Date();

        // Only the labels change with useMiles; afterResume still sets the radius to 50, 150 or
        // 300 km, which the mile labels approximate.
        if(delegate.useMiles)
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

        if(sortByKickoff)
            rbKickoff.setChecked(true);
        else
            rbDistance.setChecked(true);

        rbDistance.setText((String)getResources().getText(R.string.distance));
        rbKickoff.setText((String)getResources().getText(R.string.kickoff));
        sortbyText.setText((String)getResources().getText(R.string.sortby));

        // A missing search date means today.
        if(delegate.searchDate == null)
            delegate.searchDate = today;

        String d0 = delegate.dateAsDBString(delegate.searchDate);
        String d1 = delegate.dateAsDBString(today);
        Boolean notToday = false;

        // Headers use long dates with weekday, day, month name and year; date1 and date2 are the
        // search date plus one and two days through Calendar, so month and year ends roll over
        // correctly.
        DateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy");
        Date date0 = null, date1 = null, date2 = null;
        Calendar c = Calendar.getInstance();
        c.setTime(delegate.searchDate);

        date0 = c.getTime();

        c.add(Calendar.DAY_OF_YEAR, 1);
        date1 = c.getTime();
        c.add(Calendar.DAY_OF_YEAR, 1);
        date2 = c.getTime();

        // The search date and today are compared as DB date strings, so any time on the same day
        // counts as today. Another day gets full dates in the first two headers and switches to
        // search mode; today gets the localized today and tomorrow labels.
        if(!d0.equalsIgnoreCase(d1))
            notToday = true;

        if(notToday == true)
        {
            d1Header = df.format(date0);
            d2Header = df.format(date1);

            useBucketFixtures = false;
            showAtMatch = false;
        }
        else
        {
            d1Header = (String)getResources().getText(R.string.today);
            d2Header = (String)getResources().getText(R.string.tomorrow);

            useBucketFixtures = true;
        }
        d3Header = df.format(date2);

        sDay0 = delegate.dateAsDBString(date0);
        sDay1 = delegate.dateAsDBString(date1);
        sDay2 = delegate.dateAsDBString(date2);

        if(delegate.searchLocationSet == false)
            loc = delegate.myLocation;
        else
            loc = delegate.searchLocation;

        String substat = delegate.subscriptionStatus;

        // Only the subscribed and grace statuses keep full access; any other status loses the
        // filtered fixture list unless the trial applies below.
        if(!substat.equalsIgnoreCase("subscribed") && !substat.equalsIgnoreCase("grace"))
            sub = false;

        //TRIAL PERIOD....
        d1 = delegate.dateAsDBString(today);

        // A user whose account creation date string equals today's is on trial and gets full
        // access; the trial dialog appears only while trialDialogDisplayed is still false.
        d0 = delegate.dateCreated;
        if(d1.equalsIgnoreCase(d0))
        {
            //Show a one time pop-up message...
            trial = true;
            sub = true; //Full access to all features during trial!

            if(delegate.trialDialogDisplayed == false)
                showTrialDialog();
        }

        overrideShowAtMatch = false;
        if(delegate.searchDateChanged == true || delegate.searchLocationSet == true)
            overrideShowAtMatch = true;

        afterResume();
    }

    /**
     * Main flow after onResume, and again after a failed day 1 or day 2 download: it fills the
     * address line, chooses between the at-match list and the fixture list, sets the radius, and
     * then either filters cached fixtures or starts a download.
     */
    private void afterResume()
    {
        List<Address> addresses = null;
        Address address = null;
        String countryName = null, locality = null, streetname = null;
        String sublocality = null;

        delegate.out2("afterResume()...");

        // Reverse geocoding asks for one address; any failure, including a null loc, is only
        // logged and leaves every address part null.
        try
        {
            addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        }
        catch(Exception e)
        {
            delegate.out2(e.toString());
        }

        if(addresses != null)
        {
            address = addresses.isEmpty() ? null : (Address)addresses.get(0);

            countryName = address != null ? address.getCountryName() : null;
            locality = address != null ? address.getLocality() : null;
            sublocality = address != null ? address.getSubLocality() : null;
            streetname = address != null ? address.getThoroughfare() : null;
        }

        //Build street address...
        String addr = "";

        // The line is built from street, sublocality and locality, each of the first two followed
        // by a comma. With only a sublocality X and locality Y the result is "X, Y"; when none is
        // known the country name is used, and "?" when that is missing too.
        if(streetname != null)
            addr += streetname + ", ";

        if(sublocality != null)
            addr += sublocality + ", ";

        if(locality != null)
            addr += locality;

        if(countryName == null)
            countryName = "";

        //Prefer the street address, fall back to the country
        if(addr.length() != 0)
            countryName = addr;

        if(countryName.length() == 0)
            countryName = "?";

        geoText.setText(countryName);
        delegate.currentAddress = countryName;

        String d1 = delegate.dateAsDBString(delegate.searchDate);
        String d2 = delegate.dateAsDBString(today);

        delegate.out2("d1: "+d1);
        delegate.out2("d2: "+d2);

        // This repeats the today test from onResume, so the mode is right when afterResume is
        // reached after a failed download.
        if(d1.equalsIgnoreCase(d2))
        {
            delegate.out2("Date is today!");
            useBucketFixtures = true;
        }
        else
        {
            delegate.out2("Different search date!");
            useBucketFixtures = false;
            showAtMatch = false;
        }

        // At-match mode needs near matches, no custom location and an unchanged date; it lists
        // those matches and skips the radius filter and all downloads. The selected match's
        // other-user checks are reset so they run again for it.
        if(overrideShowAtMatch == false)
        {
            int count = delegate.nearMatches.size();

            if(count > 0  && delegate.searchLocationSet == false && delegate.searchDateChanged == false)
            {
                showAtMatch = true;

                flagView.setVisibility(View.GONE);

                listTodayMatches();
                if (delegate.selectedMatch != null)
                {
                    delegate.selectedMatch.checkedNumberOfOtherUsers = false;
                    delegate.selectedMatch.checkedOtherUsers = false;
                }
                return;
            }
        }

        // Non-subscribers outside the trial keep the headers and address line but get no filtered
        // fixtures.
        if(sub == false)
            return;

        // selectedRadius -1 means no choice has been made yet and becomes the 50 km option.
        if(delegate.selectedRadius == -1)
        {
            rb0.setChecked(true);
            radius = 50;

            delegate.selectedRadius = 0;
        }

        //Set radius
        if(delegate.selectedRadius == 0)
        {
            rb0.setChecked(true);
            radius = 50;
        }
        else if(delegate.selectedRadius == 1)
        {
            rb1.setChecked(true);
            radius = 150;
        }
        else
        {
            rb2.setChecked(true);
            radius = 300;
        }

        delegate.out2("Radius: "+radius);

        //Create locString from lat,lng
        if(delegate.searchLocationSet == true)
        {
            // Distances are recalculated from the search location, or below from the device
            // location, before anything is filtered.
            delegate.calculateGroundDistancesAtSearchLocation();

            locString = "" + delegate.searchLocation.getLatitude() + "," + delegate.searchLocation.getLongitude();
        }
        else
        {
            // Without a device location the rows are rebuilt from the current results without
            // filtering, and the address line says the location is unknown.
            if(delegate.myLocation == null)
            {
                createCells2();
                mAdapter.notifyDataSetChanged();

                geoText.setText((String)getResources().getText(R.string.unknownloc));
                return;
            }

            delegate.calculateGroundDistances("nearbyFixtures");
            locString = "" + delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude();
        }

        // Loading flags are reset here, so the rows built next show no spinners until a download
        // is started.
        day0IsLoading = false;
        day1IsLoading = false;
        day2IsLoading = false;

        // Bucket mode filters the application's day lists at once and downloads day 0 only if it
        // hasn't been loaded yet.
        if(useBucketFixtures == true)
        {
            //Filter buckets....
            filterBucketFixtures();

            createCells2();
            mAdapter.notifyDataSetChanged();

            if(delegate.day0Loaded == false)
                loadNextDayMatches();
        }
        else
        {
            //Get new date...and load...
            if(delegate.searchDateChanged == true)
            {
                // A changed date clears the previous search, sets the range to the search date
                // through plus two days, resets the three loaded flags and downloads day 0. An
                // unchanged date refilters the fixtures already held in searchFixtures.
                delegate.out2("Search date has changed!");

                Calendar cal = Calendar.getInstance();
                cal.setTime(delegate.searchDate);

                delegate.fromFixDate = cal.getTime();

                cal.add(Calendar.DAY_OF_YEAR, 2); //Add two days
                delegate.toFixDate = cal.getTime();

                delegate.deleteNearbyFixtures();

                searchFixtures.clear();

                createCells2();
                mAdapter.notifyDataSetChanged();

                currentlyLoadingSearchDay = 0;
                sday0Loaded = false;
                sday1Loaded = false;
                sday2Loaded = false;

                loadFixturesOnSearchDate();
            }
            else
            {
                filterSearchDayFixtures();

                createCells2();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The radio buttons stay disabled while a day downloads; the processing and display methods
     * enable them again.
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
     * Decides whether a fixture passes the search settings; a fixture without a ground always
     * fails. Visited grounds are dropped when only unvisited ones are wanted. With minLeagueLevel
     * below 11 the ground must belong to a league whose level number is no higher than it and
     * whose gender fits, unless the home side is a national team; at 11 or more the league check
     * is skipped. Example: minLeagueLevel 3 and a ground only in a level-5 league hides the
     * fixture.
     */
    private Boolean applysearchParams(Match fix)
    {
        Ground g = fix.ground;
        Boolean showG = true, showL = true, showFix = false;

        if(g == null)
            return  showFix;

        if(delegate.showUnvisitedGrounds == true && g.visited != 0)
            showG = false;

        //On filter level: check whether competition is accepted.
        showL = false;

        if(delegate.minLeagueLevel < 11)
        {
            for(League lg : delegate.leagues.values())
            {
                if(lg.level <= delegate.minLeagueLevel && lg.groundIDs.contains(g.dbID))
                {
                    // Leagues of the other gender don't count, so with only-men selected a women's
                    // league containing the ground does not make it pass.
                    if(delegate.selectedGender == delegate.kOnlyMen && lg.women == true)
                        continue;

                    if(delegate.selectedGender == delegate.kOnlyWomen && lg.women == false)
                        continue;

                    showL = true;
                    break;
                }
            }

            if(showL == false && fix.homeTeam.nationalTeam == true)
                showL = true;

            if(showG == true && showL == true)
                showFix = true;
        }
        else
            showFix = showG;

        //Gender:
        Boolean womFixture = delegate.isWomenFixture(fix);

        // The fixture's own gender is checked last and overrides the league result either way.
        if(womFixture == true && delegate.selectedGender == delegate.kOnlyMen)
            showFix = false;
        else if(womFixture == false && delegate.selectedGender == delegate.kOnlyWomen)
            showFix = false;

        return showFix;
    }

    /**
     * Rebuilds nearbyFixSearchResults from the three day lists, keeping fixtures strictly inside
     * the radius that pass applysearchParams, then sorts them and rebuilds the flag lists.
     * Example: radius 50 gives searchRadius 50000, so a ground 49999 away is kept and one exactly
     * 50000 away is not.
     */
    private void filterBucketFixtures()
    {
        Match fix;

        int searchRadius = radius*1000;
        // The shared result list is cleared first, so results from an earlier radius or day never
        // mix with the new ones.
        delegate.deleteNearbyFixtures();

        // Distances must be current for the chosen centre before the radius test below reads them.
        if(delegate.searchLocationSet == true)
            delegate.calculateGroundDistancesAtSearchLocation();
        else
            delegate.calculateGroundDistances("NearbyFixtures filterBucketFixtures");

        //Day0
        for(int x = 0; x < delegate.day0Matches.size(); x++)
        {
            fix = delegate.day0Matches.get(x);

            if(!(fix.ground.distance < searchRadius))
                continue;

            Boolean canShow = applysearchParams(fix);

            if(canShow == false)
                continue;

           delegate.addNearbyFixture(fix);
        }

        //Day1
        for(int x = 0; x < delegate.day1Matches.size(); x++)
        {
            fix = delegate.day1Matches.get(x);

            if(!(fix.ground.distance < searchRadius))
                continue;

            Boolean canShow = applysearchParams(fix);

            if(canShow == false)
                continue;

            delegate.addNearbyFixture(fix);
        }

        //Day2
        for(int x = 0; x < delegate.day2Matches.size(); x++)
        {
            fix = delegate.day2Matches.get(x);

            if(!(fix.ground.distance < searchRadius))
                continue;

            Boolean canShow = applysearchParams(fix);

            if(canShow == false)
                continue;

            delegate.addNearbyFixture(fix);
        }

        //Finally: sort according to chosen order!
        if(sortByKickoff == true)
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesKickoff());
        else
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesDistance());

        //Extract a list of countries with fixtures...
        fixCountries.clear();
        // Countries are collected in order of first appearance in the sorted results, and each
        // starts visible, so flag toggles reset whenever results are refiltered.
        displayCountryFixtures.clear();

        for(Match fo : delegate.nearbyFixSearchResults)
        {
            Country cc = fo.ground.pCountry;
            if(!fixCountries.contains(cc))
            {
                fixCountries.add(cc);
                displayCountryFixtures.add(true);
            }
        }
        displayFlags();
    }

    /**
     * Same filter for search mode over searchFixtures. Fixtures that were parsed with hideNearby
     * set are still added here; createCells2 leaves them out of the rows.
     */
    private void filterSearchDayFixtures()
    {
        Match fix;

        int searchRadius = radius*1000;
        delegate.deleteNearbyFixtures();

        if(delegate.searchLocationSet == true)
            delegate.calculateGroundDistancesAtSearchLocation();
        else
            delegate.calculateGroundDistances("NearbyFixtures filterBucketFixtures");

        for(int x = 0; x < searchFixtures.size(); x++)
        {
            fix = (Match)searchFixtures.get(x);
            if(!(fix.ground.distance < searchRadius))
                continue;

            Boolean canShow = applysearchParams(fix);

            if(canShow == false)
                continue;

            delegate.addNearbyFixture(fix);
        }

        //Finally: sort according to chosen order!
        if(sortByKickoff == true)
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesKickoff());
        else
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesDistance());

        //Extract a list of countries with fixtures...
        fixCountries.clear();
        displayCountryFixtures.clear();

        for(Match fo : delegate.nearbyFixSearchResults)
        {
            Country cc = fo.ground.pCountry;
            if(!fixCountries.contains(cc))
            {
                fixCountries.add(cc);
                displayCountryFixtures.add(true);
            }
        }
        displayFlags();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
    }

    /**
     * Tells whether any filtered result falls on the given DB date string; hideNearby and the
     * country toggles are not taken into account.
     */
    private Boolean fixturesOnDate(String targetDate)
    {
        Match match;
        Boolean foundFixture = false;

        //Iterate over nearbyFixSearchResults...
        for(int x = 0; x < delegate.nearbyFixSearchResults.size(); x++)
        {
            match = delegate.nearbyFixSearchResults.get(x);

            String date = delegate.dateAsDBString(match.date);

            if(date.equalsIgnoreCase(targetDate))
            {
                foundFixture = true;
                break;
            }
        }
        return foundFixture;
    }

    /**
     * Builds one match row: the competition name, or the home club's league name when the
     * competition is empty, as main text; the two teams as secondary text; the ground name with
     * its distance as numValue; and the kickoff as third text.
     */
    private ListCell formatMatchCell(Match f)
    {
        String distString;

        ListCell cell = new ListCell();
        cell.special = false;

        if(f.competition.length() > 0)
        {
            cell.mainText = f.competition;
        }
        else
        {
            delegate.out2(f.getActText(""));
            cell.mainText = f.homeTeam.pLeague.name;
        }

        if(f.unknown == true)
            delegate.out2("UNKNOWN FIXTURE CAUSING CRASH: "+f.fixtureID);

        cell.secondaryText = f.homeTeam.name + " - " + f.awayTeam.name;

        Ground tmpGround = f.ground;
        // The distance is rounded to tenths and then integer-divided by 10, leaving whole units.
        // Example: 12345 m gives 123.45, rounded to 123, divided to 12 km; in miles 123.45/1.6 is
        // 77.16, rounded to 77, giving 7 miles.
        long d = (Math.round(tmpGround.distance/1000.0 * 10))/10;

        if(delegate.useMiles == false)
        {
            distString = tmpGround.name+" ("+d+" km)";
        }
        else
        {
            d = Math.round(tmpGround.distance/1000.0*10/1.6)/10;

            {
                distString = tmpGround.name+" ("+d+" miles)";

                // Only a distance of exactly 1 gets the singular unit.
                if(d == 1)
                    distString = tmpGround.name+" ("+d+" mile)";
            }
        }
        cell.numValue = distString;
        cell.thirdText = (String)getResources().getText(R.string.kickoff)+": "+f.kickoff;

        cell.ground = tmpGround;
        cell.club = f.homeTeam;

        cell.match = f;

        return cell;
    }

    /**
     * Rebuilds cells for the three days in order. Each day gets a header (special, numValue "1" to
     * "3", and sDate for its map and badges), then its matches or a single placeholder: a spinner
     * row while the day loads, a no-fixtures row once it has loaded, and nothing before that.
     * Matches come from nearbyFixSearchResults by DB date string, skipping hideNearby ones and
     * countries switched off.
     */
    private void createCells2()
    {
        Boolean day0Loaded = false, day1Loaded = false, day2Loaded = false;
        Boolean foundOnDay0 = false, foundOnDay1 = false, foundOnDay2 = false;

        fixtureList.setVisibility(View.VISIBLE);

        cells.clear();

        ListCell cell = new ListCell();
        cell.special = true;
        cell.visual = true;

        cell.numValue = "1";

        cell.mainText = d1Header;
        cell.sDate = sDay0;

        // Day 0's map button is hidden while day 1 is loading.
        if(day1IsLoading == true)
            cell.visual = false;

        cells.add(cell);

        if(useBucketFixtures == true)
            day0Loaded = delegate.day0Loaded;
        else
            day0Loaded = sday0Loaded;

        // The placeholder choice uses fixturesOnDate, so a day whose fixtures are all hidden by
        // hideNearby or the flags shows its header with no row below.
        foundOnDay0 = fixturesOnDate(sDay0);

        if(foundOnDay0 == false)
        {
            ListCell emptyCell = new ListCell();
            emptyCell.special = false;
            emptyCell.match = null;
            emptyCell.closed = false;

            if(day0IsLoading == true)
            {
                emptyCell.closed = true;
                cells.add(emptyCell);
            }
            else if(day0Loaded == true)
                cells.add(emptyCell);
        }
        else
        {
            for(Match match :delegate.nearbyFixSearchResults)
            {
                if(!delegate.dateAsDBString(match.date).equalsIgnoreCase(sDay0))
                    continue;

                if(match.hideNearby == true)
                    continue;

                if(!showCountry(match))
                    continue;

                cells.add(formatMatchCell(match));
            }
        }


        cell = new ListCell();
        cell.special = true;
        cell.mainText = d2Header;
        cell.sDate = sDay1;
        cell.visual = true;

        cell.numValue = "2";

        if(useBucketFixtures == true)
            day1Loaded = delegate.day1Loaded;
        else
            day1Loaded = sday1Loaded;

        // Days 1 and 2 keep their map button hidden until they have been loaded.
        if(day1Loaded == false)
            cell.visual = false;

        cells.add(cell);

        foundOnDay1 = fixturesOnDate(sDay1);

        if(foundOnDay1 == false)
        {
            ListCell emptyCell = new ListCell();
            emptyCell.special = false;
            emptyCell.match = null;
            emptyCell.closed = false;

            if(day1IsLoading == true)
            {
                emptyCell.closed = true;
                cells.add(emptyCell);
            }
            else if(day1Loaded == true)
                cells.add(emptyCell);
        }
        else
        {
            for(Match match : delegate.nearbyFixSearchResults)
            {
                if(!delegate.dateAsDBString(match.date).equalsIgnoreCase(sDay1))
                    continue;

                if(match.hideNearby == true)
                    continue;

                if(!showCountry(match))
                    continue;

                cells.add(formatMatchCell(match));
            }
        }

        cell = new ListCell();
        cell.special = true;
        cell.mainText = d3Header;
        cell.sDate = sDay2;
        cell.visual = true;

        cell.numValue = "3";

        if(useBucketFixtures == true)
            day2Loaded = delegate.day2Loaded;
        else
            day2Loaded = sday2Loaded;

        if(day2Loaded == false)
            cell.visual = false;

        cells.add(cell);

        foundOnDay2 = fixturesOnDate(sDay2);

        if(foundOnDay2 == false)
        {
            ListCell emptyCell = new ListCell();
            emptyCell.special = false;
            emptyCell.match = null;
            emptyCell.closed = false;

            if(day2IsLoading == true)
            {
                emptyCell.closed = true;
                cells.add(emptyCell);
            }
            else if(day2Loaded == true)
                cells.add(emptyCell);
        }
        else
        {
            for(Match match : delegate.nearbyFixSearchResults)
            {
                if(!delegate.dateAsDBString(match.date).equalsIgnoreCase(sDay2))
                    continue;

                if(match.hideNearby == true)
                    continue;

                if(!showCountry(match))
                    continue;

                cells.add(formatMatchCell(match));
            }
        }
    }

    /**
     * Fills the at-match list: copies the near matches into nearbyFixSearchResults without
     * filtering or sorting, marks the ones the user has already registered, and adds one row per
     * match in the same order, so a row index maps straight to a result index apart from the
     * optional header.
     */
    void listTodayMatches()
    {
        cells.clear();

        delegate.deleteNearbyFixtures();

        for(Match match : delegate.nearMatches)
        {
            delegate.addNearbyFixture(match);
        }

        if(delegate.nearbyFixSearchResults.isEmpty())
        {
            mAdapter.notifyDataSetChanged();
            return;
        }

        Boolean allmatchesChecked = true;
        for(Match match: delegate.nearbyFixSearchResults)
        {
            // A non-empty token from getMatchToken marks the match as registered and is kept as
            // its visit id.
            String TS = delegate.getMatchToken(match);

            if(TS.length() > 0)
            {
                match.searchMatchAlreadyRegistered = true;
                match.matchVisitDBID = TS;
            }
        }

        // allmatchesChecked ends true only if every match is registered, and stays false once any
        // match is not; the header asking the user to add a match appears only in that case.
        for(Match match : delegate.nearbyFixSearchResults)
        {
            if(allmatchesChecked == true && match.searchMatchAlreadyRegistered == true)
                allmatchesChecked = true;
            else
                allmatchesChecked = false;
        }

        if(allmatchesChecked == false)
        {
            ListCell cell = new ListCell();
            cell.special = true;
            cell.mainText = (String)getResources().getText(R.string.addmatch);
            cell.mainText += ":";

            cells.add(cell);
        }

        for(Match fix : delegate.nearbyFixSearchResults)
        {
            String distString;

            ListCell cell = new ListCell();
            cell.special = false;

            if(fix.competition.length() > 0)
            {
                cell.mainText = fix.competition;
            }
            else
            {
                cell.mainText = fix.homeTeam.pLeague.name;
            }

            cell.secondaryText = fix.homeTeam.name + " - " + fix.awayTeam.name;

            distString = "";

            Ground tmpGround = fix.ground;

            // Same whole-unit distance rounding as in formatMatchCell.
            long d = (Math.round(tmpGround.distance/1000.0*10))/10;

            if(delegate.useMiles == false)
            {
                distString = tmpGround.name+" ("+d+" km)";
            }
            else
            {
                d = Math.round(tmpGround.distance/1000.0*10/1.6)/10;

                {
                    distString = tmpGround.name+" ("+d+" miles)";

                    if(d == 1)
                        distString = tmpGround.name+" ("+d+" mile)";
                }
            }

            cell.numValue = distString;
            cell.thirdText = (String)getResources().getText(R.string.kickoff)+": "+fix.kickoff;

            cell.ground = tmpGround;
            cell.club = fix.homeTeam;

            cell.ground = fix.homeTeam.pGround;
            cell.match = fix;

            cells.add(cell);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Explains the premium features; OK opens the subscription screen and Cancel only closes the
     * dialog.
     */
    private void showPremiumDialog()
    {
        String msg = "";

        msg += "\n" + (String)getResources().getText(R.string.promsg1);
        msg += "\n\n" + (String)getResources().getText(R.string.promsg3);

        msg += "\n\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(msg)
                .setTitle("Matchday Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        gotoPremium();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // The message view is styled after show(), once the dialog has built its views.
        TextView tv = (TextView)alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1, 1, 1, 1);
        tv.setTextSize(16);
    }

    private void gotoPremium()
    {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Handles all five radio buttons. Taps are ignored during a search-mode download, and
     * non-subscribers get the premium dialog instead. A radius button sets radius and, when
     * checked, selectedRadius; a sort button does nothing in at-match mode. Results are refiltered
     * only when the radius index or sort order really changed, so tapping the chosen 150 km button
     * again changes nothing except setting overrideShowAtMatch.
     */
    public void onRadioButtonClicked(View view)
    {
        if(processingFixtures == true)
            return;

        if(sub == false)
        {
            showPremiumDialog();
            return;
        }

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        
        int oldRadius = delegate.selectedRadius;

        overrideShowAtMatch = true;
        
        Boolean oldSortByKickoff = sortByKickoff;

        // Check which radio button was clicked
        switch(view.getId())
        {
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
            case R.id.radio_dist:
                if(showAtMatch == true)
                    return;

                if (checked)
                    sortByKickoff = false;

                break;
            case R.id.radio_ko:
                if(showAtMatch == true)
                    return;

                if (checked)
                    sortByKickoff = true;

                break;
        }
        
        // A real change leaves at-match mode and refilters from the current centre; with no search
        // location and no device location it reports the unknown location and stops.
        if(oldRadius != delegate.selectedRadius || oldSortByKickoff != sortByKickoff)
        {
            showAtMatch = false;
        
            if(delegate.searchLocationSet == true)
            {
                delegate.calculateGroundDistancesAtSearchLocation();
                locString = "" + delegate.searchLocation.getLatitude() + "," + delegate.searchLocation.getLongitude();
            }
            else
            {
                if(delegate.myLocation == null)
                {
                    showMsgError((String)getResources().getText(R.string.unknownloc));
                    geoText.setText((String)getResources().getText(R.string.unknownloc));

                    return;
                }

                delegate.calculateGroundDistances("NearbyFixtures radioButton clicked");
                locString = "" + delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude();
            }

            // As in afterResume, bucket mode downloads day 0 if needed, while search mode only
            // refilters what has been downloaded.
            if(useBucketFixtures == true)
            {
                filterBucketFixtures();
                createCells2();
                mAdapter.notifyDataSetChanged();

                if(delegate.day0Loaded == false)
                    loadNextDayMatches();
            }
            else
            {
                filterSearchDayFixtures();
                createCells2();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showMsg(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    /**
     * Shows msg as the title of a dark dialog and dismisses it after 2000 ms through a Handler on
     * the calling thread's looper.
     */
    private void showMsgError(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();

        dialog.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    private void showOptions()
    {
        String msg = "";

        msg = "\n"+ selMatch.homeTeam.name;
        msg += " - ";
        msg += selMatch.awayTeam.name + "\n\n";

        msg += (String)getResources().getText(R.string.resultlater);

        String title = (String)getResources().getText(R.string.addvisit)+"?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(msg)
                .setTitle(title)
                .setIcon(R.drawable.mygroundsround)
                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        saveMatchToServer();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();

        TextView tv = (TextView)alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1, 1, 1, 1);
        tv.setTextSize(16);
    }

    /**
     * Builds the check-in dialog for selMatch from the checkin2 layout with the ground name and
     * both teams' names and logos. Yes starts saveMatchToServer and No only closes the dialog.
     */
    private void showAtStadiumDialogNew()
    {
        String msg = "\n" + selMatch.homeTeam.name + " - " + selMatch.awayTeam.name + "\n" + selMatch.ground.name + "\n\n" + (String) getResources().getText(R.string.resultlater);
        String title  = (String)getResources().getText(R.string.checkin) + "?";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.checkin2, null);

        Ground ground = selMatch.ground;
        String gID = ground.dbID;

        // Long ground names get smaller text: over 30 characters 14, over 25 16, over 20 18,
        // otherwise the layout's size; a 27-character name, for example, gets 16.
        TextView tv = (TextView)view.findViewById(R.id.groundname);

        //Adjust TextSize
        if (ground.name.length() > 30)
        {
            tv.setTextSize(14);
        }
        else if (ground.name.length() > 25)
        {
            tv.setTextSize(16);
        }
        else if (ground.name.length() > 20)
        {
            tv.setTextSize(18);
        }
        tv.setText(ground.name);

        //Bring header in front of the logos
        LinearLayout header = (LinearLayout)view.findViewById(R.id.checkinheader);
        header.setAlpha(0.85f);
        header.bringToFront();

        LinearLayout llMatchInfo = (LinearLayout)view.findViewById(R.id.llmatchinfo);
        llMatchInfo.setAlpha(0.85f);

        String url;

        ImageView clubHLogo = (ImageView)view.findViewById(R.id.clublogoht);
        ImageView clubALogo = (ImageView)view.findViewById(R.id.clublogoat);

        //Set team names and logos
        TextView textView = (TextView)view.findViewById(R.id.tvHometeam);
        Club hometeam = selMatch.homeTeam;
        textView.setText(hometeam.name);

        // National teams use a bundled flag drawable named "c" plus the country's DB id, found by
        // reflection on R.drawable; if no such field exists nIDInt stays -1 and the logo view is
        // left unchanged. Clubs load their logo by DB id through Glide with a default placeholder.
        if(hometeam.nationalTeam == true)
        {
            int k = hometeam.nk;
            String cDBID = "c" + delegate.getNKCountry(k).dbID;

            int nIDInt = -1;
            try
            {
                Class res = R.drawable.class;
                Field field = res.getField(cDBID);
                nIDInt = field.getInt(null);
            }
            catch (Exception e)
            {
            }

            if(nIDInt > -1)
                clubHLogo.setImageResource(nIDInt);
        }
        else
        {
            url = "https://images.example/" + hometeam.dbID + ".png";
            Glide.with(getApplicationContext()).load(url).placeholder(R.drawable.defaultclublogo).into(clubHLogo);
        }

        textView = (TextView)view.findViewById(R.id.tvAwayteam);
        Club awayteam = selMatch.awayTeam;

        textView.setText(awayteam.name);

        if(awayteam.nationalTeam == true)
        {
            int k = awayteam.nk;

            String cDBID = "c" + delegate.getNKCountry(k).dbID;

            int nIDInt = -1;
            try
            {
                Class res = R.drawable.class;
                Field field = res.getField(cDBID);
                nIDInt = field.getInt(null);
            }
            catch (Exception e)
            {
            }

            if(nIDInt > -1)
                clubALogo.setImageResource(nIDInt);
        }
        else
        {
            url = "https://images.example/" + awayteam.dbID+".png";
            Glide.with(getApplicationContext()).load(url).placeholder(R.drawable.defaultclublogo).into(clubALogo);
        }

        builder.setView(view);
        builder.setTitle(title)
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        saveMatchToServer();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts the check-in upload for selMatch. beingRegistered is set before the task starts, so
     * repeated taps and dialog presses return early; only a failed reply clears it again in
     * processSaveMatchResponse.
     */
    private void saveMatchToServer()
    {
        if(selMatch.beingRegistered == true)
            return;

        pb.setVisibility(View.VISIBLE);

        selMatch.beingRegistered = true;

        String homeTID = selMatch.homeTeam.dbID;
        String homeTName = "";

        String awayTID = selMatch.awayTeam.dbID;
        String awayTName = "";

        //National teams are sent as "id|name" with team id 0
        if(selMatch.homeTeam.nationalTeam)
        {
            homeTName = selMatch.homeTeam.dbID+"|"+selMatch.homeTeam.name;
            homeTID = "0";
        }

        if(selMatch.awayTeam.nationalTeam)
        {
            awayTName = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
            awayTID = "0";
        }

        //Stadium mode
        String stadiumMode = "0";
        if (delegate.stadiumMode)
            stadiumMode = "1";

        // The arguments are positional and doInBackground reads them by index (0 user id, 1
        // session, 2 ground, 3 to 6 team ids and names, 7 date, 8 and 9 scores, 10 attendance, 11
        // competition, 15 fixture id, 16 stadium mode), so the order here and there must stay the
        // same.
        new SaveMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, selMatch.ground.dbID, homeTID, homeTName, awayTID, awayTName, delegate.dateAsDBString(selMatch.date), Integer.toString(selMatch.homeScore), Integer.toString(selMatch.awayScore), selMatch.attendance, selMatch.competition, "0", selMatch.matchDBID, selMatch.matchVisitDBID, selMatch.fixtureID, stadiumMode);
    }

    /**
     * Posts the check-in as a URL-encoded form and returns the server's reply text, or "error" on
     * any exception.
     */
    private class SaveMatchTask extends AsyncTask<String,Void,String>
    {
        // The match this save is for: selMatch moves on when the user taps another row meanwhile.
        private final Match match = selMatch;

        public SaveMatchTask()
        {

        }

        @Override
        protected String doInBackground(String... params)
        {
            String content = "";
            try
            {
                String postURL = "https://api.example/addmatchvisit";
                URL url = new URL(postURL);

                // A LinkedHashMap keeps the fields in insertion order in the body; each team name
                // field follows its id field, and the competition is sent under notes.
                Map<String,Object> pDATA = new LinkedHashMap<String,Object>();

                pDATA.put("gUserDBID", params[0]);
                pDATA.put("gSID", params[1]);
                pDATA.put("groundID", params[2]);
                pDATA.put("homeTeamID", params[3]);

                if(params[3] == "0")
                    pDATA.put("homeTeamName", params[4]);

                pDATA.put("awayTeamID", params[5]);

                if(params[5] == "0")
                    pDATA.put("awayTeamName", params[6]);

                pDATA.put("matchDate", params[7]);
                pDATA.put("homeScore", params[8]);
                pDATA.put("awayScore", params[9]);
                pDATA.put("attendance", params[10]);
                pDATA.put("notes", params[11]);
                pDATA.put("prov", "2");

                pDATA.put("badgestats", "1");
                pDATA.put("fixtureID", params[15]);
                pDATA.put("stadiummode", params[16]);

                StringBuilder bodyBuilder = new StringBuilder();
                Iterator iterator = pDATA.entrySet().iterator();

                // constructs the POST body using the parameters
                while (iterator.hasNext())
                {
                    Map.Entry<String,String> param = (Map.Entry)iterator.next();
                    // Each key and value is URL-encoded as UTF-8, and & is added only between
                    // pairs, giving a body such as a=1&b=2.
                    bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));

                    if(iterator.hasNext())
                    {
                        bodyBuilder.append('&');
                    }
                }
                String body = bodyBuilder.toString();

                //Send the request
                byte[] bytes = body.getBytes("UTF-8");

                // Open a connection.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                conn.setConnectTimeout(60000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(bytes);

                // The reply is read one character at a time until the reader returns -1, then
                // returned whole.
                InputStream in = new BufferedInputStream(conn.getInputStream());
                Reader r = new InputStreamReader(in,"UTF-8");
                StringBuilder buf = new StringBuilder();
                while (true)
                {
                    int ch = r.read();
                    if (ch < 0)
                        break; // EOF
                    buf.append((char) ch);
                }
                content = buf.toString();
            }
            catch (Exception e)
            {
                return "error";
            }

            return content;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A result arriving while the screen is closing is dropped; the saved match comes from
            // the task, not from selMatch, which may have changed.
            if(isFinishing() || isDestroyed())
            {
                //Activity is closing
                return;
            }
            processSaveMatchResponse(result, match);
        }
    }

    /**
     * Any reply containing "error" is a failure: the match can be saved again and an error message
     * shows. Otherwise the club visit counts are updated with exceptions ignored, the application
     * records the saved visit, the at-match list is rebuilt, the match becomes the selected and
     * check-in match, matchesNeedRefresh is set, dontUseLocalGVFile is called, and the at-match
     * screen opens.
     */
    private void processSaveMatchResponse(String response, Match selMatch)
    {
        pb.setVisibility(View.INVISIBLE);

        if(response.indexOf("error") != -1)
        {
            selMatch.beingRegistered = false;
            showMsgError((String)getResources().getText(R.string.couldnotstorematch));
            return;
        }

        try
        {
            Club homeTeam = selMatch.homeTeam;
            Club awayTeam = selMatch.awayTeam;

            delegate.updateClubVisitsMatchCheckin(homeTeam, awayTeam, true);
        }
        catch(Exception e)
        {

        }

        delegate.processSavedAtMatch(selMatch, response);

        listTodayMatches();

        delegate.selectedMatch = selMatch;
        delegate.selectedCheckinMatch = selMatch;
        delegate.selectedGround = selMatch.ground;

        delegate.matchesNeedRefresh = true;
        selMatch.searchMatchAlreadyRegistered = true;

        delegate.dontUseLocalGVFile();

        Intent atMatchIntent = new Intent(NearbyFixturesActivity.this, AtMatchActivity.class);
        startActivity(atMatchIntent);
    }

    /**
     * Starts the bucket download of day 0. sDay0 comes from the clock, while sDay1 and sDay2 are
     * the search date plus one and two days; in bucket mode the search date is today, so the three
     * are consecutive.
     */
    private void loadNextDayMatches()
    {
        Calendar c = Calendar.getInstance();
        Date date0 = c.getTime();

        sDay0 = delegate.dateAsDBString(date0);

        c.setTime(delegate.searchDate);

        c.add(Calendar.DAY_OF_YEAR, 1);
        Date date1 = c.getTime();

        sDay1 = delegate.dateAsDBString(date1);

        c.add(Calendar.DAY_OF_YEAR, 1);
        Date date2 = c.getTime();

        sDay2 = delegate.dateAsDBString(date2);

        delegate.out2("Loading fixtures on: "+sDay0);

        currentlyLoadingDay = 0;
        loadNextDay(sDay0);
    }

    /**
     * Marks exactly one day as loading from currentlyLoadingDay, redraws so that day shows a
     * spinner row, and starts the download; the radio buttons stay disabled until the result is
     * handled.
     */
    private void loadNextDay(String nextDay)
    {
        disableRadioButtons();

        if(currentlyLoadingDay == 0)
        {
            day0IsLoading = true;
            day1IsLoading = false;
            day2IsLoading = false;
        }
        else if(currentlyLoadingDay == 1)
        {
            day0IsLoading = false;
            day1IsLoading = true;
            day2IsLoading = false;

        }
        else if(currentlyLoadingDay == 2)
        {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = true;
        }
        createCells2();
        mAdapter.notifyDataSetChanged();

        new LoadNextDayTask().execute(nextDay);
    }

    /**
     * Downloads one bucket day's fixture file as a single string.
     */
    private class LoadNextDayTask extends AsyncTask<String,Void,String>
    {
        /**
         * Captured when the task is created on the UI thread, since a header tap can change
         * currentlyLoadingDay before this download ends; onPostExecute puts it back so
         * processNextDay handles the right day.
         */
        private int day = currentlyLoadingDay;

        @Override
        protected String doInBackground(String... params)
        {
            String content = "", date = params[0];

            try
            {
                URL url = new URL("https://files.example/fxclbticket"+date+".data");

                // The \A delimiter makes next() return the whole stream as one token; an empty
                // file throws and is reported as "error", the same as a network failure.
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
                content = s.next();
            }
            catch (Exception e)
            {
                return "error";
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result)
        {
            currentlyLoadingDay = day;
            processNextDay(result);
        }
    }

    //Separate parse logic from download/display
    private void processNextDay(String nextDay)
    {
        // Handles a finished bucket download on the UI thread and does nothing once the activity
        // is finishing or destroyed. Any content containing the text error counts as a failed
        // download.
        if(isFinishing() || isDestroyed())
        {
            //Activity is closing
            return;
        }

        // On failure the loaded flag stays false. For day 0 only the spinner is cleared, so the
        // download starts again on the next resume or radio change; other days go to afterResume.
        if(nextDay.contains("error"))
        {
            enableRadioButtons();

            if(currentlyLoadingDay == 0)
            {
                day0IsLoading = false;
                createCells2();
                mAdapter.notifyDataSetChanged();
                return;
            }

            afterResume();
            return;
        }

        String d="";

        // The day's loaded flag is set before parsing starts, so a header tap during the parse
        // doesn't download the same day again.
        switch(currentlyLoadingDay)
        {
            case 0:
                d = sDay0;
                delegate.day0Loaded = true;
                day0IsLoading = false;

                break;
            case 1:
                d = sDay1;
                delegate.day1Loaded = true;
                day1IsLoading = false;

                break;
            case 2:
                d = sDay2;
                delegate.day2Loaded = true;
                day2IsLoading = false;

                break;
        }

        //Move parsing to background...
        String loadingDay = "" + currentlyLoadingDay;
        // Parsing runs off the UI thread; the date, raw text and day index are passed as strings
        // and the index is parsed back into an int.
        new ParseBackground().execute(d, nextDay, loadingDay);
    }

    //AUX class:
    private class ParseBackground extends AsyncTask<String,Void,String>
    {
        String response = "";

        /**
         * Hands the raw day file to parseBucketFixtures for its day index; onPostExecute then
         * refilters and redraws on the UI thread.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String date = params[0];
            String fixtures = params[1];

            int dayIndex = Integer.parseInt(params[2]);

            delegate.parseBucketFixtures(date, fixtures, dayIndex);
            response = "OK";

            return response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            //Update UI
            displayNextDayFixtures();
        }
    }

    /**
     * Refilters all three day lists with the new day included, rebuilds the rows and enables the
     * radio buttons again.
     */
    private void displayNextDayFixtures()
    {
        if(isFinishing() || isDestroyed())
        {
            //Activity is closing
            return;
        }

        filterBucketFixtures();

        createCells2();
        mAdapter.notifyDataSetChanged();

        enableRadioButtons();
    }

    /**
     * Fixtures downloaded in search mode for the days loaded so far, kept unique by fixture id;
     * only a changed search date clears it.
     */
    private ArrayList<Match> searchFixtures = new ArrayList<>();

    /**
     * Per-day loading flags shared by both modes: createCells2 shows a spinner row for a day whose
     * flag is set, and header taps check them to avoid starting the same download twice.
     */
    private Boolean day0IsLoading = false, day1IsLoading = false, day2IsLoading = false;

    /**
     * Starts the search-mode download of the search date plus currentlyLoadingSearchDay days
     * through Calendar, so an offset of 2 from the last day of a month gives the second day of the
     * next. Loading day 0 also hides the flag row until new results rebuild it.
     */
    private void loadFixturesOnSearchDate()
    {
        processingFixtures = true; //Prevent onItemClick during download.

        disableRadioButtons();

        int day = currentlyLoadingSearchDay;

        Calendar c = Calendar.getInstance();
        c.setTime(delegate.searchDate);

        c.add(Calendar.DAY_OF_YEAR, day);
        Date date = c.getTime();

        String dateString = delegate.dateAsDBString(date);

        if(currentlyLoadingSearchDay == 0)
        {
            flagView.setVisibility(View.GONE);

            day0IsLoading = true;
            day1IsLoading = false;
            day2IsLoading = false;
        }
        else if(currentlyLoadingSearchDay == 1)
        {
            day0IsLoading = false;
            day1IsLoading = true;
            day2IsLoading = false;
        }
        else
        {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = true;
        }

        createCells2();
        mAdapter.notifyDataSetChanged();

        new LoadSearchDayTask().execute(dateString);
    }

    /**
     * Downloads one search day's fixture file as a single string, logging and returning "error" on
     * failure.
     */
    private class LoadSearchDayTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String content = "";
            String date = params[0];

            try
            {
                URL url = new URL("https://files.example/fxclbticket"+date+".data");

                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
                content = s.next();
            }
            catch (Exception e)
            {
                String msg = e.toString();
                delegate.out2("Exception: "+msg);

                return "error";
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result)
        {
            processSearchDayFixtures(result);
        }
    }

    private void processSearchDayFixtures(String fixText)
    {
        if(isFinishing() || isDestroyed())
        {
            //Activity is closing
            return;
        }
        // Only the exact text "error" counts as a failure here; it clears every loading flag and
        // the tap lock and redraws without marking any day loaded.
        if(fixText.equals("error"))
        {
            day0IsLoading = false;
            day1IsLoading = false;
            day2IsLoading = false;
            processingFixtures = false;

            enableRadioButtons();
            createCells2();
            mAdapter.notifyDataSetChanged();
            return;
        }

        // Before decoding, the current date range and centre are stored as the previous search.
        delegate.searchParamsChanged = false;

        delegate.previousFromDate = delegate.fromFixDate;
        delegate.previousToDate = delegate.toFixDate;
        delegate.previousLocString = locString;

        String decrypt = delegate.decrypt(fixText);

        // Null, empty or separator-less text means the day has no fixtures and is marked loaded at
        // once; otherwise the fixtures are split on "/-/" and parsed in the background.
        if(decrypt == null)
        {
            displayLoadedDayFixtures();
        }
        else
        {
            if(decrypt.length() == 0)
            {
                displayLoadedDayFixtures();
            }
            else if(!decrypt.contains("/-/"))
            {
                displayLoadedDayFixtures();
            }
            else
                new AddLoadedDayFixtures().execute(decrypt);
        }

        // The tap lock is released here, while AddLoadedDayFixtures may still be parsing.
        processingFixtures = false;
    }

    //AUX class:
    private class AddLoadedDayFixtures extends AsyncTask<String,Void,String>
    {
        String response = "";

        /**
         * Parses each "/-/" token and skips those that fail to parse or have no ground. Fixtures
         * failing the search settings are kept but marked hideNearby, and one whose fixture id
         * already appears in searchFixtures, ignoring case, is not added again, so loading a day
         * twice doesn't duplicate rows.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String[] tokens;
            String fixtures = params[0];
            Boolean found;

            tokens = fixtures.split("/-/");

            for(String token: tokens)
            {
                Match fix = delegate.parseFixtureStringExtTicket(token);
                if(fix == null || fix.ground == null)
                    continue;

                Boolean canShow = applysearchParams(fix);

                if(canShow == true)
                    fix.hideNearby = false;
                else
                {
                    fix.hideNearby = true;
                }

                found = false;

                for(Match comp: searchFixtures)
                {
                    if(comp.fixtureID.equalsIgnoreCase(fix.fixtureID))
                    {
                        found = true;
                        break;
                    }
                }

                if(found == false)
                    searchFixtures.add(fix);
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // After the parse the day is marked loaded and the rows are redrawn, unless the screen
            // is closing.
            if(isFinishing() || isDestroyed())
            {
                //Activity is closing
                return;
            }

            //Update UI
            displayLoadedDayFixtures();

            enableRadioButtons();
        }
    }

    /**
     * Finishes a search-mode day: distances are recalculated, searchDateChanged is cleared so the
     * next resume refilters instead of reloading, searchFixtures is filtered and sorted, and the
     * day in currentlyLoadingSearchDay is marked loaded.
     */
    private void displayLoadedDayFixtures()
    {
        if(delegate.searchLocationSet == true)
            delegate.calculateGroundDistancesAtSearchLocation();
        else
            delegate.calculateGroundDistances("NearbyFixtures processFixtures");

        delegate.searchDateChanged = false;

        filterSearchDayFixtures();

        if(sortByKickoff == true)
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesKickoff());
        else
            Collections.sort(delegate.nearbyFixSearchResults, new compareNearbyFixturesDistance());

        //Set the flag for done day...
        switch(currentlyLoadingSearchDay)
        {
            case 0:
                sday0Loaded = true;
                day0IsLoading = false;
                break;
            case 1:
                sday1Loaded = true;
                day1IsLoading = false;
                break;
            case 2:
                sday2Loaded = true;
                day2IsLoading = false;
                break;
        }

        createCells2();
        mAdapter.notifyDataSetChanged();

        enableRadioButtons();
    }

    private void addLoadedFixtures(String fixtures)
    {
        String[] tokens;

        if(fixtures == null)
            return;

        if(fixtures.length() == 0)
            return;

        if(!fixtures.contains("/-/"))
            return;

        tokens = fixtures.split("/-/");

        for(String token: tokens)
        {
            Match fix = delegate.parseFixtureStringExt(token);
            if(fix == null || fix.ground == null)
                continue;

            Boolean canShow = applysearchParams(fix);

            if(canShow == true)
                fix.hideNearby = false;
            else
            {
                fix.hideNearby = true;
            }

            Boolean found = false;

            for(Match comp: searchFixtures)
            {
                if(comp.fixtureID.equalsIgnoreCase(fix.fixtureID))
                {
                    found = true;
                    break;
                }
            }

            if(found == false)
                searchFixtures.add(fix);
        }
    }

    /**
     * Turns each ListCell into one of three row kinds: day header, placeholder (spinner or
     * no-fixtures text) or match row. Each getView call inflates a new row for the cell's kind, so
     * a recycled convertView is replaced.
     */
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyAdapter()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return cells.size();
        }

        public String getItem(int position)
        {
            return "";
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListCell cell = (ListCell)cells.get(position);

            if(cell.special)
            {
                convertView = mInflater.inflate(R.layout.nearbyheadercell2, parent, false);

                TextView dateLabel = (TextView)convertView.findViewById(R.id.datelabel);
                dateLabel.setText(cell.mainText);

                Button showMap = (Button)convertView.findViewById(R.id.mapbutton);

                ImageView bdgImage1 = (ImageView)convertView.findViewById(R.id.bdor1);
                ImageView bdgImage2 = (ImageView)convertView.findViewById(R.id.bdor2);
                ImageView bdgImage3 = (ImageView)convertView.findViewById(R.id.bdor3);

                //Badge images start out invisible
                bdgImage1.setVisibility(View.INVISIBLE);
                bdgImage2.setVisibility(View.INVISIBLE);
                bdgImage3.setVisibility(View.INVISIBLE);

                ArrayList<ImageView> badgeImages = new ArrayList<>();
                badgeImages.add(bdgImage1);
                badgeImages.add(bdgImage2);
                badgeImages.add(bdgImage3);

                // Outside at-match mode the header's map button is tagged header@date for
                // showMapFixtures and hidden until the day is loaded. badgesOnDate returns a
                // comma-separated list of badge types, each loaded into the next of the three
                // badge images and tagged with its type for showBadge.
                if(showAtMatch == false)
                {
                    showMap.setTag(cell.mainText+"@"+cell.sDate);

                    showMap.setOnClickListener(showMapFixtures);

                    if(cell.visual == false)
                        showMap.setVisibility(View.INVISIBLE);
                    else
                        showMap.setVisibility(View.VISIBLE);

                    //Add the badges on date...
                    String badgesOnDate = delegate.badgesOnDate(cell.sDate);

                    if(badgesOnDate.length() > 0)
                    {
                        String[] tokens = badgesOnDate.split(",");
                        for(int x = 0; x < tokens.length; x++)
                        {
                            ImageView bdgImage = badgeImages.get(x);

                            bdgImage.setVisibility(View.VISIBLE);

                            String imgUrl = "https://images.example/b" + tokens[x] + ".png";

                            Glide.with(getApplicationContext()).load(imgUrl).into(bdgImage);

                            int badgeType = 0;
                            badgeType = Integer.parseInt(tokens[x]);

                            bdgImage.setTag(tokens[x]);
                            bdgImage.setOnClickListener(showBadge);
                        }
                    }
                }
                else //Showing AtMatch list, invisibility...
                {
                    showMap.setVisibility(View.INVISIBLE);
                }
                convertView.setBackgroundColor(getResources().getColor(R.color.headercolor));
            }
            else if(cell.special == false && cell.match == null)
            {
                // closed marks the spinner row shown while a day loads; any other placeholder is
                // the no-fixtures message.
                if(cell.closed == true)
                {
                    convertView = mInflater.inflate(R.layout.spinnercell, parent, false);
                    convertView.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                }
                else
                {
                    convertView = mInflater.inflate(R.layout.pickercell, parent, false);

                    TextView tv = (TextView)convertView.findViewById(R.id.textlabel);
                    tv.setText(getResources().getText(R.string.nofixfound));
                    tv.setTextSize(14);

                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                }
            }
            else
            {
                Match m = cell.match;

                // && binds before ||, so the plain layout is used when the match is none of derby,
                // badge tournament or opening/closing match, and always in at-match mode.
                if(!m.isDerby && !m.isBadgeTournament && !m.isOpenCloseMatch || showAtMatch == true)
                {
                    convertView = mInflater.inflate(R.layout.matchlogocellyt, parent, false);

                    TextView matchCompLabel = (TextView) convertView.findViewById(R.id.matchcomplabel);
                    TextView dateLabel = (TextView) convertView.findViewById(R.id.matchdatelabel);
                    TextView hometeamLabel = (TextView) convertView.findViewById(R.id.hometeamlabel);
                    TextView awayteamLabel = (TextView) convertView.findViewById(R.id.awayteamlabel);
                    TextView kickoffLabel = (TextView) convertView.findViewById(R.id.scorelabel);

                    //Add ticket if applicable
                    ImageView tix = (ImageView)convertView.findViewById(R.id.yticon);

                    if(m.hasTicket)
                        tix.setVisibility(View.VISIBLE);
                     else
                        tix.setVisibility(View.GONE);

                    matchCompLabel.setText(cell.numValue);
                    dateLabel.setText(cell.mainText);

                    hometeamLabel.setText(m.homeTeam.name);
                    awayteamLabel.setText(m.awayTeam.name);

                    // An empty kickoff shows as "-".
                    kickoffLabel.setText(m.kickoff.length() == 0 ? "-" : m.kickoff);
                    Club tmpClub = m.homeTeam;

                    // Clubs added by the user get no logo lookup and keep the layout's image.
                    if(tmpClub.addedByUser == false)
                    {
                        //Check if national team...
                        if(tmpClub.nationalTeam == true)
                        {
                            int k = tmpClub.nk;
                            String cDBID = "c" + delegate.getNKCountry(k).dbID;

                            ImageView awayImage = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            int nIDInt = -1;

                            try
                            {
                                Class res = R.drawable.class;
                                Field field = res.getField(cDBID);
                                nIDInt = field.getInt(null);
                            }
                            catch (Exception e)
                            {
                            }

                            if(nIDInt > -1)
                                awayImage.setImageResource(nIDInt);
                        }
                        else
                        {
                            ImageView awayImage = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            String imgUrl = "https://images.example/"+tmpClub.dbID+".png";

                            Glide.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.defaultclublogo).into(awayImage);
                        }
                    }

                    tmpClub = m.awayTeam;
                    if(tmpClub.addedByUser == false)
                    {
                        if(tmpClub.nationalTeam == true)
                        {
                            int k = tmpClub.nk;

                            String cDBID = "c" + delegate.getNKCountry(k).dbID;

                            ImageView homeImage = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            int nIDInt =-1 ;

                            try
                            {
                                Class res = R.drawable.class;
                                Field field = res.getField(cDBID);
                                nIDInt = field.getInt(null);
                            }
                            catch (Exception e)
                            {
                            }
                            if(nIDInt > -1)
                                homeImage.setImageResource(nIDInt);
                        }
                        else
                        {
                            ImageView homeImage = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            String imgUrl = "https://images.example/"+tmpClub.dbID+".png";

                            Glide.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.defaultclublogo).into(homeImage);
                        }
                    }

                    dateLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    matchCompLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    hometeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    awayteamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    kickoffLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    // Rows at visited grounds get their own colour; other rows alternate colours
                    // by position parity.
                    if(m.ground.visited > 0)
                        convertView.setBackgroundColor(getResources().getColor(R.color.visitcolor));
                    else if(position % 2 != 0)
                        convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.color.row2color));

                    //Set colors in AtMatch "mode"
                    if(overrideShowAtMatch == false && showAtMatch == true)
                    {
                        hometeamLabel.setTextColor(Color.BLACK);
                        awayteamLabel.setTextColor(Color.BLACK);
                        kickoffLabel.setTextColor(Color.DKGRAY);
                        dateLabel.setTextColor(Color.DKGRAY);

                        tix.setVisibility(View.GONE);

                        matchCompLabel.setTextColor(Color.BLACK);
                        matchCompLabel.setBackgroundColor(Color.TRANSPARENT);

                        // At-match mode uses fixed text colours and background, and a registered
                        // match gets a different background below.
                        convertView.setBackgroundColor(Color.parseColor("#f0ffff"));

                        // The position is shifted past the optional header, as in onItemClick, to
                        // find the row's match in nearbyFixSearchResults.
                        int cellcount = cells.size();
                        int fixcount = delegate.nearbyFixSearchResults.size();

                        if(cellcount > fixcount)
                            --position;

                        Match match = (Match)delegate.nearbyFixSearchResults.get(position);

                        if(match.searchMatchAlreadyRegistered == true)
                            convertView.setBackgroundColor(Color.parseColor("#90ee90"));
                    }
                }
                else
                {
                    //Derby, badge tournament or opening/closing match
                    convertView = mInflater.inflate(R.layout.matchlogocell2yt, parent, false);

                    TextView matchCompLabel = (TextView) convertView.findViewById(R.id.matchcomplabel);
                    TextView dateLabel = (TextView) convertView.findViewById(R.id.matchdatelabel);
                    TextView hometeamLabel = (TextView) convertView.findViewById(R.id.hometeamlabel);
                    TextView awayteamLabel = (TextView) convertView.findViewById(R.id.awayteamlabel);
                    TextView kickoffLabel = (TextView) convertView.findViewById(R.id.scorelabel);
                    TextView groundLabel = (TextView) convertView.findViewById(R.id.matchgroundlabel);
                    ImageView tix = (ImageView)convertView.findViewById(R.id.yticon);

                    // The special layout's background picks derby first, then opening/closing
                    // match, and the badge tournament background otherwise.
                    if(m.isDerby)
                        convertView.setBackground(getResources().getDrawable(R.drawable.bakgr1));
                    else if(m.isOpenCloseMatch)
                        convertView.setBackground(getResources().getDrawable(R.drawable.bakgr3));
                    else
                        convertView.setBackground(getResources().getDrawable(R.drawable.bakgr2));

                    hometeamLabel.setText(m.homeTeam.name);
                    awayteamLabel.setText(m.awayTeam.name);
                    hometeamLabel.setTextColor(Color.WHITE);
                    awayteamLabel.setTextColor(Color.WHITE);

                    matchCompLabel.setText(cell.numValue);
                    matchCompLabel.setTextColor(Color.WHITE);

                    // The bold name line appears only for derbies and opening/closing matches and
                    // shows derbyName in capitals.
                    if(!m.isDerby && !m.isOpenCloseMatch)
                    {
                        groundLabel.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        groundLabel.setVisibility(View.VISIBLE);
                        groundLabel.setTextColor(Color.WHITE);
                        groundLabel.setText(m.derbyName.toUpperCase());
                        groundLabel.setTypeface(null, Typeface.BOLD);
                    }

                    // In this layout the date label carries the localized competition, or the home
                    // club's league name when the competition is empty.
                    if(m.competition.length() > 0)
                        dateLabel.setText(delegate.localizeComp(m.competition));
                    else
                        dateLabel.setText(m.homeTeam.pLeague.name);

                    dateLabel.setTextColor(Color.WHITE);

                    // The ticket icon is looked up by name through reflection; if the field is
                    // missing the layout's own image stays.
                    if(m.hasTicket)
                    {
                        int nIDInt = -1;

                        try
                        {
                            Class res = R.drawable.class;
                            Field field = res.getField("icon_ticket");
                            nIDInt = field.getInt(null);
                        }
                        catch (Exception e)
                        {
                        }

                        if(nIDInt > -1)
                            tix.setImageResource(nIDInt);

                        tix.setVisibility(View.VISIBLE);
                    }
                    else
                        tix.setVisibility(View.GONE);

                    kickoffLabel.setText(m.kickoff.length() == 0 ? "-" : m.kickoff);
                    kickoffLabel.setTextColor(Color.WHITE);

                    Club tmpClub = m.homeTeam;

                    if(tmpClub.addedByUser == false)
                    {
                        if(tmpClub.nationalTeam == true)
                        {
                            String cDBID = "c" + delegate.getNKCountry(tmpClub.nk).dbID;

                            ImageView homeImage = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            int nIDInt = -1;

                            try
                            {
                                Class res = R.drawable.class;
                                Field field = res.getField(cDBID);
                                nIDInt = field.getInt(null);
                            }
                            catch (Exception e)
                            {
                            }

                            if(nIDInt > -1)
                                homeImage.setImageResource(nIDInt);
                        }
                        else
                        {
                            ImageView homeImage = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            String imgUrl = "https://images.example/"+tmpClub.dbID+".png";

                            Glide.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.defaultclublogo).into(homeImage);
                        }
                    }

                    tmpClub = m.awayTeam;
                    if(tmpClub.addedByUser == false)
                    {
                        if(tmpClub.nationalTeam == true)
                        {
                            String cDBID = "c" + delegate.getNKCountry(tmpClub.nk).dbID;

                            ImageView awayImage = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            int nIDInt = -1;

                            try
                            {
                                Class res = R.drawable.class;
                                Field field = res.getField(cDBID);
                                nIDInt = field.getInt(null);
                            }
                            catch (Exception e)
                            {
                            }

                            if(nIDInt > -1)
                                awayImage.setImageResource(nIDInt);
                        }
                        else
                        {
                            ImageView awayImage = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            String imgUrl = "https://images.example/"+tmpClub.dbID+".png";

                            Glide.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.defaultclublogo).into(awayImage);
                        }
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Orders by date, then kickoff text, then distance. Kickoffs compare as strings, so "12:30"
     * comes before "15:00"; kickoffs equal ignoring case fall back to the nearer ground first.
     */
    protected class compareNearbyFixturesKickoff implements Comparator<Match>
    {
        @Override
        public int compare(Match lhs, Match rhs)
        {
            int dateCompare = lhs.date.compareTo(rhs.date);

            if(dateCompare != 0)
                return dateCompare;

            if(!lhs.kickoff.equalsIgnoreCase(rhs.kickoff))
            {
                return lhs.kickoff.compareTo(rhs.kickoff);
            }
            else if(lhs.ground.distance > rhs.ground.distance)
                return 1;
            else if(lhs.ground.distance < rhs.ground.distance)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Orders by date, then nearest ground first; equal distances compare as equal, and
     * Collections.sort is stable, so such fixtures keep their existing order.
     */
    protected class compareNearbyFixturesDistance implements Comparator<Match>
    {
        @Override
        public int compare(Match lhs, Match rhs)
        {
            int dateCompare = lhs.date.compareTo(rhs.date);

            if(dateCompare != 0)
                return dateCompare;

            if(lhs.ground.distance > rhs.ground.distance)
               return 1;
            else if(lhs.ground.distance < rhs.ground.distance)
                return -1;
            else
                return 0;
        }
    }

    /**
     * trialDialogDisplayed is set before the dialog shows, so onResume won't show it again.
     */
    private void showTrialDialog()
    {
        delegate.trialDialogDisplayed = true;

        String msg = "";

        msg += "\n"+ (String)getResources().getText(R.string.trial2);

        String title = (String)getResources().getText(R.string.trial1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(msg)
                .setTitle(title)
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();

        TextView tv = (TextView)alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1, 1, 1, 1);
        tv.setTextSize(16);
    }

    /**
     * Shows the flag row only when the results span two or more countries. All six flag views are
     * hidden first, then one is shown per country in fixCountries order; a country switched off is
     * drawn with saturation 0, in grey, and one switched on with full saturation 1.
     */
    private void displayFlags()
    {
        String urlS;

        if(fixCountries.size() <= 1)
        {
            flagView.setVisibility(View.GONE);
            return;
        }

        for(ImageView view : flagImages)
            view.setVisibility(View.INVISIBLE);

        int i = 0;

        for(Country country : fixCountries)
        {
            urlS = "https://images.example/c" + country.dbID + ".png";

            ImageView view = flagImages.get(i);

            Glide.with(getApplicationContext()).load(urlS).into(view);
            view.setVisibility(View.VISIBLE);

            Boolean displayCountry = displayCountryFixtures.get(i);

            ColorMatrix matrix = new ColorMatrix();

            //Hidden countries are shown greyed out
            if(displayCountry == true)
            {
                matrix.setSaturation(1);
                view.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            else
            {
                matrix.setSaturation(0);
                view.setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            ++i;

            // The loop stops after six flags, so a seventh country gets no flag and its rows stay
            // visible.
            if(i > 5)
                break;
        }
        flagView.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the fixture's ground country in fixCountries by DB id, ignoring case; a country not in
     * the list is always shown, otherwise its toggle decides.
     */
    private Boolean showCountry(Match fixture)
    {
        Country ground = fixture.ground.pCountry;

        int i = -1;

        for(int x = 0; x < fixCountries.size(); x++)
        {
            Country comp = fixCountries.get(x);
            if(comp.dbID.equalsIgnoreCase(ground.dbID))
            {
                i = x;
                break;
            }
        }

        if(i == -1)
            return true;

        Boolean countryOK = displayCountryFixtures.get(i);

        return countryOK;
    }
}
