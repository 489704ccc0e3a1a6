/*
 * Shows four settings rows and acts on taps: rows 0, 1 and 3 open other screens, and row 2 flips
 * slow network detection. The new choice is written to the preferences file and copied to
 * delegate.detectSlowNetwork. slowNetworkDetection reads the file again each time row 2 is drawn,
 * so the list always shows the stored value. onResume applies a language picked in
 * LanguageActivity, then redraws the rows so their labels use it.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The drawer's settings: language (LanguageActivity), edit profile (EditProfileActivity), slow
 * network detection (preference "slownetwork", "0" = off, read by UserDrawerActivity at start)
 * and about (AboutActivity).
 */
public class SettingsActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        delegate = (GroundhopperApplication) getApplicationContext();
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // The row order here is fixed by getCount and getView; the click handler relies on the
        // same positions.
        ListView settingsList = findViewById(R.id.settingslist);
        mAdapter = new MyAdapter();
        settingsList.setAdapter(mAdapter);

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Positions must match the rows built in getView.
                if (position == 0) {
                    startActivity(new Intent(SettingsActivity.this, LanguageActivity.class));
                } else if (position == 1) {
                    startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
                } else if (position == 2) {
                    // Example: with no stored value detection counts as on, so the first tap
                    // stores "0" and turns it off, and the next tap stores "1".
                    boolean detect = !slowNetworkDetection();
                    SharedPreferences.Editor editor = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("slownetwork", detect ? "1" : "0");
                    // commit writes synchronously, so slowNetworkDetection, called while row 2 is
                    // redrawn right after, already sees the new value.
                    editor.commit();
                    delegate.detectSlowNetwork = detect;
                    // Redraws row 2 so its on/off label follows the tap.
                    mAdapter.notifyDataSetChanged();
                } else if (position == 3) {
                    startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                }
            }
        });
    }

    @Override
    public void onResume() {
        // A language chosen in LanguageActivity applies here on return.
        if (delegate != null) {
            // The current locale is compared case-insensitively with the application's language;
            // only a mismatch triggers the update.
            String currentLang = getResources().getConfiguration().locale.toString();
            if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(currentLang)) {
                // Besides delegate.updateResources, this activity's own Resources get the new
                // locale, so labels drawn from them here use it.
                delegate.updateResources(delegate.language);
                Resources resources = getResources();
                Configuration config = resources.getConfiguration();
                config.locale = new Locale(delegate.language);
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
        // The language step runs before super.onResume; the redraw at the end then picks up the
        // new strings.
        super.onResume();
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkMode, this);
        // Rebuilds every row, so both a new language and the current detection state show.
        mAdapter.notifyDataSetChanged();
    }

    // The stored choice; without one, detection is on (UserDrawerActivity's rule).
    private boolean slowNetworkDetection() {
        // Example: "" and "1" both give true; only an exact "0" gives false.
        return !getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE).getString("slownetwork", "").equals("0");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {

        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() { return 4; }

        @Override
        public String getItem(int position) { return ""; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated for every row; convertView is not reused.
            View cellView = mInflater.inflate(R.layout.imgpickercell, parent, false);
            TextView textLabel = cellView.findViewById(R.id.textlabel);

            if (position == 0) {
                textLabel.setText(getResources().getText(R.string.lang));
            } else if (position == 1) {
                textLabel.setText(getResources().getText(R.string.editprofile));
            } else if (position == 2) {
                textLabel.setText(getResources().getText(R.string.detectslownet) + ": "
                        + getResources().getText(slowNetworkDetection() ? R.string.settingon : R.string.settingoff));
            } else if (position == 3) {
                textLabel.setText(getResources().getText(R.string.aboutapp));
            }
            textLabel.setTextSize(18);
            textLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            textLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            cellView.setBackgroundColor(Color.TRANSPARENT);
            return cellView;
        }
    }
}
