/*
 * Holds one entry of an activity feed: a type constant, a code, a timestamp and the friend, match,
 * ground, country, text and picture fields that its kind of entry uses.
 */
package com.valdemex.groundhopper;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.util.Date;

public class Aktivitet {
	public static final int kActivityAdd = 0;
	public static final int kActivityUpdate = 1;
	public static final int kActivityMessage = 2;
	public static final int kActivityFriendRequestAccepted = 3;
	public static final int kActivityFriendRequestReceived = 4;
	public static final int kActivityMatchPicture = 5;
	public static final int kActivityOnThisDay = 6;

	/**
	 * Values that may be stored in code, unlike the type constants above.
	 */
	public static final int kActivityCodeFixturesUpdated = 42;
	public static final int kActivityCodeResultsAdded = 59;
	public static final int kActivityCodeLeagueUpdated = 68;

	public int type,code;

	public String actTimestamp;
	public Date date;
	
	public Friend actFriend;
	public Match actMatch;
	
	public Ground actGround;
	public Country actCountry;
	public Boolean newGround;
	
	public String actText;
	public String countryID,matchVisitID;
	public String badgeText;
	public String pictureDate;

    public Boolean ottPic;

	/**
	 * String fields start empty rather than null, except pictureDate; both Boolean flags start
	 * false, and code and date keep Java defaults.
	 */
	public Aktivitet(int xActivityType) {
		type = xActivityType;
		newGround = false;
		actFriend = null;
		actMatch = null;
		
		actGround = null;
		actCountry = null;
		actText = "";
		badgeText = "";
		countryID = "";
		matchVisitID = "";
		pictureDate = null;

		actTimestamp = "";
		ottPic = false;
	}
}
