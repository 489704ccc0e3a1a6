/*
 * Holds a country's leagues, other grounds, tournaments, cups and user ranking lists, along with
 * map bounds and Boolean flags recording what is present or loaded. Leagues, other grounds and
 * tournaments stay sorted because each add re-sorts the whole list. compareLeagueLevels puts
 * women's leagues after men's, orders the rest by level and then by name, and has two cases tied
 * to country dbIDs that order by a number taken from the league name.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// class to represent a country, containing its leagues, grounds, tournaments, rankings and lat/long bounds

public class Country {
	
	public String name;
	public String shortName;
	public int clubVisits;
	public Boolean otherClubsLoaded = false;
	public Boolean expanded = false;
	public Boolean showStadiumVisits = true;
	
	/**
	 * Map bounds, centre and span of the country; all start at zero, with boundsCalculated false.
	 */
	public double maxLat, maxLong, minLat, minLong, centerLat, centerLong, spanLat, spanLong;
	public int confed;
	
	public int shownGrounds;
	public int natKey;
	public int groundsVisited, clubsVisited;
	
	public ArrayList<League> leagues;
	public ArrayList<Ground> otherGrounds;
	public ArrayList<Tournament> tournaments;
	public ArrayList<Tournament> cups;
	public String dbID;
	public Boolean hasOtherGrounds;
	public Boolean hasTournaments;
	public Boolean hasClubs;
	/**
	 * Maps each friend to a count of grounds visited in this country; starts empty.
	 */
	public HashMap<Friend, Integer> friendsGroundsVisited;
	public boolean expandOtherGrounds;
	public Boolean expandCups = true;
	
	public int sRankLimit, sRankCount, cRankLimit;
	public Boolean sRankLoaded = false;
	public ArrayList<User> sRankList;
	public Boolean gRankLoaded = false;
	public ArrayList<User> gRankList;
	public Boolean top100Loaded = false;
	public Boolean otherGroundsLoaded = false;
	public Boolean boundsCalculated = false;
	
	public Boolean hasWomensLeagues;
	public League noLeague;
	
	public Boolean expandOtherClubs;
	public Boolean hasOtherClubs;
	public Boolean formerCountry;
	
	/**
	 * Collections start empty, counters and rank limits at zero, and hasClubs true; noLeague stays
	 * null.
	 */
	public Country(String s) {
		
		name = s;
		clubVisits = 0;
		groundsVisited = 0;
		clubsVisited = 0;
		leagues = new ArrayList<League>();
		otherGrounds = new ArrayList<Ground>();
		tournaments = new ArrayList<Tournament>();
		cups = new ArrayList<Tournament>();
		otherClubsLoaded = false;
		hasOtherGrounds = false;
		hasTournaments = false;
		hasClubs = true;
		friendsGroundsVisited = new HashMap<Friend, Integer>();
		confed = 0;
		expandOtherGrounds = true;
		expandCups = true;
		showStadiumVisits = true;
		
		sRankLimit = 0;
		sRankCount = 0;
		cRankLimit = 0;
		sRankLoaded = false;
		sRankList = new ArrayList<User>();
		
		gRankLoaded = false;
		gRankList = new ArrayList<User>();
		top100Loaded = false;
		hasWomensLeagues = false;
		noLeague = null;
		
		expandOtherClubs = false;
		hasOtherClubs = false;
		formerCountry = false;
		
	}
	
	public void addLeague(League l) {
		
		leagues.add(l);
		
		// Re-sorting after every insert keeps the list ordered for readers at the cost of one full
		// sort per add.
		Collections.sort(leagues, new compareLeagueLevels()); // put leagues in right order, with women's leagues at the end
	}

	public void addOtherGround(Ground g) {
		
		// Grounds whose altName1 is "dup" in any case are ignored; altName1 must be non-null, or
		// equalsIgnoreCase throws.
		if(g.altName1.equalsIgnoreCase("dup") == true) {
			return;
		}
		
		// contains relies on Ground.equals, and hasOtherGrounds only becomes true when an insert
		// actually happens.
		if (otherGrounds.contains(g) == false) {
			otherGrounds.add(g);
			Collections.sort(otherGrounds, new compareOtherGroundNames());
			hasOtherGrounds = true;
		}
		
	}
	
	public void removeFromOtherGrounds(Ground gdel) {
		
		if (otherGrounds.contains(gdel) == true) {
			otherGrounds.remove(gdel);
		}	
		
	}
	
	public void addTournament(Tournament t) {
		tournaments.add(t);
		
		Collections.sort(tournaments, new compareTournaments());
		hasTournaments = true;
	}

	protected class compareTournaments implements Comparator<Tournament> {
		
		@Override
		public int compare(Tournament t, Tournament tother) {
			
			return t.name.compareTo(tother.name);
			
		}
			
	}
	
	/**
	 * Case-sensitive String order, so for example "Zenit" sorts before "arena".
	 */
	protected class compareOtherGroundNames implements Comparator<Ground> {
		
		@Override
		public int compare(Ground g, Ground gother) {
			
			return g.name.compareTo(gother.name);
			
		}
			
	}

	protected class compareLeagueLevels implements Comparator<League> {
		
		@Override
		public int compare(League l, League lother) {
			
			int lv = l.level;
			int ov = lother.level;
			
			// A women's league against a men's league returns 1, so it sorts later; when both have
			// the same women value, the level decides.
			if (l.women == true && l.women != lother.women) {
				return 1;
			} else if (lother.women == true && l.women != lother.women) {
				return -1;
			}
			
			// Lower levels come first: level 1 against level 3 returns -2.
			if (l.level != lother.level) {
				return (lv - ov);
			} else if (l.pCountry.dbID.equalsIgnoreCase("1587042") == true && lv == 4) {
				return (Integer.parseInt(l.name.split(" ")[3].replace("A", "")) - Integer.parseInt(lother.name.split(" ")[3].replace("A", "")));
			} else if (l.pCountry.dbID.equalsIgnoreCase("3002") == true && lv == 5) {
				if (ov == 5) {
					return (Integer.parseInt(l.name.split(" ")[3]) - Integer.parseInt(lother.name.split(" ")[3]));
				} else {
					return (Integer.parseInt(l.name.split(" ")[3]) - Integer.parseInt(lother.name.split(" ")[4]));
				}
			} else {
				// Any other tie on level falls back to case-sensitive name order.
				return l.name.compareTo(lother.name);
			}
		}
			
	}
	
	
}
