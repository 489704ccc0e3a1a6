/*
 * Shows a ranked list of users or clubs for one statistic, chosen by the int extra "RANK", either
 * across all countries or within the one country named by the "CID" extra. Each time the screen
 * comes to the foreground, onResume reads the extras, fills the header text and image, rebuilds
 * the ListCell rows in prepareData and tells the adapter to redraw. MyAdapter.getView then
 * inflates one of four row layouts from those cells. All ranking data lives on the application
 * object (delegate), which must be initiated first; otherwise the app is relaunched. Tapping a row
 * stores the chosen club or user on that object and opens the club or other-user screen.
 */
package com.valdemex.groundhopper;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.User;

import java.util.ArrayList;

public class GlobalStatsActivity extends AppCompatActivity {
    private GroundhopperApplication delegate;
    private ListView rankList;
    private MyAdapter mAdapter;
    private ImageView headerLogo;
    private TextView headerText, rankText;
    private ImageView rankImage;
    private ProgressBar pb;

    /**
     * Country whose own lists are ranked; null means the global lists are used. It is reset and
     * re-read from the extras in every onResume.
     */
    private Country rankCountry;

    /**
     * Rows built by prepareData and read by position in both getView and the item click listener,
     * so index i here is always list row i.
     */
    private ArrayList<ListCell> cells;
    private int previousValue;
    private int currentRank;
    private int selfRow = -1;

    /**
     * Statistic code from the "RANK" extra: 7 ranks clubs by fan count, 0 ranks users by clubCount
     * with their club, 1 by grounds, 2 by matches, 3 by countries.
     */
    private int selectedStat;

    /**
     * Only binds views and listeners here; the rows are built in onResume, so they are rebuilt
     * whenever the screen returns to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ranking);

        delegate = (GroundhopperApplication) getApplicationContext();

        // Without initiated application data there is nothing to rank, so the app's own launch
        // activity is started with CLEAR_TOP and this screen finishes; the early return skips all
        // view binding below.
        if (delegate == null || !delegate.initiated) {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }

        rankList = findViewById(R.id.statlist);

        headerText = (TextView) findViewById(R.id.headerText);
        rankText = (TextView) findViewById(R.id.ranktext);
        rankImage = (ImageView) findViewById(R.id.rankimage);
        pb = (ProgressBar) findViewById(R.id.pbar);

        // cells must exist before the adapter is attached, because getView reads from it.
        cells = new ArrayList<ListCell>();

        mAdapter = new MyAdapter();
        rankList.setAdapter(mAdapter);

        headerLogo = (ImageView) findViewById(R.id.ghlogo);
        // The header logo goes back to UserDrawerActivity; CLEAR_TOP with SINGLE_TOP brings an
        // existing instance to the front instead of stacking a new one, and this screen finishes.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GlobalStatsActivity.this, UserDrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GlobalStatsActivity.this.startActivity(intent);
                GlobalStatsActivity.this.finish();
            }
        });

        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight onto cells, since the adapter builds row i from
                // cells.get(i); prepareData never sets special to true, so every row it builds can
                // be tapped.
                ListCell cell = cells.get(position);
                if (!cell.special) {
                    if (selectedStat == 7) {
                        // Show the selected club
                        Club selectedClub = cell.club;
                        // The chosen club is handed over through the application object, which
                        // ClubActivity is started without any extras.
                        delegate.selectedClub = cell.club;
                        Intent intent = new Intent(GlobalStatsActivity.this, ClubActivity.class);
                        GlobalStatsActivity.this.startActivity(intent);
                    } else {
                        User user = cell.user;
                        // Tapping the signed-in user's own row does nothing; the DBID comparison
                        // ignores case. For anyone else the id, and the matching Friend when
                        // userIsFriend finds one, are stored on the application object before
                        // OtherUserActivity opens.
                        if (!user.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                            delegate.selectedUserID = user.DBID;
                            Friend friend = delegate.userIsFriend(user.DBID);
                            if (friend != null)
                                delegate.selectedFriend = friend;
                            Intent intent = new Intent(GlobalStatsActivity.this, OtherUserActivity.class);
                            GlobalStatsActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds cells from the current selectedStat and rankCountry. The list is cleared first, so
     * repeated onResume calls do not append duplicate rows.
     */
    private void prepareData() {
        cells.clear();

        // Global user lists are read for a fixed 100 rows; stats 0 and 1 with a country use that
        // country's list size instead.
        int maxRanks = 100;

        if (selectedStat == 7) {
            // top100SupportedClubs is a comma-separated string of club ids, each looked up in
            // delegate.clubs. The row number is the club's ucount, and no rank text is stored
            // because getView numbers club rows by position.
            String[] cids = delegate.top100SupportedClubs.split(",");
            for (String cid : cids) {
                Club club = delegate.clubs.get(cid);
                ListCell cell = new ListCell();
                cell.special = false;
                cell.club = club;
                cell.mainText = club.name;
                cell.numValue = "" + club.ucount;
                cells.add(cell);
            }
        } else {
            if (selectedStat == 0 && rankCountry != null) {
                maxRanks = rankCountry.sRankList.size();
            }
            if (selectedStat == 1) {
                if (rankCountry != null)
                    maxRanks = rankCountry.gRankList.size();
            }
            for (int i = 0; i < maxRanks; i++) {
                int val = 0;
                User user = null;
                // rank starts at 1 and rises once for each leading entry whose value is strictly
                // above this user's; the scan stops at the first entry that is not higher, so
                // equal values share a rank. For values 12, 10, 10, 8 the ranks are 1, 2, 2, 4.
                int rank = 1;
                // Each branch takes user i from the country list when rankCountry is set, else
                // from the global list, and ranks it against that same list.
                if (selectedStat == 0) {
                    if (rankCountry != null) {
                        user = rankCountry.sRankList.get(i);
                    } else {
                        user = delegate.top50No1Supporter.get(i);
                    }
                    val = user.clubCount;
                    if (rankCountry != null) {
                        for (User user1 : rankCountry.sRankList) {
                            if (user1.clubCount > val)
                                rank++;
                            else
                                break;
                        }
                    } else {
                        for (User user1 : delegate.top50No1Supporter) {
                            if (user1.clubCount > val)
                                rank++;
                            else
                                break;
                        }
                    }
                } else if (selectedStat == 1) {
                    if (rankCountry != null) {
                        user = rankCountry.gRankList.get(i);
                    } else {
                        user = delegate.top25Grounds.get(i);
                    }
                    val = user.grounds;
                    if (rankCountry != null) {
                        for (User user1 : rankCountry.gRankList) {
                            if (user1.grounds > val)
                                rank++;
                            else
                                break;
                        }
                    } else {
                        for (User user1 : delegate.top25Grounds) {
                            if (user1.grounds > val)
                                rank++;
                            else
                                break;
                        }
                    }
                } else if (selectedStat == 2) {
                    // Matches and countries have only global lists; rankCountry plays no part in
                    // these two branches.
                    user = delegate.top25Matches.get(i);
                    val = user.matches;

                    for (User user1 : delegate.top25Matches) {
                        if (user1.matches > val)
                            rank++;
                        else
                            break;
                    }
                } else if (selectedStat == 3) {
                    user = delegate.top25Countries.get(i);
                    val = user.countries;

                    for (User user1 : delegate.top25Countries) {
                        if (user1.countries > val)
                            rank++;
                        else
                            break;
                    }
                }

                ListCell cell = new ListCell();
                cell.special = false;
                cell.user = user;
                // The signed-in user's row is marked so that getView gives it black text and a
                // highlight background.
                if (user.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                    cell.isSelfRow = true;
                } else {
                    cell.isSelfRow = false;
                }
                // First and last names are passed through trimws separately and joined with one
                // space.
                cell.mainText = delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName);
                // thirdText holds the rank and numValue the statistic's value, both as strings for
                // direct use as label text.
                cell.thirdText = "" + rank;
                cell.numValue = "" + val;
                // Only the supporter ranking shows a club: the Club returned by addClubIfNotExists
                // for the user's clubID supplies the second text line and, in the one-country
                // layout, the club logo.
                if (selectedStat == 0) {
                    Club club = delegate.addClubIfNotExists(user.clubID);
                    cell.secondaryText = club.name;
                    cell.club = club;
                }
                cell.pCountry = user.country;
                cells.add(cell);
                previousValue = val;
            }
        }
    }

    /**
     * Runs on every return to the screen and redraws everything from the current intent extras.
     */
    @Override
    public void onResume() {
        super.onResume();

        pb.setVisibility(View.INVISIBLE);

        if (delegate == null || !delegate.initiated) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // uiMode is masked with UI_MODE_NIGHT_MASK and compared with UI_MODE_NIGHT_YES; outside
        // night mode the background counts as white, and that flag is passed to
        // updateSystemBarIcons.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        boolean isWhiteBackground = !isNightMode;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), isWhiteBackground, this);
        // Passing 0 for both animations turns off the transition animation.
        overridePendingTransition(0, 0);
        // Reset so that, with no extras, the global lists are used; selectedStat keeps its last
        // value, which starts at 0.
        rankCountry = null;

        // "RANK" picks the statistic and "CID" is looked up in delegate.countries; an id absent
        // from the map leaves rankCountry null, which means all countries.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            selectedStat = bundle.getInt("RANK");
            String cid = bundle.getString("CID");
            rankCountry = delegate.countries.get(cid);
        }

        // rankText names the statistic. headerText shows either the country name, with a logo
        // loaded by Glide from a URL built from the country's dbID, or the all-countries text with
        // the app's round logo. Stats 2 and 3 always use the all-countries header.
        if (selectedStat == 7) {
            rankText.setText(this.getResources().getText(R.string.mostfans));
            if (rankCountry == null) {
                headerText.setText(this.getResources().getText(R.string.allcountries));
                Glide.with(this.getApplicationContext())
                        .load(R.drawable.logoround)
                        .into(rankImage);
            } else {
                headerText.setText(rankCountry.name);
                final String urlStr = "https://logos.stats.example/c" + rankCountry.dbID + ".png";
                Glide.with(this.getApplicationContext())
                        .load(urlStr)
                        .into(rankImage);
            }
        } else {
            if (selectedStat == 0) {
                rankText.setText(this.getResources().getText(R.string.no1supporter));
                if (rankCountry != null) {
                    headerText.setText(rankCountry.name);
                    final String urlStr = "https://logos.stats.example/c" + rankCountry.dbID + ".png";
                    Glide.with(this.getApplicationContext())
                            .load(urlStr)
                            .into(rankImage);
                } else {
                    headerText.setText(this.getResources().getText(R.string.allcountries));
                    Glide.with(this.getApplicationContext())
                            .load(R.drawable.logoround)
                            .into(rankImage);
                }
            } else if (selectedStat == 1) {
                rankText.setText(this.getResources().getText(R.string.tabgrounds));
                if (rankCountry != null) {
                    headerText.setText(rankCountry.name);
                    final String urlStr = "https://logos.stats.example/c" + rankCountry.dbID + ".png";
                    Glide.with(this.getApplicationContext())
                            .load(urlStr)
                            .into(rankImage);
                } else {
                    headerText.setText(this.getResources().getText(R.string.allcountries));
                    Glide.with(this.getApplicationContext())
                            .load(R.drawable.logoround)
                            .into(rankImage);
                }
            } else if (selectedStat == 2) {
                rankText.setText(this.getResources().getText(R.string.matches));
                headerText.setText(this.getResources().getText(R.string.allcountries));
                Glide.with(this.getApplicationContext())
                        .load(R.drawable.logoround)
                        .into(rankImage);
            } else if (selectedStat == 3) {
                rankText.setText(this.getResources().getText(R.string.countries));
                headerText.setText(this.getResources().getText(R.string.allcountries));
                Glide.with(this.getApplicationContext())
                        .load(R.drawable.logoround)
                        .into(rankImage);
            }
        }
        // prepareData must run before notifyDataSetChanged so the list redraws from the new cells.
        prepareData();
        mAdapter.notifyDataSetChanged();
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The screen is locked to portrait instead of reacting to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //disable screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Builds list rows from cells by position; getItem returns an empty string and is not the
     * source of row data. Every getView call inflates a new view and does not reuse convertView.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Mirrors the row count that prepareData builds: the club list size for stat 7, the
         * country list size for stats 0 and 1 with a country, else 100. It must be changed
         * together with maxRanks in prepareData, or getView will index past cells.
         */
        public int getCount() {
            if (selectedStat == 7) {
                return cells.size();
            } else {
                if (selectedStat == 0 && rankCountry != null) {
                    return rankCountry.sRankList.size();
                }
                if (selectedStat == 1 && rankCountry != null) {
                    return rankCountry.gRankList.size();
                }
            }
            return 100;
        }

        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Layout per statistic: clubcountrycell for clubs, rankcell2 (flag) or rankcell3 (club
         * logo) for supporters depending on whether a country is set, and rankcell1 for all other
         * stats.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ListCell c = cells.get(position);

            if (selectedStat == 7) {
                convertView = mInflater.inflate(R.layout.clubcountrycell, parent, false);
                TextView rankLabel = (TextView) convertView.findViewById(R.id.ranklabel);
                ImageView clubImage = (ImageView) convertView.findViewById(R.id.clublogo);
                ImageView flagImage = (ImageView) convertView.findViewById(R.id.flagicon);
                TextView nameLabel = (TextView) convertView.findViewById(R.id.namelabel);
                TextView numberLabel = (TextView) convertView.findViewById(R.id.numberlabel);

                Club club = c.club;
                // Club rows show position + 1 rather than a tie-aware rank, so clubs with equal
                // fan counts get different numbers.
                rankLabel.setText("" + (position + 1));
                nameLabel.setText(club.name);
                numberLabel.setText(c.numValue);

                // Glide shows defaultclublogo until the logo loads, or keeps it if loading fails.
                final String urlStr = "https://logos.stats.example/" + c.club.dbID + ".png";
                Glide.with(GlobalStatsActivity.this.getApplicationContext())
                        .load(urlStr)
                        .placeholder(R.drawable.defaultclublogo)
                        .into(clubImage);

                // Within one country's list the flag is hidden; in the global list it shows the
                // club's country flag.
                if (rankCountry != null) {
                    flagImage.setVisibility(View.INVISIBLE);
                } else {
                    flagImage.setVisibility(View.VISIBLE);
                    Country cr = club.pCountry;
                    if (cr != null) {
                        // The flag is found by reflection on the R.drawable field named "c" plus
                        // the country dbID, so a dbID of 44 looks up field c44. If no such field
                        // exists the exception is swallowed, flagval stays -1 and the layout's
                        // image is left as is.
                        String flagname = "c" + cr.dbID;
                        int flagval = -1;
                        try {
                            flagval = R.drawable.class.getField(flagname).getInt(null);
                        } catch (Exception ignored) {
                        }
                        if (flagval > -1) {
                            flagImage.setImageResource(flagval);
                        }
                    }
                }
                // Rows alternate colours: odd positions use row1color, even ones row2color.
                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            } else if (selectedStat == 0) {
                if (rankCountry == null) {
                    convertView = mInflater.inflate(R.layout.rankcell2, parent, false);
                    TextView rankLabel = (TextView) convertView.findViewById(R.id.ranklabel);
                    ImageView flagImage = (ImageView) convertView.findViewById(R.id.flagicon);
                    TextView nameLabel = (TextView) convertView.findViewById(R.id.namelabel);
                    TextView infoLabel = (TextView) convertView.findViewById(R.id.infolabel);
                    TextView numberLabel = (TextView) convertView.findViewById(R.id.numberlabel);

                    rankLabel.setText(c.thirdText);
                    nameLabel.setText(c.mainText);
                    infoLabel.setText(c.secondaryText);
                    numberLabel.setText(c.numValue);
                    if (c.isSelfRow)
                    {
                        rankLabel.setTextColor(Color.BLACK);
                        nameLabel.setTextColor(Color.BLACK);
                        numberLabel.setTextColor(Color.BLACK);
                        infoLabel.setTextColor(Color.BLACK);
                    } else {
                        rankLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                        nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        numberLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        infoLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                    }

                    Country cr = c.pCountry;
                    if (cr != null) {
                        String flagname = "c" + cr.dbID;
                        int flagval = -1;
                        try {
                            flagval = R.drawable.class.getField(flagname).getInt(null);
                        } catch (Exception ignored) {
                        }
                        if (flagval > -1) {
                            flagImage.setImageResource(flagval);
                        }
                    }
                } else {
                    convertView = mInflater.inflate(R.layout.rankcell3, parent, false);
                    TextView rankLabel = (TextView) convertView.findViewById(R.id.ranklabel);
                    ImageView logoImage = (ImageView) convertView.findViewById(R.id.cellicon);
                    TextView nameLabel = (TextView) convertView.findViewById(R.id.namelabel);
                    TextView infoLabel = (TextView) convertView.findViewById(R.id.infolabel);
                    TextView numberLabel = (TextView) convertView.findViewById(R.id.numberlabel);

                    rankLabel.setText(c.thirdText);
                    nameLabel.setText(c.mainText);
                    infoLabel.setText(c.secondaryText);
                    numberLabel.setText(c.numValue);
                    if (c.isSelfRow)
                    {
                        rankLabel.setTextColor(Color.BLACK);
                        nameLabel.setTextColor(Color.BLACK);
                        numberLabel.setTextColor(Color.BLACK);
                        infoLabel.setTextColor(Color.BLACK);
                    } else {
                        rankLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                        nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        numberLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        infoLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                    }

                    // In one country's supporter list the image slot shows the supporter's club
                    // logo instead of a flag.
                    final String urlStr = "https://logos.stats.example/" + c.club.dbID + ".png";
                    Glide.with(GlobalStatsActivity.this.getApplicationContext())
                            .load(urlStr)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(logoImage);
                }
                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            } else {
                convertView = mInflater.inflate(R.layout.rankcell1, parent, false);
                TextView rankLabel = (TextView) convertView.findViewById(R.id.ranklabel);
                ImageView flagImage = (ImageView) convertView.findViewById(R.id.flagicon);
                TextView nameLabel = (TextView) convertView.findViewById(R.id.namelabel);
                TextView numberLabel = (TextView) convertView.findViewById(R.id.numberlabel);

                rankLabel.setText(c.thirdText);
                nameLabel.setText(c.mainText);
                numberLabel.setText(c.numValue);

                Country cr = c.pCountry;
                // When selectedStat is above 3 or the grounds list is for one country, the image
                // slot shows the user's profile picture, clipped to the view's outline; otherwise
                // it shows the user's country flag.
                if (selectedStat > 3 || (selectedStat == 1 && rankCountry != null)) {
                    final String urlStr = "https://profilepics.stats.example/" + c.user.DBID + ".png";
                    Glide.with(GlobalStatsActivity.this.getApplicationContext())
                            .load(urlStr)
                            .placeholder(R.drawable.frienddefault80)
                            .into(flagImage);
                    flagImage.setClipToOutline(true);
                } else {
                    if (cr != null) {
                        String flagname = "c" + cr.dbID;
                        int flagval = -1;
                        try {
                            flagval = R.drawable.class.getField(flagname).getInt(null);
                        } catch (Exception ignored) {
                        }
                        if (flagval > -1) {
                            flagImage.setImageResource(flagval);
                        }
                    }
                }

                if (c.isSelfRow)
                {
                    rankLabel.setTextColor(Color.BLACK);
                    nameLabel.setTextColor(Color.BLACK);
                    numberLabel.setTextColor(Color.BLACK);
                } else {
                    rankLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                    nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    numberLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                }

                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            }

            // Applied after the alternating colour so the signed-in user's row always ends up with
            // this highlight.
            if (c.isSelfRow)
            {
                convertView.setBackgroundColor(Color.parseColor("#afffff"));
            }

            return convertView;
        }
    }
}
