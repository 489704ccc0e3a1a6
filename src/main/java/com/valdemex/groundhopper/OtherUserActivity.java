/*
 * Shows another person's profile, friend or not, and runs the friend, chat, badge, fixture,
 * grounds and match-picture actions from it. onResume chooses the data source: a friend with
 * loaded details, a cached User, or a bio fetched by LoadUserTask and parsed by processUser or
 * processFriend. The display methods fill the header and icons, set chatState, and call
 * computeCompleteLeagues, which counts visited grounds per league and refreshes the match cards.
 * Friend actions are AsyncTasks posting form data. Their handlers first drop results for a closing
 * activity, then update the friend and request lists held by delegate, which also supplies
 * selectedUserID.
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
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class OtherUserActivity extends AppCompatActivity {

    /**
     * Chat icon states held in chatState. kCHATNONE hides the icon, kCHATOK shows it blue and lets
     * taps open chat, and kCHATGREY shows it grey and makes the chatIcon listener ignore taps.
     */
    private static final int kCHATNONE = 0;
    private static final int kCHATOK = 1;
    private static final int kCHATGREY = 2;

    /**
     * Modes passed to updateFriendIconVector, each choosing one icon and tint for friendIcon. They
     * only affect the drawing; what a tap does is decided from friendRequestPending,
     * friendRequestReceived and isFriend.
     */
    private static final int kFRIENDADD = 0;
    private static final int kFRIENDREMOVE = 1;
    private static final int kFRIENDPENDING = 2;
    private static final int kFRIENDRECV = 3;

    /**
     * Application object holding state shared with other screens: the signed-in ids,
     * selectedUserID, selectedFriend, selectedUser, friend and request lists, leagues, grounds and
     * caches. onCreate casts the application context to it, so the application class must be
     * GroundhopperApplication or the cast throws.
     */
    public GroundhopperApplication delegate;

    private LinearLayout iconsView;
    private ImageView chatIcon;
    private LinearLayout secondRow, rlGrounds, rlMatches;
    private ImageView clubLogo, headerLogo, groundImg, badgeIcon, friendIcon, fixIcon;
    private TextView tvMatches, tvGrounds, tvCountries;
    /**
     * Incoming request whose DBID matches the shown user, set only by isFriendRequestReceived.
     * acceptFriend and declineFriend send its DBID, so both rely on that method having found a
     * match first.
     */
    private Friend requestFriend;
    private ListView clView;
    private LeagueAdapter clAdapter;
    /**
     * Leagues in which the shown person has visited every ground, rebuilt by
     * computeCompleteLeagues and sorted by country, then level.
     */
    private ArrayList<League> completeLeagues;

    private ProgressBar pb;

    private TextView awayLabel, dateLabel, homeLabel, groundLabel;

    private User user;
    /**
     * Boxed flags assigned at the start of every onResume. The click listeners unbox them, so they
     * rely on onResume having run before any tap.
     */
    private Boolean userLoaded, friendRequestPending, friendRequestReceived;
    private Boolean isFriend;
    /**
     * Matches shown by LeagueAdapter as cards, copied from the Friend or User each time data is
     * displayed. The best-ever and latest matches each add a row when non-null.
     */
    private Match userLastMatch = null;
    private Match userFirstEver = null;
    private Match userBestEver = null;
    /**
     * Read from the "showchat" intent extra in onResume. False hides the chat icon whatever
     * chatState is.
     */
    private Boolean showChat = true;
    /**
     * Set from the "blocked" field of a fetched bio, it greys out chat in both display methods. It
     * is not changed when a profile is shown from cache.
     */
    private Boolean chatBlocked = false;
    private int chatState = kCHATOK;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, which is why both
        // requestWindowFeature calls come before setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        delegate = (GroundhopperApplication) this.getApplicationContext();
        // Without an initiated application object, the app is restarted from its launcher entry
        // with CLEAR_TOP. finish() only schedules the close, so the setup below still runs;
        // onResume checks the same condition again and returns early.
        if (delegate == null || !delegate.initiated) {
            // force start app from the Launcher activity:
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.otheruser);

        iconsView = findViewById(R.id.iconsView);
        chatIcon = findViewById(R.id.chatIcon);

        secondRow = findViewById(R.id.secondrow);
        tvMatches = findViewById(R.id.tvFriendMatchesCount);
        tvGrounds = findViewById(R.id.tvFriendGroundsCount);
        tvCountries = findViewById(R.id.tvFriendCountriesCount);
        rlGrounds = findViewById(R.id.rlFriendGrounds);
        rlMatches = findViewById(R.id.rlFriendMatches);

        pb = findViewById(R.id.pbar);

        clView = findViewById(R.id.compleagues);
        clAdapter = new LeagueAdapter();
        clView.setAdapter(clAdapter);
        // completeLeagues is created once here and only cleared later, so onResume and
        // computeCompleteLeagues always work on this same instance.
        completeLeagues = new ArrayList<League>();

        clubLogo = findViewById(R.id.clubLogo);
        clubLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Taps do nothing while the application-level sRankClub is unset. Otherwise the
                // club of the shown person's rank is stored in delegate.selectedClub before
                // ClubActivity starts.
                if (delegate.sRankClub == null) {
                    return;
                }

                // For a friend, the Friend record is looked up again by selectedUserID. A missing
                // record, or a null user for a non-friend, ends the tap without navigating.
                if (isFriend) {
                    Friend f = delegate.userIsFriend(delegate.selectedUserID);
                    if (f == null) {
                        return;
                    }
                    delegate.selectedClub = f.sRankClub;
                } else {
                    if (user == null) {
                        return;
                    }
                    delegate.selectedClub = user.sRankClub;
                }

                Intent intent = new Intent(OtherUserActivity.this, ClubActivity.class);
                startActivity(intent);
            }
        });

        rlGrounds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Zero grounds means there is nothing to list, so the tap is ignored. Friends are
                // checked on selectedFriend.nGrounds and other users on selectedUser.grounds.
                if (isFriend) {
                    if (delegate.selectedFriend.nGrounds == 0) {
                       return;
                    }
                } else {
                    if (delegate.selectedUser.grounds == 0) {
                        return;
                    }
                }

                Intent intent = new Intent(OtherUserActivity.this, FriendGroundsActivity.class);
                // The "FRIEND" extra is 1 for a friend and 0 for anyone else.
                if (isFriend)
                    intent.putExtra("FRIEND", 1);
                else
                    intent.putExtra("FRIEND", 0);

                // Every Country in the shared map is collapsed before the grounds screen opens, so
                // its expanded flags start false each time.
                for (Country co : delegate.countries.values()) {
                    co.expanded = false;
                }

                startActivity(intent);
            }
        });

        badgeIcon = findViewById(R.id.badgeIcon);

        fixIcon = findViewById(R.id.fixIcon);
        fixIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Fixtures can only be browsed for friends with at least one fixture. The same
                // rule makes displayFriendInfo tint the icon blue only then, and displayUserInfo
                // always grey.
                if (!isFriend)
                    return;

                if (delegate.selectedFriend.fixCount == 0) {
                    return;
                }

                Intent intent = new Intent(OtherUserActivity.this, FixturesActivity.class);
                intent.putExtra("friendfixsearch", 1);
                startActivity(intent);
            }
        });

        headerLogo = findViewById(R.id.ghlogo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // SINGLE_TOP with CLEAR_TOP brings back the existing drawer activity and removes
                // everything stacked above it; this screen then finishes too.
                Intent intent = new Intent(OtherUserActivity.this, UserDrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        friendIcon = findViewById(R.id.friendIcon);

        badgeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The badge flag is read from selectedFriend for friends and from user otherwise.
                // When it is false the tap does nothing, matching the grey tint from
                // updateBadgeIconVector.
                Boolean hasBadges = false;
                if (isFriend)
                    hasBadges = delegate.selectedFriend.hasBadges;
                else
                    hasBadges = user.hasBadges;

                if (hasBadges) {
                    Intent intent = new Intent(OtherUserActivity.this, BadgeCollectionActivity.class);
                    if (isFriend)
                        intent.putExtra("uid", delegate.selectedFriend.DBID);
                    else
                        intent.putExtra("uid", user.DBID);
                    startActivity(intent);
                }
            }
        });

        friendIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Order matters here. A pending sent request blocks every action, and a received
                // request opens the accept-or-decline dialog. Only then does isFriend choose
                // between sending a request and unfriending.
                if (friendRequestPending) {
                    return;
                }
                if (friendRequestReceived) {
                    acceptFriendRequest();
                    return;
                }
                if (!isFriend) {
                    confirmFriendRequest();
                } else {
                    confirmUnfriendRequest();
                }
            }
        });

        rlMatches.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Match pictures open only for friends with at least one match, and "ownMatches"
                // is passed as false.
                if (!isFriend) {
                    return;
                }

                if (delegate.selectedFriend.nMatches == 0) {
                    return;
                }

                Intent intent = new Intent(OtherUserActivity.this, MatchPicsActivity.class);
                intent.putExtra("ownMatches", false);
                startActivity(intent);
            }
        });

        chatIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Grey or hidden chat ignores taps. For a non-friend, the viewer's
                // subscriptionStatus must equal "subscribed" or "grace" (case-insensitive), or the
                // premium dialog opens instead.
                if (chatState != kCHATOK) {
                    return;
                }

                if (!isFriend) {
                    String status = delegate.subscriptionStatus;
                    if (!(status.equalsIgnoreCase("subscribed") ||  status.equalsIgnoreCase("grace"))) {
                        showPremiumDialog();
                        return;
                    }
                }

                Intent intent = new Intent(OtherUserActivity.this, ChatActivity.class);

                if (isFriend) {
                    Friend f = delegate.selectedFriend;
                    // getChannelIndexForUser gives -1 when no channel with this person exists.
                    // ChatActivity then gets the partner id and trimmed full name in "cpid" and
                    // "cpname", with channel -1; otherwise it gets only the channel index.
                    int channel = delegate.getChannelIndexForUser(f.DBID);
                    if (channel == -1) {
                        String name = delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName);
                        intent.putExtra("cpid", f.DBID);
                        intent.putExtra("cpname", name);
                        intent.putExtra("channel", -1);
                    } else {
                        intent.putExtra("channel", channel);
                    }
                } else {
                    User u = delegate.selectedUser;
                    int channel = delegate.getChannelIndexForUser(u.DBID);
                    if (channel == -1) {
                        String name = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
                        intent.putExtra("cpid", u.DBID);
                        intent.putExtra("cpname", name);
                        intent.putExtra("channel", -1);
                    } else {
                        intent.putExtra("channel", channel);
                    }
                }

                startActivity(intent);
            }
        });

        // These labels are looked up in the activity layout. LeagueAdapter.getView later reassigns
        // groundLabel to the label in the row it builds.
        dateLabel = this.findViewById(R.id.last3DateLabel);
        groundLabel = this.findViewById(R.id.last3GroundLabel);
        homeLabel = this.findViewById(R.id.last3HomeLabel);
        awayLabel = this.findViewById(R.id.last3AwayLabel);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A progress bar left visible from before the pause is hidden here. Each task handler also
        // hides it when its result arrives.
        pb.setVisibility(View.INVISIBLE);

        // Repeats the onCreate check; here it opens the drawer activity and returns before any
        // delegate data is read.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }

        // system bar icons:
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark system bar icons are requested only when night mode is off, by passing !darkModeOn.
        Boolean darkModeOn = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeOn, this);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Without extras, showChat keeps its last value, which starts as true.
            showChat = extras.getBoolean("showchat", true);
        }

        // All per-profile flags and the league list are reset on every resume, so returning from
        // another screen rebuilds the view from current delegate data.
        userLoaded = false;
        isFriend = false;
        friendRequestPending = false;
        friendRequestReceived = false;
        completeLeagues.clear();

        // Four paths follow. A friend with loaded details is drawn at once, and a friend without
        // details hides the icon rows and fetches the bio. A cached non-friend is drawn at once,
        // and an unknown non-friend is fetched.
        Friend currentFriend = delegate.userIsFriend(delegate.selectedUserID);
        if (currentFriend != null && currentFriend.detailsLoaded) {
            delegate.selectedFriend = currentFriend;
            isFriend = true;
            displayFriendInfo(currentFriend);
            userLastMatch = currentFriend.latestMatch;
            userFirstEver = currentFriend.firstMatchEver;
            userBestEver = currentFriend.bestMatchEver;
            computeCompleteLeagues();
            showUserImage(currentFriend.facebookID);
            userLoaded = true;
        } else {
            // A friend without loaded details keeps the icon row, chat icon and second row hidden
            // until processFriend calls displayFriendInfo.
            if (currentFriend != null) {
                iconsView.setVisibility(View.INVISIBLE);
                chatIcon.setVisibility(View.INVISIBLE);
                secondRow.setVisibility(View.INVISIBLE);
                delegate.selectedFriend = currentFriend;
                isFriend = true;
                loadUser(currentFriend.DBID);
            } else {
                // A non-null cachedUser result skips the network fetch entirely.
                user = delegate.cachedUser(delegate.selectedUserID);
                if (user != null) {
                    friendRequestPending = isFriendRequestPending();
                    friendRequestReceived = isFriendRequestReceived();
                    // When both a sent and a received request match the user, the received one
                    // wins, so the friend icon offers acceptance instead of showing pending.
                    if (friendRequestPending && friendRequestReceived) {
                        friendRequestPending = false;
                    }
                    // selectedUser must be set before computeCompleteLeagues, which writes the
                    // league count into delegate.selectedUser.
                    delegate.selectedUser = user;
                    displayUserInfo(user);
                    userLastMatch = user.latestMatch;
                    userFirstEver = user.firstMatchEver;
                    userBestEver = user.bestMatchEver;
                    computeCompleteLeagues();
                    showUserImage(user.facebookID);
                    userLoaded = true;
                } else {
                    // get user bio from main server
                    iconsView.setVisibility(View.INVISIBLE);
                    chatIcon.setVisibility(View.INVISIBLE);
                    secondRow.setVisibility(View.INVISIBLE);
                    // userLoaded stays false until processUser finishes parsing the fetched bio.
                    loadUser(delegate.selectedUserID);
                    userLoaded = false;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change forces portrait orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // intentionally does not save any state
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { }

    /**
     * Compares DBIDs case-insensitively against the sent-request list. It needs user to be
     * non-null, so it is only called once user is loaded or taken from cache.
     */
    private Boolean isFriendRequestPending() {
        for (Friend f : delegate.gUserFriendRequestsSent) {
            if (f.DBID.equalsIgnoreCase(user.DBID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test on the received list, but a match also stores the Friend in requestFriend for
     * acceptFriend and declineFriend. With no match, requestFriend keeps its earlier value.
     */
    private Boolean isFriendRequestReceived() {
        for (Friend f : delegate.gUserFriendRequestsReceived) {
            if (f.DBID.equalsIgnoreCase(user.DBID)) {
                requestFriend = f;
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds completeLeagues from the person's grounds: a friend's Ground list, or the ids in
     * user.groundVisits resolved through delegate.grounds (unknown ids are skipped). Each league
     * gets userGroundsVisited counted over those grounds, and a league whose count reaches its
     * groundIDs size is complete. Example: a league with grounds 1, 2 and 3 and visits to all
     * three counts 3 >= 3 and is added; visits to 1 and 3 give 2 and leave it out.
     */
    private void computeCompleteLeagues() {

        ArrayList<League> leagues = new ArrayList<League>();
        ArrayList<Ground> grounds = new ArrayList<Ground>();

        completeLeagues.clear();

        if (isFriend) {
            Friend f = delegate.selectedFriend;
            for (Ground g : f.grounds) {
                grounds.add(g);
            }
        }
        else {
            for (String key : user.groundVisits.keySet()) {
                Ground g = (Ground) delegate.grounds.get(key);
                if (g != null)
                    grounds.add(g);
            }
        }

        // The counter lives on the shared League objects, so every league is zeroed first.
        // Otherwise counts from the previously shown person would add up.
        for (String key : delegate.leagues.keySet()) {
            League l = (League) delegate.leagues.get(key);
            l.userGroundsVisited = 0;
        }

        for (Ground g : grounds) {
            for (League l : delegate.leagues.values()) {
                if (l.groundIDs.contains(g.dbID)) {
                    // leagues collects each touched league once, so the completeness check below
                    // runs once per league.
                    if (!leagues.contains(l))
                        leagues.add(l);
                    l.userGroundsVisited++;
                }
            }
        }

        for (League l : leagues) {
            if (l.userGroundsVisited >= l.groundIDs.size()) {
                completeLeagues.add(l);
            }
        }

        // The complete count is written to the Friend or User selected on delegate, so the
        // matching selectedFriend or selectedUser must already be set.
        if (isFriend)
            delegate.selectedFriend.completeLeagues = completeLeagues.size();
        else
            delegate.selectedUser.completeLeagues = completeLeagues.size();

        // Sorting happens after the count is stored; displayCompleteLeagues then refreshes the
        // list view.
        Collections.sort(completeLeagues, new CompareUserLeagueLevels());
        displayCompleteLeagues();
    }

    private void displayCompleteLeagues() {
        // notifyDataSetChanged makes the list call getCount and getView again, which draw the
        // match cards from userLastMatch, userBestEver and userFirstEver.
        clAdapter.setRader(completeLeagues.size() + 1);
        clAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress bar and starts LoadUserTask with gUserDBID, gUserSID and
     * delegate.selectedUserID as the bio id. processUserBio later hides the bar.
     */
    private void loadUser(String userId) {

        // prepare call in Background Thread
        pb.setVisibility(View.VISIBLE);

        // get user bio from main server
        new LoadUserTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, delegate.selectedUserID });
    }

    /**
     * Posts a form request for one person's bio on a background thread and hands the raw body to
     * processUserBio on the main thread.
     */
    private class LoadUserTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api.stadiumtracker.example/userbio7ext");

                // LinkedHashMap keeps insertion order, so the body is gUserDBID, gSID, bioID, then
                // gf=json. Each key and value is URL-encoded in UTF-8 and joined with '&', for
                // example "gUserDBID=7&gSID=x&bioID=9&gf=json".
                Map<String,Object> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("bioID", params[2]);
                params2.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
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
                // setDoOutput must be true before getOutputStream is called, or the connection
                // will not send a request body.
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder response = new StringBuilder();
                // The response is read one char at a time until read returns -1, so the whole body
                // is held in memory before it is returned.
                for (int c; (c = in.read()) >= 0;)
                    response.append((char)c);

                return response.toString();

            } catch (Exception e) {
                // Any failure, including network errors and the exception getInputStream throws
                // for HTTP statuses of 400 and above, becomes the literal "error".
                return "error";
            }

        }

        @Override
        protected void onPostExecute(final String response) {
            processUserBio(response);
        }

    }

    private void processUserBio(String response) {

        // The task may finish after the user left the screen, so the result is dropped when the
        // activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);
        delegate.out2(response);

        // The server's authentication message is shown as is, and an empty body shows failedbio.
        // Everything else, including the task's "error", goes to the JSON parser for the current
        // mode.
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }

        if (response.length() == 0) {
            String msg = (String) getResources().getText(R.string.failedbio);
            showMsgError(msg);
            return;
        }

        // isFriend was set in onResume before the task started, so it decides which parser
        // receives the body.
        if (isFriend == false) {
            processUser(response);
        } else {
            processFriend(response);
        }
    }

    /**
     * Parses a non-friend bio into a new User for selectedUserID. Numbers arrive as strings and go
     * through Integer.parseInt. A missing key or an unparseable number jumps to the catch, which
     * logs and shows failedbio without drawing anything.
     */
    private void processUser(final String response) {

        try {
            JSONObject obj = new JSONObject(response);
            // An empty JSON object is treated like an empty body and shows failedbio.
            if (obj.length() == 0) {
                String msg = (String) getResources().getText(R.string.failedbio);
                showMsgError(msg);
                return;
            }

            user = new User(delegate.selectedUserID);

            user.firstName = obj.getString("fn");
            user.lastName = obj.getString("ln");
            user.uid = obj.getString("uid");
            String val = obj.getString("mc");
            user.matches = Integer.parseInt(val);
            val = obj.getString("cc");
            user.countries = Integer.parseInt(val);
            val = obj.getString("gc");
            user.grounds = Integer.parseInt(val);
            user.nat = obj.getString("nat");

            // rank is "club,rank"; for example, "123,5" resolves club id "123" through
            // addClubIfNotExists and stores 5 as sRank. An empty string leaves the rank unset, and
            // a null club leaves both fields untouched.
            String rankStr = obj.getString("rank");
            if (rankStr.length() > 0) {
                String[] rankParts = rankStr.split(",");
                String dbid = rankParts[0];
                String rankI = rankParts[1];
                Club c = delegate.addClubIfNotExists(dbid);
                int i = Integer.parseInt(rankI);
                if (c != null) {
                    user.sRankClub = c;
                    user.sRank = i;
                }
            }

            // pp equal to 1 sets hasProfilePicture, which lets showUserImage load the picture.
            val = obj.getString("pp");
            int ppInt =  Integer.parseInt(val);
            user.hasProfilePicture = (ppInt == 1);

            // myfixes is stored in fixCount, though for non-friends the fixture icon and its
            // listener do not use it.
            val = obj.getString("myfixes");
            user.fixCount =  Integer.parseInt(val);

            // Match strings drop every "@@" and split on "%%" into date, ground id, home team,
            // away team and score. A score of "2-1" splits on '-' into homeScore 2 and awayScore
            // 1. A team field that splits on '|' into exactly two parts either keeps only the name
            // (when the first part contains "a") or looks the first part up in nationalTeams; any
            // other field goes whole to addClubIfNotExists.
            val = obj.getString("last3");
            if (val.length() > 0) {
                val = val.replace("@@","");
                String[] strArr = val.split("%%");
                if (strArr.length > 0) {
                    String ds = strArr[0];
                    // dbStringAsMS turns the date text into epoch milliseconds for the Match date.
                    long ms = delegate.dbStringAsMS(ds);
                    Date date = new Date(ms);
                    Match m = new Match(date);
                    String gds = strArr[1];
                    m.ground = delegate.addGroundIfNotExists(gds);
                    String hds = strArr[2];
                    String[] homes = hds.split("\\|");
                    if (homes.length == 2) {
                        if (homes[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.homeTeam = null;
                            m.homeTeamName = homes[1];
                        } else {
                            m.homeTeam = delegate.nationalTeams.get(homes[0]);
                        }
                    } else {
                        m.homeTeam = delegate.addClubIfNotExists(hds);
                    }
                    String ads = strArr[3];
                    String[] aways = ads.split("\\|");
                    if (aways.length == 2) {
                        if (aways[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.awayTeam = null;
                            m.awayTeamName = aways[1];
                        } else {
                            m.awayTeam = delegate.nationalTeams.get(aways[0]);
                        }
                    } else {
                        m.awayTeam = delegate.addClubIfNotExists(ads);
                    }
                    String res = strArr[4];
                    String[] resArr = res.split("-");
                    m.homeScore = Integer.parseInt(resArr[0]);
                    m.awayScore = Integer.parseInt(resArr[1]);
                    user.latestMatch = m;
                }
            }

            // Same format as last3, plus an optional competition in the seventh field. "n|" and
            // "w|" are removed from it, and the rest goes through localizeComp.
            val = obj.getString("bestever");
            if (val.length() > 0) {
                val = val.replace("@@","");
                String[] strArr = val.split("%%");
                if (strArr.length > 0) {
                    String ds = strArr[0];
                    long ms = delegate.dbStringAsMS(ds);
                    Date date = new Date(ms);
                    Match m = new Match(date);
                    String gds = strArr[1];
                    m.ground = delegate.addGroundIfNotExists(gds);
                    String hds = strArr[2];
                    String[] homes = hds.split("\\|");
                    if (homes.length == 2) {
                        if (homes[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.homeTeam = null;
                            m.homeTeamName = homes[1];
                        } else {
                            m.homeTeam = delegate.nationalTeams.get(homes[0]);
                        }
                    } else {
                        m.homeTeam = delegate.addClubIfNotExists(hds);
                    }
                    String ads = strArr[3];
                    String[] aways = ads.split("\\|");
                    if (aways.length == 2) {
                        if (aways[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.awayTeam = null;
                            m.awayTeamName = aways[1];
                        } else {
                            m.awayTeam = delegate.nationalTeams.get(aways[0]);
                        }
                    } else {
                        m.awayTeam = delegate.addClubIfNotExists(ads);
                    }
                    String res = strArr[4];
                    String[] resArr = res.split("-");
                    m.homeScore = Integer.parseInt(resArr[0]);
                    m.awayScore = Integer.parseInt(resArr[1]);

                    if (strArr.length > 6) {
                        m.competition = strArr[6];
                        m.competition = m.competition.replace("n|", "");
                        m.competition = m.competition.replace("w|", "");
                        m.competition = delegate.localizeComp(m.competition);
                    }

                    user.bestMatchEver = m;
                }
            }

            // Same format as last3; the parsed match becomes firstMatchEver.
            val = obj.getString("firstever");
            if (val.length() > 0) {
                val = val.replace("@@","");
                String[] strArr = val.split("%%");
                if (strArr.length > 0) {
                    String ds = strArr[0];
                    long ms = delegate.dbStringAsMS(ds);
                    Date date = new Date(ms);
                    Match m = new Match(date);
                    String gds = strArr[1];
                    m.ground = delegate.addGroundIfNotExists(gds);
                    String hds = strArr[2];
                    String[] homes = hds.split("\\|");
                    if (homes.length == 2) {
                        if (homes[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.homeTeam = null;
                            m.homeTeamName = homes[1];
                        } else {
                            m.homeTeam = delegate.nationalTeams.get(homes[0]);
                        }
                    } else {
                        m.homeTeam = delegate.addClubIfNotExists(hds);
                    }
                    String ads = strArr[3];
                    String[] aways = ads.split("\\|");
                    if (aways.length == 2) {
                        if (aways[0].indexOf("a") > -1) {
                            // no club entry: keep the name only
                            m.awayTeam = null;
                            m.awayTeamName = aways[1];
                        } else {
                            m.awayTeam = delegate.nationalTeams.get(aways[0]);
                        }
                    } else {
                        m.awayTeam = delegate.addClubIfNotExists(ads);
                    }
                    String res = strArr[4];
                    String[] resArr = res.split("-");
                    m.homeScore = Integer.parseInt(resArr[0]);
                    m.awayScore = Integer.parseInt(resArr[1]);
                    user.firstMatchEver = m;
                }
            }

            // badgelist is a comma-separated list of integers; for example, "3,8" adds 3 and 8.
            // Any non-empty list sets hasBadges, which enables the badge tap.
            val = obj.getString("badgelist");
            if (val.length() > 0) {
                String[] bids = val.split(",");
                for (String s : bids) {
                    int i = Integer.parseInt(s);
                    user.badgeList.add(i);
                }
                user.hasBadges = true;
            }

            // allowchat 0 marks chat as friends-only, which greys the chat icon for this
            // non-friend. In displayUserInfo, blocked equal to 1 or haschat other than 1 grey it
            // as well.
            val = obj.getString("allowchat");
            int allowChat =  Integer.parseInt(val);
            user.onlyFriendsChat = (allowChat == 0);

            val = obj.getString("blocked");
            int isBlocked =  Integer.parseInt(val);
            chatBlocked = (isBlocked == 1);

            val = obj.getString("haschat");
            int hasChat =  Integer.parseInt(val);
            user.hasChat = (hasChat == 1);

        } catch (Exception e) {
            delegate.out2(e.toString());
            showMsgError((String) getResources().getText(R.string.failedbio));
            return;
        }

        // The nationality string is mapped to a Country for the flag and country label. An unknown
        // value leaves country as it was.
        Country natCo = delegate.getNatCountry(user.nat);
        if (natCo != null) {
            user.country = natCo;
        }

        // The request flags are recomputed against the new user. selectedUser is set before
        // computeCompleteLeagues writes to it.
        userLoaded = true;
        friendRequestPending = isFriendRequestPending();
        friendRequestReceived = isFriendRequestReceived();
        // Caching the user lets a later resume take the cached branch in onResume without fetching
        // again.
        delegate.addCacheUser(user);
        delegate.selectedUser = user;

        // The icon row hidden by onResume is shown again; displayUserInfo makes secondRow visible.
        iconsView.setVisibility(View.VISIBLE);
        clView.setVisibility(View.VISIBLE);

        displayUserInfo(user);
        userLastMatch = user.latestMatch;
        userFirstEver = user.firstMatchEver;
        userBestEver = user.bestMatchEver;
        showUserImage(user.facebookID);
        computeCompleteLeagues();
    }

    /**
     * Fills the existing selectedFriend from the bio instead of creating a new object, so every
     * other reference to that Friend sees the new fields. A failure in either try block only logs
     * and returns, with no dialog. detailsLoaded stays false, so the next resume fetches again.
     */
    private void processFriend(final String response) {

        Friend currentFriend = delegate.selectedFriend;

        try {
            JSONObject obj = new JSONObject(response);
            // An empty JSON object is treated as a failed bio and shows failedbio.
            if (obj.length() == 0) {
                String msg = (String) getResources().getText(R.string.failedbio);
                showMsgError(msg);
                return;
            }

            try {
                String fn = obj.getString("fn");
                String ln = obj.getString("ln");
                currentFriend.firstName = fn;
                currentFriend.lastName = ln;

                String val = obj.getString("cc");
                currentFriend.nCountries = Integer.parseInt(val);
                val = obj.getString("gc");
                currentFriend.nGrounds = Integer.parseInt(val);
                val = obj.getString("mc");
                currentFriend.nMatches = Integer.parseInt(val);
                currentFriend.nat = obj.getString("nat");
                // An unknown nationality leaves the friend's country unchanged.
                Country natCo = delegate.getNatCountry(currentFriend.nat);
                if (natCo != null) {
                    currentFriend.country = natCo;
                }

                String rankStr = obj.getString("rank");
                delegate.out2("rank: " + rankStr);
                if (rankStr.length() > 0) {
                    String[] rankParts = rankStr.split(",");
                    String dbid = rankParts[0];
                    String rankI = rankParts[1];
                    Club c = delegate.addClubIfNotExists(dbid);
                    int i = Integer.parseInt(rankI);
                    if (c != null) {
                        currentFriend.sRankClub = c;
                        currentFriend.sRank = i;
                    }
                }

                // picsCount comes from piccount; like the other counts, a non-numeric value aborts
                // the whole friend update.
                String picCount = obj.getString("piccount");
                if (picCount == null) {
                    currentFriend.picsCount = 0;
                } else {
                    currentFriend.picsCount = Integer.parseInt(picCount);
                }
                val = obj.getString("myfixes");
                currentFriend.fixCount =  Integer.parseInt(val);
                val = obj.getString("pp");
                int ppInt =  Integer.parseInt(val);
                currentFriend.hasProfilePicture = (ppInt == 1);

                val = obj.getString("last3");
                delegate.out2(val);
                if (val.length() > 0) {
                    val = val.replace("@@","");
                    String[] strArr = val.split("%%");
                    if (strArr.length > 0) {
                        String ds = strArr[0];
                        long ms = delegate.dbStringAsMS(ds);
                        Date date = new Date(ms);
                        Match m = new Match(date);
                        String gds = strArr[1];
                        m.ground = delegate.addGroundIfNotExists(gds);
                        String hds = strArr[2];
                        String[] homes = hds.split("\\|");
                        if (homes.length == 2) {
                            if (homes[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.homeTeam = null;
                                m.homeTeamName = homes[1];
                            } else {
                                m.homeTeam = delegate.nationalTeams.get(homes[0]);
                            }
                        } else {
                            m.homeTeam = delegate.addClubIfNotExists(hds);
                        }
                        String ads = strArr[3];
                        String[] aways = ads.split("\\|");
                        if (aways.length == 2) {
                            if (aways[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.awayTeam = null;
                                m.awayTeamName = aways[1];
                            } else {
                                m.awayTeam = delegate.nationalTeams.get(aways[0]);
                            }
                        } else {
                            m.awayTeam = delegate.addClubIfNotExists(ads);
                        }
                        String res = strArr[4];
                        String[] resArr = res.split("-");
                        m.homeScore = Integer.parseInt(resArr[0]);
                        m.awayScore = Integer.parseInt(resArr[1]);

                        currentFriend.latestMatch = m;
                    }
                }

                val = obj.getString("bestever");
                delegate.out2(val);
                if (val.length() > 0) {
                    val = val.replace("@@","");
                    String[] strArr = val.split("%%");
                    if (strArr.length > 0) {
                        String ds = strArr[0];
                        long ms = delegate.dbStringAsMS(ds);
                        Date date = new Date(ms);
                        Match m = new Match(date);
                        String gds = strArr[1];
                        m.ground = delegate.addGroundIfNotExists(gds);
                        String hds = strArr[2];
                        String[] homes = hds.split("\\|");
                        if (homes.length == 2) {
                            if (homes[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.homeTeam = null;
                                m.homeTeamName = homes[1];
                            } else {
                                m.homeTeam = delegate.nationalTeams.get(homes[0]);
                            }
                        } else {
                            m.homeTeam = delegate.addClubIfNotExists(hds);
                        }
                        String ads = strArr[3];
                        String[] aways = ads.split("\\|");
                        if (aways.length == 2) {
                            if (aways[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.awayTeam = null;
                                m.awayTeamName = aways[1];
                            } else {
                                m.awayTeam = delegate.nationalTeams.get(aways[0]);
                            }
                        } else {
                            m.awayTeam = delegate.addClubIfNotExists(ads);
                        }
                        String res = strArr[4];
                        String[] resArr = res.split("-");
                        m.homeScore = Integer.parseInt(resArr[0]);
                        m.awayScore = Integer.parseInt(resArr[1]);
                        // For friends, the sixth field of bestever is also read as matchVisitDBID,
                        // so a friend's bestever needs at least six fields.
                        m.matchVisitDBID = strArr[5];
                        delegate.out2("mvid: " + m.matchVisitDBID);

                        if (strArr.length > 6) {
                            m.competition = strArr[6];
                            m.competition = m.competition.replace("n|", "");
                            m.competition = m.competition.replace("w|", "");
                            m.competition = delegate.localizeComp(m.competition);
                        }

                        currentFriend.bestMatchEver = m;
                    }
                }

                val = obj.getString("firstever");
                if (val.length() > 0) {
                    val = val.replace("@@","");
                    String[] strArr = val.split("%%");
                    if (strArr.length > 0) {
                        String ds = strArr[0];
                        long ms = delegate.dbStringAsMS(ds);
                        Date date = new Date(ms);
                        Match m = new Match(date);
                        String gds = strArr[1];
                        m.ground = delegate.addGroundIfNotExists(gds);
                        String hds = strArr[2];
                        String[] homes = hds.split("\\|");
                        if (homes.length == 2) {
                            if (homes[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.homeTeam = null;
                                m.homeTeamName = homes[1];
                            } else {
                                m.homeTeam = delegate.nationalTeams.get(homes[0]);
                            }
                        } else {
                            m.homeTeam = delegate.addClubIfNotExists(hds);
                        }
                        String ads = strArr[3];
                        String[] aways = ads.split("\\|");
                        if (aways.length == 2) {
                            if (aways[0].indexOf("a") > -1) {
                                // no club entry: keep the name only
                                m.awayTeam = null;
                                m.awayTeamName = aways[1];
                            } else {
                                m.awayTeam = delegate.nationalTeams.get(aways[0]);
                            }
                        } else {
                            m.awayTeam = delegate.addClubIfNotExists(ads);
                        }
                        String res = strArr[4];
                        String[] resArr = res.split("-");
                        m.homeScore = Integer.parseInt(resArr[0]);
                        m.awayScore = Integer.parseInt(resArr[1]);
                        currentFriend.firstMatchEver = m;
                    }
                }

                // best match per year is optional; parse errors are ignored
                try {
                    val = obj.getString("bmy");
                    if (val.length() > 0) {
                        String[] bmyArr = val.split(",");
                        for (String s : bmyArr) {
                            String[] fv = s.split(":");
                            // bmy holds comma-separated "x:y" pairs, stored with y as key and x as
                            // value; for example, "a:b" puts key "b" with value "a".
                            delegate.selectedFriend.bestMatchIDYear.put(fv[1], fv[0]);
                        }
                    }
                } catch (Exception e) { }

                val = obj.getString("badgelist");
                if (val.length() > 0) {
                    String[] bids = val.split(",");
                    for (String s : bids) {
                        int i = Integer.parseInt(s);
                        currentFriend.badgeList.add(i);
                    }
                    currentFriend.hasBadges = true;
                }

                val = obj.getString("allowchat");
                int allowChat =  Integer.parseInt(val);
                currentFriend.onlyFriendsChat = (allowChat == 0);

                val = obj.getString("blocked");
                int isBlocked =  Integer.parseInt(val);
                // blocked updates the activity-level chatBlocked, not the Friend, so it only
                // affects this screen.
                chatBlocked = (isBlocked == 1);

                val = obj.getString("haschat");
                int hasChat =  Integer.parseInt(val);
                currentFriend.hasChat = (hasChat == 1);

            } catch (Exception e) {
                delegate.out2(e.toString());
                return;
            }

        } catch (Exception e) {
            delegate.out2(e.toString());
            return;
        }

        // The friend list is saved before detailsLoaded is set. displayFriendInfo then draws the
        // friend and recomputes complete leagues.
        delegate.saveMyFriends();
        currentFriend.detailsLoaded = true;
        displayFriendInfo(currentFriend);
    }

    /**
     * Draws a non-friend: name, country with flag, counts, chat state, rank club logo, and the
     * friend, badge and fixture icons. The fixture icon is always grey here, matching the listener
     * that ignores fixture taps for non-friends.
     */
    private void displayUserInfo(final User user) {

        secondRow.setVisibility(View.VISIBLE);
        String name = delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName);
        TextView tv = (TextView) findViewById(R.id.userName);
        tv.setText(name);

        Country country = user.country;
        if (country != null) {
            // The flag drawable is found by reflection on R.drawable, using "c" plus the country
            // dbID; for example, dbID "12" gives field c12. A missing field leaves resId at -1 and
            // the image unchanged.
            String flag = "c" + country.dbID;
            tv = (TextView) findViewById(R.id.userCountry);
            tv.setText(country.name);
            ImageView iv = (ImageView) findViewById(R.id.userFlag);
            Class res = R.drawable.class;
            Field f;
            int resId = -1;
            try {
                f = res.getField(flag);
                resId = f.getInt(null);
            } catch (Exception ignore) {
            }
            if (resId > -1)
                iv.setImageResource(resId);
        }

        tvGrounds.setText("" + user.grounds);
        tvCountries.setText("" + user.countries);
        tvMatches.setText("" + user.matches);

        // chatState starts as OK, and any of no chat, friends-only chat or a block turns it grey.
        // The order of the checks does not matter, because each one only sets grey.
        chatState = kCHATOK;
        if (!user.hasChat) {
            chatState = kCHATGREY;
        }
        if (user.onlyFriendsChat) {
            chatState = kCHATGREY; // show chat icon in grey
        }
        if (chatBlocked) {
            chatState = kCHATGREY; // show chat icon in grey
        }
        updateChatIconVector();

        if (user.sRankClub != null) {
            tv = findViewById(R.id.userRank);
            // An sRank of -1 shows an empty rank text, while the club name and logo are still
            // drawn. Glide shows defaultclublogo until the logo has loaded.
            if (user.sRank == -1) {
                tv.setText("");
            } else {
                tv.setText("#" + user.sRank);
            }
            tv = findViewById(R.id.rankClub);
            tv.setText(user.sRankClub.name);
            String path = "https://clublogos.stadiumtracker.example/" + user.sRankClub.dbID + ".png";
            Glide.with(getApplicationContext())
                    .load(path)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(clubLogo);
        }

        // A pending sent request shows the grey add icon, a received one the green person icon,
        // and otherwise the blue add icon. The friendIcon listener follows the same priority.
        if (friendRequestPending) {
            updateFriendIconVector(kFRIENDPENDING);
        } else if (friendRequestReceived) {
            updateFriendIconVector(kFRIENDRECV);
        } else {
            updateFriendIconVector(kFRIENDADD);
        }
        updateBadgeIconVector(user.hasBadges);
        updateFixIconVector(false);
    }

    /**
     * Draws a friend and also refreshes the match cards, complete leagues and profile image.
     * selectedFriend and isFriend must be set first, because computeCompleteLeagues and
     * showUserImage read them. Unlike displayUserInfo, it does not consult onlyFriendsChat.
     */
    private void displayFriendInfo(final Friend friend) {

        iconsView.setVisibility(View.VISIBLE);
        secondRow.setVisibility(View.VISIBLE);

        String name = delegate.trimws(friend.firstName) + " " + delegate.trimws(friend.lastName) ;
        TextView tv = (TextView) findViewById(R.id.userName);
        tv.setText(name);

        Country country = friend.country;
        if (country != null) {
            String flag = "c" + country.dbID;
            tv = (TextView) findViewById(R.id.userCountry);
            tv.setText(country.name);
            ImageView iv = (ImageView) findViewById(R.id.userFlag);
            Class res = R.drawable.class;
            Field f;
            int resId = -1;
            try {
                f = res.getField(flag);
                resId = f.getInt(null);
            } catch (Exception ignore) {
            }
            if (resId > -1)
                iv.setImageResource(resId);
        }

        tvGrounds.setText("" + friend.nGrounds);
        tvCountries.setText("" + friend.nCountries);

        if (friend.sRankClub != null) {
            tv = findViewById(R.id.userRank);
            if (friend.sRank == -1) {
                tv.setText("");
            } else {
                tv.setText("#" + friend.sRank);
            }
            tv = findViewById(R.id.rankClub);
            tv.setText(friend.sRankClub.name);
            String path = "https://clublogos.stadiumtracker.example/" + friend.sRankClub.dbID + ".png";
            Glide.with(getApplicationContext())
                    .load(path)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(clubLogo);
        }

        chatState = kCHATOK;
        if (chatBlocked) {
            chatState = kCHATGREY; // show chat icon in grey
        }
        if (!friend.hasChat) {
            chatState = kCHATGREY;
        }
        updateChatIconVector();

        // A friend always gets the blue remove icon. Fixtures tint blue only when fixCount is
        // above zero, matching the fixIcon listener.
        updateFriendIconVector(kFRIENDREMOVE);
        updateBadgeIconVector(friend.hasBadges);
        if (friend.fixCount > 0) {
            updateFixIconVector(true);
        } else {
            updateFixIconVector(false);
        }
        tvMatches.setText("" + friend.nMatches);

        // The match fields are set before computeCompleteLeagues, whose notifyDataSetChanged makes
        // the adapter count and draw these cards.
        userLastMatch = friend.latestMatch;
        userFirstEver = friend.firstMatchEver;
        userBestEver = friend.bestMatchEver;

        computeCompleteLeagues();
        showUserImage(friend.facebookID);
        userLoaded = true;
    }

    /**
     * Shows a light dialog with an icon that a Handler dismisses after 2000 ms.
     */
    private void showMsg(String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(message)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Created on the UI thread, this Handler posts the dismissal back to the main looper.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(r, 2000);
    }

    /**
     * Same timed dismissal, but the message appears as the dark dialog's title with the alert icon
     * and no body text.
     */
    private void showMsgError(String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(message)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(r, 2000);
    }

    /**
     * Builds up to two match cards for the list. With a best-ever match, row 0 is best ever and
     * row 1 is the latest match; without one, row 0 is the latest match. Each row is inflated
     * fresh instead of reusing convertView.
     */
    private class LeagueAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int rader = 0;

        public LeagueAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Stores the complete-league count plus one, passed in by displayCompleteLeagues.
         */
        public void setRader(int count) {
            rader = count;
        }

        /**
         * Counts only userLastMatch and userBestEver, so the list has zero, one or two rows.
         */
        public int getCount() {
            int entries = 0;
            if (userLastMatch != null) {
                entries++;
            }
            if (userBestEver != null) {
                entries++;
            }
            return entries;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are built from the match fields by position, so getItem just returns an empty
         * string.
         */
        public String getItem(int position) {
            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            boolean bestEver = false;

            // Inflated against parent with attachToRoot false, so the list view attaches the row
            // itself.
            View v = mInflater.inflate(R.layout.otheruserinfocell4, parent, false);
            TextView typeView = v.findViewById(R.id.last3Label);
            TextView matchcomplabel = v.findViewById(R.id.matchcomplabel);
            TextView matchDateLabel = v.findViewById(R.id.matchdatelabel);
            TextView tvHome = v.findViewById(R.id.hometeamlabel);
            TextView tvAway = v.findViewById(R.id.awayteamlabel);
            TextView homeScoreLabel = v.findViewById(R.id.homeScorelabel);
            TextView awayScoreLabel = v.findViewById(R.id.awayScorelabel);
            // groundLabel and, below, groundImg are activity fields, so after a list refresh they
            // hold the views of the last row built.
            groundLabel = v.findViewById(R.id.matchgroundlabel);
            Match match = null;

            // Position selects the match. The best-ever card is flagged by bestEver, which enables
            // the competition label and the silver style further down.
            switch (position) {
                case 0:
                    // show bestever or last3
                    if (userBestEver != null) {
                        bestEver = true;
                        typeView.setText(getResources().getText(R.string.bestever));
                        matchcomplabel.setVisibility(View.VISIBLE);
                        match = userBestEver;
                    } else {
                        typeView.setText(getResources().getText(R.string.last3));
                        matchcomplabel.setVisibility(View.GONE);
                        match = userLastMatch;
                    }
                    break;

                case 1:
                    // show last3 or firstever
                    if (userBestEver != null) {
                        typeView.setText(getResources().getText(R.string.last3));
                        matchcomplabel.setVisibility(View.GONE);
                        match = userLastMatch;
                    } else {
                        typeView.setText(getResources().getText(R.string.firstever));
                        matchcomplabel.setVisibility(View.GONE);
                        match = userFirstEver;
                    }
                    break;

                case 2:
                    // show firstever
                    typeView.setText(getResources().getText(R.string.firstever));
                    matchcomplabel.setVisibility(View.GONE);
                    match = userFirstEver;
                    break;

                default:
                    break;
            }

            // A null match leaves the row with its layout defaults. Otherwise date, score, ground
            // name and a ground photo with 10-pixel rounded corners are filled in.
            if (match != null) {
                if (bestEver) {
                    matchcomplabel.setText(match.competition);
                }

                matchDateLabel.setText(delegate.dateAsString(match.date));
                homeScoreLabel.setText("" + match.homeScore);
                awayScoreLabel.setText("" + match.awayScore);
                groundLabel.setText(match.ground.name);

                groundImg = v.findViewById(R.id.groundimage);
                String path = "https://groundphotos.stadiumtracker.example/" + match.ground.dbID + ".jpg";
                Glide.with(getApplicationContext())
                        .load(path)
                        .transform(new RoundedCorners(10))
                        .placeholder(R.drawable.stadion)
                        .into(groundImg);

                // A team without an object shows homeTeamName, and user-added teams show their
                // name without a logo. National teams get a flag drawable found by reflection from
                // the country of their nk value; clubs get a logo loaded by Glide.
                if (match.homeTeam == null) {
                    tvHome.setText(match.homeTeamName);
                } else {
                    tvHome.setText(match.homeTeam.name);
                    if (match.homeTeam.addedByUser == false) {
                        if (match.homeTeam.nationalTeam) {
                            String flag = "c" + delegate.getNKCountry(match.homeTeam.nk).dbID;
                            ImageView iv = (ImageView) v.findViewById(R.id.hometeamlogo);
                            Class res = R.drawable.class;
                            Field f;
                            int resId = -1;
                            try {
                                f = res.getField(flag);
                                resId = f.getInt(null);
                            } catch (Exception ignore) {
                            }
                            if (resId > -1)
                                iv.setImageResource(resId);
                        } else {
                            ImageView iv = (ImageView) v.findViewById(R.id.hometeamlogo);
                            String path3 = "https://clublogos.stadiumtracker.example/" + match.homeTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(path3)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(iv);
                        }
                    }
                }

                if (match.awayTeam == null) {
                    tvAway.setText(match.awayTeamName);
                } else {
                    tvAway.setText(match.awayTeam.name);
                    if (match.awayTeam.addedByUser == false) {
                        if (match.awayTeam.nationalTeam) {
                            String flag = "c" + delegate.getNKCountry(match.awayTeam.nk).dbID;
                            ImageView iv = (ImageView) v.findViewById(R.id.awayteamlogo);
                            Class res = R.drawable.class;
                            Field f;
                            int resId = -1;
                            try {
                                f = res.getField(flag);
                                resId = f.getInt(null);
                            } catch (Exception ignore) {
                            }
                            if (resId > -1)
                                iv.setImageResource(resId);
                        } else {
                            ImageView iv = (ImageView) v.findViewById(R.id.awayteamlogo);
                            String path3 = "https://clublogos.stadiumtracker.example/" + match.awayTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(path3)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(iv);
                        }
                    }
                }
            }

            // Default colors and background are set first. The best-ever card then overrides them
            // with the silver background, white text and a light grey competition label.
            v.setBackground(getResources().getDrawable(R.drawable.roundedcorneralpha));
            matchDateLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            groundLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvHome.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvAway.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            homeScoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            awayScoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            typeView.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            // bestEver is true only for row 0, and only when userBestEver exists.
            if (bestEver) {
                v.setBackground(getResources().getDrawable(R.drawable.roundedcornersilver));
                typeView.setTextColor(Color.WHITE);
                matchDateLabel.setTextColor(Color.WHITE);
                groundLabel.setTextColor(Color.WHITE);
                tvHome.setTextColor(Color.WHITE);
                tvAway.setTextColor(Color.WHITE);
                homeScoreLabel.setTextColor(Color.WHITE);
                awayScoreLabel.setTextColor(Color.WHITE);
                matchcomplabel.setTextColor(Color.LTGRAY);
            }

            return v;
        }
    }

    /**
     * Orders leagues by the numeric dbID of their parent country, then by level, both ascending.
     * For example, country "7" sorts before "44", and within one country level 1 comes before
     * level 2. A dbID that is not a number throws NumberFormatException out of Collections.sort.
     */
    protected class CompareUserLeagueLevels implements Comparator<League> {

        public int compare(final League l1, final League l2) {

            long nk1 = Long.parseLong(l1.pCountry.dbID);
            long nk2 = Long.parseLong(l2.pCountry.dbID);
            if (nk1 < nk2) return -11;
            if (nk1 > nk2) return 1;

            int lv1 = l1.level;
            int lv2 = l2.level;
            if (lv1 < lv2) return -1;
            if (lv1 > lv2) return 1;

            return 0;
        }
    }

    /**
     * Sends a friend request for gFriendDBID, with the same form encoding and error mapping as
     * LoadUserTask. The body goes to processFriendRequest.
     */
    private class AddFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api.stadiumtracker.example/requestfriend");

                Map<String,Object> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("gFriendDBID", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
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

                StringBuilder response = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    response.append((char)c);

                return response.toString();

            } catch (Exception e) {
                return "error";
            }

        }

        @Override
        protected void onPostExecute(final String response) {
            processFriendRequest(response);
        }

    }

    private void processFriendRequest(String response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // The server's authentication message and the task's "error" both show the generic
        // servererror text; any other body counts as success.
        if (response.equalsIgnoreCase("Server authentication error!") || response.equals("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // The local copy is keyed by user.DBID and carries the shown user's name, uid and
        // facebookID. Once friendRequestPending is true, taps on the friend icon do nothing, and
        // the next resume draws the grey pending icon.
        Friend sentFriend = new Friend(user.DBID);
        sentFriend.firstName = user.firstName;
        sentFriend.lastName = user.lastName;
        sentFriend.uid = user.uid;
        sentFriend.facebookID = user.facebookID;
        delegate.gUserFriendRequestsSent.add(sentFriend);
        friendRequestPending = true;
    }

    /**
     * Same request shape as AddFriendTask, but for removal; processUnfriendRequest handles the
     * body.
     */
    private class RemoveFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api.stadiumtracker.example/removefriend");

                Map<String,Object> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("gFriendDBID", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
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

                StringBuilder response = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    response.append((char)c);

                return response.toString();

            } catch (Exception e) {
                return "error";
            }

        }

        @Override
        protected void onPostExecute(final String response) {
            processUnfriendRequest(response);
        }

    }

    private void processUnfriendRequest(String response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        if (response.equalsIgnoreCase("Server authentication error!") || response.equals("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // The friend is removed from myFriends and from both request lists where present. The list
        // is then saved and the screen closes.
        Friend friend2Delete = delegate.selectedFriend;
        delegate.myFriends.remove(delegate.selectedFriend);

        if (delegate.gUserFriendRequestsSent.contains(friend2Delete)) {
            delegate.gUserFriendRequestsSent.remove(friend2Delete);
        }
        if (delegate.gUserFriendRequestsReceived.contains(friend2Delete)) {
            delegate.gUserFriendRequestsReceived.remove(friend2Delete);
        }

        delegate.saveMyFriends();
        isFriend = false;
        finish();
    }

    /**
     * Loads the profile picture by the DBID of selectedFriend or user, chosen by isFriend, and
     * only when that person has one.
     */
    private void showUserImage(String userID) {

        final ImageView imageView = findViewById(R.id.userFBimage);
        imageView.setVisibility(View.VISIBLE);

        Boolean hasProfileImage = false;
        String uid = "";

        if (isFriend) {
            hasProfileImage = delegate.selectedFriend.hasProfilePicture;
            uid = delegate.selectedFriend.DBID;
        } else {
            hasProfileImage = user.hasProfilePicture;
            uid = user.DBID;
        }

        // Without a profile picture, the view is made visible but keeps whatever image the layout
        // gave it.
        if (hasProfileImage) {
            String path = "https://profileimages.stadiumtracker.example/" + uid + ".png";
            Glide.with(getApplicationContext())
                    .load(path)
                    .placeholder(R.drawable.frienddefault80)
                    .into(imageView);
            // FIT_CENTER keeps the whole picture visible, and clipToOutline cuts it to the view's
            // background outline.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setClipToOutline(true);
        }
    }

    /**
     * Asks whether to accept the received request. Yes calls acceptFriend and No calls
     * declineFriend, so No really declines. The name comes from user, which is set because
     * received requests are only found on the non-friend paths.
     */
    private void acceptFriendRequest() {

        String s1 = (String) getResources().getText(R.string.acceptrequest) + " ";
        String s2 = s1 + user.firstName + " " + user.lastName + " ?";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(s2)
                .setTitle((String) getResources().getText(R.string.friendrequest))
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        acceptFriend();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        declineFriend();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Confirms sending a request to the shown non-friend; only Yes calls addFriend.
     */
    private void confirmFriendRequest() {

        String s1 = (String) getResources().getText(R.string.sendrequest) + " ";
        String s2 = s1 + user.firstName + " " + user.lastName + " ?";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(s2)
                .setTitle((String) getResources().getText(R.string.friendrequest))
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addFriend();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * The name comes from selectedFriend when it is set, else from user. Yes calls removeFriend,
     * which sends selectedFriend's DBID.
     */
    private void confirmUnfriendRequest() {

        String s1 = (String) getResources().getText(R.string.unfriend1) + " ";

        if (delegate.selectedFriend != null) {
            Friend f = delegate.selectedFriend;
            s1 = s1 + f.firstName + " " + f.lastName + " ";
        } else {
            s1 = s1 + user.firstName + " " + user.lastName + " ";
        }

        s1 = s1 + (String) getResources().getText(R.string.unfriend2) + " ?";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(s1)
                .setTitle((String) getResources().getText(R.string.unfriend))
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeFriend();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Shows the progress bar and posts a request for user.DBID; processFriendRequest hides the
     * bar.
     */
    private void addFriend() {

        // prepare call in Background Thread
        pb.setVisibility(View.VISIBLE);

        new AddFriendTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, user.DBID });
    }

    private void removeFriend() {

        // prepare call in Background Thread
        pb.setVisibility(View.VISIBLE);

        new RemoveFriendTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, delegate.selectedFriend.DBID });
    }

    /**
     * Sends requestFriend.DBID, stored earlier by isFriendRequestReceived.
     */
    private void acceptFriend() {

        pb.setVisibility(View.VISIBLE);
        new ConfirmFriendTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, requestFriend.DBID });
    }

    /**
     * Posts acceptance of the received request; the reply goes to processConfirmResponse.
     */
    private class ConfirmFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api.stadiumtracker.example/confirmfriend");

                Map<String,Object> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("gFriendDBID", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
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

                StringBuilder response = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    response.append((char)c);

                return response.toString();

            } catch (Exception e) {
                return "error";
            }

        }

        @Override
        protected void onPostExecute(final String response) {
            processConfirmResponse(response);
        }

    }

    private void processConfirmResponse(String response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // Any body containing "error", including the task's own failure value, counts as failure.
        // Otherwise requestFriend moves from the request list into the friends list, which is
        // saved before the screen closes.
        if (response.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        delegate.addFriend(requestFriend);
        delegate.removeFriendRequest(requestFriend);
        delegate.saveMyFriends();
        finish();
    }

    private void declineFriend() {

        pb.setVisibility(View.VISIBLE);

        new DeclineFriendTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, requestFriend.DBID });
    }

    /**
     * Posts the decline for requestFriend; processDeclineResponse judges the body.
     */
    private class DeclineFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api.stadiumtracker.example/declinefriend");

                Map<String,Object> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("gFriendDBID", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params2.entrySet()) {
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

                StringBuilder response = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    response.append((char)c);

                return response.toString();

            } catch (Exception e) {
                return "error";
            }

        }

        @Override
        protected void onPostExecute(final String response) {
            processDeclineResponse(response);
        }

    }

    private void processDeclineResponse(String response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // Responses longer than 70 characters, and the literal "error", are shown as a server
        // error. Other shorter ones count as success, and the request is removed locally.
        if (response.length() > 70 || response.equals("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // Only the local request list is updated before the screen closes; the friend list is not
        // saved here.
        delegate.removeFriendRequest(requestFriend);
        finish();
    }

    /**
     * The chatpremium text has "%%%" replaced by selectedUser's first name, followed by promsg3
     * after blank lines. OK opens SubscriptionActivity.
     */
    private void showPremiumDialog() {

        String s1 = "\n" + (String) getResources().getText(R.string.chatpremium);
        s1 = s1.replace("%%%", delegate.selectedUser.firstName);
        s1 += "\n\n";
        s1 += (String) getResources().getText(R.string.promsg3);
        s1 += "\n\n";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(s1)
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
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view exists only after show(), so centering, padding and text size are
        // applied afterwards.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(1,1,1,1);
        messageView.setTextSize(16);
    }

    private void gotoPremium() {
        Intent intent = new Intent(OtherUserActivity.this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * The icon is hidden when the "showchat" extra was false or the state is kCHATNONE. Otherwise
     * it is drawn grey for kCHATGREY and blue for kCHATOK; a null drawable leaves the old image.
     */
    private void updateChatIconVector() {

        if (!showChat || chatState == kCHATNONE) {
            chatIcon.setVisibility(View.GONE);
            return;
        }

        chatIcon.setVisibility(View.VISIBLE);
        Drawable icon = getResources().getDrawable(R.drawable.chat_24px);
        if (icon != null) {
            if (chatState == kCHATGREY) {
                icon.setTint(ContextCompat.getColor(this, R.color.graycolor));
            } else {
                icon.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            }
            chatIcon.setImageDrawable(icon);
        }
    }

    /**
     * kFRIENDREMOVE draws the blue remove icon, kFRIENDRECV a green person, kFRIENDADD a blue add
     * icon and kFRIENDPENDING a grey add icon. Any other mode leaves the current image.
     */
    private void updateFriendIconVector(int mode) {

        Drawable icon = null;

        if (mode == kFRIENDREMOVE) {
            // option: defriend!
            icon = getResources().getDrawable(R.drawable.person_remove_24px);
            if (icon != null) {
                icon.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            }
        } else if (mode == kFRIENDRECV) {
            // received Friend request: glow icon green and allow accept!
            icon = getResources().getDrawable(R.drawable.person_24px);
            if (icon != null) {
                icon.setTint(ContextCompat.getColor(this, R.color.greenColor));
            }
        } else if (mode == kFRIENDADD) {
            icon = getResources().getDrawable(R.drawable.person_add_24px);
            if (icon != null) {
                icon.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            }
        } else if (mode == kFRIENDPENDING) {
            icon = getResources().getDrawable(R.drawable.person_add_24px);
            if (icon != null) {
                icon.setTint(ContextCompat.getColor(this, R.color.graycolor));
            }
        }

        if (icon != null) {
            friendIcon.setImageDrawable(icon);
        }
    }

    /**
     * Blue shield when the person has badges, grey otherwise; the badge listener checks the same
     * flag.
     */
    private void updateBadgeIconVector(Boolean hasBadges) {

        Drawable icon = getResources().getDrawable(R.drawable.shield_24px);

        if (icon != null) {
            if (hasBadges) {
                icon.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            } else {
                icon.setTint(ContextCompat.getColor(this, R.color.graycolor));
            }
            badgeIcon.setImageDrawable(icon);
        }
    }

    /**
     * Blue check when fixtures can be opened, grey otherwise.
     */
    private void updateFixIconVector(Boolean hasFixes) {

        Drawable icon = getResources().getDrawable(R.drawable.check_circle_24px);

        if (icon != null) {
            if (hasFixes) {
                icon.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            } else {
                icon.setTint(ContextCompat.getColor(this, R.color.graycolor));
            }
            fixIcon.setImageDrawable(icon);
        }
    }

}
