package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valdemex.ghlib.Club;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs C1-C6: clubs. */
public class ClubJobsTest extends AppTestBase {

    /** The texts of a view and everything in it, space separated. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The drawer's profile row: its club logo opens the favourite club. */
    Activity favouriteClub() {
        UserDrawerActivity home = signedIn();
        ListView d = home.findViewById(R.id.left_drawer);
        View profile = d.getAdapter().getView(1, null, d);
        profile.findViewById(R.id.clubLogo).performClick();
        return follow();
    }

    @Test
    public void c1_clubPage() {
        Activity club = favouriteClub();
        Club c = app().selectedClub;
        waitUntil("details, number one, form, rank", () -> c.gotDetails && c.loadedGH1 && c.last5checked && c.selfRank > 0);
        assertEquals("Rosenborg Norway", text(club, R.id.clubName) + " " + text(club, R.id.countryName));
        assertEquals("Rosenborg - Bodø/Glimt Lerkendal Stadion", text(club, R.id.tvHometeam) + " - "
                + text(club, R.id.tvAwayteam) + " " + text(club, R.id.tvGround));
        // form, newest on the right: W W D W D
        assertEquals(R.drawable.dotgreen, dot(club, R.id.hm5));
        assertEquals(R.drawable.dotgrey, dot(club, R.id.hm3));
        assertEquals(R.drawable.dotgrey, dot(club, R.id.hm1));
        assertEquals("Ola Nordmann 7 " + club.getString(R.string.gh1visits), text(club, R.id.gh1username) + " "
                + text(club, R.id.gh1uservisits));
        assertEquals("2 #1 #1", text(club, R.id.fancount) + " " + text(club, R.id.globalrank) + " " + text(club, R.id.nationalrank));
        assertEquals("1", text(club, R.id.fcLabel));
        club.findViewById(R.id.dotsContainer).performClick();
        assertTrue(club.findViewById(R.id.llground).isShown());
        assertEquals("Lerkendal Stadion #1 Twitter/X", text(club, R.id.groundName) + " " + text(club, R.id.mystatsLabel)
                + " " + text(club, R.id.twitterLabel));
        assertEquals("Eliteserien " + club.getString(R.string.table), text(club, R.id.tvTable));
        club.findViewById(R.id.lltwitter).performClick();
        assertEquals("https://mobile.twitter.com/RBKfotball", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llTable).performClick();
        assertEquals("https://www.eliteserien.no/tabell", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llTickets).performClick();
        assertEquals("https://www.rbk.no/billetter", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llFanclubs).performClick();
        assertEquals(FanclubListActivity.class.getName(), nextStarted().getComponent().getClassName());
        club.findViewById(R.id.llground).performClick();
        assertEquals(GroundLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("74001", app().selectedGround.dbID);
    }

    static int dot(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** My clubs, from the drawer. */
    Activity myClubs(UserDrawerActivity home) {
        ListView d = home.findViewById(R.id.left_drawer);
        d.performItemClick(null, 5, 5);
        return follow();
    }

    static String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(texts(l.getAdapter().getView(i, null, l)).trim()).append('|');
        return sb.toString();
    }

    void tap(ListView l, String text) {
        String[] r = rows(l).split("\\|");
        for (int i = 0; i < r.length; i++) {
            if (r[i].equals(text)) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(l));
    }

    /** Searches my clubs' field as a user does: touch, type, the keyboard's action. */
    void search(Activity mine, String what) {
        EditText field = mine.findViewById(R.id.etclubsearch);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText(what);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void c2_myClubsSearchStarAndFixtures() {
        UserDrawerActivity home = signedIn();
        Activity mine = myClubs(home);
        ListView list = mine.findViewById(R.id.teamlist);
        assertEquals("Rosenborg|Norway|", rows(list));
        search(mine, "mol");
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        assertEquals("Molde|", rows(list));
        tap(list, "Molde");
        Activity club = follow();
        club.findViewById(R.id.favContainer).performClick();
        waitUntil("upload", () -> post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("4002"));
        mine = myClubs(home);
        ListView list2 = mine.findViewById(R.id.teamlist);
        assertEquals("Rosenborg|Norway|Molde|", rows(list2));
        mine.findViewById(R.id.barbutton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(mine.getString(R.string.promsg1)));
    }

    @Test
    public void c2_emptySearchSendsNothing() {
        Activity mine = myClubs(signedIn());
        ListView list = mine.findViewById(R.id.teamlist);
        search(mine, "");
        idle();
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.pbar).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void c2_paidMyClubsFixtures() {
        BillingClient.setTestPurchase(app(), app().productID1);
        UserDrawerActivity home = signedIn();
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        Activity mine = myClubs(home);
        mine.findViewById(R.id.barbutton).performClick();
        Activity fix = follow();
        ListView list = fix.findViewById(R.id.fixlist);
        waitUntil("fixtures", () -> list.getAdapter().getCount() > 0);
        System.out.println(rows(list));
        assertTrue(rows(list).contains("Bodø/Glimt"));
    }

    @Test
    public void c3_favouriteClubRankInDrawer() {
        UserDrawerActivity home = signedIn();
        Activity mine = myClubs(home);
        search(mine, "lille");
        ListView list = mine.findViewById(R.id.teamlist);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        tap(list, "Lillestrøm");
        Activity club = follow();
        waitUntil("my rank", () -> app().selectedClub.selfRank > 0);
        club.findViewById(R.id.heartIcon).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the favourite kept", () -> app().sRankClub == app().selectedClub);
        assertTrue(post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("\"srank\":\"4006"));
        home = launch(UserDrawerActivity.class);
        ListView drawer = home.findViewById(R.id.left_drawer);
        View profile = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("#1", ((TextView) profile.findViewById(R.id.userRank)).getText().toString());
    }

    @Test
    public void c4_myStatsOpponentsVisits() {
        Activity club = favouriteClub();
        waitUntil("my rank", () -> app().selectedClub.selfRank > 0);
        club.findViewById(R.id.dotsContainer).performClick();
        club.findViewById(R.id.llmystats).performClick();
        Activity stats = follow();
        waitUntil("my matches with the club", () -> stats.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
        System.out.println("STATS " + texts(stats.getWindow().getDecorView()));
        stats.findViewById(R.id.cOpponents).performClick();
        Activity opp = follow();
        ListView ol = opp.findViewById(R.id.statlist);
        System.out.println("OPP " + texts(opp.getWindow().getDecorView()) + " rows " + (ol == null ? "null" : rows(ol)));
    }

    /** A reply of the backend stand-in, as the app would get it. */
    static String post(String endpoint, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/" + endpoint).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
