/*
 * Lists visited grounds under collapsible country headers. It has two modes, chosen by the
 * clubGrounds extra read in onResume. The user mode uses delegate.myGrounds with the visited and
 * groundsVisited counts. The club mode uses delegate.groundsInMap with the clubGroundVisits and
 * clubVisits counts. onResume and each header tap rebuild the flat cells list through prepareData
 * or prepareDataClub and then notify MyAdapter, which draws header or ground rows from that list.
 * Tapping a ground stores it and its country on the shared application object and opens
 * GroundLogoActivity; the bar button sets map flags on that object and opens MapViewActivity.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MyGroundsActivity extends AppCompatActivity {

	/**
	 * Application object shared across screens; it holds the ground data, the selections and the
	 * map flags that this screen reads and writes.
	 */
	private GroundhopperApplication delegate;
	/**
	 * Flat row list rebuilt by prepareData or prepareDataClub; header cells (special) carry
	 * pCountry, ground cells carry ground, and list positions index straight into it.
	 */
	private ArrayList<ListCell> cells;
	private ListView groundList;
	private MyAdapter mAdapter;
	private Button mapButton;
	private TextView headerText;
	/**
	 * Chooses user or club mode; it is set from the intent in onResume and read by both
	 * comparators, so it must be set before any sorting happens.
	 */
	private Boolean clubGrounds = false;

	/**
	 * Both branches send the same extras and differ only in whether userMap or groundMap is set,
	 * so MapViewActivity gets the mode from the application flags.
	 */
	View.OnClickListener showMap = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MyGroundsActivity.this, MapViewActivity.class );

			if (!clubGrounds) {
				delegate.countryMap = false;
				delegate.friendMap = false;
				delegate.updatemap = true;
				delegate.userMap = true;
				delegate.groundMap = false;
				intent.putExtra("foo", 1);
				intent.putExtra("userID", delegate.gUserDBID);
				intent.putExtra("isSelf", 1);
			} else {
				delegate.countryMap = false;
				delegate.friendMap = false;
				delegate.updatemap = true;
				delegate.userMap = false;
				delegate.groundMap = true;
				intent.putExtra("foo", 1);
				intent.putExtra("userID", delegate.gUserDBID);
				intent.putExtra("isSelf", 1);
			}

			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		delegate = ((GroundhopperApplication)this.getApplicationContext());
		// When the application state is not initialised, the launcher activity is restarted with
		// CLEAR_TOP and this activity finishes.
		if ((null == delegate)||!(delegate.initiated)) {
			Context context = getBaseContext();
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mygrounds);

		groundList = (ListView)findViewById(R.id.groundlist);
		headerText = (TextView)findViewById(R.id.headerText);
		mapButton = (Button)findViewById(R.id.barbutton);
		mapButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
		mapButton.setTextSize(12);
		mapButton.setOnClickListener(showMap);

		cells = new ArrayList<ListCell>();
		mAdapter = new MyAdapter();
		groundList.setAdapter(mAdapter);

		// Every known country is marked expanded each time the screen is created, so all grounds
		// show until a header is tapped.
		if (delegate.countries != null) {
			Country country;
			for (Iterator<Country> iter2 = delegate.countries.values().iterator(); iter2.hasNext();) {
				country = iter2.next();
				country.expanded = true;
			}
		}

		groundList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				// A header tap toggles that country's expanded flag and rebuilds the list in the
				// current mode; a ground tap opens that ground's detail screen.
				ListCell cell = cells.get(position);
				if (cell.special) {
					cell.pCountry.expanded = !cell.pCountry.expanded;
					if (!clubGrounds) prepareData(); else prepareDataClub();
					mAdapter.notifyDataSetChanged();
				} else {
					Ground ground = cells.get(position).ground;
					if (ground != null) {
						delegate.selectedGround = ground;
						delegate.selectedCountry = ground.pCountry;
						Intent intent;
						intent = new Intent(MyGroundsActivity.this, GroundLogoActivity.class);
						intent.putExtra("OG", 1);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Left empty; the list is rebuilt from the application state in onResume each time instead.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
	}

	@Override
	public void onResume() {
		super.onResume();

		// Here an uninitialised state opens UserDrawerActivity rather than the launcher intent.
		if ((null == delegate)||!(delegate.initiated)) {
			Intent i = new Intent(this, UserDrawerActivity.class);
			startActivity(i);
			finish();
		} else {
			int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			boolean isNightMode = mode == getResources().getConfiguration().UI_MODE_NIGHT_YES;
			GroundhopperApplication.updateSystemBarIcons(getWindow(),!isNightMode,this);
			// clubGrounds changes only when the intent has extras; a missing clubGrounds key reads
			// as false.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				clubGrounds = false;
				if (extras.getBoolean("clubGrounds")) clubGrounds = true;
			}

			String s = (String)getResources().getText(R.string.mygrounds);
			if (!clubGrounds) {
				headerText.setText(s);
				prepareData();
			} else {
				// Club mode titles the screen with the selected club's name, so
				// delegate.selectedClub must be set before this activity is opened with
				// clubGrounds.
				headerText.setText(delegate.selectedClub.name);
				prepareDataClub();
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait whenever a configuration change reaches the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Builds the rows for the user's grounds. It finds the distinct countries of
	 * delegate.myGrounds, sorts them by visits, and puts each country's grounds, sorted by visits,
	 * under it when the country is expanded. For example, country A with 5 grounds visited and B
	 * with 2 give: A, A's grounds, B, B's grounds.
	 */
	private void prepareData() {
		Country country;
		ArrayList<Country> countryList = new ArrayList<Country>();
		for (Iterator<Ground> iter = delegate.myGrounds.iterator(); iter.hasNext();) {
			country = iter.next().pCountry;
			// contains relies on Country equality, so each country appears once however many of
			// its grounds are listed.
			if (!countryList.contains(country)) countryList.add(country);
		}
		Collections.sort(countryList, new CompareCountryVisits());

		cells.clear();

		for (Iterator<Country> iter2 = countryList.iterator(); iter2.hasNext();) {
			country = iter2.next();
			ListCell listCell = new ListCell();
			listCell.special = true;
			listCell.mainText = country.name;
			listCell.secondaryText = "";
			listCell.numValue = "" + country.groundsVisited;
			listCell.pCountry = country;
			cells.add(listCell);
			// A collapsed country keeps only its header row; its grounds are found by scanning
			// myGrounds again and matching pCountry by reference.
			if (country.expanded) {
				ArrayList<Ground> groundList = new ArrayList<Ground>();
				for (Iterator<Ground> iter = delegate.myGrounds.iterator(); iter.hasNext();) {
					Ground ground = iter.next();
					if (country == ground.pCountry) groundList.add(ground);
				}
				Collections.sort(groundList, new CompareGroundVisits());

				for (Iterator<Ground> iter3 = groundList.iterator(); iter3.hasNext();) {
					Ground ground = iter3.next();
					listCell = new ListCell();
					listCell.special = false;
					listCell.mainText = ground.name;
					listCell.secondaryText = "";
					listCell.numValue = "" + ground.visited;
					listCell.ground = ground;
					cells.add(listCell);
				}
			}
		}
	}

	/**
	 * Same structure as prepareData, but over delegate.groundsInMap, showing the club counts
	 * clubVisits and clubGroundVisits.
	 */
	private void prepareDataClub() {
		Country country;
		ArrayList<Country> countryList = new ArrayList<Country>();
		for (Iterator<Ground> iter = delegate.groundsInMap.iterator(); iter.hasNext();) {
			country = iter.next().pCountry;
			if (!countryList.contains(country)) countryList.add(country);
		}
		Collections.sort(countryList, new CompareCountryVisits());

		cells.clear();

		for (Iterator<Country> iter2 = countryList.iterator(); iter2.hasNext();) {
			country = iter2.next();
			ListCell listCell = new ListCell();
			listCell.special = true;
			listCell.mainText = country.name;
			listCell.secondaryText = "";
			listCell.numValue = "" + country.clubVisits;
			listCell.pCountry = country;
			cells.add(listCell);
			if (country.expanded) {
				ArrayList<Ground> groundList = new ArrayList<Ground>();
				for (Iterator<Ground> iter = delegate.groundsInMap.iterator(); iter.hasNext();) {
					Ground ground = iter.next();
					if (country == ground.pCountry) groundList.add(ground);
				}
				Collections.sort(groundList, new CompareGroundVisits());

				for (Iterator<Ground> iter3 = groundList.iterator(); iter3.hasNext();) {
					Ground ground = iter3.next();
					listCell = new ListCell();
					listCell.special = false;
					listCell.mainText = ground.name;
					listCell.secondaryText = "";
					listCell.numValue = "" + ground.clubGroundVisits;
					listCell.ground = ground;
					cells.add(listCell);
				}
			}
		}
	}

	/**
	 * Orders by the visit count of the current mode, highest first; ties fall back to a
	 * case-insensitive name order, so 3 visits sorts before 1, and two countries with 2 sort by
	 * name.
	 */
	protected class CompareCountryVisits implements Comparator<Country>
	{
		public int compare(Country arg0, Country arg1)
		{
			int c1groundsVisited = arg0.groundsVisited;
			int c2groundsVisited = arg1.groundsVisited;
			if (clubGrounds) {
				c1groundsVisited = arg0.clubVisits;
				c2groundsVisited = arg1.clubVisits;
			}

			// Most visits first, then by name
			if (c1groundsVisited > c2groundsVisited) return -1;
			if (c1groundsVisited < c2groundsVisited) return 1;
			return arg0.name.compareToIgnoreCase(arg1.name);
		}
	}

	protected class CompareGroundVisits implements Comparator<Ground>
	{
		public int compare(Ground arg0, Ground arg1)
		{
			int c1groundsVisited = arg0.visited;
			int c2groundsVisited = arg1.visited;
			if (clubGrounds) {
				c1groundsVisited = arg0.clubGroundVisits;
				c2groundsVisited = arg1.clubGroundVisits;
			}

			// Most visits first, then by name
			if (c1groundsVisited > c2groundsVisited) return -1;
			if (c1groundsVisited < c2groundsVisited) return 1;

			// Unlike the country comparator, ground names break ties case-sensitively.
			return arg0.name.compareTo(arg1.name);
		}
	}

	/**
	 * Draws the cells: header rows get a flag, the upper-cased country name and the count, while
	 * ground rows get the name and count. A new view is inflated on every call, and convertView is
	 * not reused.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Reports no rows while the application object is missing or showWelcome is set, and
			// also when reading them throws.
			if (delegate == null) return 0;
			try {
				if (delegate.showWelcome) return 0;
				return cells.size();
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * The click listener reads cells directly, so this value is not used for lookup.
		 */
		public String getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v;
			ListCell cell = cells.get(position);

			if (cell.special) {
				v = mInflater.inflate(R.layout.mygroundsheader, parent, false);
				ImageView flag = (ImageView)v.findViewById(R.id.flag);
				// Flag drawables are named "c" followed by the country id
				String v3 = "c"+cell.pCountry.dbID;
				Field f = null;
				int resID = -1;
				// The drawable id is found by reflection on R.drawable; when no field matches,
				// resID stays -1 and the flag view keeps its layout image.
				try {
					f = R.drawable.class.getField(v3);
					resID = f.getInt(null);
				} catch (Exception ignored) {}
				if (resID > -1) flag.setImageResource(resID);

				TextView t = (TextView)v.findViewById(R.id.countryname);
				String s = cell.mainText;
				t.setText(s.toUpperCase());
				TextView tv = (TextView)v.findViewById(R.id.visitlabel);
				tv.setText(cell.numValue);
				t.setTextColor(getResources().getColor(R.color.headerlabelcolor));
				tv.setTextColor(getResources().getColor(R.color.headerlabelcolor));
				v.setBackgroundColor(getResources().getColor(R.color.headercolor));
			} else {
				v = mInflater.inflate(R.layout.mygroundscell, parent, false);
				TextView t = (TextView)v.findViewById(R.id.groundname);
				String s = cell.mainText;
				t.setText(cell.mainText);
				TextView tv = (TextView)v.findViewById(R.id.groundvisits);
				tv.setText(cell.numValue);
				// Odd positions take row1color and even ones row2color; header rows count toward
				// the position too.
				if ((position % 2) != 0) {
					v.setBackgroundColor(getResources().getColor(R.color.row1color));
				} else {
					v.setBackgroundColor(getResources().getColor(R.color.row2color));
				}
				t.setTextColor(getResources().getColor(R.color.blacklabelcolor));
				tv.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			}

			return v;
		}
	}
}
