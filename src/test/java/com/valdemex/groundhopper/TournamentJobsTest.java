/*
 * Robolectric tests of the tournament screens reached from drawer position 4: the confederation
 * list, a tournament's editions, an edition's matches and grounds, and adding a match visit from
 * an edition. The helpers follow the same drain, act, wait and follow pattern as StatsJobsTest.
 * Tests that add a visit first post deletematchvisit2 for visit 600003, so that the Euro 2028
 * played match starts unregistered. Offline and the slowNetwork latch decide when a save fails or
 * answers. Results are read back from app(): selectedSubTournament's matches, selectedMatch and
 * selectedGround.
 */
package com.valdemex.groundhopper;

import static com.valdemex.groundhopper.ClubJobsTest.rows;
import static com.valdemex.groundhopper.ClubJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.valdemex.ghlib.Match;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs N1-N2: tournaments. (N3, TournamentListActivity, is not reachable: nothing in the app starts it.)
 */
public class TournamentJobsTest extends AppTestBase {

    /**
     * Drains every queued started intent, so the next intent followed comes from the action that
     * comes after this call.
     */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
    }

    /**
     * Waits until the list has at least one row, so callers never read a list that is still
     * loading.
     */
    ListView list(Activity a, int id) {
        ListView l = a.findViewById(id);
        waitUntil("rows", () -> l.getAdapter().getCount() > 0);
        return l;
    }

    /** Opens the row with the text (or starting with it and a space). */
    Activity tap(ListView l, String start) {
        // The split index matches the adapter position. A row is chosen when its text equals start
        // or begins with start plus a space.
        String[] r = rows(l).split("\\|");
        for (int i = 0; i < r.length; i++) {
            if (r[i].equals(start) || r[i].startsWith(start + " ")) {
                forgetStarted();
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
                return follow();
            }
        }
        throw new AssertionError("no row " + start + " in " + rows(l));
    }

    /** A tournament's screen, from the drawer's leagues and tournaments. */
    ListView tournament(UserDrawerActivity home, String name) {
        // Drained first so that follow() takes the confederation list started by the drawer click.
        forgetStarted();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        return list(tap(list(follow(), R.id.confedlist), name), R.id.cuptable);
    }

    /** The matches of the Euro 2028, as its editions list opens them. */
    ListView euro2028(UserDrawerActivity home) {
        ListView editions = tournament(home, "UEFA European Championship");
        // The edition row has two spaces between the year and the host, and the tap below must use
        // that exact text.
        assertEquals("Qualification|2028  England|", rows(editions));
        Activity matches = tap(editions, "2028  England");
        assertEquals("UEFA Euro 2028", text(matches, R.id.headerText));
        return list(matches, R.id.yearlist);
    }

    @Test
    public void n1_editionsAndPastFinalsUnpaid() {
        UserDrawerActivity home = signedIn();
        euro2028(home);
        // unpaid: the Champions League shows its past finals row, no upcoming fixtures
        ListView cl = tournament(home, "UEFA Champions League");
        // Without a purchase, the Champions League shows only its past-finals row.
        assertEquals(cl.getContext().getString(R.string.pastfinals) + "|", rows(cl));
        Activity finals = tap(cl, cl.getContext().getString(R.string.pastfinals));
        assertTrue(finals instanceof MatchSearchActivity);
        // The past-finals row opens a match search with compstring set to the final's competition
        // name.
        assertEquals("UEFA Champions League Final", finals.getIntent().getStringExtra("compstring"));
    }

    @Test
    public void n1_paidUpcomingFixtures() {
        // The purchase is set before sign-in, and the wait makes sure subscriptionStatus is
        // "subscribed" before the tournament is opened.
        BillingClient.setTestPurchase(app(), app().productID1);
        UserDrawerActivity home = signedIn();
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        ListView cl = tournament(home, "UEFA Champions League");
        String r = rows(cl);
        // Once paid, the list ends with upcoming fixtures, each shown as ground, competition, home
        // team, kick-off time and away team.
        assertTrue(r, r.contains("|Santiago Bernabéu UEFA Champions League Real Madrid 21:00 Arsenal|")
                && r.endsWith("|Anfield UEFA Champions League Liverpool 21:00 FC Barcelona|"));
        assertTrue(tap(cl, "Santiago Bernabéu") instanceof FutureMatchActivity);
        // Tapping the fixture selects its match and ground 74031.
        assertEquals("Real Madrid Arsenal 74031", app().selectedMatch.homeTeam.name + " "
                + app().selectedMatch.awayTeam.name + " " + app().selectedGround.dbID);
        // the Euro's qualification row opens the qualification's fixtures
        ListView q = list(tap(tournament(home, "UEFA European Championship"), "Qualification"), R.id.fixlist);
        // The qualification fixtures load after the screen opens, so the test waits for a known
        // ground before checking the teams.
        waitUntil("the qualification fixtures", () -> rows(q).contains("Ibrox"));
        assertTrue(rows(q), rows(q).contains("Sweden 20:45 Scotland") && rows(q).contains("Spain 20:45 Sweden"));
    }

    @Test
    public void n2_editionMatchesAndGrounds() {
        ListView matches = euro2028(signedIn());
        // the match I saw is marked registered (green, no "+")
        waitUntil("my visits checked", () -> app().selectedSubTournament.matches.get(0).searchMatchAlreadyRegistered);
        // The replaceAll turns each long date (a word ending in "day", a number, a word and four
        // digits) into DAY, so the expected text does not depend on the calendar.
        assertEquals("Grounds|Group stage|Ullevaal Stadion DAY Norway 3 - 1 Sweden|Ullevaal Stadion DAY Norway 20:45 England|",
                rows(matches).replaceAll("\\w+day \\d+ \\w+ \\d{4}", "DAY"));
        // Row 2 is the played match the user has already seen, so it must show no plus button.
        assertEquals(View.GONE, matches.getAdapter().getView(2, null, matches).findViewById(R.id.plusbutton).getVisibility());
        // Row 3 is the upcoming fixture, and it opens FutureMatchActivity.
        assertTrue(tap(matches, rows(matches).split("\\|")[3]) instanceof FutureMatchActivity);
        ListView grounds = list(tap(matches, "Grounds"), R.id.tournamentgroundlist);
        assertEquals("Ullevaal Stadion Oslo 1|", rows(grounds));
        assertTrue(tap(grounds, "Ullevaal Stadion") instanceof GroundLogoActivity);
        assertEquals("74006", app().selectedGround.dbID);
    }

    /** The edition's matches are slow to come, and the user leaves the app and comes back meanwhile: each shows once. */
    @Test
    public void n2_editionResumedWhileItsMatchesLoad() {
        ListView editions = tournament(signedIn(), "UEFA European Championship");
        CountDownLatch slow = slowNetwork();
        forgetStarted();
        editions.performItemClick(editions.getAdapter().getView(1, null, editions), 1, 1);
        // Builds the matches activity from the queued intent and then runs it through pause, stop,
        // restart and resume while answers are held. The assertion below checks that each row
        // still appears only once.
        ActivityController<TournamentMatchActivity> c = Robolectric.buildActivity(TournamentMatchActivity.class, nextScreen()).setup();
        c.pause().stop().restart().start().resume();
        slow.countDown();
        ListView matches = list(c.get(), R.id.yearlist);
        waitUntil("my visits checked", () -> app().selectedSubTournament.matches.get(0).searchMatchAlreadyRegistered);
        assertEquals("Grounds|Group stage|Ullevaal Stadion DAY Norway 3 - 1 Sweden|Ullevaal Stadion DAY Norway 20:45 England|",
                rows(matches).replaceAll("\\w+day \\d+ \\w+ \\d{4}", "DAY"));
    }

    @Test
    public void n2_groundsScreenRestoredAfterTheAppWasGone() {
        // Android brings the screen back in a new process: the app starts over from its launcher
        TournamentActivity grounds = launch(TournamentActivity.class);
        assertTrue(grounds.isFinishing());
        assertEquals(UserDrawerActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void n2_addMyVisitFromTheEdition() {
        // Removes visit 600003, so that row 2 offers the plus button.
        post("deletematchvisit2", "gUserDBID=70001&gSID=sid70001&matchVisitID=600003");
        ListView matches = euro2028(signedIn());
        View row = matches.getAdapter().getView(2, null, matches);
        row.findViewById(R.id.plusbutton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The plus button asks for confirmation, and the positive button sends the save.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Match m = app().selectedSubTournament.matches.get(0);
        waitUntil("the visit stored", () -> m.searchMatchAlreadyRegistered);
        // After the save, checktournvisits answers with match 500003, and the match's ground is
        // counted as visited once.
        assertEquals("500003", post("checktournvisits", "gUserDBID=70001&gSID=sid70001&mids=500003"));
        assertEquals(1, m.ground.visited);
    }

    /** Taps "+" on the edition's played match and confirms. */
    static void addVisit(ListView matches) {
        // Position 2 is the edition's played match; the latest dialog is the confirmation that
        // tapping plus opens.
        matches.getAdapter().getView(2, null, matches).findViewById(R.id.plusbutton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void n2_addMyVisitAgainAfterALostNetwork() throws Exception {
        post("deletematchvisit2", "gUserDBID=70001&gSID=sid70001&matchVisitID=600003");
        UserDrawerActivity home = signedIn();
        ListView first = euro2028(home);
        Match m = app().selectedSubTournament.matches.get(0);
        // the screen is left before the failed save answers
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            // The save is sent offline and its screen is finished before the failure comes back.
            // Waiting for beingRegistered to clear shows that the failure was handled after the
            // screen had gone.
            addVisit(first);
            ((Activity) first.getContext()).finish();
            waitUntil("the failed save", () -> !m.beingRegistered);
        }
        ListView matches = euro2028(home);
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            addVisit(matches);
            // On a reopened screen, a second offline save must show the couldnotstorematch dialog
            // and hide the progress bar.
            waitUntil("the error", () -> matches.getContext().getString(R.string.couldnotstorematch)
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            assertEquals(View.INVISIBLE, ((Activity) matches.getContext()).findViewById(R.id.pbar).getVisibility());
        }
        // back online, the same match is saved
        addVisit(matches);
        waitUntil("the visit stored", () -> m.searchMatchAlreadyRegistered);
        assertEquals("500003", post("checktournvisits", "gUserDBID=70001&gSID=sid70001&mids=500003"));
    }

    @Test
    public void n2_visitSavedWhileTheFixtureIsOpened() throws Exception {
        post("deletematchvisit2", "gUserDBID=70001&gSID=sid70001&matchVisitID=600003");
        ListView matches = euro2028(signedIn());
        Match played = app().selectedSubTournament.matches.get(0);
        Match fixture = app().selectedSubTournament.matches.get(1);
        // a slow network: the fixture below is opened before the save answers
        CountDownLatch slow = slowNetwork();
        addVisit(matches);
        // Waiting for beingRegistered ensures the save was sent before the selection moves to the
        // fixture.
        waitUntil("the save sent", () -> played.beingRegistered);
        forgetStarted();
        matches.performItemClick(matches.getAdapter().getView(3, null, matches), 3, 3);
        slow.countDown();
        assertEquals(FutureMatchActivity.class.getName(), nextScreen().getComponent().getClassName());
        waitUntil("the save's answer", () -> played.searchMatchAlreadyRegistered || fixture.searchMatchAlreadyRegistered);
        // The save's answer must mark the played match and not the fixture, even though the
        // fixture was opened in the meantime.
        assertTrue(played.searchMatchAlreadyRegistered);
        assertFalse(fixture.searchMatchAlreadyRegistered);
    }
}
