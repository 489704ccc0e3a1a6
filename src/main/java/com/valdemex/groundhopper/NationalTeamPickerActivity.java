/*
 * Shows national team names sorted case-insensitively and returns the chosen entry through fields
 * on the shared application object. The PS, AG and BS extras, read on each resume, select a
 * country-picking mode for profile nationality, a new ground's country or a badge country. These
 * modes filter the list and map the chosen team to a Country through getNKCountry. With no mode
 * set, the choice becomes the home or away team of delegate.selectedMatch, as teamBeingSelected
 * decides. Every choice finishes the activity, so the caller reads the result when it resumes.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NationalTeamPickerActivity extends AppCompatActivity {

	private GroundhopperApplication delegate;
	private ArrayList<ListCell> cells;
	private ListView countryList;
	private MyAdapter mAdapter;
	private TextView headerText;
	/**
	 * Mode flags set from the intent in onResume; on a tap, only one branch runs, checked in the
	 * order addingGround, profileSelection, badgeSelection.
	 */
	private Boolean profileSelection = false;
	private Boolean addingGround = false;
	private Boolean badgeSelection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.nationalteampicker);

		delegate = ((GroundhopperApplication)this.getApplicationContext());

		countryList = (ListView) findViewById(R.id.countrylist);
		headerText = (TextView) findViewById(R.id.headerText);

		cells = new ArrayList<ListCell>();
		mAdapter = new MyAdapter();
		countryList.setAdapter(mAdapter);

		countryList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				// The tapped row's text is matched back to a club by scanning nationalTeams; the
				// loop leaves club set to the match, or null when none matches.
				String mainText = cells.get(position).mainText;
				String key;
				Club club = null;
				for (Iterator<String> iter = delegate.nationalTeams.keySet().iterator(); iter.hasNext();) {
					key = iter.next();
					club = delegate.nationalTeams.get(key);
					if (club.name == mainText) break;
					club = null;
				}
				if (addingGround) {
					// In the country modes, the part of the club's dbID after its first character
					// is parsed as the index passed to getNKCountry.
					int index = Integer.parseInt(club.dbID.substring(1));
					Country country = delegate.getNKCountry(index);
					delegate.addGroundSelectedCountry = country;
					// Choosing a country for a new ground also clears any earlier position for
					// that ground.
					delegate.addedGroundPositionOK = false;
					delegate.newGroundLocation = null;
					finish();
				} else if (profileSelection) {
					int index = Integer.parseInt(club.dbID.substring(1));
					Country country = delegate.getNKCountry(index);
					delegate.newUserNat = country.shortName;
					delegate.newUserCountry = country;
					finish();
				} else if (badgeSelection) {
					int index = Integer.parseInt(club.dbID.substring(1));
					Country country = delegate.getNKCountry(index);
					delegate.badgeSelectedCountry = country;
					finish();
				} else {
					// A teamBeingSelected of 0 fills the home team and any other value fills the
					// away team; teamSelected tells the caller that a choice was made.
					if (delegate.teamBeingSelected == 0) delegate.selectedMatch.homeTeam = club;
					else delegate.selectedMatch.awayTeam = club;
					delegate.teamSelected = true;
					finish();
				}
			}
		});

		// This check runs after the list and listener are set up; an uninitialised state restarts
		// the launcher activity with CLEAR_TOP.
		if ((null == delegate)||!(delegate.initiated)) {
			Context context = getBaseContext();
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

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

		if ((null == delegate)||!(delegate.initiated)) {
			Context context = getBaseContext();
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			boolean isNightMode = mode == getResources().getConfiguration().UI_MODE_NIGHT_YES;
			GroundhopperApplication.updateSystemBarIcons(getWindow(),!isNightMode,this);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Each flag is true only when its extra equals 1; an absent key reads as 0.
				if (extras.getInt("PS") == 1) profileSelection = true; else profileSelection = false;
				if (extras.getInt("AG") == 1) addingGround = true; else addingGround = false;
				if (extras.getInt("BS") == 1) badgeSelection = true; else badgeSelection = false;
			} else {
				profileSelection = false;
				addingGround = false;
				badgeSelection = false;
			}
			// The header reads national teams in match mode and countries in any picking mode.
			if (!profileSelection && !addingGround && !badgeSelection) {
				CharSequence s = getResources().getText(R.string.nationalteams);
				headerText.setText(s);
			} else {
				CharSequence s = getResources().getText(R.string.countries);
				headerText.setText(s);
			}
			createCells();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds cells from the nationalTeams keys. The index comes from the key after its first
	 * character, or from the key after its fourth character when that part is not numeric. That
	 * fallback is used only in match mode, because the picking modes skip such keys.
	 */
	private void createCells() {
		Club club;
		String key;
		cells.clear();
		ArrayList<String> countries = new ArrayList<String>();
		int index;
		for (Iterator<String> iter = delegate.nationalTeams.keySet().iterator(); iter.hasNext();) {
			key = iter.next();
			club = delegate.nationalTeams.get(key);
			String s = key.substring(1);
			try {
				index = Integer.parseInt(s);
			} catch (Exception e) {
				if (profileSelection || addingGround || badgeSelection) continue;
				index = Integer.parseInt(key.substring(4));
			}
			// Picking modes drop indices 208 to 213, women's teams, and 215, 223 and 224, except
			// that profile selection keeps 215; match mode keeps every team.
			if (profileSelection || addingGround || badgeSelection) {
				if (index >= 208 && index <= 213) continue;
				if (index != 215 && index != 223 && index != 224 && !club.women) countries.add(club.name);
				if (profileSelection && index == 215 && !club.women) countries.add(club.name);
			} else {
				countries.add(club.name);
			}
		}

		// Names are sorted case-insensitively, so row order does not follow the map's key order.
		Collections.sort(countries, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});

		ListCell listCell;
		for (Iterator<String> iter3 = countries.iterator(); iter3.hasNext();) {
			String s = iter3.next();
			listCell = new ListCell();
			listCell.mainText = s;
			cells.add(listCell);
		}
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		/**
		 * Built once, from cells as they stand when the adapter is created; createCells does not
		 * update this index.
		 */
		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();

			// hash map of first letter and position in list
			int size = cells.size();
			for(int i=0; i<size; i++) {
				// get the first letter of the entry
				String com = cells.get(i).mainText.substring(0, 1).toUpperCase();
				// HashMap will prevent duplicates
				alphaIndexer.put(com, i);
			}
			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		/**
		 * Returns the row position stored for the letter at that section index.
		 */
		public int getPositionForSection(int section)
		{
			return alphaIndexer.get(sections[section]);
		}

		public Object[] getSections() {
			return sections;
		}

		public int getCount() {
			return cells.size();
		}

		public String getItem(int position) {
			return cells.get(position).mainText;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getSectionForPosition(int pos) {
			return 1;
		}

		/**
		 * Each row is inflated fresh; odd positions get a light grey background and even ones
		 * white.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;
			ListCell cell = cells.get(position);
			v = mInflater.inflate(R.layout.pickercell, parent, false);
			TextView t = (TextView)v.findViewById(R.id.textlabel);
			t.setText(cell.mainText);
			t.setTextColor(Color.BLACK);
			t.setTextSize(18);
			t.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			if ((position % 2) != 0) {
				v.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				v.setBackgroundColor(Color.WHITE);
			}
			return v;
		}
	}
}
