package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs G1-G11: grounds and leagues. */
public class GroundJobsTest extends AppTestBase {

    /** The texts of a view and everything in it, space separated. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String line(ListView l, int i) {
        return texts(l.getAdapter().getView(i, null, l)).trim();
    }

    /** The first row of a list whose texts start with the text, -1 if none. */
    static int row(ListView l, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (line(l, i).startsWith(text)) return i;
        return -1;
    }

    /** The texts of the first row starting with the text. */
    static String line(ListView l, String text) {
        int i = row(l, text);
        assertTrue("no row " + text + " in\n" + all(l), i >= 0);
        return line(l, i);
    }

    void tap(ListView l, String text) {
        int i = row(l, text);
        assertTrue("no row " + text + " in\n" + all(l), i >= 0);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        idle();
    }

    static String all(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(i).append(": ").append(line(l, i)).append('\n');
        return sb.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The launcher as the seeded user, null while the launcher still stops on the way (state set). */
    UserDrawerActivity home() {
        try {
            return signedIn();
        } catch (RuntimeException e) {
            System.out.println("launcher: " + e);
            waitUntil("grounds", () -> app().userLoggedIn && app().groundCount > 0);
            return null;
        }
    }

    /** Opens a drawer item of the launcher (or its screen as the drawer starts it). */
    Activity drawer(int item, Class<? extends Activity> screen, Intent intent) {
        UserDrawerActivity home = home();
        if (home == null) return launch(screen, intent);
        ListView d = home.findViewById(R.id.left_drawer);
        d.performItemClick(null, item, item);
        return go(screen);
    }

    /** The grounds tab (drawer: grounds). */
    Activity groundsTab() {
        return drawer(6, ConfedActivity.class, new Intent(app(), ConfedActivity.class));
    }

    static ListView dialogList() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getListView();
    }

    static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return texts(d.getWindow().getDecorView());
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next start of that screen (other starts, such as permission requests, passed over). */
    Intent started(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            for (Intent i; (i = nextStarted()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether the app has started that screen (since the last look). */
    boolean anyStarted(Class<? extends Activity> screen) {
        for (Intent i; (i = nextStarted()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    /** Opens the screen the app starts next. */
    <T extends Activity> T go(Class<T> screen) {
        return launch(screen, started(screen));
    }

    /** A reply of the backend stand-in, as the app would get it. */
    static String post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void g1_browseConfederationCountryLeagues() {
        Intent i = new Intent(app(), LeaguesTournActivity.class).putExtra("g", 0);
        Activity tourn = drawer(4, LeaguesTournActivity.class, i);
        ListView confeds = tourn.findViewById(R.id.confedlist);
        System.out.println(all(confeds));
        assertEquals(row(confeds, "UEFA") + 1, row(confeds, "UEFA Champions League"));
        tap(confeds, "UEFA");
        Activity leagues = go(LeaguesActivity.class);
        ListView countries = leagues.findViewById(R.id.leaguelist);
        System.out.println(all(countries));
        assertEquals("NORWAY 5", line(countries, "NORWAY"));
        assertEquals("SWEDEN", line(countries, "SWEDEN"));
        leagues.findViewById(R.id.clubbutton).performClick();
        System.out.println(all(countries));
        leagues.findViewById(R.id.stadiumbutton).performClick();
        tap(countries, "NORWAY");
        Activity country = go(CountryGroundsActivity.class);
        ListView grounds = country.findViewById(R.id.groundlist);
        waitUntil("the top league's clubs", () -> row(grounds, "Rosenborg") >= 0);
        System.out.println(all(grounds));
        assertEquals("Eliteserien (1) 3", line(grounds, "Eliteserien"));
        assertEquals("Rosenborg Lerkendal Stadion 4", line(grounds, "Rosenborg"));
        country.findViewById(R.id.clubbutton).performClick();
        idle();
        System.out.println(all(grounds));
        tap(grounds, "Toppserien");
        waitUntil("the women's league", () -> row(grounds, "Rosenborg Kvinner") >= 0);
        System.out.println(all(grounds));
        tap(grounds, "Brann");
        started(ClubActivity.class);
        assertEquals("Brann", app().selectedClub.name);
    }

    @Test
    public void g2_groundPage() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "Lerkendal Stadion");
        Activity ground = go(GroundLogoActivity.class);
        waitUntil("extra info", () -> app().selectedGround.gotExtraInfo && app().selectedGround.loadedGH1);
        System.out.println(texts(ground.getWindow().getDecorView()));
        assertEquals("Lerkendal Stadion", text(ground, R.id.groundheadername));
        assertEquals("Klæbuveien 125, 7031 Trondheim", text(ground, R.id.addresslabel));
        assertEquals("Ola Nordmann", text(ground, R.id.gh1username));
        assertEquals("Rosenborg", text(ground, R.id.tvHometeam));
        assertEquals("Bodø/Glimt", text(ground, R.id.tvAwayteam));
        ground.findViewById(R.id.dot3button).performClick();
        idle();
        ListView actions = dialogList();
        System.out.println(all(actions));
        tap(actions, "Directions");
        Intent dir = null;
        for (Intent i; (i = nextStarted()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) dir = i;
        assertEquals(Intent.ACTION_VIEW, dir.getAction());
        assertTrue(dir.getDataString(), dir.getDataString().endsWith("daddr=63.4125,10.4043"));
        ground.findViewById(R.id.dot3button).performClick();
        tap(dialogList(), "Map");
        started(MapViewActivity.class);
        ground.findViewById(R.id.gh1container).performClick();
        started(GroundTop10Activity.class);
    }

    @Test
    public void g3_favouriteGround() throws Exception {
        Activity tab = groundsTab();
        ListView list = tab.findViewById(R.id.confedlist);
        assertEquals(-1, row(list, "Aker Stadion"));
        tap(list, "My grounds");
        Activity mine = go(MyGroundsActivity.class);
        tap(mine.findViewById(R.id.groundlist), "Aker Stadion");
        Activity ground = go(GroundLogoActivity.class);
        ground.findViewById(R.id.favContainer).performClick();
        waitUntil("upload", () -> {
            try {
                return post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("74002|Aker Stadion");
            } catch (Exception e) {
                return false;
            }
        });
        tab = launch(ConfedActivity.class);
        list = tab.findViewById(R.id.confedlist);
        System.out.println(all(list));
        assertTrue(row(list, "Aker Stadion") > 1);
    }

    @Test
    public void g4_myGroundsByCountry() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "My grounds");
        Activity mine = go(MyGroundsActivity.class);
        ListView list = mine.findViewById(R.id.groundlist);
        System.out.println(all(list));
        assertEquals("NORWAY 5", line(list, 0));
        assertEquals("Lerkendal Stadion 4", line(list, 1));
        int n = list.getAdapter().getCount();
        tap(list, "NORWAY");
        assertEquals(n - 5, list.getAdapter().getCount());
        tap(list, "NORWAY");
        tap(list, "Ullevaal Stadion");
        started(GroundLogoActivity.class);
        assertEquals("74006", app().selectedGround.dbID);
    }

    @Test
    public void g5_searchGround() {
        Activity tab = groundsTab();
        EditText search = tab.findViewById(R.id.etgroundsearch);
        ListView list = tab.findViewById(R.id.confedlist);
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.setText("oslo");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        System.out.println(all(list));
        assertEquals(3, list.getAdapter().getCount());
        tap(list, "Bislett Stadion");
        started(GroundLogoActivity.class);
        assertEquals("74007", app().selectedGround.dbID);

        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.setText("Highbury");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("no result", () -> list.getAdapter().getCount() == 1);
        System.out.println(all(list));
        tap(list, "No results");
        assertTrue(dialogText(), dialogText().contains(tab.getString(R.string.promsg1)));
    }

    /** The screen the app last started, kept running so that it can be left and come back to. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen, started(screen)).setup();
        idle();
        return c;
    }

    /** Comes back to a screen after the one above it finished. */
    void back(ActivityController<? extends Activity> c) {
        c.pause().resume();
        idle();
    }

    /** The map of a screen's map fragment, as the maps stand-in hands it out. */
    GoogleMap map(Activity a, int id) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(id))
                .getMapAsync(g -> m[0] = g);
        idle();
        assertNotNull("no map", m[0]);
        return m[0];
    }

    @Test
    public void g6_proposeGround() throws Exception {
        BillingClient.setTestPurchase(app(), app().productID1);
        Activity tab = groundsTab();
        waitUntil("premium", () -> app().subscriptionStatus.equals("subscribed"));
        EditText search = tab.findViewById(R.id.etgroundsearch);
        ListView list = tab.findViewById(R.id.confedlist);
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.setText("Highbury");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("no result", () -> list.getAdapter().getCount() == 1);
        tap(list, "No results");
        ActivityController<AddGroundActivity> form = open(AddGroundActivity.class);
        Activity add = form.get();
        EditText address = add.findViewById(R.id.etaddress);
        address.requestFocus();
        address.setText("Avenell Road, London N5 1BU");
        add.findViewById(R.id.etname).requestFocus();
        System.out.println("address button " + add.findViewById(R.id.addressbutton).isEnabled());
        add.findViewById(R.id.addressbutton).performClick();
        idle();
        System.out.println("after address: " + (ShadowDialog.getLatestDialog() != null ? dialogText() : "-") + " next " + shadowOf(add).peekNextStartedActivity());
        ShadowDialog.reset();

        add.findViewById(R.id.countrybutton).performClick();
        Activity picker = open(NationalTeamPickerActivity.class).get();
        tap(picker.findViewById(R.id.countrylist), "England");
        back(form);
        add.findViewById(R.id.mapbutton).performClick();
        ActivityController<PositionMapActivity> pos = open(PositionMapActivity.class);
        GoogleMap map = map(pos.get(), R.id.themap);
        System.out.println("camera " + map.getCameraPosition().target + " " + map.getCameraPosition().zoom);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5577, -0.1023), 18));
        idle();
        pos.get().findViewById(R.id.locbutton).performClick();
        idle();
        assertTrue(pos.get().isFinishing());
        back(form);
        System.out.println("latlong " + text(add, R.id.latlong) + " addr " + address.getText() + " ok " + add.findViewById(R.id.okbutton).isEnabled());
        ((EditText) add.findViewById(R.id.etname)).setText("Highbury");
        ((EditText) add.findViewById(R.id.etcapacity)).setText("38419");
        add.findViewById(R.id.descbutton).performClick();
        Activity desc = open(AddGroundDescriptionActivity.class).get();
        ((EditText) desc.findViewById(R.id.utfdesc)).setText("Arsenal played here from 1913 to 2006.");
        desc.findViewById(R.id.okdescbutton).performClick();
        back(form);
        add.findViewById(R.id.okbutton).performClick();
        waitUntil("the reply", () -> ShadowDialog.getLatestDialog() != null && dialogText().contains(add.getString(R.string.thanks)));
        System.out.println(dialogText());
        assertEquals("dup", post("addusergroundfromappwithdesc", "gUserDBID=70001&lat=51.5577&long=-0.1023&name=Highbury&cid=5828723488063488"));
    }

    static int background(ListView l, int i) {
        return ((android.graphics.drawable.ColorDrawable) l.getAdapter().getView(i, null, l).getBackground()).getColor();
    }

    @Test
    public void g7_largestGrounds() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "Largest grounds");
        Activity lists = go(LeaguesTournActivity.class);
        ListView confeds = lists.findViewById(R.id.confedlist);
        waitUntil("the countries with lists", () -> row(confeds, "Norway") >= 0);
        System.out.println(all(confeds));
        tap(confeds, "World");
        Activity top = go(TopListActivity.class);
        ListView list = top.findViewById(R.id.toplistlist);
        System.out.println(text(top, R.id.headerText) + "\n" + all(list));
        assertEquals("1. Spotify Camp Nou Capacity 99354", line(list, 0));
        assertEquals(android.graphics.Color.parseColor("#007d5c"), background(list, row(list, "3. Santiago")));
        tap(confeds, "Norway");
        top = go(TopListActivity.class);
        ListView country = top.findViewById(R.id.toplistlist);
        System.out.println(text(top, R.id.headerText) + "\n" + all(country));
        assertEquals("1. Ullevaal Stadion Capacity 28000", line(country, 0));
        tap(country, "2. Lerkendal");
        started(GroundLogoActivity.class);
        assertEquals("74001", app().selectedGround.dbID);
    }

    @Test
    public void g8_topVisitorsOfGround() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "Lerkendal Stadion");
        Activity ground = go(GroundLogoActivity.class);
        waitUntil("top visitor", () -> app().selectedGround.loadedGH1);
        ground.findViewById(R.id.gh1container).performClick();
        Activity top = go(GroundTop10Activity.class);
        ListView list = top.findViewById(R.id.statlist);
        waitUntil("the ranking", () -> list.getAdapter().getCount() > 0);
        System.out.println(all(list));
        assertEquals("1 Ola Nordmann 4", line(list, 0));
        assertTrue(line(list, 1).startsWith("2 Kari Hansen "));
        tap(list, "1 Ola");
        assertFalse(anyStarted(OtherUserActivity.class));
        tap(list, "2 Kari");
        started(OtherUserActivity.class);
        assertEquals("70002", app().selectedUserID);
    }

    static com.google.android.gms.maps.model.Marker marker(GoogleMap map, String groundId) {
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) if (groundId.equals(m.getTitle())) return m;
        throw new AssertionError("no marker for " + groundId);
    }

    static java.util.List<String> titles(GoogleMap map) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    @Test
    public void g9_groundsOnMap() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "My grounds");
        Activity mine = go(MyGroundsActivity.class);
        mine.findViewById(R.id.barbutton).performClick();
        Activity mapScreen = go(MapViewActivity.class);
        GoogleMap map = map(mapScreen, R.id.themap);
        idle();
        System.out.println("mine: " + titles(map));
        assertEquals(7, map.getMarkers().size());
        com.google.android.gms.maps.model.Marker m = marker(map, "74031");
        map.clickMarker(m);
        idle();
        map.clickInfoWindow(m);
        started(GroundLogoActivity.class);
        assertEquals("Santiago Bernabéu", app().selectedGround.name);

        Activity ground = launch(GroundLogoActivity.class, new Intent(app(), GroundLogoActivity.class).putExtra("OG", 1));
        ground.findViewById(R.id.dot3button).performClick();
        tap(dialogList(), "Map");
        map = map(go(MapViewActivity.class), R.id.themap);
        idle();
        System.out.println("one: " + titles(map));
        assertEquals(java.util.List.of("74031"), titles(map));
    }

    @Test
    public void g9_countryAndLeagueMap() {
        Intent i = new Intent(app(), LeaguesTournActivity.class).putExtra("g", 0);
        Activity tourn = drawer(4, LeaguesTournActivity.class, i);
        tap(tourn.findViewById(R.id.confedlist), "UEFA");
        tap(go(LeaguesActivity.class).findViewById(R.id.leaguelist), "NORWAY");
        Activity country = go(CountryGroundsActivity.class);
        ListView grounds = country.findViewById(R.id.groundlist);
        waitUntil("the top league's clubs", () -> row(grounds, "Rosenborg") >= 0);
        country.findViewById(R.id.barbutton).performClick();
        GoogleMap map = map(go(MapViewActivity.class), R.id.themap);
        idle();
        System.out.println("country: " + titles(map));
        View buttons = grounds.getAdapter().getView(row(grounds, "Map"), null, grounds);
        buttons.findViewById(R.id.mapbutton).performClick();
        map = map(go(MapViewActivity.class), R.id.themap);
        idle();
        System.out.println("league: " + titles(map));
    }

    /** A friend's page, as the friends list opens it. */
    Activity friend(String name) {
        Activity friends = drawer(9, FriendsActivity.class, new Intent(app(), FriendsActivity.class));
        ListView l = friends.findViewById(R.id.yearlist);
        waitUntil("friends", () -> row(l, name) >= 0);
        tap(l, name);
        return go(OtherUserActivity.class);
    }

    @Test
    public void g11_friendGroundsByCountry() {
        Activity kari = friend("Kari");
        waitUntil("kari's data", () -> app().selectedFriend.nGrounds > 0);
        kari.findViewById(R.id.rlFriendGrounds).performClick();
        Activity fg = go(FriendGroundsActivity.class);
        ListView list = fg.findViewById(R.id.groundlist);
        waitUntil("kari's grounds", () -> list.getAdapter().getCount() > 2);
        System.out.println(all(list));
        tap(list, "NORWAY");
        System.out.println(all(list));
    }

    @Test
    public void g10_completeLeagues() {
        Activity kari = friend("Kari");
        waitUntil("kari's data", () -> app().selectedFriend.nGrounds > 0);
        kari.findViewById(R.id.rlFriendGrounds).performClick();
        Activity fg = go(FriendGroundsActivity.class);
        ListView list = fg.findViewById(R.id.groundlist);
        waitUntil("kari's grounds", () -> list.getAdapter().getCount() > 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity complete = go(CompleteLeaguesActivity.class);
        ListView leagues = complete.findViewById(R.id.statlist);
        System.out.println(all(leagues));
        tap(leagues, "ELITESERIEN");
        Activity one = go(UserLeagueActivity.class);
        ListView rows = one.findViewById(R.id.tournamentgroundlist);
        waitUntil("rows", () -> rows.getAdapter().getCount() > 0);
        System.out.println(text(one, R.id.tournamentheaderText) + "\n" + all(rows));
    }
}
