/*
 * Shows the profile of the member currently selected in a fan club, reading shared state from the
 * application object. onResume fills the header from the cached user and then either shows the
 * cached fan club bio or fetches it with LoadUserTask. The task posts form data and returns the
 * raw reply text, or "error". processUserBio parses that reply into the user's rank, country and
 * first and last matches, marks the user as loaded and calls displayUser. Tapping the name or the
 * rank row opens other screens, and short error dialogs close themselves after two seconds.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class FanclubProfileActivity extends AppCompatActivity {

    /**
     * Application-wide state: the signed-in user's ids, the selected fan club and its selected
     * user, and lookup tables for countries, grounds and teams. Every screen method reads it, so
     * it must be set before onResume runs.
     */
    public GroundhopperApplication delegate;
    private ProgressBar pb;
    private LinearLayout llUserName;
    private TextView userCountry;
    /**
     * The two match panels start GONE in onResume and become visible only when displayUser finds a
     * first or last match.
     */
    private LinearLayout first3View,last3View;
    private ImageView l3groundImage,f3groundImage,clubLogo,userFlag,fcRankIcon;
    private TextView l3Label,f3Label,l3groundLabel,f3groundLabel,l3dateLabel,f3dateLabel,l3homeLabel,f3homeLabel,l3awayLabel,f3awayLabel;
    private LinearLayout rankView;
    private Boolean friendRequestPending;

    /**
     * The fan club member being shown, taken from the selected fan club on each onResume;
     * processUserBio writes the parsed bio back into this same object.
     */
    private User user;
    private Boolean userLoaded,isFriend;
    private ArrayList<League> completeLeagues;

    //  LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState){

        // Window features must be requested before setContentView, which is why this and the
        // no-title request come before the layout is inflated.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  //  Enable indeterminate progress

        delegate = ((GroundhopperApplication) getApplicationContext());
        // When the shared state is missing or not yet set up, the app's launch intent is started
        // with CLEAR_TOP and this screen finishes.
        if (delegate == null || !delegate.initiated){
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fanclubprofile);

        pb = findViewById(R.id.pbar);
        userFlag = findViewById(R.id.userFlag);
        userCountry = findViewById(R.id.userCountry);
        clubLogo = findViewById(R.id.clubLogo);

        //  LAST MATCH
        last3View = findViewById(R.id.last3View);
        l3Label = findViewById(R.id.last3Label);
        l3groundImage = findViewById(R.id.last3GroundImg);
        l3groundLabel = findViewById(R.id.last3GroundLabel);
        l3dateLabel = findViewById(R.id.last3DateLabel);
        l3homeLabel = findViewById(R.id.last3HomeLabel);
        l3awayLabel = findViewById(R.id.last3AwayLabel);

        //  FIRST MATCH
        first3View = findViewById(R.id.first3View);
        f3Label = findViewById(R.id.first3Label);
        f3groundImage = findViewById(R.id.first3GroundImg);
        f3groundLabel = findViewById(R.id.first3GroundLabel);
        f3dateLabel = findViewById(R.id.first3DateLabel);
        f3homeLabel = findViewById(R.id.first3HomeLabel);
        f3awayLabel = findViewById(R.id.first3AwayLabel);

        rankView = findViewById(R.id.rankView);
        fcRankIcon = findViewById(R.id.fcrankIcon);

        llUserName = findViewById(R.id.llusername);
        llUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping your own name does nothing; the ids are compared ignoring case.
                if (delegate.selectedFanclub.selectedUserID.equalsIgnoreCase(delegate.gUserDBID)) {  //  selected user is me -> do nothing!
                    return;
                }
                else{
                    // The chosen member's id is handed over through the shared application object
                    // rather than as an intent extra.
                    delegate.selectedUserID = delegate.selectedFanclub.selectedUserID;
                    Intent intent = new Intent(FanclubProfileActivity.this, OtherUserActivity.class);
                    startActivity(intent);
                }
            }
        });

        rankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // A rank of 0 means the server has no bio for this member in the club, so there
                // are no stats to open.
                if (user.sRank == 0) return;    //  no Bio exists yet

                //  open Club Bio for the user
                Intent intent = new Intent(FanclubProfileActivity.this, ClubStatsActivity.class);
                // The extra "fcstats" = 1 is passed to ClubStatsActivity; it is the only data this
                // screen sends with that intent.
                intent.putExtra("fcstats",1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reset here because a previous load may have left the spinner showing; loadUser turns it
        // back on.
        pb.setVisibility(View.INVISIBLE);

        if (delegate != null && delegate.initiated) {

            // Dark status-bar icons are requested only in day mode, so they stay readable in both
            // themes.
            boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !isNightMode, this); // Set action bar and status bar icons properly

            user = delegate.selectedFanclub.getSelectedUser();

            showUserImage();

            // Name is built from trimmed first and last names joined by one space, e.g. "Ann" and
            // "Lee" give "Ann Lee".
            String myName = delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName);
            TextView userName=(TextView)findViewById(R.id.userName);
            userName.setText(myName);

            // matches
            TextView userMatches=(TextView)findViewById(R.id.userMatches);
            // The stats line reads like "12 matches / 8 grounds / 3 countries", using localized
            // words.
            String s1 = user.matches + " " + (String) getResources().getText(R.string.matches) +" / ";
            s1 +=  user.grounds + " " + (String) getResources().getText(R.string.grounds) + " / ";
            s1 += user.countries + " " + (String) getResources().getText(R.string.countries);
            userMatches.setText(s1);

            //  rank
            TextView rankClub=(TextView)findViewById(R.id.rankClub);
            rankClub.setText(delegate.selectedFanclub.pClub.name);

            String logoURL = "https://ghlogos.futbology.app/"+delegate.selectedFanclub.pClub.dbID+".png";
            // A national team has no club logo; its image is keyed by "c" plus the id of the
            // country looked up from the team's nk value.
            if (delegate.selectedFanclub.pClub.nationalTeam)
                logoURL = "https://ghlogos.futbology.app/c"+delegate.getNKCountry(delegate.selectedFanclub.pClub.nk).dbID+".png";

            Glide.with(getApplicationContext())
                    .load(logoURL)
                    .into(clubLogo);

            // Country and match views are hidden first so that stale data never shows while a bio
            // is loading; displayUser reveals only what the bio contains.
            userFlag.setVisibility(View.INVISIBLE);
            userCountry.setVisibility(View.INVISIBLE);
            last3View.setVisibility(View.GONE);
            first3View.setVisibility(View.GONE);

            // fcLoaded is set by processUserBio, so the server is asked only once for each user
            // object and later resumes reuse the parsed data.
            if (!user.fcLoaded) {
                loadUser();
            }
            else{
                displayUser();
            }
        }
        else{   //  application state not initiated -> restart from the drawer
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change puts the screen back into portrait.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Empty body without a super call, so Android's default restore of view state is skipped;
     * every visible value is rebuilt in onResume instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    }

    /**
     * Empty body without a super call, so no view state is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the member's fan club bio off the main thread; its result goes to processUserBio on
     * the UI thread.
     */
    private class LoadUserTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {

            String url = "https://appen-dot-grndh0pper-hrd.appspot.com/userbiofcext";

            try    {
                URL link = new URL(url);
                // The argument order must match the execute call in loadUser: own user id, session
                // id, the member's id, the club id. LinkedHashMap keeps that order in the encoded
                // body.
                Map<String,Object> params = new LinkedHashMap<>();
                int i=0;
                params.put("gUserDBID",args[i++]);
                params.put("gSID",args[i++]);
                params.put("bioID",args[i++]);
                params.put("clubID",args[i]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    // Builds a form body such as "gUserDBID=1&gSID=abc&bioID=2&clubID=3", with
                    // each key and value URL-encoded.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect timeout is set here, at 60 seconds.
                conn.setConnectTimeout(60000); //milliseconds
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads the whole reply one character at a time until end of stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);

                return sb.toString();
            }
            catch (Exception e)  {
                // Any failure at all (bad URL, network, HTTP error stream) turns into the marker
                // string "error", which processUserBio treats as failure.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result)    {
            processUserBio(result);
        }
    }

    private void loadUser(){
        // The spinner stays up until processUserBio hides it.
        pb.setVisibility(ProgressBar.VISIBLE);
        new LoadUserTask().execute(delegate.gUserDBID, delegate.gUserSID, user.DBID,delegate.selectedFanclub.pClub.dbID);
    }

    private void displayUser(){

        // A rank of 0 means no bio; the row is then set INVISIBLE, not GONE, so the layout keeps
        // its space.
        if (user.sRank>0) {
            rankView.setVisibility(View.VISIBLE);
            TextView userRank = (TextView) findViewById(R.id.userRank);
            userRank.setText(""+user.sRank);


            //  ICONS
            final Drawable fc_rank_icon = getResources().getDrawable(R.drawable.bar_chart_24px);
            if (fc_rank_icon != null){
                // The icon is tinted with the surface text colour so it follows the current theme.
                fc_rank_icon.setTint(ContextCompat.getColor(this,R.color.colorOnSurface));

                fcRankIcon.setImageDrawable(fc_rank_icon);
            }



        }
        else{
            rankView.setVisibility(View.INVISIBLE);
        }

        Country cntry = user.country;
        if (cntry != null){
            userFlag.setVisibility(View.VISIBLE);
            userCountry.setVisibility(View.VISIBLE);
            String flagName = "c" + cntry.dbID;
            userCountry.setText(cntry.name);
            int id = -1;
            try {
                // The flag drawable is found by field name through reflection on R.drawable; for a
                // country whose dbID is "7" the field looked up is "c7".
                id = R.drawable.class.getField(flagName).getInt(null);
            }
            catch (Exception e) {
            }
            // If no such drawable exists the lookup throws, id stays -1 and the flag view keeps
            // its previous image.
            if (id > -1) {
                userFlag.setImageResource(id);
            }
        }

        Match m;    //  match - helper
        String h,a,date,murl;
        if (user.lastMatch != null) {
            last3View.setVisibility(View.VISIBLE);
            m = user.lastMatch;
            // A match may hold a linked team object or only a stored name; the object's name wins
            // when present.
            if (m.homeTeam != null)
                h = m.homeTeam.name;
            else
                h = m.homeTeamName;
            if (m.awayTeam != null)
                a = m.awayTeam.name;
            else
                a = m.awayTeamName;
            date = delegate.dateAsString(m.date);
            // The ground photo is keyed by the ground's database id, with a rounded-corner
            // transform and a stadium placeholder while it loads.
            murl = "https://ghgrounds.futbology.app/" + m.ground.dbID + ".jpg";
            Glide.with(getApplicationContext())
                    .load(murl)
                    .transform(new RoundedCorners(10))
                    .placeholder(R.drawable.stadion)
                    .into(l3groundImage);
            l3Label.setText(getResources().getText(R.string.last3));    //     "Last:"
            l3groundLabel.setText(m.ground.name);
            l3dateLabel.setText(date);
            // Each team line is the name plus its score, e.g. "Home FC 2".
            l3homeLabel.setText(h + " " + m.homeScore);
            l3awayLabel.setText(a + " " + m.awayScore);

        }

        if (user.firstMatch != null) {
            first3View.setVisibility(View.VISIBLE);
            m = user.firstMatch;
            if (m.homeTeam != null)
                h = m.homeTeam.name;
            else
                h = m.homeTeamName;
            if (m.awayTeam != null)
                a = m.awayTeam.name;
            else
                a = m.awayTeamName;
            date = delegate.dateAsString(m.date);
            murl = "https://ghgrounds.futbology.app/" + m.ground.dbID + ".jpg";
            Glide.with(getApplicationContext())
                    .load(murl)
                    .transform(new RoundedCorners(10))
                    .placeholder(R.drawable.stadion)
                    .into(f3groundImage);
            f3Label.setText(getResources().getText(R.string.firstmatch));    //     "First:"
            f3groundLabel.setText(m.ground.name);
            f3dateLabel.setText(date);
            f3homeLabel.setText(h + " " + m.homeScore);
            f3awayLabel.setText(a + " " + m.awayScore);

        }

    }

    private void processUserBio(String result){

        // The task can finish after the user has left this screen; touching views or showing
        // dialogs then is skipped.
        if (isFinishing() || isDestroyed()){
            return;
        }

        pb.setVisibility(ProgressBar.INVISIBLE);

        delegate.out2(result);

        // The literal reply "error", from a failed request or sent by the server, shows that word
        // as the dialog title.
        if (result.equalsIgnoreCase("error")) {
            showMsgError(result);
            return;
        }

        // A one-character reply is taken as the server's way of saying there is no bio, and a
        // localized failure message is shown.
        if (result.length()==1) {
            showMsgError((String) getResources().getText(R.string.failedbio));
            return;
        }

        // The reply is four fields joined by "/-/": rank, nationality, first match, last match. An
        // empty match field means no such match.
        String[] bios = result.split("/-/");    //  ranking data, region, first play, last play

        Match m;    //  match - helper
        Date d;     //  date - helper
        Country c;  //  country - helper
        String dbDate, groundID,homeID,awayID,hA,aA,sS;

        // A non-numeric rank throws NumberFormatException here.
        user.sRank = Integer.parseInt(bios[0]);            //  overall rank

        // With rank 0 the other fields are not read, the user is still marked as loaded, and
        // displayUser hides the rank row.
        if (user.sRank==0) {
            user.fcLoaded = true;
            displayUser();
            return;
        }

        user.nat = bios[1].toUpperCase();           //  nationality

        //  set user country
        c = delegate.getNatCountry(user.nat);
        // Country and location change only when the nationality code maps to a known country, so
        // an unknown code keeps the earlier values.
        if (c != null) {
            user.country = c;
            user.location = c.name;
        }

        //  first match
        hA = bios[2];
        if (hA.length()>0) {
            // A match field holds five parts joined by "%%": date string, ground id, home team id,
            // away team id and score.
            String[] info = hA.split("%%");
            //  0: date
            dbDate = info[0];
            // The stored date string is turned into milliseconds by the shared helper before the
            // Match is built.
            d = new Date(delegate.dbStringAsMS(dbDate));
            m = new Match(d);
            //  1: ground
            groundID = info[1];
            //  add ground
            m.ground = delegate.addGroundIfNotExists(groundID);
            //  2: home team
            homeID = info[2];
            // Ids containing "|" are clubs, which are added to the shared cache if not yet there;
            // other ids are looked up in the national team map, which can give null, and
            // displayUser then falls back to the stored team name.
            if (homeID.contains("|"))
                m.homeTeam = delegate.addClubIfNotExists(homeID);
            else
                m.homeTeam = delegate.nationalTeams.get(homeID);
            //  3: away team
            awayID = info[3];
            if (awayID.contains("|"))
                m.awayTeam = delegate.addClubIfNotExists(awayID);
            else
                m.awayTeam = delegate.nationalTeams.get(awayID);
            //  4: scores
            sS=info[4];
            // A score such as "2-1" gives home 2, away 1.
            String[] sc = sS.split("-");
            m.homeScore = Integer.parseInt(sc[0]);
            m.awayScore = Integer.parseInt(sc[1]);
            user.firstMatch = m;
        }

        //  last match
        aA = bios[3];
        // The last match is parsed the same way as the first.
        if (aA.length()>0) {
            String[] info = aA.split("%%");
            //  0: date
            dbDate = info[0];
            d = new Date(delegate.dbStringAsMS(dbDate));
            m = new Match(d);
            //  1: ground
            groundID = info[1];
            //  add ground
            m.ground = delegate.addGroundIfNotExists(groundID);
            //  2: home team
            homeID = info[2];
            if (homeID.contains("|"))
                m.homeTeam = delegate.addClubIfNotExists(homeID);
            else
                m.homeTeam = delegate.nationalTeams.get(homeID);
            //  3: away team
            awayID = info[3];
            if (awayID.contains("|"))
                m.awayTeam = delegate.addClubIfNotExists(awayID);
            else
                m.awayTeam = delegate.nationalTeams.get(awayID);
            //  4: scores
            sS=info[4];
            String[] sc = sS.split("-");
            m.homeScore = Integer.parseInt(sc[0]);
            m.awayScore = Integer.parseInt(sc[1]);
            user.lastMatch = m;
        }

        // Set only after every field is parsed, so a parse exception leaves the user unloaded and
        // the next onResume fetches again.
        user.fcLoaded = true;

        displayUser();
    }

    private void showMsg(String message) {


        // Light info dialog with an empty title; it closes itself after two seconds.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(message)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog  = builder.create();
        dialog.show();

        // Hide after some seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    private void showMsgError(String message) {


        // Error dialogs show the message as the title with no body and close after two seconds,
        // like showMsg.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(message)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog  = builder.create();
        dialog.show();

        // Hide after some seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Orders leagues by their country's database id read as a number, then by level from low to
     * high.
     */
    protected class CompareUserLeagueLevels implements Comparator<League> {

        @Override
        public int compare(League e1, League e2) {

            //  order by country id, then by league level

            int level1,level2;
            long pos1,pos2;
            // Country ids must be numeric strings; any other value throws NumberFormatException
            // during sorting.
            pos1 = Long.parseLong(e1.pCountry.dbID);
            pos2 = Long.parseLong(e2.pCountry.dbID);

            // Only the sign of the result counts for a Comparator, so any negative value puts e1
            // first.
            if (pos1 < pos2){
                return -11;
            }
            else{
                if (pos1 > pos2) return 1;
            }

            level1 = e1.level;
            level2 = e2.level;

            if (level1 > level2){
                return 1;
            }
            else{
                if (level1 < level2) return -1;
            }

            return 0;
        }
    }

    private void showUserImage(){

        ImageView userImageView = findViewById(R.id.userFBimage);

        userImageView.setVisibility(View.VISIBLE);

        // The profile picture is keyed by the member's database id, with a default friend image
        // shown while it loads or if it fails.
        String url = "https://ghprofilepics.futbology.app/" + user.DBID + ".png";
        Glide.with(getApplicationContext())
                .load(url)
                .placeholder(R.drawable.friend_default)
                .into(userImageView);

        userImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Clipping to the outline shapes the picture by the view's outline, such as one from a
        // rounded background.
        userImageView.setClipToOutline(true);
    }

}
