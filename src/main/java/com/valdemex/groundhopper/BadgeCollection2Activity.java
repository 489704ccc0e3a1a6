/*
 * Shows the user's badge collection as six sections, each a ListView of three-cell rows driven by
 * its own BaseAdapter that reads shared lists and flags held on the application object (delegate).
 * onResume picks what to show. It loads the category file once if needed and asks the server for
 * per-club badge values. It then calls displayBadges, or displayCountryBadges when a country is
 * selected. Both methods fill gridSize, which every adapter's getCount and getView read, and
 * resize each list to its row count. A tap on a cell opens a detail screen, or in add-badge mode
 * runs createBadges. That path may first route through a country picker, then asks for
 * confirmation, posts a request and shows the returned count in a dialog.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Sections map to gridSize indices and lists as follows: 0 milestones in badgeList1, 1 tournaments
 * in badgeList2, 2 countries in badgeList3, 3 clubs in badgeList4, 4 the retired section in
 * badgeList5 and 5 hall of fame in badgeList6; the resize code in both display methods relies on
 * this pairing.
 */
public class BadgeCollection2Activity extends AppCompatActivity{

    /**
     * Application object that holds the shared badge lists, the mode flags (addBadgeMode,
     * selectCountryMode, forceBadgeReload) and the session ids; adapters and tasks read from it
     * rather than keeping their own copies.
     */
    private GroundhopperApplication delegate;

    private String userID;
    private Friend f;
    private User u;
    /**
     * Category chosen by createBadges; confirmDialog, requestBadges, processBadgeRequest and
     * showResultDialog all read its txt or type, so it must be set before any of them runs.
     */
    private Badge selectedBadge;
    private TextView header;
    private ProgressBar pb;
    /**
     * loaded gates every adapter's getCount: while false, each list reports zero rows whatever
     * gridSize holds. ownBadges is set true in onResume and is required by the single-badge
     * shortcut in AchievementsAdapter taps.
     */
    private Boolean ownBadges = true, loaded = false;
    /**
     * Item count per section, indexed as listed on the class; each adapter turns its count into
     * rows of three, and both display methods zero all six entries before recounting.
     */
    private int[] gridSize = {0,0,0,0,0,0};
    private Button barButton, badgeButton;
    private AchievementsAdapter achAdapter;
    private DerbyBadgeAdapter dbAdapter;
    private TournamentBadgeAdapter tbAdapter;
    private BallonDorBadgeAdapter retAdapter;
    private FanBadgeAdapter fbAdapter;
    private HallOfFameBadgeAdapter hfAdapter;
    private TextView achText, dbText, tbText, fbText, retText, hallfameText;
    /**
     * Scratch value holding the type of the cell currently being rendered; tap handlers read the
     * type back from the view tag instead, because by the time of a tap this field holds whatever
     * cell was drawn last.
     */
    private int currentType;
    /**
     * True while RequestBadgesTask is running; createBadges ignores taps while it is set, so only
     * one badge request is in flight at a time.
     */
    private Boolean fetchInProgress = false;
    private  ProgressBar extrapb;
    private ListView badgeList1, badgeList2, badgeList3, badgeList4, badgeList5, badgeList6;
    /**
     * dbID of the country whose badges are shown; the empty string means the full six-section
     * view. Country-cell taps set it, and back press or the special "0" tag clear it.
     */
    private String selectedCID = "";
    /**
     * Maps a club badge type, as a decimal string, to the value the server returned for it;
     * FanBadgeAdapter builds owned-badge image names from it, and processBadgeValues fills it.
     */
    private HashMap<String,String> clubBadgeValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getApplication().setTheme(R.style.Theme_Grey);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badgecollection3);

        delegate = (GroundhopperApplication) getApplicationContext();

        header = (TextView) findViewById(R.id.headerText);
        header.setText(getResources().getText(R.string.badges));

        badgeList1 = (ListView) findViewById(R.id.badgelist1);
        badgeList2 = (ListView) findViewById(R.id.badgelist2);
        badgeList3 = (ListView) findViewById(R.id.badgelist3);
        badgeList4 = (ListView) findViewById(R.id.badgelist4);
        badgeList5 = (ListView) findViewById(R.id.badgelist5);
        badgeList6 = (ListView) findViewById(R.id.badgelist6);

        // Clears any country choice and picker flag left from an earlier visit, so onResume does
        // not retry a type-6 request the user did not start here.
        delegate.badgeSelectedCountry = null;
        delegate.selectCountryMode = false;

        barButton = (Button) findViewById(R.id.barbutton);
        // "+" is the label outside add mode; onResume swaps in the "done" string while
        // delegate.addBadgeMode is set, and buttonClicked restores "+".
        barButton.setText("+");
        barButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        badgeButton = (Button) findViewById(R.id.badgebutton);

        pb = (ProgressBar)findViewById(R.id.pbar);
        // Raises the spinner in its parent's drawing order so it stays above the lists.
        pb.bringToFront();

        achText = (TextView) findViewById(R.id.achText);
        tbText = (TextView) findViewById(R.id.tbText);
        fbText = (TextView) findViewById(R.id.fbText);
        dbText = (TextView) findViewById(R.id.dbText);
        retText = (TextView) findViewById(R.id.retText);
        hallfameText = (TextView) findViewById(R.id.hallfameText);

        // Created empty and filled later by GetBadgeValuesTask; until the values arrive, every
        // lookup in FanBadgeAdapter returns null.
        clubBadgeValues = new HashMap<String,String>();

        // Together with loaded being false, these zero counts keep every adapter empty until
        // onResume has prepared the data.
        gridSize[0] = 0;
        gridSize[1] = 0;
        gridSize[2] = 0;
        gridSize[3] = 0;
        gridSize[4] = 0;
        gridSize[5] = 0;

        // Each adapter reads a fixed gridSize index: achievements 0, tournaments 1, countries
        // (DerbyBadgeAdapter) 2, clubs 3, retired 4, hall of fame 5.
        achAdapter = new AchievementsAdapter();
        badgeList1.setAdapter(achAdapter);
        fbAdapter = new FanBadgeAdapter();
        badgeList4.setAdapter(fbAdapter);
        tbAdapter = new TournamentBadgeAdapter();
        badgeList2.setAdapter(tbAdapter);
        dbAdapter = new DerbyBadgeAdapter();
        badgeList3.setAdapter(dbAdapter);
        retAdapter = new BallonDorBadgeAdapter();
        badgeList5.setAdapter(retAdapter);
        hfAdapter = new HallOfFameBadgeAdapter();
        badgeList6.setAdapter(hfAdapter);

        barButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked();
            }
        });

        badgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the other collection screen for the logged-in user, passing
                // delegate.gUserDBID as "uid".
                Intent intent = new Intent(BadgeCollection2Activity.this, BadgeCollectionActivity.class);
                intent.putExtra("uid",delegate.gUserDBID);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {

        if (delegate != null) {

            // locale.toString() yields forms such as "en_US", so a stored language of "en" still
            // differs from it and the update runs on every resume.
            String systemLang = getResources().getConfiguration().locale.toString();

            if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(systemLang)) {

                // The chosen language is applied before super.onResume, so text loaded afterwards
                // in this pass comes from the selected locale.
                delegate.updateResources(delegate.language);
                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(delegate.language);
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }

        super.onResume();

        // Masking uiMode keeps only the night bits. The default label falls through to the light
        // branch, so an undefined mode is treated as light and passes true, while night mode
        // passes false.
        int currentNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        switch (currentNightMode) {
            default:
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                GroundhopperApplication.updateSystemBarIcons(getWindow(), true, this);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                GroundhopperApplication.updateSystemBarIcons(getWindow(), false, this);
                break;
        }

        delegate.out2("onResume selectedCID: "+selectedCID);

        // If the application state is not initiated, the screen relaunches the package's launch
        // intent with CLEAR_TOP and finishes, rather than rendering from empty shared lists.
        if (delegate != null && delegate.initiated) {

            ownBadges = true;

            // Set before any display call so the adapters report rows again; buttonClicked can
            // clear it.
            loaded = true;

            userID = delegate.gUserDBID;

            // Requests club badge values on every resume; when the answer arrives,
            // processBadgeValues redraws whichever view is current.
            getClubBadgeValues(delegate.badgeList);

            // All headers start hidden; the display method that runs next decides which ones to
            // show.
            achText.setVisibility(View.INVISIBLE);
            tbText.setVisibility(View.INVISIBLE);
            fbText.setVisibility(View.INVISIBLE);
            dbText.setVisibility(View.INVISIBLE);
            retText.setVisibility(View.INVISIBLE);
            hallfameText.setVisibility(View.INVISIBLE);

            // In add mode the collection button is hidden and the bar button reads "done". The
            // view is then redrawn. If the user is returning from the country picker, the flag is
            // cleared and createBadges(6) is retried with the country now in
            // delegate.badgeSelectedCountry.
            if (delegate.addBadgeMode) {
                badgeButton.setVisibility(View.INVISIBLE);
                barButton.setText(getResources().getText(R.string.done));
                if (selectedCID.length() > 0) {
                    displayCountryBadges();
                } else {
                    displayBadges();
                }
                if (delegate.selectCountryMode) {
                    delegate.selectCountryMode = false;
                    createBadges(6);
                }
            } else {
                // Categories are fetched only once per application state. The fetch callback
                // always calls displayBadges, so on that path a selected country is not shown
                // until a later redraw.
                if (!delegate.badgeCategoriesLoaded) {
                    loadBadgeCategories();
                } else {
                    if (selectedCID.length() > 0) {
                        displayCountryBadges();
                    } else {
                        displayBadges();
                    }
                }
            }

            // Zero animation resources suppress the activity transition animation.
            overridePendingTransition(0, 0);

        } else {
            // Relaunches the app from its launch intent, clearing activities above it, and closes
            // this screen.
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * Both overrides are empty, so no state is written or read back; a recreated instance starts
     * with selectedCID empty and the full view.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Back first leaves the country view for the full view; only from the full view does it close
     * the screen.
     */
    public void onBackPressed() {

        if (selectedCID.length() > 0) {
            selectedCID = "";
            displayBadges();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the spinner and starts the category fetch with user id, session id and language as
     * task parameters.
     */
    private void loadBadgeCategories() {
        pb.setVisibility(ProgressBar.VISIBLE);

        String userid = delegate.gUserDBID;
        String sid   = delegate.gUserSID;

        LoadBadgeCategoriesTask task = new LoadBadgeCategoriesTask();
        task.execute(new String[]{userid,sid,delegate.language});
    }

    private class LoadBadgeCategoriesTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the UI thread. The "\A" delimiter makes the whole stream a single token, so
         * next() returns the entire body. Any exception, including the NoSuchElementException from
         * an empty body, becomes the string "error".
         */
        protected String doInBackground(String...params) {

            try {

                URL url = new URL("https://data.sampleapp.example/bcats6.data");

                Scanner s = new Scanner(url.openStream(), "UTF-8");
                s.useDelimiter("\\A");
                String responseString = s.next();

                return responseString;

            } catch (Exception e) {
                return "error";
            }
        }

        protected void onPostExecute(String responseString) {

            // Runs on the UI thread once the download finishes.
            processBadgeCategories(responseString);
        }
    }

    private void processBadgeCategories(String responseString) {

        // The task can finish after the screen has closed; returning here keeps it from touching
        // views or redrawing a finished activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(ProgressBar.GONE);

        // The delegate parses the response and fills the shared category lists; displayBadges then
        // counts and draws them.
        delegate.processBadgeCategories(responseString,true);

        displayBadges();
    }

    /**
     * Reuses section 0 (badgeList1 and AchievementsAdapter) for the selected country's badges.
     * Every other count is zeroed, so lists 2 to 6 collapse to zero height.
     */
    private void displayCountryBadges() {

        delegate.out2("Displaying country badges");

        // Looks up the country by selectedCID, then shows its name in the first header and hides
        // the rest.
        Country c = delegate.countries.get(selectedCID);

        achText.setText(c.name);
        achText.setVisibility(View.VISIBLE);
        tbText.setVisibility(View.INVISIBLE);
        fbText.setVisibility(View.INVISIBLE);
        dbText.setVisibility(View.INVISIBLE);
        retText.setVisibility(View.INVISIBLE);
        hallfameText.setVisibility(View.INVISIBLE);

        gridSize[0] = 0;
        gridSize[1] = 0;
        gridSize[2] = 0;
        gridSize[3] = 0;
        gridSize[4] = 0;
        gridSize[5] = 0;

        // countryBadges is rebuilt from scratch on each call; AchievementsAdapter indexes it
        // whenever selectedCID is non-empty.
        delegate.countryBadges.clear();

        // Keeps categories of this country that are either not retired or already owned, so
        // retired badges appear only to their owners. For example, four matching categories with
        // one retired and unowned give three cells in one row.
        for(Badge b : delegate.badgeCategories) {

            if (b.countryid.equalsIgnoreCase(selectedCID) &&
                    (hasBadgeOfType(b.type, delegate.badges) || !b.retired)) {

                delegate.countryBadges.add(b);
            }
        }

        gridSize[0] = delegate.countryBadges.size();

        // All six adapters are notified so the zeroed sections drop their rows, not only section
        // 0.
        achAdapter.notifyDataSetChanged();
        tbAdapter.notifyDataSetChanged();
        dbAdapter.notifyDataSetChanged();
        retAdapter.notifyDataSetChanged();
        fbAdapter.notifyDataSetChanged();
        hfAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams resizeParams;

        // Each list gets exactly rows × 100 dp. For example, 5 badges give 2 rows and 200 dp,
        // converted to pixels by diptopix.
        resizeParams = badgeList1.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[0]) * 100);

        badgeList1.setLayoutParams(resizeParams);
        badgeList1.requestLayout();

        resizeParams = badgeList2.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[1]) * 100);
        badgeList2.setLayoutParams(resizeParams);
        badgeList2.requestLayout();

        resizeParams = badgeList3.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[2]) * 100);
        badgeList3.setLayoutParams(resizeParams);
        badgeList3.requestLayout();

        resizeParams = badgeList4.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[3]) * 100);
        badgeList4.setLayoutParams(resizeParams);
        badgeList4.requestLayout();

        resizeParams = badgeList5.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[4]) * 100);
        badgeList5.setLayoutParams(resizeParams);
        badgeList5.requestLayout();

        resizeParams = badgeList6.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[5]) * 100);
        badgeList6.setLayoutParams(resizeParams);
        badgeList6.requestLayout();
    }

    /**
     * Rebuilds visibleClubBadges, sets header texts and visibility for the current mode, counts
     * items per section, then notifies adapters and resizes every list to fit its rows.
     */
    private void displayBadges() {

        int grid = 0;

        delegate.out2("Displaying all badges");
        delegate.out2("Badge categories: "+delegate.badgeCategories.size());

        // Four headers come from string resources in upper case; the retired and hall-of-fame
        // headers use fixed text.
        achText.setText(getResources().getText(R.string.milestones).toString().toUpperCase());
        tbText.setText(getResources().getText(R.string.tournaments).toString().toUpperCase());
        fbText.setText(getResources().getText(R.string.clubs).toString().toUpperCase());
        dbText.setText(getResources().getText(R.string.countries).toString().toUpperCase());
        retText.setText("BALLON D'OR");
        hallfameText.setText("Hall of Fame");

        // Club section source: a club badge is listed if it is not retired or the user owns it;
        // FanBadgeAdapter indexes this list by position.
        delegate.visibleClubBadges.clear();

        for(Badge b : delegate.clubBadges) {

            if (!b.retired || hasBadgeOfType(b.type, delegate.badges)) {

                delegate.visibleClubBadges.add(b);
            }
        }

        achText.setVisibility(View.VISIBLE);
        tbText.setVisibility(View.VISIBLE);
        fbText.setVisibility(View.VISIBLE);
        dbText.setVisibility(View.VISIBLE);
        retText.setVisibility(View.VISIBLE);
        hallfameText.setVisibility(View.VISIBLE);

        // In add mode the club, country and retired headers and the collection button are hidden.
        // Otherwise the button appears only when delegate.hasBadges is set.
        if (delegate.addBadgeMode) {
            retText.setVisibility(View.INVISIBLE);
            fbText.setVisibility(View.INVISIBLE);
            dbText.setVisibility(View.INVISIBLE);
            badgeButton.setVisibility(View.INVISIBLE);

        } else {
            if (delegate.hasBadges)badgeButton.setVisibility(View.VISIBLE);
        }

        gridSize[0] = 0;
        gridSize[1] = 0;
        gridSize[2] = 0;
        gridSize[3] = 0;
        gridSize[4] = 0;
        gridSize[5] = 0;

        // Each category adds one to its section, so b.grid must lie in 0–5 or the array index
        // throws. Because && binds tighter than ||, add mode skips every section-3 category and
        // section-4 categories that are not user-addable. Outside add mode only retired, unowned
        // section-3 categories are skipped, the same rule used for visibleClubBadges.
        for(Badge b : delegate.badgeCategories) {

            grid = b.grid;

            if (delegate.addBadgeMode) {
                if (grid == 3 || grid == 4 && !b.userAdd) continue;
            } else {
                if (grid == 3 && !hasBadgeOfType(b.type,delegate.badges) && b.retired) continue;
            }
            gridSize[grid]++;
        }

        // Sections 2 and 5 are drawn from badgeCountries and hallOfFameBadges, not from
        // badgeCategories, so their counts are replaced with those list sizes.
        gridSize[2] = delegate.badgeCountries.size();
        gridSize[5] = delegate.hallOfFameBadges.size();

        // The retired header is hidden when its section is empty, since the list has no rows under
        // it.
        if (gridSize[4] == 0) retText.setVisibility(View.INVISIBLE);

        // The country section is emptied in add mode, after the size assignment above, so the
        // count set there does not survive.
        if (delegate.addBadgeMode) gridSize[2] = 0;

        achAdapter.notifyDataSetChanged();
        tbAdapter.notifyDataSetChanged();
        dbAdapter.notifyDataSetChanged();
        retAdapter.notifyDataSetChanged();
        fbAdapter.notifyDataSetChanged();
        hfAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams resizeParams;

        resizeParams = badgeList1.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[0]) * 100);

        badgeList1.setLayoutParams(resizeParams);
        badgeList1.requestLayout();

        resizeParams = badgeList2.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[1]) * 100);
        badgeList2.setLayoutParams(resizeParams);
        badgeList2.requestLayout();

        resizeParams = badgeList3.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[2]) * 100);
        badgeList3.setLayoutParams(resizeParams);
        badgeList3.requestLayout();

        resizeParams = badgeList4.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[3]) * 100);
        badgeList4.setLayoutParams(resizeParams);
        badgeList4.requestLayout();

        resizeParams = badgeList5.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[4]) * 100);
        badgeList5.setLayoutParams(resizeParams);
        badgeList5.requestLayout();

        resizeParams = badgeList6.getLayoutParams();
        resizeParams.height = diptopix(calculateRows(gridSize[5]) * 100);
        badgeList6.setLayoutParams(resizeParams);
        badgeList6.requestLayout();
    }

    /**
     * Scales dp by the screen density and truncates to whole pixels. For example, 300 dp at
     * density 2.0 gives 600 px.
     */
    private int diptopix(float dp) {

        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    /**
     * Ceiling of amount / 3 using integer division plus one for any remainder: 7 gives 2 + 1 = 3,
     * 6 gives 2, and 0 gives 0. The adapters' getCount methods repeat the same formula.
     */
    private int calculateRows(int amount) {

        int rows = (int) Math.floor(amount/3);
        if (amount % 3 > 0) rows++;
        return rows;
    }

    /**
     * Section 0. Row p covers items 3p to 3p+2, taken from countryBadges when a country is
     * selected, otherwise from the start of badgeCategories.
     */
    private class AchievementsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public AchievementsAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            // Zero rows until loaded is set; otherwise ceil(gridSize[0] / 3).
            if (!loaded) return 0;
            int amount = gridSize[0];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            // A fresh row is inflated on every call and convertView is not reused, so each cell's
            // image, text, tag and listener are set anew each time.
            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Badge b;

            // The loop adds 3 per preceding row, giving position × 3; for example, row 2 starts at
            // item 6.
            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                // Once the item index reaches the section count, the remaining cells are made
                // INVISIBLE, which keeps their space, and the row is returned. For example, with 7
                // items, row 2 shows item 6 in cell 0 and hides cells 1 and 2.
                if (pos == gridSize[0]) {
                    for(int a=i;a<3;a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                if (selectedCID.length() > 0) {
                    b = delegate.countryBadges.get(pos);
                } else {
                    // Indexing badgeCategories from 0 expects this section's categories at the
                    // front of that list; TournamentBadgeAdapter relies on the same ordering when
                    // it offsets by gridSize[0].
                    b = delegate.badgeCategories.get(pos);
                }
                currentType = b.type;

                Boolean userHasBadge = false;

                // Ownership picks the image: the badge's own image when owned, a shared
                // placeholder otherwise. Glide loads it asynchronously into the cell using the
                // application context.
                userHasBadge = hasBadgeOfType(currentType, delegate.badges);

                String url = "https://logos.sampleapp.example/b"+b.type+".png";

                if (!userHasBadge) url = "https://logos.sampleapp.example/Badge_tom.png";

                Glide.with(getApplicationContext())
                        .load(url)
                        .into(iv.get(i));

                tv.get(i).setText(b.txt);

                // Types 80 and 81 replace the category text with a label carrying a count from
                // delegate.check92() or delegate.check42() over a fixed total.
                if (currentType == 80) {
                    String tvtext = "The 92\n("+delegate.check92()+" / 92)";
                    tv.get(i).setText(tvtext);
                }

                if (currentType == 81) {
                    String tvtext = "The 42\n("+delegate.check42()+" / 42)";
                    tv.get(i).setText(tvtext);
                }

                // Colours are reset for every cell. In add mode, categories the user may add get a
                // fixed highlight background with white text.
                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                tv.get(i).setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (delegate.addBadgeMode && b.userAdd) {
                    rl.get(i).setBackgroundColor(Color.parseColor("#007d5c"));
                    tv.get(i).setTextColor(Color.WHITE);
                }

                // The type is stored as a string tag and parsed back on tap, because currentType
                // is overwritten as other cells render.
                rl.get(i).setTag(""+currentType);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String tag = (String) v.getTag();
                        int type =Integer.parseInt(tag);

                        // Tap routing. Add mode goes to createBadges. Unowned types 80 and 81 open
                        // CountryGroundsActivity with a fixed cid. Owned single types (518, 21, or
                        // below 6) open UserBadgesActivity. Unowned single types do nothing. Every
                        // other type opens DerbyActivity. For example, owned type 3 shows the
                        // user's badges, unowned type 3 stops at the type < 6 check, and type 200
                        // opens DerbyActivity.
                        if (delegate.addBadgeMode) {

                            createBadges(type);
                            return;
                        }

                        Boolean hasBadge = false;

                        hasBadge = hasBadgeOfType(type,delegate.badges);

                        if (type == 80 && !hasBadge) {
                            Intent intent = new Intent(BadgeCollection2Activity.this, CountryGroundsActivity.class);
                            intent.putExtra("badgeLeagues", 1);
                            intent.putExtra("cid", 2001);
                            startActivity(intent);
                            return;
                        }

                        if (type == 81 && !hasBadge) {
                            Intent intent = new Intent(BadgeCollection2Activity.this, CountryGroundsActivity.class);
                            intent.putExtra("badgeLeagues", 1);
                            intent.putExtra("cid", 37008);
                            startActivity(intent);
                            return;
                        }

                        Boolean single = false;

                        if (type == 518 || type == 21 || type < 6) single = true;

                        if (hasBadge && ownBadges && single) {

                            Intent intent = new Intent(BadgeCollection2Activity.this, UserBadgesActivity.class);
                            intent.putExtra("uid", userID);
                            intent.putExtra("badgeType", type);
                            startActivity(intent);
                            return;
                        }

                        if (type < 6) return;

                        if (type == 21) return;

                        if (type == 518) return;

                        Intent intent = new Intent(BadgeCollection2Activity.this, DerbyActivity.class);
                        intent.putExtra("badgeType", type);
                        intent.putExtra("hasBadge", hasBadge);
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    }
                });
            }

            return v;
        }

    }

    /**
     * Section 3, the clubs, drawn from visibleClubBadges; displayBadges counts these with the same
     * visibility rule.
     */
    private class FanBadgeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FanBadgeAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            // Add mode hides this section completely; displayBadges also skips section-3
            // categories in that mode.
            if (delegate.addBadgeMode) return 0;

            if (!loaded) return 0;

            int amount = gridSize[3];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Badge b;

            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                if (pos == gridSize[3]) {
                    for(int a=i;a<3;a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                // If the count runs past visibleClubBadges, the lookup throws and that cell is
                // skipped, keeping the layout's defaults with no tag or listener.
                try {
                    b = delegate.visibleClubBadges.get(pos);
                } catch(Exception e) {
                    continue;
                }

                currentType = b.type;

                Boolean userHasBadge = false;

                userHasBadge = hasBadgeOfType(currentType, delegate.badges);

                String url;

                // Owned club badges build the image name from the type and its clubBadgeValues
                // entry. For example, type 1200 with stored value "3" gives a file named b1200_3.
                // Unowned badges get the shared placeholder.
                if (userHasBadge) {

                    String theTitle = "";

                    for (Badge b2 : delegate.badges) {
                        if (b2.type == b.type) {
                            theTitle = b2.txt;
                            break;
                        }
                    }

                    String badgeFile = clubBadgeValues.get(""+currentType);

                    url = "https://logos.sampleapp.example/b"+currentType+"_"+badgeFile+".png";
                    delegate.out2("CLUB BADGE URL: "+url);

                } else {

                    url = "https://logos.sampleapp.example/Badge_tom.png";
                }

                Glide.with(getApplicationContext())
                        .load(url)
                        .into(iv.get(i));

                String tvtext = b.txt;
                tv.get(i).setText(tvtext);

                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                rl.get(i).setTag(""+currentType);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    // Add mode goes to createBadges. Otherwise the category is fetched by type and
                    // must exist. Retired categories open ClubBadgeRankingActivity, with the
                    // category passed through delegate.selectedBadge. Current ones open
                    // ClubBadgeActivity with the type as an extra.
                    public void onClick(View v) {

                        String tag = (String) v.getTag();
                        int type =Integer.parseInt(tag);

                        if (delegate.addBadgeMode) {

                            createBadges(type);
                            return;
                        }

                        Badge b = delegate.getBadgeCategoryForType(type);

                        Intent intent;

                        if (b.retired) {
                            intent = new Intent(BadgeCollection2Activity.this, ClubBadgeRankingActivity.class);
                            delegate.selectedBadge = b;
                        } else {
                            intent = new Intent(BadgeCollection2Activity.this, ClubBadgeActivity.class);
                            intent.putExtra("badgeType", type);
                        }

                        startActivity(intent);
                    }
                });
            }

            return v;
        }

    }

    /**
     * Section 1, the tournaments. Its cells come from badgeCategories after the section-0 entries.
     */
    private class TournamentBadgeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public TournamentBadgeAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            // Zero rows until loaded; the country view sets gridSize[1] to zero, so this section
            // is empty there.
            if (!loaded) return 0;

            int amount = gridSize[1];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Badge b;

            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                if (pos == gridSize[1]) {
                    for(int a=i;a<3;a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                // Tournament badges follow the milestone badges in the category list
                b = delegate.badgeCategories.get(pos + gridSize[0]);

                currentType = b.type;

                Boolean userHasBadge = false;

                userHasBadge = hasBadgeOfType(currentType, delegate.badges);

                // Same ownership rule as section 0: the badge's own image when owned, the
                // placeholder otherwise.
                String url = "https://logos.sampleapp.example/b"+b.type+".png";

                if (!userHasBadge) url = "https://logos.sampleapp.example/Badge_tom.png";

                Glide.with(getApplicationContext())
                        .load(url)
                        .into(iv.get(i));

                tv.get(i).setText(b.txt);

                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                tv.get(i).setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // Add mode marks user-addable categories with the highlight colours; colours are
                // reset first so each cell starts from the defaults.
                if (delegate.addBadgeMode && b.userAdd) {
                    rl.get(i).setBackgroundColor(Color.parseColor("#007d5c"));
                    tv.get(i).setTextColor(Color.WHITE);
                }

                rl.get(i).setTag(""+currentType);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String tag = (String) v.getTag();
                        int type =Integer.parseInt(tag);

                        if (delegate.addBadgeMode) {

                            createBadges(type);
                            return;
                        }

                        // Routing matches section 0 but without the single-badge shortcut. Outside
                        // add mode, anything except unowned 80 or 81 opens DerbyActivity with
                        // type, ownership and user id.
                        Boolean hasBadge = false;

                        hasBadge = hasBadgeOfType(type,delegate.badges);

                        if (type == 80 && !hasBadge) {
                            Intent intent = new Intent(BadgeCollection2Activity.this, CountryGroundsActivity.class);
                            intent.putExtra("badgeLeagues", 1);
                            intent.putExtra("cid", 2001);
                            startActivity(intent);
                            return;
                        }

                        if (type == 81 && !hasBadge) {
                            Intent intent = new Intent(BadgeCollection2Activity.this, CountryGroundsActivity.class);
                            intent.putExtra("badgeLeagues", 1);
                            intent.putExtra("cid", 37008);
                            startActivity(intent);
                            return;
                        }

                        Intent intent = new Intent(BadgeCollection2Activity.this, DerbyActivity.class);
                        intent.putExtra("badgeType", type);
                        intent.putExtra("hasBadge", hasBadge);
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    }
                });
            }

            return v;
        }

    }

    /**
     * Section 2, the countries. Its cells are entries of badgeCountries with bundled drawable
     * images rather than downloaded ones, and a tap switches the screen into that country's view.
     */
    private class DerbyBadgeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DerbyBadgeAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            if (!loaded) return 0;

            int amount = gridSize[2];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Country c;

            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                if (pos == gridSize[2]) {
                    for (int a = i; a < 3; a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                c = delegate.badgeCountries.get(pos);

                int value = -1;
                // The drawable name is "c" followed by the country's dbID; for example, dbID "12"
                // looks up R.drawable.c12. An entry named "a" uses another drawable and the
                // derbies label and is always drawn in full colour.
                String resName = "c"+c.dbID;
                String name = c.name;
                Boolean hasBadge = userHasBadgeInCountry(c.dbID);

                if (c.name == "a") {
                    resName = "fakkelmann";
                    name = getResources().getText(R.string.derbies).toString();
                    hasBadge = true;
                }

                // Look up the drawable resource by name
                try {
                    // The resource id is found by reflection on the generated R.drawable class. A
                    // missing field throws, which is swallowed, leaving value at -1 so no image is
                    // set.
                    Class res = R.drawable.class;
                    Field field = res.getField(resName);
                    value = field.getInt(null);
                } catch (Exception e) {

                }

                if (value > -1) iv.get(i).setImageResource(value);

                // A saturation of 0 turns the image greyscale, marking countries where the user
                // owns no badge yet.
                if (!hasBadge) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iv.get(i).setColorFilter(filter);
                }

                tv.get(i).setText(name);

                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                // The country's dbID becomes the tag, and the tap handler reads it back as the new
                // selectedCID.
                rl.get(i).setTag(c.dbID);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // A "0" tag clears the selection and opens FixturesActivity with the
                        // derbysearch flag. Any other id switches to that country's badges, and
                        // back press returns to the full view.
                        String tag = (String) v.getTag();
                        selectedCID = tag;

                        if (selectedCID == "0") {
                            selectedCID = "";
                            Intent intent = new Intent(BadgeCollection2Activity.this, FixturesActivity.class);
                            intent.putExtra("derbysearch", 1);
                            startActivity(intent);

                        } else {

                            displayCountryBadges();
                        }
                    }
                });
            }

            return v;
        }

    }

    /**
     * Section 4. It reads retiredAddTBD in add mode and retiredTBD otherwise. The count from
     * displayBadges must not exceed the chosen list, or get throws.
     */
    private class BallonDorBadgeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public BallonDorBadgeAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            if (!loaded) return 0;

            int amount = gridSize[4];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Badge b;

            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                if (pos == gridSize[4]) {
                    for(int a=i;a<3;a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                if (delegate.addBadgeMode) {
                    b = delegate.retiredAddTBD.get(pos);
                } else {
                    b = delegate.retiredTBD.get(pos);
                }

                currentType = b.type;

                Boolean userHasBadge = false;

                userHasBadge = hasBadgeOfType(currentType, delegate.badges);

                // Starts from the placeholder and switches to the badge's own image only when
                // owned, which gives the same result as the other sections.
                String url = "https://logos.sampleapp.example/Badge_tom.png";

                if (userHasBadge) url = "https://logos.sampleapp.example/b"+b.type+".png";

                Glide.with(getApplicationContext())
                        .load(url)
                        .into(iv.get(i));

                // The label appends dateString with its first two characters moved to the end
                // after a dot; for example, "0719" shows as "(19.07)". A dateString shorter than
                // two characters makes substring throw.
                String tvtext = b.txt + " ("+b.dateString.substring(2)+"."+b.dateString.substring(0,2)+")";
                tv.get(i).setText(tvtext);

                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                tv.get(i).setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (delegate.addBadgeMode && b.userAdd) {
                    rl.get(i).setBackgroundColor(Color.parseColor("#007d5c"));
                    tv.get(i).setTextColor(Color.WHITE);
                }

                // The tag packs type and b.url separated by a comma; the handler splits on commas,
                // so only text before any further comma in the url reaches temp[1].
                String tag = currentType + "," + b.url;

                rl.get(i).setTag(tag);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String tag = (String) v.getTag();
                        String[] temp = tag.split(",");
                        int type = Integer.parseInt(temp[0]);
                        String url = temp[1];

                        // Add mode goes to createBadges. Unowned badges open WikipediaActivity
                        // with the stored url under "CR". Owned ones open UserBadgesActivity for
                        // this user and type.
                        if (delegate.addBadgeMode) {

                            createBadges(type);
                            return;
                        }

                        Boolean hasBadge = false;

                        hasBadge = hasBadgeOfType(type, delegate.badges);

                        if (!hasBadge) {

                            Intent intent = new Intent(BadgeCollection2Activity.this, WikipediaActivity.class);
                            intent.putExtra("CR", url);
                            startActivity(intent);
                            return;
                        }

                        Intent intent = new Intent(BadgeCollection2Activity.this, UserBadgesActivity.class);
                        intent.putExtra("uid", userID);
                        intent.putExtra("badgeType", type);
                        startActivity(intent);
                    }
                });
            }

            return v;
        }


    }

    /**
     * Section 5, hall of fame. It comes from hallOfFameBadges, labels each cell with the badge's
     * ground name and packs type and ground id into the tag.
     */
    private class HallOfFameBadgeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public HallOfFameBadgeAdapter() {

            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {

            if (!loaded) return 0;

            int amount = gridSize[5];
            int rows = (int) Math.floor(amount/3);
            if (amount % 3 > 0) rows++;
            return rows;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public String getItem(int i) {

            return "";
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            v = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> rl = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> iv = new ArrayList<ImageView>();
            ArrayList<TextView> tv = new ArrayList<TextView>();

            rl.add((RelativeLayout) v.findViewById(R.id.b1));
            rl.add((RelativeLayout) v.findViewById(R.id.b2));
            rl.add((RelativeLayout) v.findViewById(R.id.b3));

            iv.add((ImageView) v.findViewById(R.id.b1image));
            iv.add((ImageView) v.findViewById(R.id.b2image));
            iv.add((ImageView) v.findViewById(R.id.b3image));

            tv.add((TextView) v.findViewById(R.id.b1txt));
            tv.add((TextView) v.findViewById(R.id.b2txt));
            tv.add((TextView) v.findViewById(R.id.b3txt));

            Badge b;

            int itemPos = 0;

            if (position > 0) {

                for (int i=0;i<position;i++) {
                    itemPos = itemPos+3;
                }
            }

            for(int i=0;i<3;i++) {

                int pos = i+itemPos;

                if (pos == gridSize[5]) {
                    for(int a=i;a<3;a++) {
                        rl.get(a).setVisibility(View.INVISIBLE);
                    }
                    return v;
                }

                b = delegate.hallOfFameBadges.get(pos);

                currentType = b.type;

                Boolean userHasBadge = false;

                userHasBadge = hasBadgeOfType(currentType, delegate.badges);

                String url = "https://logos.sampleapp.example/b"+b.type+".png";

                if (!userHasBadge) {
                    url = "https://logos.sampleapp.example/Badge_tom.png";
                }

                Glide.with(getApplicationContext())
                        .load(url)
                        .into(iv.get(i));

                String tvtext = b.ground.name;
                tv.get(i).setText(tvtext);

                rl.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));
                tv.get(i).setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (delegate.addBadgeMode && b.userAdd) {
                    rl.get(i).setBackgroundColor(Color.parseColor("#007d5c"));
                    tv.get(i).setTextColor(Color.WHITE);
                }

                String tag = currentType + "," + b.ground.dbID;

                rl.get(i).setTag(tag);

                rl.get(i).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String tag = (String) v.getTag();
                        String[] temp = tag.split(",");
                        int type = Integer.parseInt(temp[0]);
                        String gid = temp[1];

                        if (delegate.addBadgeMode) {

                            createBadges(type);
                            return;
                        }

                        Boolean hasBadge = false;

                        hasBadge = hasBadgeOfType(type, delegate.badges);

                        // Unowned badges look up the ground by id in delegate.grounds. When found,
                        // it is placed in delegate.selectedGround and GroundLogoActivity opens
                        // with the OG flag; an unknown id makes the tap do nothing.
                        if (!hasBadge) {

                            Ground g = delegate.grounds.get(gid);

                            if (g != null) {
                                delegate.selectedGround = g;
                                Intent intent = new Intent(BadgeCollection2Activity.this, GroundLogoActivity.class);
                                intent.putExtra("OG", 1);
                                startActivity(intent);
                            }
                            return;
                        }

                        Intent intent = new Intent(BadgeCollection2Activity.this, UserBadgesActivity.class);
                        intent.putExtra("uid", userID);
                        intent.putExtra("badgeType", type);
                        startActivity(intent);
                    }
                });
            }

            return v;
        }


    }

    /**
     * Shows a light-themed message dialog and closes it after 2000 ms through a Handler created on
     * the calling UI thread.
     */
    private void showMsg(String msgtxt) {

        final Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msgtxt)
                .setIcon(R.drawable.mygroundsround64);
        dialog = builder.create();
        dialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Same timed close as showMsg, but with a dark theme and the text used as the dialog title.
     */
    private void showMsgError(String msgtxt) {

        final Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msgtxt)
                .setIcon(R.drawable.alert);
        dialog = builder.create();
        dialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Orders badges by grid, then gridorder, then type, each by subtraction. For example, grid 1
     * order 2 sorts before grid 1 order 5, and ties on both fall back to the type number.
     */
    protected class CompareBadgeTypes implements Comparator<Badge>
    {
        public int compare(Badge b1, Badge b2)
        {
            int result = b1.grid - b2.grid;
            if (result == 0) {
                result = b1.gridorder - b2.gridorder;
                if (result == 0) result = b1.type - b2.type;
            }
            return result;
        }
    }

    /**
     * Orders badges by dateString as plain text, ignoring case.
     */
    protected class CompareBadgeDates implements Comparator<Badge>
    {
        public int compare(Badge b1, Badge b2)
        {
            int result = b1.dateString.compareToIgnoreCase(b2.dateString);

            return result;
        }
    }

    /**
     * Orders countries by name, ignoring case.
     */
    protected class CompareBadgeCountries implements Comparator<Country>
    {
        public int compare(Country c1, Country c2)
        {
            int result = c1.name.compareToIgnoreCase(c2.name);

            return result;
        }
    }

    /**
     * The answer comes from delegate.badgeList, the list of owned type numbers. The int is boxed
     * to Integer, so contains matches by value.
     */
    protected Boolean hasBadgeOfType(int type, ArrayList<Badge> badgeList) {


        if (delegate.badgeList.contains(type)) return true;

        return false;
    }

    /**
     * Outside add mode the button opens the explanation screen. In add mode it leaves that mode:
     * the button goes back to "+", the collection button returns if delegate.hasBadges is set, and
     * the current view is redrawn.
     */
    private void buttonClicked() {

        if (!delegate.addBadgeMode) {

            startActivity(new Intent(BadgeCollection2Activity.this, ExplainBadgesActivity.class));
            return;
        }

        if (delegate.hasBadges) badgeButton.setVisibility(View.VISIBLE);

        barButton.setText("+");
        delegate.addBadgeMode = false;

        // With forceBadgeReload set, loaded is cleared before redrawing, so every adapter reports
        // zero rows until the next onResume sets loaded again; the flag is reset afterwards.
        if (delegate.forceBadgeReload) {
            loaded = false;
            if (selectedCID.length() > 0) {
                displayCountryBadges();
            } else {
                displayBadges();
            }
            delegate.forceBadgeReload = false;
        } else {
            if (selectedCID.length() > 0) {
                displayCountryBadges();
            } else {
                displayBadges();
            }
        }
    }

    /**
     * Opens the national-team picker with the BS flag. selectCountryMode tells onResume to retry
     * createBadges(6) when this screen resumes.
     */
    private void selectCountry() {

        Intent intent = new Intent(BadgeCollection2Activity.this, NationalTeamPickerActivity.class);
        intent.putExtra("BS",1);
        delegate.selectCountryMode = true;
        startActivity(intent);

    }

    /**
     * Taps are ignored while a request is in flight. Type 6 needs a chosen country and otherwise
     * opens the picker first. Other types proceed only if their category is user-addable. For
     * example, type 6 with no country goes picker, onResume, createBadges(6), then confirmDialog.
     */
    private void createBadges(int type) {

        if (fetchInProgress) return;

        selectedBadge = delegate.getBadgeCategoryForType(type);

        if (type == 6) {

            if (delegate.badgeSelectedCountry == null) {
                selectCountry();
                return;
            }

        } else if(!selectedBadge.userAdd) {

            return;
        }

        confirmDialog();
    }

    private void confirmDialog() {

        String msg;

        // The message starts with a newline; for type 6 the title gets the chosen country's name
        // appended.
        msg = "\n"+(String) getResources().getText(R.string.createnewbadges);

        String title = selectedBadge.txt;

        if (selectedBadge.type == 6) title = title+ " "+delegate.badgeSelectedCountry.name;

        AlertDialog.Builder builder = new AlertDialog.Builder(BadgeCollection2Activity.this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle(title)
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {

                    // Yes starts the request. No clears badgeSelectedCountry, so the next type-6
                    // attempt opens the picker again.
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        requestBadges();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        delegate.badgeSelectedCountry = null;
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // The message view is looked up after show(), once the dialog's content exists, then
        // centred with a fixed text size.
        TextView messageView = (TextView)alert.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(1, 1, 1, 1);
        messageView.setTextSize(16);
    }

    /**
     * fetchInProgress is set before the task starts so further taps are refused. cid stays empty
     * unless a country was chosen, and the four parameters are read by position in doInBackground.
     */
    private void requestBadges() {

        pb.setVisibility(ProgressBar.VISIBLE);
        fetchInProgress = true;

        extrapb = new ProgressBar(BadgeCollection2Activity.this, null, android.R.attr.progressBarStyleLarge);

        String cid = "";
        if (delegate.badgeSelectedCountry != null) cid = delegate.badgeSelectedCountry.dbID;

        new RequestBadgesTask().execute(new String[] {delegate.gUserDBID,delegate.gUserSID,""+selectedBadge.type,cid});
    }

    private class RequestBadgesTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String...params) {

            try {

                URL url = new URL("https://prf.sampleapp.example/requestbadges");

                // LinkedHashMap keeps insertion order, so the body reads
                // gUserDBID=…&gSID=…&btype=…&cid=…, with each key and value URL-encoded as UTF-8.
                // For example, type 6 with no country ends in "btype=6&cid=".
                Map<String,Object> datamap = new LinkedHashMap<>();
                datamap.put("gUserDBID", params[0]);
                datamap.put("gSID", params[1]);
                datamap.put("btype", params[2]);
                datamap.put("cid", params[3]);

                StringBuilder postData = new StringBuilder();

                for (Map.Entry<String,Object> param : datamap.entrySet()) {

                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                // Content-Length uses the byte count of the UTF-8 encoding, which can exceed the
                // character count for non-ASCII values.
                byte[] postDataS = postData.toString().getBytes("UTF-8");

                final HttpURLConnection connection =
                        (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length",
                        String.valueOf(postDataS.length));
                // Waits up to 60 seconds to connect.
                connection.setConnectTimeout(60000);

                connection.setDoOutput(true);
                connection.getOutputStream().write(postDataS);

                Reader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                // Reads one character at a time until read returns -1; the BufferedReader
                // underneath keeps this from becoming one stream read per character.
                for (int i; (i = in.read()) >= 0;) sb.append((char) i);

                String responseString = sb.toString();

                return responseString;

            } catch (Exception e) {
                // On any failure the flag is cleared here and "error" is returned, which
                // processBadgeRequest turns into the server-error dialog.
                fetchInProgress = false;
                return "error";
            }
        }

        protected void onPostExecute(String responseString) {

            // Returns without touching views if the screen has closed while the request ran.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            extrapb.setVisibility(View.GONE);

            processBadgeRequest(responseString);
        }
    }

    /**
     * Clears the spinner and the in-flight flag. "error" anywhere in the body shows the error
     * message; otherwise the body is read as the number of badges created.
     */
    private void processBadgeRequest(String responseString) {

        pb.setVisibility(ProgressBar.GONE);
        fetchInProgress = false;

        delegate.out2(responseString);

        if (responseString.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // Integer.parseInt needs a bare integer, so a body with surrounding whitespace or other
        // text throws NumberFormatException here.
        int newBadgeAmount = Integer.parseInt(responseString);

        // A positive count adds the type to delegate.badgeList once, which makes hasBadgeOfType
        // report it as owned, and empties delegate.badges. A count of zero still reaches the
        // result dialog.
        if (newBadgeAmount >0) {

            if (!delegate.badgeList.contains(selectedBadge.type))delegate.badgeList.add(selectedBadge.type);

            delegate.badges.clear();
        }

        showResultDialog(newBadgeAmount);
    }

    private void showResultDialog(int newBadgeAmount) {

        String msg;

        // The message is the created count followed by the localized text; for example, 3 gives "3
        // " plus the newbadgescreated string.
        msg = "\n"+newBadgeAmount+ " "+(String) getResources().getText(R.string.newbadgescreated);

        String title = selectedBadge.txt;

        AlertDialog.Builder builder = new AlertDialog.Builder(BadgeCollection2Activity.this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle(title)
                .setIcon(R.drawable.mygroundsround64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView)alert.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(1, 1, 1, 1);
        messageView.setTextSize(16);
    }

    /**
     * Walks the owned type numbers, maps each to its category and returns true on the first whose
     * countryid matches, ignoring case. Types with no category are skipped, and an empty list
     * gives false.
     */
    private Boolean userHasBadgeInCountry(String cid) {

        for (int type : delegate.badgeList) {

            Badge b = delegate.getBadgeCategoryForType(type);

            if (b !=null && b.countryid.equalsIgnoreCase(cid)) return true;
        }

        return false;
    }

    /**
     * Joins owned types from 1000 to 2999 into a comma list; for example, [5, 1200, 1350, 3100]
     * gives "1200,1350". With no such type, no request is sent.
     */
    protected void getClubBadgeValues(ArrayList<Integer> types) {

        String stypes = "";

        for (int type : types) {

            if (type > 999 && type < 3000) {

                if (stypes.length() == 0) {
                    stypes = ""+type;
                } else {
                    stypes = stypes+","+type;
                }
            }
        }

        if (stypes.length() == 0) return;

        new GetBadgeValuesTask().execute(new String[] {delegate.gUserDBID,stypes});
    }

    private class GetBadgeValuesTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String...params) {

            try {

                URL url = new URL("https://appen.sampleapp.example/userclubbadgevalues");

                Map<String,Object> datamap = new LinkedHashMap<>();
                // Posts the user id and the type list as a form body built in insertion order.
                datamap.put("uid", params[0]);
                datamap.put("types", params[1]);

                StringBuilder postData = new StringBuilder();

                for (Map.Entry<String,Object> param : datamap.entrySet()) {

                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                byte[] postDataS = postData.toString().getBytes("UTF-8");

                final HttpURLConnection connection =
                        (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length",
                        String.valueOf(postDataS.length));
                connection.setConnectTimeout(60000);

                connection.setDoOutput(true);
                connection.getOutputStream().write(postDataS);

                Reader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int i; (i = in.read()) >= 0;) sb.append((char) i);

                String responseString = sb.toString();

                return responseString;

            } catch (Exception e) {

                // Failures return "error"; processBadgeValues finds no key:value pair in it, so
                // the map is unchanged but the view is still redrawn.
                return "error";
            }
        }

        protected void onPostExecute(String responseString) {

            processBadgeValues(responseString);
        }
    }

    /**
     * Parses comma-separated type:value pairs into clubBadgeValues, then redraws the current view
     * so club cells pick up their image names. For example, "1200:3,1350:5" stores "1200" → "3"
     * and "1350" → "5". An empty body returns without redrawing.
     */
    private void processBadgeValues(String responseString) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (responseString.length() == 0) return;

        String[] temp = responseString.split(",");

        for(String entry : temp) {
            // Entries that do not split into exactly two parts, such as "1200" or "a:b:c", are
            // ignored; an existing key is overwritten by a new value.
            String[] pair = entry.split((":"));
            if (pair.length == 2) clubBadgeValues.put(pair[0],pair[1]);
        }

        if (selectedCID.length() >0) {
            displayCountryBadges();
        } else {
            displayBadges();
        }
    }
}
