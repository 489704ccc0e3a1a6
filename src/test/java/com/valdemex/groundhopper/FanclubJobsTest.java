/*
 * Exercises the fan club screens: reaching a fan club from a club page, its details and number
 * ones, leaving it, joining another by code, the ranked member list with one member's profile, and
 * the photos. The private helpers repeat ClubJobsTest's text flattening and add readers for the
 * latest AlertDialog's title or message, which return an empty string when no dialog exists. Every
 * navigation step waits on a flag of app().selectedClub, selectedFanclub or the selected member
 * before reading views, since these load on background threads.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdemex.ghlib.Fanclub;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs K1-K4: fan clubs. */
public class FanclubJobsTest extends AppTestBase {

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row texts of a list, "|" after each row. */
    private String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(texts(l.getAdapter().getView(i, null, l)).trim()).append('|');
        return sb.toString();
    }

    /**
     * Visibility is checked first for any view, so a hidden TextView or group contributes nothing
     * and none of its children are read.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Renders the row, clicks it by index, runs the looper and launches whatever screen the click
     * started.
     */
    private Activity tap(ListView l, int row) {
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
        idle();
        return follow();
    }

    /** The title of the app's latest error message. */
    private String errorShown() {
        // Reads the dialog's title through its shadow; an empty string means no dialog has been
        // shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getTitle().toString();
    }

    /** The club page's fan clubs, then the fan club in row {@code row}, loaded. */
    private Activity fanclubOf(Activity club, int row) {
        // The club's details must be in before the fan club list is opened. The list itself is
        // tapped only once gotFanclubs holds.
        waitUntil("the club's details", () -> app().selectedClub.gotDetails);
        club.findViewById(R.id.llFanclubs).performClick();
        ListView list = follow().findViewById(R.id.fclfclist);
        waitUntil("the fan clubs", () -> app().selectedClub.gotFanclubs);
        return loaded(tap(list, row));
    }

    private Activity loaded(Activity fanclub) {
        // Details and number ones load separately, and both must be in before any text of the fan
        // club is read.
        waitUntil("the fan club and its number ones", () -> app().selectedFanclub.gotDetails && app().selectedFanclub.gotNo1);
        return fanclub;
    }

    /** Kjernen, the fan club of the user's favourite club (the club logo of the drawer's profile row). */
    private Activity kjernen() {
        UserDrawerActivity home = signedIn();
        ListView d = home.findViewById(R.id.left_drawer);
        // Row 1 is the drawer's profile row, whose club logo opens the favourite club; fan club
        // row 0 is then opened.
        d.getAdapter().getView(1, null, d).findViewById(R.id.clubLogo).performClick();
        Activity club = follow();
        return fanclubOf(club, 0);
    }

    private String numberOne(Activity fc) {
        // Gives "name, visits", e.g. "A, 7 visits", or "..., ..." where names are hidden.
        return text(fc, R.id.gh1username) + ", " + text(fc, R.id.gh1uservisits);
    }

    @Test
    public void k1_fanclubDetailsNumberOnesAndLeave() {
        Activity fc = kjernen();
        // The member count reads 2 before leaving and 1 after.
        assertEquals("Kjernen Norway 2", text(fc, R.id.fcName) + " " + text(fc, R.id.fcCountryName) + " "
                + text(fc, R.id.membersLabel));
        assertTrue(fc.findViewById(R.id.memberIcon).isShown());
        assertEquals("Ola Nordmann, 7 " + fc.getString(R.string.gh1visits), numberOne(fc));
        assertEquals("#1 Lerkendal Stadion: Kari Hansen", text(fc, R.id.gh1g1header) + ": " + text(fc, R.id.gh1g1username));
        assertEquals(View.GONE, fc.findViewById(R.id.gh1g2view).getVisibility());
        assertEquals("Ola Nordmann", text(fc, R.id.gh1mostusername));
        fc.findViewById(R.id.memberIcon).performClick();
        // The positive button leaves the fan club. The wait needs both the membership list to drop
        // 80001 and the reload of the number ones to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the fan club reloaded", () -> !app().fanclubIDs.contains("80001") && app().selectedFanclub.gotNo1);
        assertEquals("1", text(fc, R.id.membersLabel));
        assertFalse(fc.findViewById(R.id.memberIcon).isShown());
        assertEquals("Kari Hansen, 5 " + fc.getString(R.string.gh1visits), numberOne(fc));
        // The backend's session reply no longer contains the fan club's id.
        assertFalse(post("renewsessionappen", "gUserDBID=70001&gSID=sid70001").contains("80001"));
        fc.findViewById(R.id.picsContainer).performClick();
        // Photos are for members only, so after leaving the click shows the membersonly error.
        assertEquals(fc.getString(R.string.membersonly), errorShown());
    }

    @Test
    public void k1_blurredFanclubHidesNamesFromNonMembers() {
        UserDrawerActivity home = signedIn();
        ListView d = home.findViewById(R.id.left_drawer);
        d.performItemClick(null, 5, 5);
        Activity mine = follow();
        EditText field = mine.findViewById(R.id.etclubsearch);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText("arsenal");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = mine.findViewById(R.id.teamlist);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        assertEquals("Arsenal|", rows(list));
        Activity fc = fanclubOf(tap(list, 0), 0);
        assertEquals("Arsenal Scandinavia", text(fc, R.id.fcName));
        // For a non-member of a blurred fan club, the names show as "...", and the members
        // container gives the membersonly error.
        assertTrue(app().selectedFanclub.blur);
        assertEquals("..., ...", numberOne(fc));
        assertEquals("...", text(fc, R.id.gh1mostcountriesusername));
        fc.findViewById(R.id.membersContainer).performClick();
        assertEquals(fc.getString(R.string.membersonly), errorShown());
    }

    @Test
    public void k2_myFanclubsAndJoinWithCode() {
        UserDrawerActivity home = signedIn();
        ListView d = home.findViewById(R.id.left_drawer);
        // Drawer position 11 opens the user's own fan clubs.
        d.performItemClick(null, 11, 11);
        Activity admin = follow();
        ListView list = admin.findViewById(R.id.fclist);
        waitUntil("my fan clubs", () -> app().fanclubsDownloaded);
        assertEquals("Kjernen|", rows(list));
        EditText code = admin.findViewById(R.id.etcode);
        View ok = admin.findViewById(R.id.okbutton);
        code.setText("GUNS4");
        // A five-character code leaves the ok button disabled; the six-character codes below are
        // sent.
        assertFalse(ok.isEnabled());
        code.setText("NOPE00");
        ok.performClick();
        // An unknown code comes back as an error title, while an existing membership comes back as
        // a message, so the two are read by different helpers.
        waitUntil("the code check", () -> admin.getString(R.string.invalidcode).equals(errorShown()));
        // The code is given in lower case here.
        code.setText("rose01");
        ok.performClick();
        waitUntil("the code check", () -> admin.getString(R.string.alreadymember).equals(message()));
        code.setText("GUNS42");
        ok.performClick();
        waitUntil("the join question", () -> message().contains("Arsenal Scandinavia"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Joining adds the fan club as a second row, and the backend's fan club list includes
        // 80002.
        waitUntil("the join", () -> list.getAdapter().getCount() == 2);
        assertEquals("Kjernen|Arsenal Scandinavia|", rows(list));
        assertTrue(post("getfanclubsforuserext", "gUserDBID=70001&gSID=sid70001").contains("80002/-/Arsenal Scandinavia"));
        Activity fc = loaded(tap(list, 1));
        assertTrue(fc.findViewById(R.id.memberIcon).isShown());
        // a member sees the names of a fan club that hides them from others
        assertEquals("2 Ola Nordmann", text(fc, R.id.membersLabel) + " " + text(fc, R.id.gh1mostusername));
    }

    private String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or the dialog has no message view.
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    @Test
    public void k3_membersRankedAndAMember() {
        Activity fc = kjernen();
        fc.findViewById(R.id.gh1view).performClick();
        waitUntil("the members", () -> app().selectedFanclub.gotMembers);
        Activity stats = follow();
        assertEquals(fc.getString(R.string.no1supporter), text(stats, R.id.fcstatsstatname));
        ListView list = stats.findViewById(R.id.fclstatsfclist);
        // Members are ranked by visits: 7, then 5.
        assertEquals("1 Ola Nordmann 7|2 Kari Hansen 5|", rows(list));
        Activity kari = tap(list, 1);
        Fanclub f = app().selectedFanclub;
        // The member's bio loads after their screen opens, so the wait comes before the first
        // read.
        waitUntil("Kari's bio", () -> f.getSelectedUser().fcLoaded);
        assertEquals("Kari Hansen", text(kari, R.id.userName));
        assertEquals("Rosenborg Norway 2", text(kari, R.id.rankClub) + " " + text(kari, R.id.userCountry) + " "
                + text(kari, R.id.userRank));
        assertEquals(kari.getString(R.string.firstmatch) + " Lerkendal Stadion", text(kari, R.id.first3Label) + " "
                + text(kari, R.id.first3GroundLabel));
        assertTrue(kari.findViewById(R.id.last3View).isShown());
        kari.findViewById(R.id.rankView).performClick();
        Activity clubStats = follow();
        waitUntil("Kari's Rosenborg matches", () -> f.getSelectedUser().matchesLoaded);
        // The member's rank view leads to their club stats. After matchesLoaded holds, five club
        // matches are expected.
        assertEquals("Rosenborg: Kari Hansen ( #2 )", text(clubStats, R.id.clubName) + ": " + text(clubStats, R.id.userRank));
        assertEquals(5, f.getSelectedUser().clubMatches.size());
        // The fan club screen is still alive, so its countries view can be clicked after the
        // others have been opened.
        fc.findViewById(R.id.gh1mostcountriesview).performClick();
        assertEquals(fc.getString(R.string.countries), text(follow(), R.id.fcstatsstatname));
    }

    @Test
    public void k4_fanclubPhotos() {
        Activity fc = kjernen();
        fc.findViewById(R.id.picsContainer).performClick();
        RecyclerView rv = follow().findViewById(R.id.rvPhotos);
        waitUntil("the photos", () -> rv.getAdapter().getItemCount() > 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each item gets its own holder of view type 0 and is bound directly, so the texts are
            // read without the RecyclerView laying out any children.
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(h, i);
            sb.append(texts(h.itemView).trim()).append('|');
        }
        // The seed's matches are 300 and 90 days old.
        java.util.function.IntFunction<String> daysAgo = d -> java.time.LocalDate.now().minusDays(d)
                .format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", java.util.Locale.getDefault()));
        // The dates are formatted with the default locale as "d MMMM yyyy", counted back from
        // today, so the expectation holds on any day.
        assertEquals("Ola Nordmann " + daysAgo.apply(300) + " Ullevaal Stadion Norway - Sweden|"
                + "Kari Hansen " + daysAgo.apply(90) + " Lerkendal Stadion Rosenborg - Vålerenga|", sb.toString());
    }
}
