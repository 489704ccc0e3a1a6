/*
 * Shows today's most-checked-in matches as a ranked list drawn from the shared application object,
 * GroundhopperApplication. The list reads delegate.checkinsToday only once delegate.gotCheckins is
 * true. A pull-to-refresh asks the application to loadCheckins, and the local "newcheckins"
 * broadcast received here stops the refresh indicator and redraws the list. When the application
 * is not initiated, the activity finishes: from onCreate it first starts the package's launch
 * intent, and from onResume it first starts UserDrawerActivity. Each row combines a ground photo,
 * a flag chosen from match.info, team logos or national flags and the count of other users;
 * tapping the photo stores the match in the application object and opens
 * PictureStreamMatchActivity.
 */
package com.valdemex.groundhopper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Match;

import java.lang.reflect.Field;

public class CheckinsActivity extends AppCompatActivity {

    public TextView checkinsHeader;
    private ListView chkList;
    private GroundhopperApplication delegate;
    private MyAdapter mAdapter;
    public SwipeRefreshLayout swipeLayout;

    /**
     * Registered in onCreate for the "newcheckins" action and removed in onDestroy. It never reads
     * the intent; it only turns off the refresh indicator and has the adapter re-read
     * delegate.checkinsToday.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            delegate.out2("Got new checkins!");
            swipeLayout.setRefreshing(false);
            mAdapter.notifyDataSetChanged();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.checkintop10);

        // Every piece of shared state this screen reads comes from the application object, and
        // initiated false means that state has not been set up.
        delegate = (GroundhopperApplication) getApplicationContext();
        // finish() does not stop onCreate, so it returns right after the relaunch intent is started
        // and the rest of this method does not run.
        if (delegate == null || delegate.initiated == false) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            // CLEAR_TOP removes activities above the launch entry if it is already in the task, so
            // the app starts over from its entry screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        chkList = (ListView) findViewById(R.id.chkTable);
        checkinsHeader = (TextView) findViewById(R.id.checkinsheader);

        mAdapter = new MyAdapter();
        chkList.setAdapter(mAdapter);

        // The receiver uses mAdapter, which is created above. swipeLayout is assigned below in the
        // same main-thread call, before any local broadcast can be delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver((dataReceiver),
                new IntentFilter("newcheckins")
        );

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // This only starts the reload; the refresh indicator stays on until the
                // "newcheckins" broadcast arrives.
                delegate.loadCheckins();
            }
        });
    }

    public void onResume() {
        super.onResume();
        // On every resume the activity leaves for UserDrawerActivity when the application is not
        // initiated; otherwise it resets the header and redraws the rows from the current
        // checkinsToday.
        if (delegate == null || delegate.initiated == false) {
            Intent i = new Intent(this, UserDrawerActivity.class);
            startActivity(i);
            finish();
            return;
        } else {
            checkinsHeader.setText((String) getResources().getText(R.string.mostcheckins));
            mAdapter.notifyDataSetChanged();
        }

        // Night mode is on when the masked uiMode bits equal UI_MODE_NIGHT_YES. The helper gets
        // true in light mode and false in dark mode.
        boolean darkModeOn = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeOn, this);
    }

    /**
     * These bodies are empty and do not call super, so the framework's default saving and
     * restoring of view state is skipped for this screen.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The count is zero until the application reports gotCheckins, so getView never reads
         * checkinsToday before it is filled.
         */
        public int getCount() {
            if (delegate == null) {
                return 0;
            }
            if (delegate.gotCheckins == false) {
                return 0;
            }
            return delegate.checkinsToday.size();
        }

        /**
         * Rows are read straight from checkinsToday by position, so getItem is not used for data
         * and returns an empty string.
         */
        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView, so every row starts from the
            // layout's default images and texts.
            final View row = mInflater.inflate(R.layout.checkinstop10cell, parent, false);

            TextView rankLabel = (TextView) row.findViewById(R.id.chkrank);
            ImageView flag = (ImageView) row.findViewById(R.id.chkFlag);
            TextView numberLabel = (TextView) row.findViewById(R.id.chkNumber);
            TextView compLabel = (TextView) row.findViewById(R.id.chkComp);
            TextView stadiumLabel = (TextView) row.findViewById(R.id.chkStadium);
            TextView hometeamlabel = (TextView) row.findViewById(R.id.hometeamlabel);
            TextView awayteamlabel = (TextView) row.findViewById(R.id.awayteamlabel);
            TextView scorelabel = (TextView) row.findViewById(R.id.scorelabel);
            ImageView hometeamlogo = (ImageView) row.findViewById(R.id.hometeamlogo);
            ImageView awayteamlogo = (ImageView) row.findViewById(R.id.awayteamlogo);
            ImageView gphoto = row.findViewById(R.id.gphoto);

            Match match = delegate.checkinsToday.get(position);

            // The ground photo address is built from match.kickoff. Glide rounds its corners with
            // radius 20 and shows R.drawable.stadion when the model is null or loading fails.
            String photourl = "https://grounds.example/" + match.kickoff + ".jpg";
            Glide.with(getApplicationContext())
                    .load(photourl)
                    .transform(new RoundedCorners(20))
                    .fallback(R.drawable.stadion)
                    .error(R.drawable.stadion)
                    .into(gphoto);

            // Flag drawables are looked up by name, e.g. "c" + country id
            String flagfile = "c" + match.info;
            // -1 means no drawable was found: getField throws for an unknown name, the exception
            // is swallowed, and the row keeps the flag image from its layout.
            int id = -1;
            try {
                Field f = R.drawable.class.getField(flagfile);
                id = f.getInt(null);
            } catch (Exception e) {}
            if (id > -1) {
                flag.setImageResource(id);
            }

            // Rank is the 1-based list position, so position 0 shows "1"; the order of
            // checkinsToday is taken as the ranking.
            rankLabel.setText("" + (position+1));
            rankLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            numberLabel.setText("" + match.numberOfOtherUsers);

            // A national team shows a country flag, found by reflection on R.drawable under "c"
            // plus the country's dbID from getNKCountry. A club team instead gets a remote logo
            // keyed by the team's dbID.
            if (match.homeTeam.nationalTeam) {
                String flagstr = "c" + delegate.getNKCountry(match.homeTeam.nk).dbID;
                ImageView logo = (ImageView) row.findViewById(R.id.hometeamlogo);
                id = -1;
                try {
                    Field f = R.drawable.class.getField(flagstr);
                    id = f.getInt(null);
                } catch (Exception e) {}
                if (id > -1) {
                    hometeamlogo.setImageResource(id);
                }
            } else {
                ImageView logo = (ImageView) row.findViewById(R.id.hometeamlogo);
                String logourl = "https://logos.example/" + match.homeTeam.dbID + ".png";
                Glide.with(getApplicationContext()).load(logourl).into(hometeamlogo);
            }
            hometeamlabel.setText(match.homeTeam.name);
            hometeamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            // The away side gets the same choice as the home team: a flag drawable for a national
            // team, a remote logo for a club.
            if (match.awayTeam.nationalTeam) {
                String flagstr = "c" + delegate.getNKCountry(match.awayTeam.nk).dbID;
                ImageView logo = (ImageView) row.findViewById(R.id.awayteamlogo);
                id = -1;
                try {
                    Field f = R.drawable.class.getField(flagstr);
                    id = f.getInt(null);
                } catch (Exception e) {}
                if (id > -1) {
                    awayteamlogo.setImageResource(id);
                }
            } else {
                ImageView logo = (ImageView) row.findViewById(R.id.awayteamlogo);
                String logourl = "https://logos.example/" + match.awayTeam.dbID + ".png";
                Glide.with(getApplicationContext()).load(logourl).into(awayteamlogo);
            }
            awayteamlabel.setText(match.awayTeam.name);
            awayteamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            // The bare groundID is shown when no ground object is attached to the match.
            if (match.ground != null) {
                stadiumLabel.setText(match.ground.name);
            } else {
                stadiumLabel.setText(match.groundID);
            }
            scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            stadiumLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            compLabel.setText(match.competition);
            compLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

            // The listener captures this row's match. Storing it in delegate.selectedMatch before
            // starting PictureStreamMatchActivity hands the match over through the application
            // object rather than through intent extras.
            gphoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delegate.selectedMatch = match;
                    delegate.out2("Tapped photo!");
                    Intent i = new Intent(CheckinsActivity.this, PictureStreamMatchActivity.class);
                    startActivity(i);
                }
            });

            return row;
        }
    }
}
