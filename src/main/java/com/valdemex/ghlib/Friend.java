/*
 * Holds one friend's profile and record of grounds and matches, fed from two sources. addGround
 * records a ground with a plain visit count in groundCount. addVisit files a Match under its
 * ground in groundVisits and keeps each such list sorted oldest first. Both feed the shared
 * grounds list, so a ground may have a count but no match list, or matches but no count. The
 * counting methods scan grounds or groundCount. yearMatchesDict goes stale until
 * updateYearMatchesDict rebuilds it from groundVisits.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Friend {

    // Properties
    public String uid, emailAddress, firstName="", lastName=""; // user info
    public Club sRankClub;
    public String facebookID;
    public int sRank;
    /**
     * Keys are club IDs; visitedClubsInLeague only tests whether a key is present, so the stored
     * values are never read here.
     */
    public HashMap<String, String> clubVisits = new HashMap<String, String>();
    public int completeLeagues=0, completeLeaguesClubs=0;
    public String matchesPerYear = "";
    public ArrayList<String> collapsedYears = new ArrayList<String>();
    public ArrayList<String> downloadedYears = new ArrayList<String>();
    /**
     * Keys are four-digit year strings and each list is ordered newest first; the whole map is
     * replaced by updateYearMatchesDict.
     */
    public HashMap<String, ArrayList<Match>> yearMatchesDict = new HashMap<String, ArrayList<Match>>();
    /**
     * missingGrounds holds comma-separated "name:count" pairs, e.g. "A:3,B:1", which
     * getMissingGroundVisits parses on each call.
     */
    public String missingGrounds="", DBID;
    public ArrayList<Ground> grounds, no1Grounds; //only grounds that have been visited
    /**
     * Per-ground match lists kept in ascending date order by addVisit; grounds added only through
     * addGround have no entry here.
     */
    public HashMap<Ground, ArrayList<Match>> groundVisits;
    /**
     * Written only by addGround and read by timesVisited and totalMatchVisits; addVisit and
     * removeVisit leave it unchanged.
     */
    public HashMap<Ground, Integer> groundCount;
    public String nat="";
    public Boolean loadedGrounds=true, groundsLoaded=false, fetchDetails=false, needsUpdate=false, detailsLoaded=false,
            onlyFriendsChat = false, hasChat = false;
    public Match newestMatch=null, latestMatch=null, firstMatchEver=null, bestMatchEver=null;
    public Boolean needsSaving=false, hasProfilePicture=false, picsMatchesLoaded=false;
    public String latestDBEntry="";
    public Country country=null;
    public int nMatches=0, nGrounds=0, nCountries=0, fixCount=0, picsCount=0;
    public Boolean hasBadges=false, badgesLoaded=false;
    public ArrayList<Badge> badges;
    public ArrayList<Integer> badgeList;
    public ArrayList<Match> picsMatches;
    public HashMap<String, String> bestMatchIDYear = new HashMap<String, String>();


    // Constructor
    public Friend(String dbID) {
        // The collections declared without an initializer are created here, so every method may
        // use them without null checks.
        DBID = dbID;
        nMatches = 0;
        grounds = new ArrayList<Ground>();
        no1Grounds = new ArrayList<Ground>();
        groundVisits = new HashMap<Ground, ArrayList<Match>>();
        groundCount = new HashMap<Ground, Integer>();
        badges = new ArrayList<Badge>();
        badgeList = new ArrayList<Integer>();
        picsMatches = new ArrayList<Match>();
    }


    // Methods
    public void addGround(Ground ground, int n) {

        // A null ground is ignored, so it never reaches grounds or groundCount.
        if (ground == null) {
            return;
        }

        if (!grounds.contains(ground)) {
            grounds.add(ground);
        }

        // put replaces any earlier count rather than adding to it: addGround(g, 2) followed by
        // addGround(g, 3) leaves 3.
        groundCount.put(ground, n);

    }

    public void addVisit(Match visit) {

        Ground ground = visit.ground;
        if (!grounds.contains(visit.ground)) {
            grounds.add(visit.ground);
        }

        // The first visit to a ground creates its list; later visits append to the existing one.
        ArrayList<Match> arr = groundVisits.get(ground);
        if (arr == null) {
            arr = new ArrayList<Match>();
        }
        arr.add(visit);
        groundVisits.put(ground, arr);

        // Sort
        Collections.sort(groundVisits.get(ground), new compareMatchDates());

    }


    public void removeVisit(Match match) {

        Ground ground = match.ground;
        // The ground must already have a visit list; otherwise visits is null and remove throws
        // NullPointerException.
        ArrayList<Match> visits = groundVisits.get(ground);
        visits.remove(match);
        // A ground leaves grounds only when its last visit is removed, even if addGround gave it a
        // count.
        if (visits.size() == 0) {
            groundVisits.remove(ground);
            grounds.remove(ground);
        }

    }

    /**
     * Orders matches oldest first by Date.compareTo.
     */
    protected class compareMatchDates implements Comparator<Match> {

        /*
        Companding Info:
            Negative number -> o1 < o2
            0               -> o1 == o2
            Positive number -> o1 > o2
            */

        @Override
        public int compare(Match obj1, Match obj2) {
            return obj1.date.compareTo(obj2.date);
        }

    }

    /**
     * Negating the Date comparison gives newest first; Date.compareTo returns only -1, 0 or 1, so
     * the negation cannot overflow.
     */
    protected class compareFriendMatchYearDates implements Comparator<Match> {

        /*
        Companding Info:
            Negative number -> o1 < o2
            0               -> o1 == o2
            Positive number -> o1 > o2
            */

        @Override
        public int compare(Match obj1, Match obj2) {
            return obj1.date.compareTo(obj2.date)*-1;
        }

    }

    public int visitedGroundsInCountry(Country country) {

        int n = 0;
        for (int i=0; i<grounds.size(); i++) {
            Ground ground = grounds.get(i);
            // Compared by reference, so grounds must share the same Country instance to be counted
            // together.
            if (ground.pCountry == country) {
                n++;
            }
        }

        return n;

    }

    public int visitedGroundsInLeague(League league) {

        int n = 0;

        for (Ground ground: grounds) {
            // Membership is decided by the ground's dbID string, not by the League.grounds list.
            if (league.groundIDs.contains(ground.dbID)) {
                n++;
            }
        }

        return n;

    }

    public int visitedClubsInLeague(League league) {

        int n = 0;

        for (String cid: league.clubIDs) {
            if (clubVisits.containsKey(cid)) {
                n++;
            }
        }

        return n;

    }

    /**
     * Returns the count stored by addGround, or 0 for a null ground or one without a count, even
     * if it has visits in groundVisits.
     */
    public int timesVisited(Ground ground) {

        if (ground == null) {
            return 0;
        }

        if (groundCount.containsKey(ground)) {
            return groundCount.get(ground);
        } else {
            return 0;
        }

    }

    public int totalMatchVisits() {

        if (groundCount.size() == 0) {
            return 0;
        }

        int n = 0;
        for (Ground key: groundCount.keySet()) {
            // Sums every stored count, e.g. grounds with counts 2 and 5 give 7.
            n += groundCount.get(key);
        }

        return n;

    }

    public int totalCountries() {

        // Collects distinct countries using List.contains, i.e. equals; grounds with a null
        // pCountry together count as one entry.
        ArrayList<Country> ctries = new ArrayList<Country>();
        for (int i=0; i<grounds.size(); i++) {
            Country ctry = grounds.get(i).pCountry;
            if (!ctries.contains(ctry)) {
                ctries.add(ctry);
            }
        }

        return ctries.size();

    }

    public Match getMatchByDBID(String mvid) {
        for (int i=0; i<grounds.size(); i++) {
            Ground ground = grounds.get(i);
            // grounds added through addGround may have no visit list
            if (groundVisits.get(ground) == null) {
                continue;
            }
            for (int j=0; j<groundVisits.get(ground).size(); j++) {
                Match v = groundVisits.get(ground).get(j);
                // Match IDs are compared ignoring case, and the first visit found in grounds order
                // is returned; null means no visit has that ID.
                if (mvid.equalsIgnoreCase(v.matchVisitDBID)) {
                    return v;
                }
            }
        }

        return null;

    }

    public String printFriend() {
        return "FRIEND: " + this.firstName + " " + this.lastName + ", " +
                this.uid + ", " + this.emailAddress;
    }

    private String dateAsDBString(Date someDate) {

        // Get a date to string in format YYYYMMDD or "" if date is null

        if (someDate == null)  {
            return "";
        }

        // Create calendar
        Calendar c = new GregorianCalendar();
        // The calendar uses the default time zone, so year, month and day are those local values.
        c.setTime(someDate);

        // Read day, month, year
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March comes back as 2 and becomes 3.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);

        String monthStr = "" + month;
        if (month < 10) {
            // Adding the int 0 to a String concatenates, so month 3 becomes "03".
            monthStr = 0 + monthStr;
        }

        String dayStr = "" + day;
        if (day < 10) {
            dayStr = 0 + dayStr;
        }

        // Month 3 and day 5 produce the year digits followed by "0305".
        return "" + year + monthStr + dayStr;

    }

    public void updateYearMatchesDict() {

        // Cleared first so years with no remaining matches disappear.
        yearMatchesDict.clear();

        HashMap<String, ArrayList<Match>> temp =
                new HashMap<String, ArrayList<Match>>();

        for (Ground ground: grounds) {
            ArrayList<Match> vs = groundVisits.get(ground);
            if (vs == null) {
                continue;
            }
            for (Match match: vs) {
                // The first four characters of the YYYYMMDD string are the year, so every match
                // here needs a non-null date.
                String year = dateAsDBString(match.date).substring(0,4);
                if (!temp.containsKey(year)) {
                    temp.put(year, new ArrayList<Match>());
                }
                temp.get(year).add(match);
            }
        }

        for (String year: temp.keySet()) {
            ArrayList<Match> mList = temp.get(year);
            // Each year's list is sorted newest first before it is stored.
            Collections.sort(mList, new compareFriendMatchYearDates());
            yearMatchesDict.put(year, mList);
        }

    }

    public int getMissingGroundVisits(String name) {

        if (missingGrounds == null) {
            return 0;
        }

        if (missingGrounds.length() == 0) {
            return 0;
        }

        int res = 0;
        // A ground name is matched ignoring case and the first match wins, e.g. "A:3,B:1" with
        // name "b" gives 1. A matching entry without ':' throws ArrayIndexOutOfBoundsException,
        // and a non-numeric count throws NumberFormatException.
        String[] missingParts = missingGrounds.split(",");
        for (String miss: missingParts) {
            String[] bits = miss.split(":");
            String ground = bits[0];
            if (ground.equalsIgnoreCase(name)) {
                res = Integer.parseInt(bits[1]);
                break;
            }
        }

        return res;

    }

}
