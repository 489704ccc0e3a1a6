/*
 * Groups the clubs and grounds of one competition, keeping both lists sorted by name. It also
 * holds ID lists that Friend uses to test membership by string. Visit totals such as
 * groundsVisited are changed by Ground as grounds gain a first visit or lose their last one.
 * removeClubGround drops a ground only when no other club on it belongs to this league.
 */
package com.valdemex.ghlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class League {

    // Properties
    public String name, dbID;
    public ArrayList<Club> clubs;
    public ArrayList<Ground> grounds;
    /**
     * The ID lists are matched against Ground.dbID and Friend.clubVisits keys, and nothing here
     * keeps them in step with grounds and clubs.
     */
    public ArrayList<String> groundIDs;
    public ArrayList<String> clubIDs;
    /**
     * groundsVisited is raised and lowered by Ground.addVisit and Ground.removeVisit.
     */
    public int level, clubsVisited, groundsVisited;
    public Boolean loaded=false, women;
    public Country pCountry;
    public int germanyRegion = 0;
    public String tableURL;
    public boolean expanded;
    public String logoURL;
    public int userGroundsVisited, userClubsVisited=0;
    public String friendStats;
    public boolean friendStatsLoaded;
    public Boolean includedFromServer=false, showStadiumVisits=true;
    public int selfRowHelper;
    public float visitedFraction;


    // Constructor
    public League(String lName) {
        name = lName;
        clubs = new ArrayList<Club>();
        grounds = new ArrayList<Ground>();
        groundIDs = new ArrayList<String>();
        clubIDs = new ArrayList<String>();
        groundsVisited = 0;
        clubsVisited = 0;
        tableURL = "";
        expanded = false;
        friendStatsLoaded = false;
        friendStats = "";
        women = false;
        logoURL = "";
    }


    // Methods
    protected class compareClubNames implements Comparator<Club> {

        /*
        Companding Info:
        Negative number -> o1 < o2
        0               -> o1 == o2
        Positive number -> o1 > o2
        */

        @Override
        public int compare(Club obj1, Club obj2) {
            return obj1.name.compareTo(obj2.name);
        }

    }

    protected class compareGroundNames implements Comparator<Ground> {

        /*
        Companding Info:
        Negative number -> o1 < o2
        0               -> o1 == o2
        Positive number -> o1 > o2
        */

        @Override
        public int compare(Ground obj1, Ground obj2) {
            return obj1.name.compareTo(obj2.name);
        }

    }

    public void addClub(Club club) {

        if (club == null) {
            // A null club is logged at verbose level under the tag "grnd" and skipped.
            Log.v("grnd", "Got null club!");
            return;
        }

        // Unlike addGround, there is no duplicate check, so adding the same club twice lists it
        // twice; the list is re-sorted by name after each add.
        clubs.add(club);

        Collections.sort(clubs, new compareClubNames());

        return;

    }

    public void removeClub(Club club) {

        if (club == null) {
            return;
        }

        clubs.remove(club);

    }

    public void addGround(Ground ground) {

        if (ground == null) {
            return;
        }

        // Duplicates are skipped, so the name sort runs only when a new ground is added.
        if (grounds.contains(ground)) {
            return;
        }

        grounds.add(ground);

        Collections.sort(grounds, new compareGroundNames());

    }


    public void removeClubGround(Club oldClub, Ground ground) {

        if (oldClub == null) {
            return;
        }

        if (ground == null) {
            return;
        }

        if (!grounds.contains(ground)) {
            return;
        }

        // The ground stays if any other club on it belongs to this league. For example, if clubs
        // C1 and C2 share it and both are in this league, removing C1 keeps the ground.
        Boolean deletable = true;
        for (Club gc: ground.clubs) {
            // The departing club is recognised by dbID ignoring case, so it never keeps the ground
            // itself.
            if (gc.dbID.equalsIgnoreCase(oldClub.dbID)) {
                continue;
            }
            // Every other club on the ground must have a non-null pLeague with a dbID here, or
            // this line throws.
            if (gc.pLeague.dbID.equalsIgnoreCase(dbID)) {
                deletable = false;
            }
        }

        if (deletable) {
            grounds.remove(ground);
        }

        return;

    }

    public int getGroundsVisited() {
        return groundsVisited;
    }

}
