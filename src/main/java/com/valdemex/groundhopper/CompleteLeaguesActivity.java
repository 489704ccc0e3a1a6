/*
 * Shows the leagues below level 90 in which the user has visited at least one ground, or at least
 * one club when the "clubs" extra is 1. Leagues are ordered by completion fraction, highest first.
 * onCreate checks the shared application object, builds the list and attaches the adapter.
 * onResume reads the extras, rebuilds sortedLeagues and refreshes the adapter, which reads that
 * list directly. Each row shows the league name, a country flag looked up by resource name, and a
 * visited/total count, with fully completed leagues highlighted. When the "friend" extra is true,
 * tapping a row opens UserLeagueActivity for that league.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.League;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompleteLeaguesActivity extends AppCompatActivity {

    /**
     * Shared application object; it supplies the leagues map and carries the selected league and
     * user id to the next screen.
     */
    private GroundhopperApplication delegate;
    private MyAdapter mAdapter;
    private ListView statList;
    private TextView headerText;
    private Button exportButton;

    private int loadingFriendIndex = -1;
    private ArrayList<ListCell> cells;
    private ArrayList<Friend> sortedFriends;
    private ArrayList<League> sortedLeagues;
    private int selfRow;
    private int offset = 0;
    private int limit = 100;
    /**
     * Set from the "friend" extra in onResume; when false, row taps are ignored.
     */
    private Boolean isFriend;
    private League selectedLeague;
    /**
     * Chooses club counts or ground counts for filtering, sorting and row labels alike.
     */
    private Boolean showClubVisits = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final GroundhopperApplication appState = ((GroundhopperApplication) getApplicationContext());
        delegate = appState;
        // Without initialised application data there are no leagues to list, so the app is
        // relaunched from its launch intent with CLEAR_TOP and this screen finishes before
        // inflating anything.
        if( appState == null || !appState.initiated ) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.completeleagues);

        statList = findViewById(R.id.statlist);
        headerText = findViewById(R.id.headerText);

        String headerLabelText = (String) getResources().getText(R.string.completeleagues);
        headerText.setText(headerLabelText);
        sortedFriends = new ArrayList<Friend>();
        sortedLeagues = new ArrayList<>();
        cells = new ArrayList<>();

        // This first build always uses ground counts, because the extras are only read in
        // onResume, which rebuilds the list in the requested mode.
        prepareData();

        mAdapter = new MyAdapter();
        statList.setAdapter(mAdapter);


        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long id) {
                //disable clicking on your own row
                if( !isFriend ) return;
                // pos indexes sortedLeagues directly because the adapter renders rows in that
                // list's order; the user id copied on the next line comes from
                // delegate.selectedFriend.
                delegate.statSelectedLeague = sortedLeagues.get(pos);
                delegate.selectedUserID = delegate.selectedFriend.DBID;
                Intent result = new Intent(CompleteLeaguesActivity.this, UserLeagueActivity.class);
                result.putExtra("clubs", showClubVisits);
                startActivity(result);
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Unlike onCreate, this path sends the user to UserDrawerActivity rather than relaunching
        // the app.
        if( delegate == null || !delegate.initiated ) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Dark system-bar icons are requested only outside night mode.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Boolean isNight = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNight, this);

        Bundle bundle = this.getIntent().getExtras();
        if( bundle != null ) {
            // "clubs" is read as an int and only 1 selects clubs; a missing key yields 0 and a
            // missing "friend" yields false.
            showClubVisits = bundle.getInt("clubs") == 1;
            isFriend = bundle.getBoolean("friend");
        }

        prepareData();

        // The adapter holds no copy of the data, so this refresh is what makes the rebuilt list
        // visible.
        mAdapter.notifyDataSetChanged();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change re-requests portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Refills sortedLeagues from delegate.leagues, keeping leagues with a positive visited count
     * in the current mode and a level under 90, then sorts them with the matching comparator.
     * selfRow records the count before sorting.
     */
    private void prepareData() {

        sortedLeagues.clear();
        if( showClubVisits ) {
            for( League league : delegate.leagues.values() ) {
                if( league.userClubsVisited > 0 && league.level < 90 ) {
                    sortedLeagues.add(league);
                }
            }
        }
        else {
            for( League league : delegate.leagues.values() ) {
                if( league.userGroundsVisited > 0 && league.level < 90 ) {
                    sortedLeagues.add(league);
                }
            }
        }
        selfRow = sortedLeagues.size();
        if( showClubVisits ) {
            Collections.sort(sortedLeagues, new compareUserLeagueClubVisits());
        }
        else {
            Collections.sort(sortedLeagues, new compareUserLeagueVisits());
        }
    }

   /**
    * Orders leagues by visited grounds divided by total grounds, descending: for example, 3/10 =
    * 0.3 sorts ahead of 1/5 = 0.2. Ties go to country dbID via compareTo, then to level ascending
    * within the same country. Each comparison also writes the computed fraction into
    * visitedFraction on both leagues. An empty groundIDs gives a float infinity, which sorts
    * first.
    */
   protected class compareUserLeagueVisits implements Comparator<League> {
        @Override
        public int compare(League a, League b) {
            float fracA = (float) a.userGroundsVisited / (float) a.groundIDs.size();
            float fracB = (float) b.userGroundsVisited / (float) b.groundIDs.size();
            a.visitedFraction = fracA;
            b.visitedFraction = fracB;
            if (fracA < fracB)
                return 1;
            if (fracA > fracB)
                return -1;

            //The numbers themselves are same; check country and level to order
            if (a.pCountry.dbID.equalsIgnoreCase(b.pCountry.dbID)) {

                if (a.level < b.level) {
                    return -1;
                } else if (a.level > b.level) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return (a.pCountry.dbID.compareTo(b.pCountry.dbID));
        }
    }

    /**
     * Orders friends by visitedGroundsInLeague for delegate.statSelectedLeague, most visits first;
     * equal counts compare as equal, so the sort keeps their existing order.
     */
    protected class compareFriendLeagueVisits implements Comparator<Friend> {
        @Override
        public int compare(Friend a, Friend b) {

            int valA = a.visitedGroundsInLeague(delegate.statSelectedLeague);
            int valB = b.visitedGroundsInLeague(delegate.statSelectedLeague);

            if (valA < valB)
                return 1;
            if (valA > valB)
                return -1;

            return 0;
        }
    }

    /**
     * Same ordering as the ground comparator, but uses userClubsVisited over clubIDs.size(), for
     * example 4/8 = 0.5 ahead of 2/5 = 0.4.
     */
    protected class compareUserLeagueClubVisits implements Comparator<League> {
        @Override
        public int compare(League a, League b) {
            float fracA = (float) a.userClubsVisited / (float) a.clubIDs.size();
            float fracB = (float) b.userClubsVisited / (float) b.clubIDs.size();
            a.visitedFraction = fracA;
            b.visitedFraction = fracB;
            if (fracA < fracB)
                return 1;
            if (fracA > fracB)
                return -1;

            //The numbers themselves are same; check country and level to order
            if (a.pCountry.dbID.equalsIgnoreCase(b.pCountry.dbID)) {

                if (a.level < b.level) {
                    return -1;
                } else if (a.level > b.level) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return (a.pCountry.dbID.compareTo(b.pCountry.dbID));
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) CompleteLeaguesActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sortedLeagues.size();
        }

        @Override
        public String getItem(int position) {
            // Rows do not use this value; getView reads the league from sortedLeagues by position.
            return "";
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused.
            View bookView = mInflater.inflate(R.layout.statcountrycell, parent, false);

            League league = sortedLeagues.get(position);

            Country pCountry = league.pCountry;

            TextView leftLabel = bookView.findViewById(R.id.countryname);
            leftLabel.setText(league.name.toUpperCase());
            leftLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            ImageView countryImg = bookView.findViewById(R.id.flag);
            // The flag drawable is found by reflection on R.drawable using "c" plus the country
            // dbID. If no such field exists, the exception is swallowed, imgCode stays -1 and the
            // flag is left as inflated.
            String imageName = "c" + pCountry.dbID;
            int imgCode = -1;
            try {
                imgCode = R.drawable.class.getField(imageName).getInt(null);
            } catch (Exception ignored) {
            }

            if (imgCode > -1) {
                countryImg.setImageResource(imgCode);
            }

            TextView rightLabel = bookView.findViewById(R.id.visitlabel);

            if( showClubVisits ) {
                // Produces a count such as "7/20": clubs visited over clubs in the league.
                String labelText = league.userClubsVisited + "/" + league.clubIDs.size();
                rightLabel.setText(labelText);
            }
            else {
                String labelText = league.userGroundsVisited + "/" + league.groundIDs.size();
                rightLabel.setText(labelText);
            }
            rightLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            // Alternating stripes: odd positions use row1color and even positions use row2color.
            if (position % 2 != 0) {   //odd

                bookView.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                bookView.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            if( showClubVisits ) {
                // A league whose visited count equals its total gets a green background and white
                // text; this runs after striping, so it overrides the stripe colour.
                if (league.userClubsVisited == league.clubIDs.size()) {
                    leftLabel.setTextColor(Color.WHITE);
                    rightLabel.setTextColor(Color.WHITE);
                    bookView.setBackgroundColor(Color.parseColor("#007d5c"));
                }
            }
            else {
                if (league.userGroundsVisited == league.groundIDs.size()) {
                    leftLabel.setTextColor(Color.WHITE);
                    rightLabel.setTextColor(Color.WHITE);
                    bookView.setBackgroundColor(Color.parseColor("#007d5c"));
                }
            }

            return bookView;
        }
    }

    /**
     * Because super is not called, the base class saves no view state either.
     */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // state is intentionally not saved; data is rebuilt in onResume
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // nothing to restore; data is rebuilt in onResume
    }

}
