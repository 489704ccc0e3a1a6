/*
 * Shows a fixed 16-row list of the user's ground-visit statistics and opens ranking or detail
 * screens when a row is tapped. onCreate sets up the list adapter and the click listener, and
 * onResume recomputes the totals with computeStats before refreshing the adapter. When a tapped
 * row's data is not yet cached in the shared application object, the listener starts one of
 * several AsyncTask subclasses. Each of these POSTs the user's database id and session id as a
 * form and returns the response body, or "error" on any exception. Each task's onPostExecute
 * passes that text to a handler on the UI thread, which caches the result, sets a loaded flag
 * where one exists and starts the next activity. The statType field is shared between loadTop100,
 * Top100Task and processTop100, so it must be set before that task starts.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import data.common.model.Country;
import data.common.model.Division;
import data.common.model.Friend;
import data.common.model.Ground;
import data.common.model.Team;

public class StatsActivity extends Activity
{
	/**
	 * Application-wide object that holds cached rankings, loaded flags, ground and team lookups
	 * and the session; it is read by almost every method here.
	 */
	private GroundhopperApplication app;
	/**
	 * Sum of visits over all visited grounds, rebuilt by computeStats; rows 2 and 6 display it.
	 */
	private int totalVisits;
	/**
	 * Made visible when a task starts; each result handler hides it again.
	 */
	private ProgressBar progressBar;
	private StatsAdapter statsAdapter;
	/**
	 * Number of distinct country values among the visited grounds, set by computeStats.
	 */
	private int countriesVisited;
	/**
	 * Number of divisions below level 90 in which every team has been visited, set by
	 * computeStats.
	 */
	private int completeLeagues;
	/**
	 * The first ground found with the highest visit count; it stays null until a ground with more
	 * than zero visits has been seen.
	 */
	private Ground mostVisitedGround;
	private ListView statList;	
	/**
	 * Selects the top-100 ranking: 0 clubs, 1 grounds, 2 matches, 3 countries. loadTop100 writes
	 * it, and both Top100Task's background step and processTop100 read it.
	 */
	private int statType;	
	
	/**
	 * Handles MostFansTask's response on the UI thread: it caches the raw text in the application
	 * and opens CountryRankActivity with loadingStat 4.
	 */
	private void processMostFans(String result)
	{
		progressBar.setVisibility(ProgressBar.INVISIBLE);	
    	
    	// Only this exact text, ignoring case, is shown to the user as an authentication failure;
    	// any other text is treated as ranking data.
    	if (result.equalsIgnoreCase("Server authentication error!")) {
    		showMessage(result);
    		return;
    	}
		
		// An empty body or the task's own "error" marker leaves mostFansRanking untouched, so the
		// click listener's length check fetches again on the next tap of row 15.
		if (result.length() == 0 || result.equals("error")) return;
		// CountryRankActivity reads this cached string itself; only the loadingStat code goes in
		// the intent.
		app.mostFansRanking = result;
		
		Intent i = new Intent(this, CountryRankActivity.class);
		i.putExtra("loadingStat", 4);
		this.startActivity(i);		
	}
	
	
	/**
	 * Handles TabGroundsTask's response the same way as processMostFans, caching tabGroundsRanking
	 * and opening CountryRankActivity with loadingStat 1.
	 */
	private void processTabGrounds(String result)
	{
		progressBar.setVisibility(ProgressBar.INVISIBLE);	
    	
    	if (result.equalsIgnoreCase("Server authentication error!")) {
    		showMessage(result);
    		return;
    	}
		
		// A failed or empty response leaves the cache empty, so a later tap on row 12 fetches
		// again.
		if (result.length() == 0 || result.equals("error")) return;
		app.tabGroundsRanking = result;
		
		Intent i = new Intent(this, CountryRankActivity.class);
		i.putExtra("loadingStat", 1);
		this.startActivity(i);		
	}
	
	
	private void processNo1Grounds(String result) 
	{
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		
    	// Any text containing "NoneType" or "error" is ignored as a whole, including the task's
    	// own "error" marker, and the loaded flag stays false.
    	if (!result.contains("NoneType") && !result.contains("error")) {
			if (result.length() == 0) return;
			
			// The flag is set before parsing starts, so a parse that fails partway still counts as
			// loaded, and neither row 5 nor the click listener will fetch again.
			app.no1GroundsLoaded = true; // mark No. 1 grounds as loaded
			String[] groundIds;
			
			try {
				JSONObject jObject = new JSONObject(result);
				ArrayList<Ground> gList;
				Country c;
				Ground g;
							
				Iterator<String> iter = jObject.keys();			
			  
				while (iter.hasNext()) {
				     String key = iter.next();
				     String value = jObject.getString(key);
				     if (value.length() == 0) continue;
				    
				     // String.split drops trailing empty pieces but keeps empty pieces between
				     // consecutive separators; the length check below skips those.
				     groundIds = value.split("@");
				    
				     // split groundId list
				     for (String id : groundIds) {
				    	 if (id.length() > 0) {
				    		 g = app.getGroundById(id);
				    		
				    		 // A key equal to the user's database id, ignoring case, fills
				    		 // userNo1Grounds; any other key is treated as a country code.
				    		 if (key.equalsIgnoreCase(app.userDbId)) // the user's own entry
				    			 gList = app.userNo1Grounds;
				    		 else {  // Country Ground
					    		 c = null;
					    		 // The linear scan keeps the last country whose code matches the
					    		 // key, ignoring case.
					    		 for (Country ct : app.countries)  
					    			 if (ct.code.equalsIgnoreCase(key))  
					    				 c = ct;
					    		 gList = c.no1Grounds;
				    		 }
					    		 
					    	 // Grounds are appended without a duplicate check; repeat parsing is
					    	 // avoided only because the listener fetches while no1GroundsLoaded is
					    	 // false.
					    	 gList.add(g);
				    	 }
				     }					     
				}
			
			}
			catch (Exception e) {
				// Any exception is logged and stops the remaining keys; grounds already appended
				// stay in their lists.
				app.writeLog("Exception in processNo1Grounds!");
				app.writeLog(e.getMessage());
			}
			
			progressBar.setVisibility(ProgressBar.INVISIBLE);
    	}		
	}
	
	
	/**
	 * Handles No1SupporterTask's response with the same checks as processMostFans, caching
	 * no1SupporterRanking and opening CountryRankActivity with loadingStat 0.
	 */
	private void processNo1Supporter(String result)
	{			
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	    	
	    if (result.equalsIgnoreCase("Server authentication error!")) {
	    	showMessage(result);
	    	return;
	    }
			
		if (result.length() == 0 || result.equals("error")) return;	
	
		app.no1SupporterRanking = result;
		
		Intent i = new Intent(this, CountryRankActivity.class);
		i.putExtra("loadingStat", 0);
		this.startActivity(i);		
	}
	
	
	/**
	 * Parses a JSON array of user objects into Friend entries and appends them to the top-100 list
	 * chosen by statType. It then sets that list's loaded flag and opens GlobalStatsActivity with
	 * RANK equal to statType.
	 */
	private void processTop100(String result) 
	{
		progressBar.setVisibility(ProgressBar.INVISIBLE);
    	
    	if (result.equalsIgnoreCase("Server authentication error!")) {
    		// Unlike the country rankings, both the authentication text and an empty body show the
    		// generic servererror string.
    		showMessage((String) getResources().getText(R.string.servererror));
    		return;
    	}
    	
		if (result.length() == 0) {
			showMessage((String) getResources().getText(R.string.servererror));
			return;
		}
    	
    	JSONArray jArray = null;
    	JSONObject friendObject;
    	Friend f;
    	String param = "";
    	
    	String clbid;
    	String nationality;
    	int count;
    	int value;
    	
    	// For types 1 to 3, param names the JSON field that holds the count ("g", "m", "c"); type
    	// 0 reads "clubdbid" and "count" instead, so param stays empty.
    	switch (statType) {
    		case 1:
    			param = "g";
    			break;
    		case 2:
    			param = "m";
    			break;
    		case 3:
    			param = "c";
    			break;
    	}
    	
    	try {
        	jArray = new JSONArray(result);	
        	
    		if (jArray.length() == 0) {
    			showMessage((String) getResources().getText(R.string.servererror));
        		return;
    		}
    		
    		for (int i=0; i < jArray.length(); i++) {
        		friendObject = jArray.getJSONObject(i);
        		// Each entry is keyed by "dbid"; the "nat" code is kept as given and is also
        		// resolved to a display name through lookupNationality.
        		f = new Friend(friendObject.getString("dbid"));
        			
        		f.firstName = friendObject.getString("fn");
  				f.lastName = friendObject.getString("ln");
  				f.userId = friendObject.getString("uid");
  				
  				nationality = friendObject.getString("nat");
  				f.nationality = nationality;
  				f.nationalityName = app.lookupNationality(nationality);
        			
  				// determine stat value
  				switch (statType) {
  		    		// Counts arrive as strings and go through Integer.parseInt; a non-numeric
  		    		// value throws and ends the parse in the catch below.
  		    		case 0:  // top100 club visitors	
  		    			clbid = friendObject.getString("clubdbid");
  		    			f.clubDbId = clbid;
  		    			count = Integer.parseInt(friendObject.getString("count"));
  		    			f.clubCount = count;	            			
  		    			app.top100Clubs.add(f);
  		    			break;
  		    		case 1:
  		    			// Example: with statType 2 and an object whose "m" is "37", the Friend
  		    			// gets matchCount 37 and is appended to top100Matches.
  		    			value = Integer.parseInt(friendObject.getString(param));
  		    			f.groundCount = value;
  		    			app.top100Grounds.add(f);
  		    			break;
  		    		case 2:
  		    			value = Integer.parseInt(friendObject.getString(param));
  		    			f.matchCount = value;
  		    			app.top100Matches.add(f);
  		    			break;
  		    		case 3:
  		    			value = Integer.parseInt(friendObject.getString(param));
  		    			f.countryCount = value;
  		    			app.top100Countries.add(f);
  		    	}   //end switch	
        	}  // end for
    		
        }
        catch (Exception e) {
        	// The task's "error" marker is not a JSON array, so it ends up here as well: no flag
        	// is set and nothing opens, and the next tap on the row tries again.
        	return;
        }

    	// The loaded flag is set only after every element has parsed, which lets openStatRank skip
    	// the network on the next tap.
    	switch (statType) {
			case 0:
				app.top100ClubsLoaded = true;
				break;
			case 1:
				app.top100GroundsLoaded = true;
				break;
			case 2:
				app.top100MatchesLoaded = true;
				break;
			case 3:
				app.top100CountriesLoaded = true;
				break;			
		}
		
		Intent i = new Intent(this, GlobalStatsActivity.class);
		i.putExtra("RANK", statType);
	    this.startActivity(i);		
	}
	
		
	/**
	 * Shows the text in the msgdialog layout with an empty title; the dialog closes itself after
	 * two seconds through dismissAfterDelay.
	 */
	private void showMessage(String m)
	{
		final Dialog myDialog = new Dialog(this);
		
		myDialog.setContentView(R.layout.msgdialog);		
		myDialog.setTitle("");
		
		TextView textView1 = (TextView) myDialog.findViewById(R.id.TextView01);
		textView1.setText(m);
		myDialog.show();
		
		dismissAfterDelay(myDialog);
	}
    

	/**
	 * Maps types 0 to 3 to their loaded flags. If the list is cached, GlobalStatsActivity opens
	 * directly; otherwise loadTop100 fetches the list and opens that screen when it arrives. From
	 * the click listener only rows 13 and 14 reach this method, giving types 2 and 3. Any type
	 * outside 0 to 3 leaves loaded false.
	 */
	private void openStatRank(int type)
	{
		Boolean loaded = false;
		
		switch (type) {
			case 0:
				loaded = app.top100ClubsLoaded;
				break;
			case 1:
				loaded = app.top100GroundsLoaded;
				break;
			case 2:
				loaded = app.top100MatchesLoaded;
				break;
			case 3:
				loaded = app.top100CountriesLoaded;
				break;
		}		
		
		if (loaded == true) {
			Intent i = new Intent(this,GlobalStatsActivity.class);
			i.putExtra("RANK", type);	
			this.startActivity(i);
		}
		else loadTop100(type);
	}	
	
	
	/**
	 * The Handler is bound to the calling thread's looper (the UI thread for showMessage), so the
	 * dismissal runs there after 2000 ms.
	 */
	private void dismissAfterDelay(final Dialog dialog) 	
	{
		final Handler handler = new Handler();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		};
		
		handler.postDelayed(runnable, 2000);	
	}  		 
    
    
	/**
	 * Shows the progress bar and starts MostFansTask. The array order must match the task's
	 * locParams: database id at index 0, session id at index 1.
	 */
	private void loadMostFans()
	{
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		MostFansTask task = new MostFansTask();
		task.execute(new String[] { app.userDbId, app.sessionId });
	}	

	
	/**
	 * Same order of steps as loadMostFans, for TabGroundsTask.
	 */
	private void loadTabGrounds()
	{
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		TabGroundsTask task = new TabGroundsTask();
		task.execute(new String[] { app.userDbId, app.sessionId });
	}	

	
	/**
	 * Same order of steps as loadMostFans, for No1SupporterTask.
	 */
	private void loadNo1Supporter()
	{
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		No1SupporterTask task = new No1SupporterTask();
		task.execute(new String[] { app.userDbId, app.sessionId });
	}	
	

	private void loadTop100(int typ)
	{	
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		// statType is set before execute because the task's background step reads it to choose the
		// endpoint, and processTop100 reads it again when the response arrives.
		statType = typ;
		
		Top100Task task = new Top100Task();
		task.execute(new String[] { app.userDbId, app.sessionId });
	}
	
	
	/**
	 * Starts FriendDataTask. Its result goes to processNo1Grounds, and FriendStatsActivity then
	 * opens whatever the result was.
	 */
	private void loadFriendData()
	{
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		FriendDataTask task = new FriendDataTask();
		task.execute(new String[] { app.userDbId, app.sessionId });
	}
	
	
	/**
	 * Makes one pass over visitedGrounds to sum visits, track the maximum and collect distinct
	 * countries and divisions; List.contains gives the equals-based de-duplication. Example:
	 * grounds with 3 visits in X, 5 in X and 5 in Y give totalVisits 13 and countriesVisited 2.
	 * The strict greater-than keeps the first ground with 5 as mostVisitedGround.
	 */
	private void computeStats()
	{
		totalVisits = 0;
		int maxValue = 0;
		ArrayList<String> countries = new ArrayList<String>();
		ArrayList<Division> divisions = new ArrayList<Division>();
			
		for (Ground g : app.visitedGrounds) {
			totalVisits += g.visits;
			if (g.visits > maxValue) {
				mostVisitedGround = g;
				maxValue = g.visits;
			}
			
			if (!countries.contains(g.country)) countries.add(g.country);
			
	        for (Team t : g.teams) {
	        	if (!divisions.contains(t.division)) 
	        		divisions.add(t.division);
	        }				
		}
		
		countriesVisited = countries.size();
		
		completeLeagues = 0;
		for (Division d : divisions) {
			// A division counts as complete only when its visited-team count equals its team count
			// and its level is below 90.
			if (d.visitedTeams() == d.teams.size() && d.level < 90) completeLeagues += 1;
		}
		
		// Team statistics are recomputed only when the application has marked them outdated.
		if (app.teamStatsOutdated == true) app.computeTeamStats();	// compute team stats if required    	
	}	
	
	
	 /**
	  * POSTs the user's database id, session id and gf=json as a URL-encoded form. It returns the
	  * whole response body, or "error" after logging the exception text.
	  */
	 private class FriendDataTask extends AsyncTask<String, Void, String> 
	    {
		    @Override
		    protected String doInBackground(String... locParams) 
		    {  
		        try {
		        	URL url = new URL("https://stats.example/mygh4"); 
		        	Map<String, Object> params = new LinkedHashMap<String, Object>(); 
	        
		        	params.put("gUserDBID", locParams[0]);
		        	params.put("gSID", locParams[1]);
		        	params.put("gf", "json");
	 
		        	StringBuilder postData = new StringBuilder();
		        	// The LinkedHashMap keeps insertion order, so the body reads like
		        	// "gUserDBID=42&gSID=abc&gf=json", with each key and value encoded as UTF-8
		        	// and '&' placed only between pairs.
		        	for (Map.Entry<String, Object> param : params.entrySet()) { 
		        		if (postData.length() != 0) postData.append('&'); 
		        		postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
		        		postData.append('='); 
		        		postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
		        	}
	          
		        	byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
	 
		        	HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		        	conn.setRequestMethod("POST"); 
		        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	        
		        	// Content-Length is the byte count of the UTF-8 body, which can differ from
		        	// its character count.
		        	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
		        	// Only the connect timeout is set (60 seconds); reading uses the connection's
		        	// default timeout.
		        	conn.setConnectTimeout(60000);
		        	conn.setDoOutput(true); 
		        	conn.getOutputStream().write(postDataBytes); 
	 
		        	Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

		        	StringBuilder returnString = new StringBuilder();     
		        	// The body is read one character at a time until read returns -1, so the whole
		        	// response is held in memory.
		        	for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
		    	
		        	return (returnString.toString());
		        }
				catch (Exception e){
					// A 4xx or 5xx status makes getInputStream throw an IOException, so
					// server-side failures also end here and return "error".
					app.writeLog(e.toString());
					return("error");
				}		
		    }
		 
		    @Override
		    protected void onPostExecute(final String mResult) 
		    {   
		    	// The No. 1 grounds are parsed first so that FriendStatsActivity, opened next, can
		    	// use them; it opens even when the fetch failed.
		    	processNo1Grounds(mResult);
		    	
		    	Intent i = new Intent(StatsActivity.this, FriendStatsActivity.class);
		  	    StatsActivity.this.startActivity(i);
		    }    
	    }	 
	 
	 
	 /**
	  * Same POST steps as FriendDataTask but without the gf field and without logging; the result
	  * goes to processTabGrounds on the UI thread.
	  */
	 private class TabGroundsTask extends AsyncTask<String, Void, String> 
	    {
		    @Override
		    protected String doInBackground(String... locParams) 
		    {  
		        try {
		        	URL url = new URL("https://stats.example/grankcountries"); 
		        	Map<String, Object> params = new LinkedHashMap<String, Object>(); 
	        
		        	params.put("gUserDBID", locParams[0]);
		        	params.put("gSID", locParams[1]);
	 
		        	StringBuilder postData = new StringBuilder();
		        	for (Map.Entry<String, Object> param : params.entrySet()) { 
		        		if (postData.length() != 0) postData.append('&'); 
		        		postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
		        		postData.append('='); 
		        		postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
		        	}
	          
		        	byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
	 
		        	HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		        	conn.setRequestMethod("POST"); 
		        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	        
		        	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
		        	conn.setConnectTimeout(60000);
		        	conn.setDoOutput(true); 
		        	conn.getOutputStream().write(postDataBytes); 
	 
		        	Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

		        	StringBuilder returnString = new StringBuilder();     
		        	for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
		    	
		        	return (returnString.toString());
		        }
				catch (Exception e){
					return("error");
				}		
		    }
		 
		    @Override
		    protected void onPostExecute(final String mResult) 
		    {   
		    	processTabGrounds(mResult);
		    }    
	    }	 
	 
	 
	 /**
	  * Same POST steps as TabGroundsTask against the supporter-ranking endpoint; the result goes
	  * to processNo1Supporter.
	  */
	 private class No1SupporterTask extends AsyncTask<String, Void, String> 
	    {
		    @Override
		    protected String doInBackground(String... locParams) 
		    {  
		        try {
		        	URL url = new URL("https://stats.example/srankcountries"); 
		        	Map<String, Object> params = new LinkedHashMap<String, Object>(); 
	        
		        	params.put("gUserDBID", locParams[0]);
		        	params.put("gSID", locParams[1]);
	 
		        	StringBuilder postData = new StringBuilder();
		        	for (Map.Entry<String, Object> param : params.entrySet()) { 
		        		if (postData.length() != 0) postData.append('&'); 
		        		postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
		        		postData.append('='); 
		        		postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
		        	}
	          
		        	byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
	 
		        	HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		        	conn.setRequestMethod("POST"); 
		        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	        
		        	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
		        	conn.setConnectTimeout(60000);
		        	conn.setDoOutput(true); 
		        	conn.getOutputStream().write(postDataBytes); 
	 
		        	Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

		        	StringBuilder returnString = new StringBuilder();     
		        	for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
		    	
		        	return (returnString.toString());
		        }
				catch (Exception e){
					return("error");
				}		
		    }
		 
		    @Override
		    protected void onPostExecute(final String mResult) 
		    {   
		    	processNo1Supporter(mResult);
		    }    
	    }	 
	 
	
	/**
	 * Builds the 16 rows from their positions alone rather than from a data list. Rows 0 and 10
	 * are headers, 1 to 6 show one number, 7 and 8 show a name and a count, 9 is a label only, and
	 * 11 to 15 show labels with the value hidden. The click listener in onCreate uses the same
	 * positions.
	 */
	private class StatsAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
			
		public StatsAdapter()  
		{
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
				
		@Override
		public int getCount() 
		{
			// This count must stay in step with the positions handled in getView and onItemClick.
			return 16;				
		}

		@Override
		public String getItem(int position)
		{
			// Items carry no data; rows are rebuilt in getView from the activity's fields and the
			// application.
			return "";
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * A new row view is inflated on every call and convertView is not reused, so each layout
		 * branch can assume a fresh view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
			View rowView;
			TextView gn;
			TextView gv;
			TextView tv;
			int value;

			// Header rows get a black background and hide their count text.
			if (position == 0) {
				rowView = inflater.inflate(R.layout.countryheader, parent, false);
				gn = (TextView) rowView.findViewById(R.id.countryheadername);
				gn.setText(getResources().getText(R.string.meandfriends));
				gv = (TextView) rowView.findViewById(R.id.countryvisits);							
				gv.setVisibility(TextView.INVISIBLE);
				rowView.setBackgroundColor(Color.parseColor("#000000"));
				return rowView;
			}

			if (position == 10) {
				rowView = inflater.inflate(R.layout.countryheader, parent, false);
				gn = (TextView) rowView.findViewById(R.id.countryheadername);
				gn.setText("Pitchlist Ranking");
				gv = (TextView) rowView.findViewById(R.id.countryvisits);							
				gv.setVisibility(TextView.INVISIBLE);
				rowView.setBackgroundColor(Color.parseColor("#000000"));
				return rowView;
			}
				
			else if (position == 7 || position == 8) {								
				rowView = inflater.inflate(R.layout.statscell2, parent, false);
				tv = (TextView) rowView.findViewById(R.id.statname);
				gv = (TextView) rowView.findViewById(R.id.statvalue1);
				gn = (TextView) rowView.findViewById(R.id.statvalue2);
				
				if (position == 7) {
					tv.setText(getResources().getText(R.string.mostvisitedground));
						
					// mostVisitedGround stays null when no visited ground had more than zero
					// visits, so the row is left blank.
					if (mostVisitedGround == null) {
						gv.setText("");
						gn.setText("");
					}
					else {	
						gv.setText(mostVisitedGround.name);
						gn.setText(Integer.toString(mostVisitedGround.visits));
					}								
				}				
				else if (position == 8) {		// team with most visits				
					tv.setText(getResources().getText(R.string.mostseenteam));
					
					if (app.mostSeenTeam != null) {
						gv.setText(app.mostSeenTeam.name);
						gn.setText(Integer.toString(app.mostSeenTeamCount));
					}
					else {
						// With no cached most-seen team but some visited grounds, team stats are
						// computed here inside getView, and the first entry of topTeams is shown
						// with its visit count.
						if (app.visitedGrounds.size() > 0) {
							app.computeTeamStats();
							if (app.topTeams.size() > 0) {
								Team t = app.topTeams.get(0);
								gv.setText(t.name);
								gn.setText(Integer.toString(t.visits));
							}					
						}
						else {
							gv.setText("");
							gn.setText("");				
						}					
					}					
				}	
			}
			else {
									
				rowView = inflater.inflate(R.layout.statscell1, parent, false);
				TextView statname = (TextView) rowView.findViewById(R.id.stat1name);
				TextView statvalue = (TextView) rowView.findViewById(R.id.statvalue);

			    switch (position) {
			    	case 1:
			    		statname.setText(getResources().getText(R.string.groundsvisited));
			    		value = app.groundsVisitedCount;
			    		break;
			    	case 2:
			    		statname.setText(getResources().getText(R.string.matchvisits));
			    		value = totalVisits;
			    		break;
			       	case 3:
			       		statname.setText(getResources().getText(R.string.countriesvisited));
			       		value = countriesVisited;
			       		break;
			    	case 4: 
			    		statname.setText(getResources().getText(R.string.completeleagues));
			    		value = completeLeagues;
			    		break;
			    	case 5:
			    		statname.setText(getResources().getText(R.string.mmoneground));
			    		// Row 5 shows the number of the user's No. 1 grounds only after
			    		// processNo1Grounds has set the flag; until then the value stays blank.
			    		if (app.no1GroundsLoaded == true) value = app.userNo1Grounds.size();
			    		else {
			    			statvalue.setText("");	
			           		// Each label-only branch applies the alternating background itself and
			           		// returns early, so the shared setText below runs only for cases that
			           		// assigned value.
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 
			    		}
			    		break;
					case 6:
						statname.setText(getResources().getText(R.string.allmymatches));
						value = totalVisits;
						break;	
					case 9:
						statname.setText(getResources().getText(R.string.seasonstats));
						statvalue.setText("");	
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		
					case 11:
						statname.setText(getResources().getText(R.string.no1supporter));
						statvalue.setVisibility(TextView.INVISIBLE);
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 
			            				
				   case 12:
						statname.setText(getResources().getText(R.string.tabgrounds));
						statvalue.setVisibility(TextView.INVISIBLE);
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 

				   case 13:
						statname.setText(getResources().getText(R.string.matches));
						statvalue.setVisibility(TextView.INVISIBLE);
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 

				   case 14:
						statname.setText(getResources().getText(R.string.countries));
						statvalue.setVisibility(TextView.INVISIBLE);
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 

				   case 15:
						statname.setText(getResources().getText(R.string.mostfans));
						statvalue.setVisibility(TextView.INVISIBLE);
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 

				   default:
			           		if (position % 2 != 0)
			           			rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			           		else
			           			rowView.setBackgroundColor(Color.parseColor("#ffffff"));			           		
		           			return rowView;		 
			            				
				}
		    			    	
				// Reached only by rows 1 to 6 with value set; odd rows then get light grey and
				// even rows white.
				statvalue.setText(Integer.toString(value));			    		
			}
			
           	if (position % 2 != 0)
           		rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
           	else
        		rowView.setBackgroundColor(Color.parseColor("#ffffff"));
	    					            		
	   		return rowView;
	    }
	} 	

		
	/**
	 * Same POST steps as TabGroundsTask against the most-fans endpoint; the result goes to
	 * processMostFans.
	 */
	private class MostFansTask extends AsyncTask<String, Void, String> 
	{
	
		@Override
		protected String doInBackground(String... locParams) 
		{
		    try {
		    	URL url = new URL("https://stats.example/crankcountries"); 
		    	Map<String, Object> params = new LinkedHashMap<String, Object>(); 
        
		    	params.put("gUserDBID", locParams[0]);
		    	params.put("gSID", locParams[1]);
     
		    	StringBuilder postData = new StringBuilder();
		    	for (Map.Entry<String, Object> param : params.entrySet()) { 
		    		if (postData.length() != 0) postData.append('&'); 
		    		postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
		    		postData.append('='); 
		    		postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
		    	}
          
		    	byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
     
		    	HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		    	conn.setRequestMethod("POST"); 
		    	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
        
		    	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
		    	conn.setConnectTimeout(60000);
		    	conn.setDoOutput(true); 
		    	conn.getOutputStream().write(postDataBytes); 
     
		    	Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

		    	StringBuilder returnString = new StringBuilder();     
		    	for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
		    	
		    	return (returnString.toString());
		    }
			catch (Exception e){
				return("error");
			}		
		}
	 
	    @Override
	    protected void onPostExecute(final String mResult) 
	    {   
		    processMostFans(mResult);
	    }    
	}	
	
		
	/**
	 * POSTs the database id, session id and gf=json in the same way as FriendDataTask; the result
	 * goes to handleFriendStats.
	 */
	private class UserClubsTask extends AsyncTask<String, Void, String> 
	{
	    @Override
	    protected String doInBackground(String... locParams) 
	    {    
	        try {
	          URL url = new URL("https://stats.example/userclubswithnat"); 
	          Map<String, Object> params = new LinkedHashMap<String, Object>(); 
	        
	          params.put("gUserDBID", locParams[0]);
	          params.put("gSID", locParams[1]);
	          params.put("gf", "json");
	 
	          StringBuilder postData = new StringBuilder();
	          for (Map.Entry<String, Object> param : params.entrySet()) { 
	        	  if (postData.length() != 0) postData.append('&'); 
	        	  postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
	        	  postData.append('='); 
	        	  postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
	          }
	          
	          byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
	 
	          HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
	          conn.setRequestMethod("POST"); 
	          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	        
	          conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
	          conn.setConnectTimeout(60000);
	          conn.setDoOutput(true); 
	          conn.getOutputStream().write(postDataBytes); 
	 
	          Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

	          StringBuilder returnString = new StringBuilder();     
	          for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
	    	
	          return (returnString.toString());
	        }
			catch (Exception e){
				return("error");
			}		
	    }
	 
	    @Override
	    protected void onPostExecute(final String mResult) 
	    {    
	        handleFriendStats(mResult);
	    }    
	}
	
	
	 /**
	  * Picks the endpoint from statType, which loadTop100 set before starting the task. Any value
	  * outside 0 to 3 keeps the initial endpoint, the same one as case 1.
	  */
	 private class Top100Task extends AsyncTask<String, Void, String> 
	    {
		    @Override
		    protected String doInBackground(String... locParams) 
		    {  
		        try {
		        	String url = "https://stats.example/top100g";
		        	
				    switch (statType) {
			    		case 0:
			    			url = "https://stats.example/top100clbs";
			    			break;
			    		case 1:
			    			url = "https://stats.example/top100g";
			    			break;
	 		    		case 2:
			    			url = "https://stats.example/top100m";
			    			break;
			    		case 3:
			    			url = "https://stats.example/top100c";
			    			break;
				    }		        	
				    
		        	URL requrl = new URL(url); 
		        	Map<String, Object> params = new LinkedHashMap<String, Object>(); 
	        
		        	params.put("gUserDBID", locParams[0]);
		        	params.put("gSID", locParams[1]);
		        	params.put("gf", "json");
	 
		        	StringBuilder postData = new StringBuilder();
		        	for (Map.Entry<String, Object> param : params.entrySet()) { 
		        		if (postData.length() != 0) postData.append('&'); 
		        		postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); 
		        		postData.append('='); 
		        		postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); 
		        	}
	          
		        	byte[] postDataBytes = postData.toString().getBytes("UTF-8"); 
	 
		        	HttpURLConnection conn = (HttpURLConnection)requrl.openConnection(); 
		        	conn.setRequestMethod("POST"); 
		        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	        
		        	conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); 
		        	conn.setConnectTimeout(60000);
		        	conn.setDoOutput(true); 
		        	conn.getOutputStream().write(postDataBytes); 
	 
		        	Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 

		        	StringBuilder returnString = new StringBuilder();     
		        	for (int c; (c = in.read()) >= 0;)  returnString.append((char)c); 
		    	
		        	return (returnString.toString());
		        }
				catch (Exception e){
					return("error");
				}		
		    }
		 
		    @Override
		    protected void onPostExecute(final String mResult) 
		    {   
		    	// processTop100 parses the text using the same statType that chose the endpoint.
		    	processTop100(mResult);
		    }    
	    }
	
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    // Hidden here because a task started earlier may have been left showing the bar when the
	    // activity went to the background.
	    progressBar.setVisibility(ProgressBar.INVISIBLE);
	    
        // Without an initialized application there is no data to show, so control goes to
        // UserDrawerActivity and this activity finishes.
        if (app == null) {
        	Intent i = new Intent(this,UserDrawerActivity.class);
        	this.startActivity(i);
        	this.finish();    	
        } 
        else if (app.initialized == false) {
        	Intent i = new Intent(this,UserDrawerActivity.class);
        	this.startActivity(i);
        	this.finish();
        }
        else {
        	// A zero transition disables the enter animation when the activity comes back.
        	this.overridePendingTransition(0,0);
	    
        	// Stats are recomputed on each resume so that the rows reflect visits changed in other
        	// screens.
        	computeStats();
    	    statsAdapter.notifyDataSetChanged();	     
        }	    
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    // Any configuration change that reaches this method forces portrait orientation.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
	}	
	
	
	/**
	 * Because super is not called, the view hierarchy state, such as the list's scroll position,
	 * is not saved either.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Prevent saving out state
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Prevent restoring instance state
	}		

	
	@Override
	 public void onCreate(Bundle savedInstanceState) 
	 {  	
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView; the platform rejects the request
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stats);
		
		app = (GroundhopperApplication) getApplicationContext();
				
		// The launcher intent with CLEAR_TOP restarts the app from its entry screen. finish() does
		// not end onCreate, so the list setup below still runs.
		if (app == null || app.initialized == false) {
			Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    		    
			startActivity(i);
	        finish();        	
		}
		
		statList = (ListView) findViewById(R.id.statlist);
		progressBar = (ProgressBar) findViewById(R.id.pbar);		

		statsAdapter = new StatsAdapter();
		statList.setAdapter(statsAdapter);	
		
  		statList.setOnItemClickListener
		(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										
					if (position == 0)	// head row pressed
					{
						return;
					}

					if (position == 10)	// head row pressed
					{
						return;
					}
					
					else if (position < 10) {
						
						Intent i;
						int p = 0;
						
						// Rows 1 to 8 map to friendStatType codes: 0, 1, 2, 3, 10, 8, 6 and 5 in
						// that order. Row 9 opens YearPickerActivity with seasonstats 1 instead.
						// Example: row 5 gives position-1 of 4, so p is 10.
						switch(position-1) {
							case 0:
								break;
							case 1:
								p = 1;
								break;
							case 2:
								p = 2;
								break;
							case 3: 
								p = 3;
								break;
							case 4:
								p = 10;
								break;	
							case 5:
								p = 8;
						 		break;
							case 6:
								p = 6;
								break;
							case 7:
								p = 5;
								break;						
							case 8:
								i = new Intent(StatsActivity.this,YearPickerActivity.class);
								i.putExtra("seasonstats", 1);		
								StatsActivity.this.startActivity(i);	
								return;
						}
						
						// The code is stored in the application before any fetch, so
						// FriendStatsActivity sees it whether it opens now or from a task's
						// callback.
						app.friendStatType = p;
												
						// The No. 1 grounds screen needs processNo1Grounds to have run first;
						// FriendDataTask opens FriendStatsActivity after parsing.
						if (p == 10 && app.no1GroundsLoaded == false) { // my grounds		
							loadFriendData();
							return;
						}
									
						// The user-clubs fetch runs only when it has not succeeded yet and team
						// stats are not outdated; handleFriendStats opens FriendStatsActivity once
						// parsing succeeds.
						if (p == 5 && app.userClubsLoaded == false && app.teamStatsOutdated == false) { // grounds of my clubs		
							loadUserClubs(app.userDbId);
							return;
						}			
						
						else i = new Intent(StatsActivity.this,FriendStatsActivity.class);
					    StatsActivity.this.startActivity(i);
					}		
				    else {			
				    	// Rows 11, 12 and 15 open CountryRankActivity straight away when their
				    	// cached raw string is non-empty; otherwise they fetch, and the matching
				    	// handler opens it.
				    	if (position == 11) {
				    		if (app.no1SupporterRanking.length() != 0) {
						    	Intent intent = new Intent(StatsActivity.this, CountryRankActivity.class);
						    	intent.putExtra("loadingStat", 0);	
						    	StatsActivity.this.startActivity(intent);			   	    			
				    		}
				    		else loadNo1Supporter();	 
				    	}
				    	else if (position == 12) {					
				    		if (app.tabGroundsRanking.length() != 0) {
						    	Intent intent = new Intent(StatsActivity.this, CountryRankActivity.class);
						    	intent.putExtra("loadingStat", 1);	
						    	StatsActivity.this.startActivity(intent);			   	    			
				    		}
				    		else loadTabGrounds();				    		
				    	}			
				    	else if (position == 15) {
				    		if (app.mostFansRanking.length() != 0) {
						    	Intent intent = new Intent(StatsActivity.this, CountryRankActivity.class);
						    	intent.putExtra("loadingStat", 4);	
						    	StatsActivity.this.startActivity(intent);			   	    			
				    		}
				    		else loadMostFans();
				    	}
				    	else openStatRank(position-11);				    	
				    }						
				}
		});		 		
     }   
	 

	 /**
	  * Shows the progress bar and starts UserClubsTask with the application's database id and
	  * session id.
	  */
	 protected void loadUserClubs(String uid)
	 {
		 progressBar.setVisibility(ProgressBar.VISIBLE);
		 
	 	 UserClubsTask task = new UserClubsTask();
	     task.execute(new String[] { app.userDbId, app.sessionId });
	 }	


	 /**
	  * Parses the UserClubsTask response. Its "g" member is read as text and parsed again as an
	  * object of team id to count. Keys containing "n" or "w" are looked up in extraTeamsById and
	  * all other keys in teamsById. Each team found gets that count as its visits and is appended
	  * to topTeams. Example: {"g":{"15":"4","n3":"2"}} gives team 15 with 4 visits and extra team
	  * n3 with 2.
	  */
	 private void handleFriendStats(String result)
	 {
		Team t;
		String model;
    	
		// The authentication text is shown in the dialog and nothing is cached, so the next tap
		// fetches again.
		if (result.equalsIgnoreCase("Server authentication error!")) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
	    	showMessage(result);
	    	return;
		}
			
		if (result.length() == 0) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			return;
		}
				
	    try {
	    	JSONObject jsonObject = new JSONObject(result);
	    		
	    	// An empty object returns before topTeams is cleared, so the earlier entries stay.
	    	if (jsonObject.length() == 0) return;
	    		
			// Cleared before refilling so that a repeat fetch replaces the ranking instead of
			// appending to it.
			app.topTeams.clear();
	    	
			try {		
				model = jsonObject.getString("g");
				JSONObject gObject = new JSONObject(model);		
		
				Iterator<String> iter = gObject.keys();
				int count;

				while (iter.hasNext()) {
				    
					String key = iter.next();
					// Counts arrive as strings; a non-numeric value throws and goes to the inner
					// catch, which logs it and leaves userClubsLoaded false.
					count = Integer.parseInt(gObject.getString(key));					
				    
					if (key.indexOf("n") > -1) t = (Team) app.extraTeamsById.get(key);
					else if (key.indexOf("w") > -1) t = (Team) app.extraTeamsById.get(key);
					else t = (Team) app.teamsById.get(key); 
														
					// A key found in neither map leaves t null, and that key is skipped.
					if (t == null) continue;
					t.visits = count;
					app.topTeams.add(t);					    
				}
				 		
			}
			catch (Exception e) {
				app.writeLog(e.getMessage());
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				return;
			}		

		} 
		catch (Exception e) {	
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			return;
		} 
	    
		// This step runs only after a complete parse of a non-empty object, so userClubsLoaded
		// stays false when parsing fails and the next tap fetches again.
		progressBar.setVisibility(ProgressBar.INVISIBLE);	    	
		app.userClubsLoaded = true;
		// Team stats are recomputed from the refreshed visits before FriendStatsActivity opens and
		// reads them.
		app.computeTeamStats();
		    	
	    Intent i = new Intent(this, FriendStatsActivity.class);
	    this.startActivity(i);    	
	}


}
