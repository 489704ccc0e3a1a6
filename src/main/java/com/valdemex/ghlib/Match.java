/*
 * Represents one match, or one user's visit to a match, with its date, teams, ground, score,
 * squads and database IDs. It also carries fields filled in during registration, checks for other
 * users, head-to-head loading and badge awarding. The dated constructor initialises more fields
 * than the undated one. Code creating an undated Match must set the rest, such as headToHead,
 * myH2H, badges and youtube, before use. setDate and getActText build a date and a one-line text
 * from the stored fields.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class Match {

    // Properties
    public String groundID;
    public Boolean isDerby, isBadgeTournament, unknown, hideNearby, hasPicture, checkedPicture,
            isOpenCloseMatch;
    /**
     * The date is the sort key for the comparators in Friend and Ground, so it must be set before
     * a match is added there.
     */
    public Date date;
    public ArrayList<String> badgeStrings;
    public Club homeTeam, awayTeam;
    // Derby properties
    public String derbyName="";
    public String homeTeamName="", awayTeamName="";
    public Ground ground;
    public int homeScore, awayScore, numberOfOtherUsers=0;
    public String attendance, info;
    public ArrayList<String> homeSquad, awaySquad;
    public Boolean homeSquadRegistered=false, awaySquadRegistered=false;
    /**
     * Friend.getMatchByDBID and Ground's duplicate check both look up matches by matchVisitDBID.
     */
    public String matchDBID="", matchVisitDBID="", homeTeamDBID="", awayTeamDBID="",
            unknownHomeID="", unknownAwayID="", dbTimeStamp="", kickoff="", competition="",
            ticketURL="";
    public int hasLineups;
    // Transient properties
    public Boolean searchMatchAlreadyRegistered=false,
            friendMatchAlreadyRegistered=false,
            beingRegistered=false,
            prov=false, checkedOtherUsers=false;
    public ArrayList<User> otherUsers;
    public ArrayList<Friend> otherFriends;
    public String fixtureID, mvDetails="";
    public int tournamentStage;
    public boolean goesLast, earnedBadge;
    public ArrayList<Badge> badges;
    public String badgeString;
    // Transient properties: H2H History
    public Boolean h2hLoaded, gotMatchDetails=false, gotMvHist=false, hasTicket=false,
            checkedNumberOfOtherUsers;
    public ArrayList<Match> headToHead, myH2H;
    public int h2hH, h2hU, h2hB, myh2hH, myh2hU, myh2hB;
    public String youtube;
    public boolean isFixture;
    // Badge awarding stuff
    public long badgeCountries, badgeGrounds, badgeHTMatches, badgeATMatches, badgeMatchVisits, badgeGroundAnniversaryVisits;
    public League badgeCompleteLeague;


    // Constructor
    public Match(Date mDate) {

        // Sets every Boolean flag read elsewhere to false, so none of them is left null.
        isDerby = false;
        isBadgeTournament = false;
        unknown = false;
        hideNearby = false;
        isOpenCloseMatch = false;
        badgeStrings = new ArrayList<String>();
        date = mDate;
        homeTeam = null;
        awayTeam = null;
        ground = null;
        homeScore = 0;
        awayScore = 0;
        attendance = "";
        info = "";
        homeSquad = new ArrayList<String>();
        awaySquad = new ArrayList<String>();
        matchDBID = "";
        matchVisitDBID = "";
        fixtureID = "";
        homeTeamDBID = "";
        awayTeamDBID = "";
        dbTimeStamp = "";
        kickoff = "";
        competition = "";
        checkedNumberOfOtherUsers = false;

        otherUsers = new ArrayList<User>();
        otherFriends = new ArrayList<Friend>();
        hasPicture = false;
        checkedPicture = false;
        tournamentStage = 0;
        isFixture = false;
        youtube = "";
        goesLast = false;
        earnedBadge = false;
        badges = new ArrayList<Badge>();
        badgeString = "";
        h2hLoaded = false;
        headToHead = new ArrayList<Match>();
        myH2H = new ArrayList<Match>();
        h2hH = 0; h2hU = 0; h2hB = 0;
        myh2hH = 0; myh2hU = 0; myh2hB = 0;

    }


    // Constructor without date
    public Match() {
        isDerby = false;
        isBadgeTournament = false;
        unknown = false;
        hideNearby = false;
        isOpenCloseMatch = false;
        badgeStrings = new ArrayList<String>();
        date = null;
        homeTeam = null;
        awayTeam = null;
        ground = null;
        homeScore = 0;
        awayScore = 0;
        attendance = "";
        info = "";
        homeSquad = new ArrayList<String>();
        awaySquad = new ArrayList<String>();
        matchDBID = "";
        matchVisitDBID = "";
        dbTimeStamp = "";
        homeTeamDBID = "";
        awayTeamDBID = "";
        kickoff = "";
        competition = "";
        otherUsers = new ArrayList<User>();
        otherFriends = new ArrayList<Friend>();
        hasPicture = false;
        checkedPicture = false;
        badgeString = "";
        tournamentStage = 0;
        isFixture = false;
        goesLast = false;
        hasTicket = false;

    }

    public void setDate(int y, int m, int d) {
        // Months are zero-based, so setDate(y, 0, d) means January; the time is midnight in the
        // default time zone.
        date = new GregorianCalendar(y, m, d).getTime();
    }

    // Methods

    public String getActText(String jetzt) {

        String sss;
        // Non-empty name strings take precedence over Club.name. The name fields must be non-null,
        // and homeTeam or awayTeam must be set when its name string is empty. Example: jetzt
        // "Now", names "A" and "B", ground "G" give "Now: A - B *at* G".
        sss = jetzt + ": " + (homeTeamName.length() > 0 ? homeTeamName : homeTeam.name) +
                " - " + (awayTeamName.length() > 0 ? awayTeamName : awayTeam.name);
        if (ground != null) {
            sss += " *at* " + ground.name;
        }
        return sss;

    }

}
