/*
 * Shows an upcoming match taken from delegate.selectedMatch: the ground photo and header, both
 * teams with logos, competition and date, recent-form dots for each team, a head-to-head tally,
 * and boxes for the user's and friends' plans for the fixture. onResume drives each refresh. It
 * applies the chosen language and night mode, reads the intent extras and calls updateContent,
 * then starts background requests for fixture plans and head-to-head when they are not yet loaded.
 * updateContent starts the form request when either team lacks its last5checked flag. Each request
 * runs in an AsyncTask whose onPostExecute hands the raw reply to a process method, which parses
 * it, stores the result on the shared match or on activity fields, and redraws. Menu, logo, dot,
 * head-to-head and plan-box taps open other screens through delegate fields and extras, and the
 * plan boxes toggle the fixture on the user's list.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FutureMatchActivity extends AppCompatActivity {

    /**
     * displayDots fills these from the newest result to the oldest: hm5 and am5 take last5 index 0
     * and hm1 and am1 take index 4. Any view without a match stays hidden, as hideDots left it.
     */
    private ImageView gPhotoView,headerLogo,htLogo,atLogo,
                      hm1,hm2,hm3,hm4,hm5,am1,am2,am3,am4,am5;
    private TextView tvComp,tvDate,htName,atName,tvH2H,tvFriendsGoing,tvBindestrek,tvDerby;
    private GroundhopperApplication delegate;
    private Bitmap groundImage;
    private Boolean gotImageFromServer=false;
    private RelativeLayout groundHeader;
    private LinearLayout htDots,atDots,llH2H,llFriendsGoing,llAddFix,llImGoing,
            llTickets,matchDetails;
    private ProgressBar pb;
    /**
     * When false, taps on either club logo do nothing. onResume resets it to true on every resume
     * and then applies the followclublink extra if one is present.
     */
    private Boolean followClubLink=true;
    private ArrayList<String> names;
    private ArrayList<Integer> actions;
    private GroundActionsAdapter gaAdapter;
    private Button shareButton;
    /**
     * Fixture id of the last fixture whose plans parsed. onResume compares it with the selected
     * fixture id, ignoring case, so returning to the same fixture does not request its plans
     * again.
     */
    private String previousFixID="";
    /**
     * Gates displayFixBoxes. While it is false, all four plan boxes are kept INVISIBLE so they
     * hold their space until a reply arrives.
     */
    private Boolean fixPlansLoaded=false;
    /**
     * Friends found for the ids in the plans reply. processFixPlans fills this list and
     * delegate.fixFriends with the same entries, and the friends box shows its size.
     */
    private ArrayList<Friend> friendPlans= new ArrayList<Friend>();
    /**
     * Whether the fixture is on the user's list. It picks between the add box and the going box,
     * and updateMyFixtures sends the opposite of it as the add flag, so each confirmed request
     * toggles it.
     */
    private Boolean onMyFixtures=false;
    private int otherPlans;
    /**
     * An empty value hides the tickets box. Otherwise the value is passed as the CR extra to
     * WikipediaActivity when the box is tapped.
     */
    private String ticketURL="";
    private LinearLayout dot3Button;
    /**
     * Recomputed on every resume from the configuration's night-mode bits. Only the ground actions
     * dialog reads it, to choose its theme value.
     */
    private Boolean darkMode=false;
    /**
     * Action codes kept in actions at the same index as their label in names. The dialog's click
     * handler switches on them, so each code only needs to be distinct.
     */
    private static final int MENU_MAP = 0;
    private static final int MENU_WIKIPEDIA = 1;
    private static final int MENU_DIRECTIONS  = 2;
    private static final int MENU_NEARBY  = 3;
    private static final int MENU_GROUNDINFO  = 4;
    private static final int MENU_CHANGETIME  = 5;
    private static final int MENU_CHANGEGROUND  = 6;
    /**
     * Drawable names indexed by the code rCode returns, so the order must stay green, grey, red to
     * match its 0, 1 and 2.
     */
    private ArrayList<String> dots;
    /**
     * Scratch list that processTeamForm clears and refills on each reply before it splits the
     * entries between the two teams.
     */
    private ArrayList<Match> matches;
    /**
     * Controls whether the nearby-fixtures entry appears in the ground actions dialog. onResume
     * sets it from the shownearby extra and clears it for users who are neither subscribed nor in
     * grace.
     */
    private Boolean showNearbyOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because the window's features are
        // fixed once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.futurematch);

        delegate = (GroundhopperApplication) getApplicationContext();

        // Without an initialised application object there is no match to show, so the app's launch
        // intent is restarted with CLEAR_TOP and this screen finishes before any view is looked
        // up.
        if(delegate==null || !delegate.initiated){
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        pb = (ProgressBar) findViewById(R.id.pbar);
        groundHeader=(RelativeLayout)findViewById(R.id.groundheader);
        gPhotoView=(ImageView)findViewById(R.id.gphoto);

        // Multiplying before dividing keeps integer precision. For a width of 1080 the height is
        // 768*1080/1020 = 829440/1020, which truncates to 813, while 768/1020*1080 would truncate
        // to 0.
        int wi = delegate.screenWidth;
        int he = 768 * wi / 1020;  // keep the photo's 1020x768 aspect ratio

        gPhotoView.getLayoutParams().width = wi;
        gPhotoView.getLayoutParams().height = he;
        // CENTER_CROP fills the fixed box and trims the overflow, so photos of other shapes still
        // cover the header area.
        gPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        matchDetails=(LinearLayout)findViewById(R.id.llmatchdetails);


        dot3Button = (LinearLayout) findViewById(R.id.dot3button);

        // The three-dot button opens the ground actions dialog, which is rebuilt from current
        // state on each tap.
        dot3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showGroundActionsDialog();

            }
        });


        gaAdapter = new GroundActionsAdapter();

        hm1=(ImageView)findViewById(R.id.hm1);
        hm2=(ImageView)findViewById(R.id.hm2);
        hm3=(ImageView)findViewById(R.id.hm3);
        hm4=(ImageView)findViewById(R.id.hm4);
        hm5=(ImageView)findViewById(R.id.hm5);

        am1=(ImageView)findViewById(R.id.am1);
        am2=(ImageView)findViewById(R.id.am2);
        am3=(ImageView)findViewById(R.id.am3);
        am4=(ImageView)findViewById(R.id.am4);
        am5=(ImageView)findViewById(R.id.am5);

        htDots=(LinearLayout)findViewById(R.id.htdots);
        atDots=(LinearLayout)findViewById(R.id.atdots);

        tvH2H=(TextView)findViewById(R.id.tvH2H);

        llFriendsGoing=(LinearLayout)findViewById(R.id.llFriendsGoing);
        llAddFix=(LinearLayout)findViewById(R.id.llAddFix);
        llImGoing=(LinearLayout)findViewById(R.id.llImGoing);
        tvFriendsGoing=(TextView)findViewById(R.id.tvFriendsGoing);
        llTickets=(LinearLayout)findViewById(R.id.llTickets);
        tvBindestrek=(TextView)findViewById(R.id.tvFutBindestrek);

        // These parallel lists are created once here and cleared and refilled each time the ground
        // actions dialog opens. The dialog's click index looks up actions at the same position.
        names = new ArrayList<String>();
        actions = new ArrayList<Integer>();
        matches = new ArrayList<Match>();

        // Index positions here are the result codes from rCode, so this insertion order is
        // load-bearing.
        dots= new ArrayList<String>();
        dots.add("dotgreen");
        dots.add("dotgrey");
        dots.add("dotred");

        showNearbyOption=true;


        htLogo=(ImageView)findViewById(R.id.clublogoht);
        atLogo=(ImageView)findViewById(R.id.clublogoat);

        htName=(TextView)findViewById(R.id.tvHometeam);
        atName=(TextView)findViewById(R.id.tvAwayteam);

        tvComp =(TextView)findViewById(R.id.tvComp);
        tvDate=(TextView)findViewById(R.id.tvDate);

        tvDerby=(TextView)findViewById(R.id.tvDerbytxt);

        shareButton=(Button)findViewById(R.id.barbutton);


        // The chosen club is handed to ClubActivity through delegate.selectedClub, not an extra.
        // followmatchlink false goes along with it. The tap is ignored when followClubLink is
        // false.
        htLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(followClubLink){
                    delegate.selectedClub=delegate.selectedMatch.homeTeam;
                    Intent i = new Intent(FutureMatchActivity.this, ClubActivity.class);
                    i.putExtra("followmatchlink", false);
                    startActivity(i);
                }
            }
        });
        atLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(followClubLink) {
                    delegate.selectedClub=delegate.selectedMatch.awayTeam;
                    Intent i = new Intent(FutureMatchActivity.this, ClubActivity.class);
                    i.putExtra("followmatchlink", false);
                    startActivity(i);
                }
            }
        });

        // Tapping a team's form dots sets delegate.selectedClub to that team and opens
        // MatchSearchActivity with the last5 extra. Unlike the logos, this is not gated by
        // followClubLink.
        htDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.selectedClub=delegate.selectedMatch.homeTeam;
                Intent i = new Intent(FutureMatchActivity.this, MatchSearchActivity.class);
                i.putExtra("last5", 1);
                startActivity(i);
            }
        });
        atDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.selectedClub=delegate.selectedMatch.awayTeam;
                Intent i = new Intent(FutureMatchActivity.this, MatchSearchActivity.class);
                i.putExtra("last5", 1);
                startActivity(i);
            }
        });

        headerLogo = (ImageView) findViewById(R.id.ghlogo);
        // SINGLE_TOP with CLEAR_TOP returns to an existing drawer instance and removes the screens
        // above it, and finish also closes this one.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FutureMatchActivity.this, UserDrawerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        });

        llH2H = (LinearLayout) findViewById(R.id.llh2h);
        // The first tap before head-to-head data arrives starts a new request instead of
        // navigating. Once loaded, an empty list makes the tap do nothing, and otherwise
        // MatchSearchActivity opens with the h2h extra.
        llH2H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Match match = delegate.selectedMatch;

                if(!match.h2hLoaded){
                    getH2H();
                    return;
                }
                if(match.headToHead.size()==0){
                    return;
                }

                Intent i = new Intent(FutureMatchActivity.this, MatchSearchActivity.class);
                i.putExtra("h2h", 1);
                startActivity(i);

            }
        });


        // The list of friends is not passed in the intent; processFixPlans has already filled
        // delegate.fixFriends. The fix extra is set to 1.
        llFriendsGoing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(FutureMatchActivity.this, FriendsActivity.class);
                i.putExtra("fix",1);
                startActivity(i);
            }
        });


        // Adding a fixture requires a subscription status of subscribed or grace, ignoring case.
        // Other statuses get the premium dialog instead of the confirm dialog.
        llAddFix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String subStatus = delegate.subscriptionStatus;
                if(!subStatus.equalsIgnoreCase("subscribed") && !subStatus.equalsIgnoreCase("grace")) {
                    showPremiumDialog();
                    return;
                }

                addFixtureDialog();

            }
        });

        // Removing has no subscription check, so a user can always take a fixture off their list
        // from this screen.
        llImGoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeFixtureDialog();

            }
        });


        llTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(FutureMatchActivity.this, WikipediaActivity.class);
                i.putExtra("CR", ticketURL);
                startActivity(i);

            }
        });


        // The share button is hidden before the synchronous draw into the bitmap, so it is absent
        // from the screenshot, and then shown again at once.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ta skärmbild och dela

                shareButton.setVisibility(View.INVISIBLE);

                Bitmap bitmap = screenShot(getWindow().getDecorView().getRootView());

                shareButton.setVisibility(View.VISIBLE);

                // When the bitmap cannot be turned into a content Uri, nothing is shared and no
                // message is shown.
                Uri uri=delegate.getLocalBitmapUri(bitmap);

                if(uri!=null){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM,uri);
                    intent.setType("image/png");
                    startActivity(Intent.createChooser(intent, null));
                }

            }
        });

    }

    /**
     * Neither override calls super, so the framework's saved view-hierarchy state is neither
     * stored nor restored. onResume rebuilds everything from delegate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Any configuration change that reaches this activity re-requests portrait orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {

        // The locale is switched before super.onResume and before any text is set below, so the
        // strings loaded during this resume come from the chosen language. It only runs when the
        // current locale string differs, ignoring case.
        if(delegate!=null){
            String currentLocale = getResources().getConfiguration().locale.toString();

            if(delegate.languageSelected){

                if(!delegate.language.equalsIgnoreCase(currentLocale)){
                    delegate.updateResources(delegate.language);
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    conf.locale = new Locale(delegate.language);
                    res.updateConfiguration(conf, res.getDisplayMetrics());
                }
            }
        }

        super.onResume();

        // Any request still showing pb from an earlier visit is hidden here. getFixturePlans shows
        // it again if a new request starts.
        pb.setVisibility(View.INVISIBLE);

        // darkMode is reset first so that a switch from night back to day is picked up. It turns
        // true only when the masked bits equal 32.
        darkMode=false;
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        if(nightModeFlags==32){
            darkMode = true;
        }
        followClubLink=true;


        // All later work reads delegate.selectedMatch, so it only runs for an initialised
        // application object. Otherwise the user is sent to the drawer screen.
        if(delegate!=null && delegate.initiated) {

            int nightModeFlags2 =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            // Night mode gives brightStatus false. Day or undefined gives true, and that is the
            // default for any other value.
            boolean brightStatus=true;

            switch (nightModeFlags2) {
                case Configuration.UI_MODE_NIGHT_YES:
                    brightStatus=false;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    brightStatus=true;
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    brightStatus=true;
                    break;
            }

            GroundhopperApplication.updateSystemBarIcons(getWindow(),brightStatus,this);


            showNearbyOption=true;


            // -----------------------------------------------------------------------------
            // HÄr checkar vi om man klickat på en klubblänk
            // -----------------------------------------------------------------------------


            Bundle extras = getIntent().getExtras();
            // Every extra is written to the debug log as key, value and value class before the
            // known keys are read.
            if (extras != null) {
                for (String key: extras.keySet())
                {
                    Object value = extras.get(key);
                    delegate.out2(String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName()));
                }
            }


            // Both options fall back to true when their key is absent, so extras left over from an
            // earlier launch do not carry stale false values.
            if (extras != null) {


                if (extras.get("shownearby") != null) {
                    showNearbyOption = extras.getBoolean("shownearby");
                } else {
                    showNearbyOption = true;
                }


                if (extras.get("followclublink") != null) {
                    followClubLink = extras.getBoolean("followclublink");
                } else {
                    followClubLink = true;
                }

            }


            // This check runs after the extras, so a non-subscriber never sees the nearby option,
            // whatever the shownearby extra says.
            String subStatus = delegate.subscriptionStatus;
            if(!subStatus.equalsIgnoreCase("subscribed") && !subStatus.equalsIgnoreCase("grace")) {
                showNearbyOption = false;
            }

            // The dots are hidden before updateContent, so a team with fewer than five results, or
            // a form reply that has not come back, leaves no dots from a previous match showing.
            hideDots();


            // The photo address is built from the ground's dbID. Loading through the application
            // context ties the request to the app rather than this activity, and both the fallback
            // and error cases show the bundled stadium image.
            String urlString = "https://grounds.images.example/"+delegate.selectedMatch.ground.dbID+".jpg";

            Glide.with(getApplicationContext())
                    .load(urlString)
                    .fallback(R.drawable.stadion)
                    .error(R.drawable.stadion)
                    .into(gPhotoView);

            // updateContent runs before the requests below, so the cached parts of the match
            // appear at once and the requested parts fill in when their replies arrive.
            updateContent();


            delegate.out2("Selected fixture: "+delegate.selectedMatch.fixtureID);
            delegate.out2("Previous fixture: "+previousFixID);


            // A different fixture clears fixPlansLoaded first, so displayFixBoxes keeps the boxes
            // hidden until the new reply is parsed. Any reply that fails to parse leaves
            // previousFixID unchanged, so the next resume asks again.
            if(!delegate.selectedMatch.fixtureID.equalsIgnoreCase(previousFixID)){
                fixPlansLoaded=false;
                delegate.out2("Loading fixture plans");
                getFixturePlans();
            }


            // h2hLoaded is stored on the match, so a match whose head-to-head reply has already
            // been processed is not requested again.
            if(!delegate.selectedMatch.h2hLoaded){
                getH2H();
            }

        }else{
            Intent i = new Intent(this, UserDrawerActivity.class);
            startActivity(i);
            finish();
            return;
        }

    }



    private void updateContent(){

        Match match = delegate.selectedMatch;

        // The derby label starts hidden on every update and is shown again only for derby or
        // open/close matches, so a label from an earlier match does not linger.
        tvDerby.setVisibility(View.GONE);

        // Derby takes precedence over open/close, which takes precedence over badge tournament.
        // Each has its own background, and the first two also show derbyName in upper case. All
        // three switch the texts to white for the darker backgrounds.
        if(match.isDerby || match.isBadgeTournament || match.isOpenCloseMatch){

            if(match.isDerby){
                matchDetails.setBackground(getResources().
                        getDrawable(R.drawable.bakgr1small));

                tvDerby.setVisibility(View.VISIBLE);

                tvDerby.setText(match.derbyName.toUpperCase());

            }else if(match.isOpenCloseMatch){
                matchDetails.setBackground(getResources().
                        getDrawable(R.drawable.bakgr3small));

                tvDerby.setVisibility(View.VISIBLE);

                tvDerby.setText(match.derbyName.toUpperCase());
            }else{
                matchDetails.setBackground(getResources().
                        getDrawable(R.drawable.bakgr2small));
            }

            tvComp.setTextColor(Color.WHITE);
            tvDate.setTextColor(Color.WHITE);
            htName.setTextColor(Color.WHITE);
            atName.setTextColor(Color.WHITE);
            tvBindestrek.setTextColor(Color.WHITE);

        }else{
            // A plain match gets the rounded translucent background, and all five texts are reset
            // to the label colour so white from an earlier special match does not remain.
            matchDetails.setBackground(getResources().
                    getDrawable(R.drawable.roundedcorneralpha));
            tvComp.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvDate.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            htName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            atName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvBindestrek.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        }


        Ground mGround = match.ground;

        // Bringing the header and then the details box to the front puts the details box on top
        // and both above the ground photo.
        groundHeader.bringToFront();
        matchDetails.bringToFront();

        TextView groundHeaderName=(TextView)findViewById(R.id.groundheadername);
        // The font shrinks in steps by name length. For example, a 35-character name is over 30
        // but not over 40 and gets 14, while a name of 20 characters or fewer keeps the layout's
        // size.
        if(mGround.name.length()>40){
            groundHeaderName.setTextSize(12);
        }else if(mGround.name.length()>30){
            groundHeaderName.setTextSize(14);
        }else if(mGround.name.length()>25){
            groundHeaderName.setTextSize(16);
        }else if(mGround.name.length()>20){
            groundHeaderName.setTextSize(18);
        }
        groundHeaderName.setText(mGround.name);


        // The header style depends on delegate.selectedGround's visited count, not on
        // match.ground. Visited grounds get the blue stripe at alpha 220 with white text, and
        // others get the light grey stripe with dark text.
        if(delegate.selectedGround.visited > 0){

            Drawable uDrawable = getResources().getDrawable(R.drawable.toppstripe_blue_strek);
            groundHeader.setBackground(uDrawable);

            uDrawable.setAlpha(220);
            groundHeaderName.setTextColor(Color.parseColor("#ffffff"));
        }else{

            Drawable uDrawable = getResources().getDrawable(R.drawable.toppstripe_lightgray_strek);
            groundHeader.setBackground(uDrawable);

            groundHeaderName.setTextColor(Color.parseColor("#262525"));
        }


        // The pattern uses the default locale, so day and month names follow the language set in
        // onResume, for example Saturday 3 May 2025.
        String swDate="EEEE d MMMM yyyy";
        String strDateNow3 = new SimpleDateFormat(swDate).format(delegate.selectedMatch.date);

        tvComp =(TextView)findViewById(R.id.tvComp);
        tvDate=(TextView)findViewById(R.id.tvDate);

        tvComp.setText(match.competition);

        // Kickoff is appended only when it is longer than one character, so an empty or
        // single-character value leaves just the date.
        if(match.kickoff.length()>1){
            strDateNow3+=" "+match.kickoff;
        }

        tvDate.setText(strDateNow3);

        Club hc = match.homeTeam;

        htName.setText(hc.name);

        // National teams use a bundled flag drawable named c plus the country's dbID, found by
        // reflection on the R.drawable fields. When no such field exists the lookup fails, rdId2
        // becomes -1, and the logo view keeps whatever image it had.
        if(hc.nationalTeam){

            String rval2="c"+delegate.getNKCountry(hc.nk).dbID;

            int rdId2=0;

            try {
                rdId2 = R.drawable.class.getField(rval2).getInt(null);
            }catch (Exception e){
                rdId2=-1;
                // ej funnit
            }

            if(rdId2>-1){
                htLogo.setImageResource(rdId2);
            }

        }else{

            // Club logos come from the server by club dbID, with the default logo shown while
            // loading.
            String urlString = "https://logos.images.example/"+ hc.dbID +".png";
            Glide.with(getApplicationContext())
                    .load(urlString)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(htLogo);
        }

        Club ac = match.awayTeam;

        atName.setText(ac.name);

        if(ac.nationalTeam){

            String rval2="c"+delegate.getNKCountry(ac.nk).dbID;

            int rdId2=0;

            try {
                rdId2 = R.drawable.class.getField(rval2).getInt(null);
            }catch (Exception e){
                rdId2=-1;
                // ej funnit
            }

            if(rdId2>-1){
                atLogo.setImageResource(rdId2);
            }

        }else{

            String urlString = "https://logos.images.example/"+ ac.dbID +".png";
            Glide.with(getApplicationContext())
                    .load(urlString)
                    .placeholder(R.drawable.defaultclublogo)
                    .into(atLogo);
        }


        // The tally is written only when head-to-head is already loaded. Otherwise processH2H
        // writes it when its reply arrives, and the text keeps its current content meanwhile.
        if(match.h2hLoaded){
            String h2h=(String)getResources().getText(R.string.headtohead);
            h2h+=":  "+match.h2hH+" - "+match.h2hU+" - "+match.h2hB;
            tvH2H.setText(h2h);
        }

        // Plan boxes are redrawn from the activity's current plan fields, which may still be
        // hidden when onResume has just cleared fixPlansLoaded.
        displayFixBoxes();

        // Both teams' last5checked flags must be set to reuse the cached form. Otherwise one
        // request fetches both teams' recent matches, and its handler draws the dots.
        if(match.homeTeam.last5checked && match.awayTeam.last5checked){
            displayDots();
        }else{
            getTeamForm();
        }

    }


    private void displayFixBoxes(){

        // INVISIBLE rather than GONE keeps the layout steady until the reply arrives. After
        // loading, boxes with nothing to show become GONE.
        if(!fixPlansLoaded){

            llFriendsGoing.setVisibility(View.INVISIBLE);
            llAddFix.setVisibility(View.INVISIBLE);
            llImGoing.setVisibility(View.INVISIBLE);
            llTickets.setVisibility(View.INVISIBLE);

           return;
        }


        // One friend uses the singular string and any other non-zero count the plural, for example
        // 1 then friendgoing and 3 then friendsgoing. With no friends the box is removed.
        int friendSize = friendPlans.size();

        if(friendSize==0){
            llFriendsGoing.setVisibility(View.GONE);
        }else{
            llFriendsGoing.setVisibility(View.VISIBLE);

            if(friendSize==1){
                tvFriendsGoing.setText(friendSize + " " + getResources().getText(R.string.friendgoing));
            }else{
                tvFriendsGoing.setText(friendSize + " " + getResources().getText(R.string.friendsgoing));
            }

        }

        // Exactly one of the add and going boxes is visible after loading, chosen by onMyFixtures.
        if(onMyFixtures){
            llAddFix.setVisibility(View.GONE);
            llImGoing.setVisibility(View.VISIBLE);
        }else{
            llAddFix.setVisibility(View.VISIBLE);
            llImGoing.setVisibility(View.GONE);
        }


        // Only a non-empty ticket address shows the tickets box.
        if(ticketURL.length()>0){

            llTickets.setVisibility(View.VISIBLE);

        }else{

            llTickets.setVisibility(View.GONE);
        }


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Teams are compared by reference, so this relies on the match holding the same Club instances
     * as the team passed in. For example, the home team in a 2-1 home win gets 0, the away team in
     * that match gets 2, and a team on neither side also gets 0.
     */
    private int rCode(Club team,Match match){
        // 0 = won
        // 1 = draw
        // 2 = lost

        if(team==match.homeTeam){
            if(match.homeScore>match.awayScore){
                return 0;
            } else if(match.homeScore<match.awayScore){
                return 2;
            } else {
                return 1;
            }
        } else if(team==match.awayTeam){
            if(match.homeScore>match.awayScore){
                return 2;
            } else if(match.homeScore<match.awayScore){
                return 0;
            }else {
                return 1;
            }
        } else {
            return 0;
        }

    }


    /**
     * Resets all ten form views so that displayDots only needs to make visible the ones it fills.
     */
    private void hideDots(){

        hm1.setVisibility(View.INVISIBLE);
        hm2.setVisibility(View.INVISIBLE);
        hm3.setVisibility(View.INVISIBLE);
        hm4.setVisibility(View.INVISIBLE);
        hm5.setVisibility(View.INVISIBLE);

        am1.setVisibility(View.INVISIBLE);
        am2.setVisibility(View.INVISIBLE);
        am3.setVisibility(View.INVISIBLE);
        am4.setVisibility(View.INVISIBLE);
        am5.setVisibility(View.INVISIBLE);

    }

    /**
     * Turns the rCode value into a drawable id by reflecting on R.drawable with the name from
     * dots. If the lookup throws, the image is left unchanged, though the caller still makes the
     * view visible.
     */
    private void drawDot(ImageView iw,int rc){

        int rdId2 = 0;

        try {
            rdId2 = R.drawable.class.getField(dots.get(rc)).getInt(null);
        } catch (Exception e) {
            rdId2 = -1;// ska aldrig hamna här
        }

        if(rdId2>-1){
            iw.setImageResource(rdId2);

        }

    }

    /**
     * Expects each last5 list to be sorted newest first, as processTeamForm leaves it. Lists
     * longer than five are read only up to index 4, and shorter lists leave the remaining views
     * hidden.
     */
    private void displayDots(){

        Match match = delegate.selectedMatch;

        // Hemma
        //
        int hc=match.homeTeam.last5.size();

        // Index 0, the newest match, goes to hm5. For example, with three home results hm5, hm4
        // and hm3 are shown and hm2 and hm1 stay hidden.
        if(hc>0){
            int rc = rCode(match.homeTeam,match.homeTeam.last5.get(0));
            drawDot(hm5,rc);
            hm5.setVisibility(View.VISIBLE);
        }

        if(hc>1){
            int rc = rCode(match.homeTeam,match.homeTeam.last5.get(1));
            drawDot(hm4,rc);
            hm4.setVisibility(View.VISIBLE);
        }

        if(hc>2){
            int rc = rCode(match.homeTeam,match.homeTeam.last5.get(2));
            drawDot(hm3,rc);
            hm3.setVisibility(View.VISIBLE);
        }

        if(hc>3){
            int rc = rCode(match.homeTeam,match.homeTeam.last5.get(3));
            drawDot(hm2,rc);
            hm2.setVisibility(View.VISIBLE);
        }

        if(hc>4){
            int rc = rCode(match.homeTeam,match.homeTeam.last5.get(4));
            drawDot(hm1,rc);
            hm1.setVisibility(View.VISIBLE);
        }


        // Borta
        //
        int ac=match.awayTeam.last5.size();

        // The away side follows the same pattern, with index 0 in am5.
        if(ac>0){
            int rc = rCode(match.awayTeam,match.awayTeam.last5.get(0));
            drawDot(am5,rc);
            am5.setVisibility(View.VISIBLE);
        }

        if(ac>1){
            int rc = rCode(match.awayTeam,match.awayTeam.last5.get(1));
            drawDot(am4,rc);
            am4.setVisibility(View.VISIBLE);
        }

        if(ac>2){
            int rc = rCode(match.awayTeam,match.awayTeam.last5.get(2));
            drawDot(am3,rc);
            am3.setVisibility(View.VISIBLE);
        }

        if(ac>3){
            int rc = rCode(match.awayTeam,match.awayTeam.last5.get(3));
            drawDot(am2,rc);
            am2.setVisibility(View.VISIBLE);
        }

        if(ac>4){
            int rc = rCode(match.awayTeam,match.awayTeam.last5.get(4));
            drawDot(am1,rc);
            am1.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The nationalteam and women flags come from the home team only. women is 1 only for a
     * national team marked as women, and the server receives the fixture id plus these flags.
     */
    private void getTeamForm(){

        String fixtureDBID =delegate.selectedMatch.fixtureID;
        Club c=delegate.selectedMatch.homeTeam;
        String nat=c.nationalTeam ? "1":"0" ;

        String women;

        if(c.nationalTeam && c.women){
            women="1";
        } else{
            women="0";
        }

        // Positional parameters: user id, session id, fixture id, national flag, women flag.
        // GetTeamFormTask reads them by the same indexes.
        new GetTeamFormTask().execute(delegate.gUserDBID,delegate.gUserSID,fixtureDBID,nat,women);

    }

    /**
     * Bails out when the activity is finishing or destroyed, since the reply arrives after an
     * asynchronous request and the views may be gone.
     */
    private void processTeamForm(String o){

        if(isFinishing() || isDestroyed()){
            return;
        }

        // Any reply containing error, including the task's own failure value, is dropped without
        // marking the teams checked, so a later updateContent tries again.
        if(o.contains("error")){
            return;
        }

        // Both flags are set before parsing, so later updateContent calls reuse the lists rather
        // than fetch again, even when parsing below ends early.
        delegate.selectedMatch.homeTeam.last5checked=true;
        delegate.selectedMatch.awayTeam.last5checked=true;

        matches.clear();

        try {

            JSONObject json = new JSONObject(o);

            // An empty object returns after the flags are set, so the dots stay hidden and no new
            // request is made for this pair.
            if(json.length()==0){
                return;
            }

            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {

                String key = keys.next();
                String val = json.getString(key);

                // Each value's string form must carry one wrapping character at each end, such as
                // brackets, and each comma-separated field one more, such as quotes. Both are
                // removed by substring, and the fields are read by position from 0 to 6.
                val = val.substring(1,val.length()-1);

                String spl[] = val.split(",");

                // Get date
                String date = spl[0];
                date = date.substring(1,date.length()-1);

                // The date field is converted to milliseconds by the application object and
                // becomes the new Match's date, which the later sort uses.
                Long ms = delegate.dbStringAsMS(date);

                Date d=new Date(ms);
                Match match = new Match(d);

                String competition=spl[5];
                competition=competition.substring(1,competition.length()-1);
                // A competition with a vertical bar marks national teams. The text before the
                // first bar, joined with each team string, forms the key into nationalTeams, and
                // the text after it becomes the competition. For example, "W|Friendly" with home
                // team 12 looks up "W12" and leaves "Friendly".
                int komma=competition.indexOf('|');

                String ht=spl[1];
                ht=ht.substring(1,ht.length()-1);

                String at=spl[2];
                at=at.substring(1,at.length()-1);



                // Om national plocka nationella lag
                //
                if(komma>-1){

                    match.competition=competition.substring(komma+1);

                    String sarr[]=competition.split("\\|");
                    String teamKey=sarr[0];
                    teamKey=teamKey+ht;
                    match.homeTeam= delegate.nationalTeams.get(teamKey);

                    teamKey=sarr[0];
                    teamKey=teamKey+at;
                    match.awayTeam= delegate.nationalTeams.get(teamKey);

                }else{
                    // Club teams are looked up, or added when missing, through addClubIfNotExists,
                    // so the same instance is returned for a known club and the reference checks
                    // below can match it.
                    match.homeTeam=delegate.addClubIfNotExists(ht);
                    match.awayTeam=delegate.addClubIfNotExists(at);

                    match.competition=competition;
                }

                // The localized competition name is stored in both info and competition.
                match.info = delegate.localizeComp(match.competition);
                match.competition = match.info;

                // A national-team key that is not found leaves a null team, and the entry is
                // skipped rather than added.
                if(match.homeTeam==null || match.awayTeam==null){
                    continue;
                }

                String hs=spl[3];
                hs=hs.substring(1,hs.length()-1);

                String as=spl[4];
                as=as.substring(1,as.length()-1);

                // Non-numeric scores throw. The outer catch then returns, discarding every entry,
                // including those already parsed, without redrawing the dots.
                match.homeScore=Integer.parseInt(hs);
                match.awayScore=Integer.parseInt(as);

                String loc=spl[6];
                loc=loc.substring(1,loc.length()-1);

                // A location with a vertical bar is passed to addGroundIfNotExists. A plain one is
                // only looked up in delegate.grounds, and an unknown ground skips the entry.
                if(loc.contains("|")){
                    match.ground=delegate.addGroundIfNotExists(loc);
                }else{
                    match.ground=delegate.grounds.get(loc);
                }

                if(match.ground==null){
                    continue;
                }

                matches.add(match);

            }

        } catch (Exception e) {
            return;
        }

        // JSONObject key order is not guaranteed, so the list is sorted newest first before it is
        // split between the two teams.
        Collections.sort(matches, new compareMatchDatoer3());

        Match selectedMatch=delegate.selectedMatch;

        // The lists are cleared only after a successful parse, so a failed parse keeps the
        // previous lists.
        selectedMatch.homeTeam.last5.clear();
        selectedMatch.awayTeam.last5.clear();

        for(Match match:matches){

            // A match counts for a team if that team played on either side. The shared
            // head-to-head meetings land in both lists. Entries keep the sorted order, so each
            // list runs newest first.
            if(match.homeTeam==selectedMatch.homeTeam || match.awayTeam==selectedMatch.homeTeam){
                selectedMatch.homeTeam.last5.add(match);
            }

            if(match.homeTeam==selectedMatch.awayTeam || match.awayTeam==selectedMatch.awayTeam){
                selectedMatch.awayTeam.last5.add(match);
            }
        }


        // Displaya

        displayDots();

    }


    /**
     * Builds the same five parameters as getTeamForm, with the flags taken from the home team, and
     * hands them to GetH2HTask.
     */
    private void getH2H(){

        String fixtureDBID=delegate.selectedMatch.fixtureID;
        Club c=delegate.selectedMatch.homeTeam;
        String nat=c.nationalTeam ? "1":"0" ;

        String women;

        if(c.nationalTeam && c.women){
            women="1";
        } else{
            women="0";
        }

        new GetH2HTask().execute(delegate.gUserDBID,delegate.gUserSID,fixtureDBID,nat,women);

    }


    /**
     * Like processTeamForm, it ignores replies that arrive after the activity is finishing and any
     * reply containing error, so h2hLoaded stays false and a later tap or resume asks again.
     */
    private void processH2H(String o){

        if(isFinishing() || isDestroyed()){
            return;
        }

        if(o.contains("error")){
            return;
        }

        // The match is marked loaded and its list and three counters are reset before parsing, so
        // a reply that fails to parse leaves an empty or partial list with the flag still set.
        delegate.selectedMatch.h2hLoaded=true;

        Match selectedMatch=delegate.selectedMatch;

        selectedMatch.headToHead.clear();
        selectedMatch.h2hH=0;
        selectedMatch.h2hU=0;
        selectedMatch.h2hB=0;

        try {

            JSONObject json = new JSONObject(o);

            // An empty reply shows the head-to-head label followed by the none string, and the
            // counters stay at zero.
            if(json.length()==0){
                String noneString=(String)getResources().getText(R.string.none);
                String h2h=(String)getResources().getText(R.string.headtohead);
                h2h+=":  "+noneString;
                tvH2H.setText(h2h);
                return;
            }

            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {

                String key = keys.next();
                String val = json.getString(key);

                val = val.substring(1,val.length()-1);

                String spl[] = val.split(",");

                // Get date
                String date = spl[0];
                date = date.substring(1,date.length()-1);

                Long ms = delegate.dbStringAsMS(date);

                Date d=new Date(ms);
                Match match = new Match(d);

                String competition=spl[5];
                competition=competition.substring(1,competition.length()-1);
                int komma=competition.indexOf('|');

                String ht=spl[1];
                ht=ht.substring(1,ht.length()-1);

                String at=spl[2];
                at=at.substring(1,at.length()-1);



                // Om national plocka nationella lag

                if(komma>-1){

                    match.competition=competition.substring(komma+1);

                    String sarr[]=competition.split("\\|");
                    String teamKey=sarr[0];
                    teamKey=teamKey+ht;
                    match.homeTeam= delegate.nationalTeams.get(teamKey);

                    teamKey=sarr[0];
                    teamKey=teamKey+at;
                    match.awayTeam= delegate.nationalTeams.get(teamKey);

                }else{

                    // Unlike processTeamForm, club teams are only looked up in delegate.clubs, so
                    // meetings with a club that is not already known are skipped.
                    match.homeTeam=delegate.clubs.get(ht);
                    match.awayTeam=delegate.clubs.get(at);

                    match.competition=competition;
                }

                match.info = delegate.localizeComp(match.competition);
                match.competition = match.info;

                if(match.homeTeam==null || match.awayTeam==null){
                    continue;
                }

                String hs=spl[3];
                hs=hs.substring(1,hs.length()-1);

                String as=spl[4];
                as=as.substring(1,as.length()-1);

                match.homeScore=Integer.parseInt(hs);
                match.awayScore=Integer.parseInt(as);

                String loc=spl[6];
                loc=loc.substring(1,loc.length()-1);

                if(loc.contains("|")){
                    match.ground=delegate.addGroundIfNotExists(loc);
                }else{
                    match.ground=delegate.grounds.get(loc);
                }



                if(match.ground==null){
                    continue;
                }

                // Each meeting with known teams and a known ground is added before it is counted,
                // so the list and the counter totals stay in step.
                delegate.selectedMatch.headToHead.add(match);

                // Counts are kept from the selected match's side. For example, with A at home and
                // B away, a past meeting of B 2-1 A at B's ground adds to h2hB, and 0-0 adds to
                // h2hU.
                if(match.homeScore>match.awayScore){
                    if(match.homeTeam==selectedMatch.homeTeam){
                        selectedMatch.h2hH++;
                    }else{
                        selectedMatch.h2hB++;
                    }
                }else if(match.homeScore<match.awayScore){
                    if(match.homeTeam==selectedMatch.homeTeam){
                        selectedMatch.h2hB++;
                    }else{
                        selectedMatch.h2hH++;
                    }
                } else{
                  selectedMatch.h2hU++;
                }

            }

        } catch (Exception e) {
            return;
        }

        // Sorting newest first here keeps headToHead in the same order as the last5 lists for the
        // screen opened by the head-to-head tap.
        Collections.sort(delegate.selectedMatch.headToHead, new compareMatchDatoer3());

        // The tally reads as h2hH - h2hU - h2hB, the same format updateContent uses when the match
        // is already loaded.
        String h2h=(String)getResources().getText(R.string.headtohead);
        h2h+=":  "+selectedMatch.h2hH+" - "+selectedMatch.h2hU+" - "+selectedMatch.h2hB;
        tvH2H.setText(h2h);

    }



    private void getFixturePlans(){

        // pb is shown for the plans request only; processFixPlans hides it again when any reply
        // arrives while the activity is alive.
        pb.setVisibility(View.VISIBLE);

        new GetFixPlansTask().execute(delegate.gUserDBID,delegate.gUserSID,
                delegate.selectedMatch.fixtureID,delegate.language);
    }

    /**
     * The reply is logged in full before it is checked.
     */
    private void processFixPlans(String resp){

        if(isFinishing() || isDestroyed()){
            return;
        }

        pb.setVisibility(View.INVISIBLE);
        delegate.out2(resp);

        // On an authentication error, a failed request or an empty reply, fixPlansLoaded stays
        // false and previousFixID is not updated. The boxes stay hidden, and the next resume
        // requests the plans again.
        if(resp.equalsIgnoreCase("Server authentication error!") || resp.equalsIgnoreCase("error")){
            return;
        }

        if(resp.length()==0){
            return;
        }

        // The flag and previousFixID are set before splitting, so any non-empty reply other than
        // the two error strings counts as loaded, even if its parts are malformed.
        fixPlansLoaded=true;

        // Recording the fixture id here is what lets onResume skip the request when the user
        // returns to the same fixture.
        previousFixID=delegate.selectedMatch.fixtureID;

        // Response parts: other plans count @@@ friend ids @@@ own plan flag @@@ ticket URL
        String spl[] = resp.split("@@@");

        delegate.out2("spl length = "+spl.length);

        if(spl.length==0){
            return;
        }

        // Each part has its own fallback. A non-numeric count becomes 0, a missing friend list
        // leaves both lists empty, a missing flag means not on my fixtures, and a missing fourth
        // part clears ticketURL.
        try{otherPlans=Integer.parseInt(spl[0]);
        }catch (Exception e){
            otherPlans=0;
        }

        delegate.out2("otherPlans = "+otherPlans );


        // Both friend lists are emptied before parsing, so a reply without a friend part shows no
        // friends rather than those of an earlier fixture.
        friendPlans.clear();
        delegate.fixFriends.clear();

        try{
            // Ids with no matching friend are silently dropped. For example, "5,9,x" with only
            // friend 9 known gives a count of 1.
            String []friends= spl[1].split(",");

            Friend friend;
            for(String f:friends){
               friend = delegate.getFriendByDBID(f);
               if(friend!=null){
                   friendPlans.add(friend);
                   delegate.fixFriends.add(friend);
               }
            }
        }catch (Exception e){}

        delegate.out2("Friends going: "+friendPlans.size());

        // Jag gör det?

        try{
            // Only the value 1 puts the fixture on the user's list. Any other number, or a missing
            // or non-numeric part, leaves it off.
            int amIOn = Integer.parseInt(spl[2]);

            if(amIOn==1){
                onMyFixtures=true;
            }else{
                onMyFixtures=false;
            }

        }catch (Exception e){
            onMyFixtures=false;
        }

        // TicketURL
        try{ticketURL=spl[3];
        }catch (Exception e){
            ticketURL="";
        }

        delegate.out2("OnMyFixtures = "+onMyFixtures);

        // The boxes are redrawn once all fields are set, and nothing else on the screen is
        // touched.
        displayFixBoxes();

    }

    //----------------------------------------------------------------------------------------------
    // Grounds dialog
    //----------------------------------------------------------------------------------------------


    private void showGroundActionsDialog(){

        // The two lists are rebuilt on every open, so the menu reflects the current Wikipedia
        // link, nearby option and subscription. Map, directions and the ground's own name are
        // always present.
        names.clear();
        actions.clear();

        names.add((String)getResources().getText(R.string.map));
        actions.add(MENU_MAP);

        // Wikipedia appears only when delegate.selectedGround has a non-empty link.
        if(delegate.selectedGround.wikipediaURL.length()>0){
            names.add("Wikipedia");
            actions.add(MENU_WIKIPEDIA);
        }


        names.add((String)getResources().getText(R.string.directions));
        actions.add(MENU_DIRECTIONS);

        if(showNearbyOption){
            names.add((String)getResources().getText(R.string.nearbyfixtures));
            actions.add(MENU_NEARBY);
        }

        names.add(delegate.selectedMatch.ground.name);
        actions.add(MENU_GROUNDINFO);

        // Changing the time or ground needs the subscribed or grace status, ignoring case.
        String subStatus=delegate.subscriptionStatus;
        if(subStatus.equalsIgnoreCase("subscribed") || subStatus.equalsIgnoreCase("grace")) {

            names.add((String) getResources().getText(R.string.changetime));
            actions.add(MENU_CHANGETIME);

            names.add((String) getResources().getText(R.string.changeground));
            actions.add(MENU_CHANGEGROUND);
        }

        // For example, with no Wikipedia link, the nearby option off and no subscription, the
        // items are map, directions and the ground name, so tapping index 1 finds MENU_DIRECTIONS
        // in actions.
        CharSequence[] items = names.toArray(new CharSequence[names.size()]);

        AlertDialog.Builder builder;
        // The builder gets theme value 3 in day mode and 2 in night mode.
        if(!darkMode) {
            builder = new AlertDialog.Builder(this,3);
        } else {
            builder = new AlertDialog.Builder(this,2);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                // The tapped index is mapped back through actions, so labels and codes must have
                // been added in pairs in the same order.
                switch(actions.get(item)){

                    case MENU_MAP:
                        showMap();
                        break;

                    case MENU_WIKIPEDIA:
                        showWikipedia();
                        break;

                    case MENU_DIRECTIONS:
                        drivingDirections();
                        break;

                    case MENU_NEARBY:
                        gotoNearbyFixtures();
                        break;

                    case MENU_GROUNDINFO:
                        gotoGround();
                        break;

                    case MENU_CHANGETIME:
                        gotoFixtureChange("cfixdate");
                        break;

                    case MENU_CHANGEGROUND:
                        gotoFixtureChange("cfixground");
                        break;
                }


            }

        });
        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Row adapter over names that inflates pickercell for each row without reusing convertView,
     * showing the label in black at size 18 on backgrounds that alternate between rows.
     */
    private class GroundActionsAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater;

        public GroundActionsAdapter()
        {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return names.size();
        }

        public String getItem(int position)
        {
            return "";
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {

            View rowView = mInflater.inflate(R.layout.pickercell, parent, false);

            TextView tv;
            tv=(TextView)rowView.findViewById(R.id.textlabel);
            tv.setText(names.get(position));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(18);
            tv.setTypeface(Typeface.DEFAULT,0);

            // Odd positions get the light grey background and even ones white, so rows 0, 2 and 4
            // are white.
            if((position % 2) != 0){

                rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }else{
                rowView.setBackgroundColor(Color.WHITE);
            }

            return rowView;

        }

    }

    private void drivingDirections(){

        Ground ground = delegate.selectedGround;
        // Coordinates are sent as latitude,longitude, for example 51.5,-0.12. Without a known
        // location the start address is empty, which leaves the start point to the maps app.
        String destination = ""+ground.latitude+","+ground.longitude;
        String start="";

        if(delegate.gotLocation){
            start+=""+delegate.myLocation.getLatitude()+","+delegate.myLocation.getLongitude();
        }

        // Opens the maps URL with ACTION_VIEW, so the system chooses which app shows the route.
        Intent navigation = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr="+start+"&daddr="+destination));
        startActivity(navigation);

    }

    /**
     * The map screen's mode is set through delegate flags before it starts. All the other map
     * modes are cleared, updatemap is set, and the country is taken from the selected ground.
     */
    private void showMap() {

        delegate.countryMap=false;
        delegate.friendMap=false;

        delegate.selectedCountry=delegate.selectedGround.pCountry;

        delegate.updatemap=true;
        delegate.userMap=false;
        delegate.groundMap=false;

        Intent groundinfo = new Intent(FutureMatchActivity.this, MapViewActivity.class);
        groundinfo.putExtra("groundinfo",1);
        groundinfo.putExtra("isSelf",1);

        startActivity(groundinfo);

    }

    private void showWikipedia(){

        // No extra is passed; the Wikipedia screen is only started here.
        Intent map = new Intent(FutureMatchActivity.this, WikipediaActivity.class);
        startActivity(map);

    }

    private void gotoGround(){

        // The match's ground becomes delegate.selectedGround before the screen opens, which also
        // changes the ground the header and menus read afterwards. A null ground returns without
        // navigating.
        delegate.selectedGround=delegate.selectedMatch.ground;

        if(delegate.selectedGround == null){
            return;
        }

        Intent groundedit = new Intent(FutureMatchActivity.this, GroundLogoActivity.class);
        groundedit.putExtra("OG",1);
        startActivity(groundedit);

    }

    private void gotoFixtureChange(String action){

        // The query part is the user id and fixture id joined by a comma, for example 42,1001 for
        // user 42 and fixture 1001. The action is either cfixdate or cfixground.
        String URL="app.service.example/"+action+"?"+
                delegate.gUserDBID+","+
                delegate.selectedMatch.fixtureID;

        delegate.out2(URL);

        Intent wikipedia = new Intent(FutureMatchActivity.this, WikipediaActivity.class);
        wikipedia.putExtra("CR", URL);

        // userModifiedFixture is set before the change page opens.
        delegate.userModifiedFixture=true;

        startActivity(wikipedia);
    }


    private void gotoNearbyFixtures(){

        // The nearby search is centred on the match's ground, and distances from that point are
        // recalculated before NearbyFixturesActivity2 opens.
        delegate.searchLocationSet=true;

        delegate.searchLocation=new Location("Stadium search");
        Ground g = delegate.selectedMatch.ground;
        delegate.searchLocation.setLatitude(g.latitude);
        delegate.searchLocation.setLongitude(g.longitude);

        delegate.calculateGroundDistancesAtSearchLocation();

        delegate.searchDateChanged=true;

        // Search from the day before the match, but never before today
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(delegate.selectedMatch.date);
        calendar.add(Calendar.DAY_OF_YEAR,-1);
        delegate.searchDate=calendar.getTime();

        // For example, a match on the 12th searched on the 5th starts on the 11th, while a match
        // later today gives yesterday, which is before now and becomes now.
        Date now = new Date();
        if(delegate.searchDate.before(now)){
            delegate.searchDate=now;
        }

        Intent i2 = new Intent(FutureMatchActivity.this,  NearbyFixturesActivity2.class);
        startActivity(i2);

    }

    //--------------------------------------------------------------------------
    // Mina matcher
    //--------------------------------------------------------------------------

    private void updateMyFixtures(){

        // pb is shown while the toggle request runs. processUpdateFixPlans hides it on every reply
        // that arrives while the activity is alive.
        pb.setVisibility(View.VISIBLE);

        // The flag asks for the opposite of the current state: 0 removes the fixture when it is on
        // the list, and 1 adds it.
        String add=onMyFixtures ? "0":"1";

        new UpdateFixPlansTask().execute(delegate.gUserDBID,delegate.gUserSID,
                delegate.selectedMatch.fixtureID,add);
    }


    /**
     * Replies that arrive after the activity is finishing or destroyed are ignored.
     */
    private void processUpdateFixPlans(String resp){


        if(isFinishing() || isDestroyed()){
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // Only a reply equal to ok, ignoring case, counts as success. Anything else, including the
        // task's error value, shows the server error message for two seconds and leaves the state
        // unchanged.
        if(!resp.equalsIgnoreCase("ok"))
        {
            String errMsg = (String) getResources().getText(R.string.servererror);
            showMsgError(errMsg);
            return;
        }


        // On success the local state flips and delegate.myfixCount moves by one in the same
        // direction, for example from 4 to 5 on an add.
        if(onMyFixtures){
            onMyFixtures=false;
            delegate.myfixCount--;
        }else{
            onMyFixtures=true;
            delegate.myfixCount++;
        }

        displayFixBoxes();

    }

    /**
     * Confirming starts updateMyFixtures, which reads onMyFixtures at that moment, so this dialog
     * adds only while the fixture is off the list.
     */
    public void addFixtureDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,3);

        String yn=(String)getResources().getText(R.string.addfix);
        yn="\n"+yn;

        builder.setMessage(yn)
                .setTitle((String) getResources().getText(R.string.myfixtures))
                .setIcon(R.drawable.icon_myfix_small)

                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        updateMyFixtures();
                    }




                })

                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();

        // The message view is looked up after show, when the dialog's content view exists, and
        // then centred, padded and resized.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1, 1, 1, 1);
        messageText.setTextSize(16);


    }



    /**
     * Shares updateMyFixtures with the add dialog. It differs only in its message and icon, and
     * the toggle removes because onMyFixtures is true while the going box is showing.
     */
    public void removeFixtureDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,3);

        String yn=(String)getResources().getText(R.string.removefix);
        yn="\n"+yn;

        builder.setMessage(yn)
                .setTitle((String) getResources().getText(R.string.myfixtures))
                .setIcon(R.drawable.icon_trans_fixtures_100_2)

                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        updateMyFixtures();
                    }




                })

                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();

        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1, 1, 1, 1);
        messageText.setTextSize(16);

    }


    /**
     * Shown to non-subscribers who try to add a fixture. OK opens the subscription screen, and
     * cancel only closes the dialog.
     */
    public void showPremiumDialog() {

        String msg="\n"+(String)getResources().getText(R.string.promsg1);
        msg+="\n\n";

        msg+=(String) getResources().getText(R.string.promsg3);
        msg+="\n\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(this,3);


        builder.setMessage(msg)
                .setTitle("Stadiumhop Premium")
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


        AlertDialog alert = builder.create();
        alert.show();


        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1, 1, 1, 1);
        messageText.setTextSize(16);


    }

    private void gotoPremium() {
        Intent sd = new Intent(this, SubscriptionActivity.class);
        startActivity(sd);
    }


    /**
     * Shows a title-less dialog with the message and closes it after 2000 ms through a Handler.
     * The user can also dismiss it earlier.
     */
    private void showMsg(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,5);

        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The Handler and Runnable are final so the anonymous Runnable can reach the dialog.
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);

    }


    /**
     * The error text goes in the title, not the message, and the dialog closes itself after 2000
     * ms like showMsg.
     */
    private void showMsgError(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,2);

        builder.setTitle(msg)
                .setIcon(R.drawable.alert);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);

    }




    //----------------------------------------------------------------------------------------------
    // Various
    //----------------------------------------------------------------------------------------------

    private class GetTeamFormTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a worker thread and returns the whole reply body as one string, or error on any
         * exception.
         */
        @Override
        protected String doInBackground(String... p) {

            try {

                String urlString="https://app.service.example/last5clubmatchesext";
                URL url = new URL(urlString);

                // LinkedHashMap keeps insertion order, so the form fields are sent in the order
                // they are put. gf asks for JSON.
                Map<String, Object> params = new LinkedHashMap<>();

                params.put("gUserDBID", p[0]);
                params.put("gSID", p[1]);
                params.put("fixtureDBID",p[2]);
                params.put("nationalteam",p[3]);
                params.put("women",p[4]);
                params.put("gf", "json");


                // Nu bygger vi om post command
                StringBuilder postData = new StringBuilder();

                // Builds an application/x-www-form-urlencoded body, with each key and value
                // URL-encoded as UTF-8 and pairs joined by ampersands, for example
                // gUserDBID=42&gSID=...
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length must be the byte count of the encoded UTF-8 body, not its
                // character count.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");


                // Open a connection to your web application
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect timeout is set, to 60 seconds, and reading the reply uses the
                // connection's default.
                conn.setConnectTimeout(60*1000);//60 sek
                conn.setDoOutput(true);

                // Write application data to the opened connection
                conn.getOutputStream().write(postDataBytes);

                // Read the response
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until read returns -1 at end of stream.
                for ( int c = in.read(); c >= 0; c = in.read() )
                    sb.append( (char) c );
                String response = sb.toString();

                return response;


            } catch (Exception e) {
                // The exception is only logged. The error value returned below is what
                // processTeamForm checks for.
                delegate.out2(e.toString());
            }

            return "error";
        }

        /**
         * onPostExecute runs on the main thread, which lets processTeamForm touch views directly.
         */
        @Override
        protected void onPostExecute(String o) {

            processTeamForm(o);

        }
    }


    /**
     * Same POST pattern and parameters as GetTeamFormTask, aimed at the previous-encounters
     * endpoint, and its reply goes to processH2H.
     */
    private class GetH2HTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... p) {

            try {

                String urlString="https://app.service.example/getpreviousencounters";
                URL url = new URL(urlString);

                Map<String, Object> params = new LinkedHashMap<>();

                params.put("gUserDBID", p[0]);
                params.put("gSID", p[1]);
                params.put("fixtureDBID",p[2]);
                params.put("nationalteam",p[3]);
                params.put("women",p[4]);
                params.put("gf", "json");


                // Nu bygger vi om post command
                StringBuilder postData = new StringBuilder();

                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");


                // Open a connection to your web application
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60*1000);//60 sek
                conn.setDoOutput(true);

                // Write application data to the opened connection
                conn.getOutputStream().write(postDataBytes);

                // Read the response
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for ( int c = in.read(); c >= 0; c = in.read() )
                    sb.append( (char) c );
                String response = sb.toString();

                return response;


            } catch (Exception e) {
                delegate.out2(e.toString());
            }

            return "error";
        }

        @Override
        protected void onPostExecute(String o) {

            processH2H(o);

        }
    }


    /**
     * Posts the user, session, fixture id and language. The raw reply goes to processFixPlans,
     * which splits it on @@@.
     */
    private class GetFixPlansTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... p) {

            try {

                String urlString="https://prf.service.example/fixplansandticket";
                URL url = new URL(urlString);

                Map<String, Object> params = new LinkedHashMap<>();

                params.put("gUserDBID", p[0]);
                params.put("gSID", p[1]);
                params.put("fxid", p[2]);
                params.put("lang", p[3]);



                // Nu bygger vi om post command
                StringBuilder postData = new StringBuilder();

                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");


                // Open a connection to your web application
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60*1000);//60 sek
                conn.setDoOutput(true);

                // Write application data to the opened connection
                conn.getOutputStream().write(postDataBytes);

                // Read the response
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for ( int c = in.read(); c >= 0; c = in.read() )
                    sb.append( (char) c );
                String response = sb.toString();

                return response;


            } catch (Exception e) {
                delegate.out2(e.toString());
            }

            // Any exception yields "error", which processFixPlans drops.
            return "error";
        }

        @Override
        protected void onPostExecute(String o) {

            processFixPlans(o);

        }
    }



    /**
     * Posts the user, session, fixture id and the add flag from updateMyFixtures, and passes the
     * raw reply to processUpdateFixPlans, which treats only ok as success.
     */
    private class UpdateFixPlansTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... p) {

            try {

                String urlString="https://app.service.example/updatefixplan";
                URL url = new URL(urlString);

                Map<String, Object> params = new LinkedHashMap<>();

                params.put("gUserDBID", p[0]);
                params.put("gSID", p[1]);
                params.put("fxid", p[2]);
                params.put("add", p[3]);


                // Nu bygger vi om post command
                StringBuilder postData = new StringBuilder();

                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");


                // Open a connection to your web application
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60*1000);//60 sek
                conn.setDoOutput(true);

                // Write application data to the opened connection
                conn.getOutputStream().write(postDataBytes);

                // Read the response
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for ( int c = in.read(); c >= 0; c = in.read() )
                    sb.append( (char) c );
                String response = sb.toString();

                return response;


            } catch (Exception e) {
                delegate.out2(e.toString());
            }

            return "error";
        }

        @Override
        protected void onPostExecute(String o) {

            processUpdateFixPlans(o);

        }
    }


    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size. createBitmap rejects
     * a width or height of zero, so this needs a laid-out view.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }



    /**
     * Orders matches by date, newest first.
     */
    protected class compareMatchDatoer3 implements  Comparator<Match> {

        @Override
        public int compare(Match o1, Match o2) {

            // Negating compareTo reverses the natural order. For example, a match on the 10th
            // against one on the 3rd gives -1, so the 10th sorts first.
            return o1.date.compareTo(o2.date)*-1;

        }
    }

}
