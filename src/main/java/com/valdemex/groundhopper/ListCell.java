/*
 * Holds the data of one list row: display strings, a reference to the model object the row stands
 * for, and flags, all of which default to false.
 */
package com.valdemex.groundhopper;

import android.widget.ImageView;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.Tournament;
import com.valdemex.ghlib.User;

public class ListCell {

public String mainText;
public String secondaryText;

public String thirdText="";

public String sDate;
public String numValue;

public Tournament tournament;
public League league;
public Country pCountry;
public Match match;
public Club club;
public Friend friend;
public User user;
public Ground ground;

public ImageView imgView;

/**
 * In LeaguesTournActivity, true marks a confederation header whose numValue holds the index.
 */
public Boolean special=false;
public Boolean closed=false;
public Boolean isSelfRow=false;
public Boolean buttonRow=false;
public Boolean visual=false;

}
