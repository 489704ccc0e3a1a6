/*
 * Shows a map with a pin at its centre, used either to choose a new ground's position (when the
 * launching intent carries AG = 1) or to choose the location to search from. The map arrives
 * asynchronously in onMapReady, which calls initMap; onResume calls initMap again once the map is
 * ready, and initMap rebuilds the markers and places the camera. Every time the camera comes to
 * rest, updateMarkers writes the map centre into the application object, either as
 * newGroundLocation or as searchLocation, and then redraws the pin. In add mode it also fetches
 * nearby grounds from a web service in an AsyncTask and draws markers for grounds of the selected
 * country. The location button geocodes the chosen position into newGroundAddress and finishes the
 * activity, so all results pass back through the shared GroundhopperApplication.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Acts as its own map-ready, marker-click and info-window-click callback. The map field stays null
 * until onMapReady, and initMap and the location button return early until mapIsReady is set.
 */
public class PositionMapActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    private GoogleMap map;
    /**
     * The centre last used to place the camera. initMap, the location button and loadNearbyGrounds
     * each reassign it.
     */
    private LatLng gp;
    private TextView tvOccupied;
    private ProgressBar pb;
    private Button satButton, standardButton, locButton;
    /**
     * The single centre pin. drawPin removes the old marker before adding a new one.
     */
    private Marker pin = null;
    /**
     * Camera zoom truncated to an int and recorded by drawPin or drawGrounds. updateMarkers
     * compares against it, so a zoom from 15.2 to 15.8 does not count as a change.
     */
    private int previousZoomLevel;
    private LatLng previousCenter;
    private int apiLevel;
    int defaultZoom = 10;
    /**
     * addingGround comes from the intent. msgDisplayed is never reset, so the zoom hint appears at
     * most once per instance. zoomToAddress makes the next camera-idle event skip writing
     * newGroundLocation.
     */
    private Boolean addingGround = false, msgDisplayed = false, zoomToAddress = false, mapIsReady = false;
    private Boolean userChangedLocation; //Set to true if user has changed location by navigating the map
    private GroundhopperApplication delegate;
    private ArrayList<Ground> groundList;
    // The grounds that have a marker since the map was last cleared: drawGrounds adds none twice.
    private HashSet<String> markedGrounds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.positionmap);

        // The application object holds all state shared with other screens: locations, flags,
        // grounds and the user's session.
        delegate = (GroundhopperApplication) getApplicationContext();

        tvOccupied = (TextView)findViewById(R.id.tvOccupied);
        pb = (ProgressBar)findViewById(R.id.pbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.themap);
        // onMapReady receives the map later. Until then mapIsReady is false and map is null.
        mapFragment.getMapAsync(this);

        locButton = (Button)findViewById(R.id.locbutton);
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mapIsReady) {
                    return;
                }
                if (addingGround) {
                    //Complete ground add and save position
                    String addLocality = "", addSubLocality = "", addStreet = "", addPostCode = "";
                    List<Address> addresses = null;
                    Geocoder gcd = new Geocoder(PositionMapActivity.this);
                    // updateMarkers keeps this value in step with the map centre while in add
                    // mode.
                    Location l = delegate.newGroundLocation;

                    // With no chosen location yet, the click does nothing and the activity stays
                    // open.
                    if (l != null) {
                        // Marked as set before geocoding, so a failed address lookup still keeps
                        // the position.
                        delegate.addedGroundPositionOK = true;
                        try {
                            // Requests at most one address. Any exception is logged and handled
                            // the same as finding no address.
                            addresses = gcd.getFromLocation(l.getLatitude(),
                                    l.getLongitude(), 1);
                        } catch (Exception e) {
                            delegate.out2(e.toString());
                            addresses = null;
                        }

                        if (addresses != null) {
                            Address addressObj = null;
                            if (!addresses.isEmpty()) {
                                addressObj = addresses.get(0);
                            }

                            // Each Address getter may return null, and on 120 a null turns into
                            // the literal text "null".
                            addLocality = addressObj != null ? addressObj.getLocality() : "";
                            addSubLocality = addressObj != null ? addressObj.getSubLocality() : "";
                            addStreet = addressObj != null ? addressObj.getThoroughfare() : "";
                            addPostCode = addressObj != null ? addressObj.getPostalCode() : "";

                        }
                        String address = addStreet += ", " + addPostCode + " " + addLocality;
                        delegate.newGroundAddress = address;
                        delegate.newGroundAddress = delegate.newGroundAddress.replace("null", "");

                        // The chosen position and address stay on the application object for the
                        // caller to read.
                        PositionMapActivity.this.finish();
                    }

                } else {

                    //Go to current location and update map
                    if (delegate.myLocation != null) {
                        // When not adding a ground, recentre on the device position. moveCamera is
                        // immediate, so drawPin reads the new centre.
                        gp = new LatLng(delegate.myLocation.getLatitude(), delegate.myLocation.getLongitude());
                        map.moveCamera(CameraUpdateFactory.newLatLng(gp));
                        drawPin();
                        // Clearing searchLocationSet makes initMap fall back to the device
                        // position next time.
                        delegate.searchLocation = delegate.myLocation;
                        delegate.searchLocationSet = false;
                        // userChangedLocation is true only after a pan since the last onResume.
                        // Only then does the search need refreshing.
                        if (userChangedLocation) {
                            delegate.searchParamsChanged = true;
                        }
                    }
                }
            }
        });

        standardButton = (Button)findViewById(R.id.standardbutton);
        // The map starts as the standard type, so its button is disabled and the satellite button
        // is enabled. The two listeners swap these states.
        standardButton.setText(getResources().getText(R.string.standard));
        standardButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        standardButton.setOnClickListener(setStandard);
        standardButton.setEnabled(false);

        satButton = (Button)findViewById(R.id.satbutton);
        satButton.setText(getResources().getText(R.string.satellite));
        satButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        satButton.setOnClickListener(setSat);
        satButton.setEnabled(true);

        groundList = new ArrayList<Ground>();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        delegate.out2("onMapReady.");
        map = googleMap;
        mapIsReady = true;
        // The built-in my-location button is hidden because locButton does that job.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // Camera idle also fires after programmatic moveCamera calls, so updateMarkers runs after
        // every initMap camera placement too.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                updateMarkers(); //Draw pin and update markers (if zoom level is high)
            }
        });

        // onResume also calls initMap once the map is ready. Each call clears the map first, so
        // running it twice simply rebuilds the same state.
        initMap();
    }

    @Override
   public void onResume() {
        super.onResume();

        // The spinner stays visible only while a nearby-grounds request is running.
        pb.setVisibility(View.INVISIBLE);

        // If delegate.initiated is false, the shared state has been lost. The launch intent is
        // restarted with CLEAR_TOP, and this activity finishes without setting up the map.
        if (delegate != null && delegate.initiated) {
            // Suppresses the transition animation.
            overridePendingTransition(0, 0);
        } else {
            //Groundhopper has been stopped but activity has been restored, relaunch:
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // Isolates the night-mode bits of uiMode. Outside night mode, the system bar icons are
        // drawn dark.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Boolean isNightMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNightMode, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "AG" key reads as 0, so add mode needs the value to be exactly 1.
            addingGround = (extras.getInt("AG") == 1);
        } else {
            addingGround = false;
        }

        tvOccupied.setVisibility(View.GONE);

        // Set before initMap, which relabels and hides the button while a ground is added.
        locButton.setVisibility(View.VISIBLE);
        locButton.setText((String) getResources().getText(R.string.currentloc));

        if (mapIsReady) {
            initMap();
        }

        // Reset on every resume, so only pans made after this point mark the search as changed.
        userChangedLocation = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait orientation after any configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * clear() removes every marker, including the pin and the ground markers, so markedGrounds
     * must be emptied too. Otherwise drawGrounds would skip grounds that no longer have a marker.
     */
    private void initMap() {
        if (!mapIsReady) {
            return;
        }
        map.getUiSettings().setMapToolbarEnabled(false);
        map.clear();
        markedGrounds.clear();

        if (addingGround) {
            locButton.setText((String) getResources().getText(R.string.done));

            Location groundLocation = delegate.newGroundLocation;
            // A previously stored ground location reopens the map at zoom 15, the same level at
            // which updateMarkers loads nearby grounds.
            if (delegate.addedGroundPositionOK || groundLocation != null) {
                //A ground location has already been set, set the map to that position
                gp =  new LatLng(groundLocation.getLatitude(), groundLocation.getLongitude() );
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 15));

                // The done button stays hidden until the position is confirmed. updateMarkers
                // shows it once zoom reaches 18.
                if (!delegate.addedGroundPositionOK) {
                    //Pin position has not yet been set, so disable "done"-button
                    locButton.setVisibility(View.GONE);
                } else {
                    locButton.setVisibility(View.VISIBLE);
                }
                // Stops the idle event from this jump being taken as the user choosing a position.
                // Then nearby grounds within 3000 m of the new target are requested.
                zoomToAddress = true;
                loadNearbyGrounds(3000);

            } else {
                //No location set yet, zoom into country
                Country country = delegate.addGroundSelectedCountry;
                // Bounds are computed once per Country object and cached on it through
                // boundsCalculated.
                if (!country.boundsCalculated) {
                    calculateCountryCoords();
                }

                LatLng southwest = new LatLng(country.minLat, country.minLong);
                LatLng northeast = new LatLng(country.maxLat, country.maxLong);
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                LatLng center = bounds.getCenter();

                try {
                    int width = delegate.screenWidth;
                    // The viewport height is the screen height less 50 dp, converted to pixels,
                    // with zero padding around the bounds.
                    int height = delegate.screenHeight - diptopix(50);
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));

                } catch (Exception e) {
                    //map may not have bounds yet
                    delegate.out2(e.getLocalizedMessage());
                }

                // Without a stored location, the next camera movement is written straight into
                // newGroundLocation.
                zoomToAddress = false;
            }

            drawPin();

            // Reopening at a known location counts as having shown the hint, so the zoom hint is
            // skipped.
            if (zoomToAddress) {
                msgDisplayed = true;
            }

            if (!msgDisplayed) {
                showMsg((String) getResources().getText(R.string.zoomfurther));
                msgDisplayed = true;
            }

        } else {
            //Check if search location set
            if (!delegate.searchLocationSet) {
                //No location set; check current position
                Location location = delegate.myLocation;

                if (delegate.myLocation != null) {
                    gp = new LatLng(location.getLatitude(), location.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, defaultZoom));
                } else {
                    //Default position at lat 0, long 0:
                    gp = new LatLng(0, 0);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, defaultZoom));
                }
            } else {
                //Search location has been set; show pin here:
                gp = new LatLng(delegate.searchLocation.getLatitude(), delegate.searchLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, defaultZoom));
            }
            drawPin();
        }
    }

    /**
     * Records the current centre and truncated zoom as the baseline for updateMarkers, then
     * redraws the pin there. The green pushpin appears only in add mode at zoom 18 or more. For
     * example, zoom 17.9 truncates to 17 and gives pushpin2.
     */
    private void drawPin() {
        //Pin is displayed in the centre of the map:
        previousCenter = map.getCameraPosition().target;
        previousZoomLevel = (int) map.getCameraPosition().zoom;

        Boolean near = false;
        Boolean occupied = false;
        if (previousZoomLevel >= 18 ) { near = true; }
        delegate.out2("near = " + occupied);

        if (!near) { near = false; }
        if (!addingGround) { near = false; }
        // Removing the old pin keeps at most one pin on the map.
        if (pin != null) { pin.remove(); }
        if (near) {
            pin = map.addMarker(new MarkerOptions()
                    .position(previousCenter)
                    .title("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.pushpingreen)));
        } else {
            pin = map.addMarker(new MarkerOptions()
                    .position(previousCenter)
                    .title("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.pushpin2)));
        }

        if (addingGround) {
            if (previousZoomLevel < 18 ) {
                tvOccupied.setVisibility(View.GONE);
            } else if (occupied) {
                tvOccupied.setVisibility(View.GONE);
            } else {
                tvOccupied.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles three cases against the baseline set by drawPin. First, in add mode, any change
     * stores the centre, fetches grounds, draws grounds and redraws the pin. Second, outside add
     * mode, a zoom-only change just redraws the pin. Third, outside add mode, a pan becomes the
     * new search location.
     */
    private void updateMarkers() {
        //Process map Camera (move or zoom)
        LatLng newCenter = map.getCameraPosition().target;
        int newZoomLevel = (int) map.getCameraPosition().zoom;

        double lat = newCenter.latitude;
        double lng = newCenter.longitude;

        if (addingGround && (newZoomLevel != previousZoomLevel || !newCenter.equals(previousCenter))) {
            delegate.out2("Map moved");
            delegate.out2("Zoom level: " + newZoomLevel);
            // zoomToAddress covers exactly one event and is cleared here, so the next movement is
            // stored normally.
            if (!zoomToAddress) {
                delegate.out2("zoomToAddress = " + zoomToAddress);
                if (delegate.newGroundLocation == null) {
                    // Created on first use. Afterwards the same Location object is updated in
                    // place.
                    delegate.newGroundLocation = new Location("foo");
                }
                delegate.newGroundLocation.setLatitude(lat);
                delegate.newGroundLocation.setLongitude(lng);
            } else {
                zoomToAddress = false;
            }

            Boolean nearVisible = false;
            Boolean occupied = false;
            // Zoom 18 is the same threshold drawPin uses for the green pin. The done button is
            // shown only at that level or closer.
            if (newZoomLevel < 18 ) {
                nearVisible = false;
            } else {
                nearVisible = true;
            }

            if (!nearVisible) { occupied = false;}

            if (nearVisible) {
                locButton.setVisibility(View.VISIBLE);
            } else {
                locButton.setVisibility(View.GONE);
            }

            // Grounds are fetched only at integer zoom exactly 15, with a 5000 m radius. Zooming
            // out from 16 to 15 without panning skips the request, because 15 <= 16 and the centre
            // is unchanged. Zooming in from 14 to 15 fetches, because 15 <= 14 is false.
            if (newZoomLevel == 15) {
                if (newZoomLevel <= previousZoomLevel && newCenter.equals(previousCenter)) {
                    //Only zoomed out 1 level and has not moved, no need to load new grounds
                    delegate.out2("Map has not moved, skip loading nearby grounds!");
                } else {
                    loadNearbyGrounds(5000);
                }
            }
            // Ground markers appear from zoom 15 upward. Grounds from a fetch started just above
            // arrive asynchronously, so they are drawn on a later idle event.
            if (newZoomLevel > 14) {
                drawGrounds();
            }
            // Run last, so the baseline reflects this camera position.
            drawPin();

        } else if (newZoomLevel != previousZoomLevel) {
            //User has zoomed out but not panned
            drawPin();

        } else if (!newCenter.equals(previousCenter)) {
            //User has panned and is not adding ground
            userChangedLocation = true; //Used to update search results later
            // Tells other screens that the search must be rerun.
            delegate.searchParamsChanged = true;

            // An existing search location is moved in place. A new one is created only when none
            // is set.
            if (delegate.searchLocationSet == false) {
                delegate.searchLocation = new Location("serchFrom");
            }
            delegate.searchLocation.setLatitude(lat);
            delegate.searchLocation.setLongitude(lng);
            delegate.searchLocationSet = true;
            delegate.searchLocationChanged = true;
            delegate.out2("New search location: " + delegate.searchLocation.toString());
            drawPin();
        }
    }

    /**
     * The dialog closes itself after 2000 ms through a Handler on the calling thread's looper,
     * which is the main thread here.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PositionMapActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(msg).setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Same auto-dismiss timing as showMsg, but the message is shown as the title in a dark theme
     * with an alert icon.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PositionMapActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg).setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Computes the bounding box of the primary ground of every club in every league, plus
     * otherGrounds when hasOtherGrounds is set. The first ground found seeds all four extremes.
     * For example, grounds at (59, 10) and (61, 12) give centre (60, 11) and spans 3 and 3, since
     * each span is 1.5 times the extent. If there are no grounds, all values stay 0.
     */
    private void calculateCountryCoords() {
        Country country = delegate.addGroundSelectedCountry;

        double minLat = 0.0, maxLat = 0.0, minLong = 0.0, maxLong = 0.0;
        Boolean firstGround =  false;
        for (League league : country.leagues) {
            for (Club club : league.clubs) {
                Ground ground = club.pGround;
                // Clubs without a primary ground do not affect the bounds.
                if (ground == null) { continue; }
                if (!firstGround) {
                    firstGround = true;
                    minLat = ground.latitude;
                    maxLat = ground.latitude;
                    minLong = ground.longitude;
                    maxLong = ground.longitude;
                    continue;
                }
                if (ground.latitude < minLat) { minLat = ground.latitude; }
                if (ground.latitude > maxLat) { maxLat = ground.latitude; }
                if (ground.longitude < minLong) { minLong = ground.longitude; }
                if (ground.longitude > maxLong) { maxLong = ground.longitude; }
            }
        }

        if (country.hasOtherGrounds) {
            for (Ground og : country.otherGrounds) {
                Ground ground = og;
                if (ground == null) { continue; }
                if (!firstGround) {
                    firstGround = true;
                    minLat = ground.latitude;
                    maxLat = ground.latitude;
                    minLong = ground.longitude;
                    maxLong = ground.longitude;
                    continue;
                }
                if (ground.latitude < minLat) { minLat = ground.latitude; }
                if (ground.latitude > maxLat) { maxLat = ground.latitude; }
                if (ground.longitude < minLong) { minLong = ground.longitude; }
                if (ground.longitude > maxLong) { maxLong = ground.longitude; }
            }
        }

        // Only the min/max values are read by initMap here. The centre and spans are stored on the
        // country for other readers.
        double centerLat = (minLat + maxLat) / 2;
        double centerLong = (minLong + maxLong) / 2;
        double spanLat = (maxLat - minLat) * 1.5;
        double spanLong = (maxLong - minLong) * 1.5;

        country.minLat = minLat;
        country.maxLat = maxLat;
        country.minLong = minLong;
        country.maxLong = maxLong;
        country.centerLat = centerLat;
        country.centerLong = centerLong;
        country.spanLat = spanLat;
        country.spanLong = spanLong;
        country.boundsCalculated = true;
    }

    /**
     * Shows the spinner, then starts the task. The five string arguments are user DB id, session
     * id, latitude, longitude and radius, in the order doInBackground reads params[0] to
     * params[4].
     */
    private void loadNearbyGrounds(int radiusMetres) {
        //Before removing ground marker, load nearby grounds from delegate:
        pb.setVisibility(View.VISIBLE);
        gp = map.getCameraPosition().target;
        double lat = gp.latitude;
        double lng = gp.longitude;
        delegate.out2("Checking nearby grounds:" + lat + "," + lng + ", radius: " + radiusMetres);
        LoadNearbyGroundsTask loadNearbyGroundsTask = new LoadNearbyGroundsTask();
        loadNearbyGroundsTask.execute(delegate.gUserDBID, delegate.gUserSID, "" + lat, "" + lng, "" + radiusMetres);
    }

    /**
     * The response may arrive after the activity has finished. The check keeps views from being
     * touched in that case.
     */
    private void processNearbyGrounds(String response) {
        //Parse URL response
        if (!isFinishing() && !isDestroyed()) {
            pb.setVisibility(View.INVISIBLE);
            // An empty body or either of the two error strings stops processing. Any other text is
            // split on "@" and each record is passed to the application object.
            if (response.length() == 0) {
                delegate.out2("No grounds returned!");
                return;
            }
            if (response.equalsIgnoreCase("Server authentication error!")) {
                showMsgError(response);
                return;
            }
            if (response.equalsIgnoreCase("Search error")) {
                return;
            }

            // Split response into records:
            String[] splitStrings0 = response.split("@");
            for (String record : splitStrings0) {
                delegate.addGroundIfNotExists(record);
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so
     * processNearbyGrounds can safely touch views.
     */
    private class LoadNearbyGroundsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://service.example/exgroundsnearby");

                // LinkedHashMap keeps insertion order, so the form fields are sent in this order.
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("gUserDBID", params[0]);
                response.put("gSID", params[1]);
                response.put("lat", params[2]);
                response.put("long", params[3]);
                response.put("radius", params[4]);

                // Produces a body such as "gUserDBID=..&gSID=..&lat=59.9&long=10.7&radius=5000".
                // Each key and value is URL-encoded as UTF-8, and "&" is added only between pairs.
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : response.entrySet()) {
                    if (postData.length() != 0) {
                        postData.append('&');
                    }
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the byte count of the UTF-8 body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                StringBuilder sb = new StringBuilder();
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Reads one character at a time until end of stream and returns the whole body as
                // a single string.
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char)c);
                String result = sb.toString();

                return result;

            } catch (Exception e) {
                delegate.out2(e.toString());
                // Any exception is logged, and the literal "error" is handed to onPostExecute.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processNearbyGrounds(result);
        }
    }

    /**
     * Rebuilds the application object's visible-ground list, then adds markers. A ground qualifies
     * only if it belongs to the selected country and lies strictly inside the visible region.
     * Below zoom 11, a ground also needs its first club's league level to be under 6.
     */
    private void drawGrounds() {
        delegate.out2("Drawing grounds.");
        delegate.clearVisibleGrounds();
        Country selectedCountry = delegate.addGroundSelectedCountry;
        LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        double minLat = latLngBounds.southwest.latitude;
        double maxLat = latLngBounds.northeast.latitude;
        double minLong = latLngBounds.southwest.longitude;
        double maxLong = latLngBounds.northeast.longitude;
        LatLng boundsCenter = latLngBounds.getCenter();
        delegate.out2("bounds center: " + boundsCenter);

        double zoomLevel = map.getCameraPosition().zoom;
        double groundLat, groundLong;
        for (Object key : delegate.grounds.keySet()) {
            Ground ground = (Ground) delegate.grounds.get(key);

            // Compares object identity with the selected Country, not equality.
            if (ground.pCountry != selectedCountry) {
                continue;
            }

            groundLat = ground.latitude;
            groundLong = ground.longitude;

            if (groundLat > minLat && groundLat < maxLat && groundLong > minLong && groundLong < maxLong) {
                if (zoomLevel < 11.0) {
                    if (ground.clubs.size() >= 1) {
                        int clubLevel = ground.clubs.get(0).pLeague.level;
                        if (clubLevel < 6) {
                            delegate.addVisibleGround(ground);
                        }
                    }
                } else {
                    delegate.addVisibleGround(ground);
                }
            }
        }

        delegate.out2("Visible grounds: " + delegate.visibleGrounds.size());

        // A visited ground gets the night icon even if it is demolished. An unvisited demolished
        // ground gets the demolished icon, and every other ground gets the day icon.
        for (Ground ground : delegate.visibleGrounds) {
            int icon = R.drawable.stadion_dag_trans_212x160;
            if (ground.visited > 0) {
                icon = R.drawable.stadion_natt_trans_212x160;
            } else {
                if (ground.demolished) {
                    icon = R.drawable.stadion_revet_trans_212x160;
                }
            }
            LatLng groundMarkerPos = new LatLng(ground.latitude, ground.longitude);
            // HashSet.add returns false for an id it already holds, so each ground gets one marker
            // until initMap clears the map. The dbID title is the key render uses.
            if (markedGrounds.add(ground.dbID)) map.addMarker(new MarkerOptions()
                    .position(groundMarkerPos)
                    .title(ground.dbID)
                    .infoWindowAnchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory
                            .fromResource(icon)));
        }
        // Resetting the baseline here means the following drawPin call sees the same camera.
        previousCenter = map.getCameraPosition().target;
        previousZoomLevel = (int) map.getCameraPosition().zoom;
    }

    /**
     * Field initialisers run before onCreate, so both listeners exist when the buttons are wired
     * up.
     */
    Button.OnClickListener setStandard = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            standardButton.setEnabled(false);
            satButton.setEnabled(true);
        }
    };

    Button.OnClickListener setSat = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            standardButton.setEnabled(true);
            satButton.setEnabled(false);
        }
    };

    /**
     * Returning false also lets the map's default behaviour run: it centres on the marker and
     * opens its window. In add mode, the resulting idle event then stores that marker's position
     * as the map centre.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) { }

    /**
     * One inflated view is reused for every marker. Because getInfoWindow never returns null, the
     * map uses it for the whole window, not getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;

        CustomInfoWindowAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.mapgrounddetails, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        /**
         * Markers with an empty title, such as the pin, and ids missing from delegate.grounds
         * leave the view's text unchanged.
         */
        private void render(Marker marker, View view) {
            String id = marker.getTitle();
            if (id != null && id.length() != 0) {
                //id is the ground dbid
                Ground ground = (Ground) delegate.grounds.get(id);
                if (ground == null) { return; }
                TextView titleUi = ((TextView) view.findViewById(R.id.groundName));
                TextView snippetUi = ((TextView) view.findViewById(R.id.groundTeams));
                titleUi.setText(ground.name);
                snippetUi.setText(ground.subtitle());
            }
        }
    }

    /**
     * For example, 50 dp at display density 2.0 gives 100 px. The result is truncated to an int.
     */
    private int diptopix(float dps) {
        //convert dp units to pixels:
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
    }
}
