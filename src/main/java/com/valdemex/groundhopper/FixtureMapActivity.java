/*
 * Shows fixtures as markers on a map around the search or device location, filtered by the visit,
 * league-level and gender settings held on the application object. onMapReady draws the position
 * marker and fixture pins once the map arrives, and each later onResume clears and redraws them.
 * Each fixture marker carries its fixtureID as title, which the info window adapter and the info
 * window click use to find the Match again. The click stores that match and its ground on the
 * application object and opens the match screen. A stored preference flag decides whether the
 * camera recenters.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.util.Iterator;

public class FixtureMapActivity extends AppCompatActivity implements OnMapReadyCallback,GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    private GroundhopperApplication delegate;
    private GoogleMap map;
    private String ds="";
    private Match selectedFixture;
    private Boolean loadGlobalFixtures=false;
    /**
     * Camera zoom used when recentering; it is 14 until onResume maps the selected radius to a
     * wider level.
     */
    private int zoomLevel=14;
    /**
     * Set in onResume from the updateMap preference and cleared once the camera has moved, so the
     * view recenters only on request.
     */
    private Boolean updateMap;
    private Boolean mapIsReady=false;

    private TextView headerText;
    private ProgressBar pb;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fixturemap);

        delegate = (GroundhopperApplication)getApplicationContext();
        // Without an initiated application object there are no fixtures to show, so the app is
        // restarted from its launch activity with FLAG_ACTIVITY_CLEAR_TOP.
        if(delegate==null || delegate.initiated==false) {
            // Restart the app from its launch activity
            Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
            finish();
            return;
        }


        headerText=findViewById(R.id.fixtureHeaderText);
        pb = findViewById(R.id.pbar);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fixmap);
        // The map arrives asynchronously in onMapReady. Until then mapIsReady stays false and
        // onResume skips drawing.
        mapFragment.getMapAsync(this);
    }

    public void onResume()
    {
        super.onResume();

        pb.setVisibility(View.INVISIBLE);

        if(delegate==null || delegate.initiated==false) {
            startActivity(new Intent(this,  UserDrawerActivity.class));
            this.finish();
            return;
        }

        boolean nightModeOn = (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(),!nightModeOn, FixtureMapActivity.this);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String dss=extras.getString("ds");
            // The extra holds two parts joined by "@": the text before it becomes the header and
            // the text after it is kept in ds. For example, "Nearby@x" shows "Nearby".
            String[] parts=dss.split("@");
            headerText.setText(parts[0]);
            ds=parts[1];
        }
        SharedPreferences prefs = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
        if(prefs!=null)
        {
            String ustr="0";
            ustr=prefs.getString("updateMap", "0");
            // The flag is reset to "0" right after reading, so one request to recenter is used up
            // by one resume.
            if(ustr.equalsIgnoreCase("1")) updateMap=true; else updateMap=false;

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("updateMap","0");
            edit.commit();
            edit=null;
        }
        if(updateMap) {
            // A larger radius index zooms further out, e.g. radius 1 gives zoom 6; any value other
            // than 0 to 2 gives 11.
            switch(delegate.selectedRadius) {
                case 0: zoomLevel=8; break;
                case 1: zoomLevel=6; break;
                case 2: zoomLevel=5; break;
                default: zoomLevel=11; break;
            }
        }
        delegate.out2("Map is ready: "+mapIsReady);
        // On later resumes the map already exists, so the markers are cleared and redrawn to pick
        // up changed fixtures or filters.
        if(mapIsReady)  {
            map.getUiSettings().setMapToolbarEnabled(false);
            map.clear();
            drawMapLocation();
            drawGrounds();
        }

    }



    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onLowMemory()   {
     super.onLowMemory();
        
    }
    


     @Override
     public void onMapReady(GoogleMap map) {
         delegate.out2("onMapReady.");


         this.map=map;
         // Marks the map usable so that onResume redraws it on the next resume.
         mapIsReady=true;

         this.map.getUiSettings().setMyLocationButtonEnabled(false);

         // The custom info windows and both listeners are set before the first draw, so every
         // marker uses them.
         this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
         this.map.setOnMarkerClickListener(this);
         this.map.setOnInfoWindowClickListener(this);

         drawMapLocation();
         drawGrounds();
     }

    protected void drawMapLocation()
    {
        Location l;

        if(delegate==null) return;

        // A set search location takes priority over the device location for centering, while the
        // position marker always uses the device location.
        if (delegate.searchLocationSet) {
            l = delegate.searchLocation;
        } else {
            l = delegate.myLocation;
        }
        showMyPosition();

        if (l == null) {
            return;
        }


        // The camera moves only when recentering was requested. The flag is then cleared so that
        // later redraws keep the user's pan and zoom.
        if(updateMap) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomLevel));
            updateMap=false;
        }


    }

    protected void drawGrounds() {
        Iterator<Match> itr;
        Match m;
        LatLng latlng;
        BitmapDescriptor bm;

        // Any exception while building markers ends the loop, leaving the markers added so far on
        // the map.
        try {
            itr=delegate.fixturesInMap.iterator();
            while(itr.hasNext()) {
                m=itr.next();

                // Only fixtures that pass the filter get a pin, and its icon shows whether the
                // ground has been visited (visited not 0).
                if(filterFixture(m)==true) {
                    latlng = new LatLng(m.ground.latitude, m.ground.longitude);

                    if(m.ground.visited==0) {
                       bm = BitmapDescriptorFactory.fromResource(R.drawable.fixturepinnovisit);
                    }
                    else {
                       bm = BitmapDescriptorFactory.fromResource(R.drawable.fixturepinvisit);
                    }

                    // The fixtureID title is the key later used to find this match again from the
                    // marker.
                    map.addMarker(new MarkerOptions().position(latlng).title(m.fixtureID).infoWindowAnchor(0.5f, 0).icon(bm));
                }

             }
        }
        catch(Exception e) {return;}

    }
    protected void showMyPosition() {

        if(delegate.myLocation==null) return;

        LatLng latlng=new LatLng(delegate.myLocation.getLatitude(),delegate.myLocation.getLongitude());
        // The fixed title "myposition" lets the info window code tell this marker apart from
        // fixtures.
        map.addMarker(new MarkerOptions().position(latlng).title("myposition").icon(BitmapDescriptorFactory.fromResource(R.drawable.mypos)));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        // Returning false keeps the map's default marker behaviour, such as centering on the
        // marker, after the info window is shown.
        return(false);
    }
    @Override
    public void onInfoWindowClick(Marker marker) {
       Iterator<Match> itr;
        Match m;
        // The position marker has no fixture, so clicking its window does nothing.
        if(marker.getTitle().equalsIgnoreCase("myposition")) return;
        itr=delegate.fixturesInMap.iterator();
        while(itr.hasNext()) {
            m=itr.next();
            if(m.fixtureID.equalsIgnoreCase(marker.getTitle())) {
                selectedFixture=m;
                break;
            }
        }
        // The match and its ground are stored on the application object, which is how the opened
        // match screen receives them; shownearby is passed as false.
        delegate.selectedGround=selectedFixture.ground;
        delegate.selectedMatch=selectedFixture;
        Intent i = new Intent(FixtureMapActivity.this, FutureMatchActivity.class);
        i.putExtra("shownearby",false);
        startActivity(i);

    }

    private boolean filterFixture(Match m) {
        Ground g=m.ground;
        boolean willShow=true;
        Iterator<League> itr;
        int i;

        // When only unvisited grounds are wanted, a visited ground is hidden.
        if(delegate.showUnvisitedGrounds && g.visited!=0) willShow=false;

        // A minLeagueLevel below 11 turns on the league filter. The fixture is kept only if some
        // league matching the selected gender has a level at or below the minimum and lists this
        // ground, or if the home team is a national team. With a minimum of 3, a ground used by a
        // level 2 league passes, but one used only by level 5 leagues does not.
        if(delegate.minLeagueLevel<11) {
            itr=delegate.leagues.values().iterator();
            i=0;
            while(itr.hasNext()) {
                League k=itr.next();
                if(delegate.selectedGender==GroundhopperApplication.kOnlyMen && k.women==true) continue;
                if(delegate.selectedGender==GroundhopperApplication.kOnlyWomen && k.women==false) continue;
                if(k.level<=delegate.minLeagueLevel && k.groundIDs.contains(g.dbID)) {i=1; break;}
            }
            if(i==0 && m.homeTeam.nationalTeam==true) i=1;
            if(willShow==true && i==0) willShow=false;
        }
        // The gender checks return false directly, so they apply even when the earlier rules would
        // show the fixture.
        Boolean wf=delegate.isWomenFixture(m);
        if(wf && delegate.selectedGender==GroundhopperApplication.kOnlyMen) return(false);
        if(wf==false && delegate.selectedGender==GroundhopperApplication.kOnlyWomen) return(false);

        return(willShow);
    }

    /**
     * Renders marker details into a single view that is inflated once and reused for every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;
        CustomInfoWindowAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.fixmapdetails, null);
        }

        @Override
        public View getInfoWindow(Marker mapMarker) {

            // Returning a non-null view here makes the map use it as the whole window, so
            // getInfoContents only repeats the same rendering.
            render(mapMarker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        private void render(Marker mapMarker, View mWindow)
        {
            Iterator<Match> itr;
            Match m;
            // Looks up the match by the marker title and leaves it in selectedFixture. For the
            // position marker no match is found and selectedFixture keeps its previous value,
            // which the position branch never reads.
            itr=delegate.fixturesInMap.iterator();
            while(itr.hasNext()) {
                m=itr.next();
                if(m.fixtureID.equalsIgnoreCase(mapMarker.getTitle())) {
                    selectedFixture=m;
                    break;
                }
            }

            TextView tv;
            tv = (TextView)mWindow.findViewById(R.id.groundName);  // layout file      fixmapdetails
            TextView fxComp=(TextView)mWindow.findViewById(R.id.fxComp);
            TextView fxTeams=(TextView)mWindow.findViewById(R.id.fxTeams);
            TextView tKickoff=(TextView)mWindow.findViewById(R.id.fxKickoff);
            // The position marker shows the current address and hides the teams and kickoff lines.
            // Fixtures make them visible again because the view is shared.
            if(mapMarker.getTitle().equalsIgnoreCase("myposition")) {
               tv.setText((String) getResources().getText(R.string.currentloc));
               fxComp.setText(delegate.currentAddress);

                fxTeams.setVisibility(View.GONE);
                tKickoff.setVisibility(View.GONE);

            }
            else {{
                tv.setText(selectedFixture.ground.name);
                fxTeams.setText(selectedFixture.homeTeam.name + " - " + selectedFixture.awayTeam.name);
                fxTeams.setVisibility(View.VISIBLE);
                fxComp.setText(selectedFixture.competition);
                fxComp.setVisibility(View.VISIBLE);
                tKickoff.setText((String) getResources().getText(R.string.kickoff)+": "+selectedFixture.kickoff);
                tKickoff.setVisibility(View.VISIBLE);
            }

            }

        }
    }



    /**
     * Left empty without calling super, so no view state is restored; onResume rebuilds the map
     * from the intent, preferences and the application object.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }
    /**
     * Empty and without calling super, so no view state is saved for this activity.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {

    }



}
