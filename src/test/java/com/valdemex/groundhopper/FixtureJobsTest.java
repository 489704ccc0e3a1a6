/*
 * Robolectric tests that drive the fixture screens end to end: a user's saved fixtures, fixtures
 * near a position with radius, day and gender settings, fixtures on a map, a single upcoming
 * fixture, fixture updates, derby fixtures and the map's fixture search, several also checked for
 * an unpaid user. Each test signs in through home(), opens a screen by clicking what a user would
 * click, then polls with waitUntil until the app's shared state and the list's rendered rows show
 * the loaded data. The rows(), texts() and rowOf() helpers turn a ListView into plain text so
 * assertions match on what is visible, and click() taps a row as a user would. Nearby screens are
 * built through an ActivityController so a test can pause and resume them around the settings
 * screen.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs F1-F8 of JOBS.md: fixtures. */
public class FixtureJobsTest extends AppTestBase {

    /** The app from its launcher as user 70001 (paid: with a purchase put in place in the billing stand-in first). */
    private UserDrawerActivity home(boolean paid) {
        // The purchase is set before signedIn() so sign-in already sees it; an unpaid call skips
        // both this and the wait, leaving the status as sign-in left it.
        if (paid) BillingClient.setTestPurchase(app(), app().productID1);
        UserDrawerActivity home = signedIn();
        // Polling for "subscribed" keeps paid tests from opening premium screens before the app
        // counts the user as paid.
        if (paid) waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        return home;
    }

    /** The texts of every row of a list, one line a row. */
    static String rows(ListView list) {
        // Each row is rendered fresh through getView with no recycled view, so the text reflects
        // the adapter's current data; an empty adapter gives an empty string.
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        // Every row ends with a newline, so a row that renders nothing still adds an empty line
        // and later row positions stay countable.
        for (int i = 0; i < a.getCount(); i++) sb.append(texts(a.getView(i, null, list))).append('\n');
        return sb.toString();
    }

    private static String texts(View v) {
        // An invisible view stops the walk, so text under a hidden parent never reaches contains
        // checks, even if the child itself is visible.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView, buttons included as they extend it, gives its text plus a space and its
        // children are not walked; for example visible labels "18:00" and "Arena" in one row give
        // "18:00 Arena ".
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Children are visited in layout order, so the text order matches the row's child
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static int rowOf(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        // Matching is by substring and the first matching row wins, so a text shared by several
        // rows picks the topmost one.
        for (int i = 0; i < a.getCount(); i++) if (texts(a.getView(i, null, list)).contains(text)) return i;
        // Failing with the full row dump shows what was on screen when the text was missing.
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    private static void click(ListView list, int row) {
        // The row position is passed as both position and id, which is what the list's item click
        // listener receives.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private String premiumDialogText() {
        // Only the most recent alert dialog is checked, so a premium dialog shown before a newer
        // one would not be read.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertTrue(d.isShowing());
        // The text comes from the platform message view, so this expects a dialog built with a
        // plain message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The home screen's "my fixtures" tab. */
    private FixturesActivity myFixtures(UserDrawerActivity home) {
        // The tab click starts a new screen, and the cast expects it to be the fixtures list.
        home.findViewById(R.id.myfixturestab).performClick();
        return (FixturesActivity) follow();
    }

    @Test
    public void f1_myFixturesByDate() {
        FixturesActivity f = myFixtures(home(true));
        ListView list = f.findViewById(R.id.fixlist);
        // Waiting for one late row makes sure the list is filled before its full text is read.
        waitUntil("my fixtures", () -> rows(list).contains("Aspmyra"));
        String shown = rows(list);
        // My fixtures are grouped by date, so the first line is the today header.
        assertTrue(shown, shown.startsWith(app().getString(R.string.today)));
        assertTrue(shown, shown.contains("Rosenborg") && shown.contains("Bodø/Glimt") && shown.contains("Lerkendal"));
        assertEquals(app().getString(R.string.myfixtures), ((TextView) f.findViewById(R.id.headerText)).getText().toString());
        click(list, rowOf(list, "Lerkendal"));
        // The next started intent is checked before any other screen starts, so it is the one this
        // row click sent.
        assertEquals(FutureMatchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The tapped row stores its fixture as the selected match before the next screen opens,
        // which is what that screen reads.
        assertEquals("500101", app().selectedMatch.fixtureID);
    }

    @Test
    public void f1_premiumAndEmptyMyFixtures() {
        // An unpaid user gets the premium dialog instead of a list, so the adapter stays empty.
        FixturesActivity f = myFixtures(home(false));
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg1)));
        assertEquals(0, ((ListView) f.findViewById(R.id.fixlist)).getAdapter().getCount());

        UserDrawerActivity home = home(true);
        // With a zero count the screen shows its search panel instead of an empty list.
        app().myfixCount = 0; // as the session tells it for a user with no saved fixtures
        f = myFixtures(home);
        assertEquals(View.VISIBLE, f.findViewById(R.id.llfixsearch).getVisibility());
    }

    /** The search window the fixture buttons set: from now for 180 days. */
    private void searchWindow() {
        // Clearing the search list and setting the date window gives the club and league searches
        // a known range starting now.
        app().searchList = "";
        Calendar c = Calendar.getInstance();
        app().fromFixDate = c.getTime();
        // DAY_OF_YEAR addition rolls into the next year as needed, so the window is 180 days
        // whatever the start date.
        c.add(Calendar.DAY_OF_YEAR, 180);
        app().toFixDate = c.getTime();
        // idle() lets any posted work run before the next screen reads the window.
        idle();
    }

    @Test
    public void f1_otherSearchModes() {
        home(true);
        app().selectedFriend = app().getFriendByDBID("70002"); // as the friend's profile sets it
        // The extra picks the friend search mode, and the header then shows the selected friend's
        // name instead of "my fixtures".
        FixturesActivity f = launch(FixturesActivity.class, new Intent(app(), FixturesActivity.class).putExtra("friendfixsearch", 1));
        assertEquals("Kari", ((TextView) f.findViewById(R.id.headerText)).getText().toString());
        ListView list = f.findViewById(R.id.fixlist);
        waitUntil("the friend's fixtures", () -> rows(list).contains("Molde"));
        assertTrue(rows(list), rows(list).contains("Molde") && rows(list).contains("Bodø/Glimt"));

        app().selectedClub = app().nationalTeams.get("n1"); // as a club's page sets it
        searchWindow();
        // The clubsearch mode with a national team selected lists only that team's fixtures, so a
        // league club's name must be absent.
        FixturesActivity n = launch(FixturesActivity.class, new Intent(app(), FixturesActivity.class).putExtra("clubsearch", 1));
        assertEquals("Norway", ((TextView) n.findViewById(R.id.headerText)).getText().toString());
        ListView national = n.findViewById(R.id.fixlist);
        waitUntil("the national team's fixtures", () -> rows(national).contains("England"));
        assertTrue(rows(national), rows(national).contains("Ullevaal") && !rows(national).contains("Rosenborg"));

        app().selectedLeague = app().leagues.get("102"); // as a country's league row sets it
        searchWindow();
        // The leaguesearch mode lists only the selected league's fixtures within the window set
        // just before.
        FixturesActivity l = launch(FixturesActivity.class, new Intent(app(), FixturesActivity.class).putExtra("leaguesearch", 1));
        ListView league = l.findViewById(R.id.fixlist);
        waitUntil("the league's fixtures", () -> rows(league).contains("Lyn"));
        assertFalse(rows(league), rows(league).contains("Molde"));
    }

    /** The home screen's nearby tab, in Oslo, once the launcher's nearby search is done. */
    private ActivityController<NearbyFixturesActivity2> nearby(boolean paid) {
        // The position is set before signing in so the launcher's nearby search runs from it.
        at(59.9139, 10.7522);
        UserDrawerActivity home = home(paid);
        waitUntil("the launcher's nearby search", () -> app().locationSearchOK);
        home.findViewById(R.id.nearbytab).performClick();
        // The tab's intent is taken from the started-intent queue and built by hand, which keeps
        // the controller for pause and resume.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(NearbyFixturesActivity2.class.getName(), next.getComponent().getClassName());
        ActivityController<NearbyFixturesActivity2> c = Robolectric.buildActivity(NearbyFixturesActivity2.class, next).setup();
        // idle() runs the work posted during setup before the caller reads the screen.
        idle();
        return c;
    }

    @Test
    public void f2_fixturesNearMe() {
        NearbyFixturesActivity2 n = nearby(true).get();
        ListView list = n.findViewById(R.id.fixlist);
        // Both the loaded flag and a row are awaited, since the flag can be set before the list
        // redraws.
        waitUntil("today's fixtures near Oslo", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        String shown = rows(list);
        // The distance in brackets is computed from the Oslo position set in nearby().
        assertTrue(shown, shown.contains("Intility Arena (2 km)") && shown.contains("18:00"));
        assertFalse(shown, shown.contains("Lerkendal")); // Trondheim is outside 50 km
        // Tapping the tomorrow header loads the next day, which sets day1Loaded.
        click(list, rowOf(list, app().getString(R.string.tomorrow)));
        waitUntil("tomorrow's fixtures", () -> app().day1Loaded && rows(list).contains("Lyn"));

        // The 300 radio button is stored as radius index 2, and a new radius reloads from day
        // zero, so tomorrow's loaded flag is cleared.
        n.findViewById(R.id.radio_300).performClick();
        waitUntil("the wider radius", () -> app().day0Loaded && rows(list).contains("Gamla Ullevi"));
        assertEquals(2, app().selectedRadius);
        assertFalse(app().day1Loaded);
        // With the wider radius fixtures from more than one country show, and the flag row appears
        // to filter them.
        assertEquals(View.VISIBLE, n.findViewById(R.id.flagView).getVisibility());
        // Hiding a country is a filter on the loaded rows, so rows from other countries stay.
        n.findViewById(R.id.fixflag2).performClick(); // Sweden's flag: its fixtures hidden
        assertFalse(rows(list).contains("Gamla Ullevi"));
        assertTrue(rows(list).contains("Vålerenga"));

        click(list, rowOf(list, "Vålerenga"));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FutureMatchActivity.class.getName(), next.getComponent().getClassName());
        // The default true makes the assertion fail if the extra is missing, so it proves the
        // nearby screen sent false.
        assertFalse(next.getBooleanExtra("shownearby", true));
        assertEquals("500102", app().selectedMatch.fixtureID);
    }

    @Test
    public void f2_tomorrowTappedWhileTodayStillLoads() throws InterruptedException {
        at(59.9139, 10.7522);
        UserDrawerActivity home = home(true);
        waitUntil("the launcher's nearby search", () -> app().locationSearchOK);
        home.findViewById(R.id.nearbytab).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The test holds the network back with this latch until tomorrow is tapped.
        CountDownLatch network = new CountDownLatch(1); // a slow network: the day requests wait behind this
        // execute() runs on AsyncTask's serial executor, so tasks started later with execute()
        // queue until this one returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // The await times out after 15 seconds, so the queue frees itself even if
                    // countDown is never reached.
                    network.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag keeps the interruption visible to the executor
                    // thread.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        try {
            NearbyFixturesActivity2 n = Robolectric.buildActivity(NearbyFixturesActivity2.class, next).setup().get();
            ListView list = n.findViewById(R.id.fixlist);
            // Today's fixtures are still blocked here, which is the race this test needs.
            assertFalse(app().day0Loaded);
            click(list, rowOf(list, app().getString(R.string.tomorrow)));
            // Releasing the latch only after the tap makes both day loads finish after the
            // tomorrow request was made.
            network.countDown();
            waitUntil("today's and tomorrow's fixtures", () -> app().day0Loaded && app().day1Loaded
                    && rows(list).contains("Vålerenga") && rows(list).contains("Lyn"));
            String shown = rows(list);
            int tomorrow = shown.indexOf(app().getString(R.string.tomorrow));
            // Today's ground must come before the tomorrow header and tomorrow's club after it, so
            // the late tomorrow result is not filed under today.
            assertTrue(shown, shown.indexOf("Vålerenga") < tomorrow && shown.indexOf("Lyn") > tomorrow);
        } finally {
            network.countDown();
        }
    }

    @Test
    public void f2_wideRadiusNearbyFromTheDayFiles() {
        at(59.9139, 10.7522);
        UserDrawerActivity home = home(true);
        // With the wide radius setting on, the tab opens NearbyFixturesActivity instead of the
        // second nearby screen, as the cast below expects.
        app().globalRadius = true; // the wide radius setting
        waitUntil("the launcher's nearby search", () -> app().locationSearchOK);
        home.findViewById(R.id.nearbytab).performClick();
        // follow() is used here since no controller is needed for this screen.
        NearbyFixturesActivity n = (NearbyFixturesActivity) follow();
        ListView list = n.findViewById(R.id.fixlist);
        waitUntil("today's fixtures near Oslo", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        assertFalse(rows(list), rows(list).contains("Lerkendal"));
    }

    @Test
    public void f2_unpaidGetsNoFixturesButThePremiumDialog() {
        NearbyFixturesActivity2 n = nearby(false).get();
        // An extra idle lets any load the screen might start finish, so a false flag means nothing
        // was loaded.
        idle();
        assertFalse(app().day0Loaded);
        n.findViewById(R.id.radio_150).performClick();
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg3)));
        // The tapped radius is not stored for an unpaid user; -1 stays as the unset value.
        assertEquals(-1, app().selectedRadius);
    }

    /** Picks a day in the settings' date picker, as a user would, days from today. */
    private void pickDate(SearchSettingsActivity s, int days) {
        // The date row opens the platform date picker as the latest dialog.
        s.findViewById(R.id.llSearchDate).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // The picker opens on today's month, checked before the days are added so the check does
        // not depend on the picked day.
        assertEquals(c.get(Calendar.MONTH), d.getDatePicker().getMonth());
        c.add(Calendar.DAY_OF_YEAR, days);
        // updateDate sets the picker as a user's scroll would; positive button confirms it.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void f3_searchSettingsDateAndGender() {
        ActivityController<NearbyFixturesActivity2> c = nearby(true);
        ListView list = c.get().findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        c.get().findViewById(R.id.settingsbutton).performClick();
        // Pausing the nearby screen mirrors it going to the background, so its resume later
        // reloads with the new settings.
        c.pause();
        SearchSettingsActivity s = (SearchSettingsActivity) follow();
        TextView date = s.findViewById(R.id.tvDate);

        // A past day is not kept: the shown date returns to today and the changed flag stays
        // false.
        pickDate(s, -1); // a day in the past: back to today
        assertEquals(app().dateAsString(new Date()), date.getText().toString());
        assertFalse(app().searchDateChanged);

        pickDate(s, 1);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day after now.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        assertEquals(app().dateAsString(tomorrow), date.getText().toString());
        assertTrue(app().searchDateChanged);
        s.findViewById(R.id.rbWomen).performClick();
        // The women radio button stores the women-only gender constant right away, before OK is
        // pressed.
        assertEquals(GroundhopperApplication.kOnlyWomen, app().selectedGender);
        s.findViewById(R.id.settingsokbutton).performClick();
        // OK finishes the settings screen, returning to the paused nearby screen.
        assertTrue(s.isFinishing());

        c.resume();
        waitUntil("the women's fixtures from tomorrow", () -> app().day0Loaded && rows(list).contains("Rosenborg Kvinner"));
        String shown = rows(list);
        // The first header is the picked date formatted with the device's default locale, not the
        // today label.
        assertTrue(shown, shown.startsWith(new SimpleDateFormat("EEEE d MMMM yyyy").format(tomorrow)));
        // The women-only search from tomorrow must not show today's men's fixture.
        assertFalse(shown, shown.contains("Vålerenga"));

        // a day in the past, both genders: back to today's fixtures, not tomorrow's under today's header
        c.get().findViewById(R.id.settingsbutton).performClick();
        // The same picker steps are repeated without pickDate's month check, since the picker now
        // opens on the stored date.
        c.pause();
        s = (SearchSettingsActivity) follow();
        s.findViewById(R.id.llSearchDate).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // One day back from today, which the settings turn into today again.
        now.add(Calendar.DAY_OF_YEAR, -1);
        d.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app().dateAsString(new Date()), ((TextView) s.findViewById(R.id.tvDate)).getText().toString());
        s.findViewById(R.id.rbBoth).performClick();
        s.findViewById(R.id.settingsokbutton).performClick();
        c.resume();
        // Both a fresh day0 load and today's ground show that the search went back to today's
        // date.
        waitUntil("today's fixtures again", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
    }

    @Test
    public void f3_searchPositionOnTheMap() {
        ActivityController<NearbyFixturesActivity2> c = nearby(true);
        ListView list = c.get().findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded);
        c.get().findViewById(R.id.settingsbutton).performClick();
        c.pause();
        SearchSettingsActivity s = (SearchSettingsActivity) follow();
        s.findViewById(R.id.searchposition).performClick();
        PositionMapActivity p = (PositionMapActivity) follow();
        // The map is awaited until ready before moving its camera.
        GoogleMap map = mapOf(p, R.id.themap);
        // Moving the camera sets the search position to the map centre.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(59.33, 18.06))); // Stockholm
        idle();
        assertTrue(app().searchLocationSet && app().searchLocationChanged);
        assertEquals(18.06, app().searchLocation.getLongitude(), 1e-6);
        // Only the search position moves; the device position stays at Oslo.
        assertEquals(10.7522, app().myLocation.getLongitude(), 1e-6);
        s.findViewById(R.id.settingsokbutton).performClick();

        c.resume();
        // The Oslo ground disappearing shows the list reloaded around the new search position.
        waitUntil("fixtures near Stockholm", () -> app().day0Loaded && !rows(list).contains("Vålerenga"));
        // 2 × 86400000 ms is two days ahead, the header of the third day, which loads day index 2
        // when tapped.
        click(list, rowOf(list, new SimpleDateFormat("EEEE d MMMM yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L))));
        waitUntil("the third day near Stockholm", () -> app().day2Loaded && rows(list).contains("Hammarby"));
    }

    @Test
    public void f4_fixturesOfADayOnAMap() {
        NearbyFixturesActivity2 n = nearby(true).get();
        ListView list = n.findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        // Row 0 is today's header, whose map button opens that day's fixtures on a map.
        list.getAdapter().getView(0, null, list).findViewById(R.id.mapbutton).performClick();
        // nextScreen() gives the intent the map button started, and the controller is kept for the
        // lifecycle steps at the end.
        ActivityController<FixtureMapActivity> mc = Robolectric.buildActivity(FixtureMapActivity.class, nextScreen()).setup();
        idle();
        FixtureMapActivity f = mc.get();
        assertEquals(app().getString(R.string.today), ((TextView) f.findViewById(R.id.fixtureHeaderText)).getText().toString());
        GoogleMap map = mapOf(f, R.id.fixmap);
        idle();
        // The camera starts at zoom 8 centred on the device position set in nearby().
        assertEquals(8f, map.getCameraPosition().zoom, 0.01);
        assertEquals(59.9139, map.getCameraPosition().target.latitude, 1e-6);
        Marker fixture = null;
        // Markers are titled with the fixture ID, which is how the fixture's marker is found.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals("500102")) fixture = m;
        assertNotNull(String.valueOf(map.getMarkers()), fixture);
        assertEquals(59.9089, fixture.getPosition().latitude, 1e-4);
        // The count is kept to compare after the screen comes back to the front.
        int markers = map.getMarkers().size();
        // Exactly one marker per fixture, so the ground is not drawn twice.
        assertEquals(1, markersTitled("500102", map));
        map.clickMarker(fixture);
        // Tapping the info window opens the fixture and sets the selected ground.
        map.clickInfoWindow(fixture);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FutureMatchActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("shownearby", true));
        assertEquals("Intility Arena", app().selectedGround.name);
        mc.pause().stop().restart().start().resume(); // back from the fixture
        idle();
        // The same count after restart shows the markers were not added again.
        assertEquals(markers, map.getMarkers().size());
    }

    private static int markersTitled(String title, GoogleMap map) {
        int n = 0;
        // Counts titles by exact equality, so IDs that only share a prefix are not counted.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) n++;
        return n;
    }

    /** Answers the latest dialog with its positive button. */
    private void yes() {
        // Only the latest alert dialog is answered, and idle() lets the work its click starts run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void f5_anUpcomingFixture() {
        FixturesActivity f = myFixtures(home(true));
        ListView list = f.findViewById(R.id.fixlist);
        waitUntil("my fixtures", () -> rows(list).contains("Aspmyra"));
        click(list, rowOf(list, "Lerkendal"));
        FutureMatchActivity fm = (FutureMatchActivity) follow();
        View going = fm.findViewById(R.id.llImGoing), add = fm.findViewById(R.id.llAddFix);
        // The three parts load separately, so the wait covers the plans button, the head to head
        // flag and the last form marker.
        waitUntil("plans, form and head to head", () -> going.getVisibility() == View.VISIBLE
                && app().selectedMatch.h2hLoaded && fm.findViewById(R.id.hm5).getVisibility() == View.VISIBLE);
        assertEquals("Rosenborg", ((TextView) fm.findViewById(R.id.tvHometeam)).getText().toString());
        // The head to head line shows three counts separated by dashes after the label.
        assertEquals(app().getString(R.string.headtohead) + ":  0 - 0 - 1", ((TextView) fm.findViewById(R.id.tvH2H)).getText().toString());
        assertEquals(View.VISIBLE, fm.findViewById(R.id.am5).getVisibility());

        assertEquals("1 " + app().getString(R.string.friendgoing), ((TextView) fm.findViewById(R.id.tvFriendsGoing)).getText().toString());
        fm.findViewById(R.id.llFriendsGoing).performClick();
        // The friends going row opens a list screen whose rows are read through rows().
        ListView friends = follow().findViewById(R.id.yearlist);
        assertTrue(rows(friends), rows(friends).contains("Kari"));

        fm.findViewById(R.id.llTickets).performClick();
        // The ticket row passes the link to the next screen in the "CR" extra.
        assertEquals("https://www.rbk.no/billetter", shadowOf(app()).getNextStartedActivity().getStringExtra("CR"));
        fm.findViewById(R.id.llh2h).performClick();
        // The head to head row sends 1 in the "h2h" extra; the 0 default would fail the check if
        // it were missing.
        assertEquals(1, shadowOf(app()).getNextStartedActivity().getIntExtra("h2h", 0));

        going.performClick();
        // Both removing and adding ask first; the positive button confirms.
        yes();
        waitUntil("removed from my fixtures", () -> add.getVisibility() == View.VISIBLE);
        // Removing lowers the shared count from 2 to 1, and adding restores it to 2.
        assertEquals(1, app().myfixCount);
        add.performClick();
        yes();
        waitUntil("added to my fixtures", () -> going.getVisibility() == View.VISIBLE);
        assertEquals(2, app().myfixCount);

        fm.findViewById(R.id.barbutton).performClick();
        // The share button starts the platform chooser wrapping a PNG image intent.
        Intent share = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("image/png", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertEquals(View.VISIBLE, fm.findViewById(R.id.barbutton).getVisibility()); // to share again
    }

    /** The home screen's fixture updates tab, loaded. */
    private ListView fixtureUpdates(UserDrawerActivity home) {
        // A one-element array lets the lambda store the fragment, since lambdas can only read
        // effectively final locals.
        NewFixturesFragment[] tab = new NewFixturesFragment[1];
        waitUntil("the fixture updates tab", () -> {
            for (Fragment fr : home.getSupportFragmentManager().getFragments()) {
                // Only a fragment with a view counts, since its list is read from that view.
                if (fr instanceof NewFixturesFragment && fr.getView() != null) tab[0] = (NewFixturesFragment) fr;
            }
            return tab[0] != null;
        });
        ListView updates = tab[0].getView().findViewById(R.id.fixTable);
        // Waiting for a competition name makes sure the updates have loaded before they are
        // tapped.
        waitUntil("the fixture updates", () -> rows(updates).contains("Premier League"));
        return updates;
    }

    @Test
    public void f6_fixtureUpdatesToACompetition() {
        UserDrawerActivity home = home(true);
        ListView updates = fixtureUpdates(home);
        // A paid user's tap opens the competition's fixtures, with the competition as header.
        click(updates, rowOf(updates, "Premier League"));
        FixturesActivity f = (FixturesActivity) follow();
        assertEquals("Premier League", ((TextView) f.findViewById(R.id.headerText)).getText().toString());
        ListView list = f.findViewById(R.id.fixlist);
        waitUntil("the competition's fixtures", () -> rows(list).contains("Tottenham"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("Arsenal") && shown.contains("Liverpool") && shown.contains("Emirates"));
        // Only fixtures of the tapped competition are listed.
        assertFalse(shown, shown.contains("Rosenborg"));
    }

    @Test
    public void f6_unpaidGetsThePremiumDialog() {
        UserDrawerActivity home = home(false);
        ListView updates = fixtureUpdates(home);
        click(updates, rowOf(updates, "Eliteserien"));
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg1)));
        // Every queued intent is drained and checked, so no fixtures screen started anywhere
        // behind the dialog.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains(".FixturesActivity"));
        }
    }

    @Test
    public void f7_derbyFixtures() {
        home(false);
        // The derby screen reads the badge category, so its categories must be loaded first.
        waitUntil("the badge categories", () -> app().getBadgeCategoryForType(102).isDerby);
        // as the badge collection opens a derby badge
        DerbyActivity d = launch(DerbyActivity.class, new Intent(app(), DerbyActivity.class)
                .putExtra("badgeType", 102).putExtra("hasBadge", false).putExtra("userID", "70001"));
        assertEquals("Stockholm derby", ((TextView) d.findViewById(R.id.fixheading)).getText().toString());
        assertEquals("Hammarby", ((TextView) d.findViewById(R.id.rival1name)).getText().toString());
        ListView list = d.findViewById(R.id.fixturelist);
        // The adapter is null until the derby fixtures arrive, so it is checked before rows()
        // reads it.
        waitUntil("the derby's fixtures", () -> list.getAdapter() != null && rows(list).contains("Hammarby"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("Djurgården") && shown.contains("3Arena") && shown.contains("16:00"));
        click(list, rowOf(list, "Djurgården"));
        FutureMatchActivity fm = (FutureMatchActivity) follow();
        assertEquals("500105", app().selectedMatch.fixtureID);
        // The upcoming fixture shows the derby name in capitals.
        assertEquals("STOCKHOLM DERBY", ((TextView) fm.findViewById(R.id.tvDerbytxt)).getText().toString());
        // F5 unpaid: adding the fixture to my fixtures is premium
        View add = fm.findViewById(R.id.llAddFix);
        // Waiting for the add button makes sure the fixture's plans have loaded, so the premium
        // check follows a real click.
        waitUntil("the fixture's plans", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg1)));
    }

    /** A country's map of grounds, from the country's screen (as the country list opens it). */
    private MapViewActivity countryMap(String country) {
        // The country screen reads the selected country, so it is set before launch.
        app().selectedCountry = app().countries.get(country);
        CountryGroundsActivity c = launch(CountryGroundsActivity.class,
                new Intent(app(), CountryGroundsActivity.class).putExtra("badgeLeagues", 0));
        ListView grounds = c.findViewById(R.id.groundlist);
        // Waiting for a club row makes sure the country screen has loaded before its map button is
        // pressed.
        waitUntil("the top league's clubs", () -> rows(grounds).contains("Rosenborg"));
        c.findViewById(R.id.barbutton).performClick();
        return (MapViewActivity) follow();
    }

    @Test
    public void f8_theMapsFixtureSearch() {
        home(true);
        MapViewActivity m = countryMap("1");
        GoogleMap map = mapOf(m, R.id.themap);
        // At least one ground marker means the map has its data before its search button is used.
        waitUntil("the country's grounds", () -> map.getMarkers().size() > 0);
        View button = m.findViewById(R.id.barbutton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        FixtureSearchActivity s = (FixtureSearchActivity) follow();
        ListView list = s.findViewById(R.id.yearlist);
        // The first click picks a competition from the search list; the last row then starts the
        // search.
        click(list, rowOf(list, "Eliteserien"));
        click(list, list.getAdapter().getCount() - 1);
        FixturesActivity f = (FixturesActivity) follow();
        ListView fixtures = f.findViewById(R.id.fixlist);
        waitUntil("the fixtures at the grounds in view", () -> rows(fixtures).contains("Molde"));
        String shown = rows(fixtures);
        assertTrue(shown, shown.contains("Vålerenga") && shown.contains("Aspmyra"));
        // Only fixtures at grounds in the map's view are listed, so other countries' and other
        // leagues' fixtures stay out.
        assertFalse(shown, shown.contains("Lyn") || shown.contains("England") || shown.contains("Arsenal"));
    }

    @Test
    public void f8_unpaidGetsThePremiumDialog() {
        home(false);
        MapViewActivity m = countryMap("1");
        GoogleMap map = mapOf(m, R.id.themap);
        waitUntil("the country's grounds", () -> map.getMarkers().size() > 0);
        m.findViewById(R.id.barbutton).performClick();
        // An unpaid user gets the premium dialog from the map's search button instead of the
        // search screen.
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg1)));
    }

    /** The map stand-in behind a screen's map fragment, once it is ready. */
    private GoogleMap mapOf(androidx.appcompat.app.AppCompatActivity a, int fragmentId) {
        // A one-element array lets the callback hand the map back out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers through its callback, so the map is polled for until it is set.
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

}
