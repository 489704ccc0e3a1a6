/*
 * Holds one badge record in public fields: its type and date, the linked ground, club and match,
 * display text, medal counts, and fixture, match and user-ranking lists, each with a loaded flag.
 * Two constructors prepare different subsets of these fields, one from a date and one from a type.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Date;

public class Badge {
	
	public long data;
	public String[] streak;
	public Boolean retired = false;
	public Boolean isDerby = false;
	public int type;
	public Date date;
	public Ground ground;
	public Club club;
	public Match match;
	public String leagueName;
	public String clubsLeagueID;
	public String header;
	public String txt;
	public String icon;
	public Boolean wasDisplayed = false;
	public String rival1;
	public String rival2;
	public Boolean fixturesLoaded;
	public ArrayList<Match> fixtures;
	public Boolean qMatchesLoaded;
	public ArrayList<Match> qMatches;
	public Boolean rankingLoaded;
	public ArrayList<User> userRanking;
	public String translatedText;
	public int gridorder;
	public String dateString = "";
	public String countryid;
	
	public int bronze, silver, gold;
	public int grid;
	public String url;
	public Boolean userAdd;
	
	/**
	 * Sets the date and empties the text fields; type stays 0, and the fixture, match and ranking
	 * lists and their loaded flags are not set here.
	 */
	public Badge (Date d) {
		date = d;
		match = null;
		ground = null;
		leagueName = "";
		clubsLeagueID = "";
		header = "";
		txt = "";
		icon = "";
		wasDisplayed = false;
		rival1 = "";
		rival2 = "";
		grid = 0;
		url = "";
		userAdd = false;
		countryid = "";
		translatedText = "";
	}
	
	/**
	 * Sets the type with no date, creates empty fixture, match and ranking lists with their loaded
	 * flags false, and zeroes the bronze, silver and gold counts.
	 */
	public Badge (int t) {
		type = t;
		date = null;
		match = null;
		leagueName = "";
		header = "";
		txt = "";
		icon = "";
		wasDisplayed = false;
		rival1 = "";
		rival2 = "";
		fixturesLoaded = false;
		fixtures = new ArrayList<Match>();
		qMatchesLoaded = false;
		qMatches = new ArrayList<Match>();
		rankingLoaded = false;
		userRanking = new ArrayList<User>();
		club = null;
		bronze = 0;
		silver = 0;
		gold = 0;
		countryid = "";
		url = "";
		
	}

}
