/*
 * Builds the list screen for the country held in the shared application object. The list shows
 * cups, leagues by level, women's leagues, clubs without a league and other grounds, each with a
 * count of visited stadiums or visited clubs. onResume reads the launch extras, picks the country
 * and calls createCells, which rebuilds the flat cells list of ListCell row descriptors; MyAdapter
 * then turns each cell into a view according to its flags. Taps on header rows flip expanded flags
 * on the shared Country and League objects and rebuild the list. When a section's data is not
 * loaded yet, a background task downloads it and its process method parses it through the
 * application object and rebuilds. Taps on leaf rows store the selection in the application object
 * before starting the next activity.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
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
import com.bumptech.glide.RequestBuilder;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Tournament;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Scanner;

// Shows the available competitions for a country


public class CountryGroundsActivity extends AppCompatActivity {
   
    /**
     * Reads cells directly, so every change to cells has to be followed by notifyDataSetChanged or
     * the ListView shows stale rows.
     */
    private MyAdapter mAdapter;
    /**
     * Flat list of row descriptors that createCells or createCellsGermany rebuilds from scratch; a
     * cell's index is its list position, and both the click listener and the adapter index into
     * it.
     */
    private ArrayList<ListCell> cells;
    private ListView groundList;
    private Button mapButton;
    private Button stadiumButton, clubButton;
    private TextView headerText;
    private ProgressBar pb;
    /**
     * Application object shared across activities; it holds the selected country, league and club,
     * the leagues map, the club visit map and the parsing helpers. A null value or initiated ==
     * false means that state was lost.
     */
    private GroundhopperApplication delegate;
    /**
     * Compared with the selected country in onResume to decide whether grounds need sorting; the
     * shown code only ever assigns it null.
     */
    private Country sortedCountry;
    /**
     * League ID handed from the click listener or onResume to loadLeague; GetLeagueTask copies it
     * when the task is constructed.
     */
    private String loadLeagueID;
    /**
     * True when no league of the selected country has a level below 90; onResume and createCells
     * recompute it.
     */
    private Boolean noLeagues;
    private Boolean showSortedGrounds;
    /**
     * Set from the "badgeLeagues" extra. It gives a reduced view: no cups, no women's or club or
     * ground sections, only levels up to 4 (kept open), no map/fixture button rows, and the
     * stadium/club toggle hidden.
     */
    private Boolean badgeLeagues = false;
    private Boolean showLeagueTables = false;
    private int currentDEIndex = 0;  // not in use
    /**
     * Chooses the light or dark fallback icon for tournaments without a logo.
     */
    private Boolean darkMode = false;
    /**
     * Selects what numValue holds in league and club rows: ground visit counts when true, club
     * visit counts when false. The adapter also uses it to choose between stadium icons and club
     * logos.
     */
    private Boolean showStadiumVisits = true;
    /**
     * Order matters: createCellsGermany lists under entry i the leagues whose germanyRegion equals
     * i + 1. So region 1 is "Baden", region 2 is "Bayern", and the 22nd entry "Württemberg" is
     * region 22.
     */
    private ArrayList<String> germanyRegions;


    
    /**
     * Wires up views, the two visit-mode buttons, the region names, the adapter and the row click
     * routing. The list stays empty until onResume fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // Window features must be requested before setContentView installs the content, otherwise
        // the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.countrygrounds);

        delegate = (GroundhopperApplication) this.getApplicationContext();

        // Without an initiated application object, none of the shared country data exists, so the
        // launch activity of the package is started again instead.
        if (delegate == null || delegate.initiated == false) {
            // app state is lost, restart the app
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            // CLEAR_TOP removes any activities stacked above an existing instance of the launch
            // activity. The return skips all view setup for this finishing activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        groundList = (ListView) this.findViewById(R.id.groundlist);
        cells = new ArrayList<ListCell>();
        pb = (ProgressBar)this.findViewById(R.id.pbar);

        mapButton = (Button) findViewById(R.id.barbutton);
        mapButton.setText(getResources().getText(R.string.mapfixtures));
        mapButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        mapButton.setTextSize(12.0f);
        mapButton.setOnClickListener(showMap);

        stadiumButton = (Button) findViewById(R.id.stadiumbutton);
        clubButton = (Button) findViewById(R.id.clubbutton);
        // Acts only when switching from club mode to stadium mode. The active button gets the "1"
        // drawable and the other the "2" drawable. Cells are rebuilt because the counts are baked
        // into numValue when the cells are created.
        stadiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showStadiumVisits) {
                    stadiumButton.setBackgroundResource(R.drawable.stadiumbutton1);
                    clubButton.setBackgroundResource(R.drawable.clubbutton2);
                    showStadiumVisits = true;
                    createCells();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Mirror of the stadium button: acts only when leaving stadium mode, swaps the drawables
        // and rebuilds so the rows show club visit counts and club logos.
        clubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showStadiumVisits) {
                    stadiumButton.setBackgroundResource(R.drawable.stadiumbutton2);
                    clubButton.setBackgroundResource(R.drawable.clubbutton1);
                    showStadiumVisits = false;
                    createCells();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        sortedCountry = null;
        showSortedGrounds = false;

        // Must match the numbering of League.germanyRegion, one-based, in this exact order;
        // inserting or reordering names moves leagues under the wrong header.
        germanyRegions = new ArrayList<String>();
        germanyRegions.add("Baden");
        germanyRegions.add("Bayern");
        germanyRegions.add("Berlin");
        germanyRegions.add("Brandenburg");
        germanyRegions.add("Braunschweig");
        germanyRegions.add("Bremen");
        germanyRegions.add("Hamburg");
        germanyRegions.add("Hannover");
        germanyRegions.add("Hessen");
        germanyRegions.add("Lüneburg");
        germanyRegions.add("Mecklenburg-Vorpommern");
        germanyRegions.add("Mittelrhein");
        germanyRegions.add("Niederrhein");
        germanyRegions.add("Rheinland-Pfalz/Saar");
        germanyRegions.add("Sachsen");
        germanyRegions.add("Sachsen-Anhalt");
        germanyRegions.add("Schleswig-Holstein");
        germanyRegions.add("Südbaden");
        germanyRegions.add("Thüringen");
        germanyRegions.add("Weser-Ems");
        germanyRegions.add("Westfalen");
        germanyRegions.add("Württemberg");

        // The adapter is attached while cells is still empty; onResume fills cells and notifies.
        mAdapter = new MyAdapter();
        groundList.setAdapter(mAdapter);
       
        groundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Routing order matters. Label rows are ignored, special rows toggle sections, then
            // tournament, club and ground are checked in that order. League club rows carry both a
            // club and a ground, so they open ClubActivity. Only rows with a ground and no club
            // reach the ground screen.
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {

                // The selected item is either a header, a league, a cup, a club or a ground

               final ListCell cell = cells.get(position);
                // Brazil state, women's league and German region headers are plain labels with
                // isSelfRow set, so tapping them does nothing.
                if (cell.isSelfRow) {
                    // ignore click
                    return;
                }
                if (cell.special) {
                    // The cups header is recognised by its "cups" tag in secondaryText rather than
                    // its localized label, so translations do not affect the match.
                    if (cell.secondaryText.equalsIgnoreCase("cups")) {
                        // toggle cups view
                        if (delegate.selectedCountry.expandCups) {
                            delegate.selectedCountry.expandCups = false;
                        } else {
                            delegate.selectedCountry.expandCups = true;
                        }
                        createCells();
                        mAdapter.notifyDataSetChanged();
                    }
                    else if (cell.league != null) {
                        // toggle league view (if not loaded - load league data from server)
                        if (cell.league.expanded) {
                            cell.league.expanded = false;
                        } else {
                            cell.league.expanded = true;
                        }
                        if (!cell.league.loaded) {
                            loadLeagueID = cell.league.dbID;
                            loadLeague();
                        } else {
                            createCells();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // The grounds header is told apart from the clubs header by comparing its
                        // text with the localized "grounds" string; any other special row without
                        // a league is treated as the clubs header.
                        if (cell.mainText.equalsIgnoreCase((String)getResources().getText(R.string.grounds))) {
                            // The first tap on the grounds header before its data exists starts
                            // the download instead of toggling. processOtherGrounds opens the
                            // section itself when the reply is parsed.
                            if (delegate.selectedCountry.otherGroundsLoaded == false) {
                                loadOtherGrounds();
                                return;
                            }
                            else if (delegate.selectedCountry.expandOtherGrounds) {
                                delegate.selectedCountry.expandOtherGrounds = false;
                            }
                            else
                                delegate.selectedCountry.expandOtherGrounds = true;
                        } else {
                            if (delegate.selectedCountry.expandOtherClubs)
                                delegate.selectedCountry.expandOtherClubs = false;
                            else
                                delegate.selectedCountry.expandOtherClubs = true;
                        }

                        createCells();
                        mAdapter.notifyDataSetChanged();

                    }
                }
                else if (cell.tournament != null) {
                    // selected a cup
                    delegate.selectedTournament = cell.tournament;
                    Intent myIntent = new Intent(CountryGroundsActivity.this, TournamentsActivity.class);
                    startActivity(myIntent);
                }
                else if (cell.club != null) {
                    // selected a club
                    delegate.selectedClub = cell.club;
                    Intent myIntent = new Intent(CountryGroundsActivity.this, ClubActivity.class);
                    startActivity(myIntent);
                }
                else if (cell.ground != null) {
                    // selected a ground
                    delegate.selectedGround = cell.ground;
                    if (cell.club != null)
                        delegate.selectedClub = cell.club;
                    Intent myIntent = new Intent(CountryGroundsActivity.this, GroundLogoActivity.class);
                    myIntent.putExtra("OG", 1);
                    startActivity(myIntent);
                }
            }
        });
    }

    /**
     * Runs on every return to the screen. It reads the extras, selects the country, sets the flag
     * and title, and recomputes noLeagues. It then decides whether the visit toggle is shown,
     * sorts cups, rebuilds the rows and starts any first-time downloads.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Hides a spinner that may have been left visible by a load started before the activity
        // was paused.
        pb.setVisibility(View.INVISIBLE);

        if (delegate == null || !delegate.initiated) {
            // app state is lost, go back to the start page
            Intent myIntent = new Intent(CountryGroundsActivity.this, UserDrawerActivity.class);
            startActivity(myIntent);
            finish();
            return;
        }

        // Status/navigation bar icons either white or dark
        Configuration config = getResources().getConfiguration();
        // Night mode is read from the UI mode bits; system bar icons are drawn dark on a light
        // theme and light on a dark one.
        boolean isDark = ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        boolean iconsDark = !isDark; // status bar icons dark
        GroundhopperApplication.updateSystemBarIcons(getWindow(), iconsDark, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, so without the extra the screen is in normal
            // mode.
            int badge = extras.getInt("badgeLeagues");
            if (badge == 1)
                badgeLeagues = true;
            else
                badgeLeagues = false;

            // A positive "cid" extra selects the country by its numeric ID turned into the string
            // key of the countries map, e.g. 42 becomes "42". A missing extra reads as 0 and keeps
            // the current selectedCountry.
            if (extras.getInt("cid") > 0) {
                String dbID = "" + extras.getInt("cid");
                Country c = delegate.countries.get(dbID);
                delegate.selectedCountry = c;
            }
        }

        showSortedGrounds = false;

        darkMode = false;
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            darkMode = true;

        // create flag icon
        ImageView icon = (ImageView) findViewById(R.id.flag);
        // The flag drawable is found by reflection on a field of R.drawable named "c" plus the
        // country ID; for ID "42" that is field c42. A missing field throws, flagID stays -1 and
        // the image view keeps its layout image. Resource IDs are positive, so -1 is a safe
        // sentinel.
        String resourceName = "c" + delegate.selectedCountry.dbID;
        int flagID = -1;
        try {
            flagID = R.drawable.class.getField(resourceName).getInt(null);
        }
        catch (Exception e) {
        }
        if (flagID > -1)
            icon.setImageResource(flagID);
        headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(delegate.selectedCountry.name);

        // create correct cells in list
        noLeagues = true;
        // Levels of 90 and above are not counted as real leagues; the level 99 club holder built
        // by processOtherClubs is one. A country having only such entries counts as having no
        // leagues.
        for (League l : delegate.selectedCountry.leagues) {
            if (l.level < 90) {
                noLeagues = false;
                break;
            }
        }

        // Grounds are re-sorted only for countries with real leagues whose top list has been
        // loaded, and only when the country differs from sortedCountry.
        if (!noLeagues && delegate.selectedCountry.top100Loaded == true &&
                delegate.selectedCountry != sortedCountry) {
            delegate.sortCountryGrounds();
        }

        // The stadium/club toggle is offered only in normal mode for countries with real leagues.
        // Otherwise the screen is held in stadium mode, so counts and icons come from grounds.
        if (badgeLeagues == false && noLeagues == false) {
            stadiumButton.setVisibility(View.VISIBLE);
            clubButton.setVisibility(View.VISIBLE);
        }
        else {
            stadiumButton.setVisibility(View.GONE);
            clubButton.setVisibility(View.GONE);
            showStadiumVisits = true;
        }
        if (badgeLeagues == true) {
            showLeagueTables = false;
            showSortedGrounds = false;
        }

        // sort cups by level first, then name
        if (delegate.selectedCountry.cups.size() > 0)
            Collections.sort(delegate.selectedCountry.cups, new compareCupLevels());

        // Rebuilding here picks up changes made on other screens, such as new visits, since the
        // counts live in the shared objects.
        createCells();
        mAdapter.notifyDataSetChanged();

        // load data for the top league if not loaded yet
            if (noLeagues == false || badgeLeagues == true) {
                // The first entry of the country's league list is treated as the top league and
                // downloaded on the first visit, so its clubs are ready when it is expanded.
                League topLeague = delegate.selectedCountry.leagues.get(0);
                if (!topLeague.loaded) {
                    // has not expanded league yet, so load league data
                    loadLeagueID = topLeague.dbID;
                    loadLeague();
                }
            }

            // Countries without real leagues fetch their league-less clubs once; otherClubsLoaded
            // prevents repeats. createCells may already have started the other-grounds download,
            // and each reply rebuilds the list on its own.
            if (noLeagues && delegate.selectedCountry.otherClubsLoaded == false)
                loadOtherClubs();
    }

    /**
     * Requests portrait orientation whenever a configuration change is delivered to this activity
     * instead of letting the layout rotate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * super is not called, so nothing is written to the bundle; the screen is rebuilt from the
     * application object in onResume instead.
     */
    @Override protected void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Matching no-op: nothing is restored from the bundle.
     */
    @Override protected void onRestoreInstanceState(Bundle bundle){
    }

    /**
     * Emits sections in this order: cups header and cups; men's leagues, each optionally followed
     * by a button row and its club rows; the women's header and women's leagues; the clubs header
     * and league-less clubs; the grounds header and other grounds. Which sections appear depends
     * on badgeLeagues, noLeagues, the country's has- flags and the expand flags.
     */
    private void createCells()
    {
        // creates all rows and headers in the ListView
        // MyAdapter will create the actual views based on these cells

        delegate.out2("showStadiumVisits: " + showStadiumVisits);

        // The country with dbID "3001" uses the region-grouped layout of createCellsGermany, which
        // has no badge mode, no Japanese names and no club or ground sections.
        if (delegate.selectedCountry.dbID.equalsIgnoreCase("3001")) {
            // special case for Germany
            createCellsGermany();
            return;
        }

        // All rows are recreated on each call, so positions shift whenever a section opens or
        // closes; positions are never stored between rebuilds.
        cells.clear();
        noLeagues = true;

        // Makes the single state header appear only before the first level-5 league of the "BR"
        // country.
        Boolean brazilStateHeaderAdded = false;

        // first check if country has any leagues below level 90
        for (League l : delegate.selectedCountry.leagues) {
            if (l.level < 90) {
                noLeagues = false;
                break;
            }
        }

        if (badgeLeagues)
            showLeagueTables = false;

        // Without real leagues, both the club and ground sections are forced open. If the grounds
        // are still missing, the method returns with cells already cleared, so the list is empty
        // until processOtherGrounds rebuilds it. A failed download leaves otherGroundsLoaded
        // false, so the next rebuild requests again.
        if (noLeagues) {
            // no leagues so let's show all clubs and grounds directly
            delegate.selectedCountry.expandOtherGrounds = true;
            delegate.selectedCountry.expandOtherClubs = true;
            if (delegate.selectedCountry.otherGroundsLoaded == false) {
                loadOtherGrounds();
                return;
            }
        }

        // The cups header is added whenever the country has cups, even if expandCups is false; the
        // cups themselves follow only when expanded.
        if (badgeLeagues == false && delegate.selectedCountry.cups.size() > 0) {
            ListCell cell = new ListCell();
            cell.special = true;
            cell.mainText = (String)getResources().getText(R.string.cups);
            cell.secondaryText = "cups"; // special tag to know in listener that selected cup views
            cell.numValue = "";
            cell.isSelfRow = false;
            cells.add(cell);

            if (delegate.selectedCountry.expandCups) {
                for (Tournament T : delegate.selectedCountry.cups) {
                    cell = new ListCell();
                    cell.mainText = T.name;
                    cell.secondaryText = "";
                    cell.numValue = "";
                    cell.tournament = T;  // special tag to know in listener that selected a tournament
                    cells.add(cell);
                }
            }
        }

        if (noLeagues == false) {
            for (League l : delegate.selectedCountry.leagues) {
                // Women's leagues are skipped here and listed in their own section further down.
                if (l.women)
                    continue;

                // In badge mode, leagues above level 4 are hidden and the rest are forced open on
                // each rebuild. A tap on a loaded league therefore collapses it only until this
                // line reopens it.
                if (badgeLeagues) {
                    if (l.level > 4)
                        continue; // don't show too many leagues
                    l.expanded = true;
                }

                // The header's count is copied from the first level-5 league met, not summed over
                // all of them.
                if (delegate.selectedCountry.shortName.equalsIgnoreCase("BR") && l.level == 5) {
                    if (!brazilStateHeaderAdded) {
                        // Brazil level 5 describes STATES not leagues
                        ListCell cell = new ListCell();
                        cell.special = true;
                        cell.mainText = (String)getResources().getText(R.string.brazilstate);
                        cell.secondaryText = "";
                        cell.numValue = "";
                        if (showStadiumVisits) {
                            if (l.groundsVisited > 0)
                                cell.numValue = "" + l.groundsVisited;
                            else
                                cell.numValue = "";
                        } else {
                            if (l.clubsVisited > 0)
                                cell.numValue = "" + l.clubsVisited;
                            else
                                cell.numValue = "";
                        }
                        cell.isSelfRow = true;
                        cells.add(cell);
                        brazilStateHeaderAdded = true;
                    }
                }

                // The cell is built before the level test below. Leagues above level 90 are
                // dropped without being added, while exactly level 90 is still listed.
                ListCell cell = new ListCell();
                cell.special = true;
                String localizedName = l.name;
                // Japanese users get names through localizeJPN; the level is still appended, e.g.
                // a level 3 league shows as "name (3)".
                if (delegate.language.equalsIgnoreCase("ja"))
                    localizedName = delegate.localizeJPN(l.name);
                cell.mainText = localizedName + " (" + l.level + ")";
                if (delegate.selectedCountry.shortName.equalsIgnoreCase("BR") && l.level == 5)
                    cell.mainText = l.name;  // no level shown for Brazilian state leagues
                cell.secondaryText = "";

                if (l.level > 90) {
                    continue;
                }
                else if (showStadiumVisits) {
                    // show number of stadiums visited in league
                    if (l.groundsVisited > 0)
                        cell.numValue = "" + l.groundsVisited;
                    else
                        cell.numValue = "";
                }
                else {
                    // show number of clubs visited in league
                    if (l.clubsVisited > 0)
                        cell.numValue = "" + l.clubsVisited;
                    else
                        cell.numValue = "";
                }
                // A special row with a league set is what the click listener treats as a league
                // toggle.
                cell.league = l; // special tag to know in listener that a league is selected
                cells.add(cell);

                // A collapsed league contributes only its header row.
                if (l.expanded == false)
                    continue;

                // The button row carries the league dbID in mainText; the adapter puts it in the
                // map and fixture button tags, and their listeners look the league up in
                // delegate.leagues.
                if (!badgeLeagues) {
                    cell = new ListCell();
                    cell.buttonRow = true;
                    cell.special = true;
                    cell.mainText = l.dbID;
                    cells.add(cell);
                }

                // Clubs without a primary ground get no row at all.
                for (Club c : l.clubs) {
                    cell = new ListCell();
                    cell.mainText = c.name;
                    if (c.pGround != null) {
                        cell.secondaryText = c.pGround.name;
                        cell.numValue = "";
                        // Stadium mode shows the ground's visit count only when above 0. Club mode
                        // shows the value stored under the club's dbID in myClubVisits. Otherwise
                        // numValue stays empty.
                        if (showStadiumVisits) {
                            if (c.pGround.visited > 0)
                                cell.numValue = "" + c.pGround.visited;
                        } else {
                            // has club been visited?
                            if (delegate.myClubVisits.containsKey(c.dbID))
                                cell.numValue = "" + delegate.myClubVisits.get(c.dbID);
                        }
                        cell.ground = c.pGround;  // special tag to know in listener that a club is selected
                        cell.club = c;
                        cells.add(cell);
                    }                   
                }
            }
        }

        // add woman leagues (if any)
        if (badgeLeagues == false && delegate.selectedCountry.hasWomensLeagues) {
            ListCell cell = new ListCell();
            cell.special = true;
            cell.mainText = (String) getResources().getText(R.string.womensleagues);
            cell.secondaryText = "";
            cell.numValue = "";
            cell.isSelfRow = true;
            cells.add(cell);

            // loop on woman leagues
            for (League league : delegate.selectedCountry.leagues) {
                // Men's leagues and women's leagues above level 90 are left out of this section.
                if (!league.women || league.level > 90)
                    continue;
                cell = new ListCell();
                cell.special = true;
                String localizedName = league.name;
                if (delegate.language.equalsIgnoreCase("ja"))
                    localizedName = delegate.localizeJPN(league.name);
                cell.mainText = localizedName + " (" + league.level + ")";
                cell.secondaryText = "";
                if (showStadiumVisits) {
                    if (league.groundsVisited > 0)
                        cell.numValue = "" + league.groundsVisited;
                    else
                        cell.numValue = "";
                }
                else {
                    if (league.clubsVisited > 0)
                        cell.numValue = "" + league.clubsVisited;
                    else
                        cell.numValue = "";
                }
                cell.league = league;
                cells.add(cell);

                if (!league.expanded) {
                    continue;
                }

                if (!badgeLeagues) {
                    cell = new ListCell();
                    cell.buttonRow = true;
                    cell.special = true;
                    cell.mainText = league.dbID;
                    cells.add(cell);
                }

                for (Club c : league.clubs) {
                    cell = new ListCell();
                    cell.mainText = c.name;
                    if (c.pGround != null) {
                        cell.secondaryText = c.pGround.name;
                        cell.numValue = "";
                        if (showStadiumVisits) {
                            if (c.pGround.visited > 0)
                                cell.numValue = "" + c.pGround.visited;
                        }
                        else {
                            // has club been visited?
                            if (delegate.myClubVisits.containsKey(c.dbID)) {
                                cell.numValue = "" + delegate.myClubVisits.get(c.dbID);
                            }
                        }
                        cell.ground = c.pGround;  // special tag
                        cell.club = c;
                        cells.add(cell);
                    }
                }
            }
        }

        // These sections exist only in normal mode. The club rows depend on expandOtherClubs
        // alone, not on whether the header was added.
        if (badgeLeagues == false) {
            if (delegate.selectedCountry.hasOtherClubs) {
                ListCell cell = new ListCell();
                cell.special = true;
                cell.mainText = (String) getResources().getText(R.string.clubs);
                cell.secondaryText = "";
                cell.numValue = "";
                cell.league = null;
                cells.add(cell);
            }

            if (delegate.selectedCountry.expandOtherClubs) {
                for (Club c : delegate.selectedCountry.noLeague.clubs) {
                    ListCell cell = new ListCell();
                    cell.club = c;
                    cell.mainText = c.name;
                    // secondaryText holds the club dbID, not a ground name; the adapter's club
                    // branch builds the logo address from it.
                    cell.secondaryText = c.dbID;
                    cell.numValue = "";
                    cell.ground = null;
                    cells.add(cell);
                }
            }

            // other grounds (grounds not played at by a club in this country)
            if (noLeagues) {
                ListCell cell = new ListCell();
                cell.special = true;
                cell.mainText = (String) getResources().getText(R.string.grounds);
                cell.secondaryText = "";
                cell.numValue = "";
                cell.league = null;
                cells.add(cell);
            }
            if (delegate.selectedCountry.expandOtherGrounds) {
                for (Ground g : delegate.selectedCountry.otherGrounds) {
                    // Grounds whose altName1 is "dup" (any case) are left out of the list.
                    if (g.altName1.equalsIgnoreCase("dup"))
                        continue;
                    ListCell cell = new ListCell();
                    cell.mainText = g.name;
                    cell.secondaryText = "";
                    // Unlike other rows, the count is set even when zero, so unvisited other
                    // grounds show "0".
                    cell.numValue = "" + g.visited;
                    cell.ground = g;  // special tag
                    // Attaching the ground's first club makes a tap open that club's screen; only
                    // grounds with no clubs open the ground screen.
                    if (g.clubs.size() > 0)
                        cell.club = g.clubs.get(0);
                    cells.add(cell);
                }
            }
        }

        // Clears the shared ground selection after the rows are built; a ground is selected again
        // only by tapping a ground row.
        delegate.selectedGround = null;
    }

    /**
     * Builds the cups header unconditionally, then men's leagues of level 5 and below. Next come
     * one label row per region with its men's leagues of levels 6 to 89, then the women's header
     * and every women's league. Button rows are added for each expanded league.
     */
    private void createCellsGermany()
    {
        cells.clear();

        ListCell cell = new ListCell();
        cell.special = true;
        cell.mainText = (String)getResources().getText(R.string.cups);
        cell.secondaryText = "cups"; // special tag to know in listener that selected cup views
        cell.numValue = "";
        cell.isSelfRow = false;
        cells.add(cell);

        if (delegate.selectedCountry.expandCups) {
            for (Tournament T : delegate.selectedCountry.cups) {
                cell = new ListCell();
                cell.mainText = T.name;
                cell.secondaryText = "";
                cell.numValue = "";
                cell.tournament = T;  // special tag to know in listener that selected a tournament
                cells.add(cell);
            }
        }

        // Germany 1st to 5th leagues first:
        for (League l : delegate.selectedCountry.leagues) {
            // Men's leagues of level 5 and below form the top block.
            if (l.level > 5 || l.women)
                continue;

            cell = new ListCell();
            cell.special = true;
            cell.mainText = l.name + " (" + l.level + ")";
            cell.secondaryText = "";

            if (showStadiumVisits) {
                // show number of stadiums visited in league
                if (l.groundsVisited > 0)
                    cell.numValue = "" + l.groundsVisited;
                else
                    cell.numValue = "";
            }
            else {
                // show number of clubs visited in league
                if (l.clubsVisited > 0)
                    cell.numValue = "" + l.clubsVisited;
                else
                    cell.numValue = "";
            }
            cell.league = l; // special tag to know in listener that a league is selected
            cells.add(cell);

            if (l.expanded == false)
                continue;

            cell = new ListCell();
            cell.buttonRow = true;
            cell.special = true;
            cell.mainText = l.dbID;
            cells.add(cell);

            for (Club c : l.clubs) {
                cell = new ListCell();
                cell.mainText = c.name;
                if (c.pGround != null) {
                    cell.secondaryText = c.pGround.name;
                    cell.numValue = "";
                    if (showStadiumVisits) {
                        if (c.pGround.visited > 0)
                            cell.numValue = "" + c.pGround.visited;
                    } else {
                        // has club been visited?
                        if (delegate.myClubVisits.containsKey(c.dbID))
                            cell.numValue = "" + delegate.myClubVisits.get(c.dbID);
                    }
                    cell.ground = c.pGround;  // special tag to know in listener that a club is selected
                    cell.club = c;
                    cells.add(cell);
                }
            }
        }

        // then regional leagues (level 6 and below), grouped by region
        for (int i = 0; i < germanyRegions.size(); i++) {

            cell = new ListCell();
            cell.special = true;
            cell.mainText = germanyRegions.get(i);
            cell.secondaryText = "";
            cell.numValue = "";
            cell.isSelfRow = true;
            cells.add(cell);

            for (League l : delegate.selectedCountry.leagues) {
                // Unlike createCells, which drops only levels above 90, this range also excludes
                // level 90 itself.
                if (l.level < 6 || l.level >= 90)
                    continue;

                if (!l.women && l.germanyRegion == i + 1) {
                    cell = new ListCell();
                    cell.special = true;
                    cell.mainText = l.name + " (" + l.level + ")";
                    cell.secondaryText = "";

                    if (showStadiumVisits) {
                        // show number of stadiums visited in league
                        if (l.groundsVisited > 0)
                            cell.numValue = "" + l.groundsVisited;
                        else
                            cell.numValue = "";
                    } else {
                        // show number of clubs visited in league
                        if (l.clubsVisited > 0)
                            cell.numValue = "" + l.clubsVisited;
                        else
                            cell.numValue = "";
                    }
                    cell.league = l; // special tag to know in listener that a league is selected
                    cells.add(cell);

                    if (l.expanded == false)
                        continue;

                    cell = new ListCell();
                    cell.buttonRow = true;
                    cell.special = true;
                    cell.mainText = l.dbID;
                    cells.add(cell);

                    for (Club c : l.clubs) {
                        cell = new ListCell();
                        cell.mainText = c.name;
                        if (c.pGround != null) {
                            cell.secondaryText = c.pGround.name;
                            cell.numValue = "";
                            if (showStadiumVisits) {
                                if (c.pGround.visited > 0)
                                    cell.numValue = "" + c.pGround.visited;
                            } else {
                                // has club been visited?
                                if (delegate.myClubVisits.containsKey(c.dbID))
                                    cell.numValue = "" + delegate.myClubVisits.get(c.dbID);
                            }
                            cell.ground = c.pGround;  // special tag to know in listener that a club is selected
                            cell.club = c;
                            cells.add(cell);
                        }
                    }
                }
            }
        }

        // woman leagues
        cell = new ListCell();
        // The women's header is added even when the country has no women's leagues.
        cell.special = true;
        cell.mainText = (String) getResources().getText(R.string.womensleagues);
        cell.secondaryText = "";
        cell.numValue = "";
        cell.isSelfRow = true;
        cells.add(cell);

        // loop on womens leagues

        for (League league : delegate.selectedCountry.leagues) {
            // Women's leagues are listed at every level here, including 90 and above.
            if (!league.women)
                continue;
            cell = new ListCell();
            cell.special = true;
            String lname = league.name;
            cell.mainText = lname + " (" + league.level + ")";
            cell.secondaryText = "";
            if (showStadiumVisits) {
                if (league.groundsVisited > 0)
                    cell.numValue = "" + league.groundsVisited;
                else
                    cell.numValue = "";
            }
            else {
                if (league.clubsVisited > 0)
                    cell.numValue = "" + league.clubsVisited;
                else
                    cell.numValue = "";
            }
            cell.league = league;
            cells.add(cell);

            if (!league.expanded) {
                continue;
            }

            cell = new ListCell();
            cell.buttonRow = true;
            cell.special = true;
            cell.mainText = league.dbID;
            cells.add(cell);

            for (Club c : league.clubs) {
                cell = new ListCell();
                cell.mainText = c.name;
                if (c.pGround != null) {
                    cell.secondaryText = c.pGround.name;
                    cell.numValue = "";
                    if (showStadiumVisits) {
                        if (c.pGround.visited > 0)
                            cell.numValue = "" + c.pGround.visited;
                    }
                    else {
                        // has club been visited?
                        if (delegate.myClubVisits.containsKey(c.dbID))
                            cell.numValue = "" + delegate.myClubVisits.get(c.dbID);
                    }
                    cell.ground = c.pGround;  // special tag
                    cell.club = c;
                    cells.add(cell);
                }
            }
        }
        // Same shared-selection reset as at the end of createCells.
        delegate.selectedGround = null;

    }
    
    //************************************************** List Adapter *****************************************************************

    
    private class MyAdapter extends BaseAdapter {
        /**
         * getView never reuses convertView; each call inflates the layout that matches the cell's
         * kind, because four different row layouts are mixed in one list.
         */
        private LayoutInflater mInflater;
        
        public MyAdapter() {
            mInflater = (LayoutInflater) CountryGroundsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The count tracks cells directly, which is why every rebuild is followed by
         * notifyDataSetChanged.
         */
        public int getCount() {
            return cells.size();
        }

        /**
         * Returns only the display text, not the ListCell; the click listener reads cells itself.
         */
        public String getItem(int position) {
            return cells.get(position).mainText;
        }

        /**
         * Dispatch order: special cells become a button row or a header, then cells with a ground,
         * then tournaments. Anything left is a league-less club whose secondaryText holds its
         * dbID.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            TextView clubnamelabel, groundnamelabel, groundvisitlabel;
            Button mapButton, fixtureButton;
            ImageView groundicon;
            ListCell cell = cells.get(position);

            if (cell.special == true) {
                // Both buttons get the league dbID as their tag so the shared listeners know which
                // league was tapped.
                if (cell.buttonRow == true) {
                    v = mInflater.inflate(R.layout.buttontablecell, parent, false);
                    mapButton = (Button)v.findViewById(R.id.mapbutton);
                    mapButton.setTag(cell.mainText); // league ID
                    mapButton.setOnClickListener(showLeagueMap);
                    fixtureButton = (Button)v.findViewById(R.id.fixbutton);
                    fixtureButton.setTag(cell.mainText); // league ID
                    fixtureButton.setOnClickListener(showLeagueFixtures);
                }
                else {
                    v = mInflater.inflate(R.layout.countryheader3, parent, false);
                    TextView nameLabel = (TextView) v.findViewById(R.id.countryheadername);
                    nameLabel.setText(cell.mainText);
                    TextView numLabel = (TextView) v.findViewById(R.id.countryvisits);
                    numLabel.setText(cell.numValue);
                    v.setBackgroundColor(getResources().getColor(R.color.headercolor));
                    nameLabel.setTextColor(Color.WHITE);
                    // Label rows replace the normal header colour with the self-row colour.
                    if (cell.isSelfRow) {
                        v.setBackgroundColor(getResources().getColor(R.color.selfrowcolor));
                    }
                }
            }
            else if (cell.ground != null) {
                v = mInflater.inflate(R.layout.leaguecell, parent, false);

                groundicon = (ImageView) v.findViewById(R.id.groundicon);
                if (showStadiumVisits) {
                    // show stadium icon instead of club logo
                    groundicon.setVisibility(View.VISIBLE);
                    // A visited ground gets the stadium icon, an unvisited one the transparent
                    // variant.
                    if (cell.ground != null && cell.ground.visited != 0)
                        groundicon.setImageResource(R.drawable.stadion_uten);
                    else
                        groundicon.setImageResource(R.drawable.stadion_trans);
                } else {
                    // club stats is selected
                    if (cell.numValue != "") {
                        // The club logo is loaded by club dbID, with the default logo shown as a
                        // placeholder until the image arrives.
                        groundicon.setVisibility(View.VISIBLE);
                        String clubLogoURL = "https://logos.stadiumapp.example/" + cell.club.dbID + ".png";
                        RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext()).load(clubLogoURL).placeholder(R.drawable.defaultclublogo);
                        requestBuilder.into(groundicon);
                    } else {  // no club visited
                        groundicon.setImageResource(R.drawable.clublogo_trans);
                    }
                }

                clubnamelabel = (TextView) v.findViewById(R.id.clubnamelabel);
                clubnamelabel.setText(cell.mainText);  // club name
                clubnamelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                groundnamelabel = (TextView) v.findViewById(R.id.groundnamelabel);
                groundnamelabel.setText(cell.secondaryText); // ground name
                groundnamelabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                groundvisitlabel = (TextView) v.findViewById(R.id.groundvisitlabel);
                groundvisitlabel.setText(cell.numValue);
                groundvisitlabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            }
            else if (cell.tournament != null) {

                // Tournaments with a non-empty logoURL load it remotely; otherwise the built-in
                // icon for the current theme is used.
                v = mInflater.inflate(R.layout.logocell2, parent, false);

                ImageView cellicon = (ImageView) v.findViewById(R.id.cellicon);
                TextView tctext = (TextView) v.findViewById(R.id.tctext);
                tctext.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                tctext.setText(cell.tournament.name);

                if (cell.tournament.logoURL.length() > 0) {
                    Glide.with(getApplicationContext()).load(cell.tournament.logoURL).into(cellicon);
                } else if (!darkMode)  // use a different icon in dark mode
                    cellicon.setImageResource(R.drawable.icon_tournament);
                else
                    cellicon.setImageResource(R.drawable.icon_tournament_neg);
            }
            else {  // club

                v = mInflater.inflate(R.layout.logocell2, parent, false);

                ImageView cellicon = (ImageView) v.findViewById(R.id.cellicon);
                TextView tctext = (TextView) v.findViewById(R.id.tctext);
                tctext.setText(cell.mainText);
                tctext.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // secondaryText holds the club dbID for these rows, set in createCells'
                // league-less club section.
                String clubLogoURL = "https://logos.stadiumapp.example/" + cell.secondaryText + ".png";
                Glide.with(getApplicationContext()).load(clubLogoURL).into(cellicon);
            }

            // alternating row colors for non-header rows
            if (!cell.special) {
                if (position % 2 != 0) {
                    v.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            }
            return v;
        }

        /**
         * IDs are positions; they change whenever cells is rebuilt.
         */
        public long getItemId(int position) {
            return position;
        }
    }
    
    //************************************************************************************************************************************

    // list sort functions
    protected class compareCupLevels implements Comparator<Tournament> {
        // only cups
        @Override
        public int compare(Tournament a, Tournament b) {
            // Sorts ascending by level using the difference as the sign, e.g. levels 1 and 3 give
            // -2, so the level 1 cup comes first. Equal levels fall back to case-sensitive name
            // order.
            if (a.level != b.level)
                return a.level - b.level;
            else
                return a.name.compareTo(b.name);
        }
    }

    /**
     * Callers must set loadLeagueID first. The task hands that ID back to processLeague with the
     * result, so each reply is parsed against the league it was requested for.
     */
    private void loadLeague()
    {
        // Shows the spinner and passes the country ID and the league ID as the two task
        // parameters.
        pb.setVisibility(View.VISIBLE);

        delegate.out2("Loading league ID : " + loadLeagueID);
        new GetLeagueTask().execute(delegate.selectedCountry.dbID, loadLeagueID);
    }

    /**
     * Returns early if the activity is finishing or destroyed, since the views may be gone. An
     * empty or "error" reply leaves loaded false, so the next tap downloads again. On a successful
     * parse, the league is looked up in the shared map by the captured ID, marked loaded and
     * opened, and the list is rebuilt.
     */
    private void processLeague(String leagueID, String objectsArrayString)
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        if (objectsArrayString.length() == 0)  // error
            return;
        else if (objectsArrayString.equalsIgnoreCase("error"))  // error
            return;

        // parseBucketLeague reports success as a boolean; false leaves the league unloaded and the
        // list unchanged apart from the hidden spinner.
        if (delegate.parseBucketLeague(leagueID, objectsArrayString)) {
            League league = delegate.leagues.get(leagueID);
            league.loaded = true;
            league.expanded = true;
            createCells();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, which is why only
     * the latter touches views and shared state.
     */
    private class GetLeagueTask extends AsyncTask<String, Void, String> {
        // The league this reply is for: a tap on another league moves loadLeagueID on meanwhile.
        private final String leagueID = loadLeagueID;

        @Override
        protected String doInBackground(String... param) {
            String result = null;

            try {
                // The file name is built from both IDs as "lg_" plus country ID, "_" and league
                // ID. The "\A" delimiter makes next() return the whole stream as one token. An
                // empty stream makes next() throw, so it also ends as "error".
                String resource = "https://data.stadiumapp.example/lg_"+param[0]+"_"+param[1]+".data";
                String res2 = resource;

                // With the app language "ja" and country ID "1582027", the "jplg_" file name
                // prefix is used instead of "lg_".
                if (delegate.language.equals("ja") && param[0].equalsIgnoreCase("1582027")) // JAPAN special case
                    res2 = "https://data.stadiumapp.example/jplg_"+param[0]+"_"+param[1]+".data";

                URL url = new URL(res2);
                result = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Passes the captured league ID rather than the current loadLeagueID field.
            processLeague(leagueID, result);
        }
    }

    /**
     * Fetches the per-country top list file; the spinner is hidden again in processTop100list.
     */
    private void loadTop100Grounds()
    {
        pb.setVisibility(View.VISIBLE);

        new GetToplistTask().execute(delegate.selectedCountry.dbID);
    }

    /**
     * An "error" reply still marks the top list loaded so it is not requested again, while an
     * empty reply changes nothing. Parsed entries are split on "@" after decrypt. Grounds without
     * clubs are marked other and added to their own country, then grounds are sorted and the list
     * rebuilt.
     */
    private void processTop100list(String objectsArrayString)
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        if (objectsArrayString.length() == 0)  // error
            return;
        else if (objectsArrayString.equalsIgnoreCase("error")) { // error
            delegate.selectedCountry.top100Loaded = true; // prevent more update attempts
            return;
        }

        String[] groundStrings = delegate.decrypt(objectsArrayString).split("@");
        Ground g;

        for (String st : groundStrings) {
            g = delegate.addGroundWithCapIfNotExists(st);
            // addGroundWithCapIfNotExists can yield null for an entry, and such entries are
            // skipped.
            if (g != null && g.clubs.size() == 0) {
                g.other = true;
                g.pCountry.addOtherGround(g);
            }
        }

        delegate.selectedCountry.top100Loaded = true;
        delegate.sortCountryGrounds();
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    private class GetToplistTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            String result = null;

            try {
                URL url = new URL("https://data.stadiumapp.example/100_"+param[0]+".data");
                result = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            processTop100list(result);
        }
    }

    /**
     * Fetches the country's ground file; processOtherGrounds hides the spinner again.
     */
    private void loadOtherGrounds()
    {
        pb.setVisibility(View.VISIBLE);

        new GetOtherGroundsTask().execute(delegate.selectedCountry.dbID);
    }

    /**
     * An empty reply marks the grounds loaded so they are not requested again. An "error" reply
     * leaves them unloaded, so the next tap on the grounds header, or the next rebuild of a
     * league-less country, retries.
     */
    private void processOtherGrounds(String objectsArrayString)
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The country is read when the reply arrives, not when the request was sent.
        Country country = delegate.selectedCountry;
        pb.setVisibility(View.INVISIBLE);

        if (objectsArrayString.length() == 0)  // error
        {
            country.otherGroundsLoaded = true;
            return;
        }
        else if (objectsArrayString.equalsIgnoreCase("error")) // error
        {
            country.otherGroundsLoaded = false;
            return;
        }

        String[] groundStrings = delegate.decrypt(objectsArrayString).split("/-/"); // ground strings are separated by "/-/"
        Ground g;

        for (String st : groundStrings) {
            g = delegate.addGroundIfNotExists(st);
            // Grounds that already belong to a club are registered but not added to the
            // other-grounds list.
            if (g.clubs.size() == 0) {
                g.other = true;  // grounds with no club attached
                g.pCountry.addOtherGround(g); // add to country, not club
            }

        }

        // otherGroundsLoaded must be set before createCells; otherwise the league-less branch of
        // createCells would start the same download again.
        country.hasOtherGrounds = true;
        country.otherGroundsLoaded = true;
        country.expandOtherGrounds = true;
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    private class GetOtherGroundsTask extends AsyncTask<String, Void, String> {
        // loads the grounds of a country

        @Override
        protected String doInBackground(String... param) {
            String result = null;

            try {
                URL url = new URL("https://data.stadiumapp.example/"+param[0]+".data");
                result = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            processOtherGrounds(result);
        }
    }

    /**
     * The spinner is hidden in processOtherClubs.
     */
    private void loadOtherClubs()
    {
        // fetch the league with ID 99, which populates noLeague (clubs without a league)
        pb.setVisibility(View.VISIBLE);

        new GetOtherClubsTask().execute(delegate.selectedCountry.dbID);
    }

    /**
     * "error" is checked before decrypt and emptiness after it, so an empty decrypted reply also
     * adds nothing. Entries separated by "::" become clubs of a new level 99 league, which is
     * stored as the country's noLeague and added to its leagues.
     */
    private void processOtherClubs(String objectsArrayString)
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Country country = delegate.selectedCountry;

        String[] items;
        pb.setVisibility(View.INVISIBLE);
        if (objectsArrayString.equalsIgnoreCase("error"))  // error
            return;
        objectsArrayString = delegate.decrypt(objectsArrayString);
        if (objectsArrayString.length() == 0)  // error
        {
            return;
        }

        items = objectsArrayString.split("::");

        String[] items2 = items;

        // Level 99 is above 90, so this holder is skipped by the league sections and does not
        // clear noLeagues.
        League league = new League("NO LEAGUE " + country.name);
        league.level = 99; // "no league" level
        league.pCountry = country;
        league.women = false;
        country.noLeague = league;
        country.addLeague(league);

        // The ID is "99" followed by the country ID, e.g. country "42" gives "9942".
        league.dbID = "99" + country.dbID;
        for (String st : items2) {
            league.addClub(delegate.addClubIfNotExists(st));
        }

        // onResume requests this only while otherClubsLoaded is false, so after a success no
        // further holder league is added on later visits.
        country.otherClubsLoaded = true;
        country.expandOtherClubs = true;
        country.hasOtherClubs = true;
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    private class GetOtherClubsTask extends AsyncTask<String, Void, String> {

        // used for countries without any leagues

        @Override
        protected String doInBackground(String... param) {
            String result = null;

            try {
                // The same "lg_" file naming as GetLeagueTask, with the league part fixed to 99.
                String resource = "https://data.stadiumapp.example/lg_"+param[0]+"_99.data";
                URL url = new URL(resource);
                result = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            processOtherClubs(result);
        }
    }

    /**
     * The tag holds a league dbID from a button row. It sets the shared map flags with only
     * countryMap and updatemap true, and filters the map to that league.
     */
    View.OnClickListener showLeagueMap = new View.OnClickListener() {
        public void onClick(View arg0) {
            String tag = (String)arg0.getTag();
            delegate.countryMap = true;
            delegate.friendMap = false;
            delegate.updatemap = true;
            delegate.userMap = false;
            delegate.groundMap = false;
            delegate.filteredLeague = delegate.leagues.get(tag);

            // filteredLeague comes straight from the map lookup of the tag.
            delegate.out2("Filtered league: " + delegate.filteredLeague.name);
            Intent intent = new Intent(CountryGroundsActivity.this, MapViewActivity.class);
            intent.putExtra("groundinfo", 0);
            intent.putExtra("isSelf", 1);
            startActivity(intent);
        }
    };

    /**
     * Fixtures open only for a "subscribed" or "grace" status (any case); every other status shows
     * the premium dialog.
     */
    View.OnClickListener showLeagueFixtures = new View.OnClickListener() {
        public void onClick(View arg0) {
            String tag = (String)arg0.getTag();
            delegate.selectedLeague = delegate.leagues.get(tag);

            String status = delegate.subscriptionStatus;
            if (status.equalsIgnoreCase("subscribed") || status.equalsIgnoreCase("grace")) {
                // date range is from today to 180 days ahead
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                delegate.fromFixDate = c.getTime();
                // Adding 180 to DAY_OF_YEAR rolls over into the next year when needed, so the
                // window is always today plus 180 days.
                c.add(Calendar.DAY_OF_YEAR, 180);
                delegate.toFixDate = c.getTime();

                Intent intent = new Intent(CountryGroundsActivity.this, FixturesActivity.class);
                // "leaguesearch" 1 goes with the selectedLeague and date range stored in the
                // application object.
                intent.putExtra("leaguesearch", 1);
                startActivity(intent);
            }

            else {
                // show premium info and possibly subscription page
                showPremiumDialog();
                return;
            }
        }
    };



    /**
     * Same map flags as the league map button, but filteredLeague is null so all leagues are
     * shown. The badge extra is forwarded only in badge mode.
     */
    View.OnClickListener showMap = new View.OnClickListener() {
        public void onClick(View arg0) {

                delegate.countryMap = true;
                delegate.friendMap = false;
                delegate.updatemap = true;
                delegate.userMap = false;
                delegate.groundMap = false;
                delegate.filteredLeague = null;  // all leagues

                Intent intent = new Intent(CountryGroundsActivity.this, MapViewActivity.class);
                intent.putExtra("groundinfo", 0);
                intent.putExtra("isSelf", 1);
                if (badgeLeagues) {
                    intent.putExtra("badgeLeagues", 1);
            }
            startActivity(intent);
        }
    };

    private void showPremiumDialog()
    {
        // The message is two localized texts framed by blank lines.
        String msg = "\n" + (String)getResources().getText(R.string.promsg1);
        msg += "\n\n";
        msg += (String)getResources().getText(R.string.promsg3);
        msg += "\n\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // OK leads to the subscription screen and the localized cancel button just dismisses.
        builder.setMessage(msg)
                .setTitle("Futbology Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotoPremium();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // The message view exists only once the dialog has been shown, so centering and sizing
        // must come after show().
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1,1,1,1);
        tv.setTextSize(16);
    }

    private void gotoPremium()
    {
        // Opens the subscription screen without extras.
        Intent myIntent = new Intent(CountryGroundsActivity.this, SubscriptionActivity.class);
        startActivity(myIntent);
    }



}
