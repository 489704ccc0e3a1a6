/*
 * Holds a club's details as public fields and links it to its country, league and ground. Boolean
 * flags such as top10Loaded, last5checked and gotFanclubs sit beside the lists they describe and
 * record whether that data has been filled in.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;

// contains the club's properties

public class Club {
	
	public String name, matchYears, twitter, twitterAccount, wikipediaURL, ticketURL;
	public Country pCountry;
	public League pLeague;
	public Ground pGround;
	public Boolean addedByUser = false;
	public Boolean nationalTeam = false;
	/**
	 * Stays null until addTop10 first runs, so check top10Loaded or null before iterating.
	 */
	public ArrayList<User> top10 = null;
	public Boolean top10Loaded = false;
	public Boolean matchesLoaded = false;
	public int fanCount, globalRank, nationalRank, nk;
	public Boolean matchCheckDone = false;
	public Boolean matchCheckFailed = false;
	public Boolean hasMatches = false;
	public int selfRank = -1;
	public Boolean loadedGH1 = false;
	public User gh1;
	public Boolean checkedTwitter = false;
	public String dbID;
	public int oppcount = 0;
	public Boolean last5checked = false;
	public ArrayList<Match> last5;
	public Boolean women;
	public int ucount;
	public Boolean gotDetails = false;
	public Match nextFixture;
	public int no1Count;
	public int timesSeen;
	public Boolean hasFanclubs;
	public Boolean gotFanclubs = false;
	public int nfanclubs;
	public ArrayList<Fanclub> fanclubs;
	public Boolean gotJapan;
	
	/**
	 * Only name comes from the argument: strings start empty, ranks and fanCount at zero, and
	 * last5 and fanclubs as empty lists, while top10, gh1 and nextFixture stay null.
	 */
	public Club(String n) {
		name = n;
		matchYears = "";
		twitter = "";
		twitterAccount = "";
		pLeague = null;
		pGround = null;
		hasFanclubs = false;
		
		nationalRank = 0;
		globalRank = 0;
		fanCount = 0;
		
		last5 = new ArrayList<Match>();
		women = false;
		
		wikipediaURL = "";
		
		fanclubs = new ArrayList<Fanclub>();
		
		gotJapan = false;
		ticketURL = "";
		
	}
	
	/**
	 * Creates the list on the first call, then appends without checking for duplicates, so a
	 * single add already sets top10Loaded to true.
	 */
	public void addTop10(User u) {
		if (top10 == null) {
			top10 = new ArrayList<User>();
		}
		top10.add(u);
		top10Loaded = true;
	}
}
