/*
 * Builds a one-list picker of search period and competition for the grounds currently visible on
 * the map. It then hands the choice to FixturesActivity through fields on the shared application
 * object. onResume gathers the distinct leagues of clubs at delegate.visibleGrounds, sorts them,
 * resets choices that no longer fit, and createCells turns everything into rows. A tap either
 * stores a choice and rebuilds the rows, or on the search row runs search, which fills searchList
 * and the from and to dates. Each row's role comes from its ListCell fields: special for headers,
 * buttonRow for search, numValue for periods, league for competitions.
 */
package com.valdemex.groundhopper;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The map's fixture search (MapViewActivity, at most 30 grounds in view): pick a period
 * (delegate.dateOptionSelected) and all competitions or one of the leagues of the clubs at those
 * grounds (delegate.fixLeague), then Search opens FixturesActivity for the visible grounds
 * (delegate.searchList = their ids, comma separated).
 */
public class FixtureSearchActivity extends AppCompatActivity {

    private static final int[] kDays = {30, 90, 180}; // the periods, by dateOptionSelected

    private GroundhopperApplication delegate;
    private TextView headerText;
    private MyAdapter mAdapter;
    private ArrayList<ListCell> cells;
    /**
     * Final, so the same list is cleared and refilled on every resume.
     */
    private final ArrayList<League> comps = new ArrayList<League>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yearpicker);

        delegate = (GroundhopperApplication) getApplicationContext();
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        headerText = (TextView) findViewById(R.id.headerText);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbar);
        pb.setVisibility(View.INVISIBLE);
        ListView list = (ListView) findViewById(R.id.yearlist);
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cells directly, so the order in createCells decides what each
                // row does.
                ListCell cell = cells.get(position);
                if (cell.buttonRow) {
                    search();
                    return;
                }
                if (cell.special) return; // section header
                // Only period rows carry numValue. The "all" row and league rows have it null, so
                // tapping "all" stores null and clears the league choice.
                if (cell.numValue != null) {
                    // numValue holds the option index as text, "0" to "2", not the number of days.
                    delegate.dateOptionSelected = Integer.parseInt(cell.numValue);
                } else {
                    delegate.fixLeague = cell.league; // null = all competitions
                }
                // Rebuilding the rows moves the isSelfRow highlight to the new choice.
                createCells();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

        headerText.setText(getResources().getText(R.string.fixtures) + " (" + delegate.visibleGrounds.size() + " "
                + getResources().getText(R.string.grounds).toString().toLowerCase() + ")");

        // The leagues of the clubs playing at the visible grounds, top level first.
        comps.clear();
        for (Ground g : delegate.visibleGrounds) {
            // Grounds without a club list add no league.
            if (g.clubs == null) continue;
            for (Club c : g.clubs) {
                // contains keeps each league once, even when several clubs share it.
                if (c.pLeague != null && !comps.contains(c.pLeague)) comps.add(c.pLeague);
            }
        }
        Collections.sort(comps, new Comparator<League>() {
            public int compare(League a, League b) {
                // Lower level comes first, then name with case ignored: a level 1 league sorts
                // before any level 2 one.
                if (a.level != b.level) return a.level - b.level;
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // A league chosen earlier that no visible club plays in falls back to all competitions.
        if (delegate.fixLeague != null && !comps.contains(delegate.fixLeague)) delegate.fixLeague = null;
        // Keeps the option a valid index into kDays, which search relies on.
        if (delegate.dateOptionSelected < 0 || delegate.dateOptionSelected >= kDays.length) delegate.dateOptionSelected = 0;

        createCells();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows: date header, the periods (numValue = option index), competitions header, "all" and the
     * leagues (league set, numValue null), the search row. isSelfRow marks the chosen ones.
     */
    private void createCells() {
        cells.clear();
        ListCell cell = new ListCell();
        cell.mainText = (String) getResources().getText(R.string.date);
        cell.special = true;
        cells.add(cell);
        for (int i = 0; i < kDays.length; i++) {
            cell = new ListCell();
            // nextdays is a format string; option 1 fills in 90.
            cell.mainText = String.format(getResources().getText(R.string.nextdays).toString(), kDays[i]);
            cell.numValue = "" + i;
            cell.isSelfRow = (delegate.dateOptionSelected == i);
            cells.add(cell);
        }
        cell = new ListCell();
        cell.mainText = (String) getResources().getText(R.string.leagues);
        cell.special = true;
        cells.add(cell);
        cell = new ListCell();
        cell.mainText = (String) getResources().getText(R.string.all);
        cell.league = null;
        cell.isSelfRow = (delegate.fixLeague == null);
        cells.add(cell);
        for (League l : comps) {
            cell = new ListCell();
            cell.mainText = delegate.localizeComp(l.name);
            cell.league = l;
            // Compared by reference, matching the objects held in comps.
            cell.isSelfRow = (delegate.fixLeague == l);
            cells.add(cell);
        }
        cell = new ListCell();
        cell.mainText = (String) getResources().getText(R.string.btnsearch);
        cell.buttonRow = true;
        cells.add(cell);
    }

    private void search() {
        StringBuilder list = new StringBuilder();
        for (Ground g : delegate.visibleGrounds) {
            // Commas go only between ids: grounds 12 and 40 give "12,40", and no visible grounds
            // give an empty string.
            if (list.length() > 0) list.append(',');
            list.append(g.dbID);
        }
        delegate.searchList = list.toString();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        delegate.fromFixDate = calendar.getTime();
        // Calendar.add carries into the next month or year as needed; option 2 puts the end 180
        // days after the start.
        calendar.add(Calendar.DAY_OF_YEAR, kDays[delegate.dateOptionSelected]);
        delegate.toFixDate = calendar.getTime();
        // The choices travel through the shared application object; the intent carries no extras.
        startActivity(new Intent(FixtureSearchActivity.this, FixturesActivity.class));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getCount() { return cells.size(); }

        public String getItem(int position) { return cells.get(position).mainText; }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListCell cell = cells.get(position);
            // A fresh row is inflated for every position, so no styling carries over between row
            // kinds.
            View v = mInflater.inflate(R.layout.pickercell, parent, false);
            TextView label = (TextView) v.findViewById(R.id.textlabel);
            label.setText(cell.mainText);
            label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            if (cell.special) {
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // setTextSize with a plain number uses scaled pixels (sp).
                label.setTextSize(14);
                v.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));
            } else if (cell.buttonRow) {
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                label.setTextSize(18);
                v.setBackgroundColor(Color.TRANSPARENT);
            } else {
                label.setTypeface(Typeface.DEFAULT, cell.isSelfRow ? Typeface.BOLD : Typeface.NORMAL);
                label.setTextSize(16);
                // The chosen period and competition stand out.
                v.setBackgroundColor(cell.isSelfRow ? getResources().getColor(R.color.selfrowcolor)
                        : getResources().getColor(R.color.row2color));
            }
            return v;
        }
    }
}
