/*
 * Holds a fan club's links to its ground, previous ground, country and club, its web details,
 * members, and flags for what has been fetched. getSelectedUser finds the member matching
 * selectedUserID.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;

public class Fanclub {
	
	public String name;
	public String shortName;
	public String dbid;
	public Ground pPreviousGround = null;
	public Ground pGround = null;
	public Country pCountry = null;
	public Club pClub = null;
	public String twitter = "";
	public String webURL = "";
	public String logoURL = "";
	public int nMembers = 0;
	public Boolean gotMembers = false;
	public Boolean gotDetails = false;
	public Boolean gotNo1 = false;
	public ArrayList<User> gh1Users = new ArrayList<User>();
	public ArrayList<User> members = new ArrayList<User>();
	public Boolean hasGH1 = false;
	
	public Boolean hasGH1g1 = false;
	public Boolean hasGH1g2 = false;
	public Boolean hasGH1most = false;
	public Boolean hasGH1mostcountries = false;
	
	public String selectedUserID = "";
	public Boolean blur = false;
	public Boolean hasNarrowLogo = false;
	
	/**
	 * Scans members in order and returns the first whose DBID equals selectedUserID ignoring case,
	 * or null when none matches or the list is empty.
	 */
	public User getSelectedUser() {
		
		for (User gu: members) {
			if (gu.DBID.equalsIgnoreCase(selectedUserID) == true) {
				return gu;
			}
		}
		
		return null;
		
	}

}
