/*
 * Shows head-to-head statistics between the club in delegate.statSelectedClub and the opponent in
 * delegate.statSelectedOpponent, reading and writing its shared state through fields of the
 * GroundhopperApplication object. onCreate relaunches the app if that object is not initiated;
 * otherwise it binds the views and sets click listeners. onResume then calls displayStats, which
 * scans every visit on every ground in delegate.myGrounds. It keeps the matches between the two
 * clubs, counts home, away, goals, wins, draws and defeats, and picks the biggest win and defeat.
 * The listeners later hand those matches, and the ground list left in delegate.groundsInMap, to
 * the activities they open.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class OpponentStatsActivity extends AppCompatActivity {
	private GroundhopperApplication delegate;
	private ImageView clubLogo, winLogo, defeatLogo;
	private TextView clubName, hMatches, matchCount, homeCount, awayCount, groundCount, goalCount,
			hGoals, winScore, defeatScore, winscount, drawscount, defeatscount;
	private LinearLayout pieChart, statsView;
	private RelativeLayout cMatches, cBiggestWin, cBiggestDefeat, cGrounds;
	/**
	 * Largest of the three result counts, written by findMax and used as the divisor in
	 * calculateData.
	 */
	private float maxValue;
	private ProgressBar pb;
	private ImageView oppLogo;
	private TextView oppName;
	private User user;

	/**
	 * Head-to-head matches found by displayStats, which clears this list on every pass and sorts
	 * it by date.
	 */
	private ArrayList<Match> kamper;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opponentstats);
		delegate = (GroundhopperApplication)getApplicationContext();
		// Without initiated application state the launcher activity is restarted with CLEAR_TOP
		// and this one finishes, so no later line reads delegate fields that were never set.
		if(delegate == null || !delegate.initiated) {
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			finish();
			return;
		}
		kamper = new ArrayList<Match>();


		clubLogo = (ImageView)findViewById(R.id.clubLogo);
		winLogo = (ImageView)findViewById(R.id.clublogowin);
		defeatLogo = (ImageView)findViewById(R.id.clublogodefeat);
		clubName = (TextView)findViewById(R.id.clubName);
		hMatches = (TextView)findViewById(R.id.hMatches);
		matchCount = (TextView)findViewById(R.id.matchcount);
		homeCount = (TextView)findViewById(R.id.homecount);
		awayCount = (TextView)findViewById(R.id.awaycount);
		groundCount = (TextView)findViewById(R.id.groundcount);
		goalCount = (TextView)findViewById(R.id.goalcount);
		hGoals = (TextView)findViewById(R.id.hGoals);
		winScore = (TextView)findViewById(R.id.winscore);
		defeatScore = (TextView)findViewById(R.id.defeatscore);
		winscount = (TextView)findViewById(R.id.winscount);
		drawscount = (TextView)findViewById(R.id.drawscount);
		defeatscount = (TextView)findViewById(R.id.defeatscount);
		pieChart = (LinearLayout)findViewById(R.id.pie);
		cMatches = (RelativeLayout)findViewById(R.id.cMatches);
		cBiggestWin = (RelativeLayout)findViewById(R.id.cBiggestwin);
		cBiggestDefeat = (RelativeLayout)findViewById(R.id.cBiggestdefeat);
		cGrounds = (RelativeLayout)findViewById(R.id.cGrounds);
		oppLogo = (ImageView)findViewById(R.id.oppLogo);
		oppName = (TextView)findViewById(R.id.oppName);
		statsView = (LinearLayout)findViewById(R.id.rankandmatches);
		pb = (ProgressBar)findViewById(R.id.pbar);


		// Each listener reads its fields when tapped, not when it is created, so it sees the
		// winMatch, defeatMatch and groundsInMap that displayStats produced after onCreate.
		cMatches.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Allmatches
				delegate.stat2Type = 12;
				Intent i = new Intent(OpponentStatsActivity.this, FriendStats2Activity.class);

				i.putExtra("LC",0);
				startActivity(i);
			}
		});
		cBiggestWin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// winMatch stays null until displayStats finds a win, so a tap with no win does
				// nothing.
				Match tmatch = winMatch;
				if(tmatch == null) return;
				// HistMatchActivity is handed the match and its ground through the shared
				// application fields, not through intent extras.
				delegate.selectedGround = tmatch.ground;
				delegate.selectedMatch = tmatch;
				Intent i = new Intent(OpponentStatsActivity.this, com.valdemex.groundhopper.HistMatchActivity.class);
				i.putExtra("PK",0);
				startActivity(i);
			}
		});
		cBiggestDefeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same hand-off as the biggest-win tile; this intent also carries the EK extra.
				Match tmatch = defeatMatch;
				if(tmatch == null) return;
				delegate.selectedGround = tmatch.ground;
				delegate.selectedMatch = tmatch;
				Intent i = new Intent(OpponentStatsActivity.this, com.valdemex.groundhopper.HistMatchActivity.class);
				i.putExtra("PK",0);
				i.putExtra("EK",1);
				startActivity(i);
			}
		});
		cGrounds.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//All grounds

				delegate.countryMap=false;
				delegate.friendMap=false;
				delegate.updatemap=true;

				delegate.userMap=false;

				delegate.groundMap=true;
				Intent i = new Intent(OpponentStatsActivity.this, MapViewActivity.class);
				i.putExtra("foo", 1);
				i.putExtra("userID", delegate.gUserDBID);
				i.putExtra("isSelf", 1);
				startActivity(i);
			}
		});




	}





	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change puts the screen back into portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}
	public void onResume() {
		super.onResume();

		//Check theme
		boolean nightMode = ((getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);

		//IF night mode, light icons on a dark background
		if(nightMode) GroundhopperApplication.updateSystemBarIcons(getWindow(),false, this);
		else GroundhopperApplication.updateSystemBarIcons(getWindow(),true, this);


		// The stats are computed on the main thread on every resume, so they are recomputed after
		// returning from any activity opened here.
		pb.setVisibility(View.INVISIBLE);
		displayStats();
	}

	/**
	 * Set by displayStats and read by the click listeners in onCreate; null means no win or defeat
	 * was found.
	 */
	private Match winMatch = null;
	private Match defeatMatch = null;


	private int statYear = 0;
	/**
	 * Fills every view from scratch. The logos come first, then the match scan, the totals, the
	 * best and worst results, and the bar chart. The scan runs only when the selected club's
	 * matches are loaded or all matches are downloaded; otherwise only the logos and names change.
	 */
	protected void displayStats() {

		Integer resourceId=-1;

		float[] value_degree;

		Club t1 = delegate.statSelectedClub;
		String myLogoURL;
		// National teams use a bundled drawable looked up by name through reflection on
		// R.drawable. If no such field exists the exception is ignored, resourceId stays -1 and
		// the logo is left as it was. Clubs are loaded by Glide from an image named by dbID, with
		// a default placeholder.
		if(t1.nationalTeam) {
			myLogoURL = "c" + delegate.getNKCountry(t1.nk).dbID; //Clublogo format is "c5364"
			resourceId = -1;
			try {
				Field idField = R.drawable.class.getField(myLogoURL);
				resourceId = idField.getInt(null);
			} catch (Exception e) {
			}

			if(resourceId > -1) clubLogo.setImageResource(resourceId);
		} else {
			myLogoURL = "https://clublogos.example/" + t1.dbID + ".png";
			Glide.with(getApplicationContext()).load(myLogoURL).placeholder(R.drawable.defaultclublogo).into(clubLogo);
		}

		delegate.trimws(delegate.gUserFirstName);
		delegate.trimws(delegate.gUserLastName);
		clubName.setText(t1.name);

		Club t2 = delegate.statSelectedOpponent;
		String myLogoURL2;
		if(t2.nationalTeam) {
			myLogoURL2 = "c" + delegate.getNKCountry(t2.nk).dbID; //Clublogo format is "c5364"
			resourceId = -1;
			try {
				Field idField = R.drawable.class.getField(myLogoURL2);
				resourceId = idField.getInt(null);
			} catch (Exception e) {
			}

			if(resourceId > -1) oppLogo.setImageResource(resourceId);
		} else {
			myLogoURL2 = "https://clublogos.example/" + t2.dbID + ".png";
			Glide.with(getApplicationContext()).load(myLogoURL2).placeholder(R.drawable.defaultclublogo).into(oppLogo);
		}
		oppName.setText(t2.name);

		Match tmatch;
		Ground tground;
		ArrayList<Ground> grounds;

		grounds = new ArrayList<Ground>();

		//Make sure the club has matches downloaded before displaying stats
		if(delegate.statSelectedClub.matchesLoaded || delegate.allMatchesDownloaded) {

			// Cleared so that repeated resumes do not pile up duplicate matches.
			kamper.clear();
			//cycle through all grounds and find all matches between the selected club and the opponent
			int homecount, awaycount, tgoals_for, tgoals_ag,wins,draws,defeats,gScore;
			tgoals_for = tgoals_ag = wins = draws = defeats = gScore =0;
			homecount = awaycount = 0;
			int winGoals = 0;
			int defeatGoals = 0;
			// A visit counts only when its home and away Club objects are the two selected clubs
			// themselves, compared with ==, in either order.
			Iterator gruser = delegate.myGrounds.iterator();
			while (gruser.hasNext()) {
				tground = (Ground) gruser.next();
				Iterator mt = tground.visits.iterator();
				while (mt.hasNext()) {
					tmatch = (Match) mt.next();
					Boolean match = false;

					//if the match is on the record
					Boolean toclub = (tmatch.homeTeam == delegate.statSelectedClub &&
							tmatch.awayTeam == delegate.statSelectedOpponent);
					Boolean fromclub = (tmatch.homeTeam == delegate.statSelectedOpponent &&
							tmatch.awayTeam == delegate.statSelectedClub);
					if(toclub || fromclub) {
						match = true;
					}

					//Chekc if match is included in search

					delegate.out2(tmatch.getActText(""));
					delegate.out2(match+"");
					if (match) {



						//Include match in search
						kamper.add(tmatch);

						// When the selected club is at home, its goal difference is home minus
						// away. For example, 3-1 gives gScore 2 and counts as a win. A larger
						// positive difference replaces winMatch. An equal one replaces it only if
						// this match's home score is higher: with 2-0 and then 4-2, both +2, the
						// 4-2 match wins. winGoals starts at 0 and only turns positive after
						// winMatch is assigned, so the tie branch never reads a null winMatch.
						if (tmatch.homeTeam == delegate.statSelectedClub) {
							homecount++;
							tgoals_for += tmatch.homeScore;
							tgoals_ag += tmatch.awayScore;
							gScore = tmatch.homeScore - tmatch.awayScore;
							if (gScore == 0) {
								draws++;
							} else if (gScore > 0) {
								wins++;
							} else defeats++;

							//If first win or win with bigger goal difference/more goal score
							if (gScore > 0 && gScore > winGoals) {
								winMatch = tmatch;
								winGoals = gScore;
							} else if (gScore > 0 && gScore == winGoals && tmatch.homeScore > winMatch.homeScore) {
								winMatch = tmatch;
							}
							// Defeats mirror wins with negative differences. defeatGoals starts at
							// 0, so the first loss is always taken, and a 0-3 then sets it to -3.
							if (gScore < 0 && gScore < defeatGoals) {
								defeatMatch = tmatch;
								defeatGoals = gScore;
							} else if (gScore < 0 && gScore == defeatGoals && tmatch.homeScore < defeatMatch.homeScore) {
								defeatMatch = tmatch;
							}
						}
						// The away case reverses the difference, so 1-2 with the club away gives
						// gScore 1.
						if (tmatch.awayTeam == delegate.statSelectedClub) {
							awaycount++;
							tgoals_for += tmatch.awayScore;
							tgoals_ag += tmatch.homeScore;
							gScore = tmatch.awayScore - tmatch.homeScore;
							if (gScore == 0) {
								draws++;
							} else if (gScore > 0) {
								wins++;
							} else defeats++;
							//If first win or win with bigger goal difference/more goal score
							if (gScore > 0 && gScore > winGoals) {
								winMatch = tmatch;
								winGoals = gScore;
							} else if (gScore > 0 && gScore == winGoals && tmatch.awayScore > winMatch.awayScore) {
								winMatch = tmatch;
							}
							if (gScore < 0 && gScore < defeatGoals) {
								defeatMatch = tmatch;
								defeatGoals = gScore;
							} else if (gScore < 0 && gScore == defeatGoals && tmatch.awayScore < defeatMatch.awayScore) {
								defeatMatch = tmatch;
							}
						}
						//grounds number
						if (!grounds.contains(tmatch.ground)) grounds.add(tmatch.ground);
					}
				}
			}

			//Clear the current groundsInMap and fill it with the grounds of these matches
			// This is used to update the map


			delegate.groundsInMap.clear();

			Iterator tgru = grounds.iterator();
			while (tgru.hasNext()) {
				delegate.groundsInMap.add((Ground) tgru.next());
			}


			// Sorting ascending by date makes the first and last entries the earliest and latest
			// matches, which give the year range in the title, such as "Matches 2015 - 2023".
			Collections.sort(kamper, new compareOppMatchDatoer());
			int year2 = 0;
			year2 = delegate.getYear(kamper.get(0).date);
			int year3 = delegate.getYear(kamper.get(kamper.size()-1).date);
			String title = (String) getResources().getText(R.string.matches)+" "+year2+" - "+year3;
			hMatches.setText(title);
			matchCount.setText(""+kamper.size());
			homeCount.setText(""+homecount);
			awayCount.setText(""+awaycount);
			hGoals.setText(getResources().getText(R.string.goals));
			groundCount.setText(""+grounds.size());
			goalCount.setText(""+tgoals_for+" - "+tgoals_ag);

			// The score is shown from the selected club's side, its goals first, whether it played
			// home or away; the logo is the other team's.
			if(winMatch != null) {
				Club opp;
				if(winMatch.homeTeam == delegate.statSelectedClub) {
					opp = winMatch.awayTeam;
					gScore = winMatch.homeScore;
					winScore.setText(gScore+" - "+winMatch.awayScore);
				}
				else{
					opp = winMatch.homeTeam;
					gScore = winMatch.awayScore;
					winScore.setText(gScore+" - "+winMatch.homeScore);
				}

				if(opp.nationalTeam) {
					myLogoURL2 = "c"+delegate.getNKCountry(opp.nk).dbID; //Clublogo format is "c5364"
					resourceId=-1;
					try {
						Field idField = R.drawable.class.getField(myLogoURL2);
						resourceId = idField.getInt(null);
					}
					catch (Exception e) {
					}

					if(resourceId > -1) winLogo.setImageResource(resourceId);
				}
				else {
					myLogoURL2 = "https://clublogos.example/" + opp.dbID + ".png";
					Glide.with(getApplicationContext()).load(myLogoURL2).placeholder(R.drawable.defaultclublogo).into(winLogo);
				}

				winLogo.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the layout space, and the score shows "-".
				winLogo.setVisibility(View.INVISIBLE);
				winScore.setText("-");
			}
			if(defeatMatch != null) {
				Club opp;
				if(defeatMatch.homeTeam == delegate.statSelectedClub) {
					opp = defeatMatch.awayTeam;
					gScore = defeatMatch.homeScore;
					defeatScore.setText(gScore+" - "+defeatMatch.awayScore);
				}
				else{
					opp = defeatMatch.homeTeam;
					gScore = defeatMatch.awayScore;
					defeatScore.setText(gScore+" - "+defeatMatch.homeScore);
				}
				if(opp.nationalTeam) {
					myLogoURL2 = "c" + delegate.getNKCountry(opp.nk).dbID; //Clublogo format is "c5364"
					resourceId = -1;
					try {
						Field idField = R.drawable.class.getField(myLogoURL2);
						resourceId = idField.getInt(null);
					} catch (Exception e) {
					}

					if (resourceId > -1) defeatLogo.setImageResource(resourceId);
				} else {
					myLogoURL2 = "https://clublogos.example/" + opp.dbID + ".png";
					Glide.with(getApplicationContext()).load(myLogoURL2).placeholder(R.drawable.defaultclublogo).into(defeatLogo);
				}

				defeatLogo.setVisibility(View.VISIBLE);
			}
			else {

				defeatLogo.setVisibility(View.INVISIBLE);
				defeatScore.setText("-");
			}




			// Index order 0 win, 1 draw, 2 defeat matches the color order in MyGraphview.
			value_degree  = new float[3];
			value_degree[0]= wins;
			value_degree[1]= draws;
			value_degree[2]= defeats;


			value_degree = calculateData(value_degree);
			pieChart.removeAllViews();
			pieChart.addView(new MyGraphview(OpponentStatsActivity.this,value_degree));

			winscount.setText(""+wins);
			drawscount.setText(""+draws);
			defeatscount.setText(""+defeats);



		}
	}

	/**
	 * maxValue is written only when a value exceeds 0, so if every count is 0 it keeps its earlier
	 * value.
	 */
	private void findMax(float[] value_degree){

		float max = 0;
		for(int i=0; i< value_degree.length; i++){

			if(value_degree[i] > max){

				maxValue = value_degree[i] ;
				max = value_degree[i];
			}
		}
	}

	/**
	 * Scales the array in place so the largest count becomes 350. For example, 4, 2, 1 becomes
	 * 350, 175, 87.5. It returns the same array it was given.
	 */
	private float[] calculateData(float[] data){

		findMax(data);
		for(int i=0; i<data.length;i++){
			data[i] = ((data[i]/maxValue)*350);
		}
		return data;
	}

	/**
	 * Draws three horizontal bars, one per result, rather than a pie. The bar length is the scaled
	 * value in raw pixels.
	 */
	private class MyGraphview extends View {
		private Paint paint;
		private float[] value_degree;
		private int hcolor = Color.parseColor("#30d1a6");
		private int ucolor = Color.parseColor("#00bfff");
		private int bcolor = Color.parseColor("#ec534b");
		private int[] COLORS = new int[] {hcolor, ucolor, bcolor};
		RectF rectf = new RectF(30, 30, 300, 300);
		int temp = 0;

		public MyGraphview(Context context, float[] values) {
			super(context);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Copied so that the values drawn do not depend on later changes to the caller's
			// array.
			value_degree = new float[values.length];
			for(int i=0; i < values.length; i++){
				value_degree[i] = values[i];
			}
		}

		protected void onDraw(Canvas canvas) {
			temp=0;
			super.onDraw(canvas);
			for (int i = 0; i < value_degree.length; i++) {
				paint.setColor(COLORS[i]);
				int top = (int)value_degree[i];
				// Row i starts i*30 dp from the top and is 20 dp thick, leaving a 10 dp gap
				// between bars. Only the length comes from the data.
				int bot = diptopix(i*30); //Which row to draw on
				int thickness = diptopix(20);
				canvas.drawRect(new RectF(0,bot,top,bot+thickness),paint);
			}
		}
		private int diptopix(float dip) {
			// Convert the dps to pixels
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip,getResources().getDisplayMetrics());
		}

	}
	protected void onSaveInstanceState(Bundle savedInstanceState){
		// Nothing is saved
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Nothing is restored
	}

	/**
	 * Orders matches by ascending date, using the date's own compareTo.
	 */
	protected class compareOppMatchDatoer implements Comparator<Match>{

		public int compare(Match tmatch1,Match tmatch2)
		{
			return tmatch1.date.compareTo(tmatch2.date);
		}
	}
}
