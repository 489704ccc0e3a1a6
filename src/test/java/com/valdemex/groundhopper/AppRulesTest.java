/*
 * Tests GroundhopperApplication's record parsing, date, distance, decoding and hashing helpers on
 * the application instance Robolectric creates. The instance is initialised by doInit before each
 * test. Ground and club records are pipe-separated strings; a record given only by its id looks up
 * what an earlier full record added.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;
import android.util.Base64;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/** The rules of GroundhopperApplication that the jobs rest on, through the class as the app creates it. */
public class AppRulesTest extends AppTestBase {

    private GroundhopperApplication app;

    @Before
    public void init() {
        app = app();
        // doInit runs before each test: the record lookups need the app's loaded tables, such as
        // country "1" that the last test checks.
        app.doInit();
    }

    @Test
    public void groundAndClubRecords() {
        // The fields go id|name|country id|latitude|longitude|capacity|city, then one more, as the
        // asserts below read them back.
        Ground g = app.addGroundIfNotExists("79001|Test Arena|1|59.9|10.7|12000|Oslo|0");
        assertEquals("Test Arena", g.name);
        assertEquals("1", g.pCountry.dbID);
        assertEquals(59.9, g.latitude, 1e-9);
        assertEquals(12000, g.iCap);
        assertEquals("Oslo", g.city);
        // A bare id of a ground already added returns that same object rather than a new record.
        assertSame(g, app.addGroundIfNotExists("79001"));
        assertNull(app.addGroundIfNotExists("79002"));
        // A full record whose country id isn't loaded is refused like an unknown id.
        assertNull(app.addGroundIfNotExists("79003|Nowhere|424242|1|1"));
        // Server error replies are never taken as records.
        assertNull(app.addGroundIfNotExists("error"));
        assertNull(app.addGroundIfNotExists("Server authentication error!"));

        // The club names ground 79001 by id, so its pGround is the object added above, not a copy.
        Club c = app.addClubIfNotExists("49001|Test FK|1||79001|Test Arena|1|59.9|10.7");
        assertEquals("Test FK", c.name);
        assertSame(g, c.pGround);
        assertEquals("991", c.pLeague.dbID);
        assertSame(c, app.addClubIfNotExists("49001"));
        assertNull(app.addClubIfNotExists("49002"));
        assertNull(app.addClubIfNotExists(""));
    }

    @Test
    public void fixtureWithAnUnknownGroundIsDropped() {
        assertNull(app.parseFixtureStringExt("20261215@@4001@@4002@@18:00@@1@@Eliteserien@@79999"));
    }

    @Test
    public void datesAreYearMonthDay() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time of day, so the millis equal what dbStringAsMS gives for the bare
        // date; otherwise the current hour would make them differ.
        c.clear();
        c.set(2024, Calendar.MARCH, 7);
        assertEquals("20240307", app.dateAsDBString(c.getTime()));
        assertEquals(c.getTimeInMillis(), app.dbStringAsMS("20240307"));
        assertEquals(0, app.dbStringAsMS("junk"));
    }

    @Test
    public void groundDistancesFromMyPosition() {
        Ground near = app.addGroundIfNotExists("79011|Near|1|59.91|10.75");
        // A ground at 0,0 counts as having no position.
        Ground unplaced = app.addGroundIfNotExists("79012|Unplaced|1|0|0");
        Location me = new Location("test");
        me.setLatitude(59.90);
        me.setLongitude(10.75);
        app.myLocation = me;
        app.calculateGroundDistances("test");
        // The two points differ by 0.01 degrees of latitude: 0.01 × about 111.2 km per degree is
        // about 1112 m, within 5 of 1113.
        assertEquals(1113, near.distance, 5);
        assertEquals(Ground.kLargeDistance, unplaced.distance, 0);
    }

    @Test
    public void dataFilesAndPasswordHash() {
        // decrypt takes Base64 of UTF-8 bytes; the non-ASCII letter checks that the bytes are
        // decoded as UTF-8.
        String encoded = Base64.encodeToString("1|Æ@@2".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        assertEquals("1|Æ@@2", app.decrypt(encoded));
        // sha1 returns 40 lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", app.sha1("abc"));
        assertNotNull(app.countries.get("1"));
    }
}
