/*
 * Shows a ranked list of grounds picked by the application's selectedGroundList index and opens
 * the ground screen when a row is tapped. The shared GroundhopperApplication holds both that index
 * and the eight candidate lists. The click handler and the adapter's getCount and getView each run
 * the same switch over the index, so all three must map each value to the same list or positions
 * will not line up. onResume sets the header from the launching intent's "title" extra and asks
 * the adapter to redraw. Visited grounds are drawn on a green row with white text.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.lang.reflect.Field;

public class TopListActivity extends AppCompatActivity {

    private ListView theList;
    private TextView headerText;
    private MyAdapter mAdapter;

    /**
     * The application object, cast once in onCreate; it supplies selectedGroundList and the ranked
     * lists, and receives selectedGround before GroundLogoActivity is started.
     */
    private GroundhopperApplication delegate;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so this call must stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.toplist);

        delegate = (GroundhopperApplication) getApplicationContext();
        // If the application has not been initialised, the launcher activity is restarted on top
        // of a cleared task. finish() does not end onCreate, so it returns right after; the views
        // and adapter below are not set up.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        headerText = (TextView)findViewById(R.id.headerText);

        theList = (ListView) findViewById(R.id.toplistlist);
        mAdapter = new MyAdapter();
        theList.setAdapter(mAdapter);

        theList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroundListEntry gle;
                // Uses the same index-to-list mapping as getCount and getView, and any value other
                // than 0 to 6 falls to top100CountryGrounds; position can index the list directly
                // because getCount reported the size of this same list.
                switch (delegate.selectedGroundList) {
                    case 0:
                        gle = delegate.top100AFCGrounds.get(position);
                        break;
                    case 1:
                        gle = delegate.top100CAFGrounds.get(position);
                        break;
                    case 2:
                        gle = delegate.top100CONCACAFGrounds.get(position);
                        break;
                    case 3:
                        gle = delegate.top100CONMEBOLFGrounds.get(position);
                        break;
                    case 4:
                        gle = delegate.top100UEFAGrounds.get(position);
                        break;
                    case 5:
                        gle = delegate.top100OFCGrounds.get(position);
                        break;
                    case 6:
                        gle = delegate.top100Grounds.get(position);
                        break;
                    default:
                        gle = delegate.top100CountryGrounds.get(position);
                        break;
                }
                delegate.selectedGround = gle.g;

                // Only entries whose ground is set open the detail screen, and the extra OG is
                // always passed as 1 from here.
                if (delegate.selectedGround != null) {
                    Intent i = new Intent(TopListActivity.this, GroundLogoActivity.class);
                    i.putExtra("OG", 1);
                    TopListActivity.this.startActivity(i);
                }

            }
        });
	}

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // State is not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is not restored
    }

    /**
     * Android calls this only for changes the activity is declared to handle; each time, portrait
     * is requested again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stay in portrait whatever the new configuration
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void onResume() {
        super.onResume();
        // Repeats the initialisation guard on each resume; when the application is not initiated
        // the user is sent to UserDrawerActivity and the method returns before the header or
        // adapter are touched.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }

        // nightMode is true only when the masked bits equal UI_MODE_NIGHT_YES, so an undefined
        // night mode counts as day.
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);

        // Read the title from the launching intent
        Intent resultIntent = getIntent();
        Bundle extras = resultIntent.getExtras();
        // Without extras the header keeps its previous text; a missing "title" key yields null,
        // which is passed to both out2 and setText.
        if (extras != null) {
            String title = extras.getString("title");
            delegate.out2(title);
            headerText.setText(title);
        }

        // Zero for both animation ids turns off the transition animation.
        overridePendingTransition( 0, 0);

        // The adapter keeps no copy of the data, so this redraw picks up whatever the
        // application's lists hold now.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Holds no data of its own: every count and row is read live from the list that
     * selectedGroundList picks at the time of the call.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Falls to top100CountryGrounds for any index outside 0 to 6, matching the click
            // handler and getView.
            int count = 0;
            switch (delegate.selectedGroundList) {
                case 0:
                    count = delegate.top100AFCGrounds.size();
                    break;
                case 1:
                    count = delegate.top100CAFGrounds.size();
                    break;
                case 2:
                    count = delegate.top100CONCACAFGrounds.size();
                    break;
                case 3:
                    count = delegate.top100CONMEBOLFGrounds.size();
                    break;
                case 4:
                    count = delegate.top100UEFAGrounds.size();
                    break;
                case 5:
                    count = delegate.top100OFCGrounds.size();
                    break;
                case 6:
                    count = delegate.top100Grounds.size();
                    break;
                default:
                    count = delegate.top100CountryGrounds.size();
                    break;
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final GroundListEntry gle;
            // A fresh row is inflated from toplistcell on every call; convertView is not reused.
            View vi = mInflater.inflate(R.layout.toplistcell, parent, false);
            TextView rankLabel = (TextView) vi.findViewById(R.id.ranklabel);
            TextView nameLabel = (TextView) vi.findViewById(R.id.namelabel);
            TextView infoLabel = (TextView) vi.findViewById(R.id.infolabel);
            ImageView flagIcon = (ImageView) vi.findViewById(R.id.flagicon);
            ImageView picIcon = (ImageView) vi.findViewById(R.id.picicon);
            switch (delegate.selectedGroundList) {
                case 0:
                    gle = delegate.top100AFCGrounds.get(position);
                    break;
                case 1:
                    gle = delegate.top100CAFGrounds.get(position);
                    break;
                case 2:
                    gle = delegate.top100CONCACAFGrounds.get(position);
                    break;
                case 3:
                    gle = delegate.top100CONMEBOLFGrounds.get(position);
                    break;
                case 4:
                    gle = delegate.top100UEFAGrounds.get(position);
                    break;
                case 5:
                    gle = delegate.top100OFCGrounds.get(position);
                    break;
                case 6:
                    gle = delegate.top100Grounds.get(position);
                    break;
                default:
                    gle = delegate.top100CountryGrounds.get(position);
                    break;
            }
            rankLabel.setText(gle.rankValue);
            nameLabel.setText(gle.g.name);
            infoLabel.setText(gle.infoValue);

            // Drawable field name is "c" followed by the country's dbID, e.g. dbID 47 looks up
            // R.drawable.c47.
            String flag = "c" + gle.g.pCountry.dbID;
            // Every index other than -1 shows the flag; -1, which the switches send to
            // top100CountryGrounds, shows the ground's photo instead.
            if (delegate.selectedGroundList != -1) {
                picIcon.setVisibility(View.GONE);
                flagIcon.setVisibility(View.VISIBLE);
                int resID = -1;
                try {
                    // Flag drawables are named after the country id
                    Class res = R.drawable.class;
                    Field field = res.getField(flag);
                    // getField throws when no drawable has that name; the exception is swallowed
                    // and resID stays -1, so no image is set on the flag view.
                    resID = field.getInt(null);
                } catch (Exception e) {
                }
                if (resID > -1) {
                    flagIcon.setImageResource(resID);
                }
            } else {
                picIcon.setVisibility(View.VISIBLE);
                flagIcon.setVisibility(View.GONE);

                // The photo address is built from the ground's dbID; Glide loads it asynchronously
                // into picIcon with corners rounded by a 10-pixel radius.
                String pictureURL = "https://pictures.stadium.example/" + gle.g.dbID + ".jpg" ;
                Glide.with(getApplicationContext())
                        .load(pictureURL)
                        .transform(new RoundedCorners(10))
                        .into(picIcon);

            }

            // Colours are reset for every row before the visited check below, which must stay last
            // so its colours win.
            rankLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            infoLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            // Odd positions get row1color and even ones row2color, e.g. position 0 gets row2color
            // and position 1 gets row1color.
            if ((position % 2) != 0){
                vi.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                vi.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            // Any ground with visited above zero replaces the stripe with a green background and
            // white labels, whatever its position.
            if (gle.g.visited > 0){
                vi.setBackgroundColor(Color.parseColor("#007d5c"));
                rankLabel.setTextColor(Color.WHITE);
                nameLabel.setTextColor(Color.WHITE);
                infoLabel.setTextColor(Color.WHITE);
            }

            return vi;
        }
    }

}
