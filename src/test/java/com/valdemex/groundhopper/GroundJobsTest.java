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

import org.junit.Test;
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
        return follow();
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
        Activity leagues = follow();
        ListView countries = leagues.findViewById(R.id.leaguelist);
        System.out.println(all(countries));
        assertEquals("NORWAY 5", line(countries, "NORWAY"));
        assertEquals("SWEDEN", line(countries, "SWEDEN"));
        leagues.findViewById(R.id.clubbutton).performClick();
        System.out.println(all(countries));
        leagues.findViewById(R.id.stadiumbutton).performClick();
        tap(countries, "NORWAY");
        Activity country = follow();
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
        assertEquals(ClubActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Brann", app().selectedClub.name);
    }

    @Test
    public void g2_groundPage() {
        Activity tab = groundsTab();
        tap(tab.findViewById(R.id.confedlist), "Lerkendal Stadion");
        Activity ground = follow();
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
        Intent dir = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dir.getAction());
        assertTrue(dir.getDataString(), dir.getDataString().endsWith("daddr=63.4125,10.4043"));
        ground.findViewById(R.id.dot3button).performClick();
        tap(dialogList(), "Map");
        assertEquals(MapViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        ground.findViewById(R.id.gh1container).performClick();
        assertEquals(GroundTop10Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void g3_favouriteGround() throws Exception {
        Activity tab = groundsTab();
        ListView list = tab.findViewById(R.id.confedlist);
        assertEquals(-1, row(list, "Aker Stadion"));
        tap(list, "My grounds");
        Activity mine = follow();
        tap(mine.findViewById(R.id.groundlist), "Aker Stadion");
        Activity ground = follow();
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
        Activity mine = follow();
        ListView list = mine.findViewById(R.id.groundlist);
        System.out.println(all(list));
        assertEquals("NORWAY 5", line(list, 0));
        assertEquals("Lerkendal Stadion 4", line(list, 1));
        int n = list.getAdapter().getCount();
        tap(list, "NORWAY");
        assertEquals(n - 5, list.getAdapter().getCount());
        tap(list, "NORWAY");
        tap(list, "Ullevaal Stadion");
        assertEquals(GroundLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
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
        assertEquals(GroundLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("74007", app().selectedGround.dbID);

        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.setText("Highbury");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("no result", () -> list.getAdapter().getCount() == 1);
        System.out.println(all(list));
        tap(list, "No results");
        assertTrue(dialogText(), dialogText().contains(tab.getString(R.string.promsg1)));
    }
}
