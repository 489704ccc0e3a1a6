/*
 * Shows a detail screen for the ground held in the shared application object's selectedGround. The
 * screen has a stadium photo with a credit bar, the address and capacity, up to eight resident
 * clubs, the user with the most matches there, and the next fixture. onResume rebuilds the screen
 * on every return and starts AsyncTasks that POST form data to backend endpoints. Their
 * onPostExecute handlers store the replies on the Ground object and set flags such as gotCredit,
 * loadedGH1, gotExtraInfo and matchCheckDone, so later resumes reuse the data instead of asking
 * again. Buttons and menu items open other activities after writing the values those activities
 * read onto the application object: selected match, club, search list, date window and map flags.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GroundLogoActivity extends AppCompatActivity {

    /**
     * Application-wide state shared with the other screens: the selected ground, friend and match,
     * the session ids sent with every request, and the favourites list. Most methods here read or
     * write it, so it must be set before anything else runs.
     */
    private GroundhopperApplication delegate;
    private ProgressBar pb;
    private RelativeLayout groundHeader, gh1Container, matchInfo, gh1NoContainer;
    private TextView addressLabel, capacityLabel, creditLabel, nextMatchLabel, htName, atName, tvComp, tvDate, tvGround, bindestrek;
    private LinearLayout llAddrCap;
    private Button fixButton, resButton;
    private ArrayList<ListCell> cells;
    private ImageView favButton;
    private ImageView gPhotoView, headerLogo;
    private ImageView atLogo, htLogo, fxBackgroundImage;
    private ImageView creditLink;
    /**
     * True when the screen shows the user's own view of the ground. onResume sets it false
     * whenever the launching Intent carries an "OG" extra other than 1, which switches the visit
     * labels and menu to the selected friend.
     */
    private Boolean ownGround, gotImageFromServer = false;
    private RelativeLayout creditView;
    /**
     * gotoCreditLink opens a link only while linkToCredit is true, and onResume and writeCredit
     * both set it to false. darkMode is refreshed in onResume and picks the holo theme of the
     * actions dialog.
     */
    private Boolean linkToCredit, darkMode=false;
    private LinearLayout favContainer, dot3Button;
    private TextView favLabel;
    /**
     * Computed once in onCreate. displayMatchInfo compares the fixture's dateAsDBString form with
     * sToday and sTomorrow to print a relative label instead of a full date.
     */
    private Date today, tomorrow;
    private String sToday, sTomorrow;
    private ListView clbTable;
    private GroundActionsAdapter gaAdapter;
    private ClubInfoAdapter ciAdapter;
    /**
     * Written by createCells and showGroundActionsDialog as the own or friend visit count.
     * onResume reads it right after createCells to choose the header stripe colour.
     */
    private int numberOfVisits;
    /**
     * Action codes kept in the actions list, parallel to the labels in names. The dialog's click
     * handler switches on the code found at the tapped index, so labels and codes must be added in
     * pairs.
     */
    private final static int MENU_ADDMATCH = 0;
    private final static int MENU_MYMATCHES = 1;
    private final static int MENU_FRIENDMATCHES = 2;
    private final static int MENU_FIXTURES = 3;
    private final static int MENU_MAP = 4;
    private final static int MENU_WIKIPEDIA = 5;
    private final static int MENU_DIRECTIONS = 6;
    /**
     * names.get(i) is the label shown at dialog row i and actions.get(i) the code run for it. Both
     * lists are cleared together before they are rebuilt.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> actions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. Android rejects window feature requests made after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.groundimglogo4);

        delegate = (GroundhopperApplication)getApplicationContext();

        // After a process restart the application object can exist without being initiated. In
        // that case the app's launch Intent is started with CLEAR_TOP and this screen finishes,
        // returning before any view code reads the missing state.
        if (delegate == null || !delegate.initiated ){
            Context context = getBaseContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        ownGround = true;
        pb = (ProgressBar)findViewById(R.id.pbar);

        groundHeader = findViewById(R.id.groundheader);
        gPhotoView = findViewById(R.id.gphoto);
        gh1Container = findViewById(R.id.gh1container);
        gh1NoContainer = findViewById(R.id.gh1nocontainer);
        gh1NoContainer.setBackgroundColor(Color.TRANSPARENT);

        // Photo height follows a 1020:768 ratio of screen width. The int multiply and divide
        // truncate before Math.round sees the value, so a width of 1080 gives 829440 / 1020 = 813
        // px.
        gPhotoView.getLayoutParams().width = delegate.screenWidth;
        gPhotoView.getLayoutParams().height = Math.round(delegate.screenWidth * 768 / 1020);
        gPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addressLabel = findViewById(R.id.addresslabel);
        capacityLabel = findViewById(R.id.capacitylabel);
        creditView = findViewById(R.id.creditView);
        creditLabel = findViewById(R.id.creditlabel);

        creditLink = findViewById(R.id.creditarrow);
        fixButton = findViewById(R.id.fixturesbutton);
        resButton = findViewById(R.id.resultsbutton);

        matchInfo = findViewById(R.id.matchinfo);
        htLogo = findViewById(R.id.clublogoht);
        atLogo = findViewById(R.id.clublogoat);
        htName = findViewById(R.id.tvHometeam);
        atName = findViewById(R.id.tvAwayteam);
        tvComp = findViewById(R.id.tvComp);
        tvDate = findViewById(R.id.tvDate);
        tvGround = findViewById(R.id.tvGround);
        bindestrek = findViewById(R.id.ClubBindestrek);
        nextMatchLabel = findViewById(R.id.tvnextmatch);
        fxBackgroundImage = findViewById(R.id.fixbgimg);

        // Calendar.add rolls larger fields, so adding one day to the last day of a month or year
        // moves to the first day of the next. Both dates are turned into the same string form used
        // for fixtures so they can be compared as text.
        today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow = calendar.getTime();
        sToday = delegate.dateAsDBString(today);
        sTomorrow = delegate.dateAsDBString(tomorrow);

        // Put listeners
        creditView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoCreditLink();
            }
        });

        dot3Button = findViewById(R.id.dot3button);
        dot3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showGroundActionsDialog();
            }
        });

        favButton = findViewById(R.id.favbutton);
        favLabel = findViewById(R.id.favLabel);
        String favString = (String) getResources().getText(R.string.grounds);
        favLabel.setText(favString);
        llAddrCap = findViewById(R.id.addrcap);

        favContainer = findViewById(R.id.favContainer);
        favContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                favGround();
            }
        });

        cells = new ArrayList<ListCell>();
        names = new ArrayList<String>();
        actions = new ArrayList<Integer>();
        gaAdapter = new GroundActionsAdapter();

        // Tapping the fixture card makes the fixture's ground the selected ground and the fixture
        // the selected match for FutureMatchActivity. When the user comes back, onResume renders
        // whatever selectedGround then holds.
        matchInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Match m = delegate.selectedGround.nextFixture;
                delegate.selectedGround = m.ground;
                delegate.selectedMatch = m;
                Intent intent = new Intent(GroundLogoActivity.this, FutureMatchActivity.class);
                intent.putExtra("shownearby",true);
                intent.putExtra("followclublink", false);
                startActivity(intent);
            }
        });

        headerLogo = findViewById(R.id.ghlogo);
        // CLEAR_TOP with SINGLE_TOP returns to an existing UserDrawerActivity and drops the
        // activities above it instead of stacking a new one. finish also closes this screen.
        headerLogo.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              Intent intent = new Intent(GroundLogoActivity.this, UserDrawerActivity.class);
                                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                              startActivity(intent);
                                              finish();
                                          }
                                      });

        // Starts the add-match flow, which either offers the server's match list or goes straight
        // to manual entry. The choice is made in searchOrManual.
        resButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchOrManual();
            }
        });

        fixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // searchList is set to the ground id before the subscription check, so it changes
                // even when only the premium dialog is shown. Fixtures need a status of
                // "subscribed" or "grace", compared ignoring case.
                delegate.searchList = delegate.selectedGround.dbID;
                String status = delegate.subscriptionStatus;
                if (!status.equalsIgnoreCase("subscribed") && !status.equalsIgnoreCase("grace")) {
                    showPremiumDialog();
                    return;
                }
                // Check if restricted country (Russia)
                if (delegate.censorCountry && delegate.selectedGround.pCountry.dbID.equalsIgnoreCase("880025")) {
                    Intent intent = new Intent(GroundLogoActivity.this, WikipediaActivity.class);
                    intent.putExtra("CR", "https://backend.example/crussia");
                    GroundLogoActivity.this.startActivity(intent);
                    return;
                }

                // The fixture search window runs from now to 180 days ahead. Both ends are also
                // copied into previousFromDate and previousToDate on the application object.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                delegate.fromFixDate = calendar.getTime();
                delegate.previousFromDate = delegate.fromFixDate;
                calendar.add(Calendar.DAY_OF_YEAR, 180);
                delegate.toFixDate = calendar.getTime();
                delegate.previousToDate = delegate.toFixDate;

                Intent fIntent = new Intent(GroundLogoActivity.this, FixturesActivity.class);
                startActivity(fIntent);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        // Each configuration change that reaches this callback asks for portrait orientation
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {

        // Runs before super.onResume so the chosen language is in the resources before the screen
        // is redrawn. It compares with the locale's toString form, so a chosen "en" against a
        // device "en_GB" counts as different and triggers the update.
        if (delegate != null) {
            Locale tl = getResources().getConfiguration().locale;
            String deviceLanguage = tl.toString();
            if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(deviceLanguage)) {
                delegate.updateResources(delegate.language);
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = new Locale(delegate.language);
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

        super.onResume();

        darkMode = false;
        // Night mode is read from the masked uiMode bits. The field is read later by
        // showGroundActionsDialog.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) darkMode = true;

        pb.setVisibility(View.INVISIBLE);
        // Same guard as onCreate, but it falls back to UserDrawerActivity. It must run before the
        // selectedGround lookups below.
        if (delegate == null || !delegate.initiated) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Local that shadows the field. It is used only to choose the system bar icon style,
        // passing true in light mode.
        boolean darkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkMode, this);

        ownGround = true;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt returns 0 when "OG" is absent, so extras without the key also select the
            // friend view. Only the value 1 keeps the own view.
            ownGround = (b.getInt("OG") == 1) ? true : false;
        }

        // The credit bar and fixture card stay hidden until their data arrives or is read from
        // cache by the calls below.
        creditView.setVisibility(View.INVISIBLE);
        matchInfo.setVisibility(View.INVISIBLE);

        Ground g = delegate.selectedGround;

        // The photo URL is built from the ground id. Glide shows the stadion drawable when the
        // load fails or the model is null.
        String qs = "https://stadium-photos.example/" + delegate.selectedGround.dbID + ".jpg";
        RequestBuilder rb = Glide.with(getApplicationContext()).load(qs).fallback(R.drawable.stadion).error(R.drawable.stadion);

        rb.into(gPhotoView);

        // The photo is raised first and the header second, so the header ends up drawn above the
        // photo.
        gPhotoView.bringToFront();
        groundHeader.bringToFront();
        TextView tvGroundHeader = findViewById(R.id.groundheadername);

        // Text size in sp by name length: over 40 gives 12, 31 to 40 gives 14, 26 to 30 gives 16,
        // 21 to 25 gives 18. Names of 20 characters or fewer keep the view's current size. A
        // 33-character name falls into the second branch and gets 14.
        if (g.name.length() > 40) {
            float fontSize = 12;
            tvGroundHeader.setTextSize(fontSize);
        } else if (g.name.length() > 30) {
            float fontSize = 14;
            tvGroundHeader.setTextSize(fontSize);
        } else if (g.name.length() > 25) {
            float fontSize = 16;
            tvGroundHeader.setTextSize(fontSize);
        } else if (g.name.length() > 20) {
            float fontSize = 18;
            tvGroundHeader.setTextSize(fontSize);
        }
        tvGroundHeader.setText(g.name);

        // The address and capacity block is the screen width minus 70dp. At 1080 px and density
        // 3.0 that is 1080 - 210 = 870 px.
        int newWidth = delegate.screenWidth - diptopix((float)70.0);
        llAddrCap.getLayoutParams().width = newWidth;

        // The star is tinted the surface text colour, then blue when the ground is in favGrounds.
        // Membership depends on how Ground defines equality.
        Drawable starDrawable = getResources().getDrawable(R.drawable.star_24px);
        if (starDrawable != null) {
            starDrawable.setTint(ContextCompat.getColor(this, R.color.colorOnSurface));
            if (delegate.favGrounds.contains(delegate.selectedGround)) {
                starDrawable.setTint(ContextCompat.getColor(this, R.color.bluecolor));
            }

            favButton.setImageDrawable(starDrawable);
        }

        // createCells must run before the stripe choice below, because it is what refreshes
        // numberOfVisits for the current ground and view.
        getPhotoCredit();
        createCells();

        // A visited ground gets the blue stripe with white text, an unvisited one the light gray
        // stripe with dark text. Both use alpha 220 of 255, so the photo shows through slightly.
        if (numberOfVisits > 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.toppstripe_blue_strek);
            drawable.setAlpha(220);
            groundHeader.setBackground(drawable);
            tvGroundHeader.setTextColor(Color.parseColor("#ffffff"));
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.toppstripe_lightgray_strek);
            drawable.setAlpha(220);
            groundHeader.setBackground(drawable);
            tvGroundHeader.setTextColor(Color.parseColor("#262525"));
        }

        linkToCredit = false;

        addressLabel.setText(g.address);
        String s = (String) getResources().getText(R.string.capacity);
        capacityLabel.setText(s + " " + g.capacity);

        // Draws whatever clubs are already attached to the ground. getExtraInfo redraws the list
        // after a server reply or, when cached, at once.
        displayClubs();

        names.clear();
        actions.clear();

        // displayGH1 and getExtraInfo may start requests. displayMatchInfo then shows a cached
        // nextFixture or hides the card.
        displayGH1();
        getExtraInfo();

        displayMatchInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the menu from scratch on each open, so it reflects the current ownGround, visit
     * count and Wikipedia URL.
     */
    private void showGroundActionsDialog() {

        names.clear();
        actions.clear();

        // In the own view, "my visits" is offered only when the visit count is above zero. In the
        // friend view, the friend's visits entry is added regardless of the count.
        if (ownGround) {
            numberOfVisits = delegate.selectedGround.visited;
            if (numberOfVisits > 0) {
                names.add((String) getResources().getText(R.string.myvisits));
                actions.add(MENU_MYMATCHES);
            }
        } else {
            numberOfVisits = delegate.selectedFriend.timesVisited(delegate.selectedGround);
            String friendName = delegate.selectedFriend.firstName;
            String m1 = (String) getResources().getText(R.string.friendvisits1);
            String m2 = (String) getResources().getText(R.string.friendvisits2);
            // If friendvisits1 is empty, an English-style possessive is built: a name ending in
            // 's' gets a bare apostrophe ("James' " + m2), others get "'s". For language "nb" the
            // label is replaced by name + " sine " + m2. friendName must not be empty here.
            String ms = m1 + " " + friendName + " " + m2;
            if (m1.length() == 0) {
                char lastChar = friendName.charAt(friendName.length() - 1);
                if (lastChar == 's') ms = friendName + "' " + m2;
                else ms = friendName + "'s " + m2;
            }
            if (delegate.language.equalsIgnoreCase("nb")) ms = friendName + " sine " + m2;
            names.add(ms);
            actions.add(MENU_FRIENDMATCHES);
        }

        names.add((String) getResources().getText(R.string.map));
        actions.add(MENU_MAP);
        // The Wikipedia row is added only for a non-empty wikipediaURL, so later codes shift
        // position. That is why the handler looks codes up through actions instead of using fixed
        // indexes.
        if (delegate.selectedGround.wikipediaURL.length() > 0) {
            names.add("Wikipedia");
            actions.add(MENU_WIKIPEDIA);
        }
        names.add((String) getResources().getText(R.string.directions));
        actions.add(MENU_DIRECTIONS);

        final CharSequence[] items = names.toArray(new CharSequence[names.size()]);

        AlertDialog.Builder builder;
        // Chooses a light or dark holo theme from the darkMode field set in onResume.
        if (!darkMode) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                // Maps the tapped row index back to its action code through the parallel list.
                switch (actions.get(i))
                {
                    case MENU_ADDMATCH: searchOrManual();
                        break;
                    case MENU_MYMATCHES:
                        intent = new Intent(GroundLogoActivity.this, MatchListActivity.class);
                        intent.putExtra("OM",1);
                        startActivity(intent);
                        break;
                    case MENU_FRIENDMATCHES:
                        intent = new Intent(GroundLogoActivity.this, MatchListActivity.class);
                        intent.putExtra("OM",0);
                        intent.putExtra("FM",1);
                        startActivity(intent);
                        break;
                    // Same steps as the fixtures button in onCreate. The return statements leave
                    // onClick without starting FixturesActivity.
                    case MENU_FIXTURES:
                        delegate.searchList = delegate.selectedGround.dbID;
                        String status = delegate.subscriptionStatus;
                        if (!status.equalsIgnoreCase("subscribed") && !status.equalsIgnoreCase("grace")) {
                            showPremiumDialog();
                            return;
                        }
                        // Check if restricted country (Russia)
                        if (delegate.censorCountry && delegate.selectedGround.pCountry.dbID.equalsIgnoreCase("880025")) {
                            intent = new Intent(GroundLogoActivity.this, WikipediaActivity.class);
                            intent.putExtra("CR", "https://backend.example/crussia");
                            GroundLogoActivity.this.startActivity(intent);
                            return;
                        }

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        delegate.fromFixDate = calendar.getTime();
                        delegate.previousFromDate = delegate.fromFixDate;
                        calendar.add(Calendar.DAY_OF_YEAR, 180);
                        delegate.toFixDate = calendar.getTime();
                        delegate.previousToDate = delegate.toFixDate;

                        intent = new Intent(GroundLogoActivity.this, FixturesActivity.class);
                        startActivity(intent);
                        break;
                    case MENU_MAP:
                        showMap();
                        break;
                    case MENU_WIKIPEDIA:
                        showWikipedia();
                        break;
                    case MENU_DIRECTIONS:
                        drivingDirections();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The message is built from two string resources with blank lines around them. OK leads to the
     * subscription screen and Cancel just closes the dialog.
     */
    private void showPremiumDialog() {

        String appName = "Matchday Premium";
        String msg = "\n";
        msg = msg + (String) getResources().getText(R.string.promsg1);
        msg = msg + "\n\n";
        msg = msg + (String) getResources().getText(R.string.promsg3);
        msg = msg + "\n\n";

        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT );
        b.setMessage(msg)
                .setTitle(appName)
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
        AlertDialog pd = b.create();
        pd.show();
        // Styled after show(), because the dialog's message view is installed when it is shown.
        // Styling it before that point would look up a view that is not there yet.
        TextView messageText = (TextView)pd.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1,1,1,1);
        messageText.setTextSize(16);
    }
    private void gotoPremium() {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a maps URL. saddr is the last known location when gotLocation is true and is left
     * empty otherwise. daddr is "latitude,longitude" of the ground.
     */
    private void drivingDirections() {

        Ground g = delegate.selectedGround;
        String slatlong = g.latitude + "," + g.longitude;

        String url = "http://maps.google.com/maps?saddr=" + (delegate.gotLocation ? delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude() : "");
        url = url + "&daddr=" + slatlong;
        Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(ii);
    }
    /**
     * MapViewActivity reads these flags from the application object: a ground map for the ground's
     * country, flagged as a friend map when ownGround is false, with updatemap set so the map
     * reloads.
     */
    private void showMap() {

        // Set the map parameters
        delegate.countryMap = false;
        if (ownGround) delegate.friendMap = false;
        else delegate.friendMap = true;
        delegate.selectedCountry = delegate.selectedGround.pCountry;
        delegate.updatemap = true;
        delegate.userMap = false;
        delegate.groundMap = false;

        Intent intent = new Intent(this, MapViewActivity.class);
        intent.putExtra("groundinfo", 1);
        intent.putExtra("isSelf", 1);
        startActivity(intent);
    }

    /**
     * Starts without extras, unlike the credit link path, which passes a URL in "CR".
     */
    private void showWikipedia() {

        Intent intent = new Intent(this, WikipediaActivity.class);
        startActivity(intent);
    }




    /**
     * Rebuilds cells for the current view and updates numberOfVisits as a side effect. Own view:
     * "add match", then "my visits" if visited above zero. Friend view: the friend visit label
     * built as in showGroundActionsDialog. A fixtures cell is appended last in both views.
     */
    private void createCells()
    {
        cells.clear();
        if (ownGround) {

            ListCell ad = new ListCell();
            String s = (String) getResources().getText(R.string.addmatch);
            ad.mainText = s;
            cells.add(ad);

            numberOfVisits = delegate.selectedGround.visited;
            if (numberOfVisits > 0) {
                ListCell mc = new ListCell();
                s = (String) getResources().getText(R.string.myvisits);
                mc.mainText = s;
                cells.add(mc);
            }
        }
        else {

            ListCell ad = new ListCell();
            numberOfVisits = delegate.selectedFriend.timesVisited(delegate.selectedGround);
            String friendName = delegate.selectedFriend.firstName;
            String m1 = (String) getResources().getText(R.string.friendvisits1);
            String m2 = (String) getResources().getText(R.string.friendvisits2);

            String ms = m1 + " " + friendName + " " + m2;

            if (m1.length() == 0) {
                char lastChar = friendName.charAt(friendName.length() - 1);
                if (lastChar == 's') ms = friendName + "' " + m2;
                else ms = friendName + "'s " + m2;
            }
            if (delegate.language.equalsIgnoreCase("nb")) ms = friendName + " sine " + m2;
            ad.mainText = ms;
            cells.add(ad);
        }

        ListCell fc = new ListCell();
        String s = (String) getResources().getText(R.string.fixtures);
        fc.mainText = s;
        cells.add(fc);
    }

    /**
     * Three states. Loaded with no top user shows the "none" container. Not loaded yet hides both
     * containers and fetches. Loaded with a user fills the top-user card and makes it open
     * showUser.
     */
    private void displayGH1()
    {

        if (delegate.selectedGround.loadedGH1 && delegate.selectedGround.gh1 == null)
        {
            gh1NoContainer.setVisibility(View.VISIBLE);
            gh1Container.setVisibility(View.GONE);
            return;
        }
        if (!delegate.selectedGround.loadedGH1) {
            gh1NoContainer.setVisibility(View.INVISIBLE);
            gh1Container.setVisibility(View.INVISIBLE);
            checkGH1();
        }
        else {
            gh1Container.setVisibility(View.VISIBLE);
            gh1NoContainer.setVisibility(View.GONE);
            gh1Container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showUser();
                }
            });

            User user = delegate.selectedGround.gh1;
            TextView txtGH1Header = findViewById(R.id.gh1header);
            txtGH1Header.setText(getResources().getText(R.string.mostmatches));

            TextView txtView = findViewById(R.id.gh1username);
            txtView.setText(delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName));
            txtView = findViewById(R.id.gh1uservisits);
            String visits = " visits";
            // More than one match prints "N " + the plural text, for example 3 gives "3 " +
            // gh1visits. One match or fewer uses the singular text without a number.
            if (user.matches > 1) visits = user.matches + " " + (String) getResources().getText(R.string.gh1visits);
            else visits = (String) getResources().getText(R.string.gh1visit);
            txtView.setText(visits);

            txtView = findViewById(R.id.gh1othervisits);
            // Counts this user's grounds other than this one. total 1 gives 0 and the "no others"
            // text, total 2 the "one other" text, total 5 gives "4 " + otherghs.
            int nrg = user.total - 1;
            if (nrg == 0) visits = (String) getResources().getText(R.string.nootherghs);
            else if (nrg == 1) visits = (String) getResources().getText(R.string.oneothergh);
            else visits = nrg + " " + (String) getResources().getText(R.string.otherghs);
            txtView.setText(visits);

            ImageView iv = findViewById(R.id.gh1image);
            // The picture is loaded only when the server flagged one, with a default image as
            // placeholder. Clipping follows the view's background outline.
            if (user.hasProfilePicture) {
                iv.setVisibility(View.VISIBLE);
                String str = "https://profile-pics.example/" + user.DBID + ".png";
                RequestBuilder rb = Glide.with(getApplicationContext()).load(str).placeholder(R.drawable.frienddefault250);
                rb.into(iv);
                iv.setClipToOutline(true);
            }
        }
    }

    private void gotoCreditLink()
    {
        if (!linkToCredit) return;

        Intent intent = new Intent(this, WikipediaActivity.class);
        // Drops the first two characters, the "--" marker that writeCredit also strips for
        // display, and passes the rest as the "CR" extra.
        String link = delegate.selectedGround.credit.substring(2); // Remove --
        intent.putExtra("CR", link);
        startActivity(intent);
    }

    private void checkGH1()
    {
        // Shows the progress bar. The three execute arguments must stay in the order
        // doInBackground reads them: user id, session id, ground id.
        pb.setVisibility(View.VISIBLE);
        (new CheckGH1Task()).execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
    }
    /**
     * POSTs user, session, ground and format fields, then reads the whole reply as text. Any
     * exception in connecting, writing or reading returns "error" instead.
     */
    private class CheckGH1Task extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String urls = "";
            StringBuilder builder = new StringBuilder();
            String output = "error";

            try {
                URL url = new URL("https://backend.example/gh1");

                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("groundID", params[2]);
                params2.put("gf", "json");

                StringBuilder postData = new StringBuilder();

                // LinkedHashMap keeps insertion order, so the body comes out as
                // gUserDBID=…&gSID=…&groundID=…&gf=json, with each key and value URL-encoded in
                // UTF-8.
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
                // The length is taken from the UTF-8 bytes, not the characters, so names with
                // non-ASCII letters still get a correct Content-Length.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                // Reads one character at a time until read returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0; ) builder.append((char) c);

                urls = builder.toString();

                return urls;
            } catch (Exception e) {
                return output;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            processGH1Check(result);
        }
    }
    /**
     * Runs on the main thread once the request finishes, possibly after the screen has closed,
     * hence the lifecycle check before any view is touched.
     */
    private void processGH1Check(String result) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);
        delegate.out2(result);
        // On an authentication error loadedGH1 stays false, so the next resume asks again.
        if (result.equalsIgnoreCase("Server authentication error!")) return;

        Ground g = delegate.selectedGround;
        // An empty reply or an empty JSON object means there is no top user. The ground is marked
        // loaded so displayGH1 shows the "none" container.
        if (result.length() == 0)
        {
            g.gh1 = null;
            g.loadedGH1 = true;
            displayGH1();
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(result);

            if (json.length() == 0) {
                g.gh1 = null;
                g.loadedGH1 = true;
                displayGH1();
                return;
            }

            // The task's "error" text is not valid JSON, so new JSONObject throws, the catch logs
            // it and loadedGH1 stays false, which retries on the next resume. "Null" in any case
            // is turned into an empty name.
            String userId = json.getString("dbid");
            g.gh1 = new User(userId);
            g.gh1.firstName = json.getString("fn");
            if (g.gh1.firstName.equalsIgnoreCase("Null")) g.gh1.firstName = "";
            g.gh1.lastName = json.getString("ln");
            if (g.gh1.lastName.equalsIgnoreCase("Null")) g.gh1.lastName = "";

            g.gh1.uid = json.getString("uid");
            String c = json.getString("c");
            // c, ct and pp arrive as strings and are parsed to ints. A non-numeric value throws
            // into the catch, leaving gh1 partly filled but loadedGH1 false. pp equal to 1 means
            // the user has a profile picture.
            g.gh1.matches = Integer.parseInt(c);
            String ct = json.getString("ct");
            g.gh1.total = Integer.parseInt(ct);
            String pp = json.getString("pp");
            int ppi = Integer.parseInt(pp);
            g.gh1.hasProfilePicture = (ppi == 1);

            g.loadedGH1 = true;
        }
        catch (Exception ex)
        {
            delegate.out2(ex.toString());
            return;
        }

        displayGH1();
    }

    private void writeCredit()
    {
        String photoCredit = delegate.selectedGround.credit;
        // Hides the credit bar for an empty credit or one containing "error".
        if (photoCredit.length() == 0 || photoCredit.contains("error")) {
            creditView.setVisibility(View.INVISIBLE);
            linkToCredit = false;
            return;
        }

        creditView.setVisibility(View.VISIBLE);
        // A credit that starts with "--" is shown without the marker. For example "--X" becomes
        // "<photo label>: X".
        String credit = photoCredit.substring(0, 2);
        if (credit.equalsIgnoreCase("--")) {
            photoCredit = photoCredit.substring(2);
        }
        creditView.setBackgroundResource(R.drawable.blackcreditgradient);
        // The arrow stays hidden and the link stays off, so tapping the credit bar opens nothing
        // here.
        creditLink.setVisibility(View.INVISIBLE);
        linkToCredit = false;

        credit = (String) getResources().getText(R.string.photo) + ": " + photoCredit;
        creditLabel.setText(credit);

        // Keeps the credit bar above the photo, which onResume raised earlier.
        creditView.bringToFront();
    }
    private void getPhotoCredit()
    {
        // A cached credit is redrawn without a request. gotCredit is set only by processCredit.
        if (delegate.selectedGround.gotCredit) {
            writeCredit();
            return;
        }
        (new GetCreditTask()).execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
    }
    /**
     * Same POST pattern as CheckGH1Task against the image attribution endpoint. It returns "error"
     * on any exception.
     */
    private class GetCreditTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String urls = "";
            StringBuilder builder = new StringBuilder();
            String output = "error";

            try
            {
                URL url = new URL("https://backend.example/imgattr");

                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("groundID", params[2]);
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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                for (int c; (c = in.read()) >= 0; ) builder.append((char) c);

                urls = builder.toString();

                return urls;
            }
            catch (Exception e) {
                return output;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            processCredit(result);
        }
    }
    private void processCredit(String result) {

        // Results can arrive after the activity has closed. Touching its views then would act on a
        // finished screen.
        if (isFinishing() || isDestroyed()) return;
        // An authentication error or a failed request leaves gotCredit false, so the next
        // onResume asks the server again.
        if (result.equalsIgnoreCase("Server authentication error!") || result.equals("error")) {
            delegate.selectedGround.gotCredit = false;
            return;
        }

        if (delegate.selectedGround == null) return;
        // Any other reply is cached and marked fetched, and it is not re-requested while gotCredit
        // stays true.
        delegate.selectedGround.credit = result;
        delegate.selectedGround.gotCredit = true;

        writeCredit();
    }

    /**
     * Opens the ground's top-users screen from the top-user card. selectedFriend changes only when
     * that user is a friend, so otherwise the previous friend stays selected.
     */
    private void showUser()
    {
        User user = delegate.selectedGround.gh1;
        if (user == null) return;

        delegate.selectedUserID = user.DBID;
        Friend friend = delegate.userIsFriend(user.DBID);
        if (friend != null) delegate.selectedFriend = friend;

        Intent intent = new Intent(this, GroundTop10Activity.class);
        startActivity(intent);
    }



    /**
     * Adapter that renders the names list as text rows and inflates a fresh row on every call. Odd
     * positions get #f5f5f5 and even ones white, for striping.
     */
    private class GroundActionsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public GroundActionsAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            int count = 0;
            // Returns 0 while names is null.
            if (names == null) return count;
            count = names.size();
            return count;
        }

        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v = mInflater.inflate(R.layout.pickercell, parent, false);

            TextView tv = (TextView)v.findViewById(R.id.textlabel);
            tv.setText(names.get(position));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(18);
            tv.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            tv.setBackgroundColor(Color.TRANSPARENT);
            if (position % 2 != 0) v.setBackgroundColor(Color.parseColor("#f5f5f5"));
            else v.setBackgroundColor(Color.WHITE);

            return v;
        }
    }

    /**
     * hasMatches leads to the list-or-manual choice. A finished check with no matches goes
     * straight to manual entry. An unfinished or failed check asks the server. After a failed
     * first check matchCheckDone is still false, so the next tap queries again.
     */
    private void searchOrManual(){

        if (delegate.selectedGround.hasMatches) showOptions();
        else if (delegate.selectedGround.matchCheckDone && !delegate.selectedGround.hasMatches) addVisit();
        else if (!delegate.selectedGround.matchCheckDone || delegate.selectedGround.matchCheckFailed) checkForMatchData();
    }

    /**
     * Yes opens the year picker to choose from known matches. The negative button closes the
     * dialog and starts manual entry.
     */
    private void showOptions() {

        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT );
        b.setMessage((String) getResources().getText(R.string.selectfromlist))
                .setTitle((String) getResources().getText(R.string.addmatch))
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        searchMatches();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.entermanually), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        addVisit();
                    }
                });
        AlertDialog pd = b.create();
        pd.show();
    }
    private void checkForMatchData()
    {
        // Shows the progress bar, which processMatchCheck hides. Arguments are read as user id,
        // session id, ground id.
        pb.setVisibility(View.VISIBLE);
        (new CheckMatchTask()).execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
    }

    /**
     * Same POST pattern as the other tasks but without the "gf" field. It returns "error" on any
     * exception.
     */
    private class CheckMatchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String urls = "";
            StringBuilder builder = new StringBuilder();
            String output = "error";

            try
            {
                URL url = new URL("https://backend.example/checkmatches");

                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("groundID", params[2]);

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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                for (int c; (c = in.read()) >= 0;) builder.append((char) c);
                urls = builder.toString();
                return urls;
            }
            catch (Exception e) {
                return output;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            processMatchCheck(result);
        }
    }
    private void processMatchCheck(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);
        // A one-character reply, or the task's "error" result, marks the check as failed, not
        // done. The next tap on add-match then queries the server again through searchOrManual.
        if (response.length() == 1 || response.equals("error"))
        {
            String msg = (String) getResources().getText(R.string.servererror);
            showMsgError(msg);
            delegate.selectedGround.matchCheckFailed = true;
            return;
        }
        // Any reply that is not a failure marks the check done and clears an earlier failure
        // before branching.
        delegate.selectedGround.matchCheckDone = true;
        delegate.selectedGround.matchCheckFailed = false;
        // An empty reply means the server has no matches here, so manual entry opens directly. Any
        // longer reply is kept as matchYears and the list-or-manual choice is shown.
        if (response.length() == 0) {
            delegate.selectedGround.hasMatches = false;
            addVisit();
        }
        else {
            delegate.selectedGround.hasMatches = true;
            delegate.selectedGround.matchYears = response;
            showOptions();
        }
    }
    /**
     * Light dialog with the message as body. new Handler() binds to the calling thread's looper,
     * so the dismiss posted after 2000 ms runs on the main thread.
     */
    private void showMsg(String msg)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT ) ;
        b.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog alert = b.create();
        alert.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }
    /**
     * Dark dialog that shows the text as its title, with an alert icon. It closes itself after
     * 2000 ms like showMsg.
     */
    private void showMsgError(String msg)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK ) ;
        b.setTitle(msg)
                .setIcon(R.drawable.alert);

        final AlertDialog alert = b.create();
        alert.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }
    /**
     * Resets the match-entry state on the application object so MatchActivity starts a new, empty
     * visit. FIXTURE_DATE 0 is passed as the Intent extra.
     */
    private void addVisit()
    {
        delegate.selectedMatch = null;
        delegate.newVisit = true;
        delegate.editPreviousVisit = false;
        Intent intent = new Intent(this, MatchActivity.class);
        intent.putExtra("FIXTURE_DATE", 0);
        startActivity(intent);
    }
    private void searchMatches() {

        Intent intent = new Intent(this, YearPickerActivity.class);
        startActivity(intent);
    }

    private void processFCResponse(String response) {


    }

    /**
     * POSTs the formatted favourites string as "fc" with the session fields. It returns an empty
     * string on any exception and hands the reply to processFCResponse.
     */
    private class UploadFavGroundsTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {

            String urls = "";
            StringBuilder builder = new StringBuilder();
            String output = "";

            try {
                URL url = new URL("https://backend.example/uploadfavgrounds");

                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("fc", params[2]);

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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                for (int c; (c = in.read()) >= 0; ) builder.append((char) c);
                urls = builder.toString();
                return urls;
            } catch (Exception e) {
                return output;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            processFCResponse(result);
        }
    }
    private int diptopix(float dip)
    {
        int pix = 0;
        // applyDimension multiplies by display density, and the int cast truncates. 70dp at
        // density 2.75 gives 192.5, stored as 192.
        pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
        return pix;
    }
    private void favGround()
    {
        Drawable starDrawable;
        Boolean emptyStar;
        Ground g = delegate.selectedGround;

        // emptyStar is true when the ground is already a favourite. The star is tinted for the
        // state after the toggle: neutral when removing, blue when adding.
        emptyStar = delegate.favGrounds.contains(g);

        starDrawable = getResources().getDrawable(R.drawable.star_24px);
        if (starDrawable != null) {
            starDrawable.setTint(ContextCompat.getColor(this, R.color.colorOnSurface));
            if (!emptyStar) starDrawable.setTint(ContextCompat.getColor(this, R.color.bluecolor));

            favButton.setImageDrawable(starDrawable);
        }

        // The set is changed locally first, then the whole formatted list is sent, so the server
        // gets the full current list and not a single change.
        if (emptyStar) delegate.favGrounds.remove(g);
        else delegate.favGrounds.add(g);

        uploadFavGrounds();
    }


    void uploadFavGrounds()
    {
        // Serialises every favourite ground through formatFavGrounds. Arguments are user id,
        // session id and that string.
        String fc = delegate.formatFavGrounds();
        new UploadFavGroundsTask().execute(delegate.gUserDBID, delegate.gUserSID, fc);
    }




    private void getExtraInfo()
    {
        // With cached info the clubs are redrawn and no request is made. gotExtraInfo is set only
        // by processInfo.
        if (delegate.selectedGround.gotExtraInfo) {
            displayClubs();
            return;
        }

        (new GetExtraInfoTask()).execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
    }

    /**
     * POSTs user, session and ground ids to the extra-info endpoint. It returns "error" on any
     * exception.
     */
    private class GetExtraInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String urls = "";
            StringBuilder builder = new StringBuilder();
            String output = "error";

            try
            {
                URL url = new URL("https://backend.example/extrainfo4ext");

                Map<String, Object> params2 = new LinkedHashMap<>();
                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("groundID", params[2]);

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
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                for (int c; (c = in.read()) >= 0;) builder.append((char) c);
                urls = builder.toString();

                return urls;
            }
            catch (Exception e) {
                return output;
            }
        }
        @Override
        protected void onPostExecute(String result) {

            processInfo(result);
        }
    }
    private void processInfo(String result)
    {
        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);
        delegate.out2("result: " + result);
        // An authentication error leaves gotExtraInfo false and the screen as drawn, so the next
        // resume asks again.
        if (result.equalsIgnoreCase("Server authentication error!")) {
            delegate.selectedGround.gotExtraInfo = false;
            return;
        }
        // Matched case-sensitively anywhere in the reply, or the task's "error" result. gotExtraInfo
        // stays false so the info is requested again on the next resume.
        if (result.indexOf("Server Error") > -1 || result.equals("error")) {
            delegate.selectedGround.gotExtraInfo = false;
            return;
        }
        if (delegate.selectedGround == null) return;

        // The reply is '^'-separated, and the caret is escaped because split takes a regex where ^
        // is an anchor. Fields are address, capacity, club list, Wikipedia URL and next fixture,
        // as in "A^C^k1%%l1::k2%%l2^W^M".
        String parts[] = result.split("\\^");
        delegate.selectedGround.address = parts[0];
        delegate.out2("address: " + parts[0]);
        delegate.selectedGround.capacity = parts[1];
        delegate.out2("Capacity: " + delegate.selectedGround.capacity);
        // An empty Wikipedia field keeps any URL already on the ground, so the Wikipedia menu row
        // may still appear.
        if (parts[3].length() > 0) delegate.selectedGround.wikipediaURL = parts[3];
        delegate.out2("Wikipedia: " + delegate.selectedGround.wikipediaURL);
        // Marked as fetched before clubs and fixture are parsed. A bad fixture field therefore
        // does not cause a refetch.
        delegate.selectedGround.gotExtraInfo = true;

        if (addressLabel != null) addressLabel.setText(delegate.selectedGround.address);
        String s = (String)getResources().getText(R.string.capacity);
        if (capacityLabel != null) capacityLabel.setText(s + " " + delegate.selectedGround.capacity);

        if (parts[2].length() > 0)
        {
            // Clubs are separated by "::", and each entry splits on "%%" into a club key and a
            // league key. addClubIfNotExists returns the shared Club object, which gets the league
            // when the key is known and is linked to this ground.
            String clubs[] = parts[2].split("::");

            for (String club: clubs)
            {
                String a[] = club.split("%%"); // club %% league key
                League l = delegate.leagues.get(a[1]);
                Club c = delegate.addClubIfNotExists(a[0]);
                if (c != null) {
                    if (l != null) c.pLeague = l;
                    c.pGround = delegate.selectedGround;
                    delegate.selectedGround.addClub(c);
                }
            }
        }

        // The card stays hidden unless a known fixture is parsed below.
        matchInfo.setVisibility(View.GONE);

        // String.split drops trailing empty fields, so a reply ending before the fixture field has
        // no parts[4]. The index error lands in this catch and the card stays hidden.
        try {
            String mi = parts[4];
            if (mi.length() > 0) {
                Match fixture = null;
                // The fixture is "@@"-separated. A '|' in its sixth field selects the older
                // parser, otherwise the extended one. Both parsers get the whole string, and fewer
                // than six fields throw into the catch.
                String mis[] = mi.split("@@");
                String sn = mis[5];
                boolean old = sn.contains("|");
                if (old) fixture = delegate.parseFixtureString(mi);
                else fixture = delegate.parseFixtureStringExt(mi);
                // Only a parsed fixture not flagged unknown is cached as nextFixture and shown.
                if (fixture != null & !fixture.unknown) {
                    delegate.selectedGround.nextFixture = fixture;
                    matchInfo.setVisibility(View.VISIBLE);
                    displayMatchInfo();
                }
            }
            else matchInfo.setVisibility(View.GONE);
        }
        catch (Exception ex) {

        }
        displayClubs();
    }

    /**
     * Draws the cached nextFixture and hides the card when there is none. Styles are checked in
     * the order derby, open/close, badge tournament, then plain, and the first flag that is true
     * wins. The fixture image is hidden only in the last two branches.
     */
    private void displayMatchInfo()
    {
        Match match = delegate.selectedGround.nextFixture;
        if (match == null) {
            matchInfo.setVisibility(View.GONE);
            return;
        }

        matchInfo.setVisibility(View.VISIBLE);
        if (match.isDerby) {
            matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowderby));
            nextMatchLabel.setTextColor(Color.WHITE);
            htName.setTextColor(Color.WHITE);
            atName.setTextColor(Color.WHITE);
            tvComp.setTextColor(Color.WHITE);
            tvDate.setTextColor(Color.WHITE);
            tvGround.setTextColor(Color.WHITE);
            bindestrek.setTextColor(Color.WHITE);
        }
        else if (match.isOpenCloseMatch){
            matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowopenclose));
            nextMatchLabel.setTextColor(Color.WHITE);
            htName.setTextColor(Color.WHITE);
            atName.setTextColor(Color.WHITE);
            tvComp.setTextColor(Color.WHITE);
            tvDate.setTextColor(Color.WHITE);
            tvGround.setTextColor(Color.WHITE);
            bindestrek.setTextColor(Color.WHITE);
        }
        else if (match.isBadgeTournament) {
            fxBackgroundImage.setVisibility(View.GONE);
            matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowtournament));
            nextMatchLabel.setTextColor(Color.WHITE);
            htName.setTextColor(Color.WHITE);
            atName.setTextColor(Color.WHITE);
            tvComp.setTextColor(Color.WHITE);
            tvDate.setTextColor(Color.WHITE);
            bindestrek.setTextColor(Color.WHITE);
            tvGround.setTextColor(Color.WHITE);
        }
        else {
            fxBackgroundImage.setVisibility(View.GONE);
            matchInfo.setBackground(getResources().getDrawable(R.drawable.roundedcorneralpha));
            nextMatchLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            htName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            atName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvComp.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvDate.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            bindestrek.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            tvGround.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        }
        tvComp.setText(match.competition);

        String s = delegate.dateAsDBString(match.date);
        String fixtureDate;
        // Today or tomorrow is matched through the shared string form. Other dates use "EEEE d
        // MMMM yyyy" in the default locale: full weekday, day, full month name, year.
        if (s.equalsIgnoreCase(sToday)) fixtureDate = (String)getResources().getText(R.string.today);
        else if (s.equalsIgnoreCase(sTomorrow)) fixtureDate = (String)getResources().getText(R.string.tomorrow);
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
            fixtureDate = sdf.format(match.date);
        }
        tvComp.setText(match.competition);
        // Kickoff is appended only when longer than one character, so an empty or one-character
        // value is left out.
        if (match.kickoff.length() > 1) fixtureDate = fixtureDate + " " + match.kickoff;
        tvDate.setText(fixtureDate);

        Club homeTeam = match.homeTeam;
        htName.setText(homeTeam.name);
        if (homeTeam.nationalTeam) {
            // A national team's flag is found by reflection as the drawable field named "c" plus
            // the country id, for example "c42" for id 42. A missing field gives -1 and leaves the
            // current image.
            String s1 = "c" + delegate.getNKCountry(homeTeam.nk).dbID;
            int resId;
            try
            {
                resId = R.drawable.class.getField(s1).getInt(null);
            }
            catch (Exception ex) {
                resId = -1;
            }

            if (resId > -1) htLogo.setImageResource(resId);
        }
        else {
            // A club logo is loaded by club id, showing the default logo until the image arrives.
            String hl = "https://club-logos.example/" + homeTeam.dbID + ".png";
            RequestBuilder rb = Glide.with(getApplicationContext()).load(hl).placeholder(R.drawable.defaultclublogo);
            rb.into(htLogo);
        }

        Club awayTeam = match.awayTeam;
        atName.setText(awayTeam.name);

        if (awayTeam.nationalTeam) {
            String s1 = "c" + delegate.getNKCountry(awayTeam.nk).dbID;
            int resId;
            try
            {
                resId = R.drawable.class.getField(s1).getInt(null);
            }
            catch (Exception ex) {
                resId = -1;
            }

            if (resId > -1) atLogo.setImageResource(resId);
        }
        else {
            String al = "https://club-logos.example/" + awayTeam.dbID + ".png";
            RequestBuilder rb = Glide.with(getApplicationContext()).load(al).placeholder(R.drawable.defaultclublogo);
            rb.into(atLogo);
        }

        String derbyName = match.derbyName;
        // A derby name is shown in upper case. Without one the view is made INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        if (derbyName.length() > 0) {
            tvGround.setVisibility(View.VISIBLE);
            tvGround.setText(derbyName.toUpperCase());
        }
        else {
            tvGround.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Adapter that renders selectedGround.clubs as rows with a logo, name and league. The league
     * name is shown only for levels below 40, so level 39 is shown and 40 is not.
     */
    private class ClubInfoAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ClubInfoAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            Ground g = delegate.selectedGround;
            delegate.out2("other? " + g.other);
            if (g == null) return 0;

            delegate.out2("Clubs: " + g.clubs.size());
            return g.clubs.size();
        }

        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            Club c = delegate.selectedGround.clubs.get(position);

            View v = mInflater.inflate(R.layout.clubinfocell3, parent, false);
            v.setBackgroundColor(Color.TRANSPARENT);
            ImageView iv = (ImageView) v.findViewById(R.id.clblogo);
            String logoURL = "https://club-logos.example/" + c.dbID + ".png";

            Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
            RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
            rb.into(iv);

            TextView tvName = (TextView)v.findViewById(R.id.clbname);
            TextView tvLeague = (TextView) v.findViewById(R.id.clbleague);
            tvName.setText(c.name);
            if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);

            return v;
        }
    }

    /**
     * ClubActivity reads the club from the application object, so it is stored there before the
     * Intent starts.
     */
    private void showClub(Club club)
    {
        delegate.selectedClub = club;

        Intent intent = new Intent(this, ClubActivity.class);
        startActivity(intent);
    }
    /**
     * The layout has eight fixed club rows. All are hidden first, then rows 0 to count-1 are
     * filled, so clubs past index 7 match no case and are not shown. The eight cases differ only
     * in their view ids.
     */
    private void displayClubs()
    {
        int count = delegate.selectedGround.clubs.size();
        LinearLayout llClubs[] = { findViewById(R.id.clbll0), findViewById(R.id.clbll1), findViewById(R.id.clbll2),
                findViewById(R.id.clbll3), findViewById(R.id.clbll4), findViewById(R.id.clbll5), findViewById(R.id.clbll6),
                findViewById(R.id.clbll7) };

        for (LinearLayout l : llClubs) l.setVisibility(View.GONE);

        for (int j=0; j<count; j++)
        {
            switch (j) {
                case 0: {
                    // c is final so each row's click listener keeps its own club. The league label
                    // is set only when the league is known and below level 40, and is otherwise
                    // left as it is.
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo0);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname0);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague0);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 1: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo1);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname1);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague1);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 2: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo2);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname2);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague2);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 3: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo3);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname3);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague3);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 4: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo4);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname4);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague4);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 5: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo5);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname5);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague5);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 6: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo6);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname6);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague6);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
                case 7: {
                    final Club c = delegate.selectedGround.clubs.get(j);
                    llClubs[j].setVisibility(View.VISIBLE);
                    llClubs[j].setBackgroundColor(Color.TRANSPARENT);
                    ImageView iv = (ImageView) findViewById(R.id.clblogo7);
                    String logoURL = "https://club-logos.example/" + c.dbID + ".png";
                    Drawable logo = getResources().getDrawable(R.drawable.defaultclublogo);
                    RequestBuilder rb = Glide.with(getApplicationContext()).load(logoURL).placeholder(R.drawable.defaultclublogo);
                    rb.into(iv);
                    TextView tvName = (TextView)findViewById(R.id.clbname7);
                    TextView tvLeague = (TextView) findViewById(R.id.clbleague7);
                    tvName.setText(c.name);
                    if (c.pLeague != null && c.pLeague.level < 40) tvLeague.setText(c.pLeague.name);
                    llClubs[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showClub(c);
                        }
                    });
                }
                break;
            }
        }
    }
}
