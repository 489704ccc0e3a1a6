/*
 * Shows the upcoming fixtures for one badge category, with a header for the category's two rival
 * clubs or a generic badge logo. onResume reads the badge type from the intent extras and looks up
 * the shared Badge through the application object. If that badge has no cached fixtures, it starts
 * LoadFixturesTask, which POSTs to the fixture service; processFixtures parses the reply into
 * Match objects on the badge. createCells then flattens the fixtures into date-header and match
 * rows that MyAdapter draws. Tapping a match stores it on the application object and opens
 * FutureMatchActivity; if the application is not initiated, the app's launch activity is restarted
 * instead.
 */
package com.valdemex.groundhopper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DerbyActivity extends AppCompatActivity {

	private TextView  rival1Name, rival2Name, fixHeading;
	private TextView header;
	private ImageView rival1Logo, rival2Logo, flag;
	private ListView fixList;
	private MyAdapter mAdapter;
	private GroundhopperApplication delegate;
	private ProgressBar wheel;
	private LinearLayout logoView;
	/**
	 * Flat list of rows in screen order, shared by MyAdapter and the item click listener; a list
	 * position indexes it directly.
	 */
	private ArrayList<ListCell> cells;
	private ImageView pil,qm;
	private RelativeLayout badgebg;
	/**
	 * Set from the intent extras; it decides whether the pil icon shows and whether tapping the
	 * badge background opens the user's badges.
	 */
	private boolean hasBadge;
	private String userID;
	/**
	 * Assigned in onResume from the badge type; it also caches the parsed fixtures and their
	 * loaded flag, so they survive between visits.
	 */
	private Badge category;
	private int requestBadgeType;
	/**
	 * Kept so a second load is not started while one is still pending or running.
	 */
	private LoadFixturesTask loadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before super.onCreate and setContentView,
		// because window features must be requested before content is added.
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.derby);
		delegate=(GroundhopperApplication) this.getApplicationContext();		

		header=(TextView) findViewById(R.id.headerText);
		fixHeading=(TextView) findViewById(R.id.fixheading);
		fixList=(ListView) findViewById(R.id.fixturelist);
		rival1Logo=(ImageView) findViewById(R.id.rival1logo);
		rival2Logo=(ImageView) findViewById(R.id.rival2logo);
		rival1Name=(TextView) findViewById(R.id.rival1name);
		rival2Name=(TextView) findViewById(R.id.rival2name);
		logoView=(LinearLayout) findViewById(R.id.logos);
		flag=(ImageView) findViewById(R.id.flag);
		wheel=(ProgressBar) findViewById(R.id.wheel);
		pil=(ImageView) findViewById(R.id.pil);
		badgebg=(RelativeLayout) findViewById(R.id.derby);
		qm=(ImageView) findViewById(R.id.questionmark);
		
		// The adapter and the click listener both read this same list, so createCells must refill
		// it rather than replace it.
		cells=new ArrayList<ListCell>();
		mAdapter=new MyAdapter();
		fixList.setAdapter(mAdapter);		
		
		
		badgebg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBadges();
				
			}
			
		});
		
		qm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DerbyActivity.this, WikipediaActivity.class);
				// category is assigned in onResume, which runs after onCreate and before the user
				// can tap.
				intent.putExtra("CR",category.url);
				DerbyActivity.this.startActivity(intent);
						
				
			}
			
		});
		
				
		fixList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			    
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            	
            	
            	ListCell c=cells.get(position);
        		// Date headers are not tappable.
        		if(c.special==true) return;
        		
        		if(c.ground!=null){
	        		// A tap on the match that is already selected does nothing.
	        		if(c.match==delegate.selectedMatch) return;			
	        		// The selection is handed over through the shared application object rather
	        		// than through intent extras.
	        		delegate.selectedGround=cells.get(position).ground;			
	        		delegate.selectedMatch=cells.get(position).match;			
	        		Intent intent = new Intent(DerbyActivity.this, FutureMatchActivity.class);
		        	DerbyActivity.this.startActivity(intent);
	        	}
          
            }
		});	
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	  // Nothing is saved
	}


    /**
     * The locale is fixed before super.onResume so the views use the chosen language. The
     * comparison uses the full locale string, so a chosen "sv" against a system "sv_SE" still
     * counts as a mismatch and the resources are updated.
     */
    @Override
    public void onResume() {
    	if(delegate!=null){
			String sysnow= this.getResources().getConfiguration().locale.toString();
			if(delegate.languageSelected && !delegate.language.equalsIgnoreCase(sysnow))
			{
				delegate.updateResources(delegate.language);
				Resources res = this.getResources();
				Configuration config = res.getConfiguration();
				config.locale=new Locale(delegate.language);
				res.updateConfiguration(config,res.getDisplayMetrics());
				
			}
		}
		
     	super.onResume();
     	
     	// Without an initiated application object, the else branch restarts the launch activity
     	// with CLEAR_TOP and closes this screen.
     	if(delegate!=null && delegate.initiated==true){
     	
	     	int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	
	     	// Any mode other than night yes, including undefined, is treated as light, and dark
	     	// system bar icons are requested.
	     	boolean isLightMode= nightModeFlags!= Configuration.UI_MODE_NIGHT_YES;
	     	
	     	GroundhopperApplication.updateSystemBarIcons(this.getWindow(), isLightMode, this);
	
			
			//get arguments
		    Bundle extras = getIntent().getExtras();
		    
		    // Extras are read again on each resume; without extras, the previous values of
		    // category, hasBadge and userID stay.
		    if(extras != null)
		    {   						
		    	requestBadgeType=extras.getInt("badgeType");
		    	category=delegate.getBadgeCategoryForType(requestBadgeType);
		    	hasBadge=extras.getBoolean("hasBadge");
				userID=extras.getString("userID");
		    }	
		    
		    
			fixHeading.setText(category.txt);
			
			// A non-empty url shows the question mark, which opens it in WikipediaActivity.
			if(category.url.length()>0)
				qm.setVisibility(View.VISIBLE);
			else qm.setVisibility(View.INVISIBLE);
			
			if(hasBadge==false)
				pil.setVisibility(View.INVISIBLE);
			else pil.setVisibility(View.VISIBLE);
			
			// A non-empty first rival marks a derby badge, which gets the two-club header;
			// otherwise the generic logo and background are used.
			if(category.rival1.length()>0){
				Club homeTeam=delegate.addClubIfNotExists(category.rival1);
							
				String imgUrl="https://logos.example/"+homeTeam.dbID+".png";				
				Glide.with(getApplicationContext()).load(imgUrl).into(rival1Logo);
								
				
				rival1Name.setText(homeTeam.name);
				
				// The country flag is found by reflection on an R.drawable field named "c" plus
				// the country's dbID; if no such field exists, rid stays -1 and the flag keeps its
				// layout image.
				String cname="c"+homeTeam.pCountry.dbID;				
				int rid=-1;
				try{
			    	Field idField = R.drawable.class.getField(cname);
			    	rid = idField.getInt(null);}
			    catch(Exception e){ }
			    
		    	if(rid>-1) flag.setImageResource(rid);
		    	
		    	Club awayTeam=delegate.addClubIfNotExists(category.rival2);
		    	rival2Name.setText(awayTeam.name);
				
				// The second club shows only when it is set and differs from the first, ignoring
				// case, so a one-club badge hides the right-hand side.
				if(category.rival2.length()>0 && !category.rival1.equalsIgnoreCase(category.rival2)){
					
					rival2Logo.setVisibility(View.VISIBLE);
					rival2Name.setVisibility(View.VISIBLE);
					
					imgUrl="https://logos.example/"+awayTeam.dbID+".png";
					Glide.with(getApplicationContext()).load(imgUrl).into(rival2Logo);
						
					
			    	rival2Name.setText(awayTeam.name);
				}
				else{
					rival2Logo.setVisibility(View.INVISIBLE);
					rival2Name.setVisibility(View.INVISIBLE);					
				}
				
				badgebg.setBackgroundDrawable(getResources().getDrawable(R.drawable.derbybg));
				
			}
			else{
				int rid=-1;
				try{
			    	Field idField = R.drawable.class.getField("logoround");
			    	rid = idField.getInt(null);}
			    catch(Exception e){ }
			    
		    	if(rid>-1) flag.setImageResource(rid);
		    	// grid 0 gets the general badge background; any other value gets the tournament
		    	// background.
		    	if(category.grid==0)
		    		badgebg.setBackground(getResources().getDrawable(R.drawable.genbadgebg));
		    	else badgebg.setBackground(getResources().getDrawable(R.drawable.tournamentbg));
				
			}
			
			
			
			// The first visit shows the logo and spinner and then loads; later visits rebuild the
			// rows from the cached fixtures without a network call.
			if(category.fixturesLoaded==false){
				fixList.setVisibility(View.INVISIBLE);
				logoView.setVisibility(View.VISIBLE);
				wheel.setVisibility(View.VISIBLE);
				loadFixtures();
			}
			else{
				fixList.setVisibility(View.VISIBLE);
				logoView.setVisibility(View.GONE);
				wheel.setVisibility(View.GONE);
				createCells();
			}  
     	   
     	}
     	else{
     		  Intent it = getBaseContext().getPackageManager()
     		          .getLaunchIntentForPackage( getBaseContext().getPackageName() );
     		  it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		  startActivity(it);
     		  finish();
     	} 

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);
    	 // Whenever a configuration change reaches this method, the screen is locked to portrait.
    	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
	private void showBadges(){
		
		// Users without this badge get no badge list.
		if(hasBadge==false) return;
		
		Intent intent = new Intent(DerbyActivity.this, UserBadgesActivity.class);
		intent.putExtra("uid",userID);
		intent.putExtra("badgeType",category.type);
		DerbyActivity.this.startActivity(intent);
	}
	
	private void loadFixtures(){
		
		// The start date sent to the server is today, as the application's DB date string.
		Date now=new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);

		String fromDateString=delegate.dateAsDBString(cal.getTime());
		
		wheel.setVisibility(View.VISIBLE);
		
		// The spinner is shown before this check, so it also shows when a running load is reused
		// instead of a new one started.
		if(loadTask!=null && loadTask.getStatus()!=AsyncTask.Status.FINISHED) return;
		loadTask = new LoadFixturesTask();				
		// The order of the parameters matches params[0] to params[3] in doInBackground: user DB
		// id, session id, start date, and badge type as text.
		loadTask.execute(delegate.gUserDBID,delegate.gUserSID,fromDateString,""+requestBadgeType);
		
	}
	
	private void processFixtures(String json){
		// The task can finish after the screen has closed; touching its views then is avoided.
		if(this.isFinishing() || this.isDestroyed()) return;
		
		wheel.setVisibility(View.INVISIBLE);
		
		try {			
			// The "error" reply from a failed request is not valid JSON, so the parse throws and
			// the catch below logs it and returns, leaving fixturesLoaded false so the next resume
			// retries.
			JSONObject object = new JSONObject(json);
			
			// An empty object means no fixtures; fixturesLoaded stays false and the list is not
			// built.
			if(object.length()==0){
				wheel.setVisibility(View.INVISIBLE);
				return;
			}
			
			Iterator<String> keys = object.keys();

			while (keys.hasNext()) { 
				String key = keys.next();
				String userString= object.getString(key);
				// Each value is a bracketed list of quoted fields, so stripping the first and last
				// character and splitting on commas gives the fields: 0 date, 1 home, 2 away, 3
				// kickoff, 5 competition, 6 ground, 7 ticket, 8 and on badges. A comma inside a
				// field before index 8 would shift the later indices.
				userString=userString.substring(1,userString.length()-1);
				String values[]=userString.split(",");
				
				//Date
				String s=values[0];
				// Each field still carries its surrounding quotes, so one character is cut from
				// each end.
				s=s.substring(1,s.length()-1);
				Date date=new Date(delegate.dbStringAsMS(s));
				Match match = new Match(date);
				match.fixtureID=key;
				
				//Home Team
				s=values[1];
				String homeTeam=s.substring(1,s.length()-1);
				
				//Away Team
				s=values[2];
				String awayTeam=s.substring(1,s.length()-1);
				

				
				//Competition
				s=values[5];
				int index;
				s=s.substring(1,s.length()-1);
				
				index=s.indexOf('|');
				// A competition such as "X|Cup" gives the prefix "X" and the competition "Cup";
				// the national teams are looked up by the prefix plus the team name, and the
				// fixture is skipped if either team is missing.
				if(index>-1){ //Country prefix, national teams
					String tmp[]=s.split("\\|");
					match.competition=s.substring(index+1);
					String nameCheckH=tmp[0]+homeTeam;
					String nameCheckA=tmp[0]+awayTeam;
					match.homeTeam=delegate.nationalTeams.get(nameCheckH);
					match.awayTeam=delegate.nationalTeams.get(nameCheckA);
					if(match.homeTeam==null || match.awayTeam==null) continue;
					
				}
				else{ //Club fixture, no prefix
					// Club names are looked up or created on the application object, so repeated
					// fixtures share one Club.
					match.homeTeam=delegate.addClubIfNotExists(homeTeam);
					match.awayTeam=delegate.addClubIfNotExists(awayTeam);
					match.competition=s;
				}
				
				//kickoff
				s=values[3];
				match.kickoff=s.substring(1,s.length()-1);
				
				// Competitions shorter than three characters are blanked; createCells then shows
				// the home team's league name instead.
				if(match.competition.length()<3) match.competition="";
				match.competition=delegate.localizeComp(match.competition);
				
				//Ground
				s=values[6];
				s=s.substring(1,s.length()-1);
				Ground groundT=delegate.addGroundIfNotExists(s);
				match.ground=groundT;
				
				//have ticket
				s=values[7];
				s=s.substring(1,s.length()-1);
				// Only the text "1" counts as having a ticket.
				if(s.equalsIgnoreCase("1"))
					match.hasTicket=true;
				else match.hasTicket=false;
				
				//badges
				String badges="";
				if(values.length>8){
					s=values[8];
					badges=s.substring(1,s.length()-1);
					
					
					// A badge list with an escaped comma such as "3,7" was split by the comma
					// split into "\"3" and "7\""; joining values[8] and values[9] and removing the
					// quotes gives "3,7". Only these two pieces are joined.
					if(values.length>9){
						//escaped ","
						badges=values[8]+","+values[9];
						badges=badges.replace("\"", "");
					}
					
					if(badges.length()>0){
						String bcount[]=badges.split(",");
						for(String tb : bcount){
							// A badge entry that is not a number throws here, and the outer catch
							// then stops parsing of all the remaining fixtures.
							int type=Integer.parseInt(tb);
																				
							// This local category hides the field inside the loop; after the loop,
							// category again means the screen's badge.
							Badge category=delegate.getBadgeCategoryForType(type);
							if(category.isDerby){
								match.isDerby=true;
								match.derbyName=category.txt;
							}
							else if(category.grid==1) match.isBadgeTournament=true;
		
						}
					}
				}
						
				category.fixtures.add(match);
			}
		} catch (Exception e) { delegate.out2(e.getMessage()); return;}
		
		
		// The flag is set only when the whole reply parsed without an exception.
		category.fixturesLoaded=true;
		
		// Sorting by date ascending is needed, since createCells adds a header each time the day
		// changes from the previous row.
		Collections.sort(category.fixtures, new CompareBadgeFixtures());
		
		createCells();

	
	}	
	
	private void createCells(){

		// Rows are rebuilt from the start each time, so resuming does not duplicate headers.
		cells.clear();

		Date now=new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// Tomorrow is today plus one calendar day, so the DB date strings can be compared for the
		// Today and Tomorrow labels.
		cal.add(Calendar.DAY_OF_YEAR, 1);

		Date tomorrow=cal.getTime();

		String nowString=delegate.dateAsDBString(now);
		String tomorrowString=delegate.dateAsDBString(tomorrow);

		String currentDate;

		// At least one fixture is expected here, because the first header is built from fixture 0
		// before the loop.
		Date d=category.fixtures.get(0).date;

		currentDate=delegate.dateAsDBString(d);
		ListCell cell = new ListCell();
		cell.special=true;

		if(currentDate.equalsIgnoreCase(nowString)){
			cell.mainText=(String) getResources().getText(R.string.today);	
		}
		else if(currentDate.equalsIgnoreCase(tomorrowString)){
			cell.mainText=(String) getResources().getText(R.string.tomorrow);
		}
		else{
			// The pattern has no locale argument, so day and month names follow the default
			// locale.
			SimpleDateFormat df= new SimpleDateFormat("EEEE d MMMM yyyy");
			cell.mainText=df.format(d);		    	
		}
		cells.add(cell);

		// Fixtures on day A, A and B give five rows: header A, match, match, header B, match. The
		// first fixture matches currentDate, so it gets no second header.
		for(Match match: category.fixtures){

			String testDate=delegate.dateAsDBString(match.date);

			if(!testDate.equalsIgnoreCase(currentDate)){
				cell=new ListCell();
				cell.special=true;
				if(testDate.equalsIgnoreCase(nowString)){
					cell.mainText=(String) getResources().getText(R.string.today);	
				}
				else if(testDate.equalsIgnoreCase(tomorrowString)){
					cell.mainText=(String) getResources().getText(R.string.tomorrow);
				}
				else{
					SimpleDateFormat df= new SimpleDateFormat("EEEE d MMMM yyyy");
					cell.mainText=df.format(match.date);		    	
				}
				cells.add(cell);

				currentDate=testDate;
			}

			cell=new ListCell();
			cell.special=false;
			// The list row uses the competition, or the home team's league name when the
			// competition was blanked.
			if(match.competition.length()>0)
				cell.mainText=match.competition;
			else cell.mainText=match.homeTeam.pLeague.name;
			cell.secondaryText=match.homeTeam.name+" - "+match.awayTeam.name;
			Ground ground=match.ground;
			cell.numValue=ground.name;
			cell.thirdText=(String) getResources().getText(R.string.kickoff)+": "+match.kickoff;
			cell.ground=ground;
			cell.club=match.homeTeam;
			cell.match=match;
			cells.add(cell);
		}


		logoView.setVisibility(View.GONE);
		wheel.setVisibility(View.GONE);
		fixList.setVisibility(View.VISIBLE);			
		// The list is shown only after the rows are ready, replacing the logo and spinner.
		mAdapter.notifyDataSetChanged();
	}
	
	protected class CompareBadgeFixtures implements Comparator<Match> {
    	  public int compare(Match s1, Match s2){       		  
    		  // Orders matches by date, earliest first.
    		  return s1.date.compareTo(s2.date);
    	  }
    }
		
	
	/**
	 * Draws header rows and match rows from cells. A new view is inflated for each call and inView
	 * is not reused, so no earlier row's state carries over.
	 */
	private class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;

		@SuppressLint("WrongConstant")
		public MyAdapter()
		{
			
			//Get the layout inflater
			mInflater=(LayoutInflater) getSystemService("layout_inflater");

		}

	


		//@Override
		public int getCount()
		{
			return cells.size();
		}

		//@Override
		public String getItem(int pos)
		{
			// Rows are read from cells by position, not through this method.
			return "";
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		//@Override

		public View getView(final int pos, View inView, ViewGroup parent)
		{
			View v;
			ListCell c=cells.get(pos);
			
			
			if(c.special==true)
			{
				// Header rows reuse the country header layout with its visit count hidden.
				v=mInflater.inflate(R.layout.countryheader3,parent,false);
				TextView name=(TextView) v.findViewById(R.id.countryheadername);	
				name.setText(c.mainText);
				TextView vis=(TextView) v.findViewById(R.id.countryvisits);	
				vis.setVisibility(View.INVISIBLE);
				name.setTextColor(getResources().getColor(R.color.headerlabelcolor));
				v.setBackgroundColor(getResources().getColor(R.color.headercolor));
				
			}
			else {

					v=mInflater.inflate(R.layout.matchlogocellyt,parent,false);				
					TextView competition=(TextView) v.findViewById(R.id.matchcomplabel);
					TextView date=(TextView) v.findViewById(R.id.matchdatelabel);
					TextView hometeam=(TextView) v.findViewById(R.id.hometeamlabel);
					TextView awayteam=(TextView) v.findViewById(R.id.awayteamlabel);
					TextView score=(TextView) v.findViewById(R.id.scorelabel);
					ImageView ticket=(ImageView) v.findViewById(R.id.yticon);
										
					Match match=cells.get(pos).match;

					// The labels are reused for other content: the competition label shows the
					// ground name, and the date label shows the cell's mainText, which is the
					// competition or league.
					competition.setText(match.ground.name);
					date.setText(c.mainText);
					hometeam.setText(match.homeTeam.name);
					awayteam.setText(match.awayTeam.name);

					// An empty kickoff shows "-".
					if(match.kickoff.length()==0)
						score.setText("-");
					else score.setText(match.kickoff);

					// Teams added by the user get no logo, so the layout's default image stays.
					if(match.homeTeam.addedByUser==false){
						
						if(match.homeTeam.nationalTeam==true){
							// A national team's flag is found by reflection on "c" plus the dbID
							// of its country, with the same missing-field rule as the header flag.
							String cname="c"+delegate.getNKCountry(match.homeTeam.nk).dbID;
							ImageView logo=(ImageView)v.findViewById(R.id.hometeamlogo);
							int rid=-1;
							try{
						    	Field idField = R.drawable.class.getField(cname);
						    	rid = idField.getInt(null);}
						    catch(Exception e){ }
						    
					    	if(rid>-1) logo.setImageResource(rid);
						    
						}
						else{
							String imgUrl="https://logos.example/"+match.homeTeam.dbID+".png";
							ImageView logo=(ImageView)v.findViewById(R.id.hometeamlogo);
							Glide.with(getApplicationContext()).load(imgUrl).into(logo);
						
						}
					}

					if(match.awayTeam.addedByUser==false){
						if(match.awayTeam.nationalTeam==true){
							String cname="c"+delegate.getNKCountry(match.awayTeam.nk).dbID;
							ImageView logo=(ImageView)v.findViewById(R.id.awayteamlogo);
							int rid=-1;
							try{
						    	Field idField = R.drawable.class.getField(cname);
						    	rid = idField.getInt(null);}
						    catch(Exception e){ }
						    
					    	if(rid>-1) logo.setImageResource(rid);
						}
						else{
							String imgUrl="https://logos.example/"+match.awayTeam.dbID+".png";
							ImageView logo=(ImageView)v.findViewById(R.id.awayteamlogo);
							Glide.with(getApplicationContext()).load(imgUrl).into(logo);
						
						}
					}

					competition.setTextColor(Color.BLACK);
					
					if(match.hasTicket==true){
						ticket.setVisibility(View.VISIBLE);
					}
					else ticket.setVisibility(View.GONE);

					date.setTextColor(getResources().getColor(R.color.blacklabelcolor));
					competition.setTextColor(getResources().getColor(R.color.blacklabelcolor));
					hometeam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
					awayteam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
					score.setTextColor(getResources().getColor(R.color.blacklabelcolor));


					// Row colours alternate by position in cells, so header rows also count toward
					// the alternation.
					if(pos%2!=0){
						v.setBackgroundColor(getResources().getColor(R.color.row1color));
					}
					else{
						v.setBackgroundColor(getResources().getColor(R.color.row2color));

					}
			}

			return v;
		}

		

	}
	
	/**
	 * Posts the fixture query and hands the raw reply to processFixtures on the UI thread.
	 */
	private class LoadFixturesTask extends AsyncTask<String, Void, String> {
 		
		protected String doInBackground(String... params) {
				
			try {
				URL url = new URL("https://fixtures.example/findbadgefixtures4ext");
				// A LinkedHashMap keeps the form fields in insertion order; gf asks for JSON and
				// ticket asks for the ticket flag used in field 7.
				Map<String,Object> args = new LinkedHashMap<>();
				args.put("gUserDBID", params[0]);
				args.put("gSID", params[1]);
				args.put("fromDate", params[2]);
				args.put("badgeType", params[3]);
			    args.put("gf","json");
			    args.put("ticket", "1");

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : args.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is taken from the UTF-8 bytes, not the character count, so non-ASCII
				// values encode correctly.
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				// Only the connect phase has a sixty-second timeout; reading the reply has no
				// limit set here.
				conn.setConnectTimeout(60000);

				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		        StringBuilder text = new StringBuilder();
		        // The reply is read one character at a time until the end of the stream and
		        // returned whole.
		        for (int c; (c = reader.read()) >= 0;)
		            text.append((char)c);
		        
				return text.toString();
				

			} catch (Exception e) { 
				// Any failure, including a timeout or an HTTP error status, becomes the text
				// "error".
				return "error";
			} 				
		}
			
		 protected void onPostExecute(String result) {
			 
			 processFixtures(result); 		            	
		}
					
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  // Nothing is restored
	}
}
