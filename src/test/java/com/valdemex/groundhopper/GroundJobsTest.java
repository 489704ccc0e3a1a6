/*
 * Drives the app under Robolectric through the grounds and leagues screens, asserting on list
 * rows, view texts, map markers and what the backend holds. Each step taps or clicks and then
 * calls idle(). The Intent the app started is then taken from the application shadow by poll or
 * started, and go or open builds that screen from it, so every helper that opens a screen consumes
 * the start it used. Offline points the backend URL mapping at a local socket that reads one
 * request line and hangs up, and restores the previous target on close. Screens kept as
 * ActivityController are paused and resumed by back to make them ask again.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Jobs G1-G11: grounds and leagues, from the launcher signed in as the seeded user 70001. */
public class GroundJobsTest extends AppTestBase {

    /**
     * Row background the tests expect for visited grounds and complete leagues, compared with the
     * ColorDrawable colour that background reads.
     */
    static final int VISITED = Color.parseColor("#007d5c");

    /** The texts of a view and everything in it, space separated. */
    static String texts(View v) {
        // Depth-first walk: a view's own text comes before its children's, and each non-empty text
        // is followed by one space, so a header with a label "NORWAY" and a count "5" reads
        // "NORWAY 5 " before line trims it.
        StringBuilder sb = new StringBuilder();
        // Empty TextViews add nothing, so a blank label leaves no double space inside the joined
        // text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
        // The instanceof test is part of the loop condition, so a view that is not a ViewGroup
        // runs the body zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String line(ListView l, int i) {
        // The adapter builds a fresh row with a null convertView on every call, so rows can be
        // read whether or not the ListView has laid them out.
        return texts(l.getAdapter().getView(i, null, l)).trim();
    }

    /** The first row of a list whose texts start with the text, -1 if none. */
    static int row(ListView l, String text) {
        // Scans from the top and stops at the first prefix match, so "UEFA" also matches "UEFA
        // Champions League" and a row listed earlier wins.
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (line(l, i).startsWith(text)) return i;
        return -1;
    }

    static String line(ListView l, String text) {
        // Unlike row, a missing text fails the test at once with the text in the message instead
        // of handing back -1.
        int i = row(l, text);
        assertTrue("no row " + text, i >= 0);
        return line(l, i);
    }

    static int count(ListView l) {
        return l.getAdapter().getCount();
    }

    static int background(ListView l, int i) {
        // The row's background must be a ColorDrawable; any other drawable throws
        // ClassCastException, and a row with no background throws NullPointerException.
        return ((ColorDrawable) l.getAdapter().getView(i, null, l).getBackground()).getColor();
    }

    void tap(ListView l, String text) {
        int i = row(l, text);
        assertTrue("no row " + text, i >= 0);
        // The click gets the freshly built row, its position, and the position again as the id;
        // idle then runs whatever the click posted.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static ListView dialogList() {
        // Reads the most recently shown dialog, which can still be one shown by an earlier step if
        // the last click opened none.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getListView();
    }

    static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no dialog at all this gives "", so contains checks fail plainly rather than with a
        // NullPointerException.
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * The app's next start of that screen since the last look, or null; other starts are passed
     * over (Activity.class: the next page shown by another app, a view intent).
     */
    Intent poll(Class<? extends Activity> screen) {
        // getNextStartedActivity removes each Intent it returns, so starts of other screens passed
        // over here cannot be seen by a later poll.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
            // Asking for Activity.class also accepts an ACTION_VIEW Intent, which carries no
            // component of the app.
            if (screen == Activity.class && Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    /** The next start of that screen. */
    Intent started(Class<? extends Activity> screen) {
        // One-element array because the lambda cannot assign a local; poll consumes Intents on
        // each try, so the match it returns is kept here.
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> (found[0] = poll(screen)) != null);
        return found[0];
    }

    /** Opens the screen the app starts next. */
    <T extends Activity> T go(Class<T> screen) {
        return launch(screen, started(screen));
    }

    /** Opens the screen the app starts next, kept so that it can be come back to. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup takes the new screen through its start-up lifecycle; the controller is returned so
        // that back can pause and resume this same instance later.
        ActivityController<T> c = Robolectric.buildActivity(screen, started(screen)).setup();
        idle();
        return c;
    }

    /** Comes back to a screen after the one above it finished. */
    void back(ActivityController<? extends Activity> c) {
        // A pause followed by a resume is how returning to the screen is simulated; the
        // lost-network tests rely on the screen asking again on that resume.
        c.pause().resume();
        idle();
    }

    /** Waits until the tasks the app has started so far have answered (they run one at a time, in order). */
    void answered() {
        boolean[] done = new boolean[1];
        // An empty task queued with execute() runs behind the tasks already queued on AsyncTask's
        // default serial executor, so its onPostExecute comes only after theirs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        // Used inside Offline blocks so that requests that failed finish failing before the
        // network is restored.
        waitUntil("the app's answers", () -> done[0]);
    }

    /** Opens a drawer item of the launcher, signed in as the seeded user. */
    Activity drawer(int item, Class<? extends Activity> screen) {
        // signedIn comes from AppTestBase; the drawer item is clicked by position, with no row
        // view and the position as the id.
        ListView d = signedIn().findViewById(R.id.left_drawer);
        d.performItemClick(null, item, item);
        return go(screen);
    }

    /** The grounds tab (drawer: grounds). */
    Activity groundsTab() {
        return drawer(6, ConfedActivity.class);
    }

    /** A ground's page from its row in the grounds tab (favourites), with its extra info loaded. */
    Activity ground(String name) {
        // Tapping a ground row starts GroundLogoActivity, which go then builds from that Intent.
        tap(groundsTab().findViewById(R.id.confedlist), name);
        Activity ground = go(GroundLogoActivity.class);
        // The page counts as loaded only once the app's selectedGround has both its extra info and
        // its top-visitor part.
        waitUntil("the ground's info", () -> app().selectedGround.gotExtraInfo && app().selectedGround.loadedGH1);
        return ground;
    }

    /** Searches the grounds tab for the text and waits for the answer. */
    ListView search(Activity tab, String text) {
        EditText search = tab.findViewById(R.id.etgroundsearch);
        ListView list = tab.findViewById(R.id.confedlist);
        // The field gets an ACTION_DOWN touch at (1, 1) before the text is typed, as a user's
        // finger would give it.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.setText(text);
        // IME_ACTION_GO submits the typed text as a search would from the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The search is taken as answered once the progress bar is no longer visible.
        waitUntil("the search", () -> tab.findViewById(R.id.pbar).getVisibility() != View.VISIBLE);
        return list;
    }

    /** The map of a screen's map fragment, as the maps stand-in hands it out. */
    GoogleMap map(Activity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.themap))
                .getMapAsync(g -> m[0] = g);
        idle();
        assertNotNull("no map", m[0]);
        return m[0];
    }

    static List<String> markers(GoogleMap map) {
        List<String> out = new ArrayList<>();
        // The titles are compared with ground database ids such as "74031" in the map tests below.
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** My favourite grounds as the backend keeps them (the session reply). */
    static String favouritesOnServer() {
        try {
            // post comes from AppTestBase; the session renewal reply carries favgrounds, in which
            // the assertions look for "id|name" entries such as "74001|Lerkendal Stadion".
            return new org.json.JSONObject(post("renewsessionappen", "gUserDBID=70001&gSID=sid70001")).getString("favgrounds");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * While open, the app's requests meet a lost network: they go to a server that reads the
     * request line and closes the connection unanswered. The paths asked for are kept.
     */
    static final class Offline implements AutoCloseable {
        /**
         * Written by the accept thread and read by the test thread through contains, hence the
         * synchronized list.
         */
        final List<String> asked = Collections.synchronizedList(new ArrayList<>());
        /**
         * Port 0 asks the system for a free port; the socket listens only on loopback, with a
         * backlog of 50.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Field initializers run in order before the constructor body, so the socket exists and
         * the current target is saved (target(null) only reads it) before the constructor
         * redirects the app.
         */
        private final Object online = target(null);

        Offline() throws Exception {
            // From here on the app's URLs point at this socket, so every request meets a
            // connection that closes without a reply.
            target("127.0.0.1:" + socket.getLocalPort());
            Thread t = new Thread(() -> {
                // Runs until close() closes the socket; accept then throws, the IOException is
                // swallowed, and the loop sees isClosed and ends.
                while (!socket.isClosed()) {
                    try (Socket c = socket.accept()) {
                        // Only the request line is read; closing the Socket at the end of the try
                        // block is the unanswered hang-up.
                        String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                        // The second space-separated word of a line like "GET /imgattr HTTP/1.1"
                        // is the path, here "/imgattr", which the tests wait for.
                        if (line != null) asked.add(line.split(" ")[1]);
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        /** Points the app's URLs at the address (null: leaves them) and returns the one before. */
        private static Object target(Object address) throws Exception {
            // Loads the mapping class through the system class loader, initializing it if needed,
            // and reaches its private static field target by reflection.
            Field f = Class.forName("stubs.backend.UrlMapping", true, ClassLoader.getSystemClassLoader())
                    .getDeclaredField("target");
            f.setAccessible(true);
            Object before = f.get(null);
            // A null address only reads the field, which is how the saved online target is
            // captured without changing it.
            if (address != null) f.set(null, address);
            return before;
        }

        @Override
        public void close() throws Exception {
            // The saved target is put back before the socket closes, so requests from then on go
            // back to the backend.
            target(online);
            socket.close();
        }
    }

    /**
     * Confederations, the countries of UEFA and the grounds and clubs of Norway, counted first by
     * stadium and then by club.
     */
    @Test
    public void g1_browseConfederationCountryLeagues() {
        ListView confeds = drawer(4, LeaguesTournActivity.class).findViewById(R.id.confedlist);
        // The first match for "UEFA" sits directly above its Champions League row.
        assertEquals(row(confeds, "UEFA") + 1, row(confeds, "UEFA Champions League"));
        tap(confeds, "UEFA");
        Activity leagues = go(LeaguesActivity.class);
        ListView countries = leagues.findViewById(R.id.leaguelist);
        // By stadium, Norway's header shows "NORWAY 5"; after clubbutton the same row reads
        // "NORWAY 6", and stadiumbutton switches back before Norway is opened.
        assertEquals("NORWAY 5", line(countries, "NORWAY"));
        assertEquals("SWEDEN", line(countries, "SWEDEN"));
        assertEquals(-1, row(countries, "BRAZIL"));
        click(leagues, R.id.clubbutton);
        assertEquals("NORWAY 6", line(countries, "NORWAY"));
        click(leagues, R.id.stadiumbutton);
        tap(countries, "NORWAY");
        Activity country = go(CountryGroundsActivity.class);
        ListView grounds = country.findViewById(R.id.groundlist);
        // The top league's clubs arrive after the screen opens, so the rows are waited for before
        // being read.
        waitUntil("the top league's clubs", () -> row(grounds, "Rosenborg") >= 0);
        // The joined texts of the Eliteserien header row: its name, "(1)" and 3.
        assertEquals("Eliteserien (1) 3", line(grounds, "Eliteserien"));
        assertEquals("Rosenborg Lerkendal Stadion 4", line(grounds, "Rosenborg"));
        assertEquals("Lillestrøm Åråsen Stadion", line(grounds, "Lillestrøm"));
        click(country, R.id.clubbutton);
        assertEquals("Rosenborg Lerkendal Stadion 7", line(grounds, "Rosenborg"));
        assertEquals("Lillestrøm Åråsen Stadion 1", line(grounds, "Lillestrøm"));
        // After Cups is tapped, no NM Cup row is listed.
        tap(grounds, "Cups");
        assertEquals(-1, row(grounds, "NM Cup"));
        tap(grounds, "Toppserien");
        // Toppserien's clubs are loaded after its row is tapped, so the test waits for one of them
        // to appear.
        waitUntil("the women's league", () -> row(grounds, "Rosenborg Kvinner") >= 0);
        tap(grounds, "Brann");
        // started only consumes the ClubActivity Intent; the club chosen is read from the app's
        // state.
        started(ClubActivity.class);
        assertEquals("Brann", app().selectedClub.name);
    }

    /** A country without leagues: its clubs and the grounds no club plays at. */
    @Test
    public void g1_countryWithoutLeagues() {
        tap(drawer(4, LeaguesTournActivity.class).findViewById(R.id.confedlist), "UEFA");
        tap(go(LeaguesActivity.class).findViewById(R.id.leaguelist), "FAROE ISLANDS");
        Activity country = go(CountryGroundsActivity.class);
        ListView rows = country.findViewById(R.id.groundlist);
        waitUntil("the clubs and grounds", () -> row(rows, "HB Tórshavn") >= 0 && row(rows, "Tórsvøllur") >= 0);
        // Each of the two header rows, from the app's clubs and grounds strings, sits directly
        // above its first entry.
        assertEquals(row(rows, country.getString(R.string.clubs)) + 1, row(rows, "HB Tórshavn"));
        assertEquals(row(rows, country.getString(R.string.grounds)) + 1, row(rows, "Tórsvøllur"));
        // A ground listed in this section shows a count of 0; Gundadalur is not listed at all.
        assertEquals("Tórsvøllur 0", line(rows, "Tórsvøllur"));
        assertEquals(-1, row(rows, "Gundadalur"));
        tap(rows, "Tórsvøllur");
        // Opened from this list, the ground page gets the OG extra 1, with the app's selected
        // ground set to 74052.
        assertEquals(1, started(GroundLogoActivity.class).getIntExtra("OG", 0));
        assertEquals("74052", app().selectedGround.dbID);
        tap(rows, "HB Tórshavn");
        started(ClubActivity.class);
        assertEquals("4051", app().selectedClub.dbID);
    }

    /** Two unloaded leagues tapped before the first answers: each lists its own clubs. */
    @Test
    public void g1_twoLeaguesTappedAtOnce() {
        tap(drawer(4, LeaguesTournActivity.class).findViewById(R.id.confedlist), "UEFA");
        tap(go(LeaguesActivity.class).findViewById(R.id.leaguelist), "NORWAY");
        ListView rows = go(CountryGroundsActivity.class).findViewById(R.id.groundlist);
        waitUntil("the top league's clubs", () -> row(rows, "Rosenborg") >= 0);
        for (String league : List.of("OBOS-ligaen", "Toppserien")) {
            int i = row(rows, league);
            // performItemClick is called directly instead of tap, so no idle runs between the two
            // clicks and both leagues are asked for before either answers.
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        }
        waitUntil("both leagues' clubs", () -> row(rows, "Lyn") >= 0 && row(rows, "Rosenborg Kvinner") >= 0);
        // Each club shows up two rows under its own league header, so each answer landed under the
        // league that asked for it.
        assertEquals(row(rows, "OBOS-ligaen") + 2, row(rows, "Lyn"));
        assertEquals(row(rows, "Toppserien") + 2, row(rows, "Rosenborg Kvinner"));
    }

    /** A country without leagues opened without network: the next resume asks again and lists its clubs. */
    @Test
    public void g1_countryWithoutLeaguesAfterLostNetwork() throws Exception {
        tap(drawer(4, LeaguesTournActivity.class).findViewById(R.id.confedlist), "UEFA");
        tap(go(LeaguesActivity.class).findViewById(R.id.leaguelist), "FAROE ISLANDS");
        ActivityController<CountryGroundsActivity> country;
        try (Offline offline = new Offline()) {
            country = open(CountryGroundsActivity.class);
            // The country page's request for its clubs, "/lg_3050_99.data", must reach the dead
            // socket before the network is restored.
            waitUntil("the clubs asked for", () -> offline.asked.contains("/lg_3050_99.data"));
            answered();
        }
        // Resumed after Offline has closed, the page asks again, and this time the clubs arrive.
        back(country);
        ListView rows = country.get().findViewById(R.id.groundlist);
        waitUntil("the clubs", () -> row(rows, "HB Tórshavn") >= 0);
    }

    @Test
    public void g2_groundPage() {
        Activity ground = ground("Lerkendal Stadion");
        assertEquals("Lerkendal Stadion", text(ground, R.id.groundheadername));
        assertEquals("Klæbuveien 125, 7031 Trondheim", text(ground, R.id.addresslabel));
        assertEquals(ground.getString(R.string.capacity) + " 21405", text(ground, R.id.capacitylabel));
        // The photo credit is filled in after the rest of the page, so it is waited for.
        waitUntil("the photo credit", () -> text(ground, R.id.creditlabel)
                .equals(ground.getString(R.string.photo) + ": K. Berg / CC BY-SA 4.0"));
        assertEquals("Rosenborg", text(ground, R.id.clbname0));
        assertEquals("Eliteserien", text(ground, R.id.clbleague0));
        assertEquals("Ola Nordmann", text(ground, R.id.gh1username));
        assertEquals("Rosenborg", text(ground, R.id.tvHometeam));
        assertEquals("Bodø/Glimt", text(ground, R.id.tvAwayteam));
        click(ground, R.id.dot3button);
        ListView actions = dialogList();
        assertEquals(ground.getString(R.string.myvisits), line(actions, 0));
        // With visits of the signed-in user the menu has four actions, the first being "my
        // visits".
        assertEquals(4, count(actions));
        tap(actions, "Directions");
        Intent directions = started(Activity.class);
        // The directions Intent is a view Intent whose data ends in the ground's coordinates,
        // latitude then longitude.
        assertTrue(directions.getDataString().endsWith("daddr=63.4125,10.4043"));
        click(ground, R.id.dot3button);
        tap(dialogList(), "Map");
        // The map is opened for this one ground, flagged by groundinfo 1.
        assertEquals(1, started(MapViewActivity.class).getIntExtra("groundinfo", 0));
        click(ground, R.id.dot3button);
        tap(dialogList(), "Wikipedia");
        android.webkit.WebView page = go(WikipediaActivity.class).findViewById(R.id.webview);
        assertEquals("http://en.wikipedia.org/wiki/Lerkendal_Stadion", shadowOf(page).getLastLoadedUrl());
        click(ground, R.id.dot3button);
        tap(dialogList(), ground.getString(R.string.myvisits));
        // My visits opens the match list with the OM extra 1.
        assertEquals(1, started(MatchListActivity.class).getIntExtra("OM", 0));
        click(ground, R.id.clbll0);
        started(ClubActivity.class);
        assertEquals("Rosenborg", app().selectedClub.name);
    }

    /** A ground nobody has visited: no top visitor, no "my visits" action. */
    @Test
    public void g2_groundNobodyVisited() {
        Activity tab = groundsTab();
        tap(search(tab, "Intility"), "Intility Arena");
        Activity ground = go(GroundLogoActivity.class);
        waitUntil("the ground's info", () -> app().selectedGround.gotExtraInfo && app().selectedGround.loadedGH1);
        // With nobody having visited, the no-visitor container shows and the top-visitor container
        // is gone.
        assertEquals(View.VISIBLE, ground.findViewById(R.id.gh1nocontainer).getVisibility());
        assertEquals(View.GONE, ground.findViewById(R.id.gh1container).getVisibility());
        assertEquals("Vålerenga", text(ground, R.id.clbname0));
        click(ground, R.id.dot3button);
        assertEquals(-1, row(dialogList(), ground.getString(R.string.myvisits)));
        // Without a "my visits" row the menu has three actions instead of the four on Lerkendal's
        // page.
        assertEquals(3, count(dialogList()));
    }

    /** The ground page opened without network stays open and gets its info and photo credit on the next resume. */
    @Test
    public void g2_groundPageAfterLostNetwork() throws Exception {
        // The ground is tapped online, but its page is opened only inside the Offline block, so
        // the page's own requests are the ones that fail.
        tap(groundsTab().findViewById(R.id.confedlist), "Lerkendal Stadion");
        ActivityController<GroundLogoActivity> ground;
        try (Offline offline = new Offline()) {
            ground = open(GroundLogoActivity.class);
            // Both the extra info request and the photo attribution request must have failed
            // before the network returns.
            waitUntil("the info asked for", () -> offline.asked.contains("/extrainfo4ext") && offline.asked.contains("/imgattr"));
            answered();
        }
        back(ground);
        waitUntil("the ground's info", () -> app().selectedGround.gotExtraInfo);
        assertEquals("Klæbuveien 125, 7031 Trondheim", text(ground.get(), R.id.addresslabel));
        waitUntil("the photo credit", () -> text(ground.get(), R.id.creditlabel)
                .equals(ground.get().getString(R.string.photo) + ": K. Berg / CC BY-SA 4.0"));
    }

    @Test
    public void g3_favouriteGround() {
        Activity tab = groundsTab();
        ListView list = tab.findViewById(R.id.confedlist);
        // Aker Stadion is not a favourite at the start, so it is reached through My grounds
        // instead.
        assertEquals(-1, row(list, "Aker Stadion"));
        tap(list, "My grounds");
        tap(go(MyGroundsActivity.class).findViewById(R.id.groundlist), "Aker Stadion");
        Activity ground = go(GroundLogoActivity.class);
        click(ground, R.id.favContainer);
        // The star click uploads the favourites; the test polls the backend until the entry for
        // 74002 appears.
        waitUntil("the upload", () -> favouritesOnServer().contains("74002|Aker Stadion"));
        // A newly launched grounds tab lists the new favourite below its first two rows.
        assertTrue(row(launch(ConfedActivity.class).findViewById(R.id.confedlist), "Aker Stadion") > 1);
        // the star again takes it off
        click(ground, R.id.favContainer);
        waitUntil("the upload", () -> !favouritesOnServer().contains("74002|Aker Stadion"));
        assertEquals(-1, row(launch(ConfedActivity.class).findViewById(R.id.confedlist), "Aker Stadion"));
        // Taking Aker off leaves the favourite Lerkendal entry in place.
        assertTrue(favouritesOnServer().contains("74001|Lerkendal Stadion"));
    }

    @Test
    public void g4_myGroundsByCountry() {
        tap(groundsTab().findViewById(R.id.confedlist), "My grounds");
        ListView list = go(MyGroundsActivity.class).findViewById(R.id.groundlist);
        // Norway's header and its five grounds fill rows 0 to 5, so England's header is row 6.
        assertEquals("NORWAY 5", line(list, 0));
        assertEquals("Lerkendal Stadion 4", line(list, 1));
        assertEquals("ENGLAND 1", line(list, 6));
        int n = count(list);
        tap(list, "NORWAY");
        // Tapping the header hides Norway's five ground rows; the second tap brings them back
        // before Ullevaal is tapped.
        assertEquals(n - 5, count(list));
        tap(list, "NORWAY");
        tap(list, "Ullevaal Stadion");
        // From My grounds the ground page gets the OG extra 1.
        assertEquals(1, started(GroundLogoActivity.class).getIntExtra("OG", 0));
        assertEquals("74006", app().selectedGround.dbID);
    }

    @Test
    public void g4_groundsWhereISawAClub() {
        click(ground("Lerkendal Stadion"), R.id.clbll0);
        click(go(ClubActivity.class), R.id.llmystats);
        Activity stats = go(ClubStatsActivity.class);
        // The club's stats screen is usable once the app has filled groundsInMap with the grounds
        // of those matches.
        waitUntil("my matches of the club", () -> app().groundsInMap.size() > 0);
        click(stats, R.id.cGrounds);
        Activity mine = go(MyGroundsActivity.class);
        ListView list = mine.findViewById(R.id.groundlist);
        // Opened from a club's stats, My grounds carries the club's name as its header and lists
        // only Norway, with four visits at Lerkendal.
        assertEquals("Rosenborg", text(mine, R.id.headerText));
        assertEquals("NORWAY 4", line(list, 0));
        assertEquals("Lerkendal Stadion 4", line(list, 1));
        assertEquals(-1, row(list, "ENGLAND"));
    }

    @Test
    public void g5_searchGround() {
        Activity tab = groundsTab();
        ListView list = search(tab, "oslo");
        // "oslo" finds three grounds; Bislett opens with OG 1 and becomes the selected ground
        // 74007.
        assertEquals(3, count(list));
        tap(list, "Bislett Stadion");
        assertEquals(1, started(GroundLogoActivity.class).getIntExtra("OG", 0));
        assertEquals("74007", app().selectedGround.dbID);
        list = search(tab, "Highbury");
        // "Highbury" finds nothing, so the only row is the offer to add a ground.
        assertEquals(1, count(list));
        tap(list, tab.getString(R.string.noresaddground));
        // proposing is premium: unpaid, the premium dialog
        assertTrue(dialogText().contains(tab.getString(R.string.promsg1)));
        // poll returns null here, so the app started no AddGroundActivity.
        assertEquals(null, poll(AddGroundActivity.class));
    }

    /** A refused session: the server's refusal shown, no results. */
    @Test
    public void g5_searchWithRefusedSession() {
        Activity tab = groundsTab();
        // The app's session id is replaced so that the backend refuses the search.
        app().gUserSID = "expired";
        ListView list = search(tab, "oslo");
        // The refusal leaves the list with zero rows and shows the server's message in a dialog.
        assertEquals(0, count(list));
        assertTrue(dialogText().contains("Server authentication error!"));
    }

    /** A paying user's search for Highbury, which finds none, and the form to propose it. */
    private ActivityController<AddGroundActivity> proposeHighbury() {
        // Records a purchase of the app's first product, then waits until the app's
        // subscriptionStatus reads "subscribed" before searching.
        BillingClient.setTestPurchase(app(), app().productID1);
        Activity tab = groundsTab();
        waitUntil("premium", () -> app().subscriptionStatus.equals("subscribed"));
        tap(search(tab, "Highbury"), tab.getString(R.string.noresaddground));
        // Kept as a controller so the form can be resumed after each screen it opens finishes.
        return open(AddGroundActivity.class);
    }

    /**
     * The address and map steps use KnownAddress instead of the device geocoder.
     */
    @Test
    @Config(shadows = KnownAddress.class)
    public void g6_proposeGround() {
        ActivityController<AddGroundActivity> form = proposeHighbury();
        Activity add = form.get();
        EditText address = add.findViewById(R.id.etaddress);
        EditText name = add.findViewById(R.id.etname);
        address.requestFocus();
        address.setText("Avenell Road, London");
        // Focus moves away from the address field before addressbutton opens the position map.
        name.requestFocus();
        click(add, R.id.addressbutton);
        ActivityController<PositionMapActivity> pos = open(PositionMapActivity.class);
        GoogleMap map = map(pos.get());
        // The map opens at the latitude KnownAddress.getFromLocationName gives for any name
        // starting "Avenell Road": 51.5577.
        assertEquals(51.5577, map.getCameraPosition().target.latitude, 1e-6);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 18));
        idle();
        // Placing the pin at 51.5577, -0.1023 makes getFromLocation match with distance 0, so the
        // form's address becomes thoroughfare, postal code and locality: "Avenell Road, N5 1BU
        // London".
        click(pos.get(), R.id.locbutton);
        back(form);
        assertEquals("Avenell Road, N5 1BU London", address.getText().toString());
        // Mistake: no country chosen
        name.setText("Highbury");
        // Submitting with a name but no country shows the app's unspec message.
        click(add, R.id.okbutton);
        assertTrue(dialogText().contains(add.getString(R.string.unspec)));

        click(add, R.id.countrybutton);
        tap(open(NationalTeamPickerActivity.class).get().findViewById(R.id.countrylist), "England");
        back(form);
        // The country's database id is kept for the duplicate check at the end.
        String country = app().addGroundSelectedCountry.dbID;
        click(add, R.id.mapbutton);
        pos = open(PositionMapActivity.class);
        map = map(pos.get());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5577, -0.1023), 18));
        idle();
        click(pos.get(), R.id.locbutton);
        // Done with the pin placed finishes the position map, and the form shows the coordinates
        // as "51.5577 , -0.1023".
        assertTrue(pos.get().isFinishing());
        back(form);
        assertEquals("51.5577 , -0.1023", text(add, R.id.latlong));
        ((EditText) add.findViewById(R.id.etcapacity)).setText("38419");
        click(add, R.id.descbutton);
        Activity desc = open(AddGroundDescriptionActivity.class).get();
        ((EditText) desc.findViewById(R.id.utfdesc)).setText("Arsenal played here from 1913 to 2006.");
        click(desc, R.id.okdescbutton);
        back(form);
        click(add, R.id.okbutton);
        // The thanks dialog means the backend accepted the proposal.
        waitUntil("the reply", () -> dialogText().contains(add.getString(R.string.thanks)));
        // the backend keeps the proposal: the same ground again is a duplicate
        assertEquals("dup", post("addusergroundfromappwithdesc",
                "gUserDBID=70001&lat=51.5577&long=-0.1023&name=Highbury&cid=" + country));
    }

    /** Done tapped before the pin is placed, the nearby grounds asked for without network, then the pin moved. */
    @Test
    public void g6_groundPositionDoneTooSoonAndLostNetwork() throws Exception {
        ActivityController<AddGroundActivity> form = proposeHighbury();
        Activity add = form.get();
        click(add, R.id.countrybutton);
        tap(open(NationalTeamPickerActivity.class).get().findViewById(R.id.countrylist), "England");
        back(form);
        click(add, R.id.mapbutton);
        ActivityController<PositionMapActivity> pos = open(PositionMapActivity.class);
        map(pos.get());
        // no position yet: Done keeps the map open, which comes back, and the form shows none
        assertEquals(View.VISIBLE, pos.get().findViewById(R.id.locbutton).getVisibility());
        assertEquals(add.getString(R.string.done), text(pos.get(), R.id.locbutton));
        // With no pin yet, Done leaves the position map unfinished; after a pause and resume the
        // button still reads Done.
        click(pos.get(), R.id.locbutton);
        assertFalse(pos.get().isFinishing());
        back(pos);
        assertEquals(add.getString(R.string.done), text(pos.get(), R.id.locbutton));
        pos.get().finish();
        back(form);
        // The map finished without a pin, so the form shows the app's locnotset text.
        assertEquals(add.getString(R.string.locnotset), text(add, R.id.latlong));
        click(add, R.id.mapbutton);
        PositionMapActivity p = open(PositionMapActivity.class).get();
        GoogleMap map = map(p);
        try (Offline offline = new Offline()) {
            // Moving the camera to zoom 15 makes the map ask for nearby grounds, which fails
            // against the dead socket.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5577, -0.1023), 15));
            waitUntil("the nearby grounds asked for", () -> offline.asked.contains("/exgroundsnearby"));
            // After the failure the progress bar goes INVISIBLE and the map stays open.
            waitUntil("the progress bar hidden", () -> p.findViewById(R.id.pbar).getVisibility() == View.INVISIBLE);
        }
        assertFalse(p.isFinishing());
        // the pin moved about near the Emirates: the ground keeps one marker
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5549, -0.1084), 16));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5552, -0.1080), 16));
        idle();
        assertEquals(1, Collections.frequency(markers(map), "74021"));
    }

    /** The device's geocoder for G6 (Robolectric's knows no places): one known address. */
    @Implements(Geocoder.class)
    public static class KnownAddress {
        /**
         * Thoroughfare, postal code and locality are the fields the form's address is built from,
         * and the coordinates are those the map opens at.
         */
        static List<Address> avenellRoad() {
            Address a = new Address(Locale.UK);
            a.setThoroughfare("Avenell Road");
            a.setPostalCode("N5 1BU");
            a.setLocality("London");
            a.setLatitude(51.5577);
            a.setLongitude(-0.1023);
            return List.of(a);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only names starting "Avenell Road" are known; any other name gets an empty list.
            return name.startsWith("Avenell Road") ? avenellRoad() : List.of();
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Matches when the sum of the latitude and longitude differences from 51.5577, -0.1023
            // is under 0.01 degrees; for 51.5549, -0.1084 that is 0.0028 + 0.0061 = 0.0089, which
            // still matches.
            return Math.abs(lat - 51.5577) + Math.abs(lng + 0.1023) < 0.01 ? avenellRoad() : List.of();
        }
    }

    @Test
    public void g7_largestGrounds() {
        tap(groundsTab().findViewById(R.id.confedlist), "Largest grounds");
        ListView confeds = go(LeaguesTournActivity.class).findViewById(R.id.confedlist);
        // The confederation list shows country rows such as Norway only once the lists have
        // loaded.
        waitUntil("the countries with lists", () -> row(confeds, "Norway") >= 0);
        tap(confeds, "World");
        Activity top = go(TopListActivity.class);
        ListView list = top.findViewById(R.id.toplistlist);
        assertEquals("World", text(top, R.id.headerText));
        assertEquals("1. Spotify Camp Nou Capacity: 99354", line(list, 0));
        // Santiago Bernabéu, third in the world, has the visited background, while the first row,
        // Camp Nou, does not.
        assertEquals(VISITED, background(list, row(list, "3. Santiago Bernabéu")));
        assertFalse(VISITED == background(list, 0));
        tap(confeds, "Norway");
        top = go(TopListActivity.class);
        list = top.findViewById(R.id.toplistlist);
        assertEquals("Norway", text(top, R.id.headerText));
        assertEquals("1. Ullevaal Stadion Capacity: 28000", line(list, 0));
        // Tapping a row of the list opens its ground; the Norway list's second row makes 74001 the
        // selected ground.
        tap(list, "2. Lerkendal");
        started(GroundLogoActivity.class);
        assertEquals("74001", app().selectedGround.dbID);
    }

    /** Two confederations' lists asked for before the first answers: each list opens with its own grounds. */
    @Test
    public void g7_twoConfederationsTappedAtOnce() {
        tap(groundsTab().findViewById(R.id.confedlist), "Largest grounds");
        ListView confeds = go(LeaguesTournActivity.class).findViewById(R.id.confedlist);
        waitUntil("the countries with lists", () -> row(confeds, "Norway") >= 0);
        // slowNetwork comes from AppTestBase; the latch is released only after both confederations
        // are tapped, so both requests are outstanding together.
        CountDownLatch slow = slowNetwork();
        tap(confeds, "UEFA");
        tap(confeds, "World");
        slow.countDown();
        // The starts come in tap order: first UEFA's list, consumed here only to check its title,
        // then World's, which go opens.
        assertEquals("UEFA", started(TopListActivity.class).getStringExtra("title"));
        ListView world = go(TopListActivity.class).findViewById(R.id.toplistlist);
        assertEquals("1. Spotify Camp Nou Capacity: 99354", line(world, 0));
        // Numbering runs without gaps to the end, so the last row of a list of n rows starts with
        // "n. ".
        assertTrue(line(world, count(world) - 1).startsWith(count(world) + ". "));
        // Camp Nou appears exactly once in the UEFA list the app keeps, so the World answer was
        // not merged into it.
        assertEquals(1, app().top100UEFAGrounds.stream().filter(e -> e.g.name.equals("Spotify Camp Nou")).count());
    }

    @Test
    public void g8_topVisitorsOfGround() {
        click(ground("Lerkendal Stadion"), R.id.gh1container);
        ListView list = go(GroundTop10Activity.class).findViewById(R.id.statlist);
        // The ranking loads after the screen opens; the first row joins rank, name and visit
        // count.
        waitUntil("the ranking", () -> count(list) > 0);
        assertEquals("1 Ola Nordmann 4", line(list, 0));
        assertTrue(line(list, 1).startsWith("2 Kari Hansen "));
        tap(list, "1 Ola");
        // Ola's row, unlike Kari's, starts no user page; Kari's sets the selected user to 70002.
        assertEquals(null, poll(OtherUserActivity.class));
        tap(list, "2 Kari");
        started(OtherUserActivity.class);
        assertEquals("70002", app().selectedUserID);
    }

    @Test
    public void g9_groundsOnMap() {
        tap(groundsTab().findViewById(R.id.confedlist), "My grounds");
        click(go(MyGroundsActivity.class), R.id.barbutton);
        GoogleMap map = map(go(MapViewActivity.class));
        // Seven markers for My grounds; clicking one does not add or remove any.
        assertEquals(7, map.getMarkers().size());
        Marker bernabeu = map.getMarkers().get(markers(map).indexOf("74031"));
        map.clickMarker(bernabeu);
        idle();
        assertEquals(7, map.getMarkers().size());
        // The marker's info window opens that ground's page, and that page's Map action shows only
        // its own marker.
        map.clickInfoWindow(bernabeu);
        Intent page = started(GroundLogoActivity.class);
        assertEquals("Santiago Bernabéu", app().selectedGround.name);
        click(launch(GroundLogoActivity.class, page), R.id.dot3button);
        tap(dialogList(), "Map");
        assertEquals(List.of("74031"), markers(map(go(MapViewActivity.class))));
    }

    @Test
    public void g9_countryAndLeagueMap() {
        tap(drawer(4, LeaguesTournActivity.class).findViewById(R.id.confedlist), "UEFA");
        tap(go(LeaguesActivity.class).findViewById(R.id.leaguelist), "NORWAY");
        Activity country = go(CountryGroundsActivity.class);
        ListView grounds = country.findViewById(R.id.groundlist);
        waitUntil("the top league's clubs", () -> row(grounds, "Rosenborg") >= 0);
        click(country, R.id.barbutton);
        List<String> all = markers(map(go(MapViewActivity.class)));
        // The country map has eight grounds, including 74006; the map button in the Map row shows
        // six, without 74006.
        assertEquals(8, all.size());
        assertTrue(all.contains("74006"));
        grounds.getAdapter().getView(row(grounds, "Map"), null, grounds).findViewById(R.id.mapbutton).performClick();
        List<String> league = markers(map(go(MapViewActivity.class)));
        assertEquals(6, league.size());
        assertFalse(league.contains("74006"));
    }

    /** Taps Kari's grounds on her page (from the friends list). */
    void toFriendGrounds() {
        // Drawer item 9 opens the friends screen; Kari's row appears once the friends list loads.
        ListView friends = drawer(9, FriendsActivity.class).findViewById(R.id.yearlist);
        waitUntil("friends", () -> row(friends, "Kari") >= 0);
        tap(friends, "Kari");
        Activity kari = go(OtherUserActivity.class);
        // Kari's page is used once the app's selectedFriend reports grounds.
        waitUntil("kari's data", () -> app().selectedFriend.nGrounds > 0);
        click(kari, R.id.rlFriendGrounds);
    }

    /** Kari's grounds, as her page (from the friends list) opens them. */
    ListView friendGrounds() {
        toFriendGrounds();
        ListView list = go(FriendGroundsActivity.class).findViewById(R.id.groundlist);
        // More than two rows means Kari's grounds arrived, not just the list's first rows.
        waitUntil("kari's grounds", () -> count(list) > 2);
        return list;
    }

    @Test
    public void g10_completeLeagues() {
        ListView list = friendGrounds();
        // The list's first row opens Kari's complete leagues.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ListView leagues = go(CompleteLeaguesActivity.class).findViewById(R.id.statlist);
        // A league counted as complete, 1 of 1, has the visited background; Eliteserien shows 2 of
        // 6.
        assertEquals("TOPPSERIEN 1/1", line(leagues, 0));
        assertEquals(VISITED, background(leagues, 0));
        assertEquals("ELITESERIEN 2/6", line(leagues, 1));
        tap(leagues, "ELITESERIEN");
        Activity one = go(UserLeagueActivity.class);
        ListView rows = one.findViewById(R.id.tournamentgroundlist);
        waitUntil("the league's grounds", () -> count(rows) > 0);
        assertEquals(6, count(rows));
        // The league's six grounds are listed, and only visited ones end in a positive count, so
        // Lerkendal has one and Aker does not.
        assertTrue(line(rows, "Lerkendal").matches("Lerkendal Stadion Trondheim [1-9]\\d*"));
        assertEquals("Aker Stadion Molde", line(rows, "Aker"));
    }

    @Test
    public void g11_friendGroundsByCountry() {
        ListView list = friendGrounds();
        // Rows 0 and 1 come before Norway's header; collapsing its two grounds leaves three of the
        // five rows.
        assertEquals("NORWAY 2", line(list, 2));
        assertTrue(line(list, 3).matches("Lerkendal Stadion [1-9]\\d*"));
        assertEquals(5, count(list));
        tap(list, "NORWAY");
        assertEquals(3, count(list));
        tap(list, "NORWAY");
        tap(list, "Aspmyra Stadion");
        // From a friend's list the ground page gets OG 0; the default -1 tells an absent extra
        // from 0.
        assertEquals(0, started(GroundLogoActivity.class).getIntExtra("OG", -1));
        assertEquals("74003", app().selectedGround.dbID);
    }

    /** Kari's grounds asked for without network: the next resume asks again and lists them. */
    @Test
    public void g11_friendGroundsAfterLostNetwork() throws Exception {
        toFriendGrounds();
        ActivityController<FriendGroundsActivity> grounds;
        try (Offline offline = new Offline()) {
            grounds = open(FriendGroundsActivity.class);
            // Only the request for Kari's grounds must reach the dead socket; the resume after
            // Offline closes asks again.
            waitUntil("the grounds asked for", () -> offline.asked.contains("/userbio2extclubs"));
        }
        back(grounds);
        ListView list = grounds.get().findViewById(R.id.groundlist);
        waitUntil("kari's grounds", () -> count(list) > 2);
        assertTrue(line(list, "Lerkendal").matches("Lerkendal Stadion [1-9]\\d*"));
    }

    @Test
    public void g9_friendGroundsOnMap() {
        // The list's context is the friend grounds screen, whose bar button opens the map with
        // Kari's two grounds.
        click((Activity) friendGrounds().getContext(), R.id.barbutton);
        List<String> kari = markers(map(go(MapViewActivity.class)));
        assertEquals(2, kari.size());
        assertTrue(kari.containsAll(List.of("74001", "74003")));
    }
}
