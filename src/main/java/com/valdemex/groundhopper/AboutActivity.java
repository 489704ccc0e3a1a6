/*
 * Shows a fixed seven-row about list and, when a row is tapped, opens a web page inside the app, a
 * mail composer or an external browser. onCreate checks the shared application state, then binds
 * MyAdapter and the click listener. Both choose a row by the same index from 0 to 6, so a label
 * and its action stay matched only while the two if-chains and getCount agree. onResume reapplies
 * a chosen language, sets the night-mode flag that getView reads for icon variants, and refreshes
 * the rows.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import java.lang.reflect.Field;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    /**
     * Application object shared by the app's activities; supplies the user id, country, shop
     * suffix and language settings used here.
     */
    private GroundhopperApplication delegate;
    private ListView settingsList;
    private MyAdapter mAdapter;
    /**
     * Set in onResume and read by getView, so icons follow the night mode in force at the last
     * resume.
     */
    private Boolean darkMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        delegate = (GroundhopperApplication) getApplicationContext();
        // Without initialised application state, restart from the launcher activity; finish() does
        // not return, so onCreate returns right after it and the list setup below does not run.
        if (delegate == null || !delegate.initiated) {
            // Relaunches the app's own launcher activity, with CLEAR_TOP so activities above an
            // existing instance of it are removed.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        settingsList = findViewById(R.id.settingslist);
        mAdapter = new MyAdapter();
        settingsList.setAdapter(mAdapter);

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Item click

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                if (position == 0) {
                    // Rows 0, 2, 3, 4 and 5 open the in-app WikipediaActivity, passing the page
                    // address in the "CR" extra.
                    Intent i = new Intent(AboutActivity.this, WikipediaActivity.class);
                    i.putExtra("CR", "https://app-server.example/static/faq_en.html");
                    startActivity(i);
                } else if (position == 1) {
                    // The mail intent carries one recipient and a subject ending in the user's
                    // database id.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    String emailAddress = "feedback@app-mail.example";
                    String[] addresses = {emailAddress};
                    String subj = "Futbology feedback " + "(Android) " + delegate.gUserDBID;
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
                    startActivity(emailIntent);
                } else if (position == 2) {
                    Intent i = new Intent(AboutActivity.this, WikipediaActivity.class);
                    i.putExtra("CR", "https://app-server.example/pp");
                    startActivity(i);
                } else if (position == 3) {
                    Intent i = new Intent(AboutActivity.this, WikipediaActivity.class);
                    i.putExtra("CR", "https://app-server.example/tua");
                    startActivity(i);
                } else if (position == 4) {
                    Intent i = new Intent(AboutActivity.this, WikipediaActivity.class);
                    String twurl = "https://twitter.com/exampleapp";
                    // For one country id, taken from delegate.gUserCountry, this row opens a
                    // different profile address.
                    if(delegate.gUserCountry.dbID.equalsIgnoreCase("1587042")) twurl = "https://twitter.com/exampleappbr";
                    i.putExtra("CR", twurl);
                    startActivity(i);
                } else if (position == 5) {
                    Intent i = new Intent(AboutActivity.this, WikipediaActivity.class);
                    i.putExtra("CR", "https://bsky.app/profile/exampleapp.bsky.social");
                    startActivity(i);
                } else if (position == 6) {
                    // The shop address is built by appending delegate.shopNat, and it opens
                    // through ACTION_VIEW outside the app rather than in WikipediaActivity.
                    String shopURL = "https://exampleshop.myspreadshop" + delegate.shopNat;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(shopURL));
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public void onResume() {

        if(delegate != null) {
            // The locale's string form is compared with the stored language, so resources are
            // updated only when the two differ.
            String currentLang = this.getResources().getConfiguration().locale.toString();
            if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(currentLang)) {
                delegate.updateResources(delegate.language);
                Resources resources = this.getResources();
                Configuration config = resources.getConfiguration();
                // The locale is built from the language code alone, with no region.
                config.locale = new Locale(delegate.language); // no region
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }

        // The language is reapplied before super.onResume runs.
        super.onResume();

        // Unlike onCreate, this restart goes to UserDrawerActivity; the else branch keeps the rest
        // of the method from running.
        if (delegate == null || !delegate.initiated) {
            Intent i = new Intent(this, UserDrawerActivity.class);
            startActivity(i);
            this.finish();
        } else {

            darkMode = false;
            // Masking uiMode leaves only the night bits; any value other than NIGHT_YES, including
            // undefined, counts as light.
            int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) darkMode = true;

            // Passes true when the screen is not in night mode.
            GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !darkMode, AboutActivity.this);

            // Zero for both animations turns off the transition into this screen.
            this.overridePendingTransition(0, 0);

            // Rebinds all rows so each icon picks its variant from the darkMode value just set.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change that reaches this method pins the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * These empty overrides skip the superclass calls, so neither this method nor
     * onRestoreInstanceState saves or restores any state, including view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void finish() {
        super.finish();
    }

    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Fixed row count; it must match the positions handled in getView and in the click
            // listener.
            return 7;
        }

        @Override
        public String getItem(int position) {
            // Rows are told apart only by position; every item is an empty string.
            return "";
        }

        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and does not use convertView.
            View cellView = mInflater.inflate(R.layout.imgpickercell, parent, false);

            TextView textLabel = cellView.findViewById(R.id.textlabel);
            ImageView imgLabel = cellView.findViewById(R.id.imglabel);

            String imgstr = "";

            if (position == 0) {
                textLabel.setText("FAQ");
            } else if (position == 1) {
                textLabel.setText((String) getResources().getText(R.string.feedback));
            } else if (position == 2) {
                textLabel.setText("Privacy policy");
            } else if (position == 3) {
                textLabel.setText("Terms of use");
            } else if (position == 4) {
                textLabel.setText("@exampleapp");
                // Night mode selects the "_neg" image for rows 4 and 6; row 5 uses the same image
                // in both modes.
                imgstr = "twitter";
                if (darkMode) imgstr = "twitter_neg";
            } else if (position == 5) {
                textLabel.setText("@exampleapp.bsky.social");
                imgstr = "bluesky";
            } else if (position == 6) {
                textLabel.setText("Webshop");
                imgstr = "cart";
                if(darkMode) imgstr = "cart_neg";
            }

            textLabel.setTextSize(18);

            textLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            textLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            // Rows 0 to 3 set no image name and keep the layout's own image.
            if (imgstr.length() > 0) {
                int resID = -1;
                try {
                    // Reflection looks the drawable up by field name; an unknown name throws, the
                    // catch leaves resID at -1, and no image is set.
                    Field cimg = R.drawable.class.getField(imgstr);
                    resID = cimg.getInt(null);
                } catch (Exception e) {
                }
                if (resID > -1) {
                    imgLabel.setImageResource(resID);
                    imgLabel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }

            cellView.setBackgroundColor(Color.TRANSPARENT);

            return cellView;
        }
    }
}
