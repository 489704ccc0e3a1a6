/*
 * Runs the signed-in home screen. onCreate loads preferences, language and network state into the
 * shared application object held in delegate, and builds the drawer, feed tabs and Play Billing
 * connection. onResume checks the session ID and then the permissions. Once permissions allow,
 * proceedOnceGranted renews the session, and each server answer starts the next request in turn:
 * session, visited grounds from a local file or the server, missing grounds in chunks, friend
 * details, provisional results, then nearby matches, which can end in a check-in dialog. Results
 * land in delegate fields that other screens and the drawer rows read.
 */
package com.valdemex.groundhopper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener itself, yet the billing client built in connectToGooglePlay
 * is handed the separate purchasesUpdatedListener field. That field forwards updates to an open
 * purchase screen first and falls back to handlePurchaseResults otherwise.
 */
public class UserDrawerActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Set once at the end of onCreate. The nearby tab copies it into delegate.searchDate, sToday
     * is derived from it for nearby requests, and its milliseconds decide withinDateInterval.
     */
    private Date today;

    /**
     * Holds the bio ID passed to the last server grounds load started by getTheGrounds.
     */
    private String loadingDBID;

    private PagerTabStrip titleStrip;

    /**
     * Tab fragments added by setupAdapter or processNewSession. newsfeedFragment is compared with
     * the adapter's first item in displayNewsFeed, and it is the first target when
     * processUpdatedNewsfeed stops the refresh spinner.
     */
    private NewFixturesFragment newfixFragment;
    private NewsfeedFragment newsfeedFragment;
    private PicStreamFragment2 picstreamFragment;

    // Permission request codes
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    /**
     * Each request code tells onRequestPermissionsResult which dialog answered. The storage code
     * pairs with requestStorageAccess, and the read-storage, media and user-selected codes match
     * the three version branches of requestMediaAccess.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_MEDIA = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 4;
    private static final int MY_PERMISSIONS_REQUEST_USER_SELECTED = 5;

    private String appVersion = "34.8";
    private String sToday;

    private ImageView nearbyIcon;
    private ImageView fixturesIcon;
    private LinearLayout nearbyTab;
    private LinearLayout myfixturesTab;
    /**
     * The one nearby match picked by promptNearMatch. The check-in dialog, saveMatchToServer and
     * processSaveMatchResponse all read it, so it has to stay unchanged from the prompt until the
     * save response is handled.
     */
    private Match selMatch;
    /**
     * The application object cast in onCreate. Session data, grounds, clubs, friends and most
     * flags live on it, so values written here are still there for other screens and for later
     * instances of this activity.
     */
    public GroundhopperApplication delegate;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerList;
    private ProgressBar pb;
    private ProgressBar pbfix;
    private ImageButton drawerButton;

    // Drawer row positions
    private static final int kMYMATCHES = 3;
    private static final int kLEAGUES = 4;
    private static final int kCLUBS = 5;
    private static final int kSTADIUMS = 6;
    private static final int kSTATS = 7;
    private static final int kBADGES = 8;
    private static final int kFRIENDS = 9;
    private static final int kCHAT = 10;
    private static final int kFANCLUBS = 11;
    private static final int kPREMIUM = 12;
    private static final int kSETTINGS = 13;
    private static final int kTWITTER = 14;
    private static final int kWEBSHOP = 15;
    private DrawerAdapter theDrawerAdapter;
    private ImageView profilePicture;

    private ArrayList<Aktivitet> activityStream;

    /**
     * Mirrors the "pp" flag of the session response. setProfilePicture loads the picture only when
     * it is true, and processNewSession copies it to delegate.hasPP, which the drawer's profile
     * row reads.
     */
    private Boolean hasProfilePicture = false;
    private Boolean alreadyHadProfilePicture = false;

    /**
     * Set to true by promptNearMatch just before the check-in dialog is offered for a close,
     * unregistered match.
     */
    private Boolean atStadium = false;
    /**
     * Counts check-in prompts in this activity. showAtStadiumDialogNew increments it before
     * testing it, and proceedOnceGranted resets it to 0 when the user comes back from login.
     */
    private int dialogCount = 0;

    /**
     * Result of delegate.updateFriends on the session response. When true, the tail of
     * processGrounds and of processMissingGrounds fetches friend details before provisional
     * results and nearby matches.
     */
    Boolean nf = false;

    /**
     * Window into missingGrounds for chunked loading. getMissingGrounds sends IDs from offset up
     * to offset + limit, and processMissingGrounds adds limit to offset before asking for the next
     * chunk.
     */
    private int offset = 0;
    private int limit = 500;
    /**
     * True while getMissingGrounds expects more chunks after the current one.
     * processMissingGrounds reads it to choose between requesting the next chunk and finishing the
     * grounds load.
     */
    private Boolean splitLoading = false;

    private int loadingFriendIndex = -1;

    private ViewPager mPager;
    /**
     * Filled from the "yearcount" session field; together with withinDateInterval it turns on
     * delegate.showYearStats.
     */
    private int yearCount = 0;
    private Boolean withinDateInterval = false;
    /**
     * Comma-separated IDs of visited grounds that delegate.grounds does not know yet, for example
     * "100,200". processGrounds collects them and getMissingGrounds requests their details.
     */
    private String missingGrounds = "";
    private Boolean showPromotion = false;
    private String promotionName = "";
    /**
     * -1 until the network probe in onCreate answers, then 0 for a normal connection and 1 for a
     * slow one. An offline answer leaves it at -1.
     */
    private int detectedNetworkSpeed = -1;
    private String promotionURL = "";
    /**
     * Set by onRequestPermissionsResult so that the onResume following the permission dialog skips
     * checkPermissions. Without it, the result handler and onResume would both start the
     * permission and loading sequence.
     */
    private Boolean returningFromPermissionsCallback = false;
    private long lastLocationTime = 0;
    /**
     * Null until setupAdapter runs. recreate clears it, proceedOnceGranted builds it only while it
     * is null, and displayNewsFeed does nothing while it is null.
     */
    private ViewPagerAdapter pagerAdapter = null;
    private String shopNat = ".net";
    /**
     * Cleared by renewSession; getNearbyMatches skips the server load whenever it is true.
     */
    private Boolean locationPartofSession = false;
    /**
     * Guards against stacking check-in dialogs. It is set when one is shown and cleared by its Yes
     * and No buttons.
     */
    private Boolean checkinDialogVisible = false;
    /**
     * The purchase accepted by handlePurchaseResults, or null when Play reports no valid
     * subscription. processPurchase uploads from it and processResponse acknowledges it.
     */
    private Purchase subPurchase = null;
    /**
     * True from renewSession until processNewSession runs, so an onResume during the request
     * leaves the progress bar visible.
     */
    private Boolean renewingSession = false;

    /**
     * Recomputed from the night-mode bits in each onResume after the session check;
     * showAtStadiumDialogNew picks the dialog theme from it.
     */
    private Boolean darkMode = false;
    private Boolean recreateDone = false;
    /**
     * Must be assigned before connectToGooglePlay builds the billing client, since the builder
     * receives the field's value at build time.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Empty override with no super call, so the framework's default restoring of the saved view
     * hierarchy state does not run for this activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Logs, marks the recreation and drops the adapter reference before the framework rebuilds the
     * activity.
     */
    @Override
    public void recreate() {
        delegate.out2("RECREATING ACTIVITY!!!");
        recreateDone = true;
        pagerAdapter = null;
        super.recreate();

    }

    /**
     * Only logs. processResponse passes it to acknowledgePurchase for purchases not yet
     * acknowledged.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            delegate.out2("Purchase acknowledged");
        }
    };

    /**
     * Registered for local "newlocation" broadcasts in onCreate and unregistered in onDestroy; it
     * only logs.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            delegate.out2("RECEIVED NEW LOCATION!");

        }
    };
    /**
     * Registered for local "newmessage" broadcasts. Refreshing the drawer makes the chat row
     * redraw its marker from delegate.newChatMessages.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            delegate.out2("RECEIVED NEW MESSAGE!");
            theDrawerAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Startup order matters. Preferences and the network probe come first, so the delegate flags
     * are set before doInit and doMoreInit. The language is applied before any view is inflated,
     * and the window feature is requested before setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.delegate = (GroundhopperApplication) getApplication();

        // Preferences are stored as strings under one file name. A missing key gives the empty
        // default rather than null, so the length checks below are the "not set" tests.
        SharedPreferences prefs = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
        if (prefs != null) {
            String slownet = prefs.getString("slownetwork", "");
            if (slownet.length() > 0) {
                // A stored value that is not a number makes parseInt throw here, outside any try
                // block.
                int sn = Integer.parseInt(slownet);
                // Only turn detection off if the user has changed the setting. A missing entry keeps auto detection.
                if (sn == 0) delegate.detectSlowNetwork = false;
            }
            // An empty user ID means nobody has signed in on this device, which also switches off
            // the speed probe below.
            delegate.gUserDBID = prefs.getString("gUserDBID", "");
        }

        // No stored user ID: skip network speed detection
        if (delegate.gUserDBID.length() == 0) delegate.detectSlowNetwork = false;

        // The probe answers asynchronously and onCreate carries on without waiting, so the rest of
        // startup and even onResume can run before the speed is known. ONLINE and SLOW call
        // doMoreInit once, guarded by moreInitiated, and SLOW also turns on stadiumMode. OFFLINE
        // only sets isOffline. When no network is available at all, no branch here calls
        // doMoreInit.
        if (delegate.detectSlowNetwork) {
            Log.v("grnd", "CHECKING NETWORK STATUS...");
            if (!NetworkUtils.isNetworkAvailable(this)) {
                Log.v("grnd", "*** NO NETWORK!");
            }
            else {
                // The result is moved to the UI thread before it shows toasts and writes delegate
                // flags that the UI thread reads.
                NetworkUtils.testNetwork(status -> runOnUiThread(() -> {
                    switch (status) {
                        case ONLINE:
                            Log.v("grnd", "*** NETWORK Bra");
                            detectedNetworkSpeed = 0;
                            delegate.stadiumMode = false;
                            if (!delegate.moreInitiated) delegate.doMoreInit(false);
                            break;
                        case SLOW:
                            Log.v("grnd", "*** NETWORK Tregt");
                            Toast.makeText(this, (String) getResources().getText(R.string.slownetwork), Toast.LENGTH_SHORT).show();
                            detectedNetworkSpeed = 1;
                            delegate.stadiumMode = true;

                            if (!delegate.moreInitiated) delegate.doMoreInit(true);
                            break;
                        case OFFLINE:
                            Toast.makeText(this, (String) getResources().getText(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                            Log.v("grnd", "*** NETWORK Offline");
                            delegate.isOffline = true;
                            break;
                    }
                }));
            }
        }

        SplashScreen.installSplashScreen(this);

        // requestWindowFeature has to precede setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        delegate.out2("UserDrawer onCreate...");

        // Read from the resources before updateResources may replace the locale below, so it keeps
        // the device's own language.
        delegate.defaultLanguage = getResources().getConfiguration().locale.getLanguage();

        // Language chosen by the user, if any
        if (prefs != null) {
            // A saved language is applied to both this activity's resources and the application's,
            // so strings from either context use it. Without a saved language, delegate.language
            // follows the device.
            String lang = prefs.getString("selectedLanguage", "");
            if (lang.length() > 0) {
                delegate.languageSelected = true;
                delegate.language = lang;
                UserDrawerActivity.this.updateResources(this, lang);
                delegate.updateResources(lang);
            }
            else {
                delegate.language = getResources().getConfiguration().locale.getLanguage();
            }
        }

        // If the package lookup fails, GHVersion keeps whatever value it already had, and that
        // value goes into UAString below.
        try {
            PackageInfo pInfo = delegate.getPackageManager().getPackageInfo(delegate.getPackageName(), 0);
            String version = pInfo.versionName;
            delegate.GHVersion = version;
        }
        catch (Exception e) {
            delegate.out2("Could not read version number!");
        }

        // From N on, the first entry of the locale list is used; older versions read the single
        // locale field.
        String country;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            country = getResources().getConfiguration().getLocales().get(0).getCountry();
        else
            country = getResources().getConfiguration().locale.getCountry();

        // Sent as the User-Agent header by RenewSessionTask. It is built from a fixed app label,
        // the version name and the device country code.
        delegate.UAString = "Futbology Android " + delegate.GHVersion + " " + country;

        // doInit runs once per process. With the probe disabled, doMoreInit runs right away in
        // non-slow mode; otherwise the probe callback above starts it.
        if (!delegate.initiated) {
            delegate.doInit();
            if (!delegate.detectSlowNetwork) {
                delegate.doMoreInit(false);
            }
        }

        // Set user nat from device
        Country nat = delegate.getNatCountry(country);

        // The device country becomes the user's nationality only when it maps to a known country
        // and no nationality is stored yet, so an existing value is not overwritten. commit writes
        // the preference synchronously.
        if (nat != null) {
            if (delegate.gUserNat.length() == 0) {
                delegate.gUserNat = country;
                delegate.gUserCountry = nat;
                // Save to shared prefs
                SharedPreferences.Editor editor = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE).edit();
                editor.putString("gUserNat", country);
                editor.commit();
            }
        }

        // Screen size in pixels is stored on delegate for other screens to read.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        delegate.screenWidth = screenWidth;
        int screenHeight = displayMetrics.heightPixels;
        delegate.screenHeight = screenHeight;

        Window window = getWindow();

        // setContentView has to come before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.user4);

        mPager = (ViewPager) findViewById(R.id.pager);
        titleStrip = (PagerTabStrip) findViewById(R.id.titlestrip);
        titleStrip.setDrawFullUnderline(false);
        titleStrip.setTabIndicatorColor(Color.BLACK);
        titleStrip.setBackgroundColor(Color.BLACK);
        titleStrip.setTextColor(Color.WHITE);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Pad the content so it stays clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(
                (View) findViewById(R.id.content_frame),
                (view, windowInsets) -> {
                    // Padding the content frame by the system bar insets keeps it clear of the
                    // status and navigation bars. Returning the insets passes them on to child
                    // views as well.
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return windowInsets;
                }
        );

        // DrawerAdapter reads delegate state each time it builds a row, so calling
        // notifyDataSetChanged on it is how new counts and markers reach the drawer.
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        theDrawerAdapter = new UserDrawerActivity.DrawerAdapter();
        mDrawerList.setAdapter(theDrawerAdapter);

        pb = (ProgressBar) findViewById(R.id.pbar);
        pbfix = (ProgressBar) findViewById(R.id.pbarfix);
        pbfix.setVisibility(View.GONE);

        // Does the device have a camera?
        if (checkCameraHardware(this)) {
            delegate.hasCamera = true;
        } else  {
            delegate.hasCamera = false;
        }

        delegate.out2("Device has camera? " + delegate.hasCamera);

        // GOOGLE PLAY BILLING:

        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            // While a purchase screen is registered on delegate, purchase updates go to it;
            // otherwise they take the same reconciliation path as a subscription query.
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // The purchase screen's flow reports to that screen while it is open.
                if (delegate.purchaseScreen != null) delegate.purchaseScreen.onPurchasesUpdated(billingResult, purchases);
                else handlePurchaseResults(billingResult, purchases);
            }
        };

        // Starts the asynchronous billing connection. A successful setup queries active
        // subscriptions, which may upload a purchase to the server.
        connectToGooglePlay();

        // Listen for location updates and new chat messages
        LocalBroadcastManager.getInstance(UserDrawerActivity.this).registerReceiver(positionReceiver, new IntentFilter("newlocation"));
        // Both receivers are unregistered in onDestroy, so this registration pairs with that
        // teardown within one activity instance.
        LocalBroadcastManager.getInstance(UserDrawerActivity.this).registerReceiver(chatReceiver, new IntentFilter("newmessage"));

        activityStream = new ArrayList<>();

        drawerButton = (ImageButton) findViewById(R.id.drawerbutton);

        // Refreshes the drawer before opening it, so counts and markers reflect the latest
        // delegate values.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                delegate.out2("DRAWER!");
                theDrawerAdapter.notifyDataSetChanged();
                mDrawerLayout.openDrawer(Gravity.START);

            }
        });

        // Drawer menu click handler
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions 0 to 2 are the header rows; the profile row handles its own taps
                // through listeners set in getView.
                if (i < 3) return;

                switch (i) {

                    // Opens the match list in own-matches mode.
                    case kMYMATCHES: {
                        Intent intent = new Intent(UserDrawerActivity.this, MatchPicsActivity.class);
                        intent.putExtra("ownMatches",true);
                        startActivity(intent);
                        break;
                    }

                    // Opens the leagues screen with extra "g" set to 0, clearing activities above
                    // an existing instance where there is one and without a transition animation.
                    case kLEAGUES:
                        Intent intent1 = new Intent(UserDrawerActivity.this, LeaguesTournActivity.class);
                        intent1.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent1.putExtra("g",0);
                        startActivity(intent1);

                        return;

                    case kCLUBS: {
                        Intent intent = new Intent(UserDrawerActivity.this, MyClubsActivity.class);
                        startActivity(intent);
                        return;
                    }

                    case kSTADIUMS: {

                        Intent intent = new Intent(UserDrawerActivity.this, ConfedActivity.class);
                        startActivity(intent);
                        return;
                    }

                    case kSTATS: {
                        Intent intent = new Intent(UserDrawerActivity.this, NewStatsActivity.class);
                        startActivity(intent);
                        return;
                    }

                    // Clears the shared badge country selection before opening the badge screen
                    // for the signed-in user's ID.
                    case kBADGES: {
                        Intent intent = new Intent(UserDrawerActivity.this, BadgeCollection2Activity.class);
                        intent.putExtra("uid", delegate.gUserDBID);
                        delegate.badgeSelectedCountry = null;
                        startActivity(intent);
                        return;
                    }

                    case kFRIENDS: {
                        Intent intent = new Intent(UserDrawerActivity.this, FriendsActivity.class);
                        startActivity(intent);
                        return;
                    }

                    case kCHAT: {
                        Intent intent = new Intent(UserDrawerActivity.this, MessagesActivity.class);
                        startActivity(intent);
                        return;
                    }

                    case kFANCLUBS: {
                        Intent intent = new Intent(UserDrawerActivity.this, FanclubAdminActivity.class);
                        startActivity(intent);
                        return;
                    }

                    // Only an exact, case-sensitive "subscribed" status opens Play's subscription
                    // management page. "expired", "grace" or an empty status open
                    // SubscriptionActivity instead.
                    case kPREMIUM: {

                        // Different option depending on user subscription status (unsubscribed vs subscribed)
                        if (UserDrawerActivity.this.delegate.subscriptionStatus.equals("subscribed")) {

                            // Send user to Play store subscription management page
                            String url = "https://play.google.com/store/account/subscriptions";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            // The page opens only if some installed app can handle the view
                            // intent; otherwise the tap does nothing.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                        else {
                            Intent intent = new Intent(UserDrawerActivity.this, SubscriptionActivity.class);
                            startActivity(intent);
                            return;
                        }
                        break;
                    }

                    case kSETTINGS: {
                        Intent intent = new Intent(UserDrawerActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    }


                    default:
                        break;
                }
            }
        });

        nearbyTab = (LinearLayout)findViewById(R.id.nearbytab);
        nearbyIcon = (ImageView) findViewById(R.id.tabnearbyicon);

        // Until the location search has finished, a tap only retries the nearby load, and only
        // after a failed attempt. Afterwards a tap resets the search to the current location and
        // today, and opens the nearby screen chosen by delegate.globalRadius.
        nearbyTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!delegate.locationSearchOK) {
                    if (delegate.nearbyMatchesFailed) getNearbyMatches();
                    return;
                }

                delegate.searchLocation = delegate.myLocation;
                delegate.searchDate = today;
                delegate.searchDateChanged = false;
                delegate.searchLocationSet = false;
                delegate.searchLocationChanged = false;
                delegate.day0Loaded = false;

                Intent intent;
                if (delegate.globalRadius) intent = new Intent(UserDrawerActivity.this, NearbyFixturesActivity.class);
                else intent = new Intent(UserDrawerActivity.this, NearbyFixturesActivity2.class);

                startActivity(intent);

            }
        });

        myfixturesTab = (LinearLayout)findViewById(R.id.myfixturestab);
        fixturesIcon = (ImageView) findViewById(R.id.tabfixturesicon);
        // Opens the fixtures screen as a search of the user's own fixtures, with an empty search
        // list and a date range that starts now.
        myfixturesTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                delegate.searchList = "";

                // Search my fixtures for the next 180 days
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                delegate.fromFixDate = now.getTime();
                // Calendar.add rolls over months and years, so the end date is right across a year
                // boundary.
                now.add(Calendar.DAY_OF_YEAR, 180);
                delegate.toFixDate = now.getTime();

                Intent intent = new Intent(UserDrawerActivity.this, FixturesActivity.class);
                intent.putExtra("myfixsearch", 1);

                startActivity(intent);

            }
        });

        // sToday, the database form of today's date, is what loadNearbyMatches sends. Nearby
        // results are therefore for the day the activity was created, not the day it resumes.
        today = new Date();
        sToday = delegate.dateAsDBString(today);

        // Year stats are shown only within this date interval
        Date wrapDate1 = new Date(delegate.dbStringAsMS("20251215"));
        // Both bounds are inclusive: a today equal to either bound counts as inside. The bounds
        // come from dbStringAsMS, so they use whatever time of day that helper assigns.
        Date wrapDate2 = new Date(delegate.dbStringAsMS("20260105"));

        long tms = today.getTime();
        long wms1 = wrapDate1.getTime();
        long wms2 = wrapDate2.getTime();

        yearCount = 0;
        withinDateInterval = false;
        if (tms >= wms1 && tms <= wms2) {
            withinDateInterval = true;
        }


    }

    /**
     * Builds the billing client only when delegate holds none, so every screen shares one client,
     * yet each call still starts a connection. A disconnect clears the client so the next status
     * query rebuilds it, and a successful setup queries subscriptions.
     */
    private void connectToGooglePlay() {

        if (delegate.billingClient == null) {
            delegate.out2("Init Billing client...");
            // Billing
            delegate.billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build()
                    )
                    .enableAutoServiceReconnection()
                    .build();
        }

        delegate.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A new client is built on the next connection attempt
                delegate.billingClient = null;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Non-OK setup results lead to nothing here; the status query happens only after a
                // successful setup.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    int bresp = billingResult.getResponseCode();
                    if (bresp == BillingClient.BillingResponseCode.OK) {
                        getSubscriptionStatusFromGooglePlayV6();
                    }

                    String debugMessage = billingResult.getDebugMessage();
                    delegate.out2("BillingResult code: " + bresp);
                    delegate.out2("Billingresult debugMessage: " + debugMessage);

                }
            }
        });
    }

    /**
     * The activity's own listener skips the purchase-screen routing and goes straight to
     * reconciliation.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Handle active purchases to check for a valid subscription.
        handlePurchaseResults(billingResult, purchases);
    }

    /**
     * Runs on each return to the screen. It updates the system bar icons and sends a user without
     * a session ID to the start page. Otherwise it refreshes the fixtures icon and drawer height,
     * then checks permissions unless this resume follows a permission dialog.
     */
    @Override
    public void onResume() {

        super.onResume();

        delegate.out2("UserDrawer onResume...");

        // Check dark mode on every resume
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        // Example: a night-mode configuration gives UI_MODE_NIGHT_YES after masking, so isDarkMode
        // is true and false is passed to updateSystemBarIcons.
        boolean isDarkMode = nightModeFlags ==
                Configuration.UI_MODE_NIGHT_YES;

        delegate.out2("isDarkMode: " + isDarkMode);

        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

        if (!renewingSession) pb.setVisibility(View.INVISIBLE);

        // Without a session ID the user is sent to the start page and nothing else in this method
        // runs, so no permission check or loading starts. This activity is not finished and stays
        // underneath.
        if (delegate.gUserSID == null || delegate.gUserSID.length() == 0) {
            delegate.doMoreInit(false);
            delegate.out2("No session ID found, login required!");
            Intent intent = new Intent(UserDrawerActivity.this, StartPageActivity.class);
            startActivity(intent);
            return;
        }

        darkMode = false;

        int nightModeFlags2 = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags2 == Configuration.UI_MODE_NIGHT_YES) {
            // Night mode active, use night theme
            darkMode = true;
        }

        highlightFixtures();

        // The drawer list takes the raw layout height of the user background view, which may be a
        // pixel size or a constant such as MATCH_PARENT.
        View uBackground = findViewById(R.id.userbg);
        int h2 = uBackground.getLayoutParams().height;
        ViewGroup.LayoutParams viewParams = mDrawerList.getLayoutParams();
        viewParams.height = h2;

        // The flag is consumed here, so only the first resume after a dialog skips the check.
        if (returningFromPermissionsCallback) {
            returningFromPermissionsCallback = false;
        }
        else {
            checkPermissions();
        }

    }

    /**
     * Refreshes the three permission flags on delegate from the system, then takes exactly one
     * path. Location and media both granted proceeds to loading; anything else requests what is
     * missing. Storage access is refreshed but plays no part in the decision.
     */
    private void checkPermissions() {

        delegate.out2("Checking permissions...");

        checkWriteAccess();

        checkLocationAccess();

        checkMediaAccess();

        if (delegate.locationAccessGranted && delegate.mediaAccessGranted)
        {
            delegate.out2("All permissions ok, proceeding.");
            proceedOnceGranted();
        }

        if (!delegate.mediaAccessGranted || !delegate.locationAccessGranted) {
            delegate.out2("Need more permissions, requesting...");
            requestPermissions();
        }
    }

    /**
     * Builds a fresh adapter with three tabs in a fixed order: news feed, fixture updates, photos.
     */
    private void setupAdapter() {
        delegate.out2("Setting up pagerAdapter!");
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The news feed has to be the first tab, since displayNewsFeed and processUpdatedNewsfeed
        // cast item 0 to NewsfeedFragment.
        newsfeedFragment = new NewsfeedFragment();
        pagerAdapter.addFragment(newsfeedFragment, (String) getResources().getText(R.string.recentactivity));
        mPager.setAdapter(pagerAdapter);

        // The flags are stored on the application object. Each new adapter clears them, so these
        // tabs are added once per adapter, whether here or in processNewSession.
        delegate.newfixfragmentAdded = false;
        delegate.picstreamAdded = false;
        if (!delegate.newfixfragmentAdded) {
            newfixFragment = new NewFixturesFragment();
            pagerAdapter.addFragment(newfixFragment, (String) getResources().getText(R.string.fixupdate));
            pagerAdapter.notifyDataSetChanged();
            delegate.newfixfragmentAdded = true;
        }

        if (!delegate.picstreamAdded) {
            picstreamFragment = new PicStreamFragment2();
            pagerAdapter.addFragment(picstreamFragment, (String) getResources().getText(R.string.photos));
            pagerAdapter.notifyDataSetChanged();
            delegate.picstreamAdded = true;
        }

    }

    /**
     * Reached from checkPermissions once location and media are granted, or from a media or
     * storage denial in onRequestPermissionsResult. It marks permissions granted, requests a
     * location and renews the session when needed. It then makes sure the tabs exist, redraws the
     * feed and drawer, and may show a check-in prompt from matches already held.
     */
    private void proceedOnceGranted() {

        delegate.out2("---");
        delegate.out2("Proceed once granted...");
        delegate.out2("---");
        // An unknown speed is only logged; execution continues.
        if (detectedNetworkSpeed == -1) {
            delegate.out2("NETWORK SPEED UNKNOWN, returning...");
        }

        delegate.allPermissionsGranted = true;
        delegate.requestLocation();

        // Renewal happens when a session ID exists but the user is not yet logged in, or when
        // coming back from login. A user already logged in who did not just log in keeps the
        // current data, and no new request starts.
        if (delegate.gUserSID.length() > 0 && !delegate.userLoggedIn) {

            delegate.out2("User not logged in, renewing session...");
            renewSession(true);
            delegate.sendTokenToServer();
        }
        else if (delegate.getReturnedFromLogin()) {

            delegate.out2("Returning from login, renewing session...");

            delegate.sendTokenToServer();

            if (delegate.myFriends.size() == 0) {
                // With no friends there are no friend grounds to load, so that step is marked done
                // up front.
                delegate.friendGroundsLoaded = true;
            }

            dialogCount = 0;
            renewSession(true);
        }

        highlightFixtures();
        highlightNearby();

        // The adapter is built after renewSession has started its task but before the task can
        // deliver, so processNewSession finds pagerAdapter set on these paths.
        if (pagerAdapter == null ) {
            setupAdapter();
        }

        displayNewsFeed();
        theDrawerAdapter.notifyDataSetChanged();

        // A flag left by an earlier unfinished purchase check makes each pass through here query
        // Play again until processResponse clears it.
        if (delegate.needToCheckGooglePlay) getSubscriptionStatusFromGooglePlayV6();

        // Uses whatever near matches delegate already holds. The fresh list from the session
        // arrives later and is prompted again from getNearbyMatches.
        promptNearMatch();

    }

    /**
     * Applies a language code to a context by setting the JVM default locale and rewriting the
     * context's resource configuration through updateConfiguration. Example: "de" becomes
     * Locale("de") with no country part. It returns true in every case.
     */
    private static boolean updateResources(Context context, String language) {

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return true;

    }

    /**
     * Later checks override earlier ones: no search gives the plain icon, a finished search the
     * second icon, and any near match the third.
     */
    private void highlightNearby() {

        String iconName = "icon_nearby_100";

        if (delegate.locationSearchOK) iconName = "icon_nearby_100_2"; // Location search done

        if (delegate.nearMatches.size() > 0) iconName = "icon_nearby_100_3"; // Matches found!

        int id = -1;

        // Resolves the drawable name through reflection on R.drawable. A missing name leaves id at
        // -1 and the icon unchanged.
        try {
            Class res = R.drawable.class;
            Field field = res.getField(iconName);
            id = field.getInt(null);
        }
        catch (Exception e) {
        }
        if (id > -1) {
            nearbyIcon.setImageResource(id);
        }

    }

    /**
     * Shows the grey icon while no upcoming fixtures are counted and the highlighted one once
     * delegate.myfixCount is above zero. The name is resolved the same way as in highlightNearby.
     */
    private void highlightFixtures() {

        String fixtureIcon = "icon_myfix_grey";

        if (delegate.myfixCount > 0) fixtureIcon = "icon_trans_fixtures_100_2"; // 1+ upcoming fixtures found

        int id = -1;

        try {
            Class res = R.drawable.class;
            Field field = res.getField(fixtureIcon);
            id = field.getInt(null);
        }
        catch (Exception e) {
        }
        if (id > -1) {
            fixturesIcon.setImageResource(id);
        }

    }

    /**
     * Redraws the first tab and records in delegate.fragmentIntact whether the adapter's first
     * item is still the newsfeedFragment this activity created.
     */
    private void displayNewsFeed() {
        if (pagerAdapter == null) return;
        // getItem returns the adapter's stored object. FragmentPagerAdapter calls getItem itself
        // only when its FragmentManager has no fragment for a position, so the fragment on screen
        // can be a different instance from this one.
        NewsfeedFragment frag = (NewsfeedFragment) pagerAdapter.getItem(0);
        frag.displayNewsFeed();

        if (newsfeedFragment == frag) {
            delegate.out2("Fragment 0 IS correct");
            delegate.fragmentIntact = true;
        }
        else {
            delegate.out2("Fragment 0 IS DIFFERENT!");
            delegate.fragmentIntact = false;
        }
    }

    /**
     * Prompts only when exactly one near match is known and a current location exists. Example:
     * one match whose ground is 250 m away and has no stored match token gets the dialog. Two near
     * matches, a distance of 400 m or more, or an existing token get nothing.
     */
    private void promptNearMatch() {

        delegate.out2("promptNearMatch()");
        delegate.out2("near matches: "
                + delegate.nearMatches.size());

        // Found just one nearby match?
        if (delegate.nearMatches.size() == 1) {

            selMatch = delegate.nearMatches.get(0);

            Ground g1 = selMatch.ground;
            // Only the coordinates of this Location are used; its provider name plays no part in
            // distanceTo.
            Location l1 = new Location("foo");
            l1.setLatitude(g1.latitude);
            l1.setLongitude(g1.longitude);

            if (delegate.myLocation == null) return;
            // distanceTo returns meters, the unit of the radius below.
            double dist = delegate.myLocation.distanceTo(l1);
            delegate.out2("Distance: " + dist);

            // Max distance in meters for the check-in prompt
            double radius = 400.0;

            delegate.out2("Radius: " + radius);

            if (dist < radius) {
                // An empty token marks the match as not yet registered, so
                // searchMatchAlreadyRegistered is false and the prompt can appear.
                String token = delegate.getMatchToken(selMatch);

                if (token.length() == 0) selMatch.searchMatchAlreadyRegistered = false;
                else selMatch.searchMatchAlreadyRegistered = true;

                if (!selMatch.searchMatchAlreadyRegistered) {
                    atStadium = true;

                    showAtStadiumDialogNew();
                }
            }

        }

    }

    @Override
    public void onPause() {

        super.onPause();

        // Release the background drawable callback
        View vb = findViewById(R.id.userbg);
        // Detaching the background drawable's callback means the drawable no longer invalidates or
        // references the view while the activity is paused.
        if (vb.getBackground() != null) vb.getBackground().setCallback(null);

    }

    @Override
    public void onDestroy() {

        // Unregistered before super.onDestroy, so the receivers registered in onCreate stop before
        // the activity is torn down.
        LocalBroadcastManager.getInstance(UserDrawerActivity.this).unregisterReceiver(positionReceiver);
        LocalBroadcastManager.getInstance(UserDrawerActivity.this).unregisterReceiver(chatReceiver);
        super.onDestroy();

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
        // front camera counts as having none.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Keeps fragments and their titles in two parallel lists that addFragment appends to together,
     * so one position indexes both. Callers call notifyDataSetChanged after adding to an adapter
     * already set on the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mlist = new ArrayList<>();
        private final List<String> mTilteList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        public void addFragment(Fragment fragment, String title) {

            mlist.add(fragment);
            mTilteList.add(title);

        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mTilteList.get(position);
        }
    }

    private void renewSession(boolean forceRenew) {

        delegate.out2("Renewing session, localgvok = " + delegate.localGVOK);
        renewingSession = true;

        // The news-check time is stamped even when the renewal stops for offline mode.
        delegate.lastNewsCheck = System.currentTimeMillis();

        // Offline mode returns before the task starts; renewingSession was already set to true
        // above.
        if (delegate.isOffline) return;

        locationPartofSession = false;

        // Clearing nearbyMatchesLoaded makes the nearby step at the end of the load chain query
        // the server again. The news feed is redrawn from current data while the request runs.
        delegate.nearbyMatchesLoaded = false;
        displayNewsFeed();

        pb.setVisibility(View.VISIBLE);
        // The arguments are user ID, session ID and language, read by index in doInBackground.
        RenewSessionTask theTask = new RenewSessionTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID, delegate.language);

    }

    /**
     * Posts the credentials and language as a form to the session endpoint on a background thread
     * and returns the raw body, or "error" on any exception. AsyncTask.execute runs tasks one
     * after another on a shared serial executor, so the AsyncTask subclasses here do not overlap.
     */
    private class RenewSessionTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            delegate.out2("CALLING RENEWSESSIONAPPEN");

            String usid = "";
            try {

                URL url;
                url = new URL("https://api.matchlog.example/renewsessionappen");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("lang", params[2]);
                urlParams.put("gf", "json");
                urlParams.put("haschat", "1");

                // Builds an application/x-www-form-urlencoded body in insertion order, which the
                // LinkedHashMap keeps. Each key and value is URL-encoded and pairs are joined with
                // '&'. Example: lang "en" then gf "json" becomes "lang=en&gf=json".
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // After URL-encoding, the body is plain ASCII, so its UTF-8 byte count equals its
                // character count and can go straight into Content-Length.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setRequestProperty("User-Agent", delegate.UAString);
                // Only the connect phase is limited, to 60 seconds; reading uses the connection's
                // default timeout.
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until read returns -1. The BufferedReader
                // underneath keeps this from becoming one stream read per character.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                usid = sb.toString();


            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // ends up as "error".
                delegate.out2(e.getMessage());
                usid = "error";
            }
            return usid;

        }

        @Override
        protected void onPostExecute(String usid) {
            processNewSession(usid);
        }

    }

    /**
     * Handles the renewal answer in three ways. "error" marks offline mode, and "login" opens the
     * login screen. Any other body is read as JSON whose fields are copied onto delegate before
     * the grounds load starts.
     */
    private void processNewSession(String response) {

        // The answer can arrive after the user has left the screen; touching views or starting
        // activities is then skipped.
        if (isFinishing() || isDestroyed()) return;

        renewingSession = false;

        // The toast appears before the tabs are added, so a failed renewal still gets the fixture
        // and photo tabs.
        if (response.equalsIgnoreCase("error")) {
            Toast.makeText(UserDrawerActivity.this, (String) getResources().getText(R.string.nonetwork), Toast.LENGTH_SHORT).show();
        }


        delegate.out2("GOT NEW SESSION!");

        // When setupAdapter has built the current adapter, both flags are already true and these
        // blocks are skipped. They add a tab only while its flag is false.
        if (!delegate.newfixfragmentAdded) {
            newfixFragment = new NewFixturesFragment();
            pagerAdapter.addFragment(newfixFragment, (String) getResources().getText(R.string.fixupdate));
            pagerAdapter.notifyDataSetChanged();
            delegate.newfixfragmentAdded = true;
        }

        if (!delegate.picstreamAdded) {
            picstreamFragment = new PicStreamFragment2();
            pagerAdapter.addFragment(picstreamFragment, (String) getResources().getText(R.string.photos));
            pagerAdapter.notifyDataSetChanged();
            delegate.picstreamAdded = true;
            // Photos are loaded right after the tab is added on this path.
            picstreamFragment.loadPhotos();
        }

        pb.setVisibility(View.INVISIBLE);

        // A transport failure switches the app to offline mode after the tabs are added and ends
        // the chain, so no grounds load follows.
        if (response.equals("error")) {
            delegate.isOffline = true;
            return;
        }

        // A plain "login" body sends the user to the login screen. Nothing below runs, so the
        // grounds and nearby steps wait for the next renewal.
        if (response.equals("login")) {

            Intent intent = new Intent(UserDrawerActivity.this, LoginActivity.class);
            startActivity(intent);

        }
        else {

            // Stays empty unless parsing gets as far as the "acts" field.
            String acts = "";

            // One try block covers every field. getString throws for a missing key and parseInt
            // for a non-number, and either skips all later fields. The friend update, login flag,
            // feed redraw and grounds load after the block still run.
            try {

                JSONObject jsonObj = new JSONObject(response);

                String s = jsonObj.getString("newsession");
                delegate.out2("New session? " + s);
                // "1" means the server issued a new session. The new ID replaces delegate.gUserSID
                // in memory, while the preferences store only the user ID.
                int newSessionCreated = Integer.parseInt(s);
                if (newSessionCreated == 1) {
                    String sid = jsonObj.getString("sid");
                    delegate.gUserSID = sid;
                    // Update gUserDBID preferences
                    SharedPreferences.Editor editor = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("gUserDBID",delegate.gUserDBID);
                    editor.commit();

                    delegate.newSessionCreated = true;

                }

                // The server's status string, such as "subscribed", becomes
                // delegate.subscriptionStatus before the Play check further down compares against
                // it.
                s = jsonObj.getString("premium");
                delegate.out2("Status: " + s);
                delegate.subscriptionStatus = s;
                // Both helpers receive the whole response, not a single field.
                delegate.changeYearLimit(response);
                delegate.changeMaxPics(response);

                // Club and rank shown in the drawer
                s = jsonObj.getString("srank");
                // The format is "clubID,rank": for "123,45", club 123 is looked up or created and
                // rank 45 is stored. Without a comma, parts[1] throws and the outer catch skips
                // the rest of the fields. The rank is kept only if the club resolves.
                if (s.length() > 0) {
                    String[] parts = s.split(",");
                    String clubDBID = parts[0];
                    String sRankStr = parts[1];
                    Club theClub = delegate.addClubIfNotExists(clubDBID);
                    int srank = Integer.parseInt(sRankStr);
                    if (theClub != null) {
                        delegate.sRankClub = theClub;
                        theClub.selfRank = srank;
                        delegate.sRank = srank;
                    }
                }

                // Comma-separated badge IDs are appended to delegate.badgeList rather than
                // replacing it, and hasBadges is set to true here.
                s = jsonObj.getString("badgelist");
                if (s.length() > 0) {
                    String[] parts = s.split(",");
                    for (int i = 0; i < parts.length; i++) {
                        int bid = Integer.parseInt(parts[i]);
                        delegate.badgeList.add(bid);
                    }
                    delegate.hasBadges = true;
                }


                s = jsonObj.getString("py");
                int pp = Integer.parseInt(s);
                // Any value other than 1 turns the yearly offer off.
                delegate.offerYearlySubscription = pp == 1;

                s = jsonObj.getString("onboard");
                int ob = Integer.parseInt(s);
                delegate.showOnboarding = ob == 1;
                delegate.out2("Show onboarding: " + delegate.showOnboarding);

                s = jsonObj.getString("shopnat");
                delegate.shopNat = s;

                s = jsonObj.getString("datecreated");
                delegate.dateCreated = s;
                // A creation date equal to delegate.masterLogoutDate, compared without case, is
                // blanked.
                if (s.equalsIgnoreCase(delegate.masterLogoutDate))
                    delegate.dateCreated = ""; // Not really a create date
                // Server can force a new GV load
                s = jsonObj.getString("forcegvload");
                delegate.out2("forcegvload = " + s);
                // "1" forces getTheGrounds to load the grounds from the server by clearing
                // localGVOK; other values leave the current setting.
                int iok = Integer.parseInt(s);
                delegate.out2("iok = " + iok);
                if (iok == 1)
                    delegate.localGVOK = false;

                // Force a new GV load after login
                if (delegate.returnedFromLogin)
                    delegate.localGVOK = false;


                // Cleared on every parsed session response.
                delegate.bucketmatchesOK = false;

                // Unlike the other fields, "ott" is optional. It is read only when present and
                // kept only when non-empty, so an earlier value survives otherwise.
                if (jsonObj.has("ott")) {
                    s = jsonObj.getString("ott");
                    if (s.length() > 0) {
                        delegate.ottString = s;
                        delegate.out2(s);
                    }
                }

                s = jsonObj.getString("connected");
                pp = Integer.parseInt(s);
                if (pp == 1) delegate.connectedToGoogle = true;
                else delegate.connectedToGoogle = false;

                s = jsonObj.getString("piccount");
                int piccount = Integer.parseInt(s);
                delegate.picsCount = piccount;
                delegate.out2("pics count: " + delegate.picsCount);

                s = jsonObj.getString("yearcount");
                yearCount = Integer.parseInt(s);
                // showYearStats is set to true here and not cleared in this method.
                if (withinDateInterval && yearCount > 0 ) {
                    delegate.showYearStats = true;
                }

                s = jsonObj.getString("answer");
                delegate.gUserAnswer = s;

                s = jsonObj.getString("question");
                int qint = Integer.parseInt(s);
                delegate.gUserSecretQuestion = qint;

                // highlightFixtures at the end of this block reads this count.
                s = jsonObj.getString("myfixcount");
                int myfixcount = Integer.parseInt(s);
                delegate.myfixCount = myfixcount;

                // Active promotion?
                s = jsonObj.getString("promotion");
                delegate.out2("promotion: " + s);
                // The promotion name is set only when non-empty, and neither it nor showPromotion
                // is reset here when the field comes back empty.
                if (s.length() > 0) {
                    delegate.showPromotion = true;
                    delegate.promotionName = s;
                }

                s = jsonObj.getString("crussia");
                int crussia = Integer.parseInt(s);
                // Only a value of 1 sets censorCountry, and nothing here sets it back to false.
                if (crussia == 1) {
                    delegate.censorCountry = true;
                }

                s = jsonObj.getString("promotionurl");
                delegate.out2("promotionurl: " + s);
                // Reads the same key a second time and stores it on delegate when non-empty.
                if (s.length() > 0) {
                    delegate.promotionURL = jsonObj.getString("promotionurl");
                }

                // "1" means a profile picture exists on the server.
                s = jsonObj.getString("pp");
                pp = Integer.parseInt(s);
                if (pp == 1)
                    hasProfilePicture = true;
                else
                    hasProfilePicture = false;

                alreadyHadProfilePicture = hasProfilePicture;
                delegate.hasPP = hasProfilePicture;
                delegate.out2("hasProfilePicture: " + hasProfilePicture);
                // setProfilePicture draws into the ImageView captured when the drawer last built
                // its profile row.
                setProfilePicture();

                s = jsonObj.getString("bm");
                delegate.bestMatchID = s;

                // Best-match data gets its own try block, so bad "bmy" or "bmyear" data skips only
                // these two fields. Entries are "matchID:yearKey" pairs stored with the year part
                // as key, so "m1:y1,m2:y2" maps y1 to m1 and y2 to m2.
                try {
                    s = jsonObj.getString("bmy");

                    if (s.length() > 0) {

                        String[] parts = s.split(",");

                        for (int j = 0; j < parts.length; j++) {
                            String[] parts2 = parts[j].split(":");
                            delegate.bestMatchIDYear.put(parts2[1], parts2[0]);
                        }


                    }

                    s = jsonObj.getString("bmyear");
                    delegate.bestEverMatchYear = s;
                } catch (Exception e) {
                    delegate.out2("EXCEPTION!!");
                    delegate.out2(e.getMessage());
                }

                // Needs more than one character, so a one-character value is ignored, while "7,9"
                // adds fan club IDs 7 and 9 and marks the user a member. Existing IDs in
                // fanclubIDs are not cleared first.
                s = jsonObj.getString("nfanclubs");
                if (s.length() > 1) {
                    delegate.isFanclubMember = true;
                    String[] fcs = s.split(",");

                    for (int i = 0; i < fcs.length; i++) {
                        delegate.fanclubIDs.add(fcs[i]);
                    }

                }

                // Check directly with the Play store
                getSubscriptionStatusFromGooglePlayV6();

                // Processed after the try block by processActs.
                acts = jsonObj.getString("acts");

                s = jsonObj.getString("uc1");
                if (s.length() > 0) {
                    // Format "clubID,count"; a value without a comma is ignored.
                    if (s.indexOf(",") > -1) {
                        String[] parts = s.split(",");
                        delegate.uc1Club = delegate.addClubIfNotExists(parts[0]);
                        delegate.uc1Count = Integer.parseInt(parts[1]);
                    }
                }

                // Load favorite clubs for this user
                s = jsonObj.getString("favclubs");
                // IDs containing '|' are created or looked up through addClubIfNotExists; other
                // IDs are looked up as national teams. Unresolved IDs go to extFavClubs, and a
                // club already in myClubs is not added twice.
                if (s.length() > 0) {
                    String[] parts = s.split(",");
                    boolean foundClubVisit = false;
                    for (String id : parts) {
                        Club theClub;
                        if (id.contains("|")) {
                            theClub = delegate.addClubIfNotExists(id);
                        }
                        else
                            theClub = delegate.nationalTeams.get(id);
                        if (theClub == null) {
                            delegate.extFavClubs.add(id);
                            continue;
                        }
                        if (!delegate.myClubs.contains(theClub)) {
                            delegate.myClubs.add(theClub);
                            foundClubVisit = true;
                        }
                    }
                }

                // IDs that addGroundIfNotExists cannot resolve go to extFavGrounds; a ground
                // already in favGrounds is not added twice.
                s = jsonObj.getString("favgrounds");
                if (s.length() > 0) {
                    String[] parts = s.split(",");
                    for (String id : parts) {

                        Ground theGround;
                        theGround = delegate.addGroundIfNotExists(id);
                        if (theGround == null) {
                            delegate.extFavGrounds.add(id);
                            continue;
                        }

                        // Not a registered favorite? Then add it
                        if (!delegate.favGrounds.contains(theGround))
                            delegate.favGrounds.add(theGround);
                    }
                }

                s = jsonObj.getString("allowchat");
                int ac = Integer.parseInt(s);
                // "0" limits chat to friends; any other number clears onlyFriendsChat.
                delegate.onlyFriendsChat = ac == 0;

                // Fixtures come "%%%"-separated, and entries that parseFixtureStringExt cannot
                // parse come back null and are skipped. These fill the near-match list that
                // promptNearMatch inspects.
                s = jsonObj.getString("nearmatches");
                if (s.length() > 0) {

                    String[] matches = s.split("%%%");
                    for (int i = 0; i < matches.length; i++) {

                        Match m = delegate.parseFixtureStringExt(matches[i]);

                        if (m != null) {
                            delegate.out2(m.getActText(""));
                            delegate.addNearMatch(m);
                        }
                    }
                }

                // The raw string is kept on delegate and then expanded by processCRankString.
                s = jsonObj.getString("crank");
                if (s.length() > 0) {
                    delegate.cRankCountries = s;
                    delegate.processCRankString();
                }
                delegate.out2("crank: " + s);

                s = jsonObj.getString("channels");
                if (s.length() > 0) {

                    // Each entry is split on '-', with the first piece as the name and the second
                    // as the time, so a channel name must not contain '-'. Example: "general-1700"
                    // with a stored time of 1500 queues "general-1500".
                    String[] channels = s.split(",");

                    for (String ch : channels) {
                        // Each entry is "channel-lastMessageTime"
                        String[] chparts = ch.split("-");
                        String chname = chparts[0];
                        long lmsOnServer = Long.parseLong(chparts[1]);

                        // Get stored long value for this channel
                        long lms = delegate.getLMSForChannel(chname);

                        // Newer message on the server: mark the channel for update
                        if (lmsOnServer > 0) {
                            // A server time of 0 is skipped. Only a server time newer than the
                            // stored one queues the channel, with the stored time attached.
                            if (lmsOnServer > lms) {
                                String msg = chname + "-" + lms;
                                delegate.updateMsgChannels.add(msg);
                            }
                        }

                    }
                    // The new-message flag is set only when some channel was queued; the drawer is
                    // then redrawn so the chat row shows its marker.
                    if (delegate.updateMsgChannels.size() > 0) {
                        delegate.newChatMessages = true;
                        theDrawerAdapter.notifyDataSetChanged();
                    }
                }

                // Cleared only after the forcegvload step above has read it.
                delegate.returnedFromLogin = false;
                delegate.setReturnedFromLogin(false);

                highlightFixtures();

            } catch (Exception e) {
                delegate.out2(e.getMessage());
            }

            // Runs even when JSON parsing failed, and its result decides whether friend details
            // are fetched after the grounds. userLoggedIn becomes true on every response that is
            // neither "error" nor "login".
            nf = delegate.updateFriends(response);
            delegate.userLoggedIn = true;

            // processActs also runs with empty acts when an ott string is present.
            if (acts.length() > 0 || delegate.ottString.length() > 0)
                delegate.processActs(acts);

            delegate.out2("Displaying news feed");
            displayNewsFeed();

            delegate.out2("Processed new session, localgvok = " + delegate.localGVOK);
            // Starts the grounds step of the load chain with the user's own ID.
            getTheGrounds(delegate.gUserDBID);

        }

}


    /**
     * Loads the user's visited grounds from the saved local file when delegate.localGVOK is true
     * and the file gives data, and otherwise from the server. Both paths end in processGrounds.
     */
    protected void getTheGrounds(String DBID) {

        delegate.out2("getTheGrounds()");

        boolean didLocalLoad = false;

        delegate.out2("localGVOK ? " + delegate.localGVOK);

        pb.setVisibility(View.VISIBLE);

        if (delegate.localGVOK) {

            delegate.out2("Loading gvs from local file");

            // Read gv file
            try {

                // Empty file content does not count as a local load: it falls through to the
                // server without changing localGVOK, while an exception also clears localGVOK.
                String jsonStr = delegate.loadMyGV();

                if (jsonStr.length() > 0) {
                    processGrounds(jsonStr);
                    didLocalLoad = true;
                }

            }
            catch (Exception e) {
                delegate.out2(e.getMessage());
                didLocalLoad = false;
                delegate.localGVOK = didLocalLoad;
            }

        }

        if (!didLocalLoad) {

            delegate.out2("Loading gv from server");
            loadingDBID = DBID;

            // Only a "US" nationality is sent as devicenat; every other nationality sends none.
            String rqNat = "";
            if (delegate.gUserNat.equalsIgnoreCase("US")) {
                rqNat = "US";
            }
            GetGroundsTask theTask = new GetGroundsTask();
            theTask.execute(delegate.gUserDBID, delegate.gUserSID, DBID, rqNat);

        }

    }

    /**
     * Fetches the grounds visited by the given bio ID. Any exception yields "error", which
     * processGrounds cannot parse as JSON and drops without moving the chain on.
     */
    private class GetGroundsTask  extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;

                url = new URL("https://api.matchlog.example/userbio2extclubs");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("bioID", params[2]);

                // devicenat is added only for a non-empty nationality, so the body has four or
                // five fields.
                String networkNat = params[3];
                if (networkNat.length() > 0)
                    urlParams.put("devicenat", networkNat);

                urlParams.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : urlParams.entrySet()) {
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
                conn.setConnectTimeout(60 * 1000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                String jsonStr = sb.toString();
                return jsonStr;

            } catch (Exception e) {

                String str = "error";
                return str;

            }


        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread, the same thread the local-file path uses.
            processGrounds(response);
        }

    }

    /**
     * Registers visit counts on known grounds and collects unknown ground IDs. It applies club
     * visits, may save the response as the local file, then moves the chain on to missing grounds
     * or the next step. A JSON parse failure returns without moving the chain on.
     */
    private void processGrounds(String response) {

        if (isFinishing() || isDestroyed()) return;

        delegate.out2("Received the grounds:");
        delegate.out2(response);
        pb.setVisibility(View.INVISIBLE);

        // The exact server message is shown in a dialog and the chain stops.
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }

        // An empty response skips parsing but still reaches the save, drawer and chain steps
        // below.
        if (response.length() != 0) {
            // g holds ground ids plus visits, e.g. "2806983:1"
            // cc holds club visits

            JSONObject jsonObj;
            int numVisitsMatches = 0;

            try {

                jsonObj = new JSONObject(response);
                // An empty object "{}" is treated as a failed load: an error message is shown and
                // no further steps run.
                if (jsonObj.length() == 0) {
                    String msg = (String)getResources().getText(R.string.failedbio);
                    showMsgError(msg);
                    return;
                }

                // "gc" is required; a missing key jumps to the outer catch and stops the chain.
                String gcount = jsonObj.getString("gc");
                delegate.groundCount = Integer.parseInt(gcount);

                theDrawerAdapter.notifyDataSetChanged();

                boolean hasg = jsonObj.has("g");

                // "g" carries a JSON object encoded as a string, which is parsed a second time.
                // Example: {"100":"3","200":"1"} adds 4 to numVisitsMatches, and registers 3 and 1
                // visits on grounds 100 and 200 when delegate.grounds knows them.
                if (hasg) {

                    JSONObject gDict;
                    try {

                        gDict = new JSONObject(jsonObj.getString("g"));

                        Iterator<String> iter = gDict.keys();
                        while (iter.hasNext()) {

                            String key = iter.next();
                            int numVisits = Integer.parseInt(gDict.getString(key));
                            numVisitsMatches += numVisits;

                            // Unknown IDs are appended to missingGrounds, giving for example
                            // "100,200", which getMissingGrounds requests afterwards.
                            Ground theGround = delegate.grounds.get(key);
                            if (theGround == null) {
                                if (missingGrounds.length() == 0) missingGrounds = key;
                                else missingGrounds += "," + key;
                            }
                            else {
                                theGround.registerVisits(numVisits);
                                // A ground enters myGrounds at most once through this check,
                                // though registerVisits is called for it on every load.
                                if (!delegate.myGrounds.contains(theGround)) delegate.addToMyGrounds(theGround);

                            }
                        }
                    }
                    catch (Exception e) {
                        delegate.out2("EXCEPTION PARSING ground dict");
                        delegate.out2(e.toString());
                    }

                } else {

                   // Fallback: comma separated "groundID:visits" entries
                    try {
                        // Same rules as the dictionary form, parsed from "groundID:visits" entries
                        // such as "100:3,200:1". An entry without ':' throws and ends the loop,
                        // keeping the grounds handled so far.
                        String groundVisits = jsonObj.getString("gstring");
                        String[] entries = groundVisits.split(",");
                        for (String oneEntry : entries) {
                            String[] entryParts = oneEntry.split(":");
                            String key = entryParts[0];
                            int numVisits = Integer.parseInt(entryParts[1]);
                            numVisitsMatches += numVisits;

                            Ground theGround = delegate.grounds.get(key);
                            if (theGround == null) {
                                if (missingGrounds.length() == 0) missingGrounds = key;
                                else missingGrounds += "," + key;
                            }
                            else {
                                theGround.registerVisits(numVisits);
                                if (!delegate.myGrounds.contains(theGround)) delegate.addToMyGrounds(theGround);
                            }
                        }
                        delegate.out2("match count = " + numVisitsMatches);
                    }
                    catch (Exception e) {
                        delegate.out2("EXCEPTION PARSING gstring");
                        delegate.out2(e.toString());
                        pb.setVisibility(View.INVISIBLE);
                    }
                }

                try {

                    // Club visits have their own try block, so a failure there keeps the ground
                    // results already applied.
                    String cvisits = jsonObj.getString("cc");
                    delegate.processClubVisits(cvisits,null);

                }
                catch (Exception e) {
                    delegate.out2("EXCEPTION PROCESSING CLUB VISITS!");
                    delegate.out2(e.toString());
                    pb.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                pb.setVisibility(View.INVISIBLE);
                return;
            }

        }

        // Stored grounds, save as file
        if (delegate.myGrounds.size() > 0) {

            // Having any visited ground turns off the welcome state.
            delegate.showWelcome = false;

            // Writes only when this load came from the server. Saving the response lets the next
            // getTheGrounds read the file instead, and useLocalGVFile is called only after a
            // successful save.
            if (!delegate.localGVOK) {

                delegate.out2("Saving gvs to local file");

                // Next time the local file can be read instead of calling the server
                if (delegate.saveMyGV(response)) {
                    delegate.useLocalGVFile();
                }

            }

        }

        // On the first completed load after start, the drawer opens once and justStarted is
        // cleared.
        if (delegate.justStarted) {
            theDrawerAdapter.notifyDataSetChanged();
            mDrawerLayout.openDrawer(Gravity.START); // Open drawer
            delegate.justStarted = false;
        }

        displayNewsFeed();

        pb.setVisibility(View.INVISIBLE);

        // Missing ground details come first. processMissingGrounds then takes over the rest of the
        // chain, in the same order as the else branch here.
        if (missingGrounds.length() > 0) {
            delegate.out2("Fetching missing grounds...");
            getMissingGrounds();
        }
        else {

            // Ground distances are computed once per process, guarded by
            // groundDistancesCalculated.
            if (!delegate.groundDistancesCalculated) {
                 delegate.calculateGroundDistances("UserDrawer processGrounds");
            }

            delegate.setGroundsVisitedPerLeague();

            // All grounds loaded
            if (nf) {
                // Next step order: friend details when nf is set, else provisional results when
                // any are pending, else nearby matches. Each later step calls the next one itself.
                delegate.out2("Getting friend details...");
                getFriendDetails();
            }
            else if (delegate.provMatches.length() > 0) {
                delegate.out2("Getting checkin results...");
                getProvResults();
            }
            else {
                delegate.out2("Checking for nearby matches...");
                getNearbyMatches();
            }

        }

    }

    /**
     * Sends the IDs of friends flagged with fetchDetails, joined by spaces, for example "11 12
     * 13". With no flagged friend no request starts, and the chain stops here.
     */
    public void getFriendDetails() {

        delegate.out2("getFriendDetails()");

        String ulist = "";

        for (Friend f : delegate.myFriends) {
            if (f.fetchDetails) {
                if (ulist.length() > 0) ulist += " " + f.DBID;
                else ulist = f.DBID;
            }
        }

        if (ulist.length() > 0) {

            delegate.out2("Sending this list of friend ids: " + ulist);

            pb.setVisibility(View.VISIBLE);

            FriendDetailsTask theTask = new FriendDetailsTask();
            theTask.execute(delegate.gUserDBID, delegate.gUserSID, ulist);

        }

    }

    /**
     * Posts the space-separated friend IDs and returns the raw body, or "error" on any exception.
     */
    private class FriendDetailsTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/getuserinfo");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("ulist", params[2]);
                urlParams.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();


            } catch (Exception e) {
                return "error";
            }


        }

        @Override
        protected void onPostExecute(String response) {
            processFriendDetailsResponse(response);
        }

    }

    /**
     * Hands friend data to delegate, then continues the chain with provisional results or nearby
     * matches.
     */
    private void processFriendDetailsResponse(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // Server authentication and NoneType errors show a toast and stop the chain here.
        if (response.contains("Server authentication error")) {
            delegate.out2("SERVER ERROR (error)!!");
            Toast.makeText(getBaseContext(), (String) getResources().getText(R.string.servererror), Toast.LENGTH_SHORT).show();
            return;
        }

        if (response.contains("NoneType")) {
            delegate.out2("SERVER ERROR (NoneType)!!");
            Toast.makeText(getBaseContext(), (String) getResources().getText(R.string.servererror), Toast.LENGTH_SHORT).show();
            return;
        }

        // A transport failure arrives as "error", which matches neither check above; it is passed
        // to addFriendDetails before the chain continues.
        if (response.length() != 0) {
            delegate.addFriendDetails(response);
        }

        if (delegate.provMatches.length() > 0) getProvResults();
        else getNearbyMatches();


    }

    /**
     * Sends delegate.provMatches as the match visit IDs to look up; no progress bar is shown for
     * this step.
     */
    private void getProvResults() {
        delegate.out2("getProvResults()");

        GetProvResultsTask theTask = new GetProvResultsTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID, delegate.provMatches);
    }

    /**
     * Posts the provisional match visit IDs and returns the raw body, or "error" on any exception.
     */
    private class GetProvResultsTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/getmatchdata");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                // Match visit ids to query
                urlParams.put("mvids", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                String matchVisitDBIDs = sb.toString();
                return matchVisitDBIDs;


            } catch (Exception e) {

                String str = "error";
                return str;

            }

        }

        @Override
        protected void onPostExecute(String response) {
            processProvResultsResponse(response);
        }

    }


    /**
     * Removes from the provisional list each match visit the server answered for, then continues
     * to nearby matches whatever the outcome.
     */
    private void processProvResultsResponse(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // Any body containing "error" skips the removals.
        if (!response.contains("error")) {

            if (response.length() > 0) {
                // Entries are ':'-separated, and the first comma field of each is the match visit
                // ID, so "51,2,1:52,0,0" removes 51 and 52.
                String[] entries = response.split(":");
                for (int i = 0; i < entries.length; i++) {

                    String mEntry = entries[i];
                    String[] mParts = mEntry.split(",");
                    String mvID = mParts[0];
                    delegate.removeProvMatch(mvID);
                }
            }
        }

        getNearbyMatches();

    }

    /**
     * Last step of the chain, and also the callback target of loadNearbyMatches. It loads from the
     * server at most once per session renewal. On any skip condition it marks the location search
     * done and may prompt a check-in.
     */
    private void getNearbyMatches() {

        delegate.out2("getNearbyMatches()");
        delegate.out2("nearbyMatchesLoaded: " + delegate.nearbyMatchesLoaded);
        delegate.out2("gotLocation: " + delegate.gotLocation);
        delegate.out2("locationPartofSession: " + locationPartofSession);

        // Skipped when already loaded, when no location is known, or when the session supplied the
        // location. The load's success callback sets nearbyMatchesLoaded and calls this method
        // again, which then takes this branch.
        if (delegate. nearbyMatchesLoaded ||
                !delegate.gotLocation ||
                locationPartofSession
        ) {
            delegate.locationSearchOK = true;
            highlightNearby();
            if (delegate.userLoggedIn) {
                promptNearMatch();
            }
            return;
        }

        delegate.out2("Calling loadNearbyMatches()...");

        loadNearbyMatches();

    }

    /**
     * Shows a message dialog that closes itself after 2 seconds. The no-argument Handler binds to
     * the calling thread's looper, so this must run on a thread that has one, such as the UI
     * thread.
     */
    private void showMsg(final String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

        builder.setTitle("").
                setMessage(msg).
                setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);

    }

    /**
     * Same auto-closing pattern, with the message as the title and an alert icon.
     */
    private void showMsgError(final String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2);
        builder.setTitle(msg).
        setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();

        dialog.show();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);

    }

    /**
     * Builds and shows the check-in dialog for selMatch, with team names, logos and ground name in
     * a custom view.
     */
    private void showAtStadiumDialogNew() {

        if (checkinDialogVisible) return;

        // Show fewer than 3 times per session
        dialogCount += 1;
        // The count rises before the test, so the first two calls can show a dialog and the third
        // and later return: 0 to 1 shows, 1 to 2 shows, 2 to 3 stops.
        if (dialogCount >= 3) return;
        checkinDialogVisible = true;

        // Make sure the drawer is closed!
        mDrawerLayout.closeDrawer(Gravity.START);

        String message = "\n" + selMatch.homeTeam.name;
        message += " - ";
        message += selMatch.awayTeam.name + "\n";
        message += selMatch.ground.name + "\n\n";
        message += (String) getResources().getText(R.string.resultlater);
        String title = (String) getResources().getText(R.string.checkin) + "?";

        AlertDialog.Builder builder;

        // The theme integer passed to the builder depends on darkMode.
        if (!darkMode) {
            builder = new AlertDialog.Builder(this, 3);
        }
        else {
            builder = new AlertDialog.Builder(this, 2);
        }

        View checkInView = LayoutInflater.from(this).inflate(R.layout.checkin2, null);

        Ground theGround = selMatch.ground;
        String theDBID = theGround.dbID;

        // Set ground name, logos and team names on view
        TextView groundname = (TextView) checkInView.findViewById(R.id.groundname);

        // Shrinks long ground names: over 30 characters gives 14, 26 to 30 gives 16, 21 to 25
        // gives 18, and 20 or fewer keep the layout's size. The values are in scaled pixels; a
        // 27-character name gets 16.
        if (theGround.name.length() > 30) groundname.setTextSize(14); // small
        else if (theGround.name.length() > 25) groundname.setTextSize(16); // Medium
        else if (theGround.name.length() > 20) groundname.setTextSize(18);

        groundname.setText(theGround.name);

        LinearLayout cil = (LinearLayout) checkInView.findViewById(R.id.checkinheader);
        cil.setAlpha(0.85f);
        cil.bringToFront();

        LinearLayout cil2 = (LinearLayout) checkInView.findViewById(R.id.llmatchinfo);
        cil2.setAlpha(0.85f);

        ImageView homelogo = (ImageView) checkInView.findViewById(R.id.clublogoht);
        ImageView awaylogo = (ImageView) checkInView.findViewById(R.id.clublogoat);

        TextView hometeamLabel = (TextView) checkInView.findViewById(R.id.tvHometeam);
        TextView awayteamLabel = (TextView) checkInView.findViewById(R.id.tvAwayteam);
        Club homeClub = selMatch.homeTeam;
        hometeamLabel.setText(homeClub.name);
        if (homeClub.nationalTeam) {
            // National team logos are bundled drawables named "c" plus the country's dbID, found
            // by reflection; a missing one leaves the layout's default image.
            String tid = "c" + delegate.getNKCountry(homeClub.nk).dbID;
            int id = -1;
            try {
                Class res = R.drawable.class;
                Field field = res.getField(tid);
                id = field.getInt(null);
            }
            catch (Exception e) {
            }
            if (id > -1) {
                homelogo.setImageResource(id);
            }
        }
        else {
            String htUrl = "https://logos.matchlog.example/" + homeClub.dbID + ".png";

            // Club logos load from the network by club ID with a default placeholder. Loading
            // through the application context ties the request to the app's lifecycle rather than
            // to this activity's.
            Glide.with(getApplicationContext()).load(htUrl).
                    placeholder(R.drawable.defaultclublogo).
                    into(homelogo);
        }
        Club awayClub = selMatch.awayTeam;
        awayteamLabel.setText(awayClub.name);
        if (awayClub.nationalTeam) {
            String tid = "c" + delegate.getNKCountry(awayClub.nk).dbID;
            int id = -1;
            try {
                Class res = R.drawable.class;
                Field field = res.getField(tid);
                id = field.getInt(null);
            }
            catch (Exception e) {
            }
            if (id > -1) {
                awaylogo.setImageResource(id);
            }
        }
        else {
            String atUrl = "https://logos.matchlog.example/" + awayClub.dbID +  ".png";
            Glide.with(getApplicationContext()).load(atUrl).
                    placeholder(R.drawable.defaultclublogo).
                    into(awaylogo);
        }

        builder.setView(checkInView);

        // Yes clears the visible flag and saves the visit; No clears it and cancels the dialog.
        builder.setTitle(title).
                setIcon(R.drawable.mygroundsround64).
                setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        checkinDialogVisible = false;

                        saveMatchToServer();

                    }
                }).
                setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        checkinDialogVisible = false;
                        dialog.cancel();
                    }
                });
        builder.create().show();


    }

    /**
     * Posts the visit for selMatch. The beingRegistered flag on the match blocks a second submit
     * while one is in flight.
     */
    private void saveMatchToServer() {

        if (selMatch.beingRegistered) return;

        pb.setVisibility(View.VISIBLE);

        selMatch.beingRegistered = true;

        String hNatTeam, hTeamID, aNatTeam, aTeamID;

        hTeamID = selMatch.homeTeam.dbID;
        hNatTeam = "";
        aTeamID = selMatch.awayTeam.dbID;
        aNatTeam = "";

        // National teams are sent by name with team ID "0"
        if (selMatch.homeTeam.nationalTeam) {
            // A national team is sent as "dbID|name" with team ID "0"; for dbID 7 and name X the
            // fields become "7|X" and "0".
            hNatTeam = selMatch.homeTeam.dbID + "|" + selMatch.homeTeam.name;
            hTeamID = "0";
        }

        if (selMatch.awayTeam.nationalTeam) {
            aNatTeam = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
            aTeamID = "0";
        }

       // Stadium mode is reported as "1", otherwise "0".
       String mode = "0";

       if (delegate.stadiumMode) mode = "1";

        // SaveMatchTask reads these values by index, so their order has to match the indexes used
        // there.
        SaveMatchTask theTask = new SaveMatchTask();
        theTask.execute(delegate.gUserDBID,
                delegate.gUserSID,
                selMatch.ground.dbID, // GID
                hTeamID,
                hNatTeam,  // Only if national team
                aTeamID,
                aNatTeam,  // Only if national team
                delegate.dateAsDBString(selMatch.date),
                Integer.toString(selMatch.homeScore),
                Integer.toString(selMatch.awayScore),
                selMatch.attendance,
                selMatch.competition,
                "0", // Provisional status
                selMatch.matchDBID, // matchID
                selMatch.matchVisitDBID, // matchVisitID
                selMatch.fixtureID, // fixtureID
                mode); // stadiumMode

    }

    /**
     * Posts the visit and returns the raw body, or "error" on any exception.
     */
    private class SaveMatchTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/addmatchvisit");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("groundID", params[2]);
                urlParams.put("homeTeamID", params[3]);
                // The team name field is added only when the ID is the "0" marker set for national
                // teams.
                if (params[3] == "0")
                    urlParams.put("homeTeamName", params[4]);
                urlParams.put("awayTeamID", params[5]);
                if (params[5] == "0")
                    urlParams.put("awayTeamName", params[6]);
                urlParams.put("matchDate", params[7]);
                // Scores
                urlParams.put("homeScore", params[8]);
                urlParams.put("awayScore", params[9]);
                urlParams.put("attendance", params[10]);
                // The competition passed at index 11 is sent under "notes".
                urlParams.put("notes", params[11]);
                urlParams.put("prov", "2");
                urlParams.put("badgestats", "1");
                urlParams.put("fixtureID", params[15]);
                urlParams.put("stadiummode", params[16]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                return sb.toString();


            } catch (Exception e) {

                String str = "error";
                return str;

            }

        }

        @Override
        protected void onPostExecute(String response) {
            processSaveMatchResponse(response);
        }

    }

    /**
     * Clears the badge display flags first, so they reset even when saving failed. On success it
     * updates club visits, hands the response to delegate, selects the match and opens the
     * at-match screen.
     */
    private void processSaveMatchResponse(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // Clear temp flags
        delegate.completeBadgeShown = false;
        delegate.countryBadgeShown = false;
        delegate.clubBadgeShownAT = false;
        delegate.clubBadgeShownHT = false;
        delegate.groundAnniversaryBadgeShown = false;
        delegate.groundBadgeShown = false;
        delegate.didJustEarnGroundAnniversaryBadge = false;
        delegate.didJustEarnGroundBadge = false;
        delegate.didJustEarnClubBadgeHT = false;
        delegate.didJustEarnClubBadgeAT = false;
        delegate.didJustCompleteLeague = false;
        delegate.didJustVisitNewCountry = false;

        // Any body containing "error" shows the failure message and stops.
        if (response.indexOf("error") != -1) {
            showMsgError((String)getResources().getText(R.string.couldnotstorematch));
            return;
        }

        try {

            // A failure while updating club visits is swallowed, so the rest of the check-in still
            // runs.
            delegate.updateClubVisitsMatchCheckin(selMatch.homeTeam, selMatch.awayTeam, true);

        }
        catch (Exception e) {

        }

        // Stops using the saved grounds file, so the next grounds load comes from the server and
        // includes this visit.
        delegate.dontUseLocalGVFile();
        delegate.processSavedAtMatch(selMatch, response);

        delegate.selectedMatch = selMatch;
        delegate.selectedGround = selMatch.ground;
        delegate.selectedCheckinMatch = selMatch;
        delegate.matchesNeedRefresh = true;

        // Pass checkin data to the at-match activity
        selMatch.searchMatchAlreadyRegistered = true;
        Intent intent = new Intent(this, AtMatchActivity.class);
        startActivity(intent);


    }

    // The premium dialog of the other screens; the fragments call it for premium-only items.
    public void showPremiumDialog() {
        String msg = "\n" + (String) getResources().getText(R.string.promsg1) + "\n\n"
                + (String) getResources().getText(R.string.promsg3) + "\n\n";
        // The message TextView exists only after show, which is why it is looked up and restyled
        // afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle("Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(UserDrawerActivity.this, SubscriptionActivity.class));
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1, 1, 1, 1);
        tv.setTextSize(16);
    }

    /**
     * Loads stored check-ins and then asks the server for user updates; processUpdatedNewsfeed
     * handles the answer.
     */
    public void updateNewsfeed() {

        delegate.loadCheckins();

        UpdateNewsfeedTask theTask = new UpdateNewsfeedTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID);

    }

    /**
     * Posts the credentials and returns the raw body, or "error" on any exception.
     */
    private class UpdateNewsfeedTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/getuserupdates9ext");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("gf", "1");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                String jsonStr = sb.toString();
                return jsonStr;

            } catch (Exception e) {

                delegate.out2(e.getMessage());

                String str = "error";
                return str;

            }

        }

        @Override
        protected void onPostExecute(String response) {
            processUpdatedNewsfeed(response);
        }

    }

    /**
     * Unless the activity is gone, it stops the refresh spinner and redraws the drawer and feed.
     * New activities and friend requests are applied only for a non-empty body without "NoneType"
     * or "error".
     */
    private void processUpdatedNewsfeed(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);
        // Tries the stored fragment first and the adapter's first item second; failures in either
        // are ignored.
        try {
            newsfeedFragment.swipeLayout.setRefreshing(false);
        }
        catch (Exception e) {

            try {
                NewsfeedFragment frag = (NewsfeedFragment) pagerAdapter.getItem(0);
                frag.swipeLayout.setRefreshing(false);
            }
            catch (Exception e2) {

            }

        }

        if (response.contains("NoneType") || response.contains("error")) {
            // Server error, move on
            theDrawerAdapter.notifyDataSetChanged();
            displayNewsFeed();
            Toast.makeText(getBaseContext(), (String) getResources().getText(R.string.servererror), Toast.LENGTH_SHORT).show();
        }
        else {

            if (response.length() == 0) {

                // Nothing new
                theDrawerAdapter.notifyDataSetChanged();
                displayNewsFeed();

            }
            else {

                // A parse failure keeps whatever was applied before it, and the redraw below runs
                // regardless.
                try {

                    JSONObject jsonObj = new JSONObject(response);

                    String acts = jsonObj.getString("acts");

                    delegate.processActs(acts);

                    // Process friend requests
                    delegate.updateFriendRequests(response);

                }
                catch (Exception e) {
                    delegate.out2(e.getMessage());
                }

                theDrawerAdapter.notifyDataSetChanged();
                displayNewsFeed();

            }

        }

    }

    /**
     * Loads the profile picture for the user ID into the drawer's profile view when the session
     * reported one.
     */
    private void setProfilePicture() {

        if (hasProfilePicture) {
            profilePicture.setVisibility(View.VISIBLE);
            String url = "https://pics.matchlog.example/" + delegate.gUserDBID +  ".png";
            Glide.with(getApplicationContext()).load(url).into(profilePicture);
        }

    }

    /**
     * With no billing client it starts a connection instead, whose successful setup calls this
     * method again. Otherwise it queries active subscriptions asynchronously and passes the result
     * to handlePurchaseResults.
     */
    private void getSubscriptionStatusFromGooglePlayV6() {

        if (UserDrawerActivity.this.delegate.billingClient == null) {
            connectToGooglePlay();
            return;
        }

        UserDrawerActivity.this.delegate.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList) {
                        handlePurchaseResults(billingResult, purchasesList);
                    }
                }
        );

    }

    /**
     * Compares Play's subscriptions with the server's status and calls processPurchase only when
     * they disagree. Example: server "subscribed" with no valid Play purchase sends an empty
     * purchase. Server "expired" with a valid purchase sends that purchase. Agreement sends
     * nothing.
     */
    private void handlePurchaseResults(BillingResult billingResult, List purchasesList) {

        if (billingResult == null) {
            delegate.out2("BillingResult is null! Returning.");
            return;
        }

        // A null list is handled the same way as an empty one.
        if (purchasesList == null) {

            delegate.out2("Purchase list is null!");

            delegate.out2("No subscriptions found.");
            delegate.out2("Server says " + delegate.subscriptionStatus + ", Play says NOT subscribed");
            if (delegate.subscriptionStatus.equalsIgnoreCase("subscribed")) {
                subPurchase = null;
                processPurchase();
            }

            return;

        }

        if (purchasesList.size() == 0) {
            delegate.out2("No subscriptions found.");
            delegate.out2("Server says " + delegate.subscriptionStatus + ", Play says NOT subscribed");
            if (delegate.subscriptionStatus.equalsIgnoreCase("subscribed")) {
                subPurchase = null;
                processPurchase();
            }
        }
        else {

            ArrayList<Purchase> okPurchases = new ArrayList<Purchase>();

            for (Object obj : purchasesList) {
                Purchase purchase = (Purchase) obj;

                if (purchase.getPurchaseState() == 1) {

                    // A purchase counts when any of its product IDs matches either configured ID,
                    // ignoring case.
                    Boolean pidOK = false;
                    // Accept only our own product IDs
                    for (String s : purchase.getProducts()) {
                        if (s.equalsIgnoreCase(delegate.productID1) || s.equalsIgnoreCase(delegate.productID2)) {
                            pidOK = true;
                            break;
                        }
                        else {
                            delegate.out2("Invalid product ID: " + s);
                            continue;
                        }
                    }

                    if (!pidOK) {
                        delegate.out2("No valid product IDs found in purchases!");
                        delegate.out2("No subscriptions found.");
                        continue;
                    }

                    okPurchases.add(purchase);
                }
                else {
                    delegate.out2("Purchase state is : " + purchase.getPurchaseState() );
                }
            }



            int purCount = okPurchases.size();

            if (purCount == 0) {

                // Tell the server only when it still thinks the user is subscribed
                delegate.out2("No valid purchases returned.");
                delegate.out2("Server says " + delegate.subscriptionStatus + ", Play says NOT subscribed");
                if (delegate.subscriptionStatus.equalsIgnoreCase("subscribed")) {
                    subPurchase = null;
                    processPurchase();
                }

            }
            else {

                // When several purchases qualify, the first one in Play's order is used.
                Purchase purchase = okPurchases.get(0);
                subPurchase = purchase;

                delegate.out2("Server says " + delegate.subscriptionStatus + ", Play says subscribed");

                // Only pass on the purchase if the server does not already say the user IS subscribed
                if (!delegate.subscriptionStatus.equalsIgnoreCase("subscribed")) {
                    processPurchase();
                }

            }
        }
    }

    /**
     * Uploads the purchase token, time, product and order ID, or empty values with time "0" when
     * subPurchase is null. A purchase not in the PURCHASED state is not sent;
     * needToCheckGooglePlay is set so a later pass checks again.
     */
    private void processPurchase() {

        String token = "";
        String productID = "";
        String orderID = "";
        long ptime = 0;

        if (subPurchase != null) {
            
            // Process the results, call server
            token = subPurchase.getPurchaseToken();
            ptime = subPurchase.getPurchaseTime();
            // Only the first product ID of the purchase is sent.
            productID = subPurchase.getProducts().get(0);
            orderID = subPurchase.getOrderId();

            delegate.out2("Processing purchase...");
            delegate.out2("Token = " + (token != null && token.length() > 0 ? "(present)" : "(missing)"));
            delegate.out2("Product ID: " + productID);

            if (!(subPurchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED)) {
                delegate.out2("Purchase status: " + subPurchase.getPurchaseState());
                delegate.needToCheckGooglePlay = true;
                return;
            }

        }

        ProcessPurchaseTask theTask = new ProcessPurchaseTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID, token, ptime + "", productID, orderID);

    }

    /**
     * Posts the purchase fields and returns the raw body, or "error" on any exception.
     */
    private class ProcessPurchaseTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String ... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/uploadgptoken");

                Map<String,Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("token", params[2]);
                urlParams.put("ptime", params[3]);
                urlParams.put("productID", params[4]);
                urlParams.put("orderID", params[5]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : urlParams.entrySet()) {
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
                conn.setConnectTimeout(60*1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();

            } catch (Exception e) {
                delegate.out2(e.toString());
                String success = "error";
                return success;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            processResponse(response);
        }

    }

    /**
     * Stores the server's reply as the subscription status, acknowledges the purchase with Play
     * when needed and redraws the drawer's premium row.
     */
    private void processResponse(String response) {

        if (isFinishing() || isDestroyed()) return;

        delegate.out2(response);

        // The whole body becomes the status, including "error" after a failed request.
        delegate.subscriptionStatus = response;

        // With no purchase there is nothing to acknowledge; the flag makes the next pass through
        // proceedOnceGranted query Play again.
        if (subPurchase == null) {
            delegate.needToCheckGooglePlay = true;
            return;
        }

        if (delegate.subscriptionStatus.equalsIgnoreCase("subscribed") || delegate.subscriptionStatus.equalsIgnoreCase("grace")) {
            // Done, avoid loop
            delegate.needToCheckGooglePlay = false;
        }

        // Acknowledged only after the server has received the token.
        if (!subPurchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(subPurchase.getPurchaseToken())
                            .build();
            delegate.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }

        theDrawerAdapter.notifyDataSetChanged();

    }

    /**
     * Builds the drawer rows: a status row, a profile row, a name row and eleven menu rows.
     * getView ignores convertView and inflates a fresh row each time, so rows of different layouts
     * are never mixed through reuse.
     */
    private class DrawerAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public DrawerAdapter() {
            super();
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
           return 14;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return "";
        }


        // Rows:
        // 0: network status cell
        // 1: user profile picture and user ranking
        // 2: user name
        // 3-13: menu items

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Offline takes precedence over stadium mode; with neither, the row is transparent and
            // empty.
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.premiumcell, parent, false);

                TextView premiumLabel = (TextView) convertView.findViewById(R.id.premiumLabel);

                if (delegate.isOffline) {

                    convertView.setBackgroundColor(Color.parseColor("#ef3304"));
                    premiumLabel.setText("OFFLINE");
                    premiumLabel.setTextColor(Color.WHITE);

                }
                else if (delegate.stadiumMode) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.yellowcolor));

                    String stadiumTxt = getResources().getText(R.string.slownetwork).toString();
                    stadiumTxt = stadiumTxt.toUpperCase();
                    premiumLabel.setText(stadiumTxt);
                    premiumLabel.setTextColor(Color.BLACK);
                }
                else {
                    premiumLabel.setText("");
                    convertView.setBackgroundColor(0x00);
                }

            }
            else if (position == 1){

                // profilePicture is reassigned each time this row is built, and setProfilePicture
                // draws into it.
                convertView = mInflater.inflate(R.layout.drawer_profilecell, parent, false);

                FrameLayout userFrame = (FrameLayout)convertView.findViewById(R.id.userimage);
                profilePicture = (ImageView)convertView.findViewById(R.id.userFBimage);
                profilePicture.setVisibility(View.VISIBLE);

                if (delegate.hasPP) {

                    profilePicture.setVisibility(View.VISIBLE);

                    String url = "https://pics.matchlog.example/" + delegate.gUserDBID +  ".png";

                    // Disk caching is off, so a picture replaced at the same URL is fetched again
                    // instead of coming from the disk cache.
                    Glide.with(getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).into(profilePicture);
                    profilePicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    profilePicture.setClipToOutline(true);

                }

                userFrame.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(UserDrawerActivity.this, MyProfileActivity.class);
                        startActivity(intent);


                    }
                });

                ImageView clubLogo = (ImageView)convertView.findViewById(R.id.clubLogo);

                clubLogo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (delegate.sRankClub == null) return;

                        delegate.selectedClub = delegate.sRankClub;

                        Intent intent = new Intent(UserDrawerActivity.this, ClubActivity.class);
                        startActivity(intent);

                    }
                });

                // The rank label is "#" plus the rank, or empty for -1. Ranks above 999 use size
                // 18 with a 40-pixel top margin, so rank 1234 shows "#1234" in the smaller size.
                if (delegate.sRankClub != null) {
                    // Show srank
                    TextView userRank = (TextView) convertView.findViewById(R.id.userRank);
                    // Show no ranking until loaded
                    String slabel = "#" + delegate.sRank;
                    if (delegate.sRank == -1) slabel = "";
                    userRank.setText(slabel);
                    userRank.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    // Smaller text for large ranks
                    if (delegate.sRank > 999) {
                        userRank.setTextSize(18);
                        LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rparam.setMargins(0,40,0,0);
                        userRank.setLayoutParams(rparam);
                    }


                    if (delegate.sRankClub != null) {

                        String imgurl = "https://logos.matchlog.example/" + delegate.sRankClub.dbID + ".png";
                        Glide.with(getApplicationContext()).load(imgurl).into(clubLogo);

                    }

                }

            }
            else if (position == 2){

                convertView = mInflater.inflate(R.layout.drawer_usernamecell, parent, false);

                TextView nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
                nameLabel.setText(delegate.gUserFirstName + " " + delegate.gUserLastName);
                nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            }


            else if (position == kPREMIUM){

                // "subscribed" and "expired" use the two-line layout with a coloured status line.
                // Any other status, such as "grace" or empty, shows the single line.
                Boolean subscribed = false;
                String subStatus = UserDrawerActivity.this.delegate.subscriptionStatus;

                if (subStatus.equalsIgnoreCase("subscribed") || subStatus.equalsIgnoreCase("expired")) {

                    subscribed = true;

                    // Two rows: title and subscription status
                    convertView = mInflater.inflate(R.layout.drawer_iconscell_tworows, parent, false);
                    TextView celLabel = (TextView) convertView.findViewById(R.id.celLabel);
                    TextView celLabel2 = (TextView) convertView.findViewById(R.id.celLabel2);

                    celLabel.setText("Futbology Premium");
                    celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    if (subStatus.equalsIgnoreCase("subscribed")) {
                        celLabel2.setText((String) getResources().getText(R.string.subscribed));
                        // Dark green
                        celLabel2.setTextColor(Color.parseColor("#006400"));
                    }
                    else {

                        celLabel2.setText((String) getResources().getText(R.string.expired));
                        celLabel2.setTextColor(Color.RED);

                    }

                }
                else {

                    convertView = mInflater.inflate(R.layout.drawer_iconscell, parent, false);
                    TextView celLabel = (TextView) convertView.findViewById(R.id.celLabel);

                    celLabel.setText("Premium");
                    celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                }

                // Shared for both list item cell types
                ImageView cellIcon = (ImageView) convertView.findViewById(R.id.cellIcon);

                // The crown icon is tinted with the theme's colorOnSurface in both layouts.
                Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.crown_24px);
                if (unwrappedDrawable != null) {
                    unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                }
                cellIcon.setImageDrawable(unwrappedDrawable);

            }
            else {

                // Base setup for regular text cell
                convertView = mInflater.inflate(R.layout.drawer_iconscell, parent, false);

                ImageView cellIcon = (ImageView)convertView.findViewById(R.id.cellIcon);
                TextView celLabel = (TextView) convertView.findViewById(R.id.celLabel);

                // Rows that set imgname use a named drawable resolved after the switch; the other
                // rows set a tinted vector icon directly.
                String imgname = "";
                Drawable unwrappedDrawable = null;

                switch (position) {

                    case kMYMATCHES: {

                        // The label shows the count in parentheses, for example the resource text
                        // followed by " (12)".
                        int matchvisits = delegate.getMatchVisits();

                        celLabel.setText((String) getResources().getText(R.string.mymatches) + " (" + matchvisits + ")");
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        imgname = "menumymatches";
                        break;

                    }


                    case kLEAGUES: {

                        celLabel.setText((String) getResources().getText(R.string.leagues));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.trophy_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);
                        break;
                    }

                    case kCLUBS: {

                        celLabel.setText(getResources().getText(R.string.myclubs));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.star_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);
                        break;
                    }

                    case kSTADIUMS: {
                        // Show number of grounds visited
                        celLabel.setText((String) getResources().getText(R.string.grounds) + " (" + delegate.groundCount + ")");

                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        imgname = "menugrounds";
                        break;
                    }

                    case kSTATS: {

                        celLabel.setText((String) getResources().getText(R.string.stats));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.bar_chart_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);
                        break;
                    }

                    case kBADGES: {

                        celLabel.setText((String) getResources().getText(R.string.badges));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.shield_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);
                        break;

                    }

                    case kFRIENDS: {

                        celLabel.setText((String) getResources().getText(R.string.friends));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.group_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        // Show new friend request marker
                        if (delegate.gUserFriendRequestsReceived.size() > 0) {
                            // Adds an 8 dp green dot over the friends icon while friend requests
                            // are waiting. At density 2.0 the dot is 16 px, and the inset is 16 +
                            // 8 = 24 px from the left and from the bottom, which pushes the dot
                            // toward the icon's top-right corner.
                            Drawable highlightOval = new ShapeDrawable(new OvalShape());
                            int greenColor = getResources().getColor(R.color.greenColor);
                            Paint paint = ((ShapeDrawable) highlightOval).getPaint();
                            paint.setColor(greenColor);
                            // Convert highlight dot dimensions from dp to pixels
                            Resources r = getResources();
                            int precalculatedDimension = 8; // dp
                            float width = precalculatedDimension * r.getDisplayMetrics().density;
                            float height = precalculatedDimension * r.getDisplayMetrics().density;
                            ((ShapeDrawable) highlightOval).setIntrinsicWidth((int) width);
                            ((ShapeDrawable) highlightOval).setIntrinsicHeight((int) height);

                            Drawable[] layerList = new Drawable[2];
                            layerList[0] = unwrappedDrawable;
                            layerList[1] = highlightOval;

                            LayerDrawable layerDrawable = new LayerDrawable(layerList);
                            int showWidth = (int) width + (int) (4 * r.getDisplayMetrics().density);
                            layerDrawable.setLayerInset(1, showWidth, 0, 0, showWidth);
                            cellIcon.setImageDrawable(layerDrawable);

                        } else {
                            cellIcon.setImageDrawable(unwrappedDrawable);
                        }

                        break;

                    }

                    case kCHAT: {

                        celLabel.setText((String) getResources().getText(R.string.messages));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.chat_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }

                        if (delegate.newChatMessages) {

                            // Show new message marker

                            Drawable highlightOval = new ShapeDrawable(new OvalShape());
                            // Same dot technique as the friends row, shown while
                            // delegate.newChatMessages is set.
                            int greenColor = getResources().getColor(R.color.greenColor);
                            Paint paint = ((ShapeDrawable) highlightOval).getPaint();
                            paint.setColor(greenColor);
                            // Convert highlight dot dimensions from dp to pixels
                            Resources r = getResources();
                            int precalculatedDimension = 8; // dp
                            float width = precalculatedDimension * r.getDisplayMetrics().density;
                            float height = precalculatedDimension * r.getDisplayMetrics().density;
                            ((ShapeDrawable) highlightOval).setIntrinsicWidth((int) width);
                            ((ShapeDrawable) highlightOval).setIntrinsicHeight((int) height);

                            Drawable[] layerList = new Drawable[2];
                            layerList[0] = unwrappedDrawable;
                            layerList[1] = highlightOval;

                            LayerDrawable layerDrawable = new LayerDrawable(layerList);
                            int showWidth = (int) width + (int) (4 * r.getDisplayMetrics().density);
                            layerDrawable.setLayerInset(1, showWidth, 0, 0, showWidth);

                            cellIcon.setImageDrawable(layerDrawable);

                        } else {

                            cellIcon.setImageDrawable(unwrappedDrawable);

                        }

                        break;

                    }

                    case kFANCLUBS: {

                        celLabel.setText((String) getResources().getText(R.string.fanclubs));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.flag_24px);

                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);
                        break;

                    }

                    case kSETTINGS: {

                        celLabel.setText((String) getResources().getText(R.string.settings));
                        celLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        unwrappedDrawable = getResources().getDrawable(R.drawable.settings_24px);
                        if (unwrappedDrawable != null) {
                            unwrappedDrawable.setTint(ContextCompat.getColor(UserDrawerActivity.this, R.color.colorOnSurface));
                        }
                        cellIcon.setImageDrawable(unwrappedDrawable);

                        break;

                    }

                    default:
                        break;


                }

                // Named drawables are resolved through reflection; a missing name leaves the icon
                // as the layout set it.
                if (imgname.length() > 0) {
                    int id = -1;

                    try {
                        Class res = R.drawable.class;
                        Field field = res.getField(imgname);
                        id = field.getInt(null);
                    }
                    catch (Exception e) {
                    }
                    if (id > -1) {
                        cellIcon.setImageResource(id);
                        cellIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                }


            }

            return convertView;
        }

    }

    /**
     * Requests details for the grounds in missingGrounds, 500 IDs per request when there are more
     * than 500.
     */
    private void getMissingGrounds() {

        String groundList = missingGrounds;
        String[] groundIDs = groundList.split(",");

        // Load large lists in chunks
        if (groundIDs.length > 500) {
            // Example with 1200 IDs: offset 0 sends 0 to 500 and keeps splitLoading true, and
            // offset 500 sends 500 to 1000. Offset 1000 cuts the end from 1500 to 1200 and clears
            // splitLoading. With exactly 1000 IDs, the third call sends an empty chunk before
            // loading ends.
            delegate.out2("Offset: " + offset);
            delegate.out2("Limit: " + limit);
            splitLoading = true;
            int end = offset + limit;
            if (end > groundIDs.length) {
                end = groundIDs.length;
                splitLoading = false;
            }
            // copyOfRange excludes the end index, so chunks never overlap.
            groundList = TextUtils.join(",", Arrays.copyOfRange(groundIDs, offset, end));
        }

        pb.setVisibility(View.VISIBLE);

        GetMissingGroundsTask theTask = new GetMissingGroundsTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID, groundList);

    }

    /**
     * Posts the comma-separated ground IDs and returns the raw body, or "error" on any exception.
     */
    private class GetMissingGroundsTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/getgrounddetails");

                Map<String, Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("groundids", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : urlParams.entrySet()) {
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
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();

            } catch (Exception e) {
                delegate.out2(e.toString());
                String str = "error";
                return str;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            processMissingGrounds(response);
        }

    }

    /**
     * Adds each returned ground with its visit count. It then either requests the next chunk, or
     * finishes the grounds load and continues the chain in the same order as processGrounds.
     */
    private void processMissingGrounds(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }

        // An entry such as "groundData@3" creates or finds the ground from its data and registers
        // 3 visits. An "error" chunk is skipped, and paging still moves on.
        if (response.length() > 0 && !response.equals("error")) {
            // Entries are "groundData@visits", separated by "/-/"
            String[] entries = response.split("/-/");
            for (String oneEntry : entries) {
                String[] entryParts = oneEntry.split("@");
                String groundStr = entryParts[0];
                int numVisits = Integer.parseInt(entryParts[1]);
                Ground theGround = delegate.addGroundIfNotExists(groundStr);
                if (theGround != null) {
                    theGround.registerVisits(numVisits);
                    delegate.addToMyGrounds(theGround);
                }
            }
        }

        if (splitLoading) {
            // Fetch the next chunk
            offset += limit;
            getMissingGrounds();
        }
        else {

            theDrawerAdapter.notifyDataSetChanged();
            // Saves the completed ground list and stops using the saved grounds file, so the next
            // grounds load comes from the server.
            delegate.saveMyGrounds();
            delegate.dontUseLocalGVFile();
            delegate.setGroundsVisitedPerLeague();

            if (!delegate.groundDistancesCalculated) {
                delegate.calculateGroundDistances("UserDrawer processMissingGrounds");
            }

            if (nf) {
                getFriendDetails();
            }
            else if (delegate.provMatches.length() > 0) {
                getProvResults();
            }
            else {
                getNearbyMatches();
            }

        }

    }

    /**
     * Builds a Match from fixed IDs looked up in delegate's club and ground maps; a lookup for an
     * unknown ID leaves that field null.
     */
    private Match createMatch() {

        String s = "20251104";
        Date mdate = new Date(delegate.dbStringAsMS(s));
        Match match = new Match(mdate);

        match.fixtureID ="6330646472032256" ;
        match.matchVisitDBID = "1234";

        Club t1 = delegate.clubs.get("4005");
        match.homeTeam = t1;
        Club t2 = delegate.clubs.get("40003");
        match.awayTeam = t2;

        match.competition = "UEFA Champions League";
        match.kickoff = "20:00";
        match.ground = delegate.grounds.get("74003");

        return match;
    }

    /**
     * delegate.selectedActivity must be set before this public method is called. Its match visit
     * ID is the only request argument besides the credentials.
     */
    public void getMatchDetails() {

        pb.setVisibility(View.VISIBLE);

        // Fire task
        GetMatchDetailsTask theTask = new GetMatchDetailsTask();
        theTask.execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedActivity.matchVisitID);
    }

    /**
     * Posts the match visit ID and returns the raw body, or "error" on any exception.
     */
    private class GetMatchDetailsTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url;
                url = new URL("https://api.matchlog.example/getmatchdetails");

                Map<String, Object> urlParams = new LinkedHashMap<>();
                urlParams.put("gUserDBID", params[0]);
                urlParams.put("gSID", params[1]);
                urlParams.put("mvid", params[2]);
                urlParams.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : urlParams.entrySet()) {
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
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                String jsonStr = sb.toString();
                return jsonStr;

            } catch (Exception e) {
                delegate.out2(e.toString());
                String str = "error";
                return str;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            processMatchDetails(response);
        }

    }

    private void processMatchDetails(String response) {

        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        delegate.out2(response);

        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }

        // No answer: there is no match to open, and the next tap asks again.
        if (response.equals("error")) {
            Toast.makeText(UserDrawerActivity.this, (String) getResources().getText(R.string.nonetwork), Toast.LENGTH_SHORT).show();
            return;
        }

        // The parsed match is stored on the selected activity and as the selected match before the
        // history screen opens.
        delegate.selectedActivity.actMatch = delegate.parseMatchDBRecord(response, false);
        delegate.selectedMatch = delegate.selectedActivity.actMatch;

        Intent intent = new Intent(UserDrawerActivity.this, HistMatchActivity.class);
        intent.putExtra("VK",1);
        startActivity(intent);

    }

    /**
     * Updates only delegate.storageAccessGranted.
     */
    private void checkWriteAccess() {
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            delegate.storageAccessGranted = false;
        } else {
            delegate.storageAccessGranted = true;
        }

    }

    private void checkLocationAccess() {
        // Either fine or coarse location is enough
        int fineCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineCheck != PackageManager.PERMISSION_GRANTED && coarseCheck != PackageManager.PERMISSION_GRANTED) {
            delegate.locationAccessGranted = false;
        } else {
            delegate.locationAccessGranted = true;
        }


    }

    /**
     * Picks the media permission by platform version: below 33, read external storage; exactly 33,
     * read media images; above 33, user-selected visual media. requestMediaAccess asks for the
     * same permission per version, and its "34 or more" test equals "above 33".
     */
    private void checkMediaAccess() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int check = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (check != PackageManager.PERMISSION_GRANTED) {
                delegate.mediaAccessGranted = false;
            } else {
                delegate.mediaAccessGranted = true;
            }
        }
        else if (Build.VERSION.SDK_INT > 33) {
            int check = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            if (check != PackageManager.PERMISSION_GRANTED) {
                delegate.mediaAccessGranted = false;
            } else {
                delegate.mediaAccessGranted = true;
            }
        }
        else {
            int check = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            if (check != PackageManager.PERMISSION_GRANTED) {
                delegate.mediaAccessGranted = false;
            } else {
                delegate.mediaAccessGranted = true;
            }
        }


    }

    private void requestPermissions() {

        delegate.out2("Requesting permissions...");

        // Both requests can be issued in one pass, but only one can be pending: while the location
        // dialog is open, the media request gets an empty result, handled as a media denial, so
        // loading proceeds without waiting for the location answer. Media access is asked for
        // again when checkPermissions runs after the location grant.
        if (!delegate.locationAccessGranted) {
            delegate.out2("Need location access, requesting...");
            requestLocationAccess();
        }

        if (!delegate.mediaAccessGranted) {
            delegate.out2("Need media access, requesting...");
            requestMediaAccess();
        }

    }

    /**
     * Asks for write access with the storage request code.
     */
    private void requestStorageAccess() {

        delegate.out2("Requesting storage access...");
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);

    }

    /**
     * Both location permissions go in one request, so a user who grants only approximate location
     * still counts as granted in checkLocationAccess.
     */
    private void requestLocationAccess() {

        delegate.out2("Requesting location access...");
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

    }

    /**
     * Each version branch uses its own request code, which tells onRequestPermissionsResult which
     * permission answered.
     */
    private void requestMediaAccess() {

        delegate.out2("Requesting media access...");
        delegate.out2("Android SDK version: " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            delegate.out2("Requesting READ_EXTERNAL_STORAGE");
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
        }
        else if (Build.VERSION.SDK_INT >= 34) {
            delegate.out2("Requesting READ_MEDIA_VISUAL_USER_SELECTED");
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, MY_PERMISSIONS_REQUEST_USER_SELECTED);
        } else {
            delegate.out2("Requesting READ_MEDIA_IMAGES");
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_MEDIA);
        }

    }

    /**
     * A grant re-runs checkPermissions, which then proceeds or requests the next missing
     * permission. A media or storage denial proceeds without media access. The flag set first
     * stops the following onResume from repeating the check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        returningFromPermissionsCallback = true;

        delegate.out2("Permission results, requestCode = " + requestCode);

        switch (requestCode) {

            // Answers the user-selected media request used on version 34 and above.
            case MY_PERMISSIONS_REQUEST_USER_SELECTED: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    delegate.mediaAccessGranted = true;
                    delegate.out2("Media access granted.");
                    checkPermissions();
                }
                else {

                    delegate.out2("Media access denied!");

                    proceedOnceGranted();

                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_LOCATION: {

                // grantResults holds the fine and coarse answers, in the order of
                // requestLocationAccess; either grant is enough. A denial does not call
                // proceedOnceGranted, so loading waits for a later onResume.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                    delegate.locationAccessGranted = true;
                    delegate.out2("Location access granted.");
                    checkPermissions();

                }

                else {
                    delegate.out2("Location access denied!");

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_MEDIA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    delegate.mediaAccessGranted = true;
                    delegate.out2("Media access granted.");
                    checkPermissions();
                }
                else {
                    delegate.out2("Media access denied!");
                    proceedOnceGranted();

                    return;
                }
                break;
            }

            // This code is used for the read-storage request below version 33. A grant sets the
            // storage flag, and checkPermissions then re-reads the real media permission, so
            // mediaAccessGranted is updated as well.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    delegate.storageAccessGranted = true;
                    delegate.out2("Storage access granted.");
                    checkPermissions();
                }
                else {
                    delegate.out2("Storage access denied!");
                    proceedOnceGranted();
                    return;
                }
                break;
            }

        }
    }

    /**
     * Explains why permissions are needed; OK requests the missing ones again. The message view is
     * restyled after show, once it exists.
     */
    private void showPermissionExplanation() {

        delegate.out2("Displaying explanation dialog...");

        String message = "\n\n";
        message += (String) getResources().getText(R.string.needspermission);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        builder.
                setMessage(message).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        delegate.out2("User pressed OK.");
                        UserDrawerActivity.this.requestPermissions();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();

        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1, 1, 1, 1);
        messageText.setTextSize(16);

    }

    /**
     * Asks the server for fixtures near the current location on sToday. Without a location nothing
     * is sent and nearbyMatchesFailed is left as it was.
     */
    private void loadNearbyMatches() {

        if (delegate.myLocation == null)
            return;

        // Example: latitude 12.5 and longitude 45.25 give "12.5,45.25".
        String latlng = delegate.myLocation.getLatitude() + "," + delegate.myLocation.getLongitude();

        delegate.out2("loadNearbyMatches()");
        delegate.out2("latlng: " + latlng);
        delegate.out2("sToday: " + sToday);
        delegate.out2("Logged in? " + delegate.userLoggedIn);
        delegate.out2("sid: " + (delegate.gUserSID != null && delegate.gUserSID.length() > 0 ? "(set)" : "(not set)"));

        // Cleared again once the response arrives
        delegate.nearbyMatchesFailed = true;

        LoadTask theTask = new LoadTask();
        theTask.uid = delegate.gUserDBID;
        theTask.sid = delegate.gUserSID;
        theTask.latlng = latlng;
        theTask.dato = sToday;

        // A null or "error" response leaves nearbyMatchesFailed true, so a tap on the nearby tab
        // retries the load.
        theTask.execute(
                response -> {
                    // UI-Code, running on UI-Thread
                    if (response != null && !response.equals("error")) {

                        // Success marks the nearby load done even when the body is empty, which
                        // means no matches.
                        delegate.nearbyMatchesLoaded = true;

                        if (response.length() > 0) {

                            String[] matches = response.split("%%%");
                            for (int i = 0; i < matches.length; i++) {

                                Match m = delegate.parseFixtureStringExt(matches[i]);
                                if (m != null) {
                                    delegate.out2(m.getActText(""));
                                    delegate.addNearMatch(m);
                                }
                            }

                        }

                        delegate.nearbyMatchesFailed = false;
                        // The call back into getNearbyMatches now takes its skip branch, which
                        // marks the search done and may prompt a check-in.
                        getNearbyMatches();
                    }
                });

    }

    /**
     * Receives the body, null or "error" on the UI thread.
     */
    public interface LoadCallback {
        void onResult(String response);
    }

    /**
     * Runs one nearby request on its own single-thread executor and posts the result to the main
     * looper. The fields must be set before execute, since the worker thread reads them;
     * submitting to the executor makes those writes visible to it.
     */
    private class LoadTask {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        String uid = "";
        String sid = "";
        String latlng = "";
        String dato = "";

        public void execute(LoadCallback callback) {
            executor.execute(() -> {
                String response = null;
                try {
                    // Network call, running on background thread
                    response = doNetworkCall();
                } catch (Exception e) {
                    // If exception occurs, keep response null so error is handled in UI
                }
                final String finalResponse = response;
                // post response to UI-Thread and call callback there
                mainHandler.post(() -> {
                    if (callback != null)
                        callback.onResult(finalResponse);
                });
            });
        }

        /**
         * Exceptions are caught here and turned into "error", so the callback gets "error" for
         * network failures and gets null only if something outside this method throws.
         */
        private String doNetworkCall() throws Exception {
            try {
                URL url;
                url = new URL("https://api.matchlog.example/getnearbyondate");

                Map<String, Object> urlParams = new LinkedHashMap<>();
                urlParams.put("uid", uid);
                urlParams.put("gSID", sid);
                urlParams.put("latlng", latlng);
                urlParams.put("date", dato);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : urlParams.entrySet()) {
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
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();


            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            }

        }

        /**
         * shutdownNow interrupts a running request and drops queued ones.
         */
        public void shutdown() {
            executor.shutdownNow();
        }
    }

}
