/*
 * Shows the user's activity feed as a pull-to-refresh list, mixing a few fixed rows with entries
 * from the shared application object, and sends a tap on any row to the matching screen. Rows run
 * in this order: an optional row for today's checkins, then either five onboarding rows, or an
 * optional year-stats row, an optional promotion row and the sorted activities. getCount, getView
 * and the click listener each rebuild that layout from the same delegate flags, stepping past each
 * leading row and decrementing the position, so all three must change together. Before opening a
 * match, fixture or ground screen, the listener stores the selection on the delegate rather than
 * in the intent. displayNewsFeed re-sorts the shared activity list in place and redraws the list.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Match;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NewsfeedFragment extends Fragment {

    /**
     * Holds the feed list, the row flags and the selection fields. This class reads the list and
     * flags and writes the selection fields just before starting another screen.
     */
    private GroundhopperApplication delegate;
    /**
     * Set to true only by the swipe handler below and never cleared in this class. It is public so
     * the host can read it.
     */
    public Boolean userSwiped = false;
    /**
     * Null until onCreateView runs, which is why displayNewsFeed guards its use of this field.
     */
    public SwipeRefreshLayout swipeLayout;
    private Boolean showFB = false;
    public UserDrawerActivity parentActivity;
    private Date today;
    /**
     * Created in onCreateView. hideNewsFeed needs the view to exist first.
     */
    private ListView userTable;
    private MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate is assigned before anything else because prepareData and the adapter, both
        // created in this method, read it at once.
        delegate = (GroundhopperApplication) getActivity().getApplicationContext();
        delegate.out2("NewsfeedFragment onCreate()");
        super.onCreate(savedInstanceState);
        // The adapter is built here rather than with the view because its constructor calls
        // getActivity() for the inflater, and the fragment is attached at this point.
        // displayNewsFeed calls it even before any view exists.
        mAdapter = new MyAdapter();
        today = new Date();
        // The host must be a UserDrawerActivity, or the cast throws ClassCastException. The
        // refresh request, the premium dialog and the match-details fetch all go through this
        // reference.
        parentActivity = (UserDrawerActivity) getActivity();
        // Sorting up front means the first layout pass already shows the on-this-day entries on
        // top and the other entries newest first.
        prepareData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.newsfeedfragment, container, false);
        delegate.out2("NewsfeedFragment onCreateView()");

        // Swipe
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userSwiped=true;
                // The spinner is stopped as soon as the host is asked to reload, not when the data
                // arrives. displayNewsFeed stops it again when it redraws.
                parentActivity.updateNewsfeed();
                swipeLayout.setRefreshing(false);
            }
        });

        userTable = rootView.findViewById(R.id.nfuserTable);
        userTable.setAdapter(mAdapter);
        // The listener mirrors getView's row layout. It steps past the same leading rows in the
        // same order (checkins, onboarding, year stats, promotion) and decrements position each
        // time, so what is left indexes myActivities. Example: checkins and year stats on,
        // promotion off, tapping list index 3 gives 3, then 2 after the checkins row, then 1 after
        // the year-stats row, so myActivities.get(1) is opened.
        userTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View v, int index, long arg) {

                int position = index;
                Aktivitet aktivitet;

                // if first position: Checkin count, display checkins
                if (delegate.gotCheckins && position == 0  && delegate.checkinsToday.size() > 0) {
                    Intent intent = new Intent(parentActivity, CheckinsActivity.class);
                    startActivity(intent);
                    return;
                }
                // The checkins row pushes every other row down by one, so the count is taken back
                // here, just as getView does.
                if (delegate.gotCheckins) position--;

                // While onboarding, getCount offers only the five onboarding rows (plus checkins),
                // so position here is 0 to 4 and each branch returns.
                if (delegate.showOnboarding) {
                    if (position == 0) {
                        Intent intent = new Intent(parentActivity, LeaguesTournActivity.class);
                        // Opens the same screen as row 1, but with CLEAR_TOP, REORDER_TO_FRONT and
                        // NO_ANIMATION. These flags change how the screen joins the back stack and
                        // skip the transition animation.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        return;
                    }
                    if (position == 1) {
                        Intent intent = new Intent(parentActivity, LeaguesTournActivity.class);
                        startActivity(intent);
                        return;
                    }
                    if (position == 2) {
                        Intent intent = new Intent(parentActivity, FriendsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    if (position == 3) {
                        // The nearby row does nothing unless locationSearchOK is set. Otherwise it
                        // sets the search location to the user's current location and the search
                        // date to now on the delegate, which is where the nearby screen is given
                        // its input.
                        if (!delegate.locationSearchOK) return;
                        delegate.searchLocation = delegate.myLocation;
                        delegate.searchDate = new Date();
                        Intent intent = new Intent(parentActivity, NearbyFixturesActivity2.class);
                        startActivity(intent);
                        return;
                    }
                    if (position == 4) {
                        Intent intent = new Intent(parentActivity, MyProfileActivity.class);
                        startActivity(intent);
                        return;
                    }

                }
                // The year-stats row passes the fixed year 2025 and winterseason 0. getView's
                // label for this row appends the same year, so the two literals must be changed
                // together.
                if (delegate.showYearStats){
                    if (position == 0) {
                        Intent intent = new Intent(parentActivity, YearStatsActivity.class);
                        intent.putExtra("year", 2025);
                        intent.putExtra("winterseason", 0);
                        startActivity(intent);
                        return;
                    }
                    position--;
                }

                // The promotion row sits after the year-stats row. If both flags are off, position
                // is unchanged here and indexes the activity list directly.
                if (delegate.showPromotion) {
                    if (position == 0) {
                        // The promotion URL holds either a badge ID or a link
                        if (delegate.promotionURL.length() == 0) return;
                        // Any value containing "http" opens in WikipediaActivity under extra "CR".
                        // Any other non-empty value must be a plain integer, because
                        // Integer.parseInt throws NumberFormatException otherwise. That integer
                        // goes out as "jump", together with the user's database id as "uid".
                        if (delegate.promotionURL.contains("http")) {
                            Intent intent = new Intent(parentActivity, WikipediaActivity.class);
                            intent.putExtra("CR", delegate.promotionURL);
                            startActivity(intent);
                        } else {
                            int jump = Integer.parseInt(delegate.promotionURL);
                            Intent intent = new Intent(parentActivity, BadgeCollection2Activity.class);
                            intent.putExtra("uid", delegate.gUserDBID);
                            intent.putExtra("jump", jump);
                            startActivity(intent);
                        }
                        return;
                    }
                    position--;
                }

                // With every leading row stepped past, position is now an index into the same
                // sorted list that getCount counted.
                aktivitet = delegate.myActivities.get(position);

                // Code 42 is tested before any type branch, so an activity with this code always
                // goes to the fixture search, whatever its type.
                if (aktivitet.code == 42) {
                    // New fixture, go to fixtures

                    delegate.searchList = "";

                    // Check subscription status, if lapsed: show the premium dialog
                    String s = delegate.subscriptionStatus;
                    // Only "subscribed" or "grace", compared without regard to case, lets the
                    // fixture search open. Any other status, including an empty one, shows the
                    // premium dialog instead. searchList has already been cleared in either case.
                    if (!s.equalsIgnoreCase("subscribed") && !s.equalsIgnoreCase("grace")) {
                        parentActivity.showPremiumDialog();
                        return;
                    } else {
                        // The search window runs from now to 180 days later. Calendar.add rolls
                        // over the year end, so day 300 of a 365-day year gives day 115 of the
                        // next year.
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        delegate.fromFixDate = c.getTime();
                        c.add(Calendar.DAY_OF_YEAR, 180);
                        delegate.toFixDate = c.getTime();
                        // The competition name and country travel on the delegate. The intent
                        // itself carries only compsearch = 1.
                        delegate.selectedComp = aktivitet.actText;
                        delegate.compCountry = aktivitet.countryID;
                        Intent intent = new Intent(parentActivity, FixturesActivity.class);
                        intent.putExtra("compsearch", 1);
                        startActivity(intent);
                        return;
                    }
                }

                // If an added-match entry already carries its match, the match screen opens at
                // once. Without one, the activity is stored on the delegate and
                // parentActivity.getMatchDetails is asked to fetch it, and no screen is started
                // here.
                if (aktivitet.type == Aktivitet.kActivityAdd) {
                    if (aktivitet.actMatch != null) {
                        delegate.selectedMatch = aktivitet.actMatch;
                        Intent intent = new Intent(parentActivity, HistMatchActivity.class);
                        intent.putExtra("VK", 1);
                        intent.putExtra("EK", 0);
                        startActivity(intent);
                        return;
                    }
                    // friend updating already existing match
                    // go fetch it, before viewing it...
                    delegate.selectedActivity = aktivitet;
                    parentActivity.getMatchDetails();
                    return;
                }

                // On-this-day entries open the same match screen with the two extras swapped (EK
                // 1, VK 0). An entry without a match falls through to the ground check at the end.
                if (aktivitet.type == Aktivitet.kActivityOnThisDay) {
                    // On this day entry
                    if (aktivitet.actMatch != null) {
                        delegate.selectedMatch = aktivitet.actMatch;
                        Intent intent = new Intent(parentActivity, HistMatchActivity.class);
                        intent.putExtra("EK", 1);
                        intent.putExtra("VK", 0);
                        startActivity(intent);
                        return;
                    }
                }

                // Picture entries take the same two paths as added-match entries: open the stored
                // match, or store the activity and ask the host to fetch the details.
                if (aktivitet.type == Aktivitet.kActivityMatchPicture) {
                    // Picture uploaded from a visit
                    if (aktivitet.actMatch != null) {
                        delegate.selectedMatch = aktivitet.actMatch;

                        Intent intent = new Intent(parentActivity, HistMatchActivity.class);
                        intent.putExtra("VK", 1);
                        intent.putExtra("EK", 0);
                        startActivity(intent);
                        return;
                    }
                    // go fetch the match details before viewing them
                    delegate.selectedActivity = aktivitet;
                    parentActivity.getMatchDetails();
                    return;
                }

                // Every other entry, including an on-this-day entry with no match, opens the
                // ground screen when it carries a ground, with the ground passed through the
                // delegate. Otherwise only a message is passed to delegate.out2.
                if (aktivitet.actGround != null) {
                    delegate.selectedGround = aktivitet.actGround;
                    Intent intentd = new Intent(getActivity(), GroundLogoActivity.class);
                    intentd.putExtra("OG", 1);
                    startActivity(intentd);
                } else {
                    delegate.out2("actGround is NULL!");
                }

            }
        });

        return rootView;
    }

    /**
     * Sets the list to GONE. No method in this class sets it back to VISIBLE.
     */
    public void hideNewsFeed () {
        userTable.setVisibility(View.GONE);
    }

    /**
     * Can be called before onCreateView has run or while the delegate reference is missing, so
     * every early step below is guarded before the list is sorted and redrawn.
     */
    public void displayNewsFeed () {

        Log.v("grnd", "Fragment displayNewsFeed()");

        // swipeLayout is null until onCreateView has run. The catch absorbs the resulting
        // NullPointerException, so a feed update that arrives before the view exists does not
        // crash.
        try {
            swipeLayout.setRefreshing(false);
        } catch (Exception e8){
            // do nothing
        }

        // If the delegate is missing, it is fetched again from the activity. When the fragment is
        // not attached, getActivity() returns null, the call throws, and the method returns
        // without redrawing.
        if (delegate==null) {
            Log.v("grnd", "Fragment delegate is null!");

            try {
                delegate = (GroundhopperApplication) getActivity().getApplicationContext();
                if (delegate!=null) {
                    delegate.out2("Reattached delegate!");
                }
            } catch (Exception e9) {
                Log.v("grnd", "COULD NOT ATTACH Delegate!!!");
                return;
            }
        }

        // Onboarding rows are fixed, so the list is only redrawn and never sorted here. This also
        // covers a null activity list during onboarding.
        if (delegate.showOnboarding) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // A null list means nothing has been loaded yet, so there is nothing to sort or redraw.
        if (delegate.myActivities==null) {
            return;
        }

        delegate.out2("in fragment, displaying news feed");

        if (swipeLayout != null) swipeLayout.setRefreshing(false);

        // Update the List from its data source
        prepareData();
        // Sorting happens first, so when the ListView calls getCount and getView again, the rows
        // come out in the new order.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Sorts delegate.myActivities in place, so every other holder of that list sees the new order.
     * A null list is left alone.
     */
    private void prepareData() {
        if (delegate.myActivities!=null) {
            Collections.sort(delegate.myActivities, new CompareActivityDates());
        }

        showFB = true;
    }

    /**
     * Puts on-this-day entries in a block on top, ordered from the oldest match date, and every
     * other entry after them, ordered from the newest actTimestamp.
     */
    protected class CompareActivityDates implements Comparator<Aktivitet> {
        @Override
        public int compare(Aktivitet arg0, Aktivitet arg1) {

            // Both entries are on-this-day, so they are ordered by match date, ascending. Entries
            // of this type must carry a match, or reading actMatch.date throws.
            if (arg0.type==Aktivitet.kActivityOnThisDay&&arg1.type==Aktivitet.kActivityOnThisDay) {
               return arg0.actMatch.date.compareTo(arg1.actMatch.date);
            } else {
                // An on-this-day entry sorts ahead of any other type whichever side it is on,
                // which keeps the block together at the top.
                if (arg0.type==Aktivitet.kActivityOnThisDay) return -1;
                if (arg1.type==Aktivitet.kActivityOnThisDay) return 1;

                // Multiplying by -1 flips the natural ascending order. With a earlier than b,
                // compareTo is negative, the product is positive, and b is placed first.
                // Collections.sort is stable, so equal timestamps keep their current order.
                return arg0.actTimestamp.compareTo(arg1.actTimestamp)*-1;
            }
        }
    }

    private Match createMatch() {
        Date date = new Date (delegate.dbStringAsMS("20251009"));

        Match match = new Match(date);
        match.fixtureID = "5329105088806912";
        match.matchVisitDBID = "1234";
        match.homeTeam = delegate.nationalTeams.get("n61");
        match.awayTeam = delegate.nationalTeams.get("n204");
        match.competition = "Friendly";
        match.kickoff = "15:00";
        match.ground = delegate.grounds.get("1023005");
        Badge badge = new Badge(match.date);
        badge.type = 0;
        badge.data = 9001L;
        badge.leagueName = "Premier League";
        match.badges.add(badge);
        match.earnedBadge = true;
        match.badgeCompleteLeague = delegate.leagues.get("9001");
        return match;
    }

    /**
     * Builds each row straight from delegate state. Items carry no data, so both the rows and the
     * clicks look entries up by position alone.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(){
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Counts the same rows getView draws. Onboarding gives 5, or 6 with the checkins row.
         * Otherwise it is the activity count plus one for each of year stats, promotion and
         * checkins, so 10 activities with all three on gives 13, and a null list counts as 0.
         */
        @Override
        public int getCount() {
            if (delegate.showOnboarding) {
                if (delegate.gotCheckins)
                    return 6;
                return 5;
            }
            int c=0;
            if (delegate.myActivities!=null)
                c=delegate.myActivities.size();
            if (delegate.showYearStats)
                c++;
            if (delegate.showPromotion)
                c++;
            if (delegate.gotCheckins) {
                c++;
            }
            return c;
        }

        @Override
        public String getItem(int i) {
            // Returns an empty string for every position, because neither the rows nor the click
            // listener read items through the adapter.
            return "";
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, which is the only key the click listener gets.
            return i;
        }

        /**
         * Each call inflates a new row for the kind of row at that position, and convertView is
         * not reused. The position is stepped past the leading rows in the same order as the click
         * listener, and each row kind returns as soon as it is built.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v=null;
            String hs="";
            Aktivitet aktivitet;

            // The checkins row reads the first entry of checkinsToday, so that list must hold at
            // least one match whenever gotCheckins is set.
            if (position==0 && delegate.gotCheckins) {
                v = mInflater.inflate(R.layout.activitycellcheckins, parent, false);

                ImageView chkFlag = v.findViewById(R.id.chkFlag);
                TextView chkNumber = v.findViewById(R.id.chkNumber);
                TextView chkComp = v.findViewById(R.id.chkComp);
                TextView chkStadium = v.findViewById(R.id.chkStadium);
                TextView ht = v.findViewById(R.id.hometeamlabel);
                TextView at = v.findViewById(R.id.awayteamlabel);
                TextView chkheader = v.findViewById(R.id.chkheader);
                ImageView homeflag = v.findViewById(R.id.hometeamlogo);
                ImageView awayflag = v.findViewById(R.id.awayteamlogo);
                ImageView check = v.findViewById(R.id.gphoto);

                chkheader.setVisibility(View.VISIBLE);
                Match m = delegate.checkinsToday.get(0);

                // The stadium image address is built from m.kickoff. Glide rounds its corners and
                // shows the stadion drawable when the source is null (fallback) or the load fails
                // (error).
                String filename = "https://grounds.example/"+m.kickoff+".jpg";
                Glide.with(NewsfeedFragment.this)
                        .load(filename)
                        .transform(new RoundedCorners(20))
                        .fallback(R.drawable.stadion)
                        .error(R.drawable.stadion)
                        .into(check);

                // Flags are found by name through reflection on R.drawable: "c" plus m.info gives
                // the field name, so info 12 looks up c12. When no such drawable exists, getField
                // throws and the catch leaves -1, so the layout's own image stays. The same
                // pattern is used for every flag and icon below.
                String flag = "c"+m.info;
                int flagid = -1;
                try {
                    flagid = R.drawable.class.getField(flag).getInt(null);
                } catch (Exception ex) {
                    //do nothing
                }
                if (flagid>-1) chkFlag.setImageResource(flagid);

                chkheader.setText((String) getResources().getText(R.string.mostcheckins)+":");
                chkheader.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // The count is turned into text by concatenation, because setText with a bare int
                // would treat it as a string resource id.
                chkNumber.setText(""+m.numberOfOtherUsers);

                Club hc = m.homeTeam;
                Club ac = m.awayTeam;
                // National teams get a country flag named from getNKCountry(nk).dbID. Clubs get a
                // remote logo keyed by the club's dbID, loaded by Glide.
                if (hc.nationalTeam) {
                    String cc = "c"+delegate.getNKCountry(hc.nk).dbID;
                    ImageView iv = v.findViewById(R.id.hometeamlogo);
                    int logoid = -1;
                    try {
                        logoid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (logoid > -1) homeflag.setImageResource(logoid);
                } else {
                    ImageView iv = v.findViewById(R.id.hometeamlogo);
                    String filename2 = "https://logos.example/"+hc.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(homeflag);
                }
                ht.setText(m.homeTeam.name);
                ht.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                if (ac.nationalTeam) {
                    String cc = "c"+delegate.getNKCountry(ac.nk).dbID;
                    ImageView iv = v.findViewById(R.id.awayteamlogo);

                    int logoid = -1;
                    try {
                        logoid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (logoid > -1) awayflag.setImageResource(logoid);
                } else {
                    ImageView iv = v.findViewById(R.id.awayteamlogo);
                    String filename2 = "https://logos.example/"+ac.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(awayflag);
                }

                at.setText(m.awayTeam.name);
                at.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // Shows the ground's name when the ground object is known, and otherwise the raw
                // groundID text.
                if (m.ground!=null) {
                    chkStadium.setText(m.ground.name);
                } else {
                    chkStadium.setText(m.groundID);
                }
                chkStadium.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                chkComp.setText(m.competition);
                chkComp.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));

                return v;
            }

            // From here on, positions are counted without the checkins row, matching the click
            // listener.
            if (delegate.gotCheckins) position--;

            // During onboarding, position 0 to 4 picks the heading, the text, the background
            // colour and the icon name. Any other position leaves all three strings empty, so the
            // icon lookup fails and the layout's image is kept.
            if (delegate.showOnboarding) {

                v = mInflater.inflate(R.layout.onboardcell, parent, false);
                TextView heading = v.findViewById(R.id.heading);
                TextView txt = v.findViewById(R.id.txt);
                ImageView icon = v.findViewById(R.id.icon);
                String iconname = "";
                String headingtext="";
                String txttext="";
                switch (position) {
                    case 0:
                        headingtext=(String) getResources().getText(R.string.addamatchheading);
                        txttext=(String) getResources().getText(R.string.registermatch);
                        v.setBackgroundColor(Color.parseColor("#abd1c0"));
                        iconname="new_icon_tournament";
                        break;
                    case 1:
                        headingtext=(String) getResources().getText(R.string.getstarted);
                        txttext=(String) getResources().getText(R.string.faveclub);
                        v.setBackgroundColor(Color.parseColor("#ecaf7e"));
                        iconname="greyheart";
                        break;
                    case 2:
                        headingtext=(String) getResources().getText(R.string.addafriendheading);
                        txttext=(String) getResources().getText(R.string.addafriendtxt);
                        v.setBackgroundColor(Color.parseColor("#fce99b"));
                        iconname="new_icon_friends";
                        break;
                    case 3:
                        headingtext=(String) getResources().getText(R.string.findanearbyheading);
                        txttext=(String) getResources().getText(R.string.nearbytxt);
                        v.setBackgroundColor(Color.parseColor("#9cd0e6"));
                        iconname="icon_nearby_100_2";
                        break;
                    case 4:
                        headingtext=(String) getResources().getText(R.string.ppheading);
                        txttext=(String) getResources().getText(R.string.pptxt);
                        v.setBackgroundColor(Color.parseColor("#dde6d1"));
                        iconname="friend_default";
                        break;
                }

                heading.setText(headingtext);
                txt.setText(txttext);

                int flagid = -1;
                try {
                    flagid = R.drawable.class.getField(iconname).getInt(null);
                } catch (Exception ex) {
                    //do nothing
                }
                if (flagid>-1) icon.setImageResource(flagid);

                return v;
            }

            // The year-stats label appends the same fixed year that the click listener sends as
            // its extra.
            if (delegate.showYearStats) {
                if (position==0) {
                    v = mInflater.inflate(R.layout.imgpickercell, parent, false);
                    TextView textlabel = v.findViewById(R.id.textlabel);
                    ImageView iv = v.findViewById(R.id.imglabel);
                    v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                    textlabel.setText((String) getResources().getText(R.string.seasonstatsfeed) + " 2025");
                    textlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    // set icon
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("newgroundsround").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) iv.setImageResource(flagid);
                    v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                    return v;
                }
                position--;
            }

            // The banner image is keyed by promotionName, while a tap on this row uses
            // promotionURL. Any exception thrown while starting the load is caught, and its text
            // is passed to out2.
            if (delegate.showPromotion) {
                if (position==0) {
                    v = mInflater.inflate(R.layout.activitypromotioncell, parent, false);
                    ImageView iv = v.findViewById(R.id.promotionimg);
                    String fl = "https://logos.example/"+delegate.promotionName+".jpg";
                    delegate.out2("Promotion banner: "+fl);
                    try {
                        Glide.with(NewsfeedFragment.this).load(fl).into(iv);
                    } catch (Exception ex) {
                        // do nothing, tough luck
                        delegate.out2(ex.toString());
                    }
                    return v;
                }
                position--;
            }

            // Every fixed row has now been stepped past, so position indexes the sorted activity
            // list, exactly as in the click listener.
            aktivitet = delegate.myActivities.get(position);

            showFB = true;

            int changed = delegate.newActivities;
            int fr = delegate.gUserFriendRequestsReceived.size();

            TextView actdate;
            TextView actheading;

            // An added-match row shows the friend, both teams with logos, the ground with its
            // flag, and up to four earned badges.
            if (aktivitet.type ==Aktivitet.kActivityAdd) {
                v = mInflater.inflate(R.layout.activitycell_logo, parent, false);

                actdate = v.findViewById(R.id.actdate);
                actheading = v.findViewById(R.id.actheading);
                TextView homeTeamLabel = null;
                TextView awayTeamLabel = null;
                TextView groundNameLabel = null;
                ImageView groundFlag = null;
                Friend current = aktivitet.actFriend;

                // The friend's first and last names are joined, passed through trimws, and
                // followed by a space so the localised wording follows straight on.
                hs = delegate.trimws(aktivitet.actFriend.firstName+" "+aktivitet.actFriend.lastName)+" ";

                actdate.setVisibility(View.VISIBLE);

                // newGround decides whether the heading uses the added-ground or the added-match
                // wording.
                if (aktivitet.newGround) {
                            actheading.setText(hs+(String) getResources().getText(R.string.addedground));
                } else {
                            actheading.setText(hs+(String) getResources().getText(R.string.addedmatch));
                }

                actheading.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                // The date shown is the match date, not the activity date that the other row kinds
                // show.
                actdate.setText(delegate.dateAsString(aktivitet.actMatch.date));

                ImageView friendImg = v.findViewById(R.id.friendimg);

                Match m = aktivitet.actMatch;
                // A match flagged unknown carries pending club ids. Each id is looked up in
                // delegate.clubs, and once found it replaces the team and the id is cleared.
                // unknown turns false only when both ids are cleared, so if the home club is found
                // but the away club is not, the flag stays set and the away lookup runs again on
                // the next draw. The changes are written to the Match object itself.
                if (m.unknown) {
                    if (m.unknownHomeID.length()>0) {
                        Club cc = delegate.clubs.get(m.unknownHomeID);
                        if (cc!=null) {
                            m.homeTeam=cc;
                            m.unknownHomeID="";
                        }
                    }
                    if (m.unknownAwayID.length()>0) {
                        Club cc = delegate.clubs.get(m.unknownAwayID);
                        if (cc!=null) {
                            m.awayTeam=cc;
                            m.unknownAwayID="";
                        }
                    }
                    if (m.unknownHomeID.length()==0&&m.unknownAwayID.length()==0) {
                        m.unknown=false;
                    }
                }

                // addedByUser is tested before nationalTeam, so a user-added team always gets the
                // default logo.
                Club hc = m.homeTeam;
                if (hc.addedByUser) {
                    ImageView homeflag = v.findViewById(R.id.hometeamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("defaultclublogo").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) homeflag.setImageResource(flagid);
                } else if (hc.nationalTeam) {
                    String cc = "c"+delegate.getNKCountry(hc.nk).dbID;
                    ImageView homeflag = v.findViewById(R.id.hometeamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid>-1) homeflag.setImageResource(flagid);
                } else {
                    ImageView iv = v.findViewById(R.id.hometeamlogo);
                    String filename2 = "https://logos.example/"+hc.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(iv);
                }
                homeTeamLabel = v.findViewById(R.id.hometeamlabel);
                homeTeamLabel.setText(m.homeTeam.name);
                homeTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                Club ac = m.awayTeam;
                if (ac.addedByUser) {
                    ImageView awayflag = v.findViewById(R.id.awayteamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("defaultclublogo").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) awayflag.setImageResource(flagid);
                } else if (ac.nationalTeam) {
                    int nk = ac.nk;
                    String cc = "c"+delegate.getNKCountry(nk).dbID;
                    ImageView awayflag = v.findViewById(R.id.awayteamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) awayflag.setImageResource(flagid);
                } else {
                    ImageView iv = v.findViewById(R.id.awayteamlogo);
                    String filename2 = "https://logos.example/"+ac.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(iv);
                }

                awayTeamLabel = v.findViewById(R.id.awayteamlabel);
                awayTeamLabel.setText(m.awayTeam.name);
                awayTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // The ground name and flag are set only when the ground is known. The flag is
                // named from the ground's country dbID, using the same reflection lookup.
                if (m.ground!=null) {
                    groundNameLabel = v.findViewById(R.id.groundnamelabel);
                    groundNameLabel.setText(m.ground.name);
                    groundNameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    groundFlag = v.findViewById(R.id.groundflag);
                    String cc = m.ground.pCountry.dbID;
                    cc = "c"+cc;
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid>-1) groundFlag.setImageResource(flagid);
                }

                // The profile picture view is made visible only when the friend has a picture.
                // setClipToOutline makes the image follow the outline shape the layout gives the
                // view.
                if (current.hasProfilePicture) {
                    String filename = "https://profilepics.example/"+current.DBID+".png";
                    friendImg.setVisibility(View.VISIBLE);
                    Glide.with(NewsfeedFragment.this)
                            .load(filename)
                            .into(friendImg);
                    friendImg.setClipToOutline(true);
                }

                int idx;
                // badgeText holds ':'-separated entries, each of the form "id#...#level". Entries
                // fill slots 0 to 3 in order. Empty entries, produced by doubled or leading
                // separators, are skipped without using a slot.
                if (aktivitet.badgeText.length() > 0) {
                    String b = aktivitet.badgeText;
                    String[] e = b.split(":");
                    idx = 0;
                    for (String ab : e) {
                        if (ab.length()==0) continue;
                        // badge entries are "id#...#level"
                        String[] f = ab.split("#");
                        delegate.out2("badgestring: "+ab);
                        // The text shown comes from formatActivityBadgeText, with '!' and '¡'
                        // stripped afterwards.
                        String newstring = delegate.formatActivityBadgeText(ab);
                        delegate.out2(newstring);
                        newstring = newstring.replace("!", "");
                        newstring = newstring.replace("¡", "");
                        String ss = "";
                        // A level suffix is added only when the entry has at least three parts,
                        // the level is one of the listed values, and the id is above 999. So
                        // "1200#x#gold" loads image b1200_gold, while "500#x#gold" loads b500. The
                        // id must be numeric whenever the level test passes, or parseInt throws.
                        if (f.length>2 && Arrays.asList("bronze", "silver", "gold", "5", "10", "25", "50").contains(f[2])) {
                            if (Integer.parseInt(f[0]) > 999) {
                                ss = "_" + f[2];
                            }
                        }
                        String cr = "https://logos.example/b"+f[0]+ss+".png";
                        delegate.out2(cr);
                        ImageView iv = null;
                        TextView tt = null;
                        // A fifth or later entry matches no case, so iv stays null and the entry
                        // is not drawn, though idx still counts it.
                        switch (idx) {
                            case 0:
                                iv = (ImageView) v.findViewById(R.id.badgeimage0);
                                tt = (TextView) v.findViewById(R.id.badgetext0);
                                break;
                            case 1:
                                iv = (ImageView) v.findViewById(R.id.badgeimage1);
                                tt = (TextView) v.findViewById(R.id.badgetext1);
                                break;
                            case 2:
                                iv = (ImageView) v.findViewById(R.id.badgeimage2);
                                tt = (TextView) v.findViewById(R.id.badgetext2);
                                break;
                            case 3:
                                iv = (ImageView) v.findViewById(R.id.badgeimage3);
                                tt = (TextView) v.findViewById(R.id.badgetext3);
                                break;
                        }
                        if (iv != null) {
                            Glide.with(NewsfeedFragment.this).load(cr).into(iv);
                            tt.setText(newstring);
                            tt.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        }
                        idx++;
                    }
                    // hide empty badges
                } else {
                    idx=0;
                }
                // Hides the unused badge containers by looking up ll0 to ll3 by name. With two
                // badges drawn, ll2 and ll3 are hidden. With four or more, idx is at least 4 and
                // nothing is hidden.
                for (int i=idx; i<4; i++) {
                    String nn = "ll"+i;
                    int identifier = getResources().getIdentifier(nn,
                            "id", getActivity().getPackageName());
                    LinearLayout ll;
                    ll = (LinearLayout) v.findViewById(identifier);
                    ll.setVisibility(View.GONE);
                }
                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            }

           // if type 6 (OTT match)
            if (aktivitet.type ==Aktivitet.kActivityOnThisDay) {

                v = mInflater.inflate(R.layout.activityottcell, parent, false);
                actdate = v.findViewById(R.id.actdate);
                actheading = v.findViewById(R.id.actheading);
                ImageView matchPhoto = v.findViewById(R.id.matchphoto);
                ImageView homeTeamLogo = v.findViewById(R.id.hometeamlogo);
                ImageView awayTeamLogo = v.findViewById(R.id.awayteamlogo);
                TextView homeTeamLabel = v.findViewById(R.id.hometeamlabel);
                TextView awayTeamLabel = v.findViewById(R.id.awayteamlabel);
                TextView scoreLabel = v.findViewById(R.id.scorelabel);
                TextView groundNameLabel = v.findViewById(R.id.groundnamelabel);

                ImageView cellIcon = v.findViewById(R.id.cellIcon);
                int drawableId = -1;
                try {
                    drawableId = R.drawable.class.getField("logoround").getInt(null);
                } catch (Exception ex) {
                    // do nothing, tough luck
                }
                if (drawableId > -1) cellIcon.setImageResource(drawableId);

                Match m = aktivitet.actMatch;
                String headingxt = (String) getResources().getText(R.string.onthisday);
                // Years ago is the difference between calendar years, taken from the first four
                // characters of dateAsDBString, not a count of full years. A match year five below
                // the current year gives 5.
                int matchYear = Integer.parseInt(delegate.dateAsDBString(m.date).substring(0,4));
                // This local today replaces the field for this row and is read fresh on each draw.
                Date today = new Date();
                int yearsAgo = Integer.parseInt(delegate.dateAsDBString(today).substring(0,4));
                yearsAgo = yearsAgo-matchYear;
                String ppp = (String) getResources().getText(R.string.ott1);
                    // A difference of 0 or 1 keeps the ott1 text. A larger one uses ottn with
                    // "%%%" replaced by the number, and that phrase is then put into the "%%%" of
                    // the onthisday heading.
                    if (yearsAgo>1) {
                        String y = ""+yearsAgo;
                        ppp = (String) getResources().getText(R.string.ottn);
                        ppp = ppp.replace("%%%", y);
                    }
                headingxt = headingxt.replace("%%%", ppp);
                actheading.setText(headingxt);
                actheading.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // The photo is the ground's image, keyed by the ground's dbID, or the visit photo
                // when ottPic is set. The ground is read unconditionally here and again further
                // down, so these entries must carry one.
                String cr = "https://grounds.example/"+m.ground.dbID+".jpg";
                if (aktivitet.ottPic) cr = "https://visitpics.example/"+aktivitet.matchVisitID+".jpg";
                Glide.with(NewsfeedFragment.this)
                        .load(cr)
                        .transform(new RoundedCorners(20))
                        .into(matchPhoto);

                Club hc = m.homeTeam;
                if (hc.addedByUser) {
                    ImageView homeflag = v.findViewById(R.id.hometeamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("defaultclublogo").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) homeflag.setImageResource(flagid);
                } else if (hc.nationalTeam) {
                    String cc = "c"+delegate.getNKCountry(hc.nk).dbID;
                    ImageView homeflag = v.findViewById(R.id.hometeamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid>-1) homeflag.setImageResource(flagid);
                } else {
                    ImageView iv = v.findViewById(R.id.hometeamlogo);
                    String filename2 = "https://logos.example/"+hc.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(iv);
                }
                homeTeamLabel = v.findViewById(R.id.hometeamlabel);
                homeTeamLabel.setText(m.homeTeam.name);
                homeTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                Club ac = m.awayTeam;
                if (ac.addedByUser) {
                    ImageView awayflag = v.findViewById(R.id.awayteamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("defaultclublogo").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) awayflag.setImageResource(flagid);
                } else if (ac.nationalTeam) {
                    int nk = ac.nk;
                    String cc = "c"+delegate.getNKCountry(nk).dbID;
                    ImageView awayflag = v.findViewById(R.id.awayteamlogo);
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid > -1) awayflag.setImageResource(flagid);
                } else {
                    ImageView iv = v.findViewById(R.id.awayteamlogo);
                    String filename2 = "https://logos.example/"+ac.dbID+".png";
                    Glide.with(NewsfeedFragment.this).load(filename2).into(iv);
                }

                awayTeamLabel = v.findViewById(R.id.awayteamlabel);
                awayTeamLabel.setText(m.awayTeam.name);
                awayTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                groundNameLabel.setText(m.ground.name);
                groundNameLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                // The score is shown as "home - away", using the two fields as they are.
                scoreLabel.setText(m.homeScore + " - " + m.awayScore);
                scoreLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                actdate.setVisibility(View.VISIBLE);

                actdate.setText(delegate.dateAsString(m.date));
                actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            }

            // A picture row shows the friend, the upload date, the visit date with the ground
            // name, and the uploaded photo.
            if (aktivitet.type ==Aktivitet.kActivityMatchPicture) {

                v = mInflater.inflate(R.layout.activitypicturecell2, parent, false);
                actdate = v.findViewById(R.id.actdate);
                actheading = v.findViewById(R.id.actheading);
                TextView actdetails = null;
                ImageView matchPhoto = null;

                Friend current = aktivitet.actFriend;

                ImageView friendImg = v.findViewById(R.id.friendimg);
                if (current.hasProfilePicture) {
                    String filename = "https://profilepics.example/"+current.DBID+".png";
                    friendImg.setVisibility(View.VISIBLE);
                    Glide.with(NewsfeedFragment.this)
                            .load(filename)
                            .into(friendImg);
                    friendImg.setClipToOutline(true);
                }
                matchPhoto = v.findViewById(R.id.matchphoto);
                actdetails = v.findViewById(R.id.actdetails);

                actdate.setVisibility(View.VISIBLE);
                // The top date is the activity's own date. The details line below parses
                // pictureDate with dbStringAsMS and appends the ground's name, so picture entries
                // must carry a ground.
                actdate.setText(delegate.dateAsString(aktivitet.date));
                actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                hs = delegate.trimws(aktivitet.actFriend.firstName+" "+aktivitet.actFriend.lastName)+" ";
                actheading.setText(hs+(String) getResources().getText(R.string.uploadedpic)+":");
                actheading.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                actdetails.setVisibility(View.VISIBLE);
                Date md = new Date(delegate.dbStringAsMS(aktivitet.pictureDate));
                actdetails.setText(delegate.dateAsString(md)+" "+aktivitet.actGround.name);
                actdetails.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // The photo is keyed by the activity's matchVisitID.
                String cr = "https://visitpics.example/"+aktivitet.matchVisitID+".jpg";
                Glide.with(NewsfeedFragment.this).load(cr).into(matchPhoto);

                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            }

            // Type 1 entries, and type 2 entries with code 42, 68 or 59, share the country layout.
            // The three constant-typed branches above are tested first and take precedence.
            if (aktivitet.type ==1 || (aktivitet.type ==2 && (aktivitet.code == 42 || aktivitet.code == 68 || aktivitet.code == 59))) {

                v = mInflater.inflate(R.layout.activitycellcountry, parent, false);

                ImageView flag = v.findViewById(R.id.flag);

                actdate = v.findViewById(R.id.actdate);
                actheading = v.findViewById(R.id.actheading);
                TextView actdetails = v.findViewById(R.id.actdetails);

                actdate.setVisibility(View.VISIBLE);
                actdetails.setVisibility(View.VISIBLE);
                actheading.setVisibility(View.VISIBLE);

                actdate.setText(delegate.dateAsString(aktivitet.date));

                actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                String cc="";
                // Codes 42, 68 and 59 pick the heading and take the text and country from the
                // activity. A type 1 entry shows the ground's name and uses the ground's country
                // for the flag.
                if (aktivitet.code == 42) {
                    String st = (String) getResources().getText(R.string.fixupdate);
                    delegate.out2(st);
                    actheading.setText(st);
                    actdetails.setText(aktivitet.actText);
                    cc = aktivitet.countryID;
                } else if (aktivitet.code == 68) {
                actheading.setText((String) getResources().getText(R.string.leagueupdate));
                    actdetails.setText(aktivitet.actText);
                    cc = aktivitet.countryID;
                } else if (aktivitet.code == 59) {
                    actheading.setText((String) getResources().getText(R.string.resultsadded));
                    actdetails.setText(aktivitet.actText);
                    cc = aktivitet.countryID;
                } else {
                    // New ground added!!!
                    actheading.setText((String) getResources().getText(R.string.newgroundadded));
                    actdetails.setText(aktivitet.actGround.name);
                    cc = aktivitet.actGround.pCountry.dbID;

                }

                // The flag lookup works as before. When no drawable matches the name, the layout's
                // default image is kept.
                cc = "c"+cc;
                int flagid = -1;
                try {
                    flagid = R.drawable.class.getField(cc).getInt(null);
                } catch (Exception ex) {
                    //do nothing
                }
                if (flagid>-1) flag.setImageResource(flagid);

                actheading.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                actdetails.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            }
            // The remaining type 2 codes use the message layout, which shows only a date and text
            // and has no heading. Its icon is the country flag when a countryID is given, and
            // icon_rounded otherwise.
            if (aktivitet.type ==2 && aktivitet.code != 42 && aktivitet.code != 68  && aktivitet.code != 59 ) {
                // other news
                v = mInflater.inflate(R.layout.activitycellmsg, parent, false);

                ImageView icon = v.findViewById(R.id.cellIcon);

                actdate = v.findViewById(R.id.actdate);
                TextView actdetails = v.findViewById(R.id.actdetails);

                actdate.setVisibility(View.VISIBLE);
                actdetails.setVisibility(View.VISIBLE);

                actdate.setText(delegate.dateAsString(aktivitet.date));
                actdetails.setText(aktivitet.actText);
                actdetails.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                if (aktivitet.countryID.length()>0) {
                    String cc = "c"+aktivitet.countryID;
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField(cc).getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid>-1) icon.setImageResource(flagid);
                } else {
                    int flagid = -1;
                    try {
                        flagid = R.drawable.class.getField("icon_rounded").getInt(null);
                    } catch (Exception ex) {
                        //do nothing
                    }
                    if (flagid>-1) icon.setImageResource(flagid);
                }

                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            }
            return null;
        }
    }
}
