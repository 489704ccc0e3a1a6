package com.valdemex.groundhopper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valdemex.ghlib.Ground;

import java.net.URL;

import org.junit.Test;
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
        int grounds = app.groundCount;
        app.selectedGround = g;
        app.selectedCountry = g.pCountry;
        Intent i = new Intent(app, GroundLogoActivity.class).putExtra("OG", 1);
        GroundLogoActivity ground = launch(GroundLogoActivity.class, i);
        ground.findViewById(R.id.resultsbutton).performClick();
        waitUntil("the years", () -> ShadowDialog.getLatestDialog() != null);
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
        assertTrue(app.myGrounds.contains(g));
    }
}
