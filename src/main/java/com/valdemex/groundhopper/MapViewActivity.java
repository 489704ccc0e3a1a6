/*
 * Shows football grounds as markers on a Google Map. The user can switch between normal and
 * satellite views, filter by league, open a fixture search and tap through to a ground's detail
 * screen. onCreate wires the buttons and requests the map asynchronously. onResume reads intent
 * extras to pick the ground list, and onMapReady or onResume call initMap to place the camera.
 * Each camera-idle event runs updateMarkers, which decides whether drawGrounds repaints. Mode
 * flags, the ground table and the visible-ground list live on the application object, so other
 * screens see this screen's results. On a country map zoomed in closely, a background task asks a
 * server for nearby grounds and merges them into the ground table.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapViewActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Camera position taken from the selected ground in initMap, or from the camera center just
     * before a nearby-grounds request.
     */
    private LatLng gp;
    private GoogleMap map;
    private Button fixtureButton, standardButton, satButton;
    private ImageView headerLogo;
    private Spinner popup;
    /**
     * Counts selection callbacks from the league spinner; only callbacks after the first are
     * treated as user choices.
     */
    private int popupCheck = 0;
    /**
     * False after initMap and true after each drawGrounds; while false, the next camera-idle event
     * always redraws.
     */
    private boolean groundsDisplayed;
    private GroundhopperApplication delegate;
    /**
     * filterUsed forces one unconditional redraw in updateMarkers. dontTouchMap is set only by
     * onRestart and nothing here resets it, so after the first restart onResume never re-runs
     * initMap. displayJustSelected comes from the "groundinfo" extra.
     */
    private Boolean filterUsed,dontTouchMap=false,displayJustSelected=false;
    /**
     * mapIsReady turns true only in onMapReady and guards initMap; badgeLeagues comes from the
     * "badgeLeagues" extra.
     */
    private Boolean mapIsReady=false,badgeLeagues=false;
    /**
     * Grounds drawn on user and ground maps; chosen from the intent extras in onResume and also
     * used to fit the camera.
     */
    private ArrayList<Ground> groundList;
    /**
     * previousCenter and previousZoomLevel are recorded at the end of each drawGrounds and
     * compared in updateMarkers. The user bounds fields are filled by calculateUserCoords.
     */
    private LatLng previousCenter;
    private double previousZoomLevel,userMinLat,userMaxLat,userMinLong,userMaxLong;
    /**
     * Shown while a nearby-grounds request runs and hidden when it completes or the screen
     * resumes.
     */
    private ProgressBar pb;
    // The grounds that have a marker since the map was last cleared: drawGrounds adds none twice.
    private HashSet<String> markedGrounds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        delegate = (GroundhopperApplication) getApplicationContext();
        // When the application object has not been initialised, for example after the process was
        // recreated, the launcher activity is restarted instead and this screen closes before
        // touching any shared state.
        if (delegate == null || !delegate.initiated) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // The map arrives later through onMapReady, so nothing here can use map yet.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.themap);
        mapFragment.getMapAsync(this);

        pb = findViewById(R.id.pbar);

        fixtureButton = findViewById(R.id.barbutton);
        fixtureButton.setText(getResources().getText(R.string.fixturesbutton));
        fixtureButton.setTextColor(Color.WHITE);
        fixtureButton.setOnClickListener(getFixtures);
        fixtureButton.setEnabled(true);

        standardButton = findViewById(R.id.standardbutton);
        standardButton.setText(getResources().getText(R.string.standard));
        standardButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        standardButton.setOnClickListener(setStandard);
        // The map starts in normal mode, so the standard button begins disabled; the two type
        // buttons are always left in opposite enabled states.
        standardButton.setEnabled(false);

        satButton = findViewById(R.id.satbutton);
        satButton.setText(getResources().getText(R.string.satellite));
        satButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        satButton.setOnClickListener(setSat);
        satButton.setEnabled(true);

        filterUsed = false;
        popup = findViewById(R.id.leagueSpinner);
        popup.setVisibility(View.GONE);
        delegate.dateOptionSelected = 0;

        headerLogo = findViewById(R.id.ghlogo);
        // The logo returns to the drawer screen, reusing an existing instance if one is on the
        // stack and closing this one.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MapViewActivity.this, UserDrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Fixture search is gated in order: the subscription status must be "subscribed" or "grace"
     * (case-insensitive), then between 1 and 30 grounds must be visible. For example, 31 visible
     * grounds shows the 30-ground message and opens nothing.
     */
    View.OnClickListener getFixtures = new View.OnClickListener() {
        public void onClick(View v) {
            String pstatus = delegate.subscriptionStatus;
            if (!pstatus.equalsIgnoreCase("subscribed") && !pstatus.equalsIgnoreCase("grace")) {
                showPremiumDialog();
                return;
            }

            int grounds = delegate.visibleGrounds.size();
            if (grounds == 0) {
                showMsgError((String) getResources().getText(R.string.oneground));
                return;
            }

            if (grounds > 30) {
                showMsgError((String) getResources().getText(R.string.fixture30));
                return;
            }

            // Disabled so a second tap cannot start a second search; onResume enables it again.
            fixtureButton.setEnabled(false);

            Intent myIntent = new Intent(MapViewActivity.this, FixtureSearchActivity.class);
            startActivity(myIntent);
        }
    };

    View.OnClickListener setStandard = new View.OnClickListener() {
        public void onClick(View v) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            standardButton.setEnabled(false);
            satButton.setEnabled(true);
        }
    };

    View.OnClickListener setSat = new View.OnClickListener() {
        public void onClick(View v) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            standardButton.setEnabled(true);
            satButton.setEnabled(false);
        }
    };


    /**
     * Stores the map and registers the marker, info-window and camera-idle listeners before
     * initMap moves the camera. The camera move ends in an idle event, so the first markers are
     * drawn from updateMarkers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        delegate.out2("onMapReady.");
        map = googleMap;
        mapIsReady=true;

        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        map.setOnMarkerClickListener(MapViewActivity.this);
        map.setOnInfoWindowClickListener(MapViewActivity.this);
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                updateMarkers();
            }
        });

        initMap();
    }

    @Override
    public void onResume() {
        super.onResume();

        delegate.out2("userMap = " + delegate.userMap);
        pb.setVisibility(View.INVISIBLE);

        if ((delegate == null) || !delegate.initiated) {
            Intent myIntent = new Intent(MapViewActivity.this, UserDrawerActivity.class);
            startActivity(myIntent);
            finish();
            return;
        }

        // Chooses light or dark system bar icons from the current night-mode setting.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        GroundhopperApplication.updateSystemBarIcons(getWindow(),(nightModeFlags != Configuration.UI_MODE_NIGHT_YES),this);

        displayJustSelected =false;
        badgeLeagues=false;

        // Ground list selection order: "isSelf" takes the user's own grounds, or a copy of
        // groundsInMap on a ground map. Otherwise "fcmap" takes a copy of groundsInMap. Otherwise
        // "isFriend" takes the friend's own list object. Failing all of these, the list is rebuilt
        // from the keys of the selected user's visits. Without extras, groundList keeps its
        // previous value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            int badgelgs = extras.getInt("badgeLeagues");
            if (badgelgs == 1) badgeLeagues=true;

            int groundinfo = extras.getInt("groundinfo");
            if (groundinfo == 1) {
                displayJustSelected = true;
            }

            delegate.out2("displayJustSelected = " + displayJustSelected);

            int isSelf = extras.getInt("isSelf");
            if (isSelf == 1) {
                groundList = delegate.myGrounds;
                if (delegate.groundMap) {
                    groundList = new ArrayList<>();
                    groundList.clear();
                    for (Ground g : delegate.groundsInMap) {
                        groundList.add(g);
                    }
                }
            } else {
                int fcmap = extras.getInt("fcmap");

                if (fcmap == 1) {
                    groundList = new ArrayList<>();
                    groundList.clear();
                    for (Ground g : delegate.groundsInMap) {
                        groundList.add(g);
                    }
                } else {
                    int isFriend = extras.getInt("isFriend");
                    if (isFriend == 1) {
                        groundList = delegate.selectedFriend.grounds;
                    } else {
                        groundList = new ArrayList<>();
                        groundList.clear();
                        for (String k : delegate.selectedUser.groundVisits.keySet()) {
                            Ground g = delegate.grounds.get(k);
                            groundList.add(g);
                        }
                    }
                }
            }
        }

        // A league filter left on the application object forces the next camera-idle event to
        // redraw.
        if (delegate.filteredLeague != null) {
            filterUsed = true;
        }

        fixtureButton.setEnabled(true);

        fixtureButton.setVisibility(View.VISIBLE);
        if (displayJustSelected) {
            fixtureButton.setEnabled(false);
            fixtureButton.setVisibility(View.INVISIBLE);
        }

        popup.setVisibility(View.GONE);
        // The fixture button stays usable only on a country map that is not also a user, friend or
        // ground map; badge maps and single-ground views hide it too.
        if (delegate.userMap || delegate.friendMap || !delegate.countryMap || delegate.groundMap) {
            fixtureButton.setVisibility(View.INVISIBLE);
            fixtureButton.setEnabled(false);
            popup.setVisibility(View.INVISIBLE);
        }

        if (badgeLeagues) {
            fixtureButton.setVisibility(View.INVISIBLE);
            fixtureButton.setEnabled(false);
            popup.setVisibility(View.INVISIBLE);
        }

        // Returning from another activity: keep the current map position
        if (dontTouchMap) {
            return;
        }

        // When the map is not ready yet, onMapReady runs initMap later instead.
        if (mapIsReady) initMap();
        return;
    }

    /**
     * Resets the map for the current mode: it removes all markers, places the camera and fills the
     * league spinner. No markers are drawn here; they follow from the camera-idle event.
     */
    private void initMap() {
        if (!mapIsReady) return;
        if (map == null) return;

        map.clear();
        // Cleared together with the map so the duplicate check in drawGrounds matches the markers
        // really present.
        markedGrounds.clear();

        map.getUiSettings().setMapToolbarEnabled(false);

        if (delegate.friendMap) {
            if (delegate.friendSelectedGround != null) {
                gp = new LatLng(delegate.friendSelectedGround.latitude, delegate.friendSelectedGround.longitude);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 15f));
            }
        } else if (delegate.countryMap) {

            // Country bounds are computed once and cached on the country, then padded by 5 degrees
            // on every side. For example, latitudes 55 to 69 and longitudes 5 to 31 give a box
            // from 50,0 to 74,36.
            Country pc = delegate.selectedCountry;
            if (!pc.boundsCalculated) {
                calculateCountryCoords();
            }
            LatLng sw = new LatLng(pc.minLat - 5.0, pc.minLong - 5.0);
            LatLng ne = new LatLng(pc.maxLat + 5.0, pc.maxLong + 5.0);
            LatLngBounds bounds = new LatLngBounds(sw, ne);
            LatLng center = bounds.getCenter();
            try {
                int w = delegate.screenWidth;
                // Fits the box to the screen size with 50dp of height left out, using an explicit
                // size so it does not depend on the map view's layout. Any exception is logged and
                // the camera stays where it was.
                int h = delegate.screenHeight - diptopix(50);
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 0));
            } catch (Exception e) {
                delegate.out2(e.getLocalizedMessage());
            }

        } else if (delegate.userMap || delegate.groundMap) {

            fixtureButton.setVisibility(View.INVISIBLE);
            popup.setVisibility(View.INVISIBLE);

            // Same 5-degree padding as the country case, but around the extents of groundList.
            calculateUserCoords();
            LatLng sw = new LatLng(userMinLat - 5.0, userMinLong - 5.0);
            LatLng ne = new LatLng(userMaxLat + 5.0, userMaxLong + 5.0);
            LatLngBounds bounds = new LatLngBounds(sw, ne);
            LatLng center = bounds.getCenter();

            try {
                int w = delegate.screenWidth;
                int h = delegate.screenHeight - diptopix(50);
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 0));
            } catch (Exception e) {
                delegate.out2(e.getLocalizedMessage());
            }

        } else {

            if (delegate.selectedGround != null) {

                gp = new LatLng(delegate.selectedGround.latitude, delegate.selectedGround.longitude);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 15f));
            }
        }

        // The spinner list is "all leagues" followed by each league of the selected country below
        // level 80, in the country's order.
        if (!delegate.userMap && !delegate.groundMap) {

            List<CharSequence> leaguedata = new ArrayList<CharSequence>();
            String strone = (String) getResources().getText(R.string.allleagues);
            leaguedata.add(strone);

            if (delegate.selectedCountry != null) {
                for (League pl : delegate.selectedCountry.leagues) {
                    if (pl.level < 80) leaguedata.add(pl.name);
                }
            }

            ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(
                    this, android.R.layout.simple_spinner_item, leaguedata);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            popup.setAdapter(spinnerArrayAdapter);
        }

        // Forces the next updateMarkers call to draw without comparing camera positions.
        groundsDisplayed = false;
        delegate.updatemap = true;
    }

    public void onRestart() {
        // Set before onStart and onResume run, so a return from another screen keeps the camera
        // and markers as they were.
        dontTouchMap = true;
        super.onRestart();
    }

    /**
     * Neither override calls super, so no instance state is saved or restored; the screen rebuilds
     * from the application object.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return;
    }

    AdapterView.OnItemSelectedListener clickedLeague = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            delegate.out2("In onItemSelected...");
            // The first callback comes from the initial spinner setup, not from the user
            popupCheck++;
            if (popupCheck > 1) {
                String itemname = parent.getItemAtPosition(position).toString();
                League group = null;
                // Names match case-insensitively, and when several leagues match, the last one
                // wins. The "all leagues" entry normally matches none, which leaves the filter
                // null and shows all grounds.
                for (League pl : delegate.selectedCountry.leagues) {
                    if (pl.name.equalsIgnoreCase(itemname)) {
                        group = pl;
                    }
                }

                delegate.filteredLeague = group;
                filterUsed = true;

                if (delegate.filteredLeague != null) {
                    delegate.out2("onItemSelected Filtered league: " + delegate.filteredLeague.name);
                } else {
                    delegate.out2("onItemSelected NO FILTERED LEAGUE!");
                }

                // Markers and the duplicate set are cleared first, so only grounds that pass the
                // new filter are redrawn.
                map.clear();
                markedGrounds.clear();
                drawGrounds();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void updateMarkers() {
        LatLng ct = map.getCameraPosition().target;
        // The zoom is truncated to an int, but previousZoomLevel holds the float zoom. For
        // example, zoom 10.6 gives level 10; 10 differs from 10.6, so the view redraws, but 10 >
        // 10.6 is false, so no fetch starts.
        int zoomLevel = (int) map.getCameraPosition().zoom;
        delegate.out2("Zoom level: " + zoomLevel);

        double newlatitude = ct.latitude;
        double newlongitude = ct.longitude;


        // After the first draw, and with no pending filter change, the view redraws only when the
        // zoom or the center moved. Otherwise the pending filter flag is cleared and the view
        // always redraws.
        if (groundsDisplayed && !filterUsed) {
            // Fetch grounds from the server when zooming in closely on a country map
            if (delegate.countryMap && !filterUsed && !badgeLeagues) {
                // A fetch starts only on a plain country map, at zoom 10 or more, when zooming in,
                // and while the country's other grounds are not marked loaded. The 10000 value is
                // passed on as the radius.
                if (zoomLevel >= 10) {
                    if (!delegate.selectedCountry.otherGroundsLoaded) {
                        if (zoomLevel > previousZoomLevel) {
                            loadNearbyGrounds(10000);
                        }
                    }
                }
            }
            if (zoomLevel != previousZoomLevel) {
                drawGrounds();
                return;
            }
            if (!ct.equals(previousCenter)) {
                drawGrounds();
            }
            return;
        }

        filterUsed = false;
        drawGrounds();
    }

    /**
     * Rebuilds the visible-ground list and the comp list on every call. Markers are only ever
     * added: markedGrounds skips grounds already marked, so markers build up as the user pans
     * until the map is cleared.
     */
    private void drawGrounds() {

        delegate.clearVisibleGrounds();

        LatLngBounds vb = map.getProjection().getVisibleRegion().latLngBounds;
        double latsw = vb.southwest.latitude;
        double longsw = vb.southwest.longitude;
        double latne = vb.northeast.latitude;
        double longne = vb.northeast.longitude;
        float zLev = map.getCameraPosition().zoom;

        delegate.deleteComps();

        // User and ground maps mark every ground in groundList, whatever the viewport, all with
        // the same icon, and skip the league and icon rules below.
        if (delegate.userMap || delegate.groundMap) {

            delegate.out2("userMap: " + delegate.userMap);
            delegate.out2("groundMap: " + delegate.groundMap);
            if (groundList == null) {
                delegate.out2("groundList is NULL!");
                return;
            }

            for (Ground grnd : groundList) {

                delegate.addVisibleGround(grnd);

                LatLng latLng = new LatLng(grnd.latitude, grnd.longitude);
                if (markedGrounds.add(grnd.dbID)) map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(grnd.dbID)
                        .infoWindowAnchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stadion_natt_trans_212x160)));
            }
            delegate.fixLeague = null;
            groundsDisplayed = true;
            previousCenter = map.getCameraPosition().target;
            previousZoomLevel = map.getCameraPosition().zoom;
            return;
        }

        if (delegate.filteredLeague != null) {
            delegate.out2("Filtered league: " + delegate.filteredLeague.name);
        } else {
            delegate.out2("NO FILTERED LEAGUE!");
        }

        // On other maps, grounds are restricted to one country: the selected country, or the
        // country of the friend's selected ground or of the selected ground.
        Country pc;
        if (delegate.countryMap) {
            pc = delegate.selectedCountry;
        } else if (delegate.friendMap) {
            pc = delegate.friendSelectedGround.pCountry;
        } else {
            pc = delegate.selectedGround.pCountry;
        }

        for (String dbID : delegate.grounds.keySet()) {
            Ground ground = delegate.grounds.get(dbID);

            // Without a league filter, a ground must be in that country and strictly inside the
            // visible box, edges excluded. On badge maps it must also belong to a men's league of
            // the selected country below level 5.
            if (delegate.filteredLeague == null) {

                if (ground.pCountry == pc) {

                    double lat = ground.latitude;
                    double lng = ground.longitude;

                    if (lat > latsw && lat < latne && lng > longsw && lng < longne) {

                        if (badgeLeagues) {
                            for (League pl : delegate.selectedCountry.leagues) {
                                if (pl.level < 5) {
                                    if (!pl.women) {
                                        if (pl.grounds.contains(ground)) {
                                            delegate.addVisibleGround(ground);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (delegate.filteredLeague == null) {
                                delegate.addVisibleGround(ground);
                            } else {
                                if (delegate.filteredLeague.grounds.contains(ground)) delegate.addVisibleGround(ground);
                            }
                        }
                    }
                }
            } else {
                // With a league filter, every ground listed in the league is shown, regardless of
                // country or viewport.
                if (delegate.filteredLeague.groundIDs.contains(ground.dbID)) delegate.addVisibleGround(ground);
            }
        }

        // A single-ground view replaces everything found above with the selected ground alone.
        if (displayJustSelected) {
            delegate.clearVisibleGrounds();
            delegate.addVisibleGround(delegate.selectedGround);
        }

        for (Ground ground : delegate.visibleGrounds) {

            // The icon is chosen in order: visited (on friend maps, by the friend's visit count)
            // first, then demolished, else the default icon.
            int visitNum = ground.visited;
            if (delegate.friendMap) visitNum = delegate.selectedFriend.timesVisited(ground);
            int iconID = R.drawable.stadion_dag_trans_212x160;
            if (visitNum > 0) {
                iconID = R.drawable.stadion_natt_trans_212x160;
            } else if (ground.demolished) {
                iconID = R.drawable.stadion_revet_trans_212x160;
            }

            LatLng latLng = new LatLng(ground.latitude, ground.longitude);
            if (markedGrounds.add(ground.dbID)) map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(ground.dbID)
                    .infoWindowAnchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(iconID)));

            // Each drawn ground's club leagues go into the comp list that was emptied at the
            // start.
            for (Club club: ground.clubs) {
                if (club.pLeague != null) delegate.addComp(club.pLeague);
            }
        }
        delegate.fixLeague = null;
        groundsDisplayed = true;
        // Recorded for updateMarkers to detect the next pan or zoom.
        previousCenter = map.getCameraPosition().target;
        previousZoomLevel = map.getCameraPosition().zoom;
    }

    /**
     * Takes the bounding box of the grounds of every club in every league of the selected country,
     * plus its other grounds when it has any; null grounds are skipped. When no ground is found,
     * all bounds stay 0. Spans are 1.5 times the extent; for example, latitudes 55 to 69 give
     * center 62 and span 21. boundsCalculated lets initMap skip this next time.
     */
    private void calculateCountryCoords() {

        Country pc = delegate.selectedCountry;
        double minLat = 0.0, maxLat = 0.0, minLong = 0.0, maxLong = 0.0;
        double centerLat, centerLong, spanLat, spanLong;
        Boolean gotfirst = false;

        for (League pl : pc.leagues) {

            for (Club club : pl.clubs) {
                Ground ground = club.pGround;

                if (ground == null) continue;

                if (!gotfirst) {
                    minLat = ground.latitude;
                    maxLat = ground.latitude;
                    minLong = ground.longitude;
                    maxLong = ground.longitude;
                    gotfirst = true;
                } else {
                    if (ground.latitude < minLat) minLat = ground.latitude;
                    if (ground.latitude > maxLat) maxLat = ground.latitude;
                    if (ground.longitude < minLong) minLong = ground.longitude;
                    if (ground.longitude > maxLong) maxLong = ground.longitude;
                }
            }
        }

        if (pc.hasOtherGrounds) {
            for (Ground ground : pc.otherGrounds) {
                if (ground == null) continue;
                if (!gotfirst) {
                    minLat = ground.latitude;
                    maxLat = ground.latitude;
                    minLong = ground.longitude;
                    maxLong = ground.longitude;
                    gotfirst = true;
                } else {
                    if (ground.latitude < minLat) minLat = ground.latitude;
                    if (ground.latitude > maxLat) maxLat = ground.latitude;
                    if (ground.longitude < minLong) minLong = ground.longitude;
                    if (ground.longitude > maxLong) maxLong = ground.longitude;
                }
            }
        }

        centerLat = (minLat + maxLat) / 2;
        centerLong = (minLong + maxLong) / 2;

        spanLat = maxLat - minLat;
        spanLong = maxLong - minLong;

        spanLat = spanLat * 1.5;
        spanLong = spanLong * 1.5;

        pc.minLat = minLat;
        pc.maxLat = maxLat;
        pc.minLong = minLong;
        pc.maxLong = maxLong;
        pc.centerLat = centerLat;
        pc.centerLong = centerLong;
        pc.spanLat = spanLat;
        pc.spanLong = spanLong;
        pc.boundsCalculated = true;
    }

    /**
     * Bounding box over groundList, written to the user bounds fields. An empty list leaves the
     * previous values, or 0 on first use.
     */
    private void calculateUserCoords() {
        Boolean gotfirst = false;

        for (Ground ground : groundList) {
            if (!gotfirst) {
                userMinLat = ground.latitude;
                userMaxLat = ground.latitude;
                userMinLong = ground.longitude;
                userMaxLong = ground.longitude;
                gotfirst = true;
            } else {
                if (ground.latitude < userMinLat) userMinLat = ground.latitude;
                if (ground.latitude > userMaxLat) userMaxLat = ground.latitude;
                if (ground.longitude < userMinLong) userMinLong = ground.longitude;
                if (ground.longitude > userMaxLong) userMaxLong = ground.longitude;
            }
        }

        return;
    }

    /**
     * The OK button opens the subscription screen; cancel just closes the dialog.
     */
    private void showPremiumDialog() {

        String message = "\n" + (String) getResources().getText(R.string.promsg1);
        message = message + "\n\n";

        message = message + (String) getResources().getText(R.string.promsg3);
        message = message + "\n\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
                .setTitle("Futbology Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotoPremium();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // The message view exists only after show(), so it is styled here to center the text.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1, 1, 1, 1);
        textView.setTextSize(16f);
    }

    private void gotoPremium() {
        Intent myIntent = new Intent(MapViewActivity.this, SubscriptionActivity.class);
        startActivity(myIntent);
    }

    /**
     * Both message dialogs close themselves after 2000 ms through a handler on the main thread;
     * this one shows the text as the message.
     */
    private void showMsg(String errstr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(errstr)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog alert = builder.create();
        alert.show();

        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                alert.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);

        return;
    }

    /**
     * Shows the text as the dialog title with an alert icon.
     */
    private void showMsgError(String errstr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(errstr)
                .setIcon(R.drawable.alert);
        final AlertDialog alert = builder.create();
        alert.show();

        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                alert.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
        return;
    }


    /**
     * Sends the user id, the session id, the camera center and the radius, all as strings, in the
     * order the task reads them.
     */
    private void loadNearbyGrounds(int radius) {
        pb.setVisibility(View.VISIBLE);

        gp = map.getCameraPosition().target;
        double lat = gp.latitude;
        double lng = gp.longitude;

        LoadNearbyGroundsTask lt = new LoadNearbyGroundsTask();
        lt.execute(delegate.gUserDBID, delegate.gUserSID, "" + lat, "" + lng, "" + radius);
    }

    private void processNearbyGrounds(String result) {
        // The task can finish after the screen closed, so nothing is touched then.
        if (isFinishing() || isDestroyed()) return;
        pb.setVisibility(View.INVISIBLE);

        if (result.length() == 0) {
            delegate.out2("No grounds returned!");
            return;
        }

        // Only these two exact texts (case-insensitive) are treated as server errors; any other
        // reply is parsed as ground records.
        if (result.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(result);
            return;
        }

        if (result.equalsIgnoreCase("Search error")) {
            return;
        }

        // Grounds are separated by '@'
        String[] gds = result.split("@");
        for (String gd : gds) {
            delegate.addGroundIfNotExists(gd);
        }

        return;
    }

    private class LoadNearbyGroundsTask extends AsyncTask<String, Void, String> {

        /**
         * Arguments arrive as user id, session id, latitude, longitude and radius. They are sent
         * as a form-encoded POST in this key order, and the whole reply body is returned as text.
         */
        protected String doInBackground(String... arg0) {

            Reader reader = null;

            try {

                String function = "exgroundsnearby";
                URL url = new URL("https://api.example/" + function);

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", arg0[0]);
                params.put("gSID", arg0[1]);
                params.put("lat", arg0[2]);
                params.put("long", arg0[3]);
                params.put("radius", arg0[4]);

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
                // Only the connect timeout is set, at 60 seconds; reading uses the connection's
                // default.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = reader.read()) >= 0; )
                    sb.append((char) c);
                return sb.toString();

            } catch (Exception e) {
                delegate.out2("" + e);
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            processNearbyGrounds(result);
        }
    }

    /**
     * A single inflated view is reused for every marker and refilled on each request. The marker
     * title holds the ground's id, which is looked up in the application's ground table.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getLayoutInflater().inflate(R.layout.mapgrounddetails2, null);

        CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning the view here means the whole window, frame included, is this layout, so
            // getInfoContents is not consulted.
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        private void render(Marker marker, View view) {

            String title = marker.getTitle();
            // For an empty or unknown title the view is returned unchanged, still showing the last
            // rendered ground.
            if (title == null || title.length() == 0) return;

            Ground ground = delegate.grounds.get(title);
            if (ground == null) return;

            TextView titleUi = view.findViewById(R.id.groundName);
            titleUi.setText(ground.name);


            LinearLayout ll = view.findViewById(R.id.llclubs);
            // Club rows from the previous marker are removed before this ground's clubs are added.
            ll.removeAllViews();

            for (Club pc : ground.clubs) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 10, 0, 10);

                LinearLayout llh = new LinearLayout(MapViewActivity.this);
                llh.setOrientation(LinearLayout.HORIZONTAL);
                llh.setGravity(Gravity.CENTER_VERTICAL);
                ll.addView(llh);

                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                        diptopix(35),
                        diptopix(35));
                lllp.setMargins(5, 0, 0, 0);

                ImageView logo = new ImageView(MapViewActivity.this);
                logo.setLayoutParams(lllp);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each club's logo is loaded by Glide from a URL built from the club's id, with
                // the default logo shown until it arrives.
                String lurl = "https://logos.example/" + pc.dbID + ".png";
                Glide.with(getApplicationContext())
                        .load(lurl)
                        .placeholder(R.drawable.defaultclublogo).into(logo);
                llh.addView(logo);

                LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout llv = new LinearLayout(MapViewActivity.this);
                llv.setLayoutParams(lllp2);
                lllp2.setMargins(0, 0, 0, 10);
                llv.setOrientation(LinearLayout.VERTICAL);
                llh.addView(llv);

                LinearLayout.LayoutParams lp_name = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp_name.setMargins(20, 0, 0, 0);

                TextView tv = new TextView(MapViewActivity.this);
                tv.setLayoutParams(lp_name);
                tv.setTextSize(14f);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setText(pc.name);
                llv.addView(tv);

                // A club's league line appears only when the club has a league below level 40.
                if (pc.pLeague != null) {
                    if (pc.pLeague.level < 40) {
                        TextView lgtv = new TextView(MapViewActivity.this);
                        lgtv.setLayoutParams(lp_name);
                        lgtv.setTextSize(12f);
                        lgtv.setTextColor(Color.DKGRAY);
                        lgtv.setTypeface(null, Typeface.NORMAL);
                        lgtv.setText(pc.pLeague.name);
                        llv.addView(lgtv);
                    }
                }
            }
        }
    }

    /**
     * Converts dp to whole pixels, truncating; for example, 35dp at density 2.0 gives 70px.
     */
    private int diptopix(float dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        // Returning false also lets the map's default marker handling run, which moves the camera
        // and so leads to an idle-event redraw.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // The selected ground is stored on the application object for the detail screen to read;
        // markers whose title is not in the ground table open nothing.
        String tt = marker.getTitle();
        delegate.selectedGround = delegate.grounds.get(tt);
        if (delegate.selectedGround == null) return;
        Intent myIntent = new Intent(MapViewActivity.this, GroundLogoActivity.class);
        myIntent.putExtra("OG", 1);
        startActivity(myIntent);
    }
}
