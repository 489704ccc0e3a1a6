/*
 * Displays the grounds that a chosen friend or other user has visited, grouped into country
 * sections, with two summary rows on top that count complete leagues by grounds and by clubs.
 * onResume reads the FRIEND extra to choose between delegate.selectedFriend and
 * delegate.selectedUser. If that person's grounds are not loaded yet, it starts a background
 * request, and either way it rebuilds the cells list that MyAdapter draws. Grounds the server
 * names but the application does not hold yet are queued in missingGrounds as "id:visits" text and
 * fetched by a second request. After each step the league counts and the list are rebuilt. Shared
 * data lives on the GroundhopperApplication object.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the grounds visited by a friend or another user, grouped by country.
 */
public class FriendGroundsActivity extends AppCompatActivity {

    /**
     * Rows shown by the list, filled by prepareData or prepareDataU, which clear it first. After
     * either has run, index 0 and index 1 are the two complete-league summary rows. Then each
     * country gets a header cell (special true) followed by its ground cells.
     */
    private ArrayList<ListCell> cells;

    /**
     * Application object that holds the selected friend or user, the ground, country and league
     * maps, and the session ids sent to the server.
     */
    private GroundhopperApplication delegate;

    private ListView groundList;
    private Button mapButton;
    private TextView headerText;

    private MyAdapter mAdapter ;

    /**
     * Chosen in onResume and read by every loading, counting and click path to decide whether
     * selectedFriend or selectedUser is the target.
     */
    private Boolean isFriend = false;
    /**
     * Leagues whose every ground the target has visited; only its size is stored on the friend or
     * user, and the summary row shows that size.
     */
    private ArrayList<League> completeLeagues;
    /**
     * Leagues whose every club the target has visited, built the same way from club visits.
     */
    private ArrayList<League> completeLeaguesClubs;

    private ProgressBar pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // If the application has not been initiated, the app's launch activity is started with
        // CLEAR_TOP and this one finishes, since the selected friend or user would not be set up.
        delegate = (GroundhopperApplication) getApplicationContext() ;
        if ((delegate == null) || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
        }

        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, otherwise the framework
        // rejects them.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.friendgrounds);

        pb = (ProgressBar)findViewById(R.id.pbar);
        groundList = (ListView)findViewById(R.id.groundlist);
        headerText = (TextView)findViewById(R.id.headerText);

        mapButton = (Button)findViewById(R.id.barbutton);
        mapButton.setTextColor(Color.WHITE);
        mapButton.setTextSize(12);
        mapButton.setOnClickListener(showMap);
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        groundList.setAdapter(mAdapter);

        completeLeagues = new ArrayList<League>();
        completeLeaguesClubs = new ArrayList<League>();
        // Rows 0 and 1 open CompleteLeaguesActivity with clubs set to 0 or 1 and the friend flag.
        // Any other row reacts only in friend mode: a country header toggles that country and
        // rebuilds the list, and a ground row opens GroundLogoActivity for that ground.
        groundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListCell lc;
                Intent intent;
                lc = cells.get(position);
                if(position==0) {
                    intent = new Intent(FriendGroundsActivity.this, CompleteLeaguesActivity.class);
                    intent.putExtra("clubs",0);
                    intent.putExtra("friend",isFriend);
                    startActivity(intent);
                } else {
                if(position==1) {
                    intent = new Intent(FriendGroundsActivity.this, CompleteLeaguesActivity.class);
                    intent.putExtra("clubs",1);
                    intent.putExtra("friend",isFriend);
                    startActivity(intent);
                } else {
                if(!isFriend) return;
                // prepareData lists a country's grounds only while expanded is false, so the first
                // tap on a header hides its grounds and the next tap shows them again.
                if (lc.special) {
                    // click on country cell
                    lc.pCountry.expanded = !lc.pCountry.expanded;
                    prepareData();
                    mAdapter.notifyDataSetChanged();
                } else {
                    // click on ground cell
                    if (cells.get(position).ground != null) {
                        // Both application fields are set so the ground screen finds the chosen
                        // ground under either name.
                        delegate.friendSelectedGround = lc.ground;
                        delegate.selectedGround = lc.ground;
                        intent = new Intent(FriendGroundsActivity.this, GroundLogoActivity.class);
                        intent.putExtra("OG", 0);
                        startActivity(intent);
                    }
                }
                }
                }
            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden on each resume; loadGrounds and getMissingGrounds show it again while a request
        // runs, and the result handlers hide it.
        pb.setVisibility(View.INVISIBLE);

        // A second guard for resumes after the application state was lost: it sends the user to
        // UserDrawerActivity instead of drawing from empty data.
        if ((delegate == null) || !delegate.initiated) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Status bar icons are drawn dark only when night mode is off; updateSystemBarIcons
        // receives !isNight as that flag.
        int currentNightMode = this.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNight = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !isNight, this);

        // With no extras the screen shows the friend. When extras exist, only FRIEND equal to 1
        // selects the friend, and a missing key reads as 0, which selects the other user.
        isFriend = true;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            isFriend = (extras.getInt("FRIEND")==1);
        }

        String label;

        if (isFriend) {
            label = delegate.trimws(delegate.selectedFriend.firstName) ;

            Friend frnd = delegate.selectedFriend;

            int num = frnd.grounds.size();

            // A first visit starts the full load; the list below is still built right away from
            // whatever is loaded and rebuilt when the reply arrives. Later visits only fetch
            // grounds still queued as missing.
            if (!frnd.groundsLoaded) {
                loadGrounds(frnd.DBID);
            } else {
                if (frnd.missingGrounds.length() > 0 ) {
                    // there are missing grounds, so let's get them
                    getMissingGrounds(frnd.missingGrounds);
                }
            }

            // The league counts must be stored on the friend before prepareData, because the two
            // summary rows copy them into their text; each compute call also rebuilds the list
            // itself.
            computeCompleteLeagues();
            computeCompleteLeaguesClubs();
            prepareData();
            mAdapter.notifyDataSetChanged();

        } else {
            User usr = delegate.selectedUser ;
            label = delegate.trimws(usr.firstName) ;

            int num = usr.groundVisits.size();

            if (!usr.groundsLoaded) {
                loadGrounds(usr.DBID);
            } else {
                if (usr.missingGrounds.length() > 0 ) {
                    // there are missing grounds, so let's get them
                    getMissingGrounds(usr.missingGrounds);
                }
            }

            computeCompleteLeagues();
            computeCompleteLeaguesClubs();
            prepareDataU();
            mAdapter.notifyDataSetChanged();
        }

        headerText.setText(label);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState){

    }

    @Override
    protected void onRestoreInstanceState(Bundle outState){

    }


    /**
     * Builds the friend-mode rows from frnd.grounds. Countries are taken in first-seen order
     * without duplicates, given their ground counts, then sorted. For example, England 7, Italy 5
     * and Spain 5 give England, Italy, Spain: the count goes down first, and equal counts go by
     * name.
     */
    private void prepareData() {

        Friend frnd = delegate.selectedFriend;

        ArrayList<Country> myCountries = new ArrayList<Country>();

        // list visited countries
        for (Ground gr : frnd.grounds) {
            Country cou = gr.pCountry ;
            if (!myCountries.contains(cou)) {
                myCountries.add(cou);
            }
        }

        // for each country compute number of my grounds that are in the country
        for (Country country : myCountries) {
            // shownGrounds must hold the count before sorting, since CompareFCountryVisits orders by it.
            country.shownGrounds = frnd.visitedGroundsInCountry(country);
        }

        Collections.sort(myCountries, new CompareFCountryVisits());

        cells.clear();

        ListCell listCell = new ListCell();
        listCell.mainText = "completeleagues";
        // Holds the count stored by computeCompleteLeagues; getView shows it next to a localized
        // title, and mainText is never displayed for this row.
        listCell.secondaryText = "" + frnd.completeLeagues;
        cells.add(listCell);

        ListCell listCellC = new ListCell();
        listCellC.mainText = "completeleaguesclubs";
        listCellC.secondaryText = "" + frnd.completeLeaguesClubs;
        cells.add(listCellC);

        for (Country myCountry : myCountries) {
            // add a country divider
            listCell = new ListCell();
            listCell.special = true ;
            listCell.mainText = myCountry.name.toUpperCase();
            listCell.secondaryText = myCountry.dbID;
            // Header count is recomputed from the friend, so it matches shownGrounds set above.
            listCell.numValue = "" + frnd.visitedGroundsInCountry(myCountry);
            listCell.pCountry = myCountry ;
            cells.add(listCell);
            if (!myCountry.expanded) {
                for (Ground gg : frnd.grounds) {
                    // Matching is by object identity, which relies on grounds sharing the Country
                    // objects held by the application.
                    if (myCountry == gg.pCountry) {
                        // shownVisits is set to the visit count so CompareFGroundVisits can put the most
                        // visited grounds first.
                        gg.shownVisits = frnd.timesVisited(gg);
                    }
                }
                ArrayList<Ground> ggrounds = new ArrayList<Ground>();
                for (Ground gg : frnd.grounds) {
                    if (myCountry == gg.pCountry) {
                        ggrounds.add(gg);
                    }
                }

                // Sorting uses the shownVisits values just assigned, so the most visited grounds
                // come first within the country.
                Collections.sort(ggrounds, new CompareFGroundVisits());

                for (Ground gg : ggrounds) {
                    listCell = new ListCell();
                    listCell.special = false ;
                    listCell.mainText = gg.name;
                    listCell.secondaryText = "";
                    listCell.numValue = "" + frnd.timesVisited(gg);
                    listCell.ground = gg ;
                    cells.add(listCell);
                }
            }
        }

    }

    /**
     * Builds the user-mode rows from usr.groundVisits, a map from ground id to visit count as
     * text. Ground ids that are not in delegate.grounds are skipped; they wait in missingGrounds
     * until fetched. Every country is always listed with its grounds, because expanded is not read
     * here.
     */
    private void prepareDataU() {

        User usr = delegate.selectedUser;

        cells.clear();

        ArrayList<Country> myCountries = new ArrayList<Country>();

        // reset shownGrounds values
        for (String gDBID : delegate.countries.keySet()) {
            // shownGrounds is counted up with ++ below, so every country is first reset to 0;
            // otherwise totals from an earlier build or another person would carry over.
            Country tmp = delegate.countries.get(gDBID);
            tmp.shownGrounds = 0;
        }

        // list visited countries and count the grounds in each
        for (String gDBID : usr.groundVisits.keySet()) {
            Ground tmp = delegate.grounds.get(gDBID);
            if (tmp != null) {
                tmp.shownVisits = 0;
                Country cou = tmp.pCountry;
                // One increment per known visited ground: three ground ids in the same country
                // give that country 3, which the country sort then uses.
                cou.shownGrounds++;
                if (!myCountries.contains(cou)) {
                    myCountries.add(cou);
                }
            }
        }

        // Same order as friend mode: more grounds first, and equal counts by name ignoring case.
        Collections.sort(myCountries, new CompareFCountryVisits());

        ListCell listCell = new ListCell();
        listCell.mainText = "completeleagues";
        listCell.secondaryText = "" + usr.completeLeagues;
        cells.add(listCell);

        ListCell listCellC = new ListCell();
        listCellC.mainText = "completeleaguesclubs";
        listCellC.secondaryText = "" + usr.completeLeaguesClubs;
        cells.add(listCellC);


        for (Country myCountry : myCountries) {
            // add a country divider
            listCell = new ListCell();
            listCell.special = true ;
            listCell.mainText = myCountry.name.toUpperCase();
            listCell.secondaryText = myCountry.dbID;

            // Each visited ground's shownVisits is set to its visit count from groundVisits, which is the
            // key the ground sort uses. A non-numeric count throws NumberFormatException here.
            // This runs once per country and assigns the same values each time.
            for (String ggDBID : usr.groundVisits.keySet()) {
                Ground gg = delegate.grounds.get(ggDBID);
                if (gg != null) {
                    gg.shownVisits = Integer.parseInt(usr.groundVisits.get(ggDBID));

                }
            }
            ArrayList<Ground> ggrounds = new ArrayList<Ground>();
            // Only this country's known grounds are gathered here; the header count below is their
            // number.
            for (String ggDBID : usr.groundVisits.keySet()) {
                Ground gg = delegate.grounds.get(ggDBID);
                if (gg != null) {
                    if (myCountry == gg.pCountry) {
                        ggrounds.add(gg);
                    }
                }
            }
            Collections.sort(ggrounds, new CompareFGroundVisits());

            // Set after the grounds are gathered because the header count is their number, for
            // example 4 known grounds in the country show "4".
            listCell.numValue = "" + ggrounds.size();
            cells.add(listCell);

            for (Ground gg : ggrounds) {
                listCell = new ListCell();
                listCell.special = false ;
                listCell.mainText = gg.name;
                listCell.secondaryText = "";
                // Shows the parsed visit count assigned above, not the text stored in
                // groundVisits.
                listCell.numValue = "" + gg.shownVisits ;
                listCell.ground = gg ;
                cells.add(listCell);
            }
        }
    }

    /**
     * Shows the spinner and runs GetUserGroundsTask with the signed-in user's id, the session id
     * and the target's id. The reply comes back on the main thread through processUserGrounds.
     */
    private void loadGrounds(String xDBID) {

        pb.setVisibility(View.VISIBLE);

        GetUserGroundsTask task = new GetUserGroundsTask();
        task.execute(new String[]{delegate.gUserDBID,delegate.gUserSID,
                xDBID});

    }

    private void processUserGrounds(String data) {

        // The request may finish after the screen closed; returning here avoids touching views of
        // a finished activity.
        if ((isFinishing()) || (isDestroyed())) return ;

        pb.setVisibility(View.INVISIBLE);

        delegate.out2(data);

        // A server authentication error reply shows an alert that closes by itself and stops
        // processing, leaving groundsLoaded false.
        if (data.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(data);
            return;
        }

        // "error" is what the task returns when the request fails, so nothing changes and the next
        // resume tries again.
        if (data.equals("error")) return;

        try {

            // The reply is JSON with "gstring", a comma-separated list of "groundId:visits" pairs,
            // and "cc", the club visit data. For example "12:3,40:1" means ground 12 was visited 3
            // times and ground 40 once.
            JSONObject obj1 = new JSONObject(data);

            // An empty object returns before groundsLoaded is set, so the next onResume requests
            // again.
            if (obj1.length() == 0) return ;

            String rr = obj1.getString("gstring");

            String [] lines = rr.split(",");

            for (String line : lines) {

                String [] entries = line.split(":");

                String groundDBID = entries[0];

                // A pair without a numeric count throws here; the catch below logs it, the
                // remaining pairs and the club data are skipped, and groundsLoaded is still set
                // afterwards.
                int grounds = Integer.parseInt(entries[1]);
                String val2 = entries[1];

                Ground gr = delegate.grounds.get(groundDBID);

                // Unknown grounds are appended as "id:visits" with commas between them: an empty
                // queue becomes "77:2", then "77:2,81:1". The visit count stays in the text
                // because processMissingGrounds reads it back later.
                if (gr == null) {
                    // we need to retrieve ground properties from DB and create the ground
                    line = "" + groundDBID + ":" + val2;
                    delegate.out2("Missing ground: " + line);
                    if (isFriend) {
                        if (delegate.selectedFriend.missingGrounds.length() == 0) {
                            delegate.selectedFriend.missingGrounds = line;
                        } else {
                            delegate.selectedFriend.missingGrounds = delegate.selectedFriend.missingGrounds + "," + line;
                        }
                    } else {
                        if (delegate.selectedUser.missingGrounds.length() == 0) {
                            delegate.selectedUser.missingGrounds = line;
                        } else {
                            delegate.selectedUser.missingGrounds = delegate.selectedUser.missingGrounds + "," + line;
                        }
                    }
                } else {
                    if (isFriend) {
                        // The friend keeps Ground objects with an int count, while the user keeps
                        // the id and the count as text.
                        delegate.selectedFriend.addGround(gr,grounds);
                    } else {
                        delegate.selectedUser.addGround(groundDBID,val2);
                    }
                }

            }

            String rrr = obj1.getString("cc");

            if (isFriend) {
                delegate.processClubVisits(rrr, delegate.selectedFriend);
            } else {
                delegate.processClubVisitsUser(rrr, delegate.selectedUser);
            }

        } catch (Exception e) {
            delegate.out2(e.toString());
        }

        // groundsLoaded is set even after a parse failure, so later resumes only fetch missing
        // grounds and do not reload the full list.
        if (isFriend) {
            delegate.selectedFriend.groundsLoaded = true ;
            prepareData();
        } else {
            delegate.selectedUser.groundsLoaded = true ;
            prepareDataU();
        }

        computeCompleteLeagues();
        computeCompleteLeaguesClubs();

        mAdapter.notifyDataSetChanged();

        // Queued unknown grounds are fetched in a follow-up request once the known ones are shown.
        if (isFriend) {
            if (delegate.selectedFriend.missingGrounds.length() > 0) {
                getMissingGrounds(delegate.selectedFriend.missingGrounds);
            }
        } else {
            if (delegate.selectedUser.missingGrounds.length() > 0) {
                getMissingGrounds(delegate.selectedUser.missingGrounds);
            }
        }

    }

    /**
     * Strips the visit counts and sends only the ids, so "77:2,81:1" becomes "77,81". The full
     * string stays on the friend or user for getMissingGroundVisits.
     */
    private void getMissingGrounds(String missingGrounds) {

        delegate.out2("Getting missing grounds: " + missingGrounds);

        String [] lines = missingGrounds.split(",");

        String groundIds = "" ;

        for (String line : lines) {
            String[] entries = line.split(":");
            String gIDs = entries[0];
            if (groundIds.length() == 0) {
                groundIds = gIDs ;
            } else {
                groundIds = groundIds + "," + gIDs ;
            }
        }

        pb.setVisibility(View.VISIBLE);

        GetMissingGroundsTask task = new GetMissingGroundsTask();
        task.execute(new String[]{delegate.gUserDBID,delegate.gUserSID,
                groundIds});

    }

    /**
     * Adds the fetched grounds to the application and to the target with their queued visit
     * counts, then clears the queue and recounts.
     */
    private void processMissingGrounds(String data) {

        if ((isFinishing()) || (isDestroyed())) return ;

        pb.setVisibility(View.INVISIBLE);

        if (data.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(data);
            return;
        }

        if (data.equals("error")) return;

        // The reply holds one ground record per "/-/" separated chunk, each handed to
        // addGroundIfNotExists, which returns the Ground to use.
        String [] grounds = data.split("/-/");

        for (String g : grounds) {

            Ground ground = delegate.addGroundIfNotExists(g);

            String groundDBID = ground.dbID;

            if (isFriend) {
                Friend frnd = delegate.selectedFriend;
                try {
                    // The visit count is read back from missingGrounds, which is why the queue is
                    // cleared only after this loop.
                    int visits = frnd.getMissingGroundVisits(groundDBID);
                    frnd.addGround(ground, visits);
                } catch(Exception e) {
                    delegate.out2("EXCEPTION!");
                    delegate.out2(e.toString());
                }
            } else {
                User usr = delegate.selectedUser;
                try {
                    int visits = usr.getMissingGroundVisits(groundDBID);
                    usr.addGround(groundDBID, "" + visits);
                } catch(Exception e) {

                }
            }

        }

        // Clearing the queue stops onResume from requesting these grounds again.
        if (isFriend) {
            delegate.selectedFriend.missingGrounds = "";
        } else {
            delegate.selectedUser.missingGrounds = "";
        }

        computeCompleteLeagues();
        computeCompleteLeaguesClubs();
        if (isFriend) {
            prepareData();
        } else {
            prepareDataU();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a short message with the app icon and closes it after 2000 ms through a Handler
     * created on the main thread.
     */
    private void showMsg(String msg) {

        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this,5);

        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        final AlertDialog alertD = alertDialog;
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                alertD.dismiss();
            }

        }, 2000L);

    }

    /**
     * Shows msg as the dialog title with the alert icon, with no message body, and closes it after
     * 2000 ms.
     */
    private void showMsgError(String msg) {

        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this,2);

        alertDialogBuilder.setTitle(msg);
        alertDialogBuilder.setIcon(R.drawable.alert);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        final AlertDialog alertD = alertDialog;
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                alertD.dismiss();
            }

        }, 2000L);

    }

    /**
     * Sets the application's map flags so MapViewActivity draws one person's grounds: userMap and
     * updatemap are true and the other modes are false. The target id and isFriend are passed as
     * int extras, 1 or 0.
     */
    View.OnClickListener showMap = new View.OnClickListener() {
        public void onClick(View v) {

            delegate.countryMap = false ;
            delegate.friendMap = false;
            delegate.updatemap = true;
            delegate.userMap = true;
            delegate.groundMap = false;

            Intent intent = new Intent(FriendGroundsActivity.this, MapViewActivity.class);

            if (isFriend) {
                intent.putExtra("userID", delegate.selectedFriend.DBID);
                intent.putExtra("isFriend", 1);
            } else {
                intent.putExtra("userID", delegate.selectedUser.DBID);
                intent.putExtra("isFriend", 0);
            }

            startActivity(intent);

        }
    };

    /**
     * Turns cells into rows. Position 0 and position 1 are summary rows, special cells are country
     * headers, and all other cells are ground rows. A fresh view is inflated on every call, and
     * convertView is not used.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public String getItem(int arg0) {
            // Returns the row's mainText, which for the summary rows is an internal key rather
            // than the shown title.
            return  cells.get(arg0).mainText;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            TextView tv;
            TextView tv2;
            ListCell lc = cells.get(position);
            String title = "" ;
            // Summary rows build their titles from string resources, so the "completeleagues" keys
            // stored in mainText never appear on screen.
            if (position == 0) {
                v = mInflater.inflate(R.layout.mygroundscell, parent,
                        false);

                tv = (TextView) v.findViewById(R.id.groundname);
                tv2 = (TextView) v.findViewById(R.id.groundvisits);

                tv2.setText(lc.secondaryText);

                title = getResources().getText(R.string.completeleagues) + " (" +
                        getResources().getText(R.string.grounds) + ")";
                tv.setText(title);

                tv.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                tv2.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                v.setBackgroundColor(getResources().getColor(R.color.headercolor));

            } else if (position == 1) {
                v = mInflater.inflate(R.layout.mygroundscell, parent,
                        false);

                tv = (TextView) v.findViewById(R.id.groundname);
                tv2 = (TextView) v.findViewById(R.id.groundvisits);

                tv2.setText(lc.secondaryText);

                title = getResources().getText(R.string.completeleagues) + " (" +
                        getResources().getText(R.string.clubs) + ")";
                tv.setText(title);

                tv.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                tv2.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                v.setBackgroundColor(getResources().getColor(R.color.headercolor));

            } else if (lc.special) {
                v = mInflater.inflate(R.layout.mygroundsheader, parent,
                        false);

                ImageView  iv = (ImageView) v.findViewById(R.id.flag);

                // flag drawables are named "c" + country id
                String fName = "c" + lc.secondaryText;
                int id = -1;
                try {
                    // Looks up the flag by field name on R.drawable through reflection; with
                    // country id 44 the field is "c44". If there is no such field, id stays -1 and
                    // the layout's default image is kept.
                    id = R.drawable.class.getField(fName).getInt(null);
                } catch (Exception e) {
                    ;
                }

                if (id > -1) iv.setImageResource(id);

                tv = (TextView) v.findViewById(R.id.countryname);
                // mainText was already upper-cased in prepareData; this call leaves it unchanged.
                tv.setText(lc.mainText.toUpperCase());
                tv2 = (TextView) v.findViewById(R.id.visitlabel);
                tv2.setText(lc.numValue) ;

                tv.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                tv2.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                v.setBackgroundColor(getResources().getColor(R.color.headercolor));
            } else {
                v = mInflater.inflate(R.layout.mygroundscell, parent,
                        false);

                tv = (TextView) v.findViewById(R.id.groundname);
                title = lc.mainText ;
                tv.setText(lc.mainText);

                tv2 = (TextView) v.findViewById(R.id.groundvisits);
                tv2.setText(lc.numValue);


                // Stripes alternate by the row's position in the whole list, header and summary
                // rows included, so the stripe colour of a ground can change when countries above
                // it are collapsed.
                if ((position % 2) != 0) {
                    v.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.row2color));
                }

                tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                tv2.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            }

            return v;

        }



    }

    /**
     * Countries with a higher shownGrounds come first, and equal counts are ordered by name ignoring case.
     * shownGrounds must be filled in before sorting.
     */
    protected class CompareFCountryVisits implements Comparator<Country>
    {

        public int compare(Country one, Country two) {
            int oneI = one.shownGrounds ;
            int twoI = two.shownGrounds;

            if (oneI > twoI) {
                return -1 ;
            } else if (oneI < twoI) {
                return 1 ;
            } else {
                // Equal counts fall back to name ignoring case, so "italy" and "Italy" compare as
                // 0 and keep their earlier order in the sort.
                return one.name.compareToIgnoreCase(two.name);
            }
        }
    }

    /**
     * Grounds with a higher shownVisits come first, and equal counts are ordered by name, case-sensitive.
     */
    protected class CompareFGroundVisits implements Comparator<Ground>
    {

        public int compare(Ground one, Ground two)
        {
            int oneI = one.shownVisits ;
            int twoI = two.shownVisits;

            if (oneI > twoI) {
                return -1 ;
            } else if (oneI < twoI) {
                return 1 ;
            } else {
                // For example shownVisits 4 against 2 returns -1, so the ground with 4 visits is
                // listed first.
                return one.name.compareTo(two.name);
            }

        }
    }


    /**
     * Posts a form-encoded request for the target's ground and club visits and hands the reply
     * text, or "error", to processUserGrounds on the main thread.
     */
    private class GetUserGroundsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // params: user id, session id, id of the user whose grounds are loaded
            try {

                URL url = new URL("https://service.example/userbio2extclubs");

                // LinkedHashMap keeps the fields in insertion order, so the body is always
                // gUserDBID, gSID, bioID, gf.
                Map<String,Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("bioID", params[2]);
                params2.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params2.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    // Keys and values are URL-encoded as UTF-8 so ids with special characters
                    // survive the form body.
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte length of the UTF-8 body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until read returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();

                return response;

            } catch (Exception e){
                // Any failure, such as a timeout, bad response or I/O error, is logged and turned
                // into the "error" string that the handler ignores.
                delegate.out2(e.toString());
            }

            return "error" ;

        }

        @Override
        // onPostExecute processes the results of the AsyncTask.
        protected void onPostExecute(String result) {
            processUserGrounds(result);
        }

    }

    /**
     * Same request shape as GetUserGroundsTask, but it sends the comma-separated ground ids and
     * passes the reply to processMissingGrounds.
     */
    private class GetMissingGroundsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // params: user id, session id, comma separated ground ids
            try {

                URL url = new URL("https://service.example/getgrounds");

                Map<String,Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("groundids", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params2.entrySet()) {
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
                String response = sb.toString();

                return response;

            } catch (Exception e){
                // Failures return "error", which processMissingGrounds skips, so the queued
                // missing grounds stay for the next request.
                delegate.out2(e.toString());
            }

            return "error" ;

        }

        @Override
        // onPostExecute processes the results of the AsyncTask.
        protected void onPostExecute(String result) {
            processMissingGrounds(result);
        }

    }

    /**
     * For every league in delegate.leagues, counts how many of the target's grounds are in its
     * groundIDs. A league with at least one ground whose count reaches its ground total is
     * complete; for example, 4 of 4 grounds visited makes it complete. The counters live on the
     * shared League objects, so they always reflect the last person computed.
     */
    private void computeCompleteLeagues() {


        ArrayList<Ground> ggrounds = new ArrayList<Ground>();

        completeLeagues.clear();

        // Friend mode uses the friend's Ground list; user mode maps visited ids to known grounds
        // and skips ids still missing.
        if (isFriend) {
            for (Ground gg : delegate.selectedFriend.grounds) {
                ggrounds.add(gg);
            }
        } else {
            for (String ggDBID : delegate.selectedUser.groundVisits.keySet()) {
                Ground gg = delegate.grounds.get(ggDBID);
                if (gg != null) {
                    ggrounds.add(gg);
                }
            }
        }

        for (String lDBID : delegate.leagues.keySet()) {
            League lg = delegate.leagues.get(lDBID);
            // Counters are reset first because they are increments on shared objects that earlier
            // runs have already filled.
            lg.userGroundsVisited = 0 ;
        }

        ArrayList<League> leagueList = new ArrayList<League>();
        League lg ;

        for (Ground g : ggrounds) {
            leagueList.clear();
            for (String lDBID : delegate.leagues.keySet()) {
                lg = delegate.leagues.get(lDBID);
                if (lg.groundIDs.contains(g.dbID)) {
                    lg.userGroundsVisited++;
                }
            }

        }

        for (String lDBID : delegate.leagues.keySet()) {
            lg = delegate.leagues.get(lDBID);
            // Leagues with no grounds are left out; otherwise 0 of 0 would count as complete.
            if (lg.groundIDs.size() > 0) {
                if (lg.userGroundsVisited >= lg.groundIDs.size()) {
                    completeLeagues.add(lg);
                }
            }
        }

        // The size is stored on the target so the summary row can show it.
        if (isFriend) {
            delegate.selectedFriend.completeLeagues = completeLeagues.size();
        } else {
            delegate.selectedUser.completeLeagues = completeLeagues.size();
        }

        Collections.sort(completeLeagues, new CompareUserLeagueLevels());

        // Rebuilding here refreshes the summary row text with the new count.
        if (isFriend) {
            prepareData();
        } else {
            prepareDataU();
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Same method as computeCompleteLeagues, but it matches the ids in the target's clubVisits
     * against each league's clubIDs. A league with at least one club counts as complete once its
     * visited count reaches its club total.
     */
    private void computeCompleteLeaguesClubs() {

        completeLeaguesClubs.clear();

        ArrayList<String> clubList = new ArrayList<String>();

        if (isFriend) {
            for (String clubDBID : delegate.selectedFriend.clubVisits.keySet()) {
                clubList.add(clubDBID);
            }
        } else {
            for (String clubDBID : delegate.selectedUser.clubVisits.keySet()) {
                clubList.add(clubDBID);
            }
        }

        for (String lDBID : delegate.leagues.keySet()) {
            League lg = delegate.leagues.get(lDBID);
            // Resets the shared per-league club counters before counting for this target.
            lg.userClubsVisited = 0 ;
        }

        League lg ;

        for (String clubDBID : clubList) {
            for (String lDBID : delegate.leagues.keySet()) {
                lg = delegate.leagues.get(lDBID);
                if (lg.clubIDs.contains(clubDBID)) {
                    lg.userClubsVisited++;
                }
            }

        }

        for (String lDBID : delegate.leagues.keySet()) {
            lg = delegate.leagues.get(lDBID);
            // Leagues with no clubs are left out so they never count as complete.
            if (lg.clubIDs.size() > 0) {
                if (lg.userClubsVisited >= lg.clubIDs.size()) {
                    completeLeaguesClubs.add(lg);
                }
            }
        }

        if (isFriend) {
            delegate.selectedFriend.completeLeaguesClubs = completeLeaguesClubs.size();
        } else {
            delegate.selectedUser.completeLeaguesClubs = completeLeaguesClubs.size();
        }

        Collections.sort(completeLeaguesClubs, new CompareUserLeagueLevels());

        if (isFriend) {
            prepareData();
        } else {
            prepareDataU();
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Orders leagues by their country's dbID parsed as a number, in ascending order, then by level
     * in ascending order. A country id that is not numeric throws NumberFormatException during the
     * sort.
     */
    protected class CompareUserLeagueLevels implements Comparator<League> {

        public int compare(League one, League two)
        {
            long sortOne = Long.parseLong(one.pCountry.dbID);
            long sortTwo = Long.parseLong(two.pCountry.dbID);
            if (sortOne<sortTwo) {
                // Any negative result puts the league from the lower country id first; for
                // example, country 3 sorts before country 10 numerically, although as text "10"
                // would come before "3".
                return -11;
            } else {
                if (sortOne>sortTwo) {
                    return 1;
                } else {
                    // Within the same country, level 1 sorts before level 2, and equal levels
                    // compare as 0.
                    if (one.level>two.level) {
                        return 1 ;
                    } else {
                        if (one.level<two.level) {
                            return -1;
                        } else {

                            return 0 ;

                        }
                    }
                }
            }
        }
    }


}
