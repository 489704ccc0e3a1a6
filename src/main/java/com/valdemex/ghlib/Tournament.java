/*
 * Holds a tournament's data in public fields and keeps two of its lists ordered as items arrive:
 * grounds by name and matches by date. addMatch picks the match order from whether any grounds are
 * recorded when it is called. With grounds, matches go oldest first with goesLast matches at the
 * end; with none, they go newest first. Each call re-sorts the whole match list.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Tournament {
    public String name;
    public String originalName;
    public ArrayList<Ground> grounds;
    public ArrayList<Match> matches;
    public ArrayList<Match> fixtures;
    public ArrayList<Tournament> indTournaments;
    public String dbTournament = "";
    public int year;
    public String countryID;
    public String country2;
    public int confedID;
    public Boolean isQualification;
    public String logoURL = "";
    public String masterCup = "";
    public int level;
    public Club champion = null;
    public Tournament qualificationTournament = null;
    public Boolean indLoaded;
    public Boolean fixLoaded = false;
    public String dbid = "";

    /**
     * name and originalName start equal; lists start empty, year at 0 and country strings empty,
     * while Boolean fields without an initialiser, such as isQualification, stay null.
     */
    public Tournament(String iname) {
        name = iname;
        originalName = iname;
        grounds = new ArrayList<Ground>();
        matches = new ArrayList<Match>();
        fixtures = new ArrayList<Match>();
        indTournaments = new ArrayList<Tournament>();
        indLoaded = false;
        year = 0;
        countryID = "";
        country2 = "";
    }

    protected class compareGroundNames implements Comparator<Ground> {

        @Override
        public int compare(Ground g1, Ground g2) {
            // String.compareTo is case sensitive, so "Zenit" sorts before "arena" because 'Z'
            // ranks below 'a'.
            return g1.name.compareTo(g2.name);
        }
    }

    protected class compareMatchDates implements Comparator<Match> { // matches flagged goesLast sort to the end

        @Override
        public int compare(Match m1, Match m2) {
            // A goesLast match ranks after any unflagged one whatever the dates, so even an
            // earlier-dated goesLast match returns 1 here.
            if (m1.goesLast && !m2.goesLast) {
                return 1;
            } else if (m2.goesLast && !m1.goesLast) {
                return -1;
            } else {
                // Matches flagged alike compare by date, oldest first.
                return m1.date.compareTo(m2.date);
            }
        }
    }

    protected class compareMatchDatesReverse implements Comparator<Match> { // newest first

        @Override
        public int compare(Match m1, Match m2) {
            return m1.date.compareTo(m2.date) * -1;
        }
    }

    public void addGround(Ground ground) {
        // contains uses equals, so a ground already present is ignored and the list is not
        // re-sorted.
        if (!grounds.contains(ground)) {
            grounds.add(ground);
            Collections.sort(grounds, new compareGroundNames());
        }
    }

    public void addMatch(Match match) {
        // Matches are appended without any duplicate check.
        matches.add(match);
        if (grounds.size() > 0) {
            Collections.sort(matches, new compareMatchDates());
        } else {
            Collections.sort(matches, new compareMatchDatesReverse());
        }
    }
}
