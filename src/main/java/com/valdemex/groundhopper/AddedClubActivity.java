/*
 * Shows the clubs the user has added and lets them pick one as the home or away team of the match
 * held on the shared application object. The list is a title row, then an "add club" row, then the
 * clubs sorted by name without regard to case. createCells rebuilds the backing list from the
 * application's addedClubs map on create, on every resume and after a download. When that map is
 * empty and not yet loaded, onResume starts a background POST for the user's added clubs, and
 * processClubs merges the new ones into the map, saves them and refreshes the list.
 */
package com.valdemex.groundhopper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AddedClubActivity extends AppCompatActivity {

	private ArrayList<ListCell> cells;
	private ListView clubList;
	private MyAdapter mAdapter;
	private GroundhopperApplication delegate;
	private ProgressDialog pd;

	/**
	 * Left empty and without a call to super, so no instance state is written for this screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle oldInstanceState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addedclub);
		
		delegate = (GroundhopperApplication)getApplicationContext();

		// cells must exist before createCells fills it and before the adapter, which reads it, is
		// attached.
		cells = new ArrayList<>();
		clubList = findViewById(R.id.clublist);

		createCells();
		
		mAdapter = new MyAdapter();
		clubList.setAdapter(mAdapter);

		clubList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("ConstantConditions")
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Position 0 is the title row, position 1 is cells[0] (the add row), and position
				// n is cells[n-1]; for example position 3 is cells[2], the second club by name.
				if (position == 0) {
					return;
				}
				if (position == 1) {
					Intent intent = new Intent(AddedClubActivity.this,ClubNameActivity.class);
					startActivity(intent);
				} else {
					Club club = cells.get(position - 1).club;
					// A teamBeingSelected of 0 fills the home team, and any other value fills the
					// away team.
					if (delegate.teamBeingSelected==0) {
						delegate.selectedMatch.homeTeam = club;
					} else {
						delegate.selectedMatch.awayTeam = club;
					}
					// The flag is set before finish so that onResume closes this screen whenever
					// it finds a team already chosen.
					delegate.teamSelected = true;
					finish();
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// finish does not end this method, so the list is still rebuilt below even while the
		// screen is closing.
		if (delegate.teamSelected) {
			finish();
		}

		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		boolean darkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
		// Dark system bar icons are asked for only when night mode is off.
		GroundhopperApplication.updateSystemBarIcons(getWindow(), darkMode == false, this);

		// Rebuilt on each resume because addedClubs may have changed while another screen was on
		// top.
		createCells();
		mAdapter.notifyDataSetChanged();

		// addedClubsLoaded stays false after a failed or rejected download, so an empty map is
		// fetched again on the next resume.
		if ((delegate.addedClubs.size()==0) && (delegate.addedClubsLoaded==false)) {
			loadClubs();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void createCells() {
		
		// The add row is always cells[0], even when no clubs exist, so the click and view offsets
		// stay fixed.
		cells.clear();
		ListCell cell = new ListCell();
		cell.mainText = (String) getResources().getText(R.string.addclub);
		cells.add(cell);
		if (delegate.addedClubs.size()==0) return;
		ArrayList<Club> values = new ArrayList<Club>();
		Set<String> keyset = delegate.addedClubs.keySet();
		for (String key: keyset) {
			values.add(delegate.addedClubs.get(key));	
		}
		// Case-insensitive order puts "arsenal" before "Brentford", where plain compareTo would
		// put it after.
		Collections.sort(values, new Comparator <Club>() {
			@Override
			public int compare(Club lhs, Club rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}});
		for (Club club: values) {
			cell = new ListCell();
			cell.mainText = club.name;
			cell.club = club;
			cells.add(cell);
		}
	}

	protected void loadClubs() {

		pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                // The dialog is indeterminate and can be cancelled; processClubs dismisses it when
                // the result arrives.
                pd.setCancelable(true);
		pd.show();

		LoadClubsTask task = new LoadClubsTask();
		// Order matters: doInBackground reads strings[0] as the user DB id and strings[1] as the
		// session id.
		task.execute(delegate.gUserDBID,delegate.gUserSID);
	}

	@SuppressWarnings("ConstantConditions")
    private void processClubs(String result) {
		// The result can arrive after the screen has closed, and then neither the dialog nor the
		// list is touched.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		delegate.out2("Added clubs: " + result);
		pd.dismiss
			() ;
		// The server's error text is matched without regard to case; the list is redrawn from
		// whatever is already in the map.
		if (result == null || result.equalsIgnoreCase("Server authentication error!")) {
			createCells();
			mAdapter.notifyDataSetChanged();
			return;
		}
		// An empty reply counts as a successful load of zero clubs, so it is not fetched again.
		delegate.addedClubsLoaded = true;
		if (result.length()==0) {
			createCells();
			mAdapter.notifyDataSetChanged();
			return;
		}

		delegate.out2(result);
		// entries are separated by "%%", each one is "dbID|name"
		String[] clubStrings = result.split("%%");
		for (String s : clubStrings) {
			if (s.length()>0) {
				String[] stringPair = s.split("\\|");
				// Entries without a "|" are skipped, and any fields after the name are ignored.
				if (stringPair.length > 1) {
					String dbID = stringPair[0];
					String clubName = stringPair[1];
					// A dbID already in the map keeps its existing Club; the server's name for it
					// is not applied.
					if (delegate.addedClubs.keySet().contains(dbID) == false) {
						//new club
						Club c = new Club(clubName);
						c.dbID = dbID;
						c.addedByUser = true;
						delegate.addedClubs.put(dbID,c);
						// The first character of the dbID is dropped and the rest parsed as an
						// int, so "c12" gives 12; addClubIndex ends as the largest index seen.
						int index = Integer.parseInt(dbID.substring(1));
						if (index > delegate.addClubIndex) {
							delegate.addClubIndex = index;
						}
					}
				}
			}
		}
		// Saved after merging so the downloaded clubs persist.
		delegate.saveAddedClubs();
		createCells();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates a new row view on every call without reusing convertView; row 0 is the title and
	 * row r shows cells[r-1].
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// one extra row for the title bar
		public int getCount() {
			return cells.size() + 1;
		}

		public String getItem(int position) {
			return cells.get(position).mainText;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("ConstantConditions")
		public View getView(int row, View convertView, ViewGroup parent) {
			
			if (row == 0) {
			
				View vi = mInflater.inflate(R.layout.texttitlebar2, parent, false);
				TextView titleText = vi.findViewById(R.id.titleText);
				titleText.setText(getResources().getText(R.string.clubsihaveadded));
				return vi;

			} else {
				
			int rownum = row-1;
			
			ListCell cd = cells.get(rownum);

			View vi = mInflater.inflate(R.layout.pickercell,parent,false);

			TextView textLabel = vi.findViewById(R.id.textlabel);
			textLabel.setText(cd.mainText);

			// The add row is bold at 18 on a transparent background; club rows alternate colours,
			// so rownum 1 uses row1color and rownum 2 uses row2color.
			if (rownum == 0) {
				vi.setBackgroundColor(Color.TRANSPARENT);
				textLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
				textLabel.setTextSize(18);
				textLabel.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			} else {
				textLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
				textLabel.setTextSize(16);
				textLabel.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);

			    if (rownum%2!=0) {
					vi.setBackgroundColor(getResources().getColor(R.color.row1color));
				} else {
					vi.setBackgroundColor(getResources().getColor(R.color.row2color));
				}

			}
			
			return vi;
			}
		}
	}

	private class LoadClubsTask extends AsyncTask<String,Void,String> {

		@Override
		protected String doInBackground(String... strings) {

			String urls = "https://clubserver.example/getaddedclubs";

			try {
				URL url = new URL(urls);

				// A LinkedHashMap keeps gUserDBID ahead of gSID in the encoded body.
				Map<String,String> arguments = new LinkedHashMap<>();
				arguments.put("gUserDBID", strings[0]);
				arguments.put("gSID", strings[1]);

				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String,String> entry : arguments.entrySet()) {
					if (sb.length() != 0) sb.append('&');
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					sb.append('=');
					sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}

				byte[] bytes = sb.toString().getBytes("UTF-8");

				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is the byte count of the UTF-8 body, not the character count.
				urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				// Only the connect step has a 60-second limit; no read timeout is set.
				urlConnection.setConnectTimeout(60000);
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();
				os.write(bytes);

				// Get the Response
				BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				StringBuilder stringBuilder = new StringBuilder();
				int character;
				// read returns -1 at end of stream, which ends the loop.
				while ((character = input.read()) >= 0) {
					stringBuilder.append((char)character);
				}
				return stringBuilder.toString();
			} catch (Exception e) {
				pd.dismiss();
				delegate.out2(e.toString());
				// Any failure yields null, which processClubs handles like an authentication error
				// so the next resume tries again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so processClubs can update views and the
			// dialog.
			processClubs(result);
		}
	}
}
