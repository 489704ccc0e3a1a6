/*
 * Tests the badge screens end to end for the seeded user signed in with a stored session. The
 * badge collection opens from the launcher's drawer, and its grid lists are read and tapped
 * through their adapters, with up to three badge cells per row. Each tap's started intent is
 * opened with open, which also checks its class. Premium cases set a test purchase and wait until
 * subscriptionStatus is "subscribed" before using premium items; unpaid cases expect a premium
 * dialog instead.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs B1-B5 of JOBS.md: badges. */
public class BadgeJobsTest extends AppTestBase {

    /**
     * The two arrays run in parallel: index i pairs a row's cell view with its caption view.
     */
    private static final int[] CELLS = {R.id.b1, R.id.b2, R.id.b3}, CAPTIONS = {R.id.b1txt, R.id.b2txt, R.id.b3txt};

    /** Opens the screen the app last started (it must be of that class), keeping its lifecycle. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent next = nextScreen();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The controller is returned, not only the activity, so a test can pause and resume the
        // screen later.
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        idle();
        return c;
    }

    /** My badge collection, from the drawer of the signed-in launcher, its categories loaded. */
    private ActivityController<BadgeCollection2Activity> myBadges() {
        UserDrawerActivity home = signedIn();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        idle();
        ActivityController<BadgeCollection2Activity> c = open(BadgeCollection2Activity.class);
        ListView milestones = c.get().findViewById(R.id.badgelist1);
        // The categories come from a background load, so the grid is empty until it answers.
        waitUntil("the badge categories", () -> milestones.getAdapter().getCount() > 0);
        return c;
    }

    /** The captions of the badge cells shown in a grid list. */
    private List<String> captions(ListView list) {
        List<String> out = new ArrayList<>();
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            View row = list.getAdapter().getView(r, null, list);
            for (int i = 0; i < 3; i++) {
                // Hidden cells are skipped, so a row with fewer badges adds only its shown
                // captions.
                if (row.findViewById(CELLS[i]).getVisibility() == View.VISIBLE) {
                    out.add(((TextView) row.findViewById(CAPTIONS[i])).getText().toString());
                }
            }
        }
        return out;
    }

    /** Taps the badge cell with that caption; returns the cell. */
    private View tap(ListView list, String caption) {
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            View row = list.getAdapter().getView(r, null, list);
            for (int i = 0; i < 3; i++) {
                // The first cell whose caption matches is clicked, shown or not.
                if (((TextView) row.findViewById(CAPTIONS[i])).getText().toString().equals(caption)) {
                    View cell = row.findViewById(CELLS[i]);
                    cell.performClick();
                    idle();
                    return cell;
                }
            }
        }
        // The failure lists the shown captions, to tell which badges were there.
        throw new AssertionError(caption + " not in " + captions(list));
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows (view id in each row). */
    private List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            TextView t = list.getAdapter().getView(r, null, list).findViewById(id);
            // Rows without that view, such as headers, add nothing.
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void b1_myBadgeCollection() {
        BadgeCollection2Activity bc = myBadges().get();
        ListView milestones = bc.findViewById(R.id.badgelist1), countries = bc.findViewById(R.id.badgelist3),
                clubs = bc.findViewById(R.id.badgelist4);
        List<String> m = captions(milestones);
        // one English ground of the 92 visited (the Emirates), none in Scotland
        assertTrue(m.toString(), m.contains("Grounds") && m.contains("The 92\n(1 / 92)") && m.contains("The 42\n(0 / 42)"));
        assertTrue(captions(countries).toString(), captions(countries).containsAll(List.of("England", "Norway", "Scotland")));
        // retired club badges only where owned: Molde (seen twice) yes, Lyn no
        List<String> c = captions(clubs);
        assertTrue(c.toString(), c.contains("Rosenborg") && c.contains("Molde") && !c.contains("Lyn") && !c.contains("Oslo derby"));

        // a country's badges replace the milestones; back returns to the overview
        tap(countries, "Norway");
        assertEquals("Norway", text(bc, R.id.achText));
        m = captions(milestones);
        assertTrue(m.toString(), m.containsAll(List.of("Norwegian grounds", "Oslo derby", "Rosenborg", "Molde")) && !m.contains("Lyn"));
        tap(milestones, "Oslo derby");
        // The derby cell starts DerbyActivity with badgeType 101 in its extras.
        Intent derby = shadowOf(app()).getNextStartedActivity();
        assertEquals(DerbyActivity.class.getName(), derby.getComponent().getClassName());
        assertEquals(101, derby.getIntExtra("badgeType", 0));
        // Back replaces the country's badges with the milestones again.
        bc.onBackPressed();
        assertTrue(captions(milestones).contains("The 92\n(1 / 92)"));

        // an unvisited 42 shows its grounds; an owned milestone lists my badges of that kind
        tap(milestones, "The 42\n(0 / 42)");
        Intent grounds = shadowOf(app()).getNextStartedActivity();
        // An unvisited milestone starts a screen with a cid extra instead of a badge list.
        assertEquals(37008, grounds.getIntExtra("cid", 0));
        tap(milestones, "Grounds");
        UserBadgesActivity mine = open(UserBadgesActivity.class).get();
        ListView list = mine.findViewById(R.id.badgelist);
        waitUntil("my ground badges", () -> list.getAdapter().getCount() > 0);
        // Only one ground badge of mine is listed, with its ground and match.
        assertEquals(List.of("LERKENDAL STADION"), rows(list, R.id.badgeDetail));
        assertEquals(List.of("Rosenborg - Molde"), rows(list, R.id.matchLabel));

        // a retired badge opens its ranking
        tap(clubs, "Molde");
        ListView ranking = open(ClubBadgeRankingActivity.class).get().findViewById(R.id.statlist);
        waitUntil("the ranking", () -> ranking.getAdapter().getCount() > 1);
        // The ranking lists two users, in the order the Backend's reply gives them.
        assertEquals(List.of("Ola Nordmann", "Kari Hansen"), rows(ranking, R.id.namelabel));
    }

    @Test
    public void b1_derbiesCellOpensDerbyFixtures() {
        BadgeCollection2Activity bc = myBadges().get();
        ListView countries = bc.findViewById(R.id.badgelist3);
        String derbies = app().getString(R.string.derbies);
        // The derbies cell comes first in the countries list.
        assertEquals(derbies, captions(countries).get(0));
        // unpaid: the derby fixtures are premium
        tap(countries, derbies);
        FixturesActivity f = open(FixturesActivity.class).get();
        // Unpaid, the fixtures screen opens with the premium dialog and an empty list.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, ((ListView) f.findViewById(R.id.fixlist)).getAdapter().getCount());
        // paid: the derby fixtures from the stand-in
        BillingClient.setTestPurchase(app(), app().productID1);
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        tap(countries, derbies);
        ListView list = open(FixturesActivity.class).get().findViewById(R.id.fixlist);
        // FixtureJobsTest.rows joins a list's texts into one string, so contains matches text
        // anywhere in it.
        waitUntil("the derby fixtures", () -> FixtureJobsTest.rows(list).contains("STOCKHOLM DERBY"));
        assertTrue(FixtureJobsTest.rows(list), FixtureJobsTest.rows(list).contains("Djurgården")
                && !FixtureJobsTest.rows(list).contains("Vålerenga"));
    }

    @Test
    public void b2_aFriendsBadges() {
        UserDrawerActivity home = signedIn();
        // Friend 70002's details, hasBadges among them, come from a background load that must end
        // before the friends list shows them.
        waitUntil("my friends' details", () -> app().userIsFriend("70002") != null
                && app().userIsFriend("70002").hasBadges);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        idle();
        ListView friends = open(FriendsActivity.class).get().findViewById(R.id.yearlist);
        for (int r = 0; r < friends.getAdapter().getCount(); r++) {
            View row = friends.getAdapter().getView(r, null, friends);
            // Friend rows are matched by all their text, gathered by rowText, since no single view
            // id is read.
            if (rowText(row).contains("Kari Hansen")) {
                friends.performItemClick(row, r, r);
                break;
            }
        }
        idle();
        OtherUserActivity kari = open(OtherUserActivity.class).get();
        kari.findViewById(R.id.badgeIcon).performClick();
        BadgeCollectionActivity theirs = open(BadgeCollectionActivity.class).get();
        assertEquals("Kari", text(theirs, R.id.headerText));
        ListView grid = theirs.findViewById(R.id.badgelist);
        waitUntil("Kari's badges", () -> grid.getAdapter().getCount() > 0);
        assertEquals(List.of("Grounds"), captions(grid));
        tap(grid, "Grounds");
        UserBadgesActivity kind = open(UserBadgesActivity.class).get();
        ListView list = kind.findViewById(R.id.badgelist);
        waitUntil("Kari's ground badges", () -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Rosenborg - Molde"), rows(list, R.id.matchLabel));
        // Viewing the friend's badges leaves them on the friend object, one badge.
        assertEquals(1, app().userIsFriend("70002").badges.size());
    }

    private String rowText(View v) {
        // Collects a view's text depth-first, with a space after each child; views that are
        // neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(rowText(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
            }
        }
        return b.toString();
    }

    @Test
    public void b3_aBadgeJustEarnedAndShared() {
        // at Gamla Ullevi for today's match: Sweden is my fourth country
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        at(57.7061, 11.9803);
        signedIn();
        String checkIn = app().getString(R.string.checkin) + "?";
        waitUntil("the check-in dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && checkIn.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        yes();
        // peek leaves the intent in place, so open can still take it.
        waitUntil("the match screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        AtMatchActivity at = open(AtMatchActivity.class).get();
        // The match screen starts BadgeActivity in turn, and the next open takes that.
        assertEquals("4", text(at, R.id.badgetext0));
        BadgeActivity badge = open(BadgeActivity.class).get();
        // The heading is the youcountry string with %%% replaced by the country count, 4.
        assertEquals(app().getString(R.string.youcountry).replace("%%%", "4"), text(badge, R.id.headingtext));
        assertEquals("SWEDEN", text(badge, R.id.leaguename));
        assertEquals("IFK Göteborg - Malmö FF", text(badge, R.id.matchLabel));
        assertTrue(app().badgeList.contains(2));
        badge.findViewById(R.id.sharebutton).performClick();
        Intent share = nextScreen();
        // Sharing starts a chooser around an image/png intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("image/png", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test
    public void b4_clubBadgeProgressFixturesAndRanking() {
        ClubBadgeActivity cb = paidRosenborgBadge();
        assertTrue(text(cb, R.id.explanation), text(cb, R.id.explanation).contains("Rosenborg"));
        // paid: the club's upcoming fixtures
        ListView fixtures = cb.findViewById(R.id.fixturelist);
        // The fixture list is shown only when the premium fixtures have loaded.
        waitUntil("the club's fixtures", () -> fixtures.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Rosenborg", "Bodø/Glimt", "Rosenborg"), rows(fixtures, R.id.hometeamlabel));
        assertEquals(List.of("Bodø/Glimt", "Rosenborg", "Molde"), rows(fixtures, R.id.awayteamlabel));
        // qMatchesLoaded is a Boolean that can be null until loaded, so Boolean.TRUE.equals avoids
        // unboxing null.
        waitUntil("my matches for the badge", () -> Boolean.TRUE.equals(app().getBadgeCategoryForType(1001).qMatchesLoaded));
        assertEquals(7, app().getBadgeCategoryForType(1001).qMatches.size());
        cb.findViewById(R.id.vGraph).performClick();
        // Tapping the graph starts a screen with the badgeMatches extra set to 1.
        assertEquals(1, shadowOf(app()).getNextStartedActivity().getIntExtra("badgeMatches", 0));
        cb.findViewById(R.id.derby).performClick();
        ListView ranking = open(ClubBadgeRankingActivity.class).get().findViewById(R.id.statlist);
        waitUntil("the ranking", () -> ranking.getAdapter().getCount() > 1);
        assertEquals(List.of("Ola Nordmann", "Kari Hansen"), rows(ranking, R.id.namelabel));
        assertEquals(List.of("7", "5"), rows(ranking, R.id.numberlabel));
    }

    @Test
    public void b4_clubBadgeHomeFixturesAtOneGroundOpenInTurn() {
        ListView fixtures = paidRosenborgBadge().findViewById(R.id.fixturelist);
        waitUntil("the club's fixtures", () -> fixtures.getVisibility() == View.VISIBLE);
        // both home fixtures are at Lerkendal: the second opens after the first
        for (String away : List.of("Bodø/Glimt", "Molde")) {
            int row = 0;
            while (!away.equals(textIn(fixtures, row, R.id.awayteamlabel))) row++;
            fixtures.performItemClick(fixtures.getAdapter().getView(row, null, fixtures), row, row);
            idle();
            Intent next = nextScreen();
            // A missing screen fails as an unequal class rather than a NullPointerException.
            assertEquals(FutureMatchActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
            assertEquals(away, app().selectedMatch.awayTeam.name);
        }
    }

    /** Rosenborg's club badge, opened from my badges by a paying user. */
    ClubBadgeActivity paidRosenborgBadge() {
        // The purchase is set before the launcher starts, and the status is awaited before the
        // club cell is tapped.
        BillingClient.setTestPurchase(app(), app().productID1);
        BadgeCollection2Activity bc = myBadges().get();
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        tap(bc.findViewById(R.id.badgelist4), "Rosenborg");
        return open(ClubBadgeActivity.class).get();
    }

    /** The text of a view in a list's row, or null. */
    private static String textIn(ListView list, int row, int id) {
        TextView t = list.getAdapter().getView(row, null, list).findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void b5_addModeIsPremium() {
        BadgeCollection2Activity bc = myBadges().get();
        bc.findViewById(R.id.barbutton).performClick();
        ExplainBadgesActivity explain = open(ExplainBadgesActivity.class).get();
        explain.findViewById(R.id.badgebutton).performClick();
        // Unpaid, the add button shows the premium dialog and add mode stays off.
        assertEquals("Futbology Premium", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(app().addBadgeMode);
    }

    @Test
    public void b5_paidAddModeMakesACountrysBadges() {
        BillingClient.setTestPurchase(app(), app().productID1);
        ActivityController<BadgeCollection2Activity> c = myBadges();
        waitUntil("the purchase told to the backend", () -> "subscribed".equals(app().subscriptionStatus));
        BadgeCollection2Activity bc = c.get();
        tap(bc.findViewById(R.id.badgelist3), "Norway");
        bc.findViewById(R.id.barbutton).performClick();
        ExplainBadgesActivity explain = open(ExplainBadgesActivity.class).get();
        explain.findViewById(R.id.badgebutton).performClick();
        // Paid, add mode turns on and the explanation screen closes itself.
        assertTrue(app().addBadgeMode && explain.isFinishing());
        // The pause and resume let the collection screen see add mode and relabel its bar button.
        c.pause().resume();
        idle();
        assertEquals(app().getString(R.string.done), ((TextView) bc.findViewById(R.id.barbutton)).getText().toString());
        ListView grid = bc.findViewById(R.id.badgelist1);
        tap(grid, "Norwegian grounds");
        yes();
        // my five Norwegian grounds, each a badge
        waitUntil("the badges made", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Norwegian grounds".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("5 "));
        assertTrue(app().badgeList.contains(301));
        // asked again: none new
        ShadowAlertDialog.reset();
        tap(grid, "Norwegian grounds");
        yes();
        waitUntil("no new badges", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("0 "));
        // The bar button, now labelled done, leaves add mode.
        bc.findViewById(R.id.barbutton).performClick();
        assertFalse(app().addBadgeMode);
    }
}
