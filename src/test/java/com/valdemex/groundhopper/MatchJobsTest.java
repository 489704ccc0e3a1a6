/*
 * Robolectric tests that drive the app's match-visit screens the way a user would, then check both
 * the screens and the shared state held on GroundhopperApplication, such as ground and league
 * visit counts, per-club visit counts, the selected match and the downloaded years. Each test
 * signs in the seeded user, loads league data where a ground or club is needed, and moves through
 * activities by clicking views and answering dialogs. Helpers find list rows by the text they
 * show, open a visit from the by-year match list, and fill in the visit form by row position.
 * Several tests hold a latch so that a second user action happens before the first request
 * answers, then release it and check that the answer lands on the right match or year.
 */
package com.valdemex.groundhopper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs M1-M10: adding, checking in at, viewing, editing and exporting match visits. */
public class MatchJobsTest extends AppTestBase {

    /** The app as the launcher leaves it for the seeded user 70001. */
    private GroundhopperApplication start() {
        // The home screen returned by signedIn is kept so that its own for-result queue can be
        // drained below.
        UserDrawerActivity home = signedIn();
        // the launcher's own requests (permissions) are not part of the jobs
        while (shadowOf(app()).getNextStartedActivity() != null || shadowOf(home).getNextStartedActivityForResult() != null) {
            idle();
        }
        // Tests read all later state from this one application instance, across every screen they
        // open.
        return app();
    }

    /** A league's clubs and grounds, as CountryGroundsActivity loads them. */
    private void league(String country, String league) throws Exception {
        // The file name is built from both ids, so league("1", "101") reads lg_1_101.data.
        URL u = new URL("https://data.stadiumapp.example/lg_" + country + "_" + league + ".data");
        // The whole response is read and decoded as UTF-8 before parsing, and the test fails here
        // if the parser returns false.
        assertTrue(app().parseBucketLeague(league, new String(u.openStream().readAllBytes(), UTF_8)));
    }

    /** Answers the dialog on top with its positive button. */
    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's listener and any work it posts run before the
        // next step looks at the screens.
        idle();
    }

    /** Answers the dialog on top with its negative button. */
    private void no() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling here has the same purpose as in yes(): the negative button's follow-up work runs
        // before the caller continues.
        idle();
    }

    @Test
    public void m1_addVisitFromServerList() throws Exception {
        GroundhopperApplication app = start();
        league("1", "101");
        Ground g = app.grounds.get("74003");
        // Taken before the visit, so that the check below can expect exactly one more.
        int leagueGrounds = app.leagues.get("101").groundsVisited;
        // Here a dialog is expected (the ground has matches to choose from), and the positive
        // answer leads to the year picker.
        addMatchAt(g);
        yes();
        YearPickerActivity years = (YearPickerActivity) follow();
        ListView yl = years.findViewById(R.id.yearlist);
        assertEquals(1, yl.getCount());
        yl.performItemClick(yl.getAdapter().getView(0, null, yl), 0, 0);
        MatchSearchActivity search = (MatchSearchActivity) follow();
        ListView ml = search.findViewById(R.id.matchlist);
        // The match list fills asynchronously, so the test polls the adapter instead of asserting
        // at once.
        waitUntil("the matches", () -> ml.getCount() == 1);
        View row = ml.getAdapter().getView(0, null, ml);
        row.findViewById(R.id.plusbutton).performClick();
        yes();
        // The save answers asynchronously, and the ground's visited count changing from 0 to 1
        // marks its arrival.
        waitUntil("the stored visit", () -> g.visited == 1);
        // A fresh row view is built from the adapter, because the row built before the save would
        // still show the old plus button.
        View green = ml.getAdapter().getView(0, null, ml);
        assertEquals(View.GONE, green.findViewById(R.id.plusbutton).getVisibility());
        assertEquals(leagueGrounds + 1, app.leagues.get("101").groundsVisited);
        assertEquals(1, (int) app.myClubVisits.get("4003"));
        // This is an absolute count: the seeded grounds plus the one this visit adds.
        assertEquals(8, app.groundCount);
        assertTrue(app.myGrounds.contains(g));
    }

    @Test
    public void m1_visitSavedWhileAnotherMatchIsAsked() throws Exception {
        GroundhopperApplication app = start();
        Intent cl = new Intent(app, MatchSearchActivity.class).putExtra("compsearch", 1)
                .putExtra("compstring", "UEFA Champions League").putExtra("header", "UEFA Champions League");
        ListView ml = launch(MatchSearchActivity.class, cl).findViewById(R.id.matchlist);
        // The competition search is expected to give exactly three matches, so rows 0 and 1 below
        // both exist.
        waitUntil("the matches", () -> ml.getCount() == 3);
        // a slow network: the next match is asked about before the save answers, and declined
        CountDownLatch slow = slowNetwork();
        ml.getAdapter().getView(0, null, ml).findViewById(R.id.plusbutton).performClick();
        yes();
        ml.getAdapter().getView(1, null, ml).findViewById(R.id.plusbutton).performClick();
        no();
        slow.countDown();
        // The wait ends on the first row whose plus button hides, whichever row that is. The
        // asserts then require it to be row 0, so an answer applied to the row asked about last
        // would fail here.
        waitUntil("the save's answer", () -> plus(ml, 0) == View.GONE || plus(ml, 1) == View.GONE);
        assertEquals(View.GONE, plus(ml, 0));
        assertEquals(View.VISIBLE, plus(ml, 1));
    }

    /**
     * Builds a new row view on each call, so the visibility returned reflects the adapter's
     * current state and not a cached view.
     */
    private static int plus(ListView l, int row) {
        return l.getAdapter().getView(row, null, l).findViewById(R.id.plusbutton).getVisibility();
    }

    @Test
    public void m2_addVisitByHand() throws Exception {
        GroundhopperApplication app = start();
        league("1", "101");
        Ground g = app.grounds.get("74003");
        MatchActivity form = manualEntry(g);
        // Saving with only the prefilled home team is refused with a dialog asking for both teams,
        // and nothing is stored.
        save(form);
        assertEquals(app.getString(R.string.bothteams), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Row 5 of the form is the away team.
        pickTeam(form, 5, "Molde");
        // Row 6 of the form opens the result picker.
        tapRow(form, 6);
        ResultPickerActivity result = (ResultPickerActivity) follow();
        ((Spinner) result.findViewById(R.id.homeSpinner)).setSelection(2);
        ((Spinner) result.findViewById(R.id.awaySpinner)).setSelection(1);
        // Idling lets the spinner selections reach their listeners before the bar button reads
        // them. Home selection 2 is what gives the homeScore of 2 asserted below.
        idle();
        result.findViewById(R.id.barbutton).performClick();
        // Row 8 of the form opens the notes screen.
        tapRow(form, 8);
        NotesActivity notes = (NotesActivity) follow();
        ((EditText) notes.findViewById(R.id.utfinfo)).setText("Cold evening");
        notes.findViewById(R.id.barbutton).performClick();
        Match m = app.selectedMatch;
        // The home team was never picked: the form prefilled it from the selected ground.
        assertEquals("Bodø/Glimt", m.homeTeam.name);
        save(form);
        // The form finishing is the sign that the save succeeded.
        waitUntil("the stored visit", form::isFinishing);
        // A non-empty visit id shows that the server stored the visit and returned its id.
        assertTrue(m.matchVisitDBID.length() > 0);
        assertEquals(2, m.homeScore);
        assertEquals(1, g.visited);
        assertEquals(3, (int) app.myClubVisits.get("4002"));
        // my notes come back with the visit: my own match shows them under its teams
        TextView shown = openMyVisit(0, "Bodø/Glimt", "Molde").findViewById(R.id.tvComp);
        // Both conditions are needed: the details must have arrived, and the header line must show
        // the notes in place of the competition.
        waitUntil("my notes", () -> app.selectedMatch.gotMatchDetails && shown.getText().toString().equals("Cold evening"));

        // A second form for the same ground with the same away team tests the duplicate check.
        MatchActivity again = manualEntry(g);
        pickTeam(again, 5, "Molde");
        save(again);
        // The duplicate is refused with the already-registered dialog, and the visited count below
        // stays at 1.
        assertEquals(app.getString(R.string.alreadyregistered), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, g.visited);
    }

    @Test
    public void m2_groundWithoutMatchesAndNationalTeam() throws Exception {
        GroundhopperApplication app = start();
        league("1001", "111");
        // no match has been played at 3Arena (Hammarby's and Djurgården's): add-match goes straight to the form
        Ground g = app.grounds.get("74013");
        int grounds = app.groundCount, leagueGrounds = app.leagues.get("111").groundsVisited;
        // No dialog comes up for this ground, so addMatchAt returns the form itself rather than
        // null.
        MatchActivity form = (MatchActivity) addMatchAt(g);
        // The form's home team is the ground's first listed club.
        assertEquals(g.clubs.get(0), app.selectedMatch.homeTeam);
        pickTeam(form, 5, "Norway");
        save(form);
        waitUntil("the stored visit", form::isFinishing);
        assertEquals(grounds + 1, app.groundCount);
        assertEquals(leagueGrounds + 1, app.leagues.get("111").groundsVisited);
        // Reads the stored visit back from the server by its new id, to check which away team it
        // recorded.
        String stored = post("getmatchdetails", "gUserDBID", "70001", "gSID", "sid70001", "mvid", app.selectedMatch.matchVisitDBID);
        assertEquals("n1", new JSONObject(stored).getString("a"));
    }

    @Test
    public void m3_checkInAtMatch() throws Exception {
        // Kari is already at today's match at Lerkendal; I arrive there
        String sid = new JSONObject(post("loginuserext", "gUserDBID", "kari", "gUserPasswordHash",
                app().sha1("kari123"))).getString("sid");
        // Registers the other user at today's fixture first, so that this check-in has someone
        // else already present.
        post("addmatchvisit", "gUserDBID", "70002", "gSID", sid, "groundID", "74001", "homeTeamID", "4001",
                "awayTeamID", "4003", "matchDate", app().dateAsDBString(new Date()), "fixtureID", "500101");
        // The location permission must be granted before sign-in, or the launcher cannot read the
        // position set next.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        at(63.4127, 10.4046);
        // Sign-in comes after the position is set, so that the launcher's nearby search uses it
        // and offers the check-in.
        signedIn();
        // The expected dialog title is the check-in string followed by a question mark.
        String checkIn = app().getString(R.string.checkin) + "?";
        waitUntil("the check-in dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && checkIn.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        yes();
        waitUntil("the match screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        AtMatchActivity at = (AtMatchActivity) follow();
        // A second screen is queued after the at-match screen: a badge screen whose type must be
        // one the app lists in badgeList.
        Intent badge = shadowOf(app()).getNextStartedActivity();
        assertEquals(BadgeActivity.class.getName(), badge.getComponent().getClassName());
        assertTrue(app().badgeList.contains(badge.getIntExtra("badgetype", -1)));
        assertEquals("Rosenborg", ((TextView) at.findViewById(R.id.tvHometeam)).getText().toString());
        assertEquals("Bodø/Glimt", ((TextView) at.findViewById(R.id.tvAwayteam)).getText().toString());
        TextView h2h = at.findViewById(R.id.tvH2H), whoElse = at.findViewById(R.id.tvWhoelse);
        // The head-to-head line and the who-else line both fill asynchronously, so the test waits
        // for both in one condition.
        waitUntil("head to head and who else", () -> h2h.getText().toString().equals("0 - 0 - 1")
                && whoElse.getText().toString().equals(app().getString(R.string.otherpresent1)));
        Match m = app().selectedCheckinMatch;
        assertTrue(m.matchVisitDBID.length() > 0);
        // A non-empty last-five list shows that the home team's recent form was also loaded.
        assertTrue(m.homeTeam.last5.size() > 0);
        at.findViewById(R.id.llWhoelse).performClick();
        waitUntil("the users here", () -> shadowOf(app()).peekNextStartedActivity() != null);
        UserListActivity users = (UserListActivity) follow();
        ListView l = users.findViewById(R.id.yearlist);
        // Only the one user who checked in earlier is listed.
        assertEquals(1, l.getCount());
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("Kari Hansen", ((TextView) row.findViewById(R.id.tctext)).getText().toString());
        // the head to head behind "0 - 0 - 1" (job M9)
        at.findViewById(R.id.llh2h).performClick();
        ListView h2hList = follow().findViewById(R.id.matchlist);
        // Row 0 is the earlier meeting with home and away reversed, and the list holds only that
        // one match.
        assertEquals(0, row(h2hList, R.id.hometeamlabel, "Bodø/Glimt-Rosenborg"));
        assertEquals(1, h2hList.getCount());
    }

    /** Two matches near me, one checked in on a slow network while the other is asked about and declined. */
    @Test
    public void m3_checkInWhileAnotherMatchIsAsked() {
        checkInWhileAnotherMatchIsAsked(false);
    }

    /** The same in the wide-radius nearby screen. */
    @Test
    public void m3_checkInWhileAnotherMatchIsAskedWideRadius() {
        checkInWhileAnotherMatchIsAsked(true);
    }

    private void checkInWhileAnotherMatchIsAsked(boolean wideRadius) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // This position is close enough for the nearby search to find the ground's match, but too
        // far for the launcher to prompt.
        at(63.42, 10.4046); // 800 m from Lerkendal: near it, too far for the launcher's own prompt
        UserDrawerActivity home = signedIn();
        // Set after sign-in, so it decides which nearby screen the tab opens, not the launcher's
        // own search.
        app().globalRadius = wideRadius;
        // Waits until the launcher's search has finished and found exactly the one match, before a
        // second is added.
        waitUntil("the launcher's nearby search", () -> app().locationSearchOK && app().nearMatches.size() == 1);
        // a second match near me today, as the nearby search gives it
        app().addNearMatch(app().parseFixtureStringExt(post("getnearbyondate", "gUserDBID", "70001", "gSID", "sid70001",
                "latlng", "59.9089,10.7906", "date", "")));
        home.findViewById(R.id.nearbytab).performClick();
        ListView l = follow().findViewById(R.id.fixlist);
        Match first = app().nearbyFixSearchResults.get(0), second = app().nearbyFixSearchResults.get(1);
        CountDownLatch slow = slowNetwork();
        click(l, 1); // below the "add match" header
        yes();
        // Position 2 is the second match, asked about and declined while the first check-in is
        // still held.
        click(l, 2);
        no();
        slow.countDown();
        // Ends on the first flag that is set, whichever match it belongs to. The asserts then pin
        // it to the first match, and the selected check-in match must be that first one even
        // though the second was asked about later.
        waitUntil("the check-in's answer", () -> first.searchMatchAlreadyRegistered || second.searchMatchAlreadyRegistered);
        assertTrue(first.searchMatchAlreadyRegistered);
        assertFalse(second.searchMatchAlreadyRegistered);
        assertEquals(first, app().selectedCheckinMatch);
    }

    @Test
    public void m3_noCheckInPromptWithoutPosition() {
        // the server last had me at Lerkendal, where a match is played today; the phone has no position now
        post("getnearbyondate", "gUserDBID", "70001", "gSID", "sid70001", "latlng", "63.4127,10.4046", "date", "");
        signedIn();
        waitUntil("the nearby search done", () -> app().locationSearchOK);
        // The server-side search still finds the match, which shows that the missing prompt comes
        // from the missing phone position and not from an empty result.
        assertEquals(1, app().nearMatches.size());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void m4_viewPastVisit() {
        start();
        // visit 600001: Rosenborg - Molde 2-1, 400 days ago, with a badge; Kari was there too
        HistMatchActivity hist = openMyVisit(400, "Rosenborg", "Molde");
        assertEquals("2 - 1", ((TextView) hist.findViewById(R.id.tvScore)).getText().toString());
        TextView friends = hist.findViewById(R.id.tvfriends), others = hist.findViewById(R.id.tvothers);
        waitUntil("friends and others there", () -> friends.getText().toString().equals("Kari Hansen was there")
                && others.getText().toString().equals(app().getString(R.string.otherattendance1)));
        // The visit's table on this screen holds a single row.
        assertEquals(1, ((ListView) hist.findViewById(R.id.matchTable)).getCount());
        hist.findViewById(R.id.llothers).performClick();
        waitUntil("who else was there", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ListView l = follow().findViewById(R.id.yearlist);
        assertEquals("Kari Hansen", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.tctext)).getText().toString());
        // the details screen: teams, info and attendance, then who else was there, Kari and the badge
        hist.findViewById(R.id.llmatchdetails).performClick();
        ListView rows = follow().findViewById(R.id.matchTable);
        // The details screen fills in over time; seven rows are expected once everything has
        // arrived.
        waitUntil("the visit's rows", () -> rows.getAdapter().getCount() == 7);
        // Row 5 of the seven is the line naming the friend who was there.
        assertEquals("Kari Hansen was there", ((TextView) rows.getAdapter().getView(5, null, rows).findViewById(R.id.clubname)).getText().toString());
    }

    @Test
    public void m5_editMarkBestAndDeleteVisit() {
        GroundhopperApplication app = start();
        // 600004, Arsenal - Tottenham 2-2: my only visit at the Emirates
        HistMatchActivity hist = openMyVisit(250, "Arsenal", "Tottenham Hotspur");
        Match m = app.selectedMatch;
        hist.findViewById(R.id.llmatchdetails).performClick();
        MatchViewActivity view = (MatchViewActivity) follow();
        view.findViewById(R.id.dot3button).performClick();
        // Item 1 of the menu marks this visit as best ever; the server's answer then sets
        // bestMatchID.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil("my best match", () -> m.matchVisitDBID.equals(app.bestMatchID));
        // A new screen opened with the EK extra is expected to label the best match as best ever.
        HistMatchActivity again = launch(HistMatchActivity.class, new Intent(app, HistMatchActivity.class).putExtra("EK", 1));
        assertEquals(app.getString(R.string.bestever) + "!", ((TextView) again.findViewById(R.id.bestmatchabel)).getText().toString());

        ListView rows = view.findViewById(R.id.matchTable);
        // Tapping row 0 of the view's table opens the edit form for this visit.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        MatchActivity form = (MatchActivity) follow();
        tapRow(form, 6);
        ResultPickerActivity result = (ResultPickerActivity) follow();
        ((Spinner) result.findViewById(R.id.homeSpinner)).setSelection(3);
        // Idling lets the spinner selection of 3 reach its listener, which gives the homeScore of
        // 3 checked after the save.
        idle();
        result.findViewById(R.id.barbutton).performClick();
        save(form);
        waitUntil("the changed visit", form::isFinishing);
        assertEquals(3, m.homeScore);

        Ground g = m.ground;
        int grounds = app.groundCount;
        view.findViewById(R.id.dot3button).performClick();
        // Item 0 of the menu is delete, and yes() then confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        yes();
        waitUntil("the deleted visit", () -> g.visited == 0);
        // This was the only visit at this ground, so the total ground count drops by one and the
        // ground leaves myGrounds.
        assertEquals(grounds - 1, app.groundCount);
        assertFalse(app.myGrounds.contains(g));
        // After the delete, the app opens the own-matches list.
        assertEquals(MatchPicsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A visit opened from the news feed's "on this day" (no ground chosen on the way) is deleted. */
    @Test
    public void m5_deleteVisitOpenedFromTheNewsFeed() {
        ListView feed = signedIn().findViewById(R.id.nfuserTable);
        // Waits until the activities are loaded and the adapter holds at least that many rows,
        // since other rows may come before them.
        waitUntil("the news feed", () -> !app().myActivities.isEmpty() && feed.getAdapter().getCount() >= app().myActivities.size());
        int k = 0;
        while (app().myActivities.get(k).type != Aktivitet.kActivityOnThisDay) k++;
        while (shadowOf(app()).getNextStartedActivity() != null) idle();
        // The activity rows are taken to be the last ones in the adapter. For example, with 12
        // rows, 8 activities and k = 2, position 12 - 8 + 2 = 10 is clicked.
        click(feed, feed.getAdapter().getCount() - app().myActivities.size() + k);
        HistMatchActivity hist = (HistMatchActivity) follow();
        // 600000, a year ago at Lerkendal, where I have been more often
        Match m = app().selectedMatch;
        Ground g = m.ground;
        // The count before the delete, so that the check below expects exactly one fewer.
        int visits = g.visited;
        hist.findViewById(R.id.llmatchdetails).performClick();
        MatchViewActivity view = (MatchViewActivity) follow();
        view.findViewById(R.id.dot3button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        yes();
        waitUntil("the deleted visit", () -> g.visited == visits - 1);
        assertEquals("600000", m.matchVisitDBID);
        // Other visits at this ground remain, so it stays in myGrounds even after the delete.
        assertTrue(app().myGrounds.contains(g));
        waitUntil("my matches", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(MatchPicsActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void m5_markBestWhenTheNetworkFails() throws Exception {
        GroundhopperApplication app = start();
        HistMatchActivity hist = openMyVisit(400, "Rosenborg", "Molde");
        Match m = app.selectedMatch;
        // Waits for both background loads to finish first, so that none of them fails under the
        // offline block below.
        waitUntil("the visit's details", () -> m.gotMatchDetails && m.checkedPicture);
        hist.findViewById(R.id.llmatchdetails).performClick();
        MatchViewActivity view = (MatchViewActivity) follow();
        String best = app.bestMatchID, competition = m.competition;
        // The try-with-resources block closes Offline at its end, so only the two menu actions run
        // without network.
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            for (int item : new int[] {1, 2}) { // best ever?, best of its year?
                view.findViewById(R.id.dot3button).performClick();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                // The progress bar leaving the visible state marks the end of each failed request,
                // before the next item is tried.
                waitUntil("the request failed", () -> view.findViewById(R.id.pbar).getVisibility() != View.VISIBLE);
            }
        }
        // Neither failed request may change local state: the best id, the competition, the
        // per-year bests and the best-match banner all stay as they were.
        assertEquals(best, app.bestMatchID);
        assertEquals(competition, m.competition);
        assertFalse(app.bestMatchIDYear.containsValue(m.matchVisitDBID));
        assertEquals(View.GONE, view.findViewById(R.id.bestMatchView).getVisibility());
    }

    @Test
    public void m5_visitDetailsWhenTheNetworkFails() throws Exception {
        GroundhopperApplication app = start();
        // my best match, Molde - Rosenborg, as the stats page shows it
        post("setbestmatch", "gUserDBID", "70001", "gSID", app.gUserSID, "mvDBID", "600002");
        View best = launch(NewStatsActivity.class).findViewById(R.id.bmrow);
        waitUntil("my best match", () -> best.getVisibility() == View.VISIBLE);
        // a slow network: both screens of the visit are open before it answers, then it fails
        CountDownLatch slow = slowNetwork();
        HistMatchActivity hist;
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            best.performClick();
            hist = (HistMatchActivity) follow();
            hist.findViewById(R.id.llmatchdetails).performClick();
            View pb = follow().findViewById(R.id.pbar);
            slow.countDown();
            waitUntil("the details screen's requests failed", () -> pb.getVisibility() != View.VISIBLE);
        }
        Match m = app.selectedMatch;
        // The failed loads leave both flags false rather than marking the visit as loaded.
        assertFalse(m.hasPicture);
        assertFalse(m.gotMatchDetails);
        // Reopening the details with the network back loads them, so a failure leaves nothing that
        // blocks a retry.
        hist.findViewById(R.id.llmatchdetails).performClick();
        follow();
        waitUntil("the visit's details", () -> m.gotMatchDetails);
    }

    /** My matches (the drawer's "my matches"), the year {@code daysAgo} days back, that visit. */
    private HistMatchActivity openMyVisit(int daysAgo, String home, String away) {
        // The ownMatches extra set to true opens the signed-in user's own list rather than a
        // friend's.
        Intent i = new Intent(app(), MatchPicsActivity.class).putExtra("ownMatches", true);
        return openVisit(launch(MatchPicsActivity.class, i).findViewById(R.id.statlist), daysAgo, home, away);
    }

    /** In a list of matches by year: the year {@code daysAgo} days back (downloaded), that visit. */
    private HistMatchActivity openVisit(ListView l, int daysAgo, String home, String away) {
        // The year of the date daysAgo days back, as a string; daysAgo 0 gives the current year.
        String year = "" + LocalDate.now().minusDays(daysAgo).getYear();
        waitUntil("my years", () -> row(l, R.id.yearlabel, year) >= 0);
        // A year header toggles its matches, so it is clicked only when the match is not already
        // shown. Clicking an open year would close it again.
        if (row(l, R.id.hometeamlabel, home + "-" + away) < 0) click(l, row(l, R.id.yearlabel, year));
        waitUntil("the year's matches", () -> row(l, R.id.hometeamlabel, home + "-" + away) >= 0);
        click(l, row(l, R.id.hometeamlabel, home + "-" + away));
        return (HistMatchActivity) follow();
    }

    /** The first row of the list whose view {@code id} shows the text (a match row: "home-away"), else -1. */
    private int row(ListView l, int id, String text) {
        for (int p = 0; p < l.getCount(); p++) {
            View v = l.getAdapter().getView(p, null, l);
            TextView t = v.findViewById(id), a = v.findViewById(R.id.awayteamlabel);
            // A row without that view counts as showing an empty string, so it never matches a
            // non-empty text.
            String shown = t == null ? "" : t.getText().toString().trim();
            // For match rows, the away label is appended with a dash, so "Home-Away" matches a row
            // that shows the two names in separate views.
            if (id == R.id.hometeamlabel && a != null) shown += "-" + a.getText().toString().trim();
            if (shown.equals(text)) return p;
        }
        return -1;
    }

    private void click(ListView l, int p) {
        // The position is passed as both the position and the id of the click.
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        idle();
    }

    @Test
    public void m6_addPhotoToVisit() throws Exception {
        start();
        HistMatchActivity hist = openMyVisit(380, "Molde", "Rosenborg");
        Match m = app().selectedMatch;
        hist.findViewById(R.id.llmatchdetails).performClick();
        MatchViewActivity view = (MatchViewActivity) follow();
        view.findViewById(R.id.gphoto).performClick();
        // Item 0 of the photo menu starts a picker for result, which is taken from the screen's
        // queue next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent picker = shadowOf(view).getNextStartedActivityForResult().intent;
        File photo = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small 80 by 60 PNG is written to the cache directory and returned to the screen as
            // the picked file.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(view).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Confirms the upload that the screen asks about once it has the picked file.
        yes();
        // The server's photo check returns "1" once it holds a photo for this visit.
        waitUntil("the photo at the stand-in", () -> "1".equals(post("checkmvpic", "gUserDBID", "70001",
                "gSID", "sid70001", "mvid", m.matchVisitDBID)));
        assertTrue(m.hasPicture);
    }

    @Test
    public void m7_myAndFriendsMatchesByYear() {
        GroundhopperApplication app = start();
        ListView l = launch(MatchPicsActivity.class, new Intent(app, MatchPicsActivity.class).putExtra("ownMatches", true))
                .findViewById(R.id.statlist);
        // the newest year comes first, with its matches
        waitUntil("the newest year's matches", () -> l.getCount() > 2
                && l.getAdapter().getView(1, null, l).findViewById(R.id.hometeamlabel) != null);
        int all = l.getCount(), header = 0;
        TextView n = l.getAdapter().getView(header, null, l).findViewById(R.id.matchvisitslabel);
        // Keeps only the digits of the header's count label, so a label of "12 matches" gives 12.
        int inYear = Integer.parseInt(n.getText().toString().replaceAll("\\D", ""));
        click(l, header);
        // Closing the year removes exactly its inYear match rows; opening it again restores the
        // full count.
        assertEquals(all - inYear, l.getCount());
        click(l, header);
        assertEquals(all, l.getCount());

        // A friend screen reads selectedFriend, so it must be set before the launch.
        app.selectedFriend = app.getFriendByDBID("70002");
        MatchPicsActivity kari = launch(MatchPicsActivity.class, new Intent(app, MatchPicsActivity.class).putExtra("ownMatches", false));
        assertEquals("Kari", ((TextView) kari.findViewById(R.id.headerText)).getText().toString());
        HistMatchActivity hist = openVisit(kari.findViewById(R.id.statlist), 14, "Rosenborg", "Lillestrøm");
        // The visit screen opened from a friend's list carries the VK extra set to 1.
        assertEquals(1, hist.getIntent().getIntExtra("VK", 0));
        assertEquals("3 - 0", ((TextView) hist.findViewById(R.id.tvScore)).getText().toString());
    }

    /** Two of a friend's years opened before the first answers: both are marked downloaded and show their matches. */
    @Test
    public void m7_twoYearsTappedAtOnce() {
        GroundhopperApplication app = start();
        app.selectedFriend = app.getFriendByDBID("70002");
        ListView l = launch(MatchPicsActivity.class, new Intent(app, MatchPicsActivity.class).putExtra("ownMatches", false))
                .findViewById(R.id.statlist);
        String now = "" + LocalDate.now().getYear(), before = "" + LocalDate.now().minusDays(400).getYear();
        CountDownLatch slow = slowNetwork();
        // Both year headers are clicked while the latch holds the first answer, so the second
        // request starts before the first returns.
        click(l, row(l, R.id.yearlabel, now));
        click(l, row(l, R.id.yearlabel, before));
        slow.countDown();
        waitUntil("the second year's matches", () -> row(l, R.id.hometeamlabel, "Rosenborg-Molde") >= 0);
        // Both years are recorded in the order they were tapped, and each year's matches appear in
        // the list.
        assertEquals(List.of(now, before), app.selectedFriend.downloadedYears);
        assertTrue(row(l, R.id.hometeamlabel, "Rosenborg-Bodø/Glimt") >= 0);
    }

    @Test
    public void m8_exportMatchesAsCsv() throws Exception {
        start();
        MatchPicsActivity pics = launch(MatchPicsActivity.class, new Intent(app(), MatchPicsActivity.class).putExtra("ownMatches", true));
        // the export button is enabled again once the screen's first year has come
        waitUntil("my first year", () -> !app().downloadedYears.isEmpty() && pics.findViewById(R.id.barbutton).isEnabled());
        pics.findViewById(R.id.barbutton).performClick();
        waitUntil("the file to write", () -> shadowOf(pics).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(pics).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri doc = Uri.parse("content://documents/matches.csv");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // Registering an in-memory stream for the document URI makes the export's writes land in
        // csv, to be read below.
        shadowOf(app().getContentResolver()).registerOutputStream(doc, csv);
        shadowOf(pics).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        List<String> lines = List.of(csv.toString(UTF_8).split("\n"));
        // Expects ten lines from the seeded visits.
        assertEquals(10, lines.size());
        // 400 days in milliseconds is 34,560,000,000, beyond the int range, so the L suffix keeps
        // the product a long.
        String day = app().dateAsDBString(new Date(System.currentTimeMillis() - 400 * 86400000L));
        // One line per visit, with colon-separated date, ground, home, away, home score, away
        // score, a number and the notes.
        assertTrue(lines.contains(day + ":Lerkendal Stadion:Rosenborg:Molde:2:1:18322:First match of the season"));
    }

    /** Export tapped while a year is being opened: the year's answer is that year's, the export waits for all. */
    @Test
    public void m8_exportWhileAYearLoads() {
        start();
        MatchPicsActivity pics = launch(MatchPicsActivity.class, new Intent(app(), MatchPicsActivity.class).putExtra("ownMatches", true));
        waitUntil("my first year", () -> !app().downloadedYears.isEmpty() && pics.findViewById(R.id.barbutton).isEnabled());
        ListView l = pics.findViewById(R.id.statlist);
        String first = app().downloadedYears.get(0), before = "" + LocalDate.now().minusDays(400).getYear();
        CountDownLatch slow = slowNetwork();
        // The older year is requested while the latch holds its answer, and export is tapped
        // before the answer arrives.
        click(l, row(l, R.id.yearlabel, before));
        pics.findViewById(R.id.barbutton).performClick();
        slow.countDown();
        waitUntil("the file to write", () -> shadowOf(pics).peekNextStartedActivityForResult() != null);
        // The held answer is stored under the year that asked for it, and the export still loads
        // every year before it asks for a file.
        assertEquals(List.of(first, before), app().downloadedYears);
        assertTrue(app().allMatchesDownloaded);
    }

    @Test
    public void m8_exportAfterReopeningMyMatches() {
        start();
        Intent i = new Intent(app(), MatchPicsActivity.class).putExtra("ownMatches", true);
        MatchPicsActivity first = launch(MatchPicsActivity.class, i);
        waitUntil("my first year", () -> !app().downloadedYears.isEmpty() && first.findViewById(R.id.barbutton).isEnabled());
        // Finishing the first screen leaves the downloaded years held on the application, and the
        // second launch reads them from there.
        first.finish();
        idle();
        // the years are already held, so the reopened screen asks for nothing and can export at once
        MatchPicsActivity again = launch(MatchPicsActivity.class, i);
        assertTrue(again.findViewById(R.id.barbutton).isEnabled());
    }

    @Test
    public void m9_clubsMatchesInAYearAndLastFive() throws Exception {
        GroundhopperApplication app = start();
        league("1", "101");
        app.selectedClub = app.clubs.get("4001");
        // The followmatchlink extra is false for this launch of the club screen.
        ClubActivity club = launch(ClubActivity.class, new Intent(app, ClubActivity.class).putExtra("followmatchlink", false));
        club.findViewById(R.id.resultsbutton).performClick();
        waitUntil("the club's years", () -> shadowOf(app).peekNextStartedActivity() != null);
        ListView years = follow().findViewById(R.id.yearlist);
        // The year of the visit made 14 days ago, which is the one whose row is opened.
        String year = "" + LocalDate.now().minusDays(14).getYear();
        click(years, row(years, R.id.textlabel, year));
        MatchSearchActivity search = (MatchSearchActivity) follow();
        ListView ml = search.findViewById(R.id.matchlist);
        waitUntil("the club's matches", () -> row(ml, R.id.hometeamlabel, "Rosenborg-Lillestrøm") >= 0);
        View seen = ml.getAdapter().getView(row(ml, R.id.hometeamlabel, "Rosenborg-Lillestrøm"), null, ml);
        assertEquals("Lerkendal Stadion", ((TextView) seen.findViewById(R.id.matchgroundlabel)).getText().toString());
        // The plus button is hidden because the user already has a visit to this match.
        assertEquals(View.GONE, seen.findViewById(R.id.plusbutton).getVisibility());
        assertEquals("Rosenborg " + year, ((TextView) search.findViewById(R.id.headerText)).getText().toString());

        // The club's last five are loaded separately from its results, so the test waits for them
        // before opening that list.
        waitUntil("the club's form", () -> app.selectedClub.last5.size() > 0);
        club.findViewById(R.id.htdots).performClick();
        ListView last5 = follow().findViewById(R.id.matchlist);
        // The last-five list holds between one and five matches, and its rows offer no plus button
        // either.
        assertTrue(last5.getCount() > 0 && last5.getCount() <= 5);
        assertEquals(View.GONE, last5.getAdapter().getView(0, null, last5).findViewById(R.id.plusbutton).getVisibility());

        // past finals, as TournamentsActivity opens them for the Champions League
        Intent finals = new Intent(app, MatchSearchActivity.class).putExtra("compsearch", 1)
                .putExtra("compstring", "UEFA Champions League Final").putExtra("header", app.getString(R.string.pastfinals));
        // Searching by the finals' competition string gives exactly one past final in the seeded
        // data.
        ListView fl = launch(MatchSearchActivity.class, finals).findViewById(R.id.matchlist);
        waitUntil("the finals", () -> fl.getCount() == 1);
        assertEquals(0, row(fl, R.id.hometeamlabel, "Real Madrid-Liverpool"));
    }

    @Test
    public void m10_photosOfAMatch() {
        start();
        // 600003: Norway - Sweden at Ullevaal; Sven was there and took a photo as well
        HistMatchActivity hist = openMyVisit(300, "Norway", "Sweden");
        waitUntil("the match details", () -> app().selectedMatch.gotMatchDetails);
        hist.findViewById(R.id.gphoto).performClick();
        PictureStreamMatchActivity stream = (PictureStreamMatchActivity) follow();
        RecyclerView rv = stream.findViewById(R.id.rvPhotos);
        // Two photos are expected for this match: the user's own and another visitor's.
        waitUntil("the match's photos", () -> rv.getAdapter().getItemCount() == 2);
        // Creates and binds the first item's holder directly from the adapter, so that its image
        // view exists and can be long-pressed.
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(vh, 0);
        vh.itemView.findViewById(R.id.matchImage).performLongClick();
        FullscreenImageActivity full = (FullscreenImageActivity) follow();
        // The full-screen image may be either visit's photo, so both visit ids are accepted.
        assertTrue(full.getIntent().getStringExtra("mvid").matches("6000(03|23)"));
    }

    /** The ground screen's add-match button: the dialog it leads to (null), or the screen. */
    private Activity addMatchAt(Ground g) {
        // The ground screen reads the selected ground and country, so both are set before the
        // launch.
        app().selectedGround = g;
        app().selectedCountry = g.pCountry;
        Intent i = new Intent(app(), GroundLogoActivity.class).putExtra("OG", 1);
        GroundLogoActivity ground = launch(GroundLogoActivity.class, i);
        // Clears any dialog left from an earlier step, so that only a dialog raised by this button
        // counts below.
        ShadowDialog.reset();
        ground.findViewById(R.id.resultsbutton).performClick();
        waitUntil("the add-match dialog or screen", () -> ShadowDialog.getLatestDialog() != null
                || shadowOf(app()).peekNextStartedActivity() != null);
        // Returns null when a dialog came up, for the caller to answer; otherwise it returns the
        // screen that was started.
        return ShadowDialog.getLatestDialog() != null ? null : follow();
    }

    /** A ground's add-match, "enter manually": the visit form. */
    private MatchActivity manualEntry(Ground g) {
        addMatchAt(g);
        // Declining the add-match dialog means entering the match by hand, which opens the visit
        // form.
        no();
        return (MatchActivity) follow();
    }

    private void tapRow(MatchActivity form, int row) {
        ListView l = form.findViewById(R.id.matchlist);
        // The position is passed as both the position and the id of the click, without an idle;
        // the caller's follow() or next action comes after it.
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    private void save(MatchActivity form) {
        ListView l = form.findViewById(R.id.matchlist);
        // The save button is in the form list's row 0, so it is found by building that row's view.
        l.getAdapter().getView(0, null, l).findViewById(R.id.barbutton).performClick();
        idle();
    }

    /** Home (row 3) or away (row 5) team, searched by name in the team picker. */
    private void pickTeam(MatchActivity form, int row, String name) {
        tapRow(form, row);
        TeamPickerActivity picker = (TeamPickerActivity) follow();
        EditText search = picker.findViewById(R.id.etclubsearch);
        search.setText(name);
        // Sends the search action that the picker answers with matching clubs, found by name in
        // its list.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView l = picker.findViewById(R.id.teamlist);
        waitUntil("the clubs found", () -> row(l, R.id.tctext, name) >= 0);
        click(l, row(l, R.id.tctext, name));
        // Picking a team finishes the picker and returns the choice to the form.
        assertTrue(picker.isFinishing());
    }
}
