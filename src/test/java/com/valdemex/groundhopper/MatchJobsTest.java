package com.valdemex.groundhopper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;

import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs M1-M10: adding, checking in at, viewing, editing and exporting match visits. */
public class MatchJobsTest extends AppTestBase {

    /** The app as the launcher leaves it for the seeded user 70001. */
    private GroundhopperApplication start() {
        storeSession("70001", "sid70001");
        GroundhopperApplication a = app();
        a.doInit();
        a.doMoreInit(false);
        a.userLoggedIn = true;
        return a;
    }

    /** A league's clubs and grounds, as CountryGroundsActivity loads them. */
    private void league(String country, String league) throws Exception {
        URL u = new URL("https://data.stadiumapp.example/lg_" + country + "_" + league + ".data");
        assertTrue(app().parseBucketLeague(league, new String(u.openStream().readAllBytes(), UTF_8)));
    }

    /** Answers the dialog on top with its positive button. */
    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void m1_addVisitFromServerList() throws Exception {
        GroundhopperApplication app = start();
        league("1", "101");
        Ground g = app.grounds.get("74003");
        int grounds = app.groundCount, leagueGrounds = app.leagues.get("101").groundsVisited;
        addMatchAt(g);
        yes();
        YearPickerActivity years = (YearPickerActivity) follow();
        ListView yl = years.findViewById(R.id.yearlist);
        assertEquals(1, yl.getCount());
        yl.performItemClick(yl.getAdapter().getView(0, null, yl), 0, 0);
        MatchSearchActivity search = (MatchSearchActivity) follow();
        ListView ml = search.findViewById(R.id.matchlist);
        waitUntil("the matches", () -> ml.getCount() == 1);
        View row = ml.getAdapter().getView(0, null, ml);
        row.findViewById(R.id.plusbutton).performClick();
        yes();
        waitUntil("the stored visit", () -> g.visited == 1);
        View green = ml.getAdapter().getView(0, null, ml);
        assertEquals(View.GONE, green.findViewById(R.id.plusbutton).getVisibility());
        assertEquals(grounds + 1, app.groundCount);
        assertEquals(leagueGrounds + 1, app.leagues.get("101").groundsVisited);
        assertEquals(1, (int) app.myClubVisits.get("4003"));
        assertTrue(app.myGrounds.contains(g));
    }

    @Test
    public void m2_addVisitByHand() throws Exception {
        GroundhopperApplication app = start();
        league("1", "101");
        Ground g = app.grounds.get("74003");
        MatchActivity form = manualEntry(g);
        save(form);
        assertEquals(app.getString(R.string.bothteams), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        pickTeam(form, 5, "Molde");
        tapRow(form, 6);
        ResultPickerActivity result = (ResultPickerActivity) follow();
        ((Spinner) result.findViewById(R.id.homeSpinner)).setSelection(2);
        ((Spinner) result.findViewById(R.id.awaySpinner)).setSelection(1);
        idle();
        result.findViewById(R.id.barbutton).performClick();
        tapRow(form, 8);
        NotesActivity notes = (NotesActivity) follow();
        ((EditText) notes.findViewById(R.id.utfinfo)).setText("Cold evening");
        notes.findViewById(R.id.barbutton).performClick();
        Match m = app.selectedMatch;
        assertEquals("Bodø/Glimt", m.homeTeam.name);
        save(form);
        waitUntil("the stored visit", form::isFinishing);
        assertTrue(m.matchVisitDBID.length() > 0);
        assertEquals(2, m.homeScore);
        assertEquals(1, g.visited);
        assertEquals(1, (int) app.myClubVisits.get("4002"));

        MatchActivity again = manualEntry(g);
        pickTeam(again, 5, "Molde");
        save(again);
        assertEquals(app.getString(R.string.alreadyregistered), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, g.visited);
    }

    /** The ground screen's add-match button, up to the dialog it leads to. */
    private void addMatchAt(Ground g) {
        app().selectedGround = g;
        app().selectedCountry = g.pCountry;
        Intent i = new Intent(app(), GroundLogoActivity.class).putExtra("OG", 1);
        GroundLogoActivity ground = launch(GroundLogoActivity.class, i);
        ShadowDialog.reset();
        ground.findViewById(R.id.resultsbutton).performClick();
        waitUntil("the add-match dialog", () -> ShadowDialog.getLatestDialog() != null);
    }

    /** A ground's add-match, "enter manually": the visit form. */
    private MatchActivity manualEntry(Ground g) {
        addMatchAt(g);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return (MatchActivity) follow();
    }

    private void tapRow(MatchActivity form, int row) {
        ListView l = form.findViewById(R.id.matchlist);
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    private void save(MatchActivity form) {
        ListView l = form.findViewById(R.id.matchlist);
        l.getAdapter().getView(0, null, l).findViewById(R.id.barbutton).performClick();
        idle();
    }

    /** Home (row 3) or away (row 5) team, searched by name in the team picker. */
    private void pickTeam(MatchActivity form, int row, String name) {
        tapRow(form, row);
        TeamPickerActivity picker = (TeamPickerActivity) follow();
        EditText search = picker.findViewById(R.id.etclubsearch);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView l = picker.findViewById(R.id.teamlist);
        waitUntil("the clubs found", () -> l.getCount() > 0);
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        assertTrue(picker.isFinishing());
    }
}
