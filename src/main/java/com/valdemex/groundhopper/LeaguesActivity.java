package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Country;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This Activity subclass implements the screen that shows all Countries in a list.
 */
public class LeaguesActivity extends AppCompatActivity {

	private TextView headerText;
	private ListView leagueList;
	private Button stadiumButton;
	private Button clubButton;
	/**
	 * true means the rows show ground visit counts, and false means they show club visit counts;
	 * both buttons and the adapter read this flag.
	 */
	private Boolean showStadiumVisits = true;
	private MyAdapter mAdapter;

	private GroundhopperApplication delegate;
	private ArrayList<Country> theCountries;


	/**
	 * Callback method of this Activity.
	 * Prepares the list view with the Countries of the selected Confederation.
	 * The method also defines which view the App should switch to when an item is selected.
	 */
	@Override
	public void onCreate(Bundle bundleInstance) {
		super.onCreate(bundleInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.leagues2);

		delegate = (GroundhopperApplication)this.getApplicationContext();
		
		if (delegate == null || !delegate.initiated) {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}

		headerText = (TextView)findViewById(R.id.headerText);
		stadiumButton = (Button)findViewById(R.id.stadiumbutton);
		clubButton = (Button)findViewById(R.id.clubbutton);

		theCountries = new ArrayList<>();
        leagueList = (ListView)findViewById(R.id.leaguelist);
		mAdapter = new MyAdapter();
		leagueList.setAdapter(mAdapter);

		
		leagueList.setOnItemClickListener(new OnItemClickListener() {

			/**
			 * Callback method implementing the user selecting one of the Country items in the league list.
 			 * If the user selects Russia and the censor country flag is set, this will open the WikipediaActivity instead.
			 * In all other cases, this method will launch the CountryGrounds screen.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes theCountries, which prepareData rebuilds, so it always matches
				// the rows currently shown.
				delegate.selectedCountry = theCountries.get(position);
				// With censorCountry set, this country opens WikipediaActivity with the "CR"
				// extra, and the grounds screen is not opened.
				if (delegate.censorCountry && delegate.selectedCountry.dbID.equalsIgnoreCase("880025")) { // Russia
					// we fire Wikipedia
					Intent wikiintent = new Intent(LeaguesActivity.this, WikipediaActivity.class);
					wikiintent.putExtra("CR", "https://app.example/crussia");
					startActivity(wikiintent);
					return;
				}
				Intent intent = new Intent(LeaguesActivity.this, CountryGroundsActivity.class);
				intent.putExtra("badgeLeagues", 0);
				startActivity(intent);
			}			
		});
		
		stadiumButton.setOnClickListener(new OnClickListener() {

			/**
			 * Callback implementing the stadium button. If the list shows clubs, then this method switches the list to show stadiums.
			 */
			@Override
			public void onClick(View v) {
				// Tapping the button that is already active does nothing. Drawable suffix 1 marks
				// the active button and suffix 2 the inactive one.
				if (!showStadiumVisits) {
					stadiumButton.setBackgroundResource(R.drawable.stadiumbutton1);
					clubButton.setBackgroundResource(R.drawable.clubbutton2);
					showStadiumVisits = true;
					// prepareData also calls notifyDataSetChanged, so the visit labels redraw with
					// the new mode.
					prepareData();
				}
			}
		});
		
		clubButton.setOnClickListener(new OnClickListener() {

			/**
			 * Callback implementing the club button. If the list shows stadiums, then this method switches the list to show clubs.
			 */
			@Override
			public void onClick(View v) {
				if (showStadiumVisits) {
					stadiumButton.setBackgroundResource(R.drawable.stadiumbutton2);
					clubButton.setBackgroundResource(R.drawable.clubbutton1);
					showStadiumVisits = false;
					prepareData();
				}				
			}
		});


		
	}

	/**
	 * This calbback method overrides the default Activity method.
	 * This way the App will not switch the Activity layout on orientation change events.
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	/**
	 * Callback method of this Activity.
	 * Checks and updates the user defined (non-system default) language.
 	*/
    @Override
    public void onResume() {
    	// The user's chosen language is applied again before super.onResume whenever the current
    	// configuration locale differs from it. For example, a configuration locale of "en_US"
    	// with "de" stored fails the case-insensitive compare, so "de" is applied.
    	if (delegate != null) {
        	String lang = getResources().getConfiguration().locale.toString();
	    	if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(lang)) {
				delegate.updateResources(delegate.language);
		    	Resources resources = getResources();
		    	Configuration config = resources.getConfiguration();
		    	config.locale = new Locale(delegate.language);
		    	resources.updateConfiguration(config, resources.getDisplayMetrics());
	    	}
    	}
    	super.onResume();
		if (delegate == null || !delegate.initiated) {
			Intent i = new Intent(this, UserDrawerActivity.class);
			startActivity(i);
			finish();
		} else {
			boolean isNight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
			Window window = getWindow();
			GroundhopperApplication.updateSystemBarIcons(window, !isNight, this);

			overridePendingTransition(0, 0);
	    	// selectedConfed is an index into delegate.confederations and also the value that
	    	// prepareData compares with country.confed.
	    	headerText.setText(delegate.confederations[delegate.selectedConfed]);
			if (showStadiumVisits) {
				stadiumButton.setBackgroundResource(R.drawable.stadiumbutton1);
				clubButton.setBackgroundResource(R.drawable.clubbutton2);
			} else {
				stadiumButton.setBackgroundResource(R.drawable.stadiumbutton2);
				clubButton.setBackgroundResource(R.drawable.clubbutton1);
			}
		
			// The list is rebuilt on every resume, so visit counts changed on other screens show
			// up here.
			prepareData();
		}
    }
    
    /**
     * Method that prepares the ListView data: only those Countries of the selected Confederation that have leagues or other grounds are added to the ListView.
	 * Afterwards, the list view is updated.
     */
    private void prepareData() {
    	// Clearing first keeps repeated calls from adding duplicate rows.
    	theCountries.clear();
	    // Sorting happens before the scan, so the rows keep the order of delegate.sortedCountries.
	    delegate.sortCountries();
	    for (Country country : delegate.sortedCountries) {
			if (country.confed == delegate.selectedConfed) {
				// A country with no leagues is still listed if hasOtherGrounds is set; countries
				// with neither are left out.
				if (country.leagues.size() > 0 || country.hasOtherGrounds) {
   	    		   theCountries.add(country);
				}
			}
	    }
    	mAdapter.notifyDataSetChanged();
    }


	/**
	 * This inner class implements the ListView adapter for the league list.
	 * The number of entries in the list is equal to the number of Countries (with leagues).
	 * Every list row shows a flag, the Country name and the number of visited grounds or clubs (depending on the view mode).
	 * 
     */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)LeaguesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
        public int getCount() {
			return theCountries.size();
		}

		@Override
    	public long getItemId(int position) {
			return position;
		}

		@Override
    	public String getItem(int position) {
			return theCountries.get(position).name;
		}

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.countrycell2, parent, false);
			Country country = theCountries.get(position);
			TextView name = (TextView)convertView.findViewById(R.id.countryname);
			name.setText(country.name.toUpperCase());
			ImageView flag = (ImageView)convertView.findViewById(R.id.flag);
			// The flag drawable is found by reflection as "c" + dbID; if no such field exists, src
			// stays -1 and the flag keeps its layout default.
			String fname = "c" + country.dbID;
			Field field;
			int src = -1;
		    try {
		       field = R.drawable.class.getField(fname);
		       src = field.getInt(null);
		    } catch (Exception e) {
		    }
			if (src > -1) {
				flag.setImageResource(src);
			}
			TextView visitLabel = (TextView)convertView.findViewById(R.id.visitlabel);
			if (showStadiumVisits) {
				// A count of zero shows an empty label instead of "0".
				if (country.groundsVisited > 0) {
					visitLabel.setText(country.groundsVisited + "");
				} else {
					visitLabel.setText("");
				}
			} else {
				if (country.clubsVisited > 0) {
					visitLabel.setText(country.clubsVisited + "");
				} else {
					visitLabel.setText("");
				}				
			}
			convertView.setBackgroundColor(getResources().getColor(R.color.headercolor));
			return convertView;
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
	}


}
