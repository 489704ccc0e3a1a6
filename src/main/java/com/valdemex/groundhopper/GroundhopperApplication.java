/*
 * Holds the state that every screen reads and writes through public fields: the signed-in user,
 * the world of countries, leagues, clubs, grounds and national teams, my visits, friends,
 * fixtures, badges and chats, and the selections one screen hands to the next. Start-up runs in
 * two stages. doInit reads the preferences, the language and the bundled world file and sets
 * initiated; doMoreInit then reads the per-user files kept in private storage. The parsers turn
 * backend replies and .data files into ghlib objects and register every club and ground they meet
 * through addClubIfNotExists and addGroundIfNotExists, so a known id maps to one shared object.
 * Background threads only fetch and post their results back to the main looper, and screens learn
 * of changes through the local broadcasts "newmessage", "newlocation" and "newcheckins".
 */
package com.valdemex.groundhopper;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Fanclub;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.Tournament;
import com.valdemex.ghlib.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application object: the state the screens share (signed-in user, selections, the world of
 * countries, leagues, clubs, grounds and national teams, the user's own grounds, clubs, friends,
 * fixtures, badges and chats), what is kept between runs, and the parsers that turn the backend's
 * replies and .data files into ghlib objects. Record formats are described at the parsers below;
 * the backend stand-in writes them (stubs/java/stubs/backend/Records.java).
 */
public class GroundhopperApplication extends Application {

    // ------------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------------
    public static final int kBoth = 0;
    /**
     * kBoth, kOnlyMen and kOnlyWomen are the values of selectedGender, which starts at kBoth.
     */
    public static final int kOnlyMen = 1;
    public static final int kOnlyWomen = 2;

    /**
     * Name of the single SharedPreferences file, always opened in private mode. It holds the
     * session fields, the language, check-ins, favourites, the chat channel list, per-match stats
     * and the push token.
     */
    static final String PREFS = "GroundhopperPrefsFile";
    static final String TAG = "grnd";
    /**
     * Base of the backend's POST endpoints; post() is called with this plus the action name, as in
     * API + "getcheckins".
     */
    static final String API = "https://api.groundhopper.example/";

    // ------------------------------------------------------------------------------------------
    // Start-up, version, device
    // ------------------------------------------------------------------------------------------
    public boolean initiated = false, moreInitiated = false;
    /**
     * UAString is sent as the User-Agent header of every post() call.
     */
    public String GHVersion = "", UAString = "";
    public int screenWidth = 1080, screenHeight = 1920;
    public boolean hasCamera = false;
    /**
     * stadiumMode is set from doMoreInit's slow-network argument.
     */
    public boolean detectSlowNetwork = true, stadiumMode = false, isOffline = false;
    public boolean allPermissionsGranted = false, locationAccessGranted = false,
            mediaAccessGranted = false, storageAccessGranted = false;
    public String defaultLanguage = "en", language = "en";
    public boolean languageSelected = false;
    /**
     * Seven slots filled by updateConfedNames. Indexes 0 to 5 are the confederations and index 6
     * is the whole world, which is also the default of Country.confed and Tournament.confedID when
     * the world file gives none.
     */
    public String[] confederations = new String[7];
    /**
     * Refilled, not appended, by loadSecretQuestions, which updateResources calls again after a
     * language change.
     */
    public ArrayList<String> secretQuestions = new ArrayList<String>();
    public String gsiID = "groundhopper-signin.apps.example";
    public String productID1 = "premium_monthly", productID2 = "premium_yearly";
    public BillingClient billingClient;
    // The purchase screen while it is open: billingClient's purchase updates go to it, else to the launcher.
    public PurchasesUpdatedListener purchaseScreen;

    // ------------------------------------------------------------------------------------------
    // Signed-in user and session
    // ------------------------------------------------------------------------------------------
    public String gUserDBID = "", gUserSID = "", gUserUID = "", gUserEmailAddress = "",
            gUserFirstName = "", gUserLastName = "", gUserPasswordHash = "", gUserAnswer = "",
            gUserNat = "", gUserLocation = "", gUserFacebookID = "", gUserGoogleID = null,
            facebookUserName = "";
    /**
     * Kept in the preferences as text; doInit parses it back and uses 0 when that fails.
     */
    public int gUserSecretQuestion = 0;
    public Country gUserCountry = null;
    public String newUserNat = "";
    public Country newUserCountry = null;
    public boolean userLoggedIn = false, newSessionCreated = false, returnedFromLogin = false,
            brandNewUser = false, connectedToGoogle = false, hasPP = false;
    public String subscriptionStatus = "", dateCreated = "", masterLogoutDate = "", shopNat = "",
            ottString = "", promotionName = "", promotionURL = "";
    public boolean needToCheckGooglePlay = false, offerYearlySubscription = false,
            showOnboarding = false, showPromotion = false, showYearStats = false,
            censorCountry = false, showWelcome = true, justStarted = true, trialDialogDisplayed = false;
    /**
     * maxPics and yearLimit are overwritten from the session reply by changeMaxPics and
     * changeYearLimit, which fall back to these same defaults.
     */
    public int picsCount = 0, maxPics = 5, yearLimit = 2013;
    public long lastNewsCheck = 0;

    // ------------------------------------------------------------------------------------------
    // The world
    // ------------------------------------------------------------------------------------------
    public HashMap<String, Country> countries = new HashMap<String, Country>();
    /**
     * The values of countries ordered by name with the Collator of the app's language. The order
     * reflects the names as they were at the last sortCountries call; renaming in
     * reloadNationalTeamsGson does not reorder it.
     */
    public ArrayList<Country> sortedCountries = new ArrayList<Country>();
    /**
     * Leagues of the world file by dbID. A country's no-league bucket is kept on the country and
     * is not put in this map.
     */
    public HashMap<String, League> leagues = new HashMap<String, League>();
    /**
     * Clubs created from full records by addClubIfNotExists. National teams and user-added clubs
     * live in their own maps, and a bare-id lookup searches all three.
     */
    public HashMap<String, Club> clubs = new HashMap<String, Club>();
    /**
     * Every ground met in a record, by dbID. addGroundIfNotExists is the only method here that
     * adds to it, and setDistances walks all of it.
     */
    public HashMap<String, Ground> grounds = new HashMap<String, Ground>();
    /**
     * Keys are "n" plus the country's natKey for men's teams and "w" plus natKey for women's,
     * created by reloadNationalTeamsGson.
     */
    public HashMap<String, Club> nationalTeams = new HashMap<String, Club>();
    /**
     * Clubs the user added, with ids made of a letter and a number such as "a17". loadAddedClubs
     * raises addClubIndex to the highest number it sees.
     */
    public HashMap<String, Club> addedClubs = new HashMap<String, Club>();
    public boolean addedClubsLoaded = false;
    public int addClubIndex = 0;
    /**
     * Filled from the world file's "confedcups".
     */
    public ArrayList<Tournament> confedCups = new ArrayList<Tournament>();
    public ArrayList<Tournament> fifaVM = new ArrayList<Tournament>(), uefaEM = new ArrayList<Tournament>(),
            copaAmerica = new ArrayList<Tournament>(), afcAsianCup = new ArrayList<Tournament>(),
            africaCup = new ArrayList<Tournament>(), concacafGold = new ArrayList<Tournament>(),
            fifaCWC = new ArrayList<Tournament>(), conifa = new ArrayList<Tournament>();
    /**
     * Of these ranked ground lists, this class fills only top100CountryGrounds, through
     * sortCountryGrounds.
     */
    public ArrayList<GroundListEntry> top100AFCGrounds = new ArrayList<GroundListEntry>(),
            top100CAFGrounds = new ArrayList<GroundListEntry>(),
            top100CONCACAFGrounds = new ArrayList<GroundListEntry>(),
            top100CONMEBOLFGrounds = new ArrayList<GroundListEntry>(),
            top100UEFAGrounds = new ArrayList<GroundListEntry>(),
            top100OFCGrounds = new ArrayList<GroundListEntry>(),
            top100Grounds = new ArrayList<GroundListEntry>(),
            top100CountryGrounds = new ArrayList<GroundListEntry>();
    /**
     * visibleGrounds and visibleComps are kept free of duplicates by addVisibleGround and addComp.
     */
    public ArrayList<Ground> visibleGrounds = new ArrayList<Ground>();
    public ArrayList<League> visibleComps = new ArrayList<League>();

    // ------------------------------------------------------------------------------------------
    // My grounds, clubs, matches
    // ------------------------------------------------------------------------------------------
    public ArrayList<Ground> myGrounds = new ArrayList<Ground>();
    /**
     * Favourite grounds the app could resolve. Ids it could not resolve are held in extFavGrounds,
     * so formatFavGrounds can send them back unchanged.
     */
    public ArrayList<Ground> favGrounds = new ArrayList<Ground>();
    public ArrayList<String> extFavGrounds = new ArrayList<String>();
    /**
     * Favourite clubs the app could resolve; unresolved ids wait in extFavClubs for
     * formatFavClubs.
     */
    public ArrayList<Club> myClubs = new ArrayList<Club>();
    public ArrayList<String> extFavClubs = new ArrayList<String>();
    /**
     * Maps a club id to how many of my visits saw that club. processClubVisits fills it from the
     * server's list, and updateClubVisitsMatch keeps it in step, removing a key whose count drops
     * to 0.
     */
    public HashMap<String, Integer> myClubVisits = new HashMap<String, Integer>();
    /**
     * Output of findTimesSeen, most seen first. When not all matches are downloaded, findTimesSeen
     * reads it back as the starting point of the next ranking.
     */
    public ArrayList<Club> clubsRankedByTimesSeen = new ArrayList<Club>();
    public ArrayList<Club> opponents = new ArrayList<Club>();
    /**
     * groundCount starts as the count the session gives. addToMyGrounds only ever raises it, and
     * removeFromMyGrounds lowers it by one but never below 0.
     */
    public int groundCount = 0, myfixCount = 0, uc1Count = 0, sRank = -1;
    public Club sRankClub = null, uc1Club = null;
    /**
     * localGVOK mirrors the "localgv" preference: true means the saved grounds reply (mygv.json)
     * may be used at start.
     */
    public boolean localGVOK = true, bucketmatchesOK = true, matchesNeedRefresh = false,
            allMatchesDownloaded = false, allClubsLoaded = false, lastMatchLoaded = false,
            groundDistancesCalculated = false;
    /**
     * provMatches is a comma list of the visit ids of open check-ins, kept in the "provmatches"
     * preference.
     */
    public String matchesPerYear = "", provMatches = "", bestMatchID = "", bestEverMatchYear = "";
    public HashMap<String, String> bestMatchIDYear = new HashMap<String, String>();
    public Match bestEverMatch = null;
    /**
     * Rebuilt from scratch by updateYearMatchesDict: each four-digit year maps to my downloaded
     * visits of that year, newest first.
     */
    public HashMap<String, ArrayList<Match>> yearMatchesDict = new HashMap<String, ArrayList<Match>>();
    public ArrayList<String> collapsedYears = new ArrayList<String>();
    public ArrayList<String> downloadedYears = new ArrayList<String>();
    public int yearMatchesLoaded = 0;
    public String searchYear = "";
    public boolean newVisit = false, editPreviousVisit = false;
    public HashMap<String, String> matchTokens = new HashMap<String, String>();
    /**
     * Filled by processMatchStatsToken from myClubVisits.
     */
    public int htcount = 0, atcount = 0;
    public ArrayList<Match> checkinsToday = new ArrayList<Match>();
    public boolean gotCheckins = false;

    // ------------------------------------------------------------------------------------------
    // Friends, users, chat, fan clubs
    // ------------------------------------------------------------------------------------------
    public ArrayList<Friend> myFriends = new ArrayList<Friend>();
    /**
     * Both request lists are replaced wholesale by fillRequests whenever the session reply carries
     * "frr" or "frs".
     */
    public ArrayList<Friend> gUserFriendRequestsReceived = new ArrayList<Friend>();
    public ArrayList<Friend> gUserFriendRequestsSent = new ArrayList<Friend>();
    public ArrayList<Friend> fixFriends = new ArrayList<Friend>();
    /**
     * Users loaded during this run only; nothing in this class writes it to storage.
     */
    public HashMap<String, User> userCache = new HashMap<String, User>();
    public boolean friendGroundsLoaded = false, friendStatsLoaded = false;
    public ArrayList<Ground> no1Grounds = new ArrayList<Ground>();
    /**
     * Channel ids are compared case-insensitively throughout. The "channels" preference lists the
     * ids in this list's order, so a restart restores the same order.
     */
    public ArrayList<MessageChannel> msgChannels = new ArrayList<MessageChannel>();
    /**
     * Entries are "channelID-lastMessageMillis", at most one per channel. They are queued by a
     * push that carried only a channel id or named a channel not yet held; for an unknown channel
     * the millis are 0.
     */
    public ArrayList<String> updateMsgChannels = new ArrayList<String>();
    public boolean newChatMessages = false, onlyFriendsChat = false;
    public ArrayList<Fanclub> myFanclubs = new ArrayList<Fanclub>();
    public ArrayList<String> fanclubIDs = new ArrayList<String>();
    public boolean isFanclubMember = false, fanclubsDownloaded = false;
    /**
     * The news feed, newest first, holding no two items that processActs judges the same.
     */
    public ArrayList<Aktivitet> myActivities = new ArrayList<Aktivitet>();
    public ArrayList<Aktivitet> newFixtures = new ArrayList<Aktivitet>();
    /**
     * How many items the last processActs call added.
     */
    public int newActivities = 0;

    // ------------------------------------------------------------------------------------------
    // Rankings and stats
    // ------------------------------------------------------------------------------------------
    public String sRankCountries = "", gRankCountries = "", cRankCountries = "",
            top100SupportedClubs = "";
    public ArrayList<User> top50No1Supporter = new ArrayList<User>(), top25Grounds = new ArrayList<User>(),
            top25Matches = new ArrayList<User>(), top25Countries = new ArrayList<User>();
    public boolean no1SupporterLoaded = false, groundStatsLoaded = false, matchStatsLoaded = false,
            countryStatsLoaded = false;
    public int statType = 0, stat2Type = 0;
    public Club statSelectedClub = null, statSelectedOpponent = null, selectedSeasonStatsClub = null;
    public Ground statSelectedGround = null;
    public League statSelectedLeague = null;
    public String statSelectedNo1GroundUser = "";

    // ------------------------------------------------------------------------------------------
    // Badges
    // ------------------------------------------------------------------------------------------
    public ArrayList<Integer> badgeList = new ArrayList<Integer>();
    public ArrayList<Badge> badges = new ArrayList<Badge>();
    /**
     * All badge categories, sorted by grid, then gridorder, then type after each
     * processBadgeCategories call.
     */
    public ArrayList<Badge> badgeCategories = new ArrayList<Badge>();
    /**
     * clubBadges, hallOfFameBadges, retiredTBD and retiredAddTBD are rebuilt from badgeCategories
     * by processBadgeCategories. countryBadges and visibleClubBadges are not filled in this class.
     */
    public ArrayList<Badge> clubBadges = new ArrayList<Badge>(), countryBadges = new ArrayList<Badge>(),
            hallOfFameBadges = new ArrayList<Badge>(), retiredTBD = new ArrayList<Badge>(),
            retiredAddTBD = new ArrayList<Badge>(), visibleClubBadges = new ArrayList<Badge>();
    /**
     * Countries named by some category, sorted by name. When any category is a derby, an extra
     * entry is put in front of them.
     */
    public ArrayList<Country> badgeCountries = new ArrayList<Country>();
    /**
     * badgeCategoriesLoaded stops doMoreInit from fetching again once categories are in, and it
     * stops a late background result from replacing categories that arrived first.
     */
    public boolean hasBadges = false, badgesLoaded = false, badgeCategoriesLoaded = false,
            forceBadgeReload = false, addBadgeMode = false, selectCountryMode = false;
    public Badge selectedBadge = null;
    public Country badgeSelectedCountry = null;
    /**
     * The didJust flags are set by processSavedAtMatch when a check-in earns that kind of badge;
     * nothing in this class clears them.
     */
    public boolean completeBadgeShown = false, countryBadgeShown = false, clubBadgeShownAT = false,
            clubBadgeShownHT = false, groundAnniversaryBadgeShown = false, groundBadgeShown = false,
            didJustEarnGroundAnniversaryBadge = false, didJustEarnGroundBadge = false,
            didJustEarnClubBadgeHT = false, didJustEarnClubBadgeAT = false,
            didJustCompleteLeague = false, didJustVisitNewCountry = false;

    // ------------------------------------------------------------------------------------------
    // Selections shared by the screens
    // ------------------------------------------------------------------------------------------
    public Match selectedMatch = null, selectedCheckinMatch = null;
    public Ground selectedGround = null, friendSelectedGround = null;
    public Club selectedClub = null;
    public Country selectedCountry = null, addGroundSelectedCountry = null;
    public League selectedLeague = null, fixLeague = null, filteredLeague = null;
    public Friend selectedFriend = null;
    public User selectedUser = null;
    public String selectedUserID = "";
    public Fanclub selectedFanclub = null;
    public Aktivitet selectedActivity = null;
    public Tournament selectedTournament = null, selectedSubTournament = null;
    public int selectedConfed = 0, selectedGroundList = 0;
    public int teamBeingSelected = 0, teamNationalityBeingSelected = 0;
    public boolean teamSelected = false;
    public String addedgrounddescription = "";
    public boolean addedGroundPositionOK = false;
    public Location newGroundLocation = null;
    public String newGroundAddress = "";

    // ------------------------------------------------------------------------------------------
    // Fixtures and search settings
    // ------------------------------------------------------------------------------------------
    public ArrayList<Match> fixSearchResults = new ArrayList<Match>(),
            favfixSearchResults = new ArrayList<Match>(), derbyFixes = new ArrayList<Match>(),
            nearbyFixSearchResults = new ArrayList<Match>(), fixturesInMap = new ArrayList<Match>(),
            nearMatches = new ArrayList<Match>(), day0Matches = new ArrayList<Match>(),
            day1Matches = new ArrayList<Match>(), day2Matches = new ArrayList<Match>();
    public boolean day0Loaded = false, day1Loaded = false, day2Loaded = false;
    public String searchList = "", previousSearchList = "", selectedComp = "", previousComp = "",
            compCountry = "", selectedCupID = "", previousCup = "", previousLeagueID = "",
            previousClubID = "", derbyFixRaw = "", previousLocString = "", currentAddress = "";
    /**
     * The fixture search window. doInit sets it to run from today to 180 days on, and setFixDate
     * moves the start.
     */
    public Date fromFixDate = new Date(), toFixDate = new Date(), previousFromDate = null,
            previousToDate = null, searchDate = null;
    public boolean userModifiedFixture = false;
    /**
     * setMyLocation moves searchLocation along with each fix until the user has set a search
     * position (searchLocationSet).
     */
    public Location myLocation = null, searchLocation = null;
    public boolean gotLocation = false, locationSearchOK = false, nearbyMatchesFailed = false,
            nearbyMatchesLoaded = false, globalRadius = false, searchDateChanged = false,
            searchLocationSet = false, searchLocationChanged = false, searchParamsChanged = false,
            showUnvisitedGrounds = false, useMiles = false;
    /**
     * selectedGender takes kBoth, kOnlyMen or kOnlyWomen.
     */
    public int selectedRadius = -1, minLeagueLevel = 11, selectedGender = kBoth, dateOptionSelected = 0;

    // ------------------------------------------------------------------------------------------
    // Map and screen flags
    // ------------------------------------------------------------------------------------------
    public boolean countryMap = false, friendMap = false, userMap = false, groundMap = false,
            updatemap = false;
    public ArrayList<Ground> groundsInMap = new ArrayList<Ground>();
    public boolean newfixfragmentAdded = false, picstreamAdded = false, fragmentIntact = false;

    /**
     * Created once by requestLocation and reused, so repeated calls register the same listener
     * object with the LocationManager.
     */
    private LocationListener locationListener = null;
    /** Country names of the world file: "id:" the default, "id:lang" per language. */
    private HashMap<String, String> worldNames = new HashMap<String, String>();

    // ==========================================================================================
    // Application
    // ==========================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not make a second one, so this runs on every process start.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("Groundhopper_1", "Groundhopper",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * All logging in this class goes through here, at verbose level under the tag "grnd". Log
     * needs a non-null message, so null is logged as the text "null".
     */
    public void out2(String s) {
        Log.v(TAG, s == null ? "null" : s);
    }

    /**
     * Null becomes "", so a caller can go on calling string methods without a null check.
     */
    public String trimws(String s) {
        if (s == null) return "";
        return s.trim();
    }

    /** Light or dark status and navigation bar icons to suit the screen's background. */
    public static void updateSystemBarIcons(Window window, boolean lightMode, Context context) {
        // Without a window there is nothing to change.
        if (window == null) return;
        // A light appearance means dark icons, for light backgrounds; FullscreenImageActivity
        // passes false for its black background. The compat controller applies each setting only
        // where the platform supports it.
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(window, window.getDecorView());
        c.setAppearanceLightStatusBars(lightMode);
        c.setAppearanceLightNavigationBars(lightMode);
    }

    public boolean getReturnedFromLogin() {
        return returnedFromLogin;
    }

    public void setReturnedFromLogin(boolean b) {
        returnedFromLogin = b;
    }


    // ==========================================================================================
    // Dates and text
    // ==========================================================================================

    /** yyyyMMdd, e.g. 20240317; callers parse it as an int and cut the year from it. */
    public String dateAsDBString(Date d) {
        // Null means now. Locale.US keeps the digits ASCII whatever the app's language, because
        // callers parse the result as a number; for example 17 March 2024 gives "20240317".
        if (d == null) d = new Date();
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    /** Midnight (local time) of a yyyyMMdd string, in epoch milliseconds; 0 if unreadable. */
    public long dbStringAsMS(String s) {
        try {
            // The trim is inside the try, so a null argument also ends in the catch and gives 0.
            s = s.trim();
            Calendar c = Calendar.getInstance();
            // clear() drops the current time's fields, so the result is exactly local midnight
            // with no leftover hours or milliseconds.
            c.clear();
            // Calendar months are zero-based, so "20240317" sets 2024, 2, 17, that is 17 March.
            // Only the first eight characters are read. Text shorter than eight characters throws
            // and gives 0. Calendar is lenient by default, so a month of 13 rolls over into the
            // next year instead of failing.
            c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
                    Integer.parseInt(s.substring(6, 8)), 0, 0, 0);
            return c.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A date for display, in the app's language: "17 March 2024". */
    public String dateAsString(Date d) {
        // Uses currentLocale, so month names follow the app's chosen language rather than the
        // device's.
        if (d == null) return "";
        return new SimpleDateFormat("d MMMM yyyy", currentLocale()).format(d);
    }

    /** "date time" of a message time ("dd.MM.yyyy HH:mm", today's day as the word for today). */
    public String getDisplayTime(long millis) {
        Date d = new Date(millis);
        // Same-day is decided by comparing the yyyyMMdd strings in local time, so a message from
        // 23:59 yesterday shows its date. The "today" string resource is used when the app has
        // one.
        String day = dateAsDBString(d).equals(dateAsDBString(new Date()))
                ? text("today", "Today")
                : new SimpleDateFormat("dd.MM.yyyy", currentLocale()).format(d);
        return day + " " + new SimpleDateFormat("HH:mm", currentLocale()).format(d);
    }

    public int getYear(Date d) {
        Calendar c = Calendar.getInstance();
        // A null date means the current year.
        c.setTime(d == null ? new Date() : d);
        return c.get(Calendar.YEAR);
    }

    /**
     * Fixture search start day chosen in DatoPickerActivity (month zero-based); the end of the
     * search window moves on with it if it would come first.
     */
    public void setFixDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() makes the start local midnight of the chosen day.
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        fromFixDate = c.getTime();
        // The end only moves when it is missing or not after the new start, and it then becomes
        // the start plus 180 days. For example, a start of 1 May with an end of 20 April gives an
        // end of 28 October, while an end of 1 June stays as it is.
        if (toFixDate == null || !toFixDate.after(fromFixDate)) {
            c.add(Calendar.DATE, 180);
            toFixDate = c.getTime();
        }
    }

    Locale currentLocale() {
        // The chosen language as a bare language locale with no country, else the JVM default.
        // Display dates, collation and country names all use it.
        if (language != null && language.length() > 0) return new Locale(language);
        return Locale.getDefault();
    }

    /** SHA-1 as lower-case hex; "" where the device has no SHA-1. */
    public String sha1(String s) {
        try {
            // Any exception from AeSimpleSHA1 gives "" rather than reaching the caller.
            return AeSimpleSHA1.SHA1(s);
        } catch (Exception e) {
            return "";
        }
    }

    /** The backend's .data files are Base64 of UTF-8 text; anything else comes back unchanged. */
    public String decrypt(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() == 0) return "";
        // Base64.DEFAULT accepts line breaks in the input. Text that is not Base64 makes decode
        // throw, and then the untrimmed input comes back, so callers check the content of the
        // result (for example for "@@") rather than expecting an error. Input that happens to be
        // valid Base64 is decoded anyway.
        try {
            return new String(Base64.decode(t, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    /** A ground name without its demolished mark ("Highbury (demolished)", "Highbury †"). */
    public String removeDemolished(String name) {
        if (name == null) return "";
        String n = name.trim();
        // A trailing dagger is removed first. Then the bracketed word is removed, in English and
        // in the app's language, for example "Highbury (Demolished)" gives "Highbury". Locale.ROOT
        // keeps the lower-casing independent of the device language.
        if (n.endsWith("†")) n = n.substring(0, n.length() - 1).trim();
        String mark = text("demolished", "demolished");
        for (String m : new String[]{"demolished", mark}) {
            String suffix = "(" + m + ")";
            if (n.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                n = n.substring(0, n.length() - suffix.length()).trim();
            }
        }
        return n;
    }

    /**
     * Trims first. Null, empty or non-numeric text and values outside the int range all give def,
     * because parseInt throws on each of them.
     */
    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Failures give 0. setDistances treats a ground whose two coordinates are both 0 as having no
     * position.
     */
    static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Field access that checks bounds and null and trims. A missing field comes back as "", which
     * lets record parsers read optional trailing fields without checking lengths.
     */
    static String part(String[] p, int i) {
        return (p != null && i < p.length && p[i] != null) ? p[i].trim() : "";
    }


    // ==========================================================================================
    // Start-up
    // ==========================================================================================

    /**
     * First stage: the signed-in user and session from the preferences, the language, the world
     * (countries, leagues, cups, national teams) from the bundled raw resource "world", and the
     * texts that depend on the language.
     */
    public void doInit() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // gUserDBID keeps its current value when the preference is absent, while the other text
        // fields below fall back to "".
        gUserDBID = p.getString("gUserDBID", gUserDBID);
        gUserSID = p.getString("gUserSID", "");
        gUserUID = p.getString("gUserUID", "");
        gUserEmailAddress = p.getString("gUserEmailAddress", "");
        gUserFirstName = p.getString("gUserFirstName", "");
        gUserLastName = p.getString("gUserLastName", "");
        gUserPasswordHash = p.getString("gUserPasswordHash", "");
        gUserAnswer = p.getString("gUserAnswer", "");
        // Kept as text, so a non-numeric value falls back to 0.
        gUserSecretQuestion = toInt(p.getString("gUserSecretQuestion", "0"), 0);
        gUserNat = p.getString("gUserNat", "");
        gUserLocation = p.getString("gUserLocation", "");
        gUserFacebookID = p.getString("gUserFacebookID", "");
        // gUserGoogleID defaults to null here, matching its field default, not "".
        gUserGoogleID = p.getString("gUserGoogleID", null);
        facebookUserName = p.getString("fbUserName", "");
        dateCreated = p.getString("dateCreated", "");
        // A saved language wins and marks the language as chosen. Otherwise the current language
        // is kept, and only an empty one takes the device's.
        String lang = p.getString("selectedLanguage", "");
        if (lang.length() > 0) {
            languageSelected = true;
            language = lang;
        } else if (language == null || language.length() == 0) {
            language = Locale.getDefault().getLanguage();
        }
        // Any value other than "1" turns the saved grounds reply off.
        localGVOK = p.getString("localgv", "1").equals("1");
        provMatches = p.getString("provmatches", "");
        matchTokens.clear();
        // Entries are "key=visitID" separated by ';'. An entry with no '=' or that begins with one
        // is skipped, and only the first '=' splits, so a value may itself contain '='.
        for (String e : p.getString("matchtokens", "").split(";")) {
            int eq = e.indexOf('=');
            if (eq > 0) matchTokens.put(e.substring(0, eq), e.substring(eq + 1));
        }

        loadWorld();
        // Needs the countries that loadWorld fills; with no world resource gUserCountry stays
        // null.
        gUserCountry = getNatCountry(gUserNat);
        updateConfedNames();
        loadSecretQuestions();
        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

        // The search window is reset to today through 180 days on, which overrides any earlier
        // setFixDate.
        Calendar c = Calendar.getInstance();
        fromFixDate = c.getTime();
        c.add(Calendar.DATE, 180);
        toFixDate = c.getTime();
        // Set last, so that the initiated check in FullscreenImageActivity only passes once every
        // step above has finished.
        initiated = true;
    }

    /**
     * Second stage: what was kept on the device (my grounds, added clubs, friends, favourite
     * clubs and grounds, chat channels). With a slow network the app starts in stadium mode.
     */
    public void doMoreInit(boolean slowNetwork) {
        // Each loader reads files whose names depend on gUserDBID, so doInit, which restores it,
        // must run first.
        stadiumMode = slowNetwork;
        loadMyGrounds();
        loadAddedClubs();
        loadMyFriends();
        loadFavourites();
        loadMessageChannels();
        // Skipped once the categories are in. A call made while a fetch is still running starts
        // another one, and the check on the main thread then ignores the later result.
        if (!badgeCategoriesLoaded) loadBadgeCategories();
        moreInitiated = true;
    }

    /**
     * Fetches the badge categories file (bcats6.data) in the background: fixtures, derbies and
     * the day headers read the categories before any badge screen is opened.
     */
    void loadBadgeCategories() {
        new Thread(new Runnable() {
            public void run() {
                String r;
                // The network read runs on its own thread. Any failure becomes the text "error",
                // which is handed on like a reply; processBadgeCategories returns early when the
                // decoded text holds no "@@".
                try {
                    r = readAll(new URL("https://files.groundhopper.example/bcats6.data").openStream());
                } catch (Exception e) {
                    r = "error";
                }
                final String body = r;
                // The categories are the screens' data, so the result is applied on the main
                // thread. The loaded check is repeated there because another load may have
                // finished in the meantime.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!badgeCategoriesLoaded) processBadgeCategories(body, true);
                    }
                });
            }
        }).start();
    }

    /** Reads res/raw/world (JSON) into countries, leagues, cups and national teams. */
    void loadWorld() {
        // The resource is looked up by name, so a build without res/raw/world still runs, but it
        // then has no countries at all.
        int id = getResources().getIdentifier("world", "raw", getPackageName());
        if (id == 0) {
            out2("No world resource!");
            return;
        }
        // A parse failure is only logged. Countries read before the failure stay in the map, but
        // they are not sorted and get no national teams, because those steps come at the end of
        // parseWorld.
        try {
            InputStream in = getResources().openRawResource(id);
            parseWorld(readAll(in));
        } catch (Exception e) {
            out2("World not loaded: " + e);
        }
    }

    /**
     * Reads the "countries" array, each entry with its leagues, cups and tournaments, then the
     * "confedcups" array. A country that is already in the map is reused and updated rather than
     * created again.
     */
    void parseWorld(String json) throws Exception {
        JSONObject w = new JSONObject(json);
        JSONArray ca = w.optJSONArray("countries");
        for (int i = 0; ca != null && i < ca.length(); i++) {
            JSONObject co = ca.getJSONObject(i);
            String cid = co.getString("id");
            Country c = countries.get(cid);
            if (c == null) {
                c = new Country(co.optString("name", cid));
                c.dbID = cid;
                countries.put(cid, c);
            }
            // The world file's own name is kept under "id:" and each translation under "id:lang".
            // This lets reloadNationalTeamsGson rename the countries whenever the language
            // changes.
            worldNames.put(cid + ":", co.optString("name", cid));
            JSONObject names = co.optJSONObject("names");
            for (Iterator<String> it = names == null ? null : names.keys(); it != null && it.hasNext(); ) {
                String lang = it.next();
                worldNames.put(cid + ":" + lang, names.getString(lang));
            }
            c.shortName = co.optString("iso", "");
            // A missing confed means 6, the whole-world slot of confederations.
            c.confed = co.optInt("confed", 6);
            c.natKey = co.optInt("nk", 0);
            c.formerCountry = co.optBoolean("former", false);
            c.hasOtherGrounds = co.optBoolean("othergrounds", false);
            JSONArray la = co.optJSONArray("leagues");
            for (int j = 0; la != null && j < la.length(); j++) {
                JSONObject lo = la.getJSONObject(j);
                League l = new League(lo.getString("name"));
                l.dbID = lo.getString("id");
                l.level = lo.optInt("level", 1);
                l.women = lo.optBoolean("women", false);
                l.tableURL = lo.optString("table", "");
                l.pCountry = c;
                // Comma lists of ground and club ids; the empty pieces left by "" or by doubled
                // commas are dropped.
                for (String g : lo.optString("grounds", "").split(",")) if (g.length() > 0) l.groundIDs.add(g);
                for (String cl : lo.optString("clubs", "").split(",")) if (cl.length() > 0) l.clubIDs.add(cl);
                if (l.women) c.hasWomensLeagues = true;
                leagues.put(l.dbID, l);
                c.addLeague(l);
            }
            JSONArray cu = co.optJSONArray("cups");
            for (int j = 0; cu != null && j < cu.length(); j++) {
                Tournament t = tournamentFrom(cu.getJSONObject(j));
                t.countryID = cid;
                c.cups.add(t);
            }
            JSONArray tu = co.optJSONArray("tournaments");
            for (int j = 0; tu != null && j < tu.length(); j++) {
                Tournament t = tournamentFrom(tu.getJSONObject(j));
                t.countryID = cid;
                c.addTournament(t);
            }
            // hasClubs depends only on the leagues read from the file, because it is decided
            // before any no-league bucket is added below.
            c.hasClubs = c.leagues.size() > 0;
            // a country listed without leagues shows its clubs from this bucket, which its grounds
            // screen reads before the clubs arrive
            if (c.leagues.isEmpty() && c.hasOtherGrounds) noLeagueOf(c);
        }
        JSONArray cc = w.optJSONArray("confedcups");
        for (int i = 0; cc != null && i < cc.length(); i++) {
            confedCups.add(tournamentFrom(cc.getJSONObject(i)));
        }
        // Needs every country and its names, so it runs after the loop. Sorting comes last because
        // it sorts by the names set here.
        reloadNationalTeamsGson();
        sortCountries();
    }

    /**
     * Missing fields take defaults, such as level 1 and confed 6.
     */
    Tournament tournamentFrom(JSONObject o) {
        Tournament t = new Tournament(o.optString("name", ""));
        t.dbid = o.optString("id", "");
        t.level = o.optInt("level", 1);
        t.confedID = o.optInt("confed", 6);
        t.isQualification = o.optBoolean("qualification", false);
        t.dbTournament = o.optString("tment", "");
        t.logoURL = o.optString("logo", "");
        t.masterCup = o.optString("master", "");
        String champ = o.optString("champion", "");
        // The champion goes through addClubIfNotExists, so it is set only when that key is already
        // known or is a full record; otherwise champion stays unset.
        if (champ.length() > 0) t.champion = addClubIfNotExists(champ);
        String q = o.optString("qualificationid", "");
        // A "qualificationid" makes a separate qualification Tournament with the same name and
        // confederation, holding only that id.
        if (q.length() > 0) {
            Tournament qt = new Tournament(t.name);
            qt.dbid = q;
            qt.isQualification = true;
            qt.confedID = t.confedID;
            t.qualificationTournament = qt;
        }
        return t;
    }

    /**
     * (Re)builds the national teams, men's "n<nk>" and women's "w<nk>" for every country with a
     * national-team key, and names countries and teams in the app's language: the world file's
     * "names" for that language, else the system's name of the country's ISO code (when no other
     * country shares it), else the world file's name.
     */
    public void reloadNationalTeamsGson() {
        Locale loc = currentLocale();
        // Counts how many countries use each two-letter ISO code. A code shared by several
        // countries is not given the system's name, since that would give all of them the same
        // name.
        HashMap<String, Integer> isoCount = new HashMap<String, Integer>();
        for (Country c : countries.values()) {
            if (c.shortName == null || c.shortName.length() != 2) continue;
            Integer n = isoCount.get(c.shortName);
            isoCount.put(c.shortName, n == null ? 1 : n + 1);
        }
        for (Country c : countries.values()) {
            // Starts from the world file's name rather than from c.name, so switching the language
            // back undoes an earlier rename.
            String name = worldNames.containsKey(c.dbID + ":") ? worldNames.get(c.dbID + ":") : c.name;
            String own = worldNames.get(c.dbID + ":" + loc.getLanguage());
            if (own != null) {
                name = own;
            } else if (c.shortName != null && c.shortName.length() == 2 && isoCount.get(c.shortName) == 1
                    && !loc.getLanguage().equals("en")) {
                // The system's name of the ISO code is tried only for a non-English language that
                // has no entry in the world file, so English keeps the file's spelling.
                String dn = new Locale("", c.shortName).getDisplayCountry(loc);
                // Locale gives back the code itself when it has no name for it, and in that case
                // the file's name is kept.
                if (dn != null && dn.length() > 0 && !dn.equalsIgnoreCase(c.shortName)) name = dn;
            }
            c.name = name;
            // Only countries with a positive natKey get national teams.
            if (c.natKey <= 0) continue;
            for (int w = 0; w < 2; w++) {
                String key = (w == 0 ? "n" : "w") + c.natKey;
                Club t = nationalTeams.get(key);
                // An existing team is kept and only renamed, so the Club objects already held by
                // matches and favourites stay the same objects. For example, natKey 12 gives the
                // teams "n12" and "w12".
                if (t == null) {
                    t = new Club(name);
                    t.dbID = key;
                    t.nationalTeam = true;
                    t.women = (w == 1);
                    t.nk = c.natKey;
                    t.pCountry = c;
                    nationalTeams.put(key, t);
                }
                // Women's teams carry " (W)" after the country name.
                t.name = (w == 0) ? name : name + " (W)";
            }
        }
    }

    /** Country of an ISO 3166 two-letter code, or null. */
    public Country getNatCountry(String iso) {
        if (iso == null || iso.length() == 0) return null;
        // A linear, case-insensitive scan. Where countries share an ISO code, the one found first
        // in HashMap order wins, and that order is not fixed.
        for (Country c : countries.values()) {
            if (iso.equalsIgnoreCase(c.shortName)) return c;
        }
        return null;
    }

    /** Country of a national-team key (Club.nk); an empty placeholder country if none. */
    public Country getNKCountry(int nk) {
        for (Country c : countries.values()) {
            if (c.natKey == nk) return c;
        }
        // The placeholder is not registered, so every miss returns a new object with dbID "0".
        Country c = new Country("");
        c.dbID = "0";
        c.natKey = nk;
        return c;
    }

    public void sortCountries() {
        sortedCountries.clear();
        sortedCountries.addAll(countries.values());
        // The Collator of the app's language orders accents and case as that language does, not by
        // character codes.
        final java.text.Collator col = java.text.Collator.getInstance(currentLocale());
        Collections.sort(sortedCountries, new Comparator<Country>() {
            public int compare(Country a, Country b) {
                return col.compare(a.name, b.name);
            }
        });
    }

    /** Confederation names; index 6 is the whole world. */
    public void updateConfedNames() {
        confederations[0] = "AFC";
        confederations[1] = "CAF";
        confederations[2] = "CONCACAF";
        confederations[3] = "CONMEBOL";
        confederations[4] = "UEFA";
        confederations[5] = "OFC";
        // Only the whole-world label is translated, from the "world" string resource, so it
        // changes only when this method runs again.
        confederations[6] = text("world", "World");
    }

    void loadSecretQuestions() {
        // Clears first, so calling it again after a language change replaces the list rather than
        // adding to it. Without a "secretquestions" array resource the built-in English list is
        // used.
        secretQuestions.clear();
        String[] fallback = {"What was the name of your first pet?",
                "In which city were you born?",
                "What was the first ground you visited?",
                "What is your mother's maiden name?",
                "What was your first club?"};
        int aid = getResources().getIdentifier("secretquestions", "array", getPackageName());
        if (aid != 0) {
            for (String q : getResources().getStringArray(aid)) secretQuestions.add(q);
        } else {
            for (String q : fallback) secretQuestions.add(q);
        }
    }

    /** A string resource by name, or the fallback if the app has none of that name. */
    String text(String name, String fallback) {
        // Looking the string up by name lets the code ask for strings that a build may not define.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) return fallback;
        try {
            // Any failure gives the fallback, so the result is never null as long as the fallback
            // is not null.
            return getResources().getString(id);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Applies a language ("" = the device's) to the application's resources. */
    @SuppressWarnings("deprecation")
    public void updateResources(String lang) {
        // An empty language takes defaultLanguage, or English when that is empty too, and that
        // becomes the language field. A language that is given is applied without changing the
        // language field.
        Locale locale = (lang == null || lang.length() == 0)
                ? new Locale(defaultLanguage == null || defaultLanguage.length() == 0 ? "en" : defaultLanguage)
                : new Locale(lang);
        if (lang == null || lang.length() == 0) language = locale.getLanguage();
        // Locale.setDefault changes every formatter in the process that uses the default locale,
        // not only the resources.
        Locale.setDefault(locale);
        Resources res = getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        // Rebuilds texts and names that depend on the language; national teams only when the world
        // is loaded. sortedCountries is not sorted again here.
        loadSecretQuestions();
        if (countries.size() > 0) reloadNationalTeamsGson();
    }

    /** Languages of COMP_TERMS' columns after the English one. */
    static final String[] COMP_LANGS = {"de", "es", "fr", "it", "nl", "pt", "da", "nb", "sv"};
    /** Competition terms (longest first) and their translations in COMP_LANGS order. */
    static final String[][] COMP_TERMS = {
            {"Quarter-finals", "Viertelfinale", "Cuartos de final", "Quarts de finale", "Quarti di finale", "Kwartfinales", "Quartas de final", "Kvartfinaler", "Kvartfinaler", "Kvartsfinaler"},
            {"Semi-finals", "Halbfinale", "Semifinales", "Demi-finales", "Semifinali", "Halve finales", "Meias-finais", "Semifinaler", "Semifinaler", "Semifinaler"},
            {"Round of 16", "Achtelfinale", "Octavos de final", "Huitièmes de finale", "Ottavi di finale", "Achtste finales", "Oitavas de final", "Ottendedelsfinaler", "Åttedelsfinaler", "Åttondelsfinaler"},
            {"Round of 32", "Sechzehntelfinale", "Dieciseisavos de final", "Seizièmes de finale", "Sedicesimi di finale", "Zestiende finales", "Dezesseis-avos de final", "1/16-finaler", "1/16-finaler", "Sextondelsfinaler"},
            {"Qualification", "Qualifikation", "Clasificación", "Qualification", "Qualificazione", "Kwalificatie", "Qualificação", "Kvalifikation", "Kvalifisering", "Kval"},
            {"Third place", "Spiel um Platz 3", "Tercer puesto", "Troisième place", "Finale 3º posto", "Troostfinale", "Terceiro lugar", "Bronzekamp", "Bronsefinale", "Bronsmatch"},
            {"Group stage", "Gruppenphase", "Fase de grupos", "Phase de groupes", "Fase a gironi", "Groepsfase", "Fase de grupos", "Gruppespil", "Gruppespill", "Gruppspel"},
            {"Final stage", "Endrunde", "Fase final", "Phase finale", "Fase finale", "Eindronde", "Fase final", "Slutrunde", "Sluttspill", "Slutspel"},
            {"Friendly", "Freundschaftsspiel", "Amistoso", "Amical", "Amichevole", "Vriendschappelijk", "Amistoso", "Venskabskamp", "Vennskapskamp", "Vänskapsmatch"},
            {"Play-off", "Relegation", "Promoción", "Barrage", "Spareggio", "Play-off", "Repescagem", "Playoff", "Kvalik", "Kvalspel"},
            {"Group", "Gruppe", "Grupo", "Groupe", "Girone", "Groep", "Grupo", "Gruppe", "Gruppe", "Grupp"},
            {"Final", "Finale", "Final", "Finale", "Finale", "Finale", "Final", "Finale", "Finale", "Final"}};

    /** Competition names as the backend sends them (English), in the app's language. */
    public String localizeComp(String comp) {
        if (comp == null) return "";
        String lang = currentLocale().getLanguage();
        // The code "br" is treated as Portuguese.
        if (lang.equals("br")) lang = "pt";
        int col = -1;
        // A language without a column returns the text unchanged.
        for (int i = 0; i < COMP_LANGS.length; i++) if (COMP_LANGS[i].equals(lang)) col = i + 1;
        if (col < 0) return comp;
        String r = comp;
        // Rows are applied in order with case-sensitive replacement, longer terms before the ones
        // they contain. In German, "Group stage 2" therefore becomes "Gruppenphase 2", whereas
        // taking "Group" first would give "Gruppe stage 2".
        for (String[] t : COMP_TERMS) {
            if (r.contains(t[0])) r = r.replace(t[0], t[col]);
        }
        return r;
    }

    /** Stage headers of a tournament: -1 none, 0 group, 1 last 16, 2 quarter, 3 semi, 4 third
     * place, 5 final stage, 6 final, 7 last 32. */
    public String localizeStage(int stage) {
        String[] names = {"Group stage", "Round of 16", "Quarter-finals", "Semi-finals", "Third place",
                "Final stage", "Final", "Round of 32"};
        // The indexes do not follow the order of play (7 is Round of 32), and values out of range
        // give "". For example, stage 3 gives "Semi-finals" in the app's language.
        if (stage < 0 || stage >= names.length) return "";
        return localizeComp(names[stage]);
    }

    /** Japanese names of the Japanese leagues; other names unchanged. */
    public String localizeJPN(String name) {
        if (name == null) return "";
        String[][] jp = {{"J1 League", "J1リーグ"}, {"J2 League", "J2リーグ"}, {"J3 League", "J3リーグ"},
                {"Japan Football League", "日本フットボールリーグ"}, {"WE League", "WEリーグ"},
                {"Nadeshiko League", "なでしこリーグ"}};
        // Only an exact whole-name match counts, ignoring case, and it applies whatever the app's
        // language is.
        for (String[] p : jp) {
            if (name.equalsIgnoreCase(p[0])) return p[1];
        }
        return name;
    }


    // ==========================================================================================
    // Kept between runs: files in the app's private storage and the preferences
    // ==========================================================================================

    static String readAll(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 in 8 KB chunks and then closes it; an exception on the
        // way goes to the caller.
        Reader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }

    /** The signed-in user's own copy of a kept file. */
    String userFile(String name) {
        // Each user gets their own copies. Characters in the id other than letters, digits, '_'
        // and '-' become '_', so id "12.5" gives "u12_5_mygv.json".
        return "u" + gUserDBID.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + name;
    }

    boolean writeFile(String name, String text) {
        try {
            // MODE_PRIVATE replaces the whole file. A failure is logged and returned as false.
            OutputStream out = openFileOutput(name, MODE_PRIVATE);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.close();
            return true;
        } catch (Exception e) {
            out2("Could not write " + name + ": " + e);
            return false;
        }
    }

    /** The file's text; "" when there is none. */
    String readFile(String name) {
        File f = new File(getFilesDir(), name);
        // A missing file and an unreadable one both give "", so a caller cannot tell them apart
        // from an empty file.
        if (!f.exists()) return "";
        try {
            return readAll(new FileInputStream(f));
        } catch (Exception e) {
            return "";
        }
    }

    void putPref(String key, String value) {
        // commit() writes on the calling thread, so the value is on disk when this returns.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The last userbio2extclubs reply, so the next start can show the grounds at once. */
    public boolean saveMyGV(String response) {
        return writeFile(userFile("mygv.json"), response);
    }

    /** The saved grounds reply; throws if there is none, so the caller asks the server. */
    public String loadMyGV() throws Exception {
        File f = new File(getFilesDir(), userFile("mygv.json"));
        return readAll(new FileInputStream(f));
    }

    public void useLocalGVFile() {
        // The field and the preference change together, so doInit restores the same choice on the
        // next start.
        localGVOK = true;
        putPref("localgv", "1");
    }

    /** My visits changed: the saved grounds reply is stale until the next one is saved. */
    public void dontUseLocalGVFile() {
        localGVOK = false;
        putPref("localgv", "0");
    }

    /** My grounds as ground records with their visits, in the getgrounddetails reply form. */
    public void saveMyGrounds() {
        StringBuilder sb = new StringBuilder();
        for (Ground g : myGrounds) {
            // Entries are groundRecord(g) plus "@" plus the visit count, joined by "/-/". For
            // example, "17|Name|5|51.5|-0.1|40000|City|0@3" is a ground with three visits.
            if (sb.length() > 0) sb.append("/-/");
            sb.append(groundRecord(g)).append("@").append(g.visited);
        }
        writeFile(userFile("mygrounds.data"), sb.toString());
    }

    /** Makes the saved grounds known again (their visits come with the grounds reply). */
    void loadMyGrounds() {
        String s = readFile(userFile("mygrounds.data"));
        if (s.length() == 0) return;
        for (String e : s.split("/-/")) {
            // lastIndexOf means an '@' inside the name does not cut the record. The count after it
            // is dropped: the ground is registered but does not join myGrounds here.
            int at = e.lastIndexOf('@');
            addGroundIfNotExists(at > 0 ? e.substring(0, at) : e);
        }
    }

    /** The clubs I have added, in the getaddedclubs reply form "dbID|name%%dbID|name". */
    public void saveAddedClubs() {
        StringBuilder sb = new StringBuilder();
        for (Club c : addedClubs.values()) {
            if (sb.length() > 0) sb.append("%%");
            sb.append(c.dbID).append("|").append(c.name);
        }
        writeFile(userFile("addedclubs.data"), sb.toString());
    }

    void loadAddedClubs() {
        String s = readFile(userFile("addedclubs.data"));
        if (s.length() == 0) return;
        for (String e : s.split("%%")) {
            String[] p = e.split("\\|");
            // Entries need at least an id and a name, and an id of at least two characters (the
            // letter and a number, as the added-club ids are).
            if (p.length < 2 || p[0].length() < 2) continue;
            Club c = new Club(p[1]);
            c.dbID = p[0];
            c.addedByUser = true;
            addedClubs.put(c.dbID, c);
            // The number after the first character raises addClubIndex to the highest one seen, so
            // "a17" and "a9" leave it at 17. A non-number counts as 0.
            int ix = toInt(p[0].substring(1), 0);
            if (ix > addClubIndex) addClubIndex = ix;
        }
        addedClubsLoaded = true;
    }

    /** My friends and what is known of them. */
    public void saveMyFriends() {
        JSONArray a = new JSONArray();
        // A friend that fails to convert ends the loop, and the friends converted before it are
        // still written.
        try {
            for (Friend f : myFriends) a.put(friendJSON(f));
        } catch (Exception e) {
            out2(e.toString());
        }
        writeFile(userFile("myfriends.json"), a.toString());
    }

    JSONObject friendJSON(Friend f) throws Exception {
        JSONObject o = new JSONObject();
        o.put("dbid", f.DBID);
        o.put("fn", f.firstName);
        o.put("ln", f.lastName);
        o.put("nat", f.nat);
        o.put("lt", f.latestDBEntry);
        // Numbers are written as strings, since applyFriendDetails reads every key as a string.
        // The file and the getuserinfo reply therefore share one reader.
        o.put("m", "" + f.nMatches);
        o.put("g", "" + f.nGrounds);
        o.put("c", "" + f.nCountries);
        o.put("sr", "" + f.sRank);
        o.put("src", f.sRankClub == null ? "" : f.sRankClub.dbID);
        o.put("pp", f.hasProfilePicture ? "1" : "0");
        o.put("fc", "" + f.fixCount);
        o.put("pc", "" + f.picsCount);
        o.put("cl", "" + f.completeLeagues);
        o.put("clc", "" + f.completeLeaguesClubs);
        o.put("mpy", f.matchesPerYear);
        // "1" means anyone may chat and "0" means friends only, the opposite of the field's sense.
        o.put("chat", f.onlyFriendsChat ? "0" : "1");
        return o;
    }

    void loadMyFriends() {
        String s = readFile(userFile("myfriends.json"));
        if (s.length() == 0) return;
        // A friend already in the list is updated in place rather than added twice. A malformed
        // entry stops the rest of the file from loading.
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Friend f = getFriendByDBID(o.getString("dbid"));
                if (f == null) {
                    f = new Friend(o.getString("dbid"));
                    myFriends.add(f);
                }
                applyFriendDetails(f, o);
            }
        } catch (Exception e) {
            out2("Friends file: " + e);
        }
    }

    /** Sets what a friend record (saved file or getuserinfo reply) tells; absent keys are kept. */
    void applyFriendDetails(Friend f, JSONObject o) {
        // Every optString falls back to the current value, so a partial record changes only the
        // keys it names. A number that does not parse also keeps the old value.
        f.firstName = o.optString("fn", f.firstName);
        f.lastName = o.optString("ln", f.lastName);
        f.nat = o.optString("nat", f.nat);
        // country is looked up only when nat is set, and it becomes null when no country has that
        // ISO code.
        if (f.nat.length() > 0) f.country = getNatCountry(f.nat);
        f.latestDBEntry = o.optString("lt", f.latestDBEntry);
        f.nMatches = toInt(o.optString("m", "" + f.nMatches), f.nMatches);
        f.nGrounds = toInt(o.optString("g", "" + f.nGrounds), f.nGrounds);
        f.nCountries = toInt(o.optString("c", "" + f.nCountries), f.nCountries);
        f.sRank = toInt(o.optString("sr", "" + f.sRank), f.sRank);
        String src = o.optString("src", "");
        // sRankClub changes only when "src" is present and not empty.
        if (src.length() > 0) f.sRankClub = addClubIfNotExists(src);
        f.hasProfilePicture = o.optString("pp", f.hasProfilePicture ? "1" : "0").equals("1");
        f.fixCount = toInt(o.optString("fc", "" + f.fixCount), f.fixCount);
        f.picsCount = toInt(o.optString("pc", "" + f.picsCount), f.picsCount);
        f.completeLeagues = toInt(o.optString("cl", "" + f.completeLeagues), f.completeLeagues);
        f.completeLeaguesClubs = toInt(o.optString("clc", "" + f.completeLeaguesClubs), f.completeLeaguesClubs);
        f.matchesPerYear = o.optString("mpy", f.matchesPerYear);
        // An absent "chat" keeps the current setting, because the field is first turned back into
        // its "0"/"1" form to serve as the default. hasChat is always the opposite of
        // onlyFriendsChat.
        f.onlyFriendsChat = o.optString("chat", f.onlyFriendsChat ? "0" : "1").equals("0");
        f.hasChat = !f.onlyFriendsChat;
        String badgeIds = o.optString("badgelist", "");
        // A badge list replaces the old one only when it is present. Entries that are not numbers
        // or are negative are skipped, so "3,x,-1,21" gives [3, 21].
        if (badgeIds.length() > 0) {
            f.badgeList = new ArrayList<Integer>();
            for (String b : badgeIds.split(",")) {
                int t = toInt(b, -1);
                if (t >= 0) f.badgeList.add(t);
            }
            f.hasBadges = f.badgeList.size() > 0;
        }
    }

    /**
     * Favourite clubs and grounds kept from the last session (prefs "myclubs", "favgrounds") that
     * the app knows; the session reply brings the full lists.
     */
    void loadFavourites() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Ids that do not resolve yet are skipped here, not kept in extFavClubs or extFavGrounds.
        // doMoreInit runs loadMyGrounds and loadAddedClubs before this, so saved grounds and added
        // clubs can resolve.
        for (String id : p.getString("myclubs", "").split(",")) {
            if (id.length() == 0) continue;
            Club c = addClubIfNotExists(id);
            if (c != null && !myClubs.contains(c)) myClubs.add(c);
        }
        for (String id : p.getString("favgrounds", "").split(",")) {
            if (id.length() == 0) continue;
            Ground g = addGroundIfNotExists(id);
            if (g != null && !favGrounds.contains(g)) favGrounds.add(g);
        }
    }

    /**
     * My favourite clubs as the comma list the server keeps (also kept in the prefs), with the
     * favourites the app could not resolve (extFavClubs) kept as they came.
     */
    public String formatFavClubs() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Club c : myClubs) if (c.dbID != null && !ids.contains(c.dbID)) ids.add(c.dbID);
        // Resolved favourites come first, in myClubs order, and duplicates are dropped. An
        // extFavClubs id that now resolves is left out, so it reaches the list only through
        // myClubs.
        for (String id : extFavClubs) if (!ids.contains(id) && addClubIfNotExists(id) == null) ids.add(id);
        String s = String.join(",", ids);
        putPref("myclubs", s);
        return s;
    }

    /** My favourite grounds as the comma list the server keeps (also kept in the prefs). */
    public String formatFavGrounds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Ground g : favGrounds) if (g.dbID != null && !ids.contains(g.dbID)) ids.add(g.dbID);
        // Same rule as formatFavClubs: an extFavGrounds id is kept only while it still does not
        // resolve.
        for (String id : extFavGrounds) if (!ids.contains(id) && addGroundIfNotExists(id) == null) ids.add(id);
        String s = String.join(",", ids);
        putPref("favgrounds", s);
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // Chat channels: prefs "channels" lists them, each is kept in its own file
    // ------------------------------------------------------------------------------------------

    String channelFile(String id) {
        // The channel id is made file-safe the same way userFile treats the user id.
        return userFile("ch_" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    /** Keeps a channel (adding it to msgChannels if it is new) and its messages. */
    public void saveMessageChannel(MessageChannel ch) {
        if (ch == null) return;
        // A different object for a channel already listed (same id, any case) takes that channel's
        // place and position; a new channel is appended. If several match, the last one found is
        // replaced.
        if (!msgChannels.contains(ch)) {
            int ix = -1;
            for (int i = 0; i < msgChannels.size(); i++) {
                if (msgChannels.get(i).channelDBID.equalsIgnoreCase(ch.channelDBID)) ix = i;
            }
            if (ix >= 0) msgChannels.set(ix, ch);
            else msgChannels.add(ch);
        }
        // The file holds the channel's fields and all its messages. lastMessageMillis is not
        // stored.
        try {
            JSONObject o = new JSONObject();
            o.put("id", ch.channelDBID);
            o.put("name", ch.channelName);
            o.put("cp", ch.counterPartyDBID);
            o.put("cpn", ch.counterPartyName);
            o.put("cr", ch.creatorDBID);
            o.put("crn", ch.creatorName);
            o.put("direct", ch.isDirectChat);
            o.put("blocked", ch.isBlocked);
            o.put("blocker", ch.blocker);
            o.put("unread", ch.unread);
            JSONArray m = new JSONArray();
            for (ChatMessage cm : ch.messages) {
                JSONObject mo = new JSONObject();
                mo.put("id", cm.messageID);
                mo.put("sid", cm.senderID);
                mo.put("ts", cm.timeStamp);
                mo.put("msg", cm.message);
                m.put(mo);
            }
            o.put("msgs", m);
            writeFile(channelFile(ch.channelDBID), o.toString());
        } catch (Exception e) {
            out2(e.toString());
        }
        // The id list is rewritten from msgChannels each time, so loadMessageChannels restores the
        // channels in this order.
        ArrayList<String> ids = new ArrayList<String>();
        for (MessageChannel c : msgChannels) ids.add(c.channelDBID);
        putPref("channels", String.join(",", ids));
    }

    void loadMessageChannels() {
        String ids = getSharedPreferences(PREFS, MODE_PRIVATE).getString("channels", "");
        // Ids with no file are skipped, and a bad file is logged, so only that channel is lost.
        for (String id : ids.split(",")) {
            if (id.length() == 0) continue;
            String s = readFile(channelFile(id));
            if (s.length() == 0) continue;
            try {
                JSONObject o = new JSONObject(s);
                MessageChannel ch = new MessageChannel();
                ch.channelDBID = o.optString("id", id);
                ch.channelName = o.optString("name", "");
                ch.counterPartyDBID = o.optString("cp", "");
                ch.counterPartyName = o.optString("cpn", "");
                ch.creatorDBID = o.optString("cr", "");
                ch.creatorName = o.optString("crn", "");
                ch.isDirectChat = o.optBoolean("direct", true);
                ch.isBlocked = o.optBoolean("blocked", false);
                ch.blocker = o.optString("blocker", "");
                JSONArray m = o.optJSONArray("msgs");
                for (int i = 0; m != null && i < m.length(); i++) {
                    JSONObject mo = m.getJSONObject(i);
                    ChatMessage cm = new ChatMessage();
                    cm.messageID = mo.optString("id", "");
                    cm.senderID = mo.optString("sid", "");
                    cm.timeStamp = mo.optLong("ts", 0);
                    cm.message = mo.optString("msg", "");
                    // Messages go through addMessage one at a time, the same path that a live push
                    // takes.
                    ch.addMessage(cm);
                }
                // unread is set after the messages are added, so the saved flag is the value the
                // channel ends with.
                ch.unread = o.optBoolean("unread", false);
                boolean known = false;
                // A channel already held (same id, any case) is not replaced by its copy from
                // storage.
                for (MessageChannel c : msgChannels) if (c.channelDBID.equalsIgnoreCase(ch.channelDBID)) known = true;
                if (!known) msgChannels.add(ch);
            } catch (Exception e) {
                out2("Channel " + id + ": " + e);
            }
        }
    }

    /** Time of the newest message I have in a channel (0 if none). */
    public long getLMSForChannel(String channel) {
        for (MessageChannel c : msgChannels) {
            // Gives 0 for an unknown channel, and processChatNotification puts that value into
            // updateMsgChannels.
            if (c.channelDBID.equalsIgnoreCase(channel)) return c.lastMessageMillis;
        }
        return 0;
    }

    /** Index in msgChannels of my direct chat with that user, or -1. */
    public int getChannelIndexForUser(String userDBID) {
        if (userDBID == null) return -1;
        // Only direct chats count; a group channel that includes the user is ignored.
        for (int i = 0; i < msgChannels.size(); i++) {
            MessageChannel c = msgChannels.get(i);
            if (c.isDirectChat && userDBID.equalsIgnoreCase(c.counterPartyDBID)) return i;
        }
        return -1;
    }

    /**
     * A chat push's chat part "channelID|senderDBID|epochMillis|message" (or just the channel
     * id): the message joins a channel I have; a channel I don't have yet is queued for the next
     * getmessages. The screens are told with a "newmessage" broadcast (extra "channel").
     */
    public void processChatNotification(final String chatInfo) {
        if (chatInfo == null || chatInfo.trim().length() == 0) return;
        // When called off the main thread, the method posts itself to the main looper and returns,
        // so the code below always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Pushes arrive on a worker thread; the channels are the screens' data.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    processChatNotification(chatInfo);
                }
            });
            return;
        }
        // Splits into at most four parts, so a '|' inside the message stays in it. For example,
        // "c7|42|1700000000000|hi|there" gives channel c7, sender 42 and the message "hi|there".
        String[] p = chatInfo.trim().split("\\|", 4);
        String ch = p[0].trim();
        MessageChannel channel = null;
        for (MessageChannel c : msgChannels) if (c.channelDBID.equalsIgnoreCase(ch)) channel = c;
        // Only a channel that is already held, with all four parts present, takes the message;
        // every other push queues the channel to be fetched.
        if (channel != null && p.length == 4) {
            ChatMessage cm = new ChatMessage();
            cm.senderID = p[1];
            cm.timeStamp = toLong(p[2]);
            cm.message = p[3];
            // The id is built from the sender and the time text, so the same push delivered twice
            // gives the same id.
            cm.messageID = cm.senderID + "-" + p[2];
            // The channel is marked unread and saved only when addMessage reports that it took the
            // message.
            if (channel.addMessage(cm)) {
                channel.unread = true;
                saveMessageChannel(channel);
            }
        } else {
            boolean queued = false;
            // Keeps one queue entry per channel: an entry starting with "channel-" means a second
            // push does not queue it again.
            for (String u : updateMsgChannels) if (u.startsWith(ch + "-")) queued = true;
            if (!queued) updateMsgChannels.add(ch + "-" + getLMSForChannel(ch));
        }
        // The flag and the broadcast go out in every case, including a message that was already
        // held.
        newChatMessages = true;
        Intent i = new Intent("newmessage");
        i.putExtra("channel", ch);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ==========================================================================================
    // Grounds and clubs from records
    // ==========================================================================================

    /** A ground as a record: "dbID|name|countryDBID|latitude|longitude|capacity|city|demolished". */
    public String groundRecord(Ground g) {
        return g.dbID + "|" + g.name + "|" + (g.pCountry == null ? "" : g.pCountry.dbID) + "|"
                + g.latitude + "|" + g.longitude + "|" + (g.capacity == null ? "" : g.capacity) + "|"
                + (g.city == null ? "" : g.city) + "|" + (g.demolished ? "1" : "0");
    }

    /**
     * The ground of a bare id (only if known) or of a ground record (made and registered if new,
     * its details updated if known). Junk ("", "error", an unknown id, a record of an unknown
     * country) gives null.
     */
    public synchronized Ground addGroundIfNotExists(String key) {
        // synchronized so that parsers running on different threads do not create two Ground
        // objects for the same id.
        if (key == null) return null;
        key = key.trim();
        if (key.length() == 0) return null;
        // A bare id only looks a ground up; it never creates one.
        if (key.indexOf('|') < 0) return grounds.get(key);
        // The limit -1 keeps trailing empty fields, so "17|Name|5||" still has five parts.
        String[] p = key.split("\\|", -1);
        String id = part(p, 0);
        // A record with fewer than three fields cannot name a country, so it is treated as a
        // lookup of its id.
        if (id.length() == 0 || p.length < 3) return grounds.get(id);
        Ground g = grounds.get(id);
        Country c = countries.get(part(p, 2));
        if (g == null) {
            // A new ground needs a known country. An existing ground keeps its country when the
            // record's country is unknown, and keeps its name when the record's name is empty.
            if (c == null) return null;
            g = new Ground(part(p, 1));
            g.dbID = id;
            g.pCountry = c;
            grounds.put(id, g);
        } else {
            if (part(p, 1).length() > 0) g.name = part(p, 1);
            if (c != null) g.pCountry = c;
        }
        // Coordinates are set only when both fields are present; text that does not parse gives 0.
        if (p.length > 4) {
            g.latitude = toDouble(p[3]);
            g.longitude = toDouble(p[4]);
        }
        // An empty capacity keeps the old one. setICap runs after every change to the capacity.
        if (p.length > 5 && part(p, 5).length() > 0) {
            g.capacity = part(p, 5);
            g.setICap();
        }
        if (p.length > 6 && part(p, 6).length() > 0) g.city = part(p, 6);
        // Any eighth field other than "1" sets demolished to false; a record with only seven
        // fields leaves it as it was.
        if (p.length > 7) g.demolished = part(p, 7).equals("1");
        if (g.altName1 == null) g.altName1 = "";
        return g;
    }

    /** As addGroundIfNotExists, for the capacity lists: the record's capacity always counts. */
    public Ground addGroundWithCapIfNotExists(String record) {
        Ground g = addGroundIfNotExists(record);
        // indexOf('|') > 0 means only records reach this step, never bare ids. Unlike the plain
        // form, an empty capacity field here clears the capacity.
        if (g != null && record.indexOf('|') > 0) {
            String[] p = record.trim().split("\\|", -1);
            g.capacity = part(p, 5);
            g.setICap();
        }
        return g;
    }

    /**
     * The club of a bare id (club, national team "n12"/"w12" or added club "a17"; only if known)
     * or of a record: club "dbID|name|countryDBID|leagueDBID[|groundRecord or groundID]",
     * national team "n12|name", added club "a17|name". New clubs are registered; known ones get
     * the record's details. Junk gives null.
     */
    public synchronized Club addClubIfNotExists(String key) {
        if (key == null) return null;
        key = key.trim();
        if (key.length() == 0) return null;
        // A bare id searches clubs, then national teams, then added clubs, and never creates
        // anything.
        if (key.indexOf('|') < 0) {
            Club c = clubs.get(key);
            if (c == null) c = nationalTeams.get(key);
            if (c == null) c = addedClubs.get(key);
            return c;
        }
        String[] p = key.split("\\|", -1);
        String id = part(p, 0);
        if (id.length() == 0) return null;
        // National keys such as "n12" only look up: a record never creates or renames a national
        // team.
        if (isNationalKey(id)) return nationalTeams.get(id);
        // Records with fewer than three fields are added clubs. An unknown id that starts with a
        // letter, such as "a17|My Club", is created and registered in addedClubs; an unknown
        // numeric id gives null.
        if (p.length < 3) {
            Club c = clubs.get(id);
            if (c == null) c = addedClubs.get(id);
            if (c == null && id.length() > 1 && Character.isLetter(id.charAt(0))) {
                c = new Club(part(p, 1));
                c.dbID = id;
                c.addedByUser = true;
                addedClubs.put(id, c);
            }
            return c;
        }
        // A known club is renamed only by a non-empty name, and it keeps its country when the
        // record's country is unknown.
        Club c = clubs.get(id);
        Country country = countries.get(part(p, 2));
        if (c == null) {
            c = new Club(part(p, 1));
            c.dbID = id;
            clubs.put(id, c);
        } else if (part(p, 1).length() > 0) {
            c.name = part(p, 1);
        }
        if (country != null) c.pCountry = country;
        League l = leagues.get(part(p, 3));
        // When the record's league is unknown and the club has no league yet, it goes to its
        // country's no-league bucket. A club that already has a league keeps it.
        if (l == null && c.pLeague == null && country != null) l = noLeagueOf(country);
        if (l != null) {
            c.pLeague = l;
            c.women = l.women;
            // The league's club id list gains the club once; setClubsVisitedPerLeague counts from
            // that list.
            if (!l.clubIDs.contains(id)) l.clubIDs.add(id);
        }
        if (p.length > 4) {
            // Everything after the fourth field is the ground, joined back with '|' because a
            // ground record uses the same separator. For example, "5|Club|9|31|77|Ground|9" gives
            // the ground "77|Ground|9".
            StringBuilder g = new StringBuilder(p[4]);
            for (int i = 5; i < p.length; i++) g.append('|').append(p[i]);
            Ground ground = addGroundIfNotExists(g.toString());
            if (ground != null) {
                c.pGround = ground;
                ground.addClub(c);
                // Only leagues below level 90 gain the ground's id, so the no-league buckets
                // (level 99) collect no ground ids.
                if (c.pLeague != null && c.pLeague.level < 90 && !c.pLeague.groundIDs.contains(ground.dbID)) {
                    c.pLeague.groundIDs.add(ground.dbID);
                }
            }
        }
        return c;
    }

    static boolean isNationalKey(String id) {
        // 'n' or 'w' followed by digits only: "n12" and "w3" qualify, while "nx" and "n" do not.
        return id.length() > 1 && (id.charAt(0) == 'n' || id.charAt(0) == 'w')
                && id.substring(1).matches("[0-9]+");
    }

    /** The country's bucket of clubs without a league (level 99, dbID "99"+country). */
    League noLeagueOf(Country country) {
        // Created once per country and cached on it, so every later call returns the same bucket;
        // country "44" gets the league "9944". The bucket is added to the country's leagues but
        // not to the leagues map.
        if (country.noLeague != null) return country.noLeague;
        League league = new League("NO LEAGUE " + country.name);
        league.level = 99;
        league.pCountry = country;
        league.women = false;
        league.dbID = "99" + country.dbID;
        country.noLeague = league;
        country.addLeague(league);
        return league;
    }

    /**
     * A match's team: a bare key (club, national team or added club) or a record. An unknown key
     * with a name (from the record or the match's team name) gives a stand-in club of that name,
     * marked with the key (match.unknown); without a name, null.
     */
    Club resolveTeam(String key, Match m, boolean home) {
        if (key == null) key = "";
        // A key that resolves gives the shared club. Only keys that do not resolve get the
        // placeholder below, which is never registered, so each call makes a new object.
        Club c = addClubIfNotExists(key);
        if (c != null) return c;
        String[] p = key.split("\\|", -1);
        String id = part(p, 0);
        // A name in the record wins over the match's own team name; parseMatchDBRecordExt fills
        // that name before it calls this.
        String name = part(p, 1).length() > 0 ? part(p, 1) : (home ? m.homeTeamName : m.awayTeamName);
        if (id.length() == 0 || name == null || name.length() == 0) return null;
        // Placeholders are recognised by the match's unknown flag and its unknownHomeID or
        // unknownAwayID, which findTimesSeen uses to skip such matches.
        Club placeholder = new Club(name);
        placeholder.dbID = id;
        m.unknown = true;
        if (home) m.unknownHomeID = id;
        else m.unknownAwayID = id;
        return placeholder;
    }

    /**
     * A league file (lg_<country>_<league>.data, Base64): club records separated by "::". The
     * clubs and their grounds join the league. False if nothing could be read.
     */
    public boolean parseBucketLeague(String leagueID, String data) {
        League league = leagues.get(leagueID);
        // Only a league that is already known accepts a file, and an empty decoded text counts as
        // nothing read.
        if (league == null) return false;
        String text = decrypt(data);
        if (text.length() == 0) return false;
        int n = 0;
        for (String rec : text.split("::")) {
            Club c = addClubIfNotExists(rec);
            if (c == null) continue;
            // The file's league overrides whatever league the record named, and the club takes
            // that league's women flag.
            c.pLeague = league;
            c.women = league.women;
            if (!league.clubs.contains(c)) league.addClub(c);
            if (!league.clubIDs.contains(c.dbID)) league.clubIDs.add(c.dbID);
            // A club's ground joins the league as an object and also by id.
            if (c.pGround != null) {
                league.addGround(c.pGround);
                if (!league.groundIDs.contains(c.pGround.dbID)) league.groundIDs.add(c.pGround.dbID);
            }
            n++;
        }
        return n > 0;
    }

    /** The selected country's grounds by capacity, largest first, for its top list. */
    public void sortCountryGrounds() {
        top100CountryGrounds.clear();
        if (selectedCountry == null) return;
        ArrayList<Ground> list = new ArrayList<Ground>();
        for (Ground g : grounds.values()) {
            // Only grounds of the selected country with a capacity above zero are ranked.
            if (g.pCountry == selectedCountry && g.iCap > 0) list.add(g);
        }
        Collections.sort(list, new Comparator<Ground>() {
            public int compare(Ground a, Ground b) {
                // b.iCap - a.iCap puts the larger capacity first, and equal capacities are ordered
                // by name.
                if (a.iCap != b.iCap) return b.iCap - a.iCap;
                return a.name.compareTo(b.name);
            }
        });
        String cap = text("capacity", "Capacity");
        int rank = 0;
        for (Ground g : list) {
            // At most 100 entries, ranked "1.", "2." and so on.
            if (rank == 100) break;
            rank++;
            GroundListEntry e = new GroundListEntry(g);
            e.rankValue = rank + ".";
            e.infoValue = cap + " " + g.capacity;
            top100CountryGrounds.add(e);
        }
    }

    public void clearVisibleGrounds() {
        visibleGrounds.clear();
    }

    public void addVisibleGround(Ground g) {
        if (g != null && !visibleGrounds.contains(g)) visibleGrounds.add(g);
    }

    /** Competitions of the clubs at the grounds shown on the map. */
    public void deleteComps() {
        visibleComps.clear();
    }

    public void addComp(League l) {
        if (l != null && !visibleComps.contains(l)) visibleComps.add(l);
    }

    /** Distance in metres from my position to every ground. */
    public void calculateGroundDistances(String caller) {
        out2("calculateGroundDistances from " + caller);
        // caller only labels the log line. Without a position of mine nothing changes, and the
        // flag keeps its old value.
        if (myLocation == null) return;
        setDistances(myLocation);
        groundDistancesCalculated = true;
    }

    /** Distance in metres from the search position (or mine) to every ground. */
    public void calculateGroundDistancesAtSearchLocation() {
        // The search position counts only once the user has set it; otherwise my own position is
        // used.
        Location l = (searchLocationSet && searchLocation != null) ? searchLocation : myLocation;
        if (l == null) return;
        setDistances(l);
    }

    void setDistances(Location from) {
        float[] r = new float[1];
        for (Ground g : grounds.values()) {
            // A ground at 0,0 has no position, so it gets kLargeDistance instead of a distance to
            // that point.
            if (g.latitude == 0 && g.longitude == 0) {
                g.distance = Ground.kLargeDistance;
                continue;
            }
            // distanceBetween writes the result in metres into r[0], and the one array is reused
            // for every ground.
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), g.latitude, g.longitude, r);
            g.distance = r[0];
        }
    }


    // ==========================================================================================
    // My grounds, club visits and matches
    // ==========================================================================================

    public void addToMyGrounds(Ground g) {
        // A ground that is already listed changes nothing.
        if (g != null && !myGrounds.contains(g)) {
            myGrounds.add(g);
            // beyond the count the session gave ("gc") it is a newly visited ground
            if (myGrounds.size() > groundCount) groundCount = myGrounds.size();
        }
    }

    /** A ground whose last visit of mine was deleted leaves my grounds. */
    public void removeFromMyGrounds(Ground g) {
        if (g == null) return;
        // A ground leaves only when its visits are down to zero. The count never drops below 0,
        // and the saved file is rewritten at once.
        if (g.visited <= 0 && myGrounds.remove(g)) {
            groundCount = Math.max(0, groundCount - 1);
            saveMyGrounds();
        }
    }

    /** For every league, how many of its grounds I have visited (by the league's groundIDs). */
    public void setGroundsVisitedPerLeague() {
        ArrayList<String> mine = new ArrayList<String>();
        // Counts by the leagues' groundIDs rather than by ground objects, so a league knows its
        // visited count before its clubs are loaded. The user's count and the own count are set to
        // the same value.
        for (Ground g : myGrounds) if (g.visited > 0) mine.add(g.dbID);
        for (League l : leagues.values()) {
            int n = 0;
            for (String id : l.groundIDs) if (mine.contains(id)) n++;
            l.groundsVisited = n;
            l.userGroundsVisited = n;
        }
    }

    /** All my match visits: the sum of my grounds' visit counts. */
    public int getMatchVisits() {
        int n = 0;
        for (Ground g : myGrounds) n += g.visited;
        return n;
    }

    /** Club visits "clubID:count,clubID:count" of mine (friend null) or of a friend. */
    public void processClubVisits(String cc, Friend friend) {
        if (friend != null) {
            // A friend's counts stay as text. My counts are parsed to ints and then rolled up into
            // the league and country counts.
            friend.clubVisits.clear();
            for (String[] e : clubVisitEntries(cc)) friend.clubVisits.put(e[0], e[1]);
            return;
        }
        myClubVisits.clear();
        for (String[] e : clubVisitEntries(cc)) myClubVisits.put(e[0], toInt(e[1], 0));
        setClubsVisitedPerLeague();
    }

    /** Club visits of another user, same form as processClubVisits. */
    public void processClubVisitsUser(String cc, User user) {
        if (user == null) return;
        user.clubVisits.clear();
        for (String[] e : clubVisitEntries(cc)) user.clubVisits.put(e[0], e[1]);
    }

    ArrayList<String[]> clubVisitEntries(String cc) {
        ArrayList<String[]> r = new ArrayList<String[]>();
        if (cc == null) return r;
        for (String e : cc.split(",")) {
            String[] p = e.trim().split(":");
            // An entry needs an id and a count that parses as 0 or more. For example, "12:3,
            // 15:x,:4,20:0" gives (12, 3) and (20, 0).
            if (p.length < 2 || p[0].length() == 0 || toInt(p[1], -1) < 0) continue;
            r.add(new String[]{p[0], p[1].trim()});
        }
        return r;
    }

    void setClubsVisitedPerLeague() {
        // Countries are zeroed first, then each gets the sum of the counts of its leagues in the
        // leagues map. A club counts once for every league whose clubIDs list it.
        for (Country c : countries.values()) c.clubsVisited = 0;
        for (League l : leagues.values()) {
            int n = 0;
            for (String id : l.clubIDs) {
                Integer v = myClubVisits.get(id);
                if (v != null && v > 0) n++;
            }
            l.clubsVisited = n;
            l.userClubsVisited = n;
            if (l.pCountry != null) l.pCountry.clubsVisited += n;
        }
    }

    /** A visit of mine between these teams was added (add) or removed. */
    public void updateClubVisitsMatch(Club home, Club away, boolean add) {
        for (Club c : new Club[]{home, away}) {
            if (c == null || c.dbID == null) continue;
            Integer v = myClubVisits.get(c.dbID);
            // For example, removing a visit from a club with a count of 1 removes its key and sets
            // timesSeen to 0. If home and away are the same club, it is counted twice.
            int n = (v == null ? 0 : v) + (add ? 1 : -1);
            if (n > 0) myClubVisits.put(c.dbID, n);
            else myClubVisits.remove(c.dbID);
            // timesSeen follows the new count, floored at 0.
            c.timesSeen = Math.max(0, n);
        }
        setClubsVisitedPerLeague();
    }

    /** As updateClubVisitsMatch, for a check-in at a match. */
    public void updateClubVisitsMatchCheckin(Club home, Club away, boolean add) {
        updateClubVisitsMatch(home, away, add);
    }

    /**
     * Times I have seen each club, and the clubs ranked by it (most first): counted from my
     * visits once all are downloaded, else from my club visits, keeping counts already set on the
     * ranked clubs (userclubswithnatext).
     */
    public void findTimesSeen() {
        ArrayList<Club> ranked = new ArrayList<Club>();
        // With every visit downloaded, the counts come from the visits themselves.
        if (allMatchesDownloaded) {
            HashMap<Club, Integer> seen = new HashMap<Club, Integer>();
            for (Ground g : myGrounds) {
                for (Match m : g.visits) {
                    for (Club c : new Club[]{m.homeTeam, m.awayTeam}) {
                        // A match with a placeholder team is left out for both its teams.
                        if (c == null || m.unknown) continue;
                        Integer n = seen.get(c);
                        seen.put(c, n == null ? 1 : n + 1);
                    }
                }
            }
            for (Map.Entry<Club, Integer> e : seen.entrySet()) {
                e.getKey().timesSeen = e.getValue();
                ranked.add(e.getKey());
            }
        } else {
            // Otherwise the earlier ranking is kept with its timesSeen values, and clubs in
            // myClubVisits that are not in it yet are added with their count.
            for (Club c : clubsRankedByTimesSeen) if (c != null && !ranked.contains(c)) ranked.add(c);
            for (Map.Entry<String, Integer> e : myClubVisits.entrySet()) {
                Club c = addClubIfNotExists(e.getKey());
                if (c == null || ranked.contains(c)) continue;
                c.timesSeen = e.getValue();
                ranked.add(c);
            }
        }
        // Clubs seen zero times are dropped before sorting, and ties are ordered by name.
        for (Iterator<Club> it = ranked.iterator(); it.hasNext(); ) if (it.next().timesSeen <= 0) it.remove();
        Collections.sort(ranked, new Comparator<Club>() {
            public int compare(Club a, Club b) {
                if (a.timesSeen != b.timesSeen) return b.timesSeen - a.timesSeen;
                return a.name.compareTo(b.name);
            }
        });
        clubsRankedByTimesSeen.clear();
        clubsRankedByTimesSeen.addAll(ranked);
    }

    /** My downloaded visits by year ("YYYY" -> visits, newest first). */
    public void updateYearMatchesDict() {
        yearMatchesDict.clear();
        for (Ground g : myGrounds) {
            for (Match m : g.visits) {
                // Visits without a date are left out. The year is the first four characters of the
                // yyyyMMdd form.
                if (m.date == null) continue;
                String y = dateAsDBString(m.date).substring(0, 4);
                ArrayList<Match> l = yearMatchesDict.get(y);
                if (l == null) {
                    l = new ArrayList<Match>();
                    yearMatchesDict.put(y, l);
                }
                // A match object reached through two grounds is listed only once for its year.
                if (!l.contains(m)) l.add(m);
            }
        }
        for (ArrayList<Match> l : yearMatchesDict.values()) {
            Collections.sort(l, new Comparator<Match>() {
                public int compare(Match a, Match b) {
                    return b.date.compareTo(a.date);
                }
            });
        }
    }

    /** matchesPerYear ("year:count,year:count", newest first) from my downloaded visits. */
    public void setMatchesPerYear() {
        updateYearMatchesDict();
        ArrayList<String> years = new ArrayList<String>(yearMatchesDict.keySet());
        // Four-digit years sort the same as text and as numbers. For example, 3 visits in 2024 and
        // 5 in 2023 give "2024:3,2023:5".
        Collections.sort(years, Collections.reverseOrder());
        ArrayList<String> out = new ArrayList<String>();
        for (String y : years) out.add(y + ":" + yearMatchesDict.get(y).size());
        matchesPerYear = String.join(",", out);
    }

    /**
     * True if I already have a visit on that day with those teams at the match's ground (the
     * selected ground for a visit being added).
     */
    public boolean duplicateMatch(Match m) {
        if (m == null || m.date == null) return false;
        // A visit being added may have no ground yet, and then the selected ground stands for it.
        Ground g = m.ground != null ? m.ground : selectedGround;
        if (g == null) return false;
        String d = dateAsDBString(m.date);
        for (Match v : g.visits) {
            // The match itself is not its own duplicate, and neither is another copy of the same
            // visit id, as when an existing visit is edited.
            if (v == m || v.date == null) continue;
            if (m.matchVisitDBID.length() > 0 && m.matchVisitDBID.equals(v.matchVisitDBID)) continue;
            // A duplicate has the same local day and the same home and away teams by id; the teams
            // swapped over do not count.
            if (d.equals(dateAsDBString(v.date)) && sameClub(v.homeTeam, m.homeTeam) && sameClub(v.awayTeam, m.awayTeam)) {
                return true;
            }
        }
        return false;
    }

    static boolean sameClub(Club a, Club b) {
        // Two nulls count as the same; otherwise both need the same non-null dbID.
        if (a == b) return true;
        return a != null && b != null && a.dbID != null && a.dbID.equals(b.dbID);
    }

    /** A provisional (checked-in) visit whose result has come: off the list of open ones. */
    public void removeProvMatch(String mvid) {
        ArrayList<String> left = new ArrayList<String>();
        // Rebuilds the list without that id, dropping blank entries, and saves it at once.
        for (String id : provMatches.split(",")) {
            if (id.trim().length() > 0 && !id.trim().equals(mvid)) left.add(id.trim());
        }
        provMatches = String.join(",", left);
        saveCheckins();
    }

    // ------------------------------------------------------------------------------------------
    // Check-ins: the visit id of each match I checked in at ("match token")
    // ------------------------------------------------------------------------------------------

    /** Keeps my check-ins (prefs "matchtokens" key=visitID;…) and open ones ("provmatches"). */
    void saveCheckins() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : matchTokens.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        // Both check-in preferences are written in one commit.
        SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        ed.putString("matchtokens", sb.toString());
        ed.putString("provmatches", provMatches);
        ed.commit();
    }

    static String matchKey(Match m) {
        // A fixture id gives "f" plus the id, for example "f901". Otherwise the key is "d" plus
        // the date and the two team ids run together, so 17 March 2024 with teams 12 and 34 gives
        // "d202403171234".
        if (m.fixtureID != null && m.fixtureID.length() > 0) return "f" + m.fixtureID;
        // Locale.US keeps the digits of the key the same whatever the app's language.
        return "d" + (m.date == null ? "" : new SimpleDateFormat("yyyyMMdd", Locale.US).format(m.date))
                + (m.homeTeam == null ? "" : m.homeTeam.dbID) + (m.awayTeam == null ? "" : m.awayTeam.dbID);
    }

    /** My visit id for a match I have checked in at; "" if not. */
    public String getMatchToken(Match m) {
        if (m == null) return "";
        // "" when there is no token for that key.
        String t = matchTokens.get(matchKey(m));
        return t == null ? "" : t;
    }

    public void deleteMatchToken(Match m) {
        if (m == null) return;
        matchTokens.remove(matchKey(m));
        if (m.matchVisitDBID != null && m.matchVisitDBID.length() > 0) {
            // Entries whose value is this visit id are removed as well, whatever their key, and
            // the id leaves the open check-ins.
            matchTokens.values().removeAll(Collections.singleton(m.matchVisitDBID));
            removeProvMatch(m.matchVisitDBID);
        }
        saveCheckins();
    }

    /** Keeps a check-in match's head-to-head and my previous visits of its teams. */
    public void storeMatchStatsToken(Match m) {
        if (m == null) return;
        SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        // Six numbers separated by commas, under "mst_" plus matchKey.
        e.putString("mst_" + matchKey(m), m.h2hH + "," + m.h2hU + "," + m.h2hB + ","
                + m.myh2hH + "," + m.myh2hU + "," + m.myh2hB);
        e.commit();
    }

    /**
     * Fills htcount/atcount (my visits seeing the home/away team, this one included) and the
     * kept head-to-head of a check-in match.
     */
    public void processMatchStatsToken(Match m) {
        if (m == null) return;
        // The counts come from myClubVisits and are 0 for clubs that are not in it.
        htcount = 0;
        atcount = 0;
        if (m.homeTeam != null) {
            Integer v = myClubVisits.get(m.homeTeam.dbID);
            htcount = v == null ? 0 : v;
        }
        if (m.awayTeam != null) {
            Integer v = myClubVisits.get(m.awayTeam.dbID);
            atcount = v == null ? 0 : v;
        }
        String s = getSharedPreferences(PREFS, MODE_PRIVATE).getString("mst_" + matchKey(m), "");
        String[] p = s.split(",");
        // Only a complete entry of six values is used; otherwise the match's head-to-head fields
        // are left as they are.
        if (p.length == 6) {
            m.h2hH = toInt(p[0], 0);
            m.h2hU = toInt(p[1], 0);
            m.h2hB = toInt(p[2], 0);
            m.myh2hH = toInt(p[3], 0);
            m.myh2hU = toInt(p[4], 0);
            m.myh2hB = toInt(p[5], 0);
        }
    }


    // ==========================================================================================
    // Friends and other users
    // ==========================================================================================

    public Friend getFriendByDBID(String dbid) {
        if (dbid == null) return null;
        // Case-insensitive; the first matching friend is returned.
        for (Friend f : myFriends) if (dbid.equalsIgnoreCase(f.DBID)) return f;
        return null;
    }

    /** The friend with that id, or null if the user is no friend of mine. */
    public Friend userIsFriend(String dbid) {
        return getFriendByDBID(dbid);
    }

    public void addFriend(Friend f) {
        if (f == null || f.DBID == null) return;
        // A friend already listed (same id, any case) is left untouched and the object passed in
        // is dropped. A new friend is marked to fetch details unless its details are already
        // loaded.
        if (getFriendByDBID(f.DBID) == null) {
            f.fetchDetails = !f.detailsLoaded;
            myFriends.add(f);
        }
    }

    /** Drops a friend request (received or sent) of that user. */
    public void removeFriendRequest(Friend f) {
        if (f == null) return;
        for (ArrayList<Friend> list : new ArrayList[]{gUserFriendRequestsReceived, gUserFriendRequestsSent}) {
            for (Iterator<Friend> it = list.iterator(); it.hasNext(); ) {
                Friend r = it.next();
                // Matches by identity or by id, in both lists, removing every such entry through
                // the iterator.
                if (r == f || (f.DBID != null && f.DBID.equalsIgnoreCase(r.DBID))) it.remove();
            }
        }
    }

    /** Users already loaded this run, by id. */
    public User cachedUser(String dbid) {
        if (dbid == null) return null;
        return userCache.get(dbid);
    }

    public void addCacheUser(User u) {
        // A later user with the same id replaces the earlier one.
        if (u != null && u.DBID != null) userCache.put(u.DBID, u);
    }

    /**
     * The session reply's "friends" ("dbid:latestEntry,dbid:latestEntry") becomes my friend
     * list; friend requests come with it (updateFriendRequests). True if some friend's details
     * must be fetched (new friend, or one with a newer entry than I have).
     */
    public boolean updateFriends(String sessionJson) {
        boolean fetch = false;
        try {
            JSONObject o = new JSONObject(sessionJson);
            // Without "friends" the list is left alone, but the requests and badges below are
            // still updated.
            if (o.has("friends")) {
                ArrayList<Friend> now = new ArrayList<Friend>();
                for (String e : o.getString("friends").split(",")) {
                    String[] p = e.trim().split(":");
                    // Empty entries, such as those left by "" or a trailing comma, are skipped.
                    if (p[0].length() == 0) continue;
                    String lt = part(p, 1);
                    Friend f = getFriendByDBID(p[0]);
                    if (f == null) f = new Friend(p[0]);
                    // detailsLoaded is the profile's own (OtherUserActivity): its matches come with it
                    f.fetchDetails = f.firstName == null || f.firstName.length() == 0 || !lt.equals(f.latestDBEntry);
                    // fetchDetails is true when no first name is held or when the entry time in
                    // the list differs from the held one. For example, "42:20240317" against a
                    // held "20240310" is fetched; equal times are not.
                    if (f.fetchDetails) {
                        f.needsUpdate = true;
                        fetch = true;
                    }
                    if (!now.contains(f)) now.add(f);
                }
                // Friends missing from the reply are dropped; the list is replaced and saved at
                // once.
                myFriends.clear();
                myFriends.addAll(now);
                saveMyFriends();
            }
        } catch (Exception e) {
            out2("updateFriends: " + e);
        }
        // Runs whether or not the friends part parsed.
        updateFriendRequests(sessionJson);
        // The session reply's badge list (badgeList) is in place by now.
        rebuildMyBadges();
        return fetch;
    }

    /** getuserinfo reply: {dbid: friend record}. */
    public void addFriendDetails(String json) {
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject fo = o.optJSONObject(id);
                // A friend record may come as an object or as its JSON text.
                if (fo == null) fo = new JSONObject(o.getString(id));
                Friend f = getFriendByDBID(id);
                // Only current friends are updated; other ids in the reply are ignored.
                if (f == null) continue;
                applyFriendDetails(f, fo);
                f.fetchDetails = false;
                f.needsUpdate = false;
            }
            saveMyFriends();
        } catch (Exception e) {
            out2("addFriendDetails: " + e);
        }
    }

    /**
     * "frr" (requests I received) and "frs" (requests I sent): JSON arrays of
     * {"dbid","fn","ln","nat"}, as an array or its text. A missing key leaves the list alone.
     */
    public void updateFriendRequests(String json) {
        try {
            JSONObject o = new JSONObject(json);
            if (o.has("frr")) fillRequests(gUserFriendRequestsReceived, o.get("frr"));
            if (o.has("frs")) fillRequests(gUserFriendRequestsSent, o.get("frs"));
        } catch (Exception e) {
            out2("updateFriendRequests: " + e);
        }
    }

    void fillRequests(ArrayList<Friend> list, Object v) throws Exception {
        // A JSONArray is used as it is; text is parsed, and empty text counts as an empty array.
        JSONArray a = (v instanceof JSONArray) ? (JSONArray) v : new JSONArray(v.toString().length() == 0 ? "[]" : v.toString());
        // The list is cleared before reading, so an entry without "dbid" leaves it holding only
        // the requests read before that entry.
        list.clear();
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            Friend f = new Friend(r.getString("dbid"));
            applyFriendDetails(f, r);
            // Requests carry only the few fields of their entry, so they are marked as not having
            // their details loaded.
            f.detailsLoaded = false;
            list.add(f);
        }
    }


    // ==========================================================================================
    // Fixtures
    // ==========================================================================================

    /**
     * A fixture string: fields separated by "@@":
     * date(yyyyMMdd)@@home@@away@@kickoff(HH:MM)@@fixtureID@@competition@@ground[@@ticket(0/1)
     * [@@badgeType[@@badgeType]]]. A competition "n|Name" or "w|Name" makes it a national-team
     * fixture whose home and away are national-team numbers. Teams and ground may be ids or
     * records. Null for junk or when the ground or a team is not known.
     */
    public Match parseFixtureString(String s) {
        if (s == null || s.indexOf("@@") < 0) return null;
        // The limit -1 keeps empty trailing fields, so an empty ticket flag still counts as a
        // field.
        return fixtureFromFields(s.trim().split("@@", -1), "");
    }

    /** Same fixture string as parseFixtureString (the form with club and ground records). */
    public Match parseFixtureStringExt(String s) {
        return parseFixtureString(s);
    }

    /** Same fixture string with its ticket flag and badge types (the nearby .data files). */
    public Match parseFixtureStringExtTicket(String s) {
        return parseFixtureString(s);
    }

    Match fixtureFromFields(String[] f, String keyID) {
        // Needs the seven required fields. For example, "20240317@@12@@34@@15:00@@901@@League@@77"
        // is fixture 901 at 15:00 on 17 March 2024 at ground 77.
        if (f.length < 7) return null;
        String d = part(f, 0);
        // A date that is not exactly eight digits rejects the whole fixture.
        if (!d.matches("[0-9]{8}")) return null;
        Match m = new Match(new Date(dbStringAsMS(d)));
        m.isFixture = true;
        m.kickoff = part(f, 3);
        // An empty or "-" fixture id is replaced by keyID, which is the JSON key when a reply
        // carries the id there and "" for plain strings.
        m.fixtureID = part(f, 4).length() > 0 && !part(f, 4).equals("-") ? part(f, 4) : keyID;
        String comp = part(f, 5);
        int bar = comp.indexOf('|');
        // A prefix before '|' makes this a national-team fixture, and the teams are looked up as
        // that prefix plus the number: "w|Friendly" with home "12" looks up "w12". An unknown
        // national team rejects the fixture.
        if (bar > 0) {
            String prefix = comp.substring(0, bar);
            m.competition = comp.substring(bar + 1);
            m.homeTeam = nationalTeams.get(nationalKey(prefix, part(f, 1)));
            m.awayTeam = nationalTeams.get(nationalKey(prefix, part(f, 2)));
            if (m.homeTeam == null || m.awayTeam == null) return null;
        } else {
            // Competition texts shorter than three characters are dropped.
            m.competition = comp.length() < 3 ? "" : comp;
            m.homeTeam = resolveTeam(part(f, 1), m, true);
            m.awayTeam = resolveTeam(part(f, 2), m, false);
            if (m.homeTeam == null || m.awayTeam == null) return null;
        }
        m.homeTeamDBID = m.homeTeam.dbID == null ? "" : m.homeTeam.dbID;
        m.awayTeamDBID = m.awayTeam.dbID == null ? "" : m.awayTeam.dbID;
        m.homeTeamName = m.homeTeam.name;
        m.awayTeamName = m.awayTeam.name;
        // The ground is required; a bare ground id that is not known rejects the fixture.
        m.ground = addGroundIfNotExists(part(f, 6));
        if (m.ground == null) return null;
        m.groundID = m.ground.dbID;
        // The eighth field is the ticket flag, and the ninth and tenth hold up to two badge types.
        if (f.length > 7) m.hasTicket = part(f, 7).equals("1");
        for (int i = 8; i < f.length && i < 10; i++) {
            int t = toInt(f[i], -1);
            if (t < 0) continue;
            m.badgeStrings.add("" + t);
            // An unknown type gives a fresh category with grid -1 and no derby flag, so it only
            // lands in badgeStrings.
            Badge b = getBadgeCategoryForType(t);
            // Derby comes first, then grid 1 sets the tournament flag and grid 0 the open/close
            // flag; other grids set nothing.
            if (b.isDerby) {
                m.isDerby = true;
                m.derbyName = b.txt;
            } else if (b.grid == 1) {
                m.isBadgeTournament = true;
            } else if (b.grid == 0) {
                m.isOpenCloseMatch = true;
            }
        }
        return m;
    }

    String nationalKey(String prefix, String team) {
        // A team already given as "n12" is used as it is; a bare number gets the prefix.
        if (isNationalKey(team)) return team;
        return prefix + team;
    }

    /** Fields of a fixture as a JSON array (or its text), in fixture string order. */
    Match fixtureFromJSON(String key, Object v) throws Exception {
        JSONArray a = (v instanceof JSONArray) ? (JSONArray) v : new JSONArray(v.toString());
        String[] f = new String[a.length()];
        // Missing array items become "", so an array shorter than seven items fails the field
        // check in fixtureFromFields.
        for (int i = 0; i < f.length; i++) f[i] = a.optString(i, "");
        return fixtureFromFields(f, key);
    }

    ArrayList<Match> dayList(int dayIndex) {
        // Any index other than 0 or 1 means day 2.
        return dayIndex == 0 ? day0Matches : dayIndex == 1 ? day1Matches : day2Matches;
    }

    /**
     * A day's nearby fixtures file fxclbticket<date>.data: Base64 of fixture strings separated
     * by "/-/". Fills day<dayIndex>Matches (by kickoff).
     */
    public void parseBucketFixtures(String dbDate, String body, int dayIndex) {
        ArrayList<Match> found = new ArrayList<Match>();
        String text = decrypt(body);
        // A body with no "@@" after decoding leaves the day empty, because fillDay still replaces
        // the day list.
        if (text.contains("@@")) {
            for (String t : text.split("/-/")) {
                Match m = parseFixtureStringExtTicket(t);
                if (m != null && m.ground != null) found.add(m);
            }
        }
        // Only fixtures with a resolved ground are kept.
        fillDay(dayIndex, found);
    }

    /**
     * The nearbyfixtures reply: JSON {fixtureID: [fixture fields]} as in the findfixtures
     * replies. Fills day<dayIndex>Matches (by kickoff).
     */
    public void parseBucketFixturesAPI(String dbDate, String json, int dayIndex) {
        ArrayList<Match> found = new ArrayList<Match>();
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                // The JSON key is passed on as the fixture id for fields that carry none.
                Match m = fixtureFromJSON(k, o.get(k));
                if (m != null && m.ground != null) found.add(m);
            }
        } catch (Exception e) {
            // A reply that is not JSON empties the day. A failure partway keeps the fixtures read
            // before it.
            out2("parseBucketFixturesAPI: " + e);
        }
        fillDay(dayIndex, found);
    }

    void fillDay(int dayIndex, ArrayList<Match> found) {
        Collections.sort(found, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                // Kickoffs compare as text, so "HH:MM" with leading zeros sorts by time.
                return a.kickoff.compareTo(b.kickoff);
            }
        });
        ArrayList<Match> day = dayList(dayIndex);
        // The day list is replaced while its own lock is held, so a reader that locks the list
        // never sees it half-filled.
        synchronized (day) {
            day.clear();
            day.addAll(found);
        }
    }

    static void addByDate(ArrayList<Match> list, Match m) {
        if (m == null || list.contains(m)) return;
        // The new fixture goes after every fixture that is not later, so fixtures with equal date
        // and kickoff keep the order they arrived in. An object already in the list is not added
        // again.
        int i = 0;
        while (i < list.size() && compareFixtures(list.get(i), m) <= 0) i++;
        list.add(i, m);
    }

    static int compareFixtures(Match a, Match b) {
        // A missing date compares as equal, which leaves the order to the kickoff.
        int c = (a.date == null || b.date == null) ? 0 : a.date.compareTo(b.date);
        if (c != 0) return c;
        return (a.kickoff == null ? "" : a.kickoff).compareTo(b.kickoff == null ? "" : b.kickoff);
    }

    public void addFixture(Match m) { addByDate(fixSearchResults, m); }

    public void addFavFixture(Match m) { addByDate(favfixSearchResults, m); }

    public void addDerbyFixture(Match m) { addByDate(derbyFixes, m); }

    public void deleteFixtures() { fixSearchResults.clear(); }

    public void deleteFavFixtures() { favfixSearchResults.clear(); }

    public void deleteDerbyFixtures() { derbyFixes.clear(); }

    public void addNearbyFixture(Match m) {
        if (m == null) return;
        for (Match x : nearbyFixSearchResults) {
            // A duplicate is the same object or one with the same non-empty fixture id.
            if (x == m || (m.fixtureID.length() > 0 && m.fixtureID.equals(x.fixtureID))) return;
        }
        nearbyFixSearchResults.add(m);
    }

    public void deleteNearbyFixtures() { nearbyFixSearchResults.clear(); }

    /** A match being played near me now (from the session or getnearbyondate). */
    public void addNearMatch(Match m) {
        if (m == null) return;
        // Same duplicate rule as addNearbyFixture.
        for (Match x : nearMatches) {
            if (x == m || (m.fixtureID.length() > 0 && m.fixtureID.equals(x.fixtureID))) return;
        }
        nearMatches.add(m);
    }

    /** A women's fixture: a women's team or league, or a competition marked as women's. */
    public boolean isWomenFixture(Match m) {
        if (m == null) return false;
        for (Club c : new Club[]{m.homeTeam, m.awayTeam}) {
            if (c == null) continue;
            // Boolean.TRUE.equals treats a null flag as not women's.
            if (Boolean.TRUE.equals(c.women)) return true;
            if (c.pLeague != null && Boolean.TRUE.equals(c.pLeague.women)) return true;
        }
        String comp = m.competition == null ? "" : m.competition.toLowerCase(Locale.US);
        // The competition text is compared in lower case, so names such as "Women's League" or
        // "Frauen Cup" count.
        return comp.contains("women") || comp.contains("femin") || comp.contains("frauen");
    }

    /**
     * Badge types to be had on a day (yyyyMMdd): the categories tied to that calendar day
     * (dateString "MMdd"), at most three, as "type,type".
     */
    public String badgesOnDate(String dbDate) {
        ArrayList<String> types = new ArrayList<String>();
        if (dbDate == null || dbDate.length() < 8) return "";
        String mmdd = dbDate.substring(4, 8);
        for (Badge b : badgeCategories) {
            // The order of the categories decides which three are kept.
            if (types.size() == 3) break;
            // For example, "20240317" matches the categories whose dateString is "0317" and that
            // are not retired.
            if (mmdd.equals(b.dateString) && !Boolean.TRUE.equals(b.retired)) types.add("" + b.type);
        }
        return String.join(",", types);
    }

    // ==========================================================================================
    // Match visit records
    // ==========================================================================================

    /**
     * A match visit record: a JSON object with "mvid" (visit id), "mid" (match id), "date"
     * (yyyyMMdd), "g" (ground id or record), "h"/"a" (team ids or records), "hn"/"an" (team
     * names for teams not in the app), "hs"/"as" (score), "att", "comp", "info", "pic" (0/1),
     * "badges" (comma list of "type#value#level"), "ts", "yt". With own, the visit is one of mine
     * and joins its ground's visits. Null for junk.
     */
    public Match parseMatchDBRecord(String record, boolean own) {
        return parseMatchDBRecordExt(record, own);
    }

    /** Same record as parseMatchDBRecord (the form with club and ground records). */
    public Match parseMatchDBRecordExt(String record, boolean own) {
        JSONObject o;
        try {
            o = new JSONObject(record);
        } catch (Exception e) {
            return null;
        }
        // Text that is not JSON, a date that is not eight digits, a ground that is not known, or
        // an unknown team with no name each give null.
        String d = o.optString("date", "");
        if (!d.matches("[0-9]{8}")) return null;
        // The ground is resolved before the Match is made, so a record with no known ground
        // creates nothing.
        Ground g = addGroundIfNotExists(o.optString("g", ""));
        if (g == null) return null;
        Match m = new Match(new Date(dbStringAsMS(d)));
        m.matchVisitDBID = o.optString("mvid", "");
        m.matchDBID = o.optString("mid", "");
        m.ground = g;
        m.groundID = g.dbID;
        // The names are read before the teams, so that resolveTeam can name a placeholder club
        // from them.
        m.homeTeamName = o.optString("hn", "");
        m.awayTeamName = o.optString("an", "");
        m.homeTeam = resolveTeam(o.optString("h", ""), m, true);
        m.awayTeam = resolveTeam(o.optString("a", ""), m, false);
        if (m.homeTeam == null || m.awayTeam == null) return null;
        if (m.homeTeamName.length() == 0) m.homeTeamName = m.homeTeam.name;
        if (m.awayTeamName.length() == 0) m.awayTeamName = m.awayTeam.name;
        m.homeTeamDBID = m.homeTeam.dbID == null ? "" : m.homeTeam.dbID;
        m.awayTeamDBID = m.awayTeam.dbID == null ? "" : m.awayTeam.dbID;
        // A score that does not parse becomes 0.
        m.homeScore = toInt(o.optString("hs", "0"), 0);
        m.awayScore = toInt(o.optString("as", "0"), 0);
        m.attendance = o.optString("att", "");
        m.competition = o.optString("comp", "");
        m.info = o.optString("info", "");
        m.hasPicture = o.optString("pic", "0").equals("1");
        // The picture flag comes with the record, so the picture counts as already checked.
        m.checkedPicture = true;
        m.badgeString = o.optString("badges", "");
        m.dbTimeStamp = o.optString("ts", "");
        m.youtube = o.optString("yt", "");
        // "prov" of "1" marks an open check-in visit.
        m.prov = o.optString("prov", "0").equals("1");
        // Only my own visits join the ground's downloaded visits and my grounds; other users'
        // visits, as in the feed, stay apart.
        if (own) {
            g.addDownloadedVisit(m);
            addToMyGrounds(g);
        }
        return m;
    }

    /**
     * The addmatchvisit reply of a check-in: JSON {"mvid", "mid", "badges"} ("badges" a comma
     * list of "type#value#level", value the count or league id the badge is for). The visit
     * becomes mine: it joins its ground, my open check-ins and my badges.
     */
    public void processSavedAtMatch(Match m, String reply) {
        if (m == null) return;
        // The key is taken before the reply updates the match.
        String key = matchKey(m);
        JSONObject o;
        try {
            o = new JSONObject(reply);
        } catch (Exception e) {
            // A reply that is not JSON is read as "mvid|mid", and it then carries no badge list.
            o = new JSONObject();
            String[] p = reply.trim().split("\\|");
            try {
                o.put("mvid", part(p, 0));
                o.put("mid", part(p, 1));
            } catch (Exception e2) {
                return;
            }
        }
        m.matchVisitDBID = o.optString("mvid", m.matchVisitDBID);
        m.matchDBID = o.optString("mid", m.matchDBID);
        m.prov = true;
        // A visit id keeps the check-in: its token goes under the match key and the id joins the
        // open check-ins, so "" plus "88" gives "88" and "88" plus "91" gives "88,91".
        if (m.matchVisitDBID.length() > 0) {
            matchTokens.put(key, m.matchVisitDBID);
            provMatches = provMatches.length() == 0 ? m.matchVisitDBID : provMatches + "," + m.matchVisitDBID;
            saveCheckins();
        }
        if (m.ground != null) {
            // The visit joins its ground once, the ground joins my grounds, and the grounds file
            // is saved at once.
            if (!m.ground.visits.contains(m)) m.ground.addVisit(m);
            addToMyGrounds(m.ground);
            saveMyGrounds();
        }
        m.badges = new ArrayList<Badge>();
        m.badgeString = o.optString("badges", "");
        for (String entry : m.badgeString.split(",")) {
            // Entries look like "3#57": type 3 with value 57, or "0#123", where the value is a
            // league id.
            String[] f = entry.trim().split("#", -1);
            int type = toInt(part(f, 0), -1);
            if (type < 0) continue;
            String value = part(f, 1);
            Badge b = new Badge(type);
            Badge cat = getBadgeCategoryForType(type);
            // The entry's third field, when present, is the badge text; otherwise the category's
            // text is used.
            b.txt = part(f, 2).length() > 0 ? part(f, 2) : cat.txt;
            b.header = cat.txt;
            b.url = cat.url;
            b.isDerby = cat.isDerby;
            b.grid = cat.grid;
            b.retired = false;
            b.userAdd = false;
            b.clubsLeagueID = "";
            b.translatedText = "";
            b.match = m;
            b.date = m.date;
            b.ground = m.ground;
            b.data = toInt(value, 0);
            // These types also fill their own Match field and set a just-earned flag: 0 and 518
            // take a league id, while 1, 2, 3, 4, 5 and 21 take a count.
            switch (type) {
                case 0: m.badgeCompleteLeague = leagues.get(value); didJustCompleteLeague = true; break;
                case 518: b.clubsLeagueID = value; didJustCompleteLeague = true; break;
                case 1: m.badgeGroundAnniversaryVisits = toInt(value, 0); didJustEarnGroundAnniversaryBadge = true; break;
                case 2: m.badgeCountries = toInt(value, 0); didJustVisitNewCountry = true; break;
                case 3: m.badgeGrounds = toInt(value, 0); didJustEarnGroundBadge = true; break;
                case 4: m.badgeHTMatches = toInt(value, 0); didJustEarnClubBadgeHT = true; break;
                case 5: m.badgeATMatches = toInt(value, 0); didJustEarnClubBadgeAT = true; break;
                case 21: m.badgeMatchVisits = toInt(value, 0); break;
                default: break;
            }
            // Types from 1000 to 2999 are tied to the home club.
            if (type >= 1000 && type < 3000) b.club = m.homeTeam;
            m.badges.add(b);
            // my badges of this kind held so far are loaded again, with the new one
            for (Iterator<Badge> it = badges.iterator(); it.hasNext(); ) if (it.next().type == type) it.remove();
            // badgeList gains each type only once, and rebuildMyBadges reads it.
            if (!badgeList.contains(type)) badgeList.add(type);
        }
        // rebuildMyBadges runs only when this check-in earned something.
        m.earnedBadge = m.badges.size() > 0;
        if (m.earnedBadge) {
            hasBadges = true;
            rebuildMyBadges();
        }
    }

    // ==========================================================================================
    // News feed
    // ==========================================================================================

    /**
     * The session's and getuserupdates' "acts": records separated by "/-/", fields by "@@",
     * the first field the activity type. The session's "ott" string (my
     * matches on this day in earlier years) is added as type 6 items.
     */
    public void processActs(String acts) {
        ArrayList<Aktivitet> list = new ArrayList<Aktivitet>();
        if (acts != null) {
            for (String rec : acts.split("/-/")) {
                Aktivitet a = parseAct(rec.split("@@", -1));
                if (a != null) list.add(a);
            }
        }
        // ott records are "pic@@visit record". Each becomes an on-this-day item, dated now, whose
        // picture flag is "1".
        if (ottString != null && ottString.length() > 0) {
            for (String rec : ottString.split("/-/")) {
                String[] f = rec.split("@@", -1);
                if (f.length < 2) continue;
                Match m = parseMatchDBRecordExt(f[1], false);
                if (m == null) continue;
                Aktivitet a = new Aktivitet(Aktivitet.kActivityOnThisDay);
                a.actMatch = m;
                a.matchVisitID = m.matchVisitDBID;
                a.actGround = m.ground;
                a.ottPic = f[0].equals("1");
                a.date = new Date();
                list.add(a);
            }
        }
        int added = 0;
        // An item counts as known when its type, timestamp, visit id, text and code all match one
        // already held, so a repeated reply adds nothing.
        for (Aktivitet a : list) {
            boolean known = false;
            for (Aktivitet x : myActivities) {
                if (x.type == a.type && x.actTimestamp.equals(a.actTimestamp) && x.matchVisitID.equals(a.matchVisitID)
                        && x.actText.equals(a.actText) && x.code == a.code) known = true;
            }
            if (!known) {
                myActivities.add(a);
                added++;
            }
        }
        newActivities = added;
        // Newest first; items without a date get 0 and sort last.
        Collections.sort(myActivities, new Comparator<Aktivitet>() {
            public int compare(Aktivitet a, Aktivitet b) {
                long da = a.date == null ? 0 : a.date.getTime();
                long db = b.date == null ? 0 : b.date.getTime();
                return Long.compare(db, da);
            }
        });
    }

    Aktivitet parseAct(String[] f) {
        int type = toInt(part(f, 0), -1);
        // Needs a non-negative type and at least three fields.
        if (type < 0 || f.length < 3) return null;
        Aktivitet a = new Aktivitet(type);
        try {
            if (type == Aktivitet.kActivityMessage) {
                // 2@@code@@date@@timestamp@@countryID@@text
                a.code = toInt(part(f, 1), 0);
                a.date = new Date(dbStringAsMS(part(f, 2)));
                a.actTimestamp = part(f, 3);
                a.countryID = part(f, 4);
                a.actText = part(f, 5);
                return a;
            }
            // Every other type starts with friend@@timestamp.
            a.actFriend = friendForAct(part(f, 1));
            a.actTimestamp = part(f, 2);
            a.date = actDate(a.actTimestamp);
            switch (type) {
                case Aktivitet.kActivityAdd:
                case Aktivitet.kActivityUpdate:
                    // 0@@friend@@timestamp@@mvid@@newGround(0/1)@@badgeText@@visit record(JSON)
                    a.matchVisitID = part(f, 3);
                    a.newGround = part(f, 4).equals("1");
                    a.badgeText = part(f, 5);
                    if (f.length > 6 && f[6].length() > 0) a.actMatch = parseMatchDBRecordExt(f[6], false);
                    if (a.actMatch != null) {
                        a.actGround = a.actMatch.ground;
                        if (a.date == null) a.date = a.actMatch.date;
                    } else if (type == Aktivitet.kActivityAdd) {
                        return null;
                    }
                    // An add without a readable visit was already dropped above. An update without
                    // one takes its ground from the eighth field and is dropped if that is not
                    // known.
                    if (type == Aktivitet.kActivityUpdate && a.actGround == null) {
                        a.actGround = addGroundIfNotExists(part(f, 7));
                        if (a.actGround == null) return null;
                    }
                    break;
                case Aktivitet.kActivityMatchPicture:
                    // 5@@friend@@timestamp@@mvid@@pictureDate(yyyyMMdd)@@ground
                    a.matchVisitID = part(f, 3);
                    a.pictureDate = part(f, 4);
                    // A picture item needs a known ground.
                    a.actGround = addGroundIfNotExists(part(f, 5));
                    if (a.actGround == null) return null;
                    break;
                default:
                    // Friend requests (3, 4) reach the screens through the request lists, not
                    // the feed, which shows no row for them.
                    return null;
            }
        } catch (Exception e) {
            // Any exception drops only this item, not the whole feed.
            return null;
        }
        // Items without a friend id are dropped.
        if (a.actFriend == null) return null;
        // As a last resort the item is dated now, which puts it at the top of the feed.
        if (a.date == null) a.date = new Date();
        return a;
    }

    Friend friendForAct(String dbid) {
        // Looks in my friends first, then in received requests, and otherwise makes a new Friend
        // with only the id, which is not added to any list.
        if (dbid.length() == 0) return null;
        Friend f = getFriendByDBID(dbid);
        if (f == null) {
            for (Friend r : gUserFriendRequestsReceived) if (dbid.equalsIgnoreCase(r.DBID)) f = r;
        }
        if (f == null) f = new Friend(dbid);
        return f;
    }

    /** An activity time: epoch milliseconds or yyyyMMdd[HHmmss]. */
    Date actDate(String ts) {
        if (ts == null || ts.length() == 0) return null;
        // The length decides the form: eight digits are a day, fourteen are a local date and time,
        // and anything else is tried as epoch milliseconds such as "1700000000000".
        if (ts.matches("[0-9]{8}")) return new Date(dbStringAsMS(ts));
        if (ts.matches("[0-9]{14}")) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(ts);
            } catch (Exception e) {
                return null;
            }
        }
        // Text that fits none of these gives null.
        try {
            return new Date(Long.parseLong(ts));
        } catch (Exception e) {
            return null;
        }
    }


    // ==========================================================================================
    // Badges
    // ==========================================================================================

    /**
     * The badge categories file (bcats6.data, Base64): records separated by "/-/", fields by
     * "@@": type@@grid@@gridorder@@txt@@url@@retired@@isDerby@@rival1@@rival2@@countryid@@userAdd
     * @@club@@bronze@@silver@@gold@@streak(comma list)@@dateString. grid: 0 milestones,
     * 1 tournaments, 2 countries, 3 clubs, 4 Ballon d'Or, 5 hall of fame. With replace the
     * categories read replace those held; else they are added to them.
     */
    public void processBadgeCategories(String data, boolean replace) {
        String text = decrypt(data);
        // A body with no "@@" changes nothing, not even when replace is set.
        if (!text.contains("@@")) return;
        // With replace, categories held so far are dropped; otherwise they stay and those in the
        // file are updated or added.
        if (replace) badgeCategories.clear();
        for (String rec : text.split("/-/")) {
            String[] f = rec.trim().split("@@", -1);
            int type = toInt(part(f, 0), -1);
            if (type < 0 || f.length < 4) continue;
            Badge b = null;
            // A category of a type already held is updated in place, so objects that screens and
            // badges already hold stay the same.
            for (Badge x : badgeCategories) if (x.type == type) b = x;
            if (b == null) {
                b = newCategory(type);
                badgeCategories.add(b);
            }
            b.grid = toInt(part(f, 1), 0);
            b.gridorder = toInt(part(f, 2), 0);
            b.txt = part(f, 3);
            b.url = part(f, 4);
            b.retired = part(f, 5).equals("1");
            b.isDerby = part(f, 6).equals("1");
            // rivals come as club records: registered here, kept by id
            Club r1 = addClubIfNotExists(part(f, 7)), r2 = addClubIfNotExists(part(f, 8));
            // A rival that does not resolve keeps the raw text of its field.
            b.rival1 = r1 != null ? r1.dbID : part(f, 7);
            b.rival2 = r2 != null ? r2.dbID : part(f, 8);
            b.countryid = part(f, 9);
            b.userAdd = part(f, 10).equals("1");
            if (part(f, 11).length() > 0) b.club = addClubIfNotExists(part(f, 11));
            b.bronze = toInt(part(f, 12), 0);
            b.silver = toInt(part(f, 13), 0);
            b.gold = toInt(part(f, 14), 0);
            // An empty streak field leaves the old streak, which is {"1"} for a new category.
            if (part(f, 15).length() > 0) b.streak = part(f, 15).split(",");
            b.dateString = part(f, 16);
            b.header = b.txt;
        }
        // Ordered by grid, then gridorder, then type.
        Collections.sort(badgeCategories, new Comparator<Badge>() {
            public int compare(Badge a, Badge b) {
                if (a.grid != b.grid) return a.grid - b.grid;
                if (a.gridorder != b.gridorder) return a.gridorder - b.gridorder;
                return a.type - b.type;
            }
        });
        // The lists derived from the categories are rebuilt from all of them each time.
        clubBadges.clear();
        hallOfFameBadges.clear();
        retiredTBD.clear();
        retiredAddTBD.clear();
        badgeCountries.clear();
        boolean derbies = false;
        for (Badge b : badgeCategories) {
            if (b.isDerby) derbies = true;
            if (b.grid == 3) clubBadges.add(b);
            if (b.grid == 5) hallOfFameBadges.add(b);
            if (b.grid == 4) {
                retiredTBD.add(b);
                if (b.userAdd) retiredAddTBD.add(b);
            }
            // An empty countryid means the category belongs to no country.
            if (b.countryid.length() > 0) {
                Country c = countries.get(b.countryid);
                if (c != null && !badgeCountries.contains(c)) badgeCountries.add(c);
            }
        }
        Collections.sort(badgeCountries, new Comparator<Country>() {
            public int compare(Country a, Country b) {
                return a.name.compareTo(b.name);
            }
        });
        // the badge collection draws the country named "a" with id "0" as its Derbies cell
        if (derbies) {
            Country d = new Country("a");
            d.dbID = "0";
            badgeCountries.add(0, d);
        }
        // Set before rebuildMyBadges, which reads only badgeList.
        badgeCategoriesLoaded = true;
        rebuildMyBadges();
    }

    Badge newCategory(int type) {
        Badge b = new Badge(type);
        b.isDerby = false;
        b.retired = false;
        b.userAdd = false;
        // grid -1 places the category in none of the grid lists or fixture flags.
        b.grid = -1;
        b.clubsLeagueID = "";
        b.translatedText = "";
        b.dateString = "";
        // The default streak is {"1"} until the file gives one.
        b.streak = new String[]{"1"};
        return b;
    }

    /**
     * hasBadges follows my badge types (badgeList). My earned badges themselves (badges: each with
     * its date and match) are loaded a kind at a time by UserBadgesActivity.
     */
    void rebuildMyBadges() {
        hasBadges = badgeList.size() > 0;
    }

    /** The category of a badge type; an empty category if the type is not known. */
    public Badge getBadgeCategoryForType(int type) {
        // Never returns null. The empty category made for an unknown type is not added to the
        // list, so every call makes a new one.
        for (Badge b : badgeCategories) if (b.type == type) return b;
        return newCategory(type);
    }

    /** The derby badge of a derby name or of the two clubs; -1 if none. */
    public int getBadgeTypeForName(String derbyName, String homeID, String awayID) {
        for (Badge b : badgeCategories) {
            if (!Boolean.TRUE.equals(b.isDerby)) continue;
            // A name match comes first, ignoring case.
            if (derbyName != null && derbyName.length() > 0 && derbyName.equalsIgnoreCase(b.txt)) return b.type;
            // Otherwise the two club ids must be the category's rivals, in either order. The first
            // derby in category order that matches wins.
            if (homeID != null && awayID != null
                    && ((homeID.equals(b.rival1) && awayID.equals(b.rival2))
                    || (homeID.equals(b.rival2) && awayID.equals(b.rival1)))) return b.type;
        }
        return -1;
    }

    /**
     * The icon id of a badge entry "type#value#level": the type, with "_level" for club badges
     * (types over 999) at a level (bronze, silver, gold, 5, 10, 25, 50).
     */
    public String badgeValueString(String entry) {
        if (entry == null) return "";
        String[] f = entry.trim().split("#", -1);
        String type = part(f, 0);
        String level = part(f, 2);
        // For example, "1005#12#gold" gives "1005_gold", "3#57#gold" gives "3" because the type is
        // not over 999, and "1005#12#silver2" gives "1005".
        if (level.length() > 0 && toInt(type, 0) > 999
                && java.util.Arrays.asList("bronze", "silver", "gold", "5", "10", "25", "50").contains(level)) {
            return type + "_" + level;
        }
        return type;
    }

    /** The text of a badge entry "type#value#level" in the news feed and on a visit. */
    public String formatActivityBadgeText(String entry) {
        String[] f = (entry == null ? "" : entry.trim()).split("#", -1);
        int type = toInt(part(f, 0), -1);
        String value = part(f, 1);
        String level = part(f, 2);
        Badge cat = getBadgeCategoryForType(type);
        switch (type) {
            case 0: {
                League l = leagues.get(value);
                // An unknown league id leaves only the general text.
                return text("youcomplete", "League complete!") + (l == null ? "" : " " + l.name);
            }
            case 518: {
                League l = leagues.get(value);
                return text("youcompleteclubs", "League complete (clubs)!") + (l == null ? "" : " " + l.name);
            }
            // %%% in the string resource is replaced by the value, so "3#57" gives "Ground number
            // 57!" when the fallback text is used.
            case 1: return text("yougroundanniv", "%%% visits at this ground!").replace("%%%", value);
            case 2: return text("youcountry", "Country number %%%!").replace("%%%", value);
            case 3: return text("youground", "Ground number %%%!").replace("%%%", value);
            case 4:
            case 5: return text("youclub", "Match number %%% with this club!").replace("%%%", value);
            case 21: return text("youmatches", "Match number %%%!").replace("%%%", value);
            case 80: return text("youcomplete92", "The 92 complete!");
            case 81: return text("youcomplete42", "The 42 complete!");
            default:
                // Other types use the category's text, or "#" plus the type when it has none.
                String t = cat.txt.length() > 0 ? cat.txt : (type >= 0 ? "#" + type : "");
                // A level is appended in brackets, for example "Derby (gold)".
                if (level.length() > 0) t = t + " (" + level + ")";
                return t;
        }
    }

    /** The count shown under a badge earned at a check-in. */
    public String formatBadgeText(Badge b, Match m) {
        if (b == null) return "";
        switch (b.type) {
            // The count comes from the Match the badge was earned at.
            case 0: return m != null && m.badgeCompleteLeague != null ? m.badgeCompleteLeague.name : b.txt;
            case 518: {
                League l = leagues.get(b.clubsLeagueID);
                return l != null ? l.name : b.txt;
            }
            // Without the match these counts are shown as "".
            case 1: return m == null ? "" : "" + m.badgeGroundAnniversaryVisits;
            case 2: return m == null ? "" : "" + m.badgeCountries;
            case 3: return m == null ? "" : "" + m.badgeGrounds;
            case 4: return m == null ? "" : "" + m.badgeHTMatches;
            case 5: return m == null ? "" : "" + m.badgeATMatches;
            case 21: return m == null ? "" : "" + m.badgeMatchVisits;
            default: return b.txt == null ? "" : b.txt;
        }
    }

    /** Grounds of the top four leagues of a country (by league groundIDs). */
    ArrayList<String> topFourGroundIDs(String countryID) {
        ArrayList<String> ids = new ArrayList<String>();
        Country c = countries.get(countryID);
        if (c == null) return ids;
        for (League l : c.leagues) {
            // Only men's leagues of levels 1 to 4 count.
            if (l.level < 1 || l.level > 4 || Boolean.TRUE.equals(l.women)) continue;
            // Each ground id is collected once, even when two leagues list the same ground.
            for (String id : l.groundIDs) if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    int countVisited(ArrayList<String> ids, ArrayList<String> visited) {
        int n = 0;
        for (String id : ids) if (visited.contains(id)) n++;
        return n;
    }

    ArrayList<String> myVisitedGroundIDs() {
        ArrayList<String> v = new ArrayList<String>();
        for (Ground g : myGrounds) if (g.visited > 0) v.add(g.dbID);
        return v;
    }

    /** Grounds of the shown other user (friend or not) that they have visited. */
    ArrayList<String> otherUserGroundIDs() {
        ArrayList<String> v = new ArrayList<String>();
        // A friend's loaded grounds win.
        Friend f = getFriendByDBID(selectedUserID);
        if (f != null && f.grounds != null) {
            for (Ground g : f.grounds) if (g != null) v.add(g.dbID);
            return v;
        }
        // Otherwise the cached user with that id is used, else selectedUser, reading the keys of
        // its groundVisits.
        User u = cachedUser(selectedUserID);
        if (u == null) u = selectedUser;
        if (u != null && u.groundVisits != null) v.addAll(u.groundVisits.keySet());
        return v;
    }

    /** "The 92": grounds of the English top four leagues (country 2001) I have visited. */
    public int check92() {
        return countVisited(topFourGroundIDs("2001"), myVisitedGroundIDs());
    }

    /** "The 42": grounds of the Scottish top four leagues (country 37008) I have visited. */
    public int check42() {
        return countVisited(topFourGroundIDs("37008"), myVisitedGroundIDs());
    }

    /**
     * The same counts, for the user being shown.
     */
    public int check92OtherUser() {
        return countVisited(topFourGroundIDs("2001"), otherUserGroundIDs());
    }

    public int check42OtherUser() {
        return countVisited(topFourGroundIDs("37008"), otherUserGroundIDs());
    }

    // ==========================================================================================
    // Session extras
    // ==========================================================================================

    /** Premium year limit for match searches from the session reply ("yearlimit"; 2013). */
    public void changeYearLimit(String sessionJson) {
        try {
            // A reply that is not JSON and a value that does not parse both give 2013.
            yearLimit = toInt(new JSONObject(sessionJson).optString("yearlimit", "2013"), 2013);
        } catch (Exception e) {
            yearLimit = 2013;
        }
    }

    /** How many photos a free user may add, from the session reply ("maxpics"; 5). */
    public void changeMaxPics(String sessionJson) {
        try {
            // A reply that is not JSON and a value that does not parse both give 5.
            maxPics = toInt(new JSONObject(sessionJson).optString("maxpics", "5"), 5);
        } catch (Exception e) {
            maxPics = 5;
        }
    }

    /** cRankCountries "countryID:limit,…": each country's club-ranking size. */
    public void processCRankString() {
        if (cRankCountries == null) return;
        for (String e : cRankCountries.split(",")) {
            String[] p = e.split(":");
            // Entries without ':' are skipped.
            if (p.length < 2) continue;
            Country c = countries.get(p[0].trim());
            // For example, "44:20,9:x" sets 20 for country 44 and 0 for country 9; unknown
            // countries are ignored.
            if (c != null) c.cRankLimit = toInt(p[1], 0);
        }
    }

    /** True if the country has a club ranking (is in cRankCountries). */
    public boolean countryIsInCrank(String countryID) {
        if (countryID == null || cRankCountries == null) return false;
        for (String e : cRankCountries.split(",")) {
            // Compares the id before ':' exactly; the limit itself is not looked at.
            if (e.split(":")[0].trim().equals(countryID)) return true;
        }
        return false;
    }


    // ==========================================================================================
    // Device: location, push token, sharing
    // ==========================================================================================

    /**
     * Starts location updates (GPS and network). Each fix becomes myLocation (gotLocation) and
     * is announced with a "newlocation" broadcast.
     */
    public void requestLocation() {
        // Either fine or coarse permission is enough; without either one the method only logs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            out2("No location permission");
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Created once, so calling again reuses the same listener.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    setMyLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        try {
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.isProviderEnabled(provider)) continue;
                // Each enabled provider sends updates at most every 60 seconds or 100 metres,
                // delivered on the main looper.
                lm.requestLocationUpdates(provider, 60000, 100, locationListener, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(provider);
                // The newest last-known fix among the enabled providers is kept.
                if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
            }
            // The newest fix is used at once, so screens get a position before the first update
            // arrives.
            if (best != null) setMyLocation(best);
        } catch (SecurityException e) {
            // A permission withdrawn between the check and these calls ends in the
            // SecurityException, which is only logged.
            out2("Location: " + e);
        }
    }

    void setMyLocation(Location location) {
        if (location == null) return;
        // Each fix replaces myLocation and sets gotLocation.
        myLocation = location;
        gotLocation = true;
        // searchLocation tracks my position until the user sets a search position of their own.
        if (!searchLocationSet) searchLocation = location;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("newlocation"));
    }

    /** Sends the push token kept by PushIDListenerService to the backend (uploadpushtoken). */
    public void sendTokenToServer() {
        final String token = getSharedPreferences(PREFS, MODE_PRIVATE).getString("pushToken", "");
        // Nothing is sent without a stored token or a signed-in user.
        if (token.length() == 0 || gUserDBID.length() == 0) return;
        // LinkedHashMap keeps the parameters in insertion order in the request body.
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("gUserDBID", gUserDBID);
        params.put("gSID", gUserSID);
        params.put("token", token);
        params.put("os", "android");
        // The POST runs on its own thread, and its reply is only logged.
        new Thread(new Runnable() {
            public void run() {
                String r = post(API + "uploadpushtoken", params);
                out2("Push token sent: " + r);
            }
        }).start();
    }

    /** A form POST to the backend; the reply's text, or "error". */
    String post(String link, Map<String, String> params) {
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                // Keys and values are form-encoded as UTF-8 and joined with '&'.
                postData.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            byte[] bytes = postData.toString().getBytes(StandardCharsets.UTF_8);
            // A new connection is opened for each call.
            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            conn.setRequestProperty("User-Agent", UAString);
            conn.setConnectTimeout(60000);
            conn.setDoOutput(true);
            // The body is written before the reply is read.
            conn.getOutputStream().write(bytes);
            // getInputStream throws for HTTP status 400 and above, which ends in "error".
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            out2("POST " + link + ": " + e);
            // Every failure gives the same "error" text, which callers check for.
            return "error";
        }
    }

    /**
     * Saves a bitmap as PNG in the cache's "images" folder and gives a content Uri a share can
     * hand on (FileProvider, authority <package>.fileprovider); null on failure.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        if (bmp == null) return null;
        try {
            File dir = new File(getCacheDir(), "images");
            // The folder is created when missing, and giving up there returns null.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // Each call writes a new file named with the current time in milliseconds.
            File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // The content Uri uses the authority of the package name plus ".fileprovider".
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            out2("getLocalBitmapUri: " + e);
            return null;
        }
    }

    /**
     * Today's most checked-in matches (getcheckins): records separated by "/-/", each
     * "count@@<fixture string>". Fills checkinsToday (most first; numberOfOtherUsers = count,
     * kickoff = ground id for the photo, info = country id for the flag) and tells the screens
     * with a "newcheckins" broadcast.
     */
    public void loadCheckins() {
        // Needs a signed-in user. Today's date is sent in yyyyMMdd form.
        if (gUserDBID.length() == 0) return;
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("gUserDBID", gUserDBID);
        params.put("gSID", gUserSID);
        params.put("date", dateAsDBString(new Date()));
        // The POST runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                final String r = post(API + "getcheckins", params);
                // The reply is processed on the main thread, where the screens read checkinsToday.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        processCheckins(r);
                    }
                });
            }
        }).start();
    }

    void processCheckins(String r) {
        // On a failure reply the broadcast still goes out, so listeners hear back either way, and
        // checkinsToday keeps its old content.
        if (r == null || r.contains("error") || r.contains("Server authentication")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("newcheckins"));
            return;
        }
        ArrayList<Match> list = new ArrayList<Match>();
        for (String rec : r.split("/-/")) {
            int sep = rec.indexOf("@@");
            // Records need a count before the first "@@". For example,
            // "17@@20240317@@12@@34@@15:00@@901@@Cup@@77" has a count of 17.
            if (sep <= 0) continue;
            int count = toInt(rec.substring(0, sep), 0);
            // The rest of the record is an ordinary fixture string.
            Match m = parseFixtureStringExt(rec.substring(sep + 2));
            // Only fixtures with a known ground and both teams are kept.
            if (m == null || m.ground == null || m.homeTeam == null || m.awayTeam == null) continue;
            m.numberOfOtherUsers = count;
            m.kickoff = m.ground.dbID;
            m.info = m.ground.pCountry == null ? "" : m.ground.pCountry.dbID;
            list.add(m);
        }
        // Most checked-in first.
        Collections.sort(list, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                return b.numberOfOtherUsers - a.numberOfOtherUsers;
            }
        });
        checkinsToday.clear();
        checkinsToday.addAll(list);
        // The flag is true only when the list is not empty.
        gotCheckins = checkinsToday.size() > 0;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("newcheckins"));
    }
}
