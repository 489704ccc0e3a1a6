/*
 * Robolectric tests of the stats dashboard and the rankings, season and drill-down screens it
 * opens, driven as a user would drive them: drawer item clicks, row taps and button clicks. The
 * helpers follow one pattern. They drain the application's queue of started intents, act, wait
 * until a new intent is queued, then follow it to the new activity; if the queue were not drained
 * first, a stale intent could be followed. List contents are compared as one pipe-separated string
 * from ClubJobsTest.rows, which is why tap splits on "|" to find a row's position. Some tests hold
 * answers with the latch from slowNetwork to control the order of requests and answers.
 */
package com.valdemex.groundhopper;

import static com.valdemex.groundhopper.ClubJobsTest.rows;
import static com.valdemex.groundhopper.ClubJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;



import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs T1-T3: stats. */
public class StatsJobsTest extends AppTestBase {

    /** The stats dashboard, from the drawer of the app reopened as 70001 (name and nationality as login stored them). */
    Activity stats() {
        // Name and nationality are stored before signedIn() runs, so the header can show "Ola
        // Nordmann Norway". commit() writes synchronously, so the values are already stored when
        // the next line runs.
        app().getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE).edit().putString("gUserFirstName", "Ola")
                .putString("gUserLastName", "Nordmann").putString("gUserNat", "NO").commit();
        UserDrawerActivity home = signedIn();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);
        // Follows the intent that the click on drawer position 7 started, which gives the
        // dashboard activity.
        return follow();
    }

    /**
     * Takes the oldest queued started intent and removes it from the queue, or returns null when
     * the queue is empty.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Drains the queue, so the next intent read belongs to the action that comes after this call.
     */
    static void forgetStarted() {
        while (nextStarted() != null) continue;
    }

    /** Taps a row of the screen and opens what it starts, once the app has started something. */
    Activity open(Activity a, int id) {
        forgetStarted();
        a.findViewById(id).performClick();
        // peek leaves the intent queued, so follow() can still take it.
        waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow();
    }

    /**
     * Rows arrive asynchronously, so this waits until at least one row is present; callers then
     * never read a list that is still loading and empty.
     */
    ListView list(Activity a, int id) {
        ListView l = a.findViewById(id);
        waitUntil("rows", () -> l.getAdapter().getCount() > 0);
        return l;
    }

    /** Opens the row with the text (or starting with it and a space). */
    Activity tap(ListView l, String start) {
        // The index in the split string matches the adapter position. For example, "2 Kari"
        // matches "2 Kari Hansen 5" through the prefix "2 Kari ". A bare "2" would not match "20
        // …", because the text must be followed by a space.
        String[] r = rows(l).split("\\|");
        for (int i = 0; i < r.length; i++) {
            if (r[i].equals(start) || r[i].startsWith(start + " ")) {
                forgetStarted();
                // A real row view is built with getView for the click, and both position and id
                // are given as i.
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
                return follow();
            }
        }
        // If no row matches, the test fails and the message shows the whole list.
        throw new AssertionError("no row " + start + " in " + rows(l));
    }

    @Test
    public void t1_totalsBestMatchAndLeaders() {
        // Sets visit 600005 as user 70001's best match before the dashboard asks for it.
        post("setbestmatch", "gUserDBID=70001&gSID=sid70001&mvDBID=600005");
        Activity s = stats();
        // The best match and the leaders load separately, so the test waits for both: the loaded
        // flag and a non-empty leader name.
        waitUntil("best match and leaders", () -> app().lastMatchLoaded && text(s, R.id.tvMostMatchesName).length() > 0);
        assertEquals("Ola Nordmann Norway #1", text(s, R.id.userName) + " " + text(s, R.id.userCountry) + " "
                + text(s, R.id.favclubrank));
        // matches, grounds, countries, seasons (2025, 2026), leagues complete by grounds / clubs
        assertEquals("10 7 3 2 2 1", text(s, R.id.tvFriendMatchesCount) + " " + text(s, R.id.tvFriendGroundsCount) + " "
                + text(s, R.id.tvFriendCountriesCount) + " " + text(s, R.id.tvSeasonsCount) + " "
                + text(s, R.id.tvCompleteLeaguesCount) + " " + text(s, R.id.tvCompleteLeaguesClubsCount));
        assertEquals("Lerkendal Stadion 4 Matches|Rosenborg 7 Matches", text(s, R.id.tvMostVisitedGroundName) + " "
                + text(s, R.id.tvMostSeenGroundCount) + "|" + text(s, R.id.tvMostSeenClubName) + " " + text(s, R.id.tvMostSeenClubCount));
        assertEquals("LaLiga Santiago Bernabéu Real Madrid 3 FC Barcelona 2", text(s, R.id.matchcomplabel) + " "
                + text(s, R.id.matchgroundlabel) + " " + text(s, R.id.hometeamlabel) + " " + text(s, R.id.homeScorelabel) + " "
                + text(s, R.id.awayteamlabel) + " " + text(s, R.id.awayScorelabel));
        // the leaders, from all users' visits: top supporter, most supported club, most matches, grounds, countries
        assertEquals("Ola Nordmann 7|Rosenborg 2|Ola Nordmann 10|Ola Nordmann 7|Ola Nordmann 3",
                text(s, R.id.tvNo1SupporterName) + " " + text(s, R.id.tvNo1ClubCount) + "|"
                + text(s, R.id.tvNo1MostSupportedClubName) + " " + text(s, R.id.tvMostSupportedClubCount) + "|"
                + text(s, R.id.tvMostMatchesName) + " " + text(s, R.id.tvMostMatchesCount) + "|"
                + text(s, R.id.tvMostGroundsName) + " " + text(s, R.id.tvMostGroundsCount) + "|"
                + text(s, R.id.tvMostCountriesName) + " " + text(s, R.id.tvMostCountriesCount));
        // Tapping the best-match row must open HistMatchActivity with that visit selected and the
        // EK extra set to 1.
        Activity match = open(s, R.id.bmrow);
        assertTrue(match instanceof HistMatchActivity);
        assertEquals("600005", app().selectedMatch.matchVisitDBID);
        assertEquals(1, match.getIntent().getIntExtra("EK", 0));
    }

    @Test
    public void t1_bestMatchAskedAgainAfterTheNetworkFailed() throws Exception {
        post("setbestmatch", "gUserDBID=70001&gSID=sid70001&mvDBID=600005");
        // Signs in without the stored profile values that stats() writes, since only the drawer is
        // needed here.
        ListView drawer = signedIn().findViewById(R.id.left_drawer);
        // Inside the block requests fail, and offline.asked records the paths requested. Waiting
        // for the statsext request means the best match's failed answer has already come in.
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            drawer.performItemClick(null, 7, 7);
            follow();
            // the leaders are asked for after the best match, whose failed answer is then in
            waitUntil("the leaders asked for", () -> offline.asked.contains("/statsext.data"));
        }
        // After going back online, pending work is allowed to finish before checking that the
        // failure left lastMatchLoaded false.
        idle();
        assertFalse(app().lastMatchLoaded);
        // The second visit to the dashboard asks for the best match again, and this time the row
        // becomes visible with visit 600005.
        drawer.performItemClick(null, 7, 7);
        View best = follow().findViewById(R.id.bmrow);
        waitUntil("the best match", () -> best.getVisibility() == View.VISIBLE);
        assertEquals("600005", app().bestEverMatch.matchVisitDBID);
    }

    @Test
    public void t1_drillDownsShareAndNoBestMatch() {
        // setbestmatch is not posted in this test. It checks the heading, the share intent and
        // four drill-down lists.
        Activity s = stats();
        waitUntil("the best match", () -> app().lastMatchLoaded);
        assertEquals(s.getString(R.string.besteverheading), text(s, R.id.msgheading));
        forgetStarted();
        s.findViewById(R.id.barbutton).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; the inner
        // intent must send a PNG with a stream attached.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", share.getAction() + " " + share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Each open() returns the drill-down activity, and list() waits for its statlist to fill
        // before the rows are read.
        assertTrue(rows(list(open(s, R.id.mostvisitedgroundrow), R.id.statlist)).startsWith("Lerkendal Stadion 4|"));
        assertTrue(rows(list(open(s, R.id.mostseenclubrow), R.id.statlist)).startsWith("Rosenborg 7|Brann 2|Molde 2|"));
        assertEquals("Ola Nordmann 10|Kari Hansen 5|Emma Smith 2|", rows(list(open(s, R.id.rlFriendMatches), R.id.statlist)));
        assertTrue(rows(list(open(s, R.id.rlCompleteLeagues), R.id.statlist)).startsWith("TOPPSERIEN 1/1|OBOS-LIGAEN 1/1|"));
    }

    @Test
    public void t2_seasonStatsAndShare() {
        Activity picker = open(stats(), R.id.rlSeasonSummary);
        ListView years = list(picker, R.id.yearlist);
        // Seasons and single years are listed together, newest first.
        assertEquals("2026/2027|2026|2025/2026|2025|", rows(years));
        // "2026" selects the row that is exactly "2026" and not "2026/2027": that row neither
        // equals "2026" nor starts with "2026 ".
        Activity y = tap(years, "2026");
        waitUntil("the year's visits", () -> text(y, R.id.matchcount).length() > 0);
        // 2026: 7 matches, 23 goals, 3 countries, 6 grounds (5 new), Rosenborg seen 4 times, Lerkendal twice
        assertEquals("2026 Ola Nordmann 7 23 3 6 5 4 Lerkendal Stadion 2 3 - 2", text(y, R.id.year) + " " + text(y, R.id.userName)
                + " " + text(y, R.id.matchcount) + " " + text(y, R.id.goalsCount) + " " + text(y, R.id.countriesCount) + " "
                + text(y, R.id.groundsCount) + " " + text(y, R.id.newGroundsCount) + " " + text(y, R.id.msCount) + " "
                + text(y, R.id.mvGroundName) + " " + text(y, R.id.mvCount) + " " + text(y, R.id.hsResult));
        // The season screen's share button is checked the same way as the dashboard's.
        forgetStarted();
        y.findViewById(R.id.barbutton).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", share.getAction() + " " + share.getType());
    }

    @Test
    public void t3_supportersAndGroundsWorldAndCountry() {
        Activity s = stats();
        // The supporter ranking first opens a country picker, with the all-countries entry at the
        // top.
        ListView countries = list(open(s, R.id.rlNo1Supporter), R.id.ranklist);
        assertEquals(s.getString(R.string.allcountries) + "|Brazil|England|Norway|Scotland|Spain|Sweden|", rows(countries));
        ListView world = list(tap(countries, s.getString(R.string.allcountries)), R.id.statlist);
        // The world ranking shows exactly 100 rows.
        assertEquals(100, world.getAdapter().getCount());
        assertTrue(rows(world), rows(world).startsWith("1 Ola Nordmann Rosenborg 7|2 Kari Hansen Rosenborg 5|"));
        ListView norway = list(tap(countries, "Norway"), R.id.statlist);
        assertEquals("1 Ola Nordmann Rosenborg 7|2 Kari Hansen Rosenborg 5|3 Sven Svensson Norway 1|", rows(norway));
        ListView gCountries = list(open(s, R.id.rlMostGrounds), R.id.ranklist);
        ListView gNorway = list(tap(gCountries, "Norway"), R.id.statlist);
        assertEquals("1 Ola Nordmann 5|2 Kari Hansen 2|3 Sven Svensson 1|", rows(gNorway));
        // Opens the most-supported-club picker, taps Norway and reads that country's ranking, all
        // in one chain.
        ListView fans = list(tap(list(open(s, R.id.rlMostSupportedClub), R.id.ranklist), "Norway"), R.id.statlist);
        assertEquals("1 Rosenborg 2|", rows(fans));
    }

    /** The intents of the next n screens the app starts. */
    List<Intent> nextScreens(int n) {
        // Each nextStarted() call removes the intent it returns, so intents are collected across
        // polls until at least n have come.
        List<Intent> started = new ArrayList<>();
        waitUntil(n + " screens", () -> {
            for (Intent i; (i = nextStarted()) != null; ) started.add(i);
            return started.size() >= n;
        });
        return started;
    }

    /** Two countries' rankings, then two world rankings, asked for before the first answers: each its own list. */
    @Test
    public void t3_twoRankingsTappedAtOnce() {
        Activity s = stats();
        ListView countries = list(open(s, R.id.rlNo1Supporter), R.id.ranklist);
        // Waits for the leaders before the network is held, so the dashboard rows clicked below
        // have loaded.
        waitUntil("the leaders", () -> text(s, R.id.tvMostCountriesName).length() > 0);
        forgetStarted();
        // Answers are held until slow.countDown(), so all four clicks are made before any answer
        // comes back.
        CountDownLatch slow = slowNetwork();
        // Row positions are taken from the row text, so Norway and Sweden are clicked by index
        // without a view.
        List<String> rows = List.of(rows(countries).split("\\|"));
        countries.performItemClick(null, rows.indexOf("Norway"), 0);
        countries.performItemClick(null, rows.indexOf("Sweden"), 0);
        s.findViewById(R.id.rlMostMatches).performClick();
        s.findViewById(R.id.rlMostCountries).performClick();
        slow.countDown();
        // The four intents come in click order. The two country rankings carry CID extras "1" and
        // "1001", and the two world rankings carry RANK 2 and 3, which shows each click produced
        // its own intent.
        List<Intent> lists = nextScreens(4);
        assertEquals("1 1001", lists.get(0).getStringExtra("CID") + " " + lists.get(1).getStringExtra("CID"));
        assertEquals("2 3", lists.get(2).getIntExtra("RANK", -1) + " " + lists.get(3).getIntExtra("RANK", -1));
        // Launches the ranking activity from the first intent to check that its rows are Norway's.
        ListView norway = list(launch(GlobalStatsActivity.class, lists.get(0)), R.id.statlist);
        assertEquals("1 Ola Nordmann Rosenborg 7|2 Kari Hansen Rosenborg 5|3 Sven Svensson Norway 1|", rows(norway));
        assertTrue(rows(list(launch(GlobalStatsActivity.class, lists.get(2)), R.id.statlist)).startsWith("1 Ola Nordmann 10|"));
    }

    @Test
    public void t3_mostMatchesOpensOthersNotMe() {
        Activity ranking = open(stats(), R.id.rlMostMatches);
        ListView l = list(ranking, R.id.statlist);
        assertEquals(100, l.getAdapter().getCount());
        assertTrue(rows(l), rows(l).startsWith("1 Ola Nordmann 10|2 Kari Hansen 5|"));
        forgetStarted();
        // Row 0 is the signed-in user, and clicking it starts nothing.
        l.performItemClick(null, 0, 0);
        assertNull(nextStarted());
        // Another user's row opens OtherUserActivity and sets selectedUserID to 70002.
        assertTrue(tap(l, "2 Kari") instanceof OtherUserActivity);
        assertEquals("70002", app().selectedUserID);
    }
}
