/*
 * Shows a ranked list of the selected fan club's members for one of six statistics, chosen by the
 * integer "stat" intent extra (0 when absent). onResume reads the extra and shows the club logo,
 * name and statistic title. It then sorts the shared member list in place with the matching
 * comparator and refreshes MyAdapter, which reads that same list and selectedStat to draw each
 * row's rank, picture, name and value. Tapping a row stores that member's DBID on the selected fan
 * club and opens the member's profile. All data lives on the application object, so the activity
 * goes to the drawer when that object is not initiated.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Fanclub;
import com.valdemex.ghlib.User;

import java.util.Collections;
import java.util.Comparator;

public class FanclubStatsActivity extends AppCompatActivity  {
	public GroundhopperApplication delegate;


	
	/**
	 * Index of the statistic shown, 0 to 5. It picks both the sort order in onResume and the
	 * number shown per row in MyAdapter.
	 */
	private int selectedStat=0;

	private ImageView fcLogo;
	private TextView fcName;
	private TextView statName;
	private ListView fcList;
	private MyAdapter mAdapter;



	
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
       delegate = (GroundhopperApplication)getApplicationContext();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.fanclubstats);

		fcLogo=(ImageView)findViewById(R.id.fcstatsLogo);
		fcName=(TextView)findViewById(R.id.fcstatsfcname);
		statName=(TextView)findViewById(R.id.fcstatsstatname);
		fcList=(ListView)findViewById(R.id.fclstatsfclist);
		mAdapter=new MyAdapter();
		fcList.setAdapter(mAdapter);
		fcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps straight into the member list because the adapter draws rows
				// in that list's sorted order.
				User u=delegate.selectedFanclub.members.get(position);
				delegate.selectedFanclub.selectedUserID=u.DBID;
				Intent i;
				i = new Intent(FanclubStatsActivity.this, FanclubProfileActivity.class);
				startActivity(i);
			}  
		}); // end setOnItemClickListener
		
		
	}

	public void onResume() {
		super.onResume();
		// Without an initiated application object there is no selected fan club to show, so the
		// user is sent to the drawer activity instead.
		if(delegate==null || !delegate.initiated) {
			startActivity(new Intent(this,  UserDrawerActivity.class));
			this.finish();
			return;
		}
		boolean nightModeOn = (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightModeOn, FanclubStatsActivity.this);

		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when the key is missing, so both paths fall back to the plain member
		// list.
		if(extras != null) {
			selectedStat = extras.getInt("stat");
		} else {
			selectedStat=0;
		}
		delegate.out2(""+selectedStat);
		Fanclub fc=delegate.selectedFanclub;
		// A remote logo is loaded only for clubs without a narrow logo and with a non-empty URL.
		// Otherwise the bundled fanclub_logo drawable is looked up by name through reflection; if
		// that lookup throws, the id stays -1 and the image view is left as it is.
		if(fc.hasNarrowLogo==false && fc.logoURL.length()>0) Glide.with(getApplicationContext()).load(fc.logoURL).into(fcLogo); else {
			int fcLogoID = -1;
			try {
				fcLogoID = R.drawable.class.getField("fanclub_logo").getInt(null);
			} catch (Exception e) {
			}
			if (fcLogoID > -1) {
				fcLogo.setImageResource(fcLogoID);
			}
		}
		fcName.setText(fc.name);
		// Names over 30 characters, e.g. 31, get 16sp text so they fit, while shorter names get
		// 28sp.
		if(fc.name.length()>30) fcName.setTextSize(16.0f); else fcName.setTextSize(28.0f);
		// Each case sorts the shared member list in place, so the new order stays on the fan club
		// object after this screen, then tells the adapter to redraw. A value outside 0 to 5
		// changes neither the title nor the order.
		switch(selectedStat) {
			case 0:
				statName.setText(getResources().getText(R.string.members));
				Collections.sort(fc.members, new compareNames());
				mAdapter.notifyDataSetChanged();
			break;
			case 1:
				statName.setText(getResources().getText(R.string.no1supporter));
				Collections.sort(fc.members, new compareMemberMatches());
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				statName.setText(fc.pGround.name);
				Collections.sort(fc.members, new compareMembersG1());
				mAdapter.notifyDataSetChanged();
			break;
			case 3:
				statName.setText(delegate.removeDemolished(fc.pPreviousGround.name));
				Collections.sort(fc.members, new compareMembersG2());
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				statName.setText(getResources().getText(R.string.grounds));
				Collections.sort(fc.members, new compareMemberGrounds());
				mAdapter.notifyDataSetChanged();
				break;
			case 5:
				statName.setText(getResources().getText(R.string.countries));
				Collections.sort(fc.members, new compareMemberCountries());
				mAdapter.notifyDataSetChanged();
			break;
				
		}
		
		
	} // end onResume.
	
	/**
	 * Left empty without calling super, so the default restore of view state is skipped; the
	 * screen is rebuilt in onResume from the intent and the application object.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)  {
		
	}
	/**
	 * Empty and without calling super, so no view state is saved for this activity.
	 */
	protected void onSaveInstanceState(Bundle outState)  {
		
	}
	
	/**
	 * Draws one row per member of the selected fan club, reading the list live so it reflects the
	 * order set in onResume.
	 */
	private class MyAdapter extends BaseAdapter
	 {
			private LayoutInflater mInflater;

			public MyAdapter()  {
				
				mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			}
			
			public int getCount() { return delegate.selectedFanclub.members.size();}
			/**
			 * Rows are built from the position alone, so this returns an empty string rather than
			 * the member.
			 */
			public String getItem(int position) { return "";}
			public long getItemId(int position)  {
				return position;
			}
	        public View getView(int position, View convertView, ViewGroup parent) {
	         
	            View view;
	            TextView tv;
	            ImageView flagIcon;
	            view=mInflater.inflate(R.layout.rankcell1, parent, false);
	            User m = delegate.selectedFanclub.members.get(position);

				tv=(TextView)view.findViewById(R.id.ranklabel);
				// The rank is the one-based position, so the first sorted member shows 1.
				tv.setText((position + 1) +"");
				tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));

				
				
				flagIcon = (ImageView)view.findViewById(R.id.flagicon);
				// Members with a profile picture get it loaded by Glide from a URL built from
				// their DBID and clipped to the view's outline. Others get the default drawable,
				// looked up by name and left unset if the lookup fails.
				if(m.hasProfilePicture) {
					String ppURL = "https://pics.example/"+m.DBID+".png";
					Glide.with(getApplicationContext()).load(ppURL).into(flagIcon);
					flagIcon.setClipToOutline(true);
				} else {
					int did = -1;
					try {
						did = R.drawable.class.getField("frienddefault80").getInt(null);
					} catch (Exception e) {
					}
					if (did > -1) {
						flagIcon.setImageResource(did);
					}
				}

	            tv=(TextView)view.findViewById(R.id.namelabel);
	            tv.setText(delegate.trimws(m.firstName)+" "+delegate.trimws(m.lastName));
				tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));

				tv=(TextView)view.findViewById(R.id.numberlabel);

				// Made visible first so that only the member-list statistic (0) hides the number
				// column.
				tv.setVisibility(View.VISIBLE);
				switch(selectedStat)
				{
					case 0: tv.setVisibility(View.INVISIBLE); break;
					case 1: tv.setText(String.valueOf(m.matches)); break;
					case 2: tv.setText(String.valueOf(m.matchesg1)); break;
					case 3: tv.setText(String.valueOf(m.matchesg2)); break;
					case 4: tv.setText(String.valueOf(m.grounds)); break;
					case 5: tv.setText(String.valueOf(m.countries));
				} // end switch()
				tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));


				// Alternating color
				if(position%2!=0) {
						// Odd positions take row1color and even ones row2color, e.g. rank 2
						// (position 1) uses row1color.
						view.setBackgroundColor(getResources().getColor(R.color.row1color));
				} else {
						view.setBackgroundColor(getResources().getColor(R.color.row2color));
				}


				// Highlight the current user's row
				if(delegate.gUserDBID.equalsIgnoreCase(m.DBID))  {
					// The current user's row, matched on DBID ignoring case, replaces the
					// alternating background with a fixed colour and forces all three labels to
					// black.
					view.setBackgroundColor(Color.parseColor("#afffff"));
					((TextView) view.findViewById(R.id.namelabel)).setTextColor(Color.BLACK);
					((TextView) view.findViewById(R.id.numberlabel)).setTextColor(Color.BLACK);
					((TextView) view.findViewById(R.id.ranklabel)).setTextColor(Color.BLACK);

				}
	            return view;
	       
	        }
	 } // end class MyAdapter
	
	/**
	 * Orders by last name, ignoring case. First names are not compared, so members with equal last
	 * names keep their prior relative order because Collections.sort is stable.
	 */
	protected class compareNames implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 return(o1.lastName.compareToIgnoreCase(o2.lastName));
		 }
	}
	/**
	 * Sorts by descending match count. Negating the difference puts the larger value first: with
	 * 12 and 7, (12-7)*-1 = -5, so the member with 12 comes first.
	 */
	protected class compareMemberMatches implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 int i;
			 User f1=o1;
			 User f2=o2;
			 
			 i=(f1.matches-f2.matches)*-1;
			 return(i);			 
		 }
	} // end class compareMemberMatches().
	
		
	/**
	 * Same descending pattern as compareMemberMatches, applied to matchesg1 for statistic 2.
	 */
	protected class compareMembersG1 implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 int i;
			 User f1=o1;
			 User f2=o2;
			 
			 i=(f1.matchesg1-f2.matchesg1)*-1;
			 return(i);			 
		 }
	} // end class compareMembersG1().
	
	/**
	 * Same descending pattern, applied to matchesg2 for statistic 3.
	 */
	protected class compareMembersG2 implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 int i;
			 User f1=o1;
			 User f2=o2;
			 
			 i=(f1.matchesg2-f2.matchesg2)*-1;
			 return(i);			 
		 }
	} // end class compareMembersG2().

	/**
	 * Same descending pattern, applied to the ground count for statistic 4.
	 */
	protected class compareMemberGrounds implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 int i;
			 User f1=o1;
			 User f2=o2;
			 
			 i=(f1.grounds-f2.grounds)*-1;
			 return(i);			 
		 }
	} // end class compareMemberGrounds().
	
	/**
	 * Same descending pattern, applied to the country count for statistic 5.
	 */
	protected class compareMemberCountries implements Comparator<User> {

		 public int compare(User o1, User o2) {
			 int i;
			 User f1=o1;
			 User f2=o2;
			 
			 i=(f1.countries-f2.countries)*-1;
			 return(i);			 
		 }
	} // end class compareMemberCountries().
	
}
