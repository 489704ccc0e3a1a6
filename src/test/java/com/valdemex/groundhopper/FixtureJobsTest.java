package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Jobs F1-F8 of JOBS.md: fixtures. */
public class FixtureJobsTest extends AppTestBase {

    /**
     * The app as the launcher leaves it for the seeded user 70001 (paid: with a purchase put in
     * place through the billing stand-in and told to the backend).
     */
    private void start(boolean paid) {
        if (paid) BillingClient.setTestPurchase(app(), app().productID1);
        storeSession("70001", "sid70001");
        app().doInit();
        app().doMoreInit(false);
        app().userLoggedIn = true;
        app().myfixCount = 2;
        app().subscriptionStatus = paid ? "subscribed" : "expired";
    }

    /** The texts of every row of a list, one line a row. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) sb.append(texts(a.getView(i, null, list))).append('\n');
        return sb.toString();
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static int rowOf(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (texts(a.getView(i, null, list)).contains(text)) return i;
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    private static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private String premiumDialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The fixtures screen as the "my fixtures" tab opens it. */
    private FixturesActivity myFixtures() {
        app().searchList = "";
        Calendar now = Calendar.getInstance();
        app().fromFixDate = now.getTime();
        now.add(Calendar.DAY_OF_YEAR, 180);
        app().toFixDate = now.getTime();
        return launch(FixturesActivity.class,
                new Intent(app(), FixturesActivity.class).putExtra("myfixsearch", 1));
    }

    @Test
    public void f1_myFixturesByDate() {
        start(true);
        FixturesActivity f = myFixtures();
        ListView list = f.findViewById(R.id.fixlist);
        waitUntil("my fixtures", () -> list.getAdapter().getCount() == 4);
        String shown = rows(list);
        assertTrue(shown, shown.startsWith(app().getString(R.string.today)));
        assertTrue(shown, shown.contains("Rosenborg") && shown.contains("Bodø/Glimt") && shown.contains("Lerkendal"));
        assertEquals(app().getString(R.string.myfixtures), ((TextView) f.findViewById(R.id.headerText)).getText().toString());
        click(list, 1);
        assertEquals(FutureMatchActivity.class.getName(), shadowNext());
        assertEquals("500101", app().selectedMatch.fixtureID);
    }

    @Test
    public void f1_premiumAndEmptyMyFixtures() {
        start(false);
        FixturesActivity f = myFixtures();
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg1)));
        assertEquals(0, ((ListView) f.findViewById(R.id.fixlist)).getAdapter().getCount());

        start(true);
        app().myfixCount = 0;
        f = myFixtures();
        assertEquals(View.VISIBLE, f.findViewById(R.id.llfixsearch).getVisibility());
    }

    /** Puts the device at a position, as its location service reports it, and lets the app ask for it. */
    private void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        app().requestLocation();
        idle();
    }

    /** The nearby screen as the home screen's nearby tab opens it. */
    private ActivityController<NearbyFixturesActivity2> nearby() {
        app().searchLocation = app().myLocation;
        app().searchDate = new Date();
        app().searchDateChanged = false;
        app().searchLocationSet = false;
        app().searchLocationChanged = false;
        app().day0Loaded = false;
        ActivityController<NearbyFixturesActivity2> c = Robolectric.buildActivity(NearbyFixturesActivity2.class).setup();
        idle();
        return c;
    }

    @Test
    public void f2_fixturesNearMe() {
        start(true);
        at(59.9139, 10.7522); // Oslo
        NearbyFixturesActivity2 n = nearby().get();
        ListView list = n.findViewById(R.id.fixlist);
        waitUntil("today's fixtures near Oslo", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("Intility Arena (2 km)") && shown.contains("18:00"));
        assertFalse(shown, shown.contains("Lerkendal")); // Trondheim is outside 50 km
        click(list, rowOf(list, app().getString(R.string.tomorrow)));
        waitUntil("tomorrow's fixtures", () -> app().day1Loaded && rows(list).contains("Lyn"));

        n.findViewById(R.id.radio_300).performClick();
        waitUntil("the wider radius", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        assertEquals(2, app().selectedRadius);
        assertFalse(app().day1Loaded);

        click(list, rowOf(list, "Vålerenga"));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FutureMatchActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("shownearby", true));
        assertEquals("500102", app().selectedMatch.fixtureID);
    }

    @Test
    public void f2_unpaidGetsNoFixturesButThePremiumDialog() {
        start(false);
        at(59.9139, 10.7522);
        NearbyFixturesActivity2 n = nearby().get();
        idle();
        assertFalse(app().day0Loaded);
        n.findViewById(R.id.radio_150).performClick();
        assertTrue(premiumDialogText().contains(app().getString(R.string.promsg3)));
        assertEquals(-1, app().selectedRadius);
    }

    /** Picks a day in the settings' date picker, as a user would, days from today. */
    private void pickDate(SearchSettingsActivity s, int days) {
        s.findViewById(R.id.llSearchDate).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        assertEquals(c.get(Calendar.MONTH), d.getDatePicker().getMonth());
        c.add(Calendar.DAY_OF_YEAR, days);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void f3_searchSettingsDateAndGender() {
        start(true);
        at(59.9139, 10.7522);
        ActivityController<NearbyFixturesActivity2> c = nearby();
        ListView list = c.get().findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        c.get().findViewById(R.id.settingsbutton).performClick();
        c.pause();
        SearchSettingsActivity s = (SearchSettingsActivity) follow();
        TextView date = s.findViewById(R.id.tvDate);

        pickDate(s, -1); // a day in the past: back to today
        assertEquals(app().dateAsString(new Date()), date.getText().toString());
        assertFalse(app().searchDateChanged);

        pickDate(s, 1);
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        assertEquals(app().dateAsString(tomorrow), date.getText().toString());
        assertTrue(app().searchDateChanged);
        s.findViewById(R.id.rbWomen).performClick();
        assertEquals(GroundhopperApplication.kOnlyWomen, app().selectedGender);
        s.findViewById(R.id.settingsokbutton).performClick();
        assertTrue(s.isFinishing());

        c.resume();
        waitUntil("the women's fixtures from tomorrow", () -> app().day0Loaded && rows(list).contains("Rosenborg Kvinner"));
        String shown = rows(list);
        assertTrue(shown, shown.startsWith(new SimpleDateFormat("EEEE d MMMM yyyy").format(tomorrow)));
        assertFalse(shown, shown.contains("Vålerenga"));
    }

    @Test
    public void f3_searchPositionOnTheMap() {
        start(true);
        at(59.9139, 10.7522);
        ActivityController<NearbyFixturesActivity2> c = nearby();
        ListView list = c.get().findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded);
        c.get().findViewById(R.id.settingsbutton).performClick();
        c.pause();
        SearchSettingsActivity s = (SearchSettingsActivity) follow();
        s.findViewById(R.id.searchposition).performClick();
        PositionMapActivity p = (PositionMapActivity) follow();
        GoogleMap map = mapOf(p, R.id.themap);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(59.33, 18.06))); // Stockholm
        idle();
        assertTrue(app().searchLocationSet && app().searchLocationChanged);
        assertEquals(18.06, app().searchLocation.getLongitude(), 1e-6);
        assertEquals(10.7522, app().myLocation.getLongitude(), 1e-6);
        s.findViewById(R.id.settingsokbutton).performClick();

        c.resume();
        waitUntil("fixtures near Stockholm", () -> app().day0Loaded && !rows(list).contains("Vålerenga"));
        click(list, rowOf(list, new SimpleDateFormat("EEEE d MMMM yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L))));
        waitUntil("the third day near Stockholm", () -> app().day2Loaded && rows(list).contains("Hammarby"));
    }

    @Test
    public void f4_fixturesOfADayOnAMap() {
        start(true);
        at(59.9139, 10.7522);
        NearbyFixturesActivity2 n = nearby().get();
        ListView list = n.findViewById(R.id.fixlist);
        waitUntil("today's fixtures", () -> app().day0Loaded && rows(list).contains("Vålerenga"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.mapbutton).performClick();
        FixtureMapActivity f = (FixtureMapActivity) follow();
        assertEquals(app().getString(R.string.today), ((TextView) f.findViewById(R.id.fixtureHeaderText)).getText().toString());
        GoogleMap map = mapOf(f, R.id.fixmap);
        idle();
        assertEquals(8f, map.getCameraPosition().zoom, 0.01);
        assertEquals(59.9139, map.getCameraPosition().target.latitude, 1e-6);
        Marker fixture = null;
        for (Marker m : map.getMarkers()) if (m.getTitle().equals("500102")) fixture = m;
        assertNotNull(String.valueOf(map.getMarkers()), fixture);
        assertEquals(59.9089, fixture.getPosition().latitude, 1e-4);
        map.clickMarker(fixture);
        map.clickInfoWindow(fixture);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FutureMatchActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("shownearby", true));
        assertEquals("Intility Arena", app().selectedGround.name);
    }

    /** Answers the latest dialog with its positive button. */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void f5_anUpcomingFixture() {
        start(true);
        FixturesActivity f = myFixtures();
        ListView list = f.findViewById(R.id.fixlist);
        waitUntil("my fixtures", () -> list.getAdapter().getCount() == 4);
        click(list, 1);
        FutureMatchActivity fm = (FutureMatchActivity) follow();
        View going = fm.findViewById(R.id.llImGoing), add = fm.findViewById(R.id.llAddFix);
        waitUntil("plans, form and head to head", () -> going.getVisibility() == View.VISIBLE
                && app().selectedMatch.h2hLoaded && fm.findViewById(R.id.hm5).getVisibility() == View.VISIBLE);
        assertEquals("Rosenborg", ((TextView) fm.findViewById(R.id.tvHometeam)).getText().toString());
        assertEquals(app().getString(R.string.headtohead) + ":  0 - 0 - 1", ((TextView) fm.findViewById(R.id.tvH2H)).getText().toString());
        assertEquals(View.VISIBLE, fm.findViewById(R.id.am5).getVisibility());

        fm.findViewById(R.id.llTickets).performClick();
        assertEquals("https://www.rbk.no/billetter", shadowOf(app()).getNextStartedActivity().getStringExtra("CR"));
        fm.findViewById(R.id.llh2h).performClick();
        assertEquals(1, shadowOf(app()).getNextStartedActivity().getIntExtra("h2h", 0));

        going.performClick();
        yes();
        waitUntil("removed from my fixtures", () -> add.getVisibility() == View.VISIBLE);
        assertEquals(1, app().myfixCount);
        add.performClick();
        yes();
        waitUntil("added to my fixtures", () -> going.getVisibility() == View.VISIBLE);
        assertEquals(2, app().myfixCount);

        fm.findViewById(R.id.barbutton).performClick();
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("image/png", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    /** The map stand-in behind a screen's map fragment, once it is ready. */
    private GoogleMap mapOf(androidx.appcompat.app.AppCompatActivity a, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    private String shadowNext() {
        Intent i = org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }
}
