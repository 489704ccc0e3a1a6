package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valdemex.ghlib.Club;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs C1-C6: clubs. */
public class ClubJobsTest extends AppTestBase {

    /** The texts of a view and everything in it, space separated. */
    static String texts(View v) {
        // Walks the tree depth first, in child order, and leaves a trailing space after each text;
        // callers trim it.
        StringBuilder sb = new StringBuilder();
        // Only a visible, non-empty TextView adds its text, so a row holding the texts "A" and "2"
        // yields "A 2 ".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        // The children of an invisible group are skipped as a whole, whatever their own
        // visibility.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * A view id missing from the screen gives a null view, so getText throws a
     * NullPointerException rather than returning an empty string.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Unlike nextScreen in the base class, this does not skip permission-request intents. Each
     * call takes one intent off the shadow application's queue, so consecutive calls see
     * consecutive starts.
     */
    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the screens started so far. */
    void forgetStarted() {
        while (nextStarted() != null) continue;
    }

    /** The drawer's profile row: its club logo opens the favourite club. */
    Activity favouriteClub() {
        // Position 1 of the drawer adapter is the profile row. getView with a null convertView
        // builds a fresh row, whose logo click starts the club screen that follow then launches.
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
        // The four flags come from separate background loads. selfRank stays 0 until the user's
        // rank arrives, so reading the views before all four hold would see unfilled texts.
        waitUntil("details, number one, form, rank", () -> c.gotDetails && c.loadedGH1 && c.last5checked && c.selfRank > 0);
        assertEquals("Rosenborg Norway", text(club, R.id.clubName) + " " + text(club, R.id.countryName));
        assertEquals("Rosenborg - Bodø/Glimt Lerkendal Stadion", text(club, R.id.tvHometeam) + " - "
                + text(club, R.id.tvAwayteam) + " " + text(club, R.id.tvGround));
        // form, newest on the right: W W D W D
        assertEquals(R.drawable.dotgreen, dot(club, R.id.hm5));
        // hm1 is the newest dot. With W W D W D, hm1 and hm3 are the two draws (grey), and hm5,
        // the oldest, is a win (green).
        assertEquals(R.drawable.dotgrey, dot(club, R.id.hm3));
        assertEquals(R.drawable.dotgrey, dot(club, R.id.hm1));
        assertEquals("Ola Nordmann 7 " + club.getString(R.string.gh1visits), text(club, R.id.gh1username) + " "
                + text(club, R.id.gh1uservisits));
        assertEquals("2 #1 #1", text(club, R.id.fancount) + " " + text(club, R.id.globalrank) + " " + text(club, R.id.nationalrank));
        assertEquals("1", text(club, R.id.fcLabel));
        // The ground row is not shown until the form dots are clicked. isShown also requires every
        // ancestor to be visible.
        club.findViewById(R.id.dotsContainer).performClick();
        assertTrue(club.findViewById(R.id.llground).isShown());
        assertEquals("Lerkendal Stadion #1 Twitter/X", text(club, R.id.groundName) + " " + text(club, R.id.mystatsLabel)
                + " " + text(club, R.id.twitterLabel));
        assertEquals("Eliteserien " + club.getString(R.string.table), text(club, R.id.tvTable));
        // Each link row starts a screen carrying its URL in the "CR" extra. Each nextStarted call
        // consumes the intent that the click just above it made.
        club.findViewById(R.id.lltwitter).performClick();
        assertEquals("https://mobile.twitter.com/RBKfotball", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llTable).performClick();
        assertEquals("https://www.eliteserien.no/tabell", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llTickets).performClick();
        assertEquals("https://www.rbk.no/billetter", nextStarted().getStringExtra("CR"));
        club.findViewById(R.id.llFanclubs).performClick();
        assertEquals(FanclubListActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The click selects the ground in the application object as well as starting the logo
        // screen, which is why selectedGround can be checked right away.
        club.findViewById(R.id.llground).performClick();
        assertEquals(GroundLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("74001", app().selectedGround.dbID);
        // The ranking is downloaded before its screen is followed. The second wait covers the
        // adapter, which fills after the screen is built.
        club.findViewById(R.id.llglobalrank).performClick();
        waitUntil("the supporters' ranking", () -> app().top100SupportedClubs.length() > 0);
        ListView ranking = follow().findViewById(R.id.statlist);
        waitUntil("ranking rows", () -> ranking.getAdapter().getCount() > 0);
        // Each row reads rank, club and supporter count, and the counts are in descending order:
        // 2, 1, 1, 1.
        assertEquals("1 Rosenborg 2|2 Malmö FF 1|3 Arsenal 1|4 Flamengo 1|", rows(ranking));
    }

    @Test
    public void c1_clubNobodySaw() {
        // Covers a club with no visits at all: there is no number one (gh1 stays null), the fan
        // stats are gone and the my-stats row is invisible.
        Activity mine = myClubs(signedIn());
        search(mine, "flu");
        ListView list = mine.findViewById(R.id.teamlist);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        tap(list, "Fluminense");
        Activity club = follow();
        Club c = app().selectedClub;
        waitUntil("details, number one, form", () -> c.gotDetails && c.loadedGH1 && c.last5checked);
        assertNull(c.gh1);
        assertEquals("", text(club, R.id.gh1username));
        assertEquals(View.GONE, club.findViewById(R.id.fanstatscontainer).getVisibility());
        assertEquals(View.INVISIBLE, club.findViewById(R.id.llmystats).getVisibility());
        assertEquals("Fluminense - Flamengo", text(club, R.id.tvHometeam) + " - " + text(club, R.id.tvAwayteam));
        // The first click starts the match check. Once matchCheckDone holds, the queue is drained
        // so that the null check below concerns only the second click, which shows the no-matches
        // dialog instead of a screen.
        club.findViewById(R.id.resultsbutton).performClick();
        waitUntil("the check for matches", () -> c.matchCheckDone);
        forgetStarted();
        club.findViewById(R.id.resultsbutton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(club.getString(R.string.nomatches), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextStarted());
    }

    static int dot(Activity a, int id) {
        // Robolectric's shadow returns the resource id the drawable was created from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** My clubs, from the drawer. */
    Activity myClubs(UserDrawerActivity home) {
        ListView d = home.findViewById(R.id.left_drawer);
        // Drawer position 5 is my clubs. The click passes a null view, with the position also used
        // as the id.
        d.performItemClick(null, 5, 5);
        return follow();
    }

    /**
     * Each row is rendered fresh and followed by "|", so rows "A" and "B 2" give "A|B 2|", and an
     * empty list gives "".
     */
    static String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(texts(l.getAdapter().getView(i, null, l)).trim()).append('|');
        return sb.toString();
    }

    /**
     * The trimmed row text must equal the given text exactly. split drops only the trailing empty
     * piece after the last "|", so each index still matches its adapter position.
     */
    void tap(ListView l, String text) {
        String[] r = rows(l).split("\\|");
        for (int i = 0; i < r.length; i++) {
            if (r[i].equals(text)) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                // Runs the main looper so the click's work is done before the caller follows the
                // started screen. If no row matches, the AssertionError below lists every row.
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(l));
    }

    /** Searches my clubs' field as a user does: touch, type, the keyboard's action. */
    void search(Activity mine, String what) {
        // Sends a single ACTION_DOWN at (1,1), sets the whole text at once and fires
        // IME_ACTION_SEARCH on the field. Only the listeners reached by touch, text change and
        // editor action run; no key events are sent.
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
        // Before any search, the list shows the user's followed club and country.
        assertEquals("Rosenborg|Norway|", rows(list));
        search(mine, "mol");
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        assertEquals("Molde|", rows(list));
        tap(list, "Molde");
        Activity club = follow();
        // The favourite toggle uploads in the background. Each poll below is a real POST of the
        // session renewal, repeated until the backend's reply includes 4002, so the list is
        // reopened only after the backend has the change.
        club.findViewById(R.id.favContainer).performClick();
        waitUntil("upload", () -> post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("4002"));
        // The list is reopened from the same home screen, and now holds three rows.
        mine = myClubs(home);
        ListView list2 = mine.findViewById(R.id.teamlist);
        assertEquals("Rosenborg|Norway|Molde|", rows(list2));
        // Without a purchase, the fixtures button opens a dialog whose message contains promsg1
        // instead of a screen; c2_paidMyClubsFixtures covers the paid case.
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
        // An empty query starts no request: the progress bar stays invisible and the list stays
        // empty even after the looper is idled.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.pbar).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void c2_paidMyClubsFixtures() {
        // The purchase is registered before sign-in so the launcher finds it during its start-up.
        // The wait then covers the status the backend reports back.
        BillingClient.setTestPurchase(app(), app().productID1);
        UserDrawerActivity home = signedIn();
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        Activity mine = myClubs(home);
        mine.findViewById(R.id.barbutton).performClick();
        Activity fix = follow();
        ListView list = fix.findViewById(R.id.fixlist);
        waitUntil("fixtures", () -> list.getAdapter().getCount() > 0);
        String shown = rows(list);
        // The fixtures list has only followed teams: the club's match and the country's match
        // appear, and an unfollowed club's does not. The rows are passed as the failure message.
        assertTrue(shown, shown.contains("Rosenborg 19:00 Bodø/Glimt") && shown.contains("Norway 20:45 England"));
        assertFalse(shown, shown.contains("Arsenal"));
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
        // Hearting a club that is not the current favourite asks first. The positive button makes
        // it the favourite, and sRankClub is compared by identity with the selected club.
        club.findViewById(R.id.heartIcon).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the favourite kept", () -> app().sRankClub == app().selectedClub);
        // The backend's session reply now names club 4006 as srank.
        assertTrue(post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("\"srank\":\"4006"));
        // A fresh launcher rebuilds the drawer, so the profile row shows the rank for the new
        // favourite.
        home = launch(UserDrawerActivity.class);
        ListView drawer = home.findViewById(R.id.left_drawer);
        View profile = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("#1", ((TextView) profile.findViewById(R.id.userRank)).getText().toString());
    }

    @Test
    public void c4_myStatsOpponentsVisits() {
        Activity stats = myClubStats();
        // The worked totals: 7 matches = 4 home + 3 away, and 5 wins + 2 draws + 0 defeats = 7.
        assertEquals("7 4 3 4 13 - 4", text(stats, R.id.matchcount) + " " + text(stats, R.id.homecount) + " "
                + text(stats, R.id.awaycount) + " " + text(stats, R.id.groundcount) + " " + text(stats, R.id.goalcount));
        assertEquals("5 2 0 3 - 0", text(stats, R.id.winscount) + " " + text(stats, R.id.drawscount) + " "
                + text(stats, R.id.defeatscount) + " " + text(stats, R.id.winscore));
        assertEquals("1 2", text(stats, R.id.countriestxt) + " " + text(stats, R.id.opponentcount));
        stats.findViewById(R.id.cOpponents).performClick();
        Activity opp = follow();
        ListView ol = opp.findViewById(R.id.statlist);
        // The opponent rows are sorted by match count, then by name; their counts 2 + 2 + 1 + 1 +
        // 1 add up to the seven matches.
        assertEquals("Brann 2|Molde 2|Lillestrøm 1|Lyn 1|Vålerenga 1|", rows(ol));
        tap(ol, "Molde 2");
        Activity one = follow();
        // The opponent tapped has 2 matches: 1 home and 1 away, with 1 win, 1 draw and 0 defeats.
        assertEquals("Molde 2 1 1 1 1 0", text(one, R.id.oppName) + " " + text(one, R.id.matchcount) + " "
                + text(one, R.id.homecount) + " " + text(one, R.id.awaycount) + " " + text(one, R.id.winscount) + " "
                + text(one, R.id.drawscount) + " " + text(one, R.id.defeatscount));
        one.findViewById(R.id.cMatches).performClick();
        Activity visits = follow();
        ListView vl = visits.findViewById(R.id.statlist);
        waitUntil("visits", () -> vl.getAdapter().getCount() > 0);
        String[] r = rows(vl).split("\\|");
        // The two visits against that opponent: the 0-0 away draw is expected first, then the 2-1
        // home win.
        assertEquals(2, r.length);
        assertTrue(r[0], r[0].endsWith("Aker Stadion Molde 0 Rosenborg 0"));
        assertTrue(r[1], r[1].endsWith("Lerkendal Stadion Rosenborg 2 Molde 1"));
    }

    @Test
    public void c4_myStatsChartOnceAfterAnOpenedScreen() {
        Activity club = favouriteClub();
        waitUntil("my rank", () -> app().selectedClub.selfRank > 0);
        club.findViewById(R.id.dotsContainer).performClick();
        club.findViewById(R.id.llmystats).performClick();
        // The screen is built through a controller rather than follow, so its lifecycle can be
        // driven by hand.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(ClubStatsActivity.class, nextScreen()).setup();
        Activity stats = c.get();
        waitUntil("my matches with the club", () -> stats.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
        ViewGroup chart = stats.findViewById(R.id.pie);
        int views = chart.getChildCount();
        // The click only queues the opponents screen, which is never launched; the controller then
        // plays a leave-and-return cycle on the stats screen.
        stats.findViewById(R.id.cOpponents).performClick();
        c.pause().stop().restart().start().resume();
        idle();
        // An equal child count shows that returning to the screen did not add a second chart.
        assertEquals("the wins, draws and defeats chart drawn once", views, chart.getChildCount());
    }

    @Test
    public void c4_opponentChartOnceAfterReturning() {
        myClubStats().findViewById(R.id.cOpponents).performClick();
        tap(follow().findViewById(R.id.statlist), "Molde 2");
        ActivityController<OpponentStatsActivity> one = Robolectric.buildActivity(OpponentStatsActivity.class, nextScreen()).setup();
        // A pause and resume stand for coming back from another screen. The chart must still have
        // exactly one child.
        one.pause().resume(); // back from another screen
        assertEquals(1, ((ViewGroup) one.get().findViewById(R.id.pie)).getChildCount());
    }

    /** My stats with my favourite club, from its page. */
    Activity myClubStats() {
        Activity club = favouriteClub();
        waitUntil("my rank", () -> app().selectedClub.selfRank > 0);
        club.findViewById(R.id.dotsContainer).performClick();
        club.findViewById(R.id.llmystats).performClick();
        Activity stats = follow();
        waitUntil("my matches with the club", () -> stats.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
        return stats;
    }

    @Test
    public void c5_clubTopSupporters() {
        Activity club = favouriteClub();
        waitUntil("number one", () -> app().selectedClub.loadedGH1);
        club.findViewById(R.id.gh1container).performClick();
        Activity top = follow();
        ListView l = top.findViewById(R.id.statlist);
        waitUntil("top supporters", () -> l.getAdapter().getCount() > 0);
        // The second supporter's visit count is matched as any single digit.
        assertTrue(rows(l), rows(l).matches("1 Ola Nordmann 7\\|2 Kari Hansen \\d\\|"));
        forgetStarted();
        // A click on the first row starts nothing. A click on the second opens the other user's
        // screen after setting selectedUserID to 70002.
        l.performItemClick(null, 0, 0);
        assertNull(nextStarted());
        l.performItemClick(null, 1, 1);
        assertEquals(OtherUserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("70002", app().selectedUserID);
    }

    @Test
    public void c6_clubSeasonStats() {
        Activity stats = myClubStats();
        stats.findViewById(R.id.pilView).performClick();
        Activity years = follow();
        ListView l = years.findViewById(R.id.yearlist);
        waitUntil("seasons", () -> l.getAdapter().getCount() > 0);
        int sum = 0;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each season screen is launched in turn, and the season list above stays the same
            // view throughout.
            String season = rows(l).split("\\|")[i];
            l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
            Activity one = follow();
            waitUntil("season", () -> one.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
            assertEquals("Rosenborg " + season, text(one, R.id.clubName));
            sum += Integer.parseInt(text(one, R.id.matchcount));
        }
        // The per-season match counts must add up to the seven matches of the my-stats screen in
        // c4.
        assertEquals("all my seven Rosenborg matches, season by season", 7, sum);
    }

    @Test
    public void c6_winterSeasonOfAnEnglishClub() {
        Activity mine = myClubs(signedIn());
        search(mine, "ars");
        ListView list = mine.findViewById(R.id.teamlist);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        tap(list, "Arsenal");
        Activity club = follow();
        waitUntil("my rank", () -> app().selectedClub.selfRank > 0);
        club.findViewById(R.id.dotsContainer).performClick();
        club.findViewById(R.id.llmystats).performClick();
        Activity stats = follow();
        waitUntil("my matches with the club", () -> stats.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
        stats.findViewById(R.id.pilView).performClick();
        ListView l = follow().findViewById(R.id.yearlist);
        waitUntil("seasons", () -> l.getAdapter().getCount() > 0);
        String season = rows(l);
        // There is exactly one season row, spanning two years, e.g. "2023/2024|".
        assertTrue(season, season.matches("\\d{4}/\\d{4}\\|"));
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        Activity one = follow();
        waitUntil("season", () -> one.findViewById(R.id.allstatsview).getVisibility() == View.VISIBLE);
        // The season screen shortens the second year, so "2023/2024|" becomes "2023/" + "24" =
        // "2023/24", with 1 match.
        assertEquals("Arsenal " + season.substring(0, 5) + season.substring(7, 9) + " 1",
                text(one, R.id.clubName) + " " + text(one, R.id.matchcount));
    }

    @Test
    public void c3_favouriteKeptOnHeartOfItOrNo() throws Exception {
        Activity club = favouriteClub();
        // Hearting the current favourite shows no dialog at all.
        club.findViewById(R.id.heartIcon).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Activity mine = myClubs(launch(UserDrawerActivity.class));
        search(mine, "mol");
        ListView list = mine.findViewById(R.id.teamlist);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        tap(list, "Molde");
        club = follow();
        club.findViewById(R.id.heartIcon).performClick();
        // Answering no keeps the favourite, and the backend still reports srank 4001.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Rosenborg", app().sRankClub.name);
        assertTrue(post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("\"srank\":\"4001"));
        // yes, with the network lost: the error is shown, and Rosenborg stays
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            club.findViewById(R.id.heartIcon).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil("the error", () -> app().getString(R.string.servererror)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        }
        assertEquals("Rosenborg", app().sRankClub.name);
    }

}
