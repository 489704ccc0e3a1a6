/*
 * Lists one user's progress in one league. onResume checks the application state, chooses between
 * club rows and ground rows, and works out whether the user is me or a friend. createCells then
 * turns the league into ListCell rows sorted by name. Visit counts come from different sources: my
 * own from the ground objects and myClubVisits, a friend's from that Friend's data. The adapter
 * draws the cells in their sorted order and the click listener indexes the same list. A tap
 * therefore selects the right club or ground in the application object before ClubActivity or
 * GroundLogoActivity opens.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One user's progress in delegate.statSelectedLeague: every ground of the league (or every club,
 * extra "clubs" true, or stat type 13 when the extra is absent) with that user's visits; visited
 * rows get the visited icon. The user is delegate.selectedUserID: me, or a friend.
 */
public class UserLeagueActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private ListView groundList;
    private TextView headerText;
    private MyAdapter mAdapter;
    /**
     * Filled by createCells on each onResume and sorted by name; the adapter and the click
     * listener both index into it.
     */
    private ArrayList<ListCell> cells;
    private boolean showClubs = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tournament);

        delegate = (GroundhopperApplication) getApplicationContext();
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        groundList = (ListView) findViewById(R.id.tournamentgroundlist);
        headerText = (TextView) findViewById(R.id.tournamentheaderText);
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        groundList.setAdapter(mAdapter);

        groundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListCell cell = cells.get(position);
                // Club rows also carry their ground, so club is checked first and club rows always
                // open ClubActivity.
                if (cell.club != null) {
                    delegate.selectedClub = cell.club;
                    startActivity(new Intent(UserLeagueActivity.this, ClubActivity.class));
                } else if (cell.ground != null) {
                    delegate.selectedGround = cell.ground;
                    Intent i = new Intent(UserLeagueActivity.this, GroundLogoActivity.class);
                    i.putExtra("OG", 1);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a selected league there is nothing to list, so the app returns to the drawer
        // screen.
        if (delegate == null || !delegate.initiated || delegate.statSelectedLeague == null) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);

        Bundle extras = getIntent().getExtras();
        // An explicit extra wins over statType. Example: extras with "clubs" false show grounds
        // even when statType is 13.
        if (extras != null && extras.containsKey("clubs")) showClubs = extras.getBoolean("clubs");
        else showClubs = (delegate.statType == 13);

        // null = me
        Friend friend = null;
        // Any user id other than mine, compared case-insensitively, is treated as a friend.
        if (!delegate.selectedUserID.equalsIgnoreCase(delegate.gUserDBID)) {
            friend = delegate.selectedFriend;
            // selectedFriend may belong to another user, so it is used only when its DBID matches;
            // otherwise the friend is looked up by id.
            if (friend == null || !friend.DBID.equalsIgnoreCase(delegate.selectedUserID)) {
                friend = delegate.userIsFriend(delegate.selectedUserID);
            }
            // A user who is not among my friends has no data here, so the screen just closes.
            if (friend == null) {
                finish();
                return;
            }
        }

        League league = delegate.statSelectedLeague;
        String header = league.name;
        if (friend != null) header = delegate.trimws(friend.firstName) + ": " + header;
        headerText.setText(header);

        // Rebuilt on every resume, so changes made in the screens opened from a row show on
        // return.
        createCells(league, friend);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One cell per ground (or club) of the league, by name. numValue is the user's visit count,
     * "" for none.
     */
    private void createCells(League league, Friend friend) {
        cells.clear();
        if (showClubs) {
            // The league's clubs in memory, and those of its id list the app knows.
            ArrayList<Club> clubs = new ArrayList<Club>();
            // league.clubs is added first, with duplicates dropped through contains. Clubs named
            // only in clubIDs and found in delegate.clubs are then added if still missing. Ids
            // unknown to delegate.clubs are skipped.
            for (Club c : league.clubs) {
                if (!clubs.contains(c)) clubs.add(c);
            }
            for (String cid : league.clubIDs) {
                Club c = delegate.clubs.get(cid);
                if (c != null && !clubs.contains(c)) clubs.add(c);
            }
            for (Club c : clubs) {
                String cid = c.dbID;
                // A club listed in the visits counts as visited (as in visitedClubsInLeague).
                int n = 0;
                // My club visits are held as numbers and a friend's as strings, hence the two
                // branches here and in the parse below.
                if (friend == null ? delegate.myClubVisits.containsKey(cid) : friend.clubVisits.containsKey(cid)) {
                    try {
                        n = (friend == null) ? delegate.myClubVisits.get(cid) : Integer.parseInt(friend.clubVisits.get(cid));
                    } catch (Exception e) {
                        n = 0;
                    }
                    // A listed club counts at least once, so "0" or an unparsable count both show
                    // as 1.
                    if (n < 1) n = 1;
                }
                ListCell cell = new ListCell();
                cell.mainText = c.name;
                cell.secondaryText = (c.pGround != null) ? c.pGround.name : "";
                cell.numValue = (n > 0) ? "" + n : "";
                cell.club = c;
                cell.ground = c.pGround;
                cells.add(cell);
            }
        } else {
            // Ids of the grounds in the friend's own list, used below when timesVisited gives 0.
            ArrayList<String> friendGroundIDs = new ArrayList<String>();
            if (friend != null && friend.grounds != null) {
                for (Ground g : friend.grounds) friendGroundIDs.add(g.dbID);
            }
            // Works on a copy, so adding grounds found through groundIDs leaves league.grounds
            // unchanged.
            ArrayList<Ground> grounds = new ArrayList<Ground>(league.grounds);
            for (String gid : league.groundIDs) {
                Ground g = delegate.grounds.get(gid);
                if (g != null && !grounds.contains(g)) grounds.add(g);
            }
            for (Ground g : grounds) {
                String gid = g.dbID;
                int n;
                if (friend == null) {
                    n = g.visited;
                } else {
                    n = friend.timesVisited(g);
                    // Example: timesVisited 0 with the id in friendGroundIDs shows "1"; with the
                    // id in neither, the row shows "".
                    if (n == 0 && friendGroundIDs.contains(gid)) n = 1;
                }
                ListCell cell = new ListCell();
                cell.mainText = g.name;
                cell.secondaryText = (g.city != null) ? g.city : "";
                // An empty numValue marks an unvisited row; the adapter picks the icon from it.
                cell.numValue = (n > 0) ? "" + n : "";
                cell.ground = g;
                cells.add(cell);
            }
        }
        // Case-insensitive sort on the first text. Collections.sort is stable, so equal names keep
        // their insertion order.
        Collections.sort(cells, new Comparator<ListCell>() {
            public int compare(ListCell a, ListCell b) {
                return a.mainText.compareToIgnoreCase(b.mainText);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getCount() { return cells.size(); }

        public long getItemId(int position) { return position; }

        public String getItem(int position) { return cells.get(position).mainText; }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListCell fc = cells.get(position);
            View vi = mInflater.inflate(R.layout.leaguecell, parent, false);

            ImageView groundIcon = (ImageView) vi.findViewById(R.id.groundicon);
            // A visited row gets the visited icon even when its ground is demolished. The
            // demolished icon appears only on unvisited ground rows, never on club rows.
            if (fc.numValue.length() > 0) {
                groundIcon.setImageResource(R.drawable.stadion_uten);
            } else if (fc.club == null && fc.ground != null && fc.ground.demolished) {
                groundIcon.setImageResource(R.drawable.stadion_40x53_revet);
            } else {
                groundIcon.setImageResource(R.drawable.stadion_trans);
            }

            TextView clubNameLabel = (TextView) vi.findViewById(R.id.clubnamelabel);
            clubNameLabel.setText(fc.mainText);
            TextView groundNameLabel = (TextView) vi.findViewById(R.id.groundnamelabel);
            groundNameLabel.setText(fc.secondaryText);
            TextView groundVisitLabel = (TextView) vi.findViewById(R.id.groundvisitlabel);
            groundVisitLabel.setText(fc.numValue);

            clubNameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            groundNameLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            groundVisitLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

            // Odd and even positions alternate between two row colours.
            if ((position % 2) != 0) {
                vi.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                vi.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            return vi;
        }
    }
}
