/*
 * Holds one stadium together with its clubs, its match visits and a visit counter that also
 * updates counters on its Country and on its clubs' Leagues. Clubs are kept in league-level order
 * and visits in ascending date order, with matchIDs recording visit IDs. addVisit and removeVisit
 * change the country and league totals only when visited moves between 0 and 1, and registerVisits
 * sets the counter directly. pCountry must be set before visits are recorded or the info line is
 * built. The class also turns the capacity text into an int and builds display text from the
 * clubs.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Ground {

    // Properties
    public String name, dbID;
    public ArrayList<Match> visits;
    /**
     * IDs are only ever appended, by addVisit and addDownloadedVisit; addDownloadedVisit checks
     * this list to skip visits it already holds.
     */
    public ArrayList<String> matchIDs; //for duplicates
    /**
     * visited is changed by addVisit, removeVisit and registerVisits, but not by
     * addDownloadedVisit.
     */
    public int visited, shownVisits, clubGroundVisits;
    public Boolean matchCheckDone=false, matchCheckFailed=false, hasMatches=false;
    public String matchYears="", firstDate="";
    public Boolean loadedGH1=false;
    public User gh1=null;
    public Country pCountry;
    public ArrayList<User> top10;
    public Boolean top10Loaded = false, other;
    public double latitude, longitude, distance=kLargeDistance;
    public String city, credit="", capacity="", altName1="", altName2="", altName3="",
            address="", wikipediaURL="";
    public ArrayList<Club> clubs;
    /**
     * Integer form of capacity, filled only when setICap runs.
     */
    public int iCap;
    public Boolean gotCredit=false, demolished=false, gotExtraInfo=false, matchesLoaded=false,
            official=false;
    public Match nextFixture=null;
    public Boolean gotJapan = false;

    // Constants
    public static final double kLargeDistance = 400000;


    // Constructor
    public Ground(String gname) {
        name = gname;
        clubs = new ArrayList<Club>();
        visits = new ArrayList<Match>();
        matchIDs = new ArrayList<String>();
        visited = 0;
        loadedGH1 = false;
        gh1 = null;
        distance = kLargeDistance;
    }


    // Methods
    protected class compareLevels implements Comparator<Club> {

        /*
        Companding Info:
            Negative number -> o1 < o2
            0               -> o1 == o2
            Positive number -> o1 > o2
            */

        @Override
        public int compare(Club obj1, Club obj2) {

            if ((obj1.pLeague == null) && (obj2.pLeague == null)) {
                return obj1.name.compareTo(obj2.name);
            }

            if ((obj1.pLeague == null) && (obj2.pLeague != null)) {
                return 1;
            }

            if ((obj1.pLeague != null) && (obj2.pLeague == null)) {
                return -1;
            }

            // From here Leagues are not null!
            if (obj1.pLeague.women && !obj2.pLeague.women) {  // men above women
                return 1;
            }
            if (!obj1.pLeague.women && obj2.pLeague.women) {
                return -1;
            }

            if (obj1.pLeague.level != obj2.pLeague.level) {
                return obj1.pLeague.level - obj2.pLeague.level;
            }
            return obj1.name.compareTo(obj2.name);
        }

    }

    public void addClub(Club club) {

        if (club == null) {
            return;
        }

        // A club already present (by equals) is skipped, so no re-sort happens.
        if (clubs.contains(club)) {
            return;
        }

        clubs.add(club);

        // Re-sorted after each insert so clubs.get(0) is always the highest-ranked club, which
        // subtitle shows first.
        Collections.sort(clubs, new compareLevels());

        return;

    }

    public void removeClubs() {

        // Only clubs whose pGround is this ground lose their back-pointer; every club is then
        // dropped from the list.
        for (Club club: clubs) {
            if (club.pGround == this) {
                club.pGround = null;
            }
        }

        clubs.clear();

    }

    public void addVisit(Match visit) {

        // Add visit to array
        visits.add(visit);

        // Sort
        Collections.sort(visits, new compareDates());

        // The ID is appended even if it is already present; only addDownloadedVisit checks for
        // duplicates.
        matchIDs.add(visit.matchVisitDBID);

        visited++;

        // On the first visit the country total rises by 1 and each distinct league of the ground's
        // clubs rises by 1; pCountry must not be null here.
        if (visited == 1) {
            pCountry.groundsVisited += 1;
            // Go through clubs and add visit to league (once a league: clubs may share the ground)
            ArrayList<League> counted = new ArrayList<League>();
            for (int i=0; i<clubs.size(); i++) {
                Club club = clubs.get(i);
                if (club.pLeague != null && !counted.contains(club.pLeague)) {
                    club.pLeague.groundsVisited += 1;
                    counted.add(club.pLeague);
                }
            }
        }

    }

    /**
     * Adds a visit only if its matchVisitDBID is new, and leaves visited and the country and
     * league totals unchanged.
     */
    public void addDownloadedVisit(Match visit) {

        if (!matchIDs.contains(visit.matchVisitDBID)) {
            visits.add(visit);
            Collections.sort(visits, new compareDates());
            matchIDs.add(visit.matchVisitDBID);
        }

    }

    /**
     * Sets the count outright and adds 1 to the country total whatever the previous count was, so
     * calling it twice adds 2; league totals are not changed.
     */
    public void registerVisits(int n) {
        visited = n;
        pCountry.groundsVisited += 1;
    }

    public void removeVisit(Match visit) {

        visits.remove(visit);

        visited--;

        // Going from 1 to 0 visits reverses the first-visit increments made by addVisit.
        if (visited == 0) {
            pCountry.groundsVisited += -1;
            // Go through clubs and remove visit from league (once a league, as in addVisit)
            ArrayList<League> counted = new ArrayList<League>();
            for (int i=0; i<clubs.size(); i++) {
                Club club = clubs.get(i);
                if (club.pLeague != null && !counted.contains(club.pLeague)) {
                    club.pLeague.groundsVisited += -1;
                    counted.add(club.pLeague);
                }
            }
        }

    }

    public Match getMatch(int index) {

        return null;

    }

    /**
     * Builds one line per club in sorted order. A league name is added in parentheses for a lone
     * club at level 90 or lower, or in the multi-club case for levels below 90. Example: clubs A
     * (league X, level 1) and B (no league) give "A (X)\nB".
     */
    public String subtitle() {

        String sss = "";
        if (clubs.size() == 0) {
            return "";
        } else if (clubs.size() == 1) {
            Club club = clubs.get(0);
            League lg = club.pLeague;
                    if ((lg != null) && (lg.level <= 90)) {
                        sss = club.name + " (" + lg.name + ")";
                    } else {
                        sss = club.name;
                    }
        } else {
            Club club = clubs.get(0);
            sss = club.name;
            League lg = club.pLeague;
            if ((lg != null) && (lg.level < 90)) {
                    sss += " (" + lg.name + ")";
            }
            for (int i=1; i<clubs.size(); i++) {
                Club club2 =  clubs.get(i);
                sss += "\n" + club2.name;
                League lg2 = club2.pLeague;
                if ((lg2 != null) && (lg2.level < 90)) {
                    sss += " (" + lg2.name + ")";
                }
            }
        }

        return sss;

    }


    public void setICap() {

        if (capacity == null) {
            iCap = 0;
            return;
        }
        // Spaces are removed first, so "12 000" parses as 12000.
        String capacity1 = capacity.replace(" ", "");
        // "?", an empty string, "-" and any text parseInt rejects (such as "12,000") all leave
        // iCap at 0.
        if (capacity1.equalsIgnoreCase("?")) {
            iCap = 0;
            return;
        }
        if (capacity1.length()==0) {
            iCap = 0;
            return;
        }
        if (capacity1.equalsIgnoreCase("-")) {
            iCap = 0;
            return;
        }
        try {
            iCap = Integer.parseInt(capacity1);
        } catch (Exception e) {
            iCap = 0;
        }

    }

    public void addTop10(User user) {

        // The list is created on first use, and top10Loaded is set after each add; the list has no
        // size limit.
        if (top10 == null) {
            top10 = new ArrayList<User>();
        }

        top10.add(user);

        top10Loaded = true;

    }

    /**
     * Produces the pipe-separated line dbID|name|country dbID|latitude|longitude, and throws if
     * pCountry is null.
     */
    public String getGroundInfo() {
        return dbID + "|" + name + "|" +
                pCountry.dbID + "|" + latitude + "|" + longitude;
    }

    /**
     * Orders visits oldest first, so every visit needs a non-null date.
     */
    protected class compareDates implements Comparator<Match> {

        @Override
        public int compare(Match obj1, Match obj2) {
            return obj1.date.compareTo(obj2.date);
        }

    }

}
