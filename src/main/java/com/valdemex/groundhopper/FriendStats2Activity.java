/*
 * Shows one of several statistics lists, chosen by the shared application object's stat2Type. The
 * list is either friends ranked by grounds or clubs visited in a selected league with the user
 * slotted in among them, the user's visits involving a selected club or between two clubs, the
 * visits at one ground, or a person's #1 grounds. onResume reads the intent extras and sets the
 * header. It then either calls prepareData directly or first downloads the club's matches on a
 * background task, whose result is parsed into the application object before prepareData runs.
 * prepareData fills the sorted lists and selfRow, which both MyAdapter and the row click handler
 * read, so all three must agree on how positions map to rows.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity holds no data of its own beyond sorted copies. Every selection (league, club,
 * opponent, ground, #1 user) is read from and written back to the GroundhopperApplication instance
 * in delegate, which is how this screen gets its input and hands choices to the next screen.
 */
public class FriendStats2Activity extends AppCompatActivity {
    private GroundhopperApplication delegate;
    /**
     * True when the #1 list belongs to the signed-in user, so visit counts come from each Ground's
     * visited field; when false they come from no1Friend.timesVisited.
     */
    private Boolean myNo1s = false;
    /**
     * Inclusive date bounds compared against the integer form of dateAsDBString for each match.
     * They are only read in prepareData and only set when the filterDates extra is nonzero.
     */
    private int filterDateStart;
    private int filterDateEnd;
    private TextView headerText;
    private MyAdapter mAdapter;
    private ListView statList;
    /**
     * Set only in type 10 when another user's #1 list is shown; the comparator and the row
     * rendering dereference it whenever myNo1s is false.
     */
    private Friend no1Friend;
    private ArrayList<Friend> sortedFriends;
    private ArrayList<Match> sortedMatches;
    private ArrayList<Ground> sortedGrounds;
    /**
     * When true, list position 0 is an extra club row, so match rows are shifted down by one in
     * getCount, getView and the click handler.
     */
    private Boolean addNo1Row = false;
    private Boolean showClubVisits = false;
    private Boolean filterDates = false;
    /**
     * Index among the ranked rows (counted after the header) where the user's own row sits in type
     * 4. The match and #1 types set it to -1 so that no row index equals it.
     */
    private int selfRow;
    /**
     * If extras exist but lack LC, getInt reads 0 and turns the club row off; only when there are
     * no extras at all does this stay true.
     */
    private Boolean linkToClub;
    private Button exportButton;
    private ProgressBar pb;

    /**
     * Copies the statistics club into the selection field that the next screen reads, then opens
     * ClubStatsActivity so it shows the same club as this list.
     */
    View.OnClickListener gotoClubStats = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            delegate.selectedClub = delegate.statSelectedClub;
            Intent intent = new Intent(FriendStats2Activity.this, ClubStatsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Lays out the screen and installs the row click handler; no data is loaded here, because
     * onResume fills the lists each time the screen becomes visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        delegate = (GroundhopperApplication) this.getApplicationContext();
        if (delegate == null || delegate.initiated == false) {
            // Perform a full application restart
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            // finish() does not end onCreate, so it returns right after and the layout and listener
            // setup below do not run. onResume checks initiated again before any data is read.
            finish();
            return;
        }

        setContentView(R.layout.friendstats);

        pb = findViewById(R.id.pbar);

        // The export button is kept invisible on this screen, with its text colour set to white.
        exportButton = findViewById(R.id.barbutton);
        exportButton.setVisibility(View.INVISIBLE);
        exportButton.setTextColor(Color.WHITE);

        statList = (ListView) findViewById(R.id.statlist);
        headerText = findViewById(R.id.headerText);

        //create and set adapter
        sortedFriends = new ArrayList<Friend>();
        sortedMatches = new ArrayList<Match>();
        sortedGrounds = new ArrayList<Ground>();
        // The adapter is attached while the lists are still empty; prepareData and
        // notifyDataSetChanged in onResume supply the rows.
        mAdapter = new MyAdapter();
        statList.setAdapter(mAdapter);

        // Maps a tapped position back to the data behind it, using the same offsets as MyAdapter:
        // the optional club row, the type 4 header row, and the self row inserted among the
        // friends.
        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                int gIndex = 0;

                // The club row opens ClubActivity for the statistics club, which is copied into
                // selectedClub first.
                if ((position == 0) && addNo1Row) {
                    //show club
                    Intent intent = new Intent(FriendStats2Activity.this, ClubActivity.class);
                    delegate.selectedClub = delegate.statSelectedClub;
                    startActivity(intent);
                } else {

                    // Types 7 and 12 share the match list, and the club row only counts when
                    // addNo1Row is on, so gIndex subtracts it. Example: with the club row shown,
                    // position 3 opens sortedMatches.get(2).
                    if (delegate.stat2Type == 7 || delegate.stat2Type == 12) {

                        if (addNo1Row) {
                            gIndex = position - 1;
                        } else {
                            gIndex = position;
                        }

                        Match m = sortedMatches.get(gIndex);

                        delegate.selectedGround = m.ground;
                        delegate.selectedMatch = m;

                        // Both visit flags are cleared, so state a previous screen left in the
                        // shared object does not carry into the match screen opened below.
                        delegate.newVisit = false;
                        delegate.editPreviousVisit = false;
                        Intent intent = new Intent(FriendStats2Activity.this, HistMatchActivity.class);
                        intent.putExtra("PK", 0);
                        intent.putExtra("EK", 1);
                        startActivity(intent);



                    } else if (delegate.stat2Type == 4) {


                        // Position 0 is the league header row, which has no target.
                        if (position == 0) {
                            return;
                        } else {
                            Friend friend;
                            gIndex = position - 1;
                            // The own row opens the league for the user's own ID, but only if the
                            // league's ground count is above zero; this check uses grounds even
                            // when the list ranks clubs.
                            if (gIndex == selfRow) {
                                delegate.out2("position = selfRow!");
                                if (delegate.statSelectedLeague.getGroundsVisited() == 0) {
                                    return;
                                }
                                delegate.selectedUserID = delegate.gUserDBID;
                            } else {
                                // Positions past the self row are one higher than the friend
                                // index. Example with selfRow 1: position 3 gives gIndex 2, which
                                // is above selfRow, so sortedFriends.get(1) is used, the same
                                // friend getView drew there.
                                if (gIndex < selfRow) {
                                    friend = sortedFriends.get(gIndex);
                                } else {
                                    friend = sortedFriends.get(position - 2);
                                }
                                if (friend.visitedGroundsInLeague(delegate.statSelectedLeague) == 0) {
                                    return;
                                }
                                delegate.selectedUserID = friend.DBID;
                                delegate.selectedFriend = friend;
                            }
                            Intent intent = new Intent(FriendStats2Activity.this, UserLeagueActivity.class);
                            startActivity(intent);
                        }

                    } else {

                        // The remaining types look up sortedGrounds by the raw position; when that
                        // list is empty, as it is unless type 10 filled it, the tap does nothing.
                        if (sortedGrounds.size() == 0) {
                            return;
                        }
                        Ground g = sortedGrounds.get(position);
                        delegate.selectedGround = g;

                        if (g != null) {

                            Intent intent = new Intent(FriendStats2Activity.this, GroundLogoActivity.class);

                            intent.putExtra("OG", 1);
                            startActivity(intent);
                        }
                    }
                }
                return;
            }
        });
    }

    /**
     * The data is built in onResume rather than onCreate, so returning from a detail screen
     * rebuilds the lists from the shared object's current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        pb.setVisibility(View.INVISIBLE);

        // Checked again because onCreate's restart path finishes without laying out the screen; in
        // that case the user is sent to UserDrawerActivity instead of reading uninitialised shared
        // data.
        if (delegate == null || delegate.initiated == false) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // dark is true when system night mode is on and is then inverted, so updateSystemBarIcons
        // receives true in light mode and false in night mode.
        boolean dark = ((this.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        dark = !dark;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), dark, this);

        //get club input
        linkToClub = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, so an absent LC, filterDates or clubvisits reads
            // as no link, no date filter and ground counts. Example: extras holding only startDate
            // and endDate give filterDates false, and the dates are ignored.
            int lcInt = extras.getInt("LC");
            linkToClub = !(lcInt == 0);
            filterDates = extras.getInt("filterDates") != 0;
            if (filterDates) {
                filterDateStart = extras.getInt("startDate");
                filterDateEnd = extras.getInt("endDate");
            }
            showClubVisits = (extras.getInt("clubvisits") == 1);
            delegate.out2("showClubVisits: " + showClubVisits);
        }

        String headerName = "";

        // Header text follows the type: clubs or grounds for the league ranking, "my visits" for
        // both match lists, the ground's name for a single ground, a first name plus "#1" for type
        // 10, and "?" otherwise.
        if (delegate.stat2Type == 4) {
            if (showClubVisits) {
                headerName = (String) getResources().getText(R.string.clubs);
            } else {
                headerName = (String) getResources().getText(R.string.grounds);
            }
        } else if (delegate.stat2Type == 7) {
            headerName = (String) getResources().getText(R.string.myvisits);

        } else if (delegate.stat2Type == 12) {
            headerName = (String) getResources().getText(R.string.myvisits);
        } else if (delegate.stat2Type == 9) {
            headerName = delegate.statSelectedGround.name;
        } else if (delegate.stat2Type == 10) {

            // Type 10 fills sortedGrounds here rather than in prepareData, copying the #1 grounds
            // of whichever user statSelectedNo1GroundUser names. If no friend has that ID, the
            // header stays empty and so does the list.
            sortedGrounds.clear();
            //who is #1? Me or some friend
            if (delegate.statSelectedNo1GroundUser != delegate.gUserDBID) {
                for (Friend f : delegate.myFriends) {
                    if (f.DBID == delegate.statSelectedNo1GroundUser) {
                        headerName = delegate.trimws(f.firstName) + " #1";
                        for (Ground g : f.no1Grounds) {
                            sortedGrounds.add(g);
                        }
                        myNo1s = false;
                        no1Friend = f;
                        break;
                    }
                }
            } else {
                headerName = delegate.trimws(delegate.gUserFirstName) + " #1";
                for (Ground g : delegate.no1Grounds) {
                    sortedGrounds.add(g);
                }
                myNo1s = true;
            }

        } else {
            headerName = "?";
        }

        headerText.setText(headerName);

        // Without a selected club, type 7 lists every visit inside the date range and returns
        // early, which keeps the download check below from reading fields of a null club.
        if (delegate.stat2Type == 7) {
            if (delegate.statSelectedClub == null) {
                addNo1Row = false;
                prepareData();
                mAdapter.notifyDataSetChanged();
                return;
            } else  if (!delegate.statSelectedClub.addedByUser) {
                //only add club row for nonuser teams
                addNo1Row = true;
            }
            if (!linkToClub) {
                addNo1Row = false;
            }
        }

        // A club's matches are fetched only when not all matches were downloaded and this club is
        // not yet marked matchesLoaded; otherwise the data already held is shown at once.
        if (!delegate.allMatchesDownloaded
                && (delegate.stat2Type == 7) && !delegate.statSelectedClub.matchesLoaded) {
            downloadMatches();
        } else {
            prepareData();
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Any configuration change that reaches this activity pins it back to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Rebuilds the list the current type needs and sets selfRow. It always begins by copying
     * myFriends into sortedFriends, and it must run before notifyDataSetChanged, because MyAdapter
     * only reads these fields.
     */
    private void prepareData() {
        delegate.out2("stat2type = " + delegate.stat2Type);
        sortedFriends.clear();
        for (Friend f : delegate.myFriends) {
            sortedFriends.add(f);
        }

        // sortedGrounds was filled in onResume; here it is only ordered, by visit count with the
        // most first.
        if (delegate.stat2Type == 10) {
            Collections.sort(sortedGrounds, new compareNo1Visits());
            selfRow = -1;
        }
        // Friends are ranked by grounds or clubs visited in the selected league, highest first.
        // Collections.sort is stable, so equal counts keep their myFriends order.
        if (delegate.stat2Type == 4) {
            delegate.out2("Sorting friend grounds.");
            if (showClubVisits) {
                Collections.sort(sortedFriends, new compareFriendClubVisits());
            } else {
                Collections.sort(sortedFriends, new compareFriendLeagueVisits());
            }
            // Defaults the user to the last row, which is where they stay when every friend has a
            // higher count.
            selfRow = sortedFriends.size();
            delegate.out2("Done sorting.");

            // The user goes in front of the first friend whose count is not higher, so ties place
            // the user above. Example: friends at 10, 7 and 3 with the user at 7 give selfRow 1,
            // shown as friend 10, user, friend 7, friend 3.
            if (showClubVisits) {
                for (Friend f : sortedFriends) {
                    if (delegate.statSelectedLeague.clubsVisited >= f.visitedClubsInLeague(delegate.statSelectedLeague)) {
                        //this is where the selfrow goes
                        selfRow = sortedFriends.indexOf(f);
                        break;
                    }
                }
            } else {
                for (Friend f : sortedFriends) {
                    if (delegate.statSelectedLeague.getGroundsVisited() >= f.visitedGroundsInLeague(delegate.statSelectedLeague)) {
                        //this is where the selfrow goes
                        selfRow = sortedFriends.indexOf(f);
                        break;
                    }
                }
            }
        }

        // Collects every visit at the user's grounds where the selected club played home or away,
        // optionally within the date window. With no club selected, every visit inside the window
        // is taken.
        if (delegate.stat2Type == 7) {
            sortedMatches.clear();
            for (Ground g : delegate.myGrounds) {
                for (Match m : g.visits) {
                    if ((delegate.statSelectedClub == m.homeTeam) || (delegate.statSelectedClub == m.awayTeam)) {
                        // Both bounds are inclusive, so a match whose integer date equals
                        // filterDateEnd is kept.
                        if (filterDates) {
                            String mDateString = delegate.dateAsDBString(m.date);
                            int mDateInt = Integer.parseInt(mDateString);
                            if (mDateInt >= filterDateStart && mDateInt <= filterDateEnd) {
                                sortedMatches.add(m);
                            }
                        } else {
                            sortedMatches.add(m);
                        }
                    } else if (delegate.statSelectedClub == null)  {
                            String mDateString = delegate.dateAsDBString(m.date);
                            int mDateInt = Integer.parseInt(mDateString);
                            if (mDateInt >= filterDateStart && mDateInt <= filterDateEnd) {
                                sortedMatches.add(m);
                            }
                    }
                }
            }
            Collections.sort(sortedMatches, new compareMatchDatoer());
            selfRow = -1;
        }

        // Keeps only visits where the selected club and statSelectedOpponent met, with either side
        // at home; no date filter applies in this type.
        if (delegate.stat2Type == 12) {
            sortedMatches.clear();
            for (Ground g : delegate.myGrounds) {
                for (Match m : g.visits) {
                    if ((delegate.statSelectedClub == m.homeTeam && delegate.statSelectedOpponent == m.awayTeam) ||
                            (delegate.statSelectedClub == m.awayTeam && delegate.statSelectedOpponent == m.homeTeam)) {

                        String mDateString = delegate.dateAsDBString(m.date);
                        int mDateInt = Integer.parseInt(mDateString);
                        sortedMatches.add(m);
                    }
                }
            }
            Collections.sort(sortedMatches, new compareMatchDatoer());
            selfRow = -1;
        }

        // Lists every visit recorded at the selected ground, newest first.
        if (delegate.stat2Type == 9) {
            sortedMatches.clear();
            for (Match m : delegate.statSelectedGround.visits) {
                sortedMatches.add(m);
            }
            Collections.sort(sortedMatches, new compareMatchDatoer());
            selfRow = -1;
        }

    }


    /**
     * Neither override calls super, so the activity's default saving and restoring of view state
     * does not happen; the lists are rebuilt in onResume instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Renders the rows for every type from the fields prepareData filled. Each getView call
     * inflates a fresh row layout and ignores convertView, so no view state carries over between
     * rows.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row count per type: matches plus the optional club row, matches only for a ground, the
         * #1 grounds, or friends plus a header row and the user's own row. Example: 3 friends give
         * 5 rows.
         */
        @Override
        public int getCount() {
            if (delegate.stat2Type == 7 || delegate.stat2Type == 12) {
                int s = sortedMatches.size();
                if (addNo1Row) {
                    s += 1;
                }
                return s;
            } else if (delegate.stat2Type == 9) {
                return sortedMatches.size();
            } else if (delegate.stat2Type == 10) {
                return sortedGrounds.size();
            } else {
                return sortedFriends.size() + 2; //header row and own row
            }
        }

        /**
         * Always returns an empty string; the click handler reads the sorted lists directly by
         * position instead of going through the adapter.
         */
        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            TextView txtView;
            ImageView imgView;
            String logoName;
            int logoID;

            /*****  club row #1 for my visits ******/
            if ((delegate.stat2Type == 7) && (position == 0) && addNo1Row) {

                // The club row shows the club's name and logo: a flag drawable for national teams,
                // otherwise a remote logo with a placeholder shown while it loads.
                convertView = mInflater.inflate(R.layout.logocell1, parent, false);
                TextView ntext = ((TextView) convertView.findViewById(R.id.tctext));

                ntext.setText(delegate.statSelectedClub.name);
                ntext.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                ImageView logo = (ImageView) convertView.findViewById(R.id.cellicon);
                if (delegate.statSelectedClub.nationalTeam) {
                    //get nk via initiating club
                    Country tournCountry = delegate.getNKCountry(delegate.statSelectedClub.nk);
                    String resName = "c" + tournCountry.dbID;
                    logoID = -1;
                    try {
                        // The drawable is looked up by field name on R.drawable, "c" plus the
                        // country ID. A missing field throws, the empty catch leaves logoID at -1,
                        // and the image stays as inflated.
                        logoID = R.drawable.class.getField(resName).getInt(null);
                    } catch (Exception e) {
                    }

                    if (logoID > -1) {
                        logo.setImageResource(logoID);
                    }

                } else {

                    String imgURL = "https://logos.example/" + delegate.statSelectedClub.dbID + ".png";

                    Glide.with(getApplicationContext())
                            .load(imgURL).placeholder(R.drawable.defaultclublogo)
                            .into(logo);
                }

                convertView.setBackgroundColor(0);
                return convertView;
            }

            // After the club row, positions shift down by one, so position 1 reads match 0.
            if ((delegate.stat2Type == 7) && (addNo1Row)) {
                position = position - 1;
            }


            //Friends or grounds?
            if (delegate.stat2Type == 4 && position == 0) {
                // The type 4 header row shows the league's country flag and the upper-cased league
                // name, with the visit label hidden.
                convertView = mInflater.inflate(R.layout.mygroundsheader, parent, false);

                Country pCountry = delegate.statSelectedLeague.pCountry;

                imgView = (ImageView) convertView.findViewById(R.id.flag);
                String logoName2 = "c" + pCountry.dbID;
                int logoID2 = -1;
                try {
                    logoID2 = R.drawable.class.getField(logoName2).getInt(null);
                } catch (Exception e) {
                }
                if (logoID2 > -1) {
                    imgView.setImageResource(logoID2);
                }

                txtView = (TextView) convertView.findViewById(R.id.countryname);
                txtView.setText(delegate.statSelectedLeague.name.toUpperCase());

                txtView.setTextColor(getResources().getColor(R.color.headerlabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.visitlabel));
                txtView.setVisibility(View.INVISIBLE);

                convertView.setBackgroundColor(getResources().getColor(R.color.headercolor));
                return convertView;
            }

            // Match row: the date spelled out by SimpleDateFormat in the device's default locale,
            // the ground, team names, scores and pictures. Team names fall back to the stored name
            // strings when no club object is linked.
            if (delegate.stat2Type == 7 || delegate.stat2Type == 12) {

                convertView = mInflater.inflate(R.layout.matchpiccell3, parent, false);
                Match m = sortedMatches.get(position);

                txtView = ((TextView) convertView.findViewById(R.id.matchdatelabel));
                DateFormat format2 = new SimpleDateFormat("EEEE d MMMM yyyy");
                txtView.setText(format2.format(m.date));
                txtView.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.groundlabel));
                txtView.setText(m.ground.name);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                String hTeamName = (m.homeTeam != null) ? m.homeTeam.name : m.homeTeamName;
                String aTeamName = (m.awayTeam != null) ? m.awayTeam.name : m.awayTeamName;

                txtView = ((TextView) convertView.findViewById(R.id.hometeamlabel));
                txtView.setText(hTeamName);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.awayteamlabel));
                txtView.setText(aTeamName);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.homescorelabel));
                String hs = "" + m.homeScore;
                txtView.setText(hs);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.awayscorelabel));
                String awayscore = "" + m.awayScore;
                txtView.setText(awayscore);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // Backgrounds alternate by position parity, counted after any club row offset.
                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }

                //add match pic
                ImageView iv = (ImageView) convertView.findViewById(R.id.matchpic);
                // Uses the visit's own photo when hasPicture is set; otherwise it shows the
                // ground's photo, turned grey by a colour matrix with saturation 0.
                String imgURL = "https://visitpics.example/" + m.matchVisitDBID + ".jpg";
                if (!m.hasPicture) {
                    imgURL = "https://groundpics.example/" + m.ground.dbID + ".jpg";
                }

                Glide.with(getApplicationContext()).load(imgURL)
                        .transform(new RoundedCorners(10)).into(iv);

                if (!m.hasPicture) {
                    float satur = 0;
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(satur);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iv.setColorFilter(filter);
                }

                //add team logos
                if ((m.homeTeam != null) && (m.homeTeam.addedByUser == false)) {
                    if (m.homeTeam.nationalTeam) {
                        Country tournCountry = delegate.getNKCountry(m.homeTeam.nk);
                        logoName = "c" + tournCountry.dbID;
                        logoID = -1;
                        iv = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                        try {
                            logoID = R.drawable.class.getField(logoName).getInt(null);
                        } catch (Exception e) {
                        }
                        if (logoID > -1) {
                            iv.setImageResource(logoID);
                        }
                    } else {
                        iv = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                        String i3URL = "https://logos.example/" + m.homeTeam.dbID + ".png";
                        Glide.with(getApplicationContext())
                                .load(i3URL).placeholder(R.drawable.defaultclublogo)
                                .into(iv);
                    }
                }

                if ((m.awayTeam != null) && m.awayTeam.addedByUser == false) {
                    if (m.awayTeam.nationalTeam) {
                        Country tournCountry = delegate.getNKCountry(m.awayTeam.nk);
                        logoName = "c" + tournCountry.dbID;
                        logoID = -1;
                        iv = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                        try {
                            logoID = R.drawable.class.getField(logoName).getInt(null);
                        } catch (Exception e) {
                        }
                        if (logoID > -1) {
                            iv.setImageResource(logoID);
                        }
                    } else {
                        iv = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                        String i4URL = "https://logos.example/" + m.awayTeam.dbID + ".png";
                        Glide.with(getApplicationContext())
                                .load(i4URL).placeholder(R.drawable.defaultclublogo).into(iv);
                    }
                }

                // All four badge slots are hidden first, then one is shown per comma-separated
                // entry in badgeString, up to four. Example: "5,8" shows mvbadge0 and mvbadge1, a
                // fifth entry maps to null in the switch and is skipped, and an empty string
                // leaves all four hidden.
                ImageView b0 = (ImageView) convertView.findViewById(R.id.mvbadge0);
                ImageView b1 = (ImageView) convertView.findViewById(R.id.mvbadge1);
                ImageView b2 = (ImageView) convertView.findViewById(R.id.mvbadge2);
                ImageView b3 = (ImageView) convertView.findViewById(R.id.mvbadge3);
                ImageView ba = null;
                b0.setVisibility(View.GONE);
                b1.setVisibility(View.GONE);
                b2.setVisibility(View.GONE);
                b3.setVisibility(View.GONE);

                if (m.badgeString.length() > 0) {

                    String[] badgeDBIDs = m.badgeString.split(",");
                    for (int i = 0; i < badgeDBIDs.length; i++) {
                        switch (i) {
                            case 0:
                                ba = b0;
                                break;
                            case 1:
                                ba = b1;
                                break;
                            case 2:
                                ba = b2;
                                break;
                            case 3:
                                ba = b3;
                                break;
                            default:
                                ba = null;
                                break;
                        }

                        if (ba != null) {
                            ba.setVisibility(View.VISIBLE);
                            String ba3URL = "https://logos.example/b" + delegate.badgeValueString(badgeDBIDs[i]) + ".png";
                            Glide.with(getApplicationContext())
                                    .load(ba3URL).into(ba);
                        }
                    }
                }


            } else if (delegate.stat2Type == 9) {

                // Same match row as above, but for visits at one ground; there is no club row, so
                // position indexes sortedMatches directly.
                convertView = mInflater.inflate(R.layout.matchpiccell3, parent, false);
                Match m = sortedMatches.get(position);

                txtView = ((TextView) convertView.findViewById(R.id.matchdatelabel));
                DateFormat format2 = new SimpleDateFormat("EEEE d MMMM yyyy");
                txtView.setText(format2.format(m.date));
                txtView.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.groundlabel));
                txtView.setText(m.ground.name);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                String hTeamName = (m.homeTeam != null) ? m.homeTeam.name : m.homeTeamName;
                String aTeamName = (m.awayTeam != null) ? m.awayTeam.name : m.awayTeamName;

                txtView = ((TextView) convertView.findViewById(R.id.hometeamlabel));
                txtView.setText(hTeamName);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.awayteamlabel));
                txtView.setText(aTeamName);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.homescorelabel));
                String hs = "" + m.homeScore;
                txtView.setText(hs);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                txtView = ((TextView) convertView.findViewById(R.id.awayscorelabel));
                String awayscore = "" + m.awayScore;
                txtView.setText(awayscore);
                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }

                //add match pic
                ImageView iv = (ImageView) convertView.findViewById(R.id.matchpic);
                String imgURL = "https://visitpics.example/" + m.matchVisitDBID + ".jpg";
                if (!m.hasPicture) {
                    imgURL = "https://groundpics.example/" + m.ground.dbID + ".jpg";
                }

                Glide.with(getApplicationContext()).load(imgURL)
                        .transform(new RoundedCorners(10)).into(iv);

                if (!m.hasPicture) {
                    float satur = 0;
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(satur);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iv.setColorFilter(filter);
                }

                if ((m.homeTeam != null) && (m.homeTeam.addedByUser == false)) {
                    if (m.homeTeam.nationalTeam) {
                        Country tournCountry = delegate.getNKCountry(m.homeTeam.nk);
                        logoName = "c" + tournCountry.dbID;
                        logoID = -1;
                        iv = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                        try {
                            logoID = R.drawable.class.getField(logoName).getInt(null);
                        } catch (Exception e) {
                        }
                        if (logoID > -1) {
                            iv.setImageResource(logoID);
                        }
                    } else {
                        iv = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                        String i3URL = "https://logos.example/" + m.homeTeam.dbID + ".png";
                        Glide.with(getApplicationContext())
                                .load(i3URL).placeholder(R.drawable.defaultclublogo)
                                .into(iv);
                    }
                }

                if ((m.awayTeam != null) && m.awayTeam.addedByUser == false) {
                    if (m.awayTeam.nationalTeam) {
                        Country tournCountry = delegate.getNKCountry(m.awayTeam.nk);
                        logoName = "c" + tournCountry.dbID;
                        logoID = -1;
                        iv = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                        try {
                            logoID = R.drawable.class.getField(logoName).getInt(null);
                        } catch (Exception e) {
                        }
                        if (logoID > -1) {
                            iv.setImageResource(logoID);
                        }
                    } else {
                        iv = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                        String i4URL = "https://logos.example/" + m.awayTeam.dbID + ".png";
                        Glide.with(getApplicationContext())
                                .load(i4URL).placeholder(R.drawable.defaultclublogo).into(iv);
                    }
                }

                ImageView b0 = (ImageView) convertView.findViewById(R.id.mvbadge0);
                ImageView b1 = (ImageView) convertView.findViewById(R.id.mvbadge1);
                ImageView b2 = (ImageView) convertView.findViewById(R.id.mvbadge2);
                ImageView b3 = (ImageView) convertView.findViewById(R.id.mvbadge3);
                ImageView ba = null;
                b0.setVisibility(View.GONE);
                b1.setVisibility(View.GONE);
                b2.setVisibility(View.GONE);
                b3.setVisibility(View.GONE);

                if (m.badgeString.length() > 0) {

                    String[] badgeDBIDs = m.badgeString.split(",");
                    for (int i = 0; i < badgeDBIDs.length; i++) {
                        switch (i) {
                            case 0:
                                ba = b0;
                                break;
                            case 1:
                                ba = b1;
                                break;
                            case 2:
                                ba = b2;
                                break;
                            case 3:
                                ba = b3;
                                break;
                            default:
                                ba = null;
                                break;
                        }

                        if (ba != null) {
                            ba.setVisibility(View.VISIBLE);
                            String ba3URL = "https://logos.example/b" + delegate.badgeValueString(badgeDBIDs[i]) + ".png";
                            Glide.with(getApplicationContext())
                                    .load(ba3URL).into(ba);
                        }
                    }
                }


            } else if (delegate.stat2Type == 10) {

                // #1 ground row: the ground's name, its country flag, and the visit count taken
                // from the owner of the list.
                convertView = mInflater.inflate(R.layout.countrycell2, parent, false);

                int v = 0;
                Ground g;

                g = sortedGrounds.get(position);

                if (myNo1s) {
                    v = g.visited;
                } else {
                    v = no1Friend.timesVisited(g);
                }

                Country pCountry = g.pCountry;

                txtView = ((TextView) convertView.findViewById(R.id.countryname));
                txtView.setText(g.name);

                txtView.setTextColor(Color.parseColor("#000000"));
                txtView.setTypeface(null, Typeface.NORMAL);

                imgView = (ImageView) convertView.findViewById(R.id.flag);
                logoName = "c" + pCountry.dbID;
                logoID = -1;
                try {
                    logoID = R.drawable.class.getField(logoName).getInt(null);
                } catch (Exception e) {
                }

                if (logoID > -1) {
                    imgView.setImageResource(logoID);
                }

                txtView = ((TextView) convertView.findViewById(R.id.visitlabel));
                String vv = "" + v;
                // A count of 0 is shown as an empty label rather than "0".
                if (v == 0) {
                    vv = "";
                }
                txtView.setText(vv);
                txtView.setTextColor(Color.parseColor("#808080"));

                if (position % 2 != 0) {
                    convertView.setBackgroundColor(Color.parseColor("#f5f5f5"));
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#ffffff"));
                }

/*********** HERE WE HANDLE THE FRIEND STATISTIC ROWS ************/

            } else {
                // Ranked friend row for type 4. Position 0 has already returned as the header, so
                // gIndex = position - 1 is the rank index that selfRow is compared against.
                convertView = mInflater.inflate(R.layout.statscell1, parent, false);
                txtView = (TextView) convertView.findViewById(R.id.stat1name);
                TextView v = (TextView) convertView.findViewById(R.id.statvalue);

                txtView.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                v.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                int pLeagueValue;
                int pSearchValue;

                int gIndex = position;

                if (delegate.stat2Type == 4) {
                    if (position > 0) {
                        gIndex = position - 1;
                    }
                }

                // gIndex equal to selfRow is the user's own row, drawn in its own highlight
                // colour; past it, friends sit one index lower. Example with selfRow 1: gIndex 0
                // is sortedFriends 0 and gIndex 2 is sortedFriends 1.
                String gName;

                //find position of myID to place it in right spot
                if (gIndex == selfRow) {
                    //place self in this grid
                    gName = delegate.trimws(delegate.gUserFirstName) + " " + delegate.trimws(delegate.gUserLastName);

                    if (delegate.stat2Type == 4) {
                        // The user's own count comes from the league object itself, clubs or
                        // grounds to match the sort prepareData used.
                        pLeagueValue = showClubVisits ? delegate.statSelectedLeague.clubsVisited : delegate.statSelectedLeague.getGroundsVisited();
                        v.setText(Integer.toString(pLeagueValue));
                    }

                    convertView.setBackgroundColor(Color.parseColor("#afffff"));
                    txtView.setTextColor(Color.parseColor("#000000"));
                    v.setTextColor(Color.parseColor("#000000"));
                } else {
                    Friend f;
                    if (gIndex < selfRow) {
                        f = sortedFriends.get(gIndex);
                    } else {
                        f = sortedFriends.get(gIndex - 1);
                    }
                    gName = delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName);

                    if (delegate.stat2Type == 4) {
                        pSearchValue = showClubVisits ? f.visitedClubsInLeague(delegate.statSelectedLeague) : f.visitedGroundsInLeague(delegate.statSelectedLeague);
                        v.setText(Integer.toString(pSearchValue));
                    }

                    // Friend row parity uses gIndex, the rank index, not the list position.
                    if (gIndex % 2 != 0) {
                        convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                    } else {
                        convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                    }
                }

                // Long names shrink the text: over 30 characters gets size 14, over 25 gets 16,
                // over 20 gets 18, and shorter names keep the layout size. Example: a 27-character
                // name gets 16.
                if (gName.length() > 30) {
                    txtView.setTextSize(14);
                } else if (gName.length() > 25) {
                    txtView.setTextSize(16);
                } else if (gName.length() > 20) {
                    txtView.setTextSize(18);
                }

                txtView.setText(gName);
            }

            return convertView;
        }

    }



    /**
     * Orders #1 grounds by visit count, highest first, then alphabetically by name, with a null
     * name sorting before a named ground. Counts come from the same source as the row label, so
     * the sort order and the numbers shown agree.
     */
    protected class compareNo1Visits implements Comparator<Ground> {
        public int compare(Ground lhs, Ground rhs) {
            int p1;
            int p2;

            if (myNo1s) {
                p1 = lhs.visited;
                p2 = rhs.visited;
            } else {
                p1 = no1Friend.timesVisited(lhs);
                p2 = no1Friend.timesVisited(rhs);
            }

            if (p1 < p2) {
                return 1;
            } else if (p1 > p2) {
                return -1;
            }

            if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            } else {
                if (lhs.name == null) { return -1;}
                if (rhs.name == null) {return 1;}

                return (lhs.name.compareTo(rhs.name));
            }
        }
    }

    /**
     * Newest match first: Date.compareTo gives -1, 0 or 1, so negating it reverses the order
     * without overflow.
     */
    protected class compareMatchDatoer implements Comparator<Match> {
        public int compare(Match lhs, Match rhs) {
            return ((lhs.date).compareTo(rhs.date)) * -1; //reverse!
        }
    }

    /**
     * Descending by clubs visited in the selected league; equal counts return 0, so the stable
     * sort keeps their earlier order.
     */
    protected class compareFriendClubVisits implements Comparator<Friend> {
        public int compare(Friend lhs, Friend rhs) {

            int p1 = lhs.visitedClubsInLeague(delegate.statSelectedLeague);
            int p2 = rhs.visitedClubsInLeague(delegate.statSelectedLeague);

            if (p1 < p2) {
                return 1;
            } else if (p1 > p2) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Same descending rule, but by grounds visited in the selected league.
     */
    protected class compareFriendLeagueVisits implements Comparator<Friend> {
                public int compare(Friend lhs, Friend rhs) {

                    int p1 = lhs.visitedGroundsInLeague(delegate.statSelectedLeague);
                    int p2 = rhs.visitedGroundsInLeague(delegate.statSelectedLeague);

                    if (p1 < p2) {
                        return 1;
                    } else if (p1 > p2) {
                        return -1;
                    }
                    return 0;
        }
    }


    /**
     * Shows the progress bar and starts the fetch; the bar is hidden again in
     * processDownloadedMatches or on the next onResume.
     */
    protected void downloadMatches() {
        pb.setVisibility(View.VISIBLE);
        DownloadMatchesTask downloadTask = new DownloadMatchesTask();
        downloadTask.execute();
    }


    /**
     * Posts the user ID, session ID and club ID to the visits endpoint, choosing the country
     * endpoint for national teams. It returns the body text, or "error" on any exception.
     */
    private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String data = "";

            String postURL = "https://api.example/getuservisitsclubext";
            if (delegate.statSelectedClub.nationalTeam) {
                postURL = "https://api.example/getuservisitscountry";
            }

            try {
                URL url = new URL(postURL);
                // LinkedHashMap keeps insertion order, so the body is always gUserDBID, gSID,
                // clubID, gf in that order, each key and value URL-encoded as UTF-8 and joined
                // with "&".
                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", delegate.gUserDBID);
                params2.put("gSID", delegate.gUserSID);
                params2.put("clubID", delegate.statSelectedClub.dbID);
                params2.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the encoded body; URL encoding leaves only
                // ASCII, so it equals the character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until the end of the stream; an empty body leaves
                // data as "".
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                    data = sb.toString();
                }

            } catch (Exception e) {
                // Any failure while connecting, writing or reading becomes the literal "error",
                // which processDownloadedMatches checks for.
                data = "error";
            }

            return data;
        }


        /**
         * Runs on the main thread after the background work, so the list can be refreshed from
         * here.
         */
        @Override
        protected void onPostExecute(String result) {
            processDownloadedMatches(result);

        }
    }

    private void processDownloadedMatches(String response) {
        // Stops if the activity is finishing or destroyed, since the download may end after the
        // screen has closed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);
        delegate.out2(response);

        // Any response containing "error" stops here; the club stays unloaded, so the next
        // onResume downloads again.
        if (response.contains("error")) {
            return;
        }

        try {
            // The response is one JSON object whose values are each one match record object; every
            // record is handed to parseMatchDBRecordExt as a string, with true.
            JSONObject obj = new JSONObject(response);

            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {

                // loop to get the dynamic key
                String currentKey = keys.next();

                // get the value of the dynamic key
                JSONObject jsonItem = obj.getJSONObject(currentKey);

                delegate.parseMatchDBRecordExt(jsonItem.toString(), true);

            }

        } catch (Exception e) {
            // A parse failure, including an empty body, is logged and returns without marking the
            // club loaded, and the list is not rebuilt.
            delegate.out2("downloadMatches(): " + e.getMessage());
            return;
        }

        // Marking the club loaded stops onResume from fetching again; prepareData then rebuilds
        // the list from the updated shared data.
        delegate.statSelectedClub.matchesLoaded = true;
        prepareData();
        mAdapter.notifyDataSetChanged();
    }


}
