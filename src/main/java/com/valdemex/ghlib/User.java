/*
 * Holds one user's profile, counters, loading flags and related matches in public fields,
 * identified by the database id passed to the constructor. Ground visits live in a map from ground
 * id to a visit string. getMissingGroundVisits reads one ground's visit count out of the
 * comma-separated missingGrounds text.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.HashMap;

public class User {
    public String facebookID;
    public String uid;
    public String firstName;
    public String lastName;
    public String location;
    public String nat;
    public Country country;
    public int countries;
    public int total;
    public int matches;
    public int matchesg1;
    public int matchesg2;
    public int grounds;
    public int groundCount;
    public int clubCount;
    public String clubID;
    public int completeLeagues = 0;
    public int completeLeaguesClubs = 0;
    public int sRank;
    public Club sRankClub;
    public HashMap<String, String> groundVisits;
    public HashMap<String, String> clubVisits = new HashMap<String, String>();
    public Boolean invisible;
    public Boolean earnedPlatinum = false;
    public Boolean onlyFriendsChat = false;
    public Boolean hasChat = false;
    public String emailAddress;
    public String DBID;
    public Boolean hasBadges;
    public Boolean badgesLoaded;
    public ArrayList<Integer> badgeList;
    public ArrayList<Badge> badges;
    public Match latestMatch;
    public Match lastMatch;
    public Match firstMatchEver;
    public Match firstMatch;
    public Match bestMatchEver;
    public Boolean hasProfilePicture;
    public String missingGrounds;
    public HashMap<String, String> cbCount;
    public ArrayList<Match> clubMatches;
    public int fixCount;
    public Boolean fcLoaded;
    public Boolean groundsLoaded;
    public Boolean matchesLoaded;

    /**
     * Sets counters to 0, flags to false and collections empty; fields it does not touch, such as
     * firstName, uid, total or invisible, keep Java defaults (null or 0).
     */
    public User(String iDBID) {
        DBID = iDBID;
        groundVisits = new HashMap<String, String>();
        nat = "";
        country = null;
        matches = 0;
        matchesg1 = 0;
        matchesg2 = 0;
        grounds = 0;
        hasBadges = false;
        badgesLoaded = false;
        badges = new ArrayList<Badge>();
        badgeList = new ArrayList<Integer>();
        latestMatch = null;
        firstMatchEver = null;
        bestMatchEver = null;
        hasProfilePicture = false;
        missingGrounds = "";
        cbCount = new HashMap<String, String>();
        fcLoaded = false;
        groundsLoaded = false;
        matchesLoaded = false;
        firstMatch = null;
        lastMatch = null;
        clubMatches = new ArrayList<Match>();
        fixCount = 0;
    }

    public void addGround(String groundID, String visits) {
        // put replaces any visit string already stored for the same ground id.
        groundVisits.put(groundID, visits);
    }

    // missingGrounds holds "groundID:visits" pairs separated by commas
    public int getMissingGroundVisits(String gid) {
        // Null and empty text both mean there are no entries, giving 0.
        if (missingGrounds == null) {
            return 0;
        } else if (missingGrounds.length() == 0) {
            return 0;
        } else {
            String[] gna = missingGrounds.split(",");
            for (String gn : gna) {
                // Example: with "12:3,45:1" and gid "45", the second pair splits into "45" and
                // "1", the id matches ignoring case, and 1 is returned; the first matching pair
                // wins, and a count that is not a number makes Integer.parseInt throw
                // NumberFormatException.
                String[] mn = gn.split(":");
                if (mn[0].equalsIgnoreCase(gid)) return Integer.parseInt(mn[1]);
            }
            // An id found in no pair also gives 0, so callers cannot tell it apart from a zero
            // count.
            return 0;
        }
    }
}
