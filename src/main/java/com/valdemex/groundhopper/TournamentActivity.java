/*
 * Lists the grounds of the application's selectedSubTournament and opens the ground screen for a
 * tapped row. createCells copies each ground into a ListCell holding name, city and visit count,
 * and the adapter reads these by position. createCells runs in onCreate and again on every
 * onResume, and each run clears the application's selectedGround. onResume also builds the header
 * from the sub-tournament name with two phrases swapped for string resources, then redraws the
 * list.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import com.valdemex.ghlib.Ground;

import java.util.ArrayList;

public class TournamentActivity extends AppCompatActivity {

    private ListView groundList;
    private TextView headerText;
    private MyAdapter mAdapter;

    private GroundhopperApplication delegate;

    /**
     * Row models rebuilt by createCells from selectedSubTournament.grounds; the click handler and
     * the adapter index into this list by row position.
     */
    private ArrayList<ListCell> cells;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tournament);

        delegate = (GroundhopperApplication) getApplicationContext();
        // If the application has not been initialised, the launcher is restarted and onCreate
        // returns after finish().
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        groundList = (ListView) findViewById(R.id.tournamentgroundlist);
        cells = new ArrayList<ListCell>();
        headerText = (TextView)findViewById(R.id.tournamentheaderText);

        // Filled before the adapter is attached, so the first layout already has rows.
        createCells();

        mAdapter = new MyAdapter();
        groundList.setAdapter(mAdapter);

        groundList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A cell with a ground makes it selectedGround before GroundLogoActivity starts
                // with OG set to 1; the next resume clears that field again through createCells.
                if (cells.get(position).ground != null) {
                    delegate.selectedGround = cells.get(position).ground;

                    Intent i = new Intent(TournamentActivity.this, GroundLogoActivity.class);
                    i.putExtra("OG", 1);
                    TournamentActivity.this.startActivity(i);
                }
            }
        });
	}

    public void onResume() {
        super.onResume();
        // Same initialisation guard as onCreate; returning early keeps the header and list from
        // being touched when the application is not initiated.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }

        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);

        String tn = delegate.selectedSubTournament.name;
        String nPlayer = (String) getResources().getText(R.string.fifawc);
        String nTour = (String) getResources().getText(R.string.uefaem);
        // The English phrases "FIFA World Cup" and "UEFA Euro" are swapped for the fifawc and
        // uefaem strings; a name containing neither is shown unchanged.
        tn = tn.replace("FIFA World Cup",nPlayer);
        tn = tn.replace("UEFA Euro",nTour);
        headerText.setText(tn);

        // Rebuilt on every resume so the visit counts follow the grounds' current visited values;
        // this also resets selectedGround to null.
        createCells();

		mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // State is not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is not restored
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stay in portrait whatever the new configuration
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Clears and refills cells in the order of the sub-tournament's grounds; it needs cells
     * created and selectedSubTournament set, and it ends by setting selectedGround to null.
     */
    private void createCells() {
        cells.clear();
        for (Ground g : delegate.selectedSubTournament.grounds) {
            ListCell tc = new ListCell();
            tc.mainText = g.name;
            tc.secondaryText = g.city;
            // The count becomes text, e.g. 3 gives "3", while zero becomes an empty string, so
            // unvisited rows show no number.
            tc.numValue = "" + g.visited;
            if (g.visited == 0) tc.numValue = "";
            tc.ground = g;
            cells.add(tc);
        }

        delegate.selectedGround = null;
    }


    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return cells.get(position).mainText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListCell fc = cells.get(position);
            View vi = mInflater.inflate(R.layout.leaguecell, parent, false);

            ImageView groundIcon = (ImageView) vi.findViewById(R.id.groundicon);
            // Visited grounds get stadion_uten; other rows get stadion_trans, which is replaced by
            // stadion_40x53_revet when the ground is marked demolished.
            if (fc.ground != null && fc.ground.visited != 0) {
                groundIcon.setImageResource(R.drawable.stadion_uten);
            } else {
                groundIcon.setImageResource(R.drawable.stadion_trans);
                if (fc.ground.demolished) {
                    groundIcon.setImageResource(R.drawable.stadion_40x53_revet);
                }
            }

            TextView clubNameLabel = (TextView)vi.findViewById(R.id.clubnamelabel);
            clubNameLabel.setText(fc.mainText);

            TextView groundNameLabel = (TextView)vi.findViewById(R.id.groundnamelabel);
            groundNameLabel.setText(fc.secondaryText);

            TextView groundVisitLabel = (TextView)vi.findViewById(R.id.groundvisitlabel);
            groundVisitLabel.setText(fc.numValue);


            clubNameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            groundNameLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            groundVisitLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

            // Odd positions get row1color and even ones row2color; unlike the top list, visited
            // rows keep the stripe colour here.
            if ((position % 2) != 0){
                vi.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                vi.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            return vi;
        }
    }

}
