/*
 * Lets the user pick the home or away team of delegate.selectedMatch, either by opening the
 * screens for clubs they added or by searching clubs by name. The boolean showSearchResults
 * switches the single adapter between a one-row menu (cells) and the searchResults list, and the
 * click handler reads the same flag to decide what a tap means. A search follows a fixed order:
 * touching the field (CheckInput) enters search mode and re-arms searchUnderway, the keyboard
 * action posts the query on a background AsyncTask, and processClubs fills searchResults on the UI
 * thread. Tapping a result stores the club by teamBeingSelected, sets teamSelected and closes.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TeamPickerActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;

    /**
     * Rows for menu mode; createCells rebuilds it with exactly one entry.
     */
    private ArrayList<ListCell> cells;

    private TextView headerText;
    private ProgressBar pb;

    private MyAdapter mAdapter;

    private ListView teamList;

    private EditText etClubSearch;
    private Button cancelButton;

    /**
     * Filled by processClubs and read by position in both the adapter and the click handler, so
     * both must see the same order.
     */
    private ArrayList<Club> searchResults;
    /**
     * A case-insensitive, name-ordered copy of searchResults, rebuilt after every search.
     */
    private ArrayList<Club> sortedSearchResults;

    /**
     * Set when a search starts and cleared only by CheckInput, so a second keyboard action is
     * ignored until the field is touched again.
     */
    private Boolean searchUnderway = false;
    /**
     * When true, the adapter and the click handler work on searchResults instead of cells.
     */
    private Boolean showSearchResults = false;
    private String searchString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.teampicker);
        delegate = (GroundhopperApplication)getApplicationContext();
        // Without initialised app state, the launcher activity is restarted and this one finishes;
        // onCreate returns right after finish(), so the rest of it does not run.
        if ((delegate == null)||(!delegate.initiated)) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        cells = new ArrayList<ListCell>();
        headerText = (TextView) findViewById(R.id.headerText);
        pb = findViewById(R.id.pbar);
        searchResults = new ArrayList<>();
        sortedSearchResults = new ArrayList<>();
        createCells();
        teamList = (ListView) findViewById(R.id.teamlist);
        mAdapter = new MyAdapter();
        teamList.setAdapter(mAdapter);
        // Positions are indexes into whichever list the adapter is showing at the time of the tap.
        teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showSearchResults) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Taken from searchResults, the same list getView draws from, so the chosen
                    // club matches the row shown.
                    Club foundClub = searchResults.get(position);
                    // A teamBeingSelected of 0 fills the home side; any other value fills the away
                    // side.
                    if (delegate.teamBeingSelected == 0) { delegate.selectedMatch.homeTeam = foundClub; }
                    else delegate.selectedMatch.awayTeam = foundClub;
                    delegate.teamSelected = true;
                    finish();
                    return;
                }
                if (position == 0) { // added clubs
                    delegate.teamSelected = false;
                    // The added-clubs list opens only when it is still unloaded or has entries;
                    // once it has loaded empty, the club-name screen opens instead.
                    if (delegate.addedClubsLoaded && delegate.addedClubs.size() == 0) {
                        Intent intent = new Intent(TeamPickerActivity.this, ClubNameActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(TeamPickerActivity.this, AddedClubActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        etClubSearch = (EditText) findViewById(R.id.etclubsearch);
        etClubSearch.setOnTouchListener(new CheckInput());
        etClubSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the key event unconsumed, so the keyboard handles it as
                // usual.
                if (searchUnderway) { return false; }
                searchString = etClubSearch.getText().toString();
                if (searchString.length() == 0) { return false; }
                // Results are cleared before the request so the reply is not appended to an
                // earlier search.
                searchResults.clear();
                searchUnderway = true;
                etClubSearch.clearFocus();
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                searchClubs();
                return true;
            }
        });
        cancelButton = (Button) findViewById(R.id.cancelsearchbutton);
        cancelButton.setOnClickListener(cancelSearch);
    }

    @Override
    protected void onSaveInstanceState(Bundle b) { }

    @Override
    protected void onRestoreInstanceState(Bundle b) { }

    @Override
    public void onResume() {
        super.onResume();
        if ((delegate == null)||(!delegate.initiated)) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = (nightModeFlags  == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !isNightMode, this);
        headerText.setText(getResources().getText(R.string.clubs));
        // The position-0 tap resets teamSelected before it launches the other screens, so a true
        // value here means a team was chosen after that launch. The cells are still rebuilt below,
        // because finish() does not stop this method.
        if (delegate.teamSelected) { finish(); }
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter()  { mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); }

        /**
         * With an empty result list in search mode, the list shows no rows at all.
         */
        public int getCount() {
            if (showSearchResults) { return searchResults.size(); }
            return cells.size();
        }

        /**
         * Rows carry no item object; callers use the position to index the backing list.
         */
        public String getItem(int position)  { return ""; }

        public long getItemId(int position)   { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (showSearchResults) {
                // A fresh row is inflated on every call, without reusing convertView, because the
                // two modes use different row layouts.
                convertView = mInflater.inflate(R.layout.usertableiconcell, parent, false);
                Club club = searchResults.get(position);
                Country country = club.pCountry;
                ImageView countryView = convertView.findViewById(R.id.cellicon);
                // National teams get a flag drawable looked up through their NK country, while
                // other clubs get a logo loaded from a URL built from the club's dbID, with a
                // default logo shown until it arrives.
                if (club.nationalTeam) {
                    country = delegate.getNKCountry(club.nk);
                    // flag drawables are named "c" + country id
                    String rname = "c" + country.dbID;
                    int resID = -1;
                    // The drawable is found by reflection on the R.drawable field name; if no such
                    // field exists the exception is swallowed and resID stays -1, so the image is
                    // left as it was.
                    try { Class res = R.drawable.class; Field field = res.getField(rname); resID = field.getInt(null); }
                    catch (Exception e) { }
                    if (resID > -1) { countryView.setImageResource(resID); }
                }
                else {
                    String url = "https://logos.example/" + club.dbID + ".png";
                    Glide.with(getApplicationContext()).load(url).placeholder(R.drawable.defaultclublogo).into(countryView);
                }
                // When a country is known, its flag is set on the same image view and replaces any
                // logo or flag set above.
                if (country != null) {
                    String rname = "c" + country.dbID;
                    int resID = -1;
                    try { Class res = R.drawable.class; Field field = res.getField(rname); resID = field.getInt(null); }
                    catch (Exception e) { }
                    if (resID > -1) { countryView.setImageResource(resID); }
                }
                TextView textView = (TextView) convertView.findViewById(R.id.tctext);
                textView.setText(club.name);
                textView.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                convertView.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));
                return convertView;
            }
            ListCell cell = cells.get(position);
            convertView = mInflater.inflate(R.layout.pickercell, parent, false);
            TextView textView = (TextView)convertView.findViewById(R.id.textlabel);
            textView.setText(cell.mainText);
            textView.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            textView.setTextSize(18);
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            // Menu rows alternate colours, so position 0 gets row2color and position 1 gets
            // row1color.
            if (position%2 != 0) { convertView.setBackgroundColor(getResources().getColor(R.color.row1color)); }
            else convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
            return convertView;
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 45 dp at density 2.625
     * gives 118.125, which becomes 118.
     */
    private int diptopix(float dipvalue) {
        Resources r = this.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipvalue, r.getDisplayMetrics());
    }

    private void createCells() {
        cells.clear();
        ListCell cell = new ListCell();
        cell.mainText = (String) getResources().getText(R.string.clubsihaveadded);
        cells.add(cell);
    }

    /**
     * The progress bar stays visible until processClubs hides it.
     */
    private void searchClubs() {
        pb.setVisibility(View.VISIBLE);
        // Parameters are passed in order as user id, session id and search text; doInBackground
        // reads them by those indexes.
        new SearchClubsTask().execute(delegate.gUserDBID, delegate.gUserSID, searchString);
    }

    /**
     * Leaves search mode, empties the field, hides the cancel button and brings the search field
     * back to full width at 45 dp.
     */
    View.OnClickListener cancelSearch = new View.OnClickListener() {
        public void onClick(View v) {
            showSearchResults = false;
            etClubSearch.setText("");
            cancelButton.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, diptopix(45));
            etClubSearch.setLayoutParams(params);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            mAdapter.notifyDataSetChanged();
        }
    };

    private class SearchClubsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... toDo) {
            // Any failure in the request is caught, and "error" is returned in place of a server
            // reply.
            String response = "error";
            try {
                URL url = new URL("https://clubs-api.example/clubsearch");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", toDo[0]);
                params.put("gSID", toDo[1]);
                params.put("gn", toDo[2]);
                StringBuilder postData = new StringBuilder();
                // Builds a form body such as gUserDBID=7&gSID=abc&gn=St+Pauli, with each key and
                // value URL-encoded as UTF-8, so a space becomes "+".
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is taken from the encoded bytes, not from the string's characters, so
                // that multibyte characters are counted correctly.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // The reply is read one UTF-16 char at a time until read() returns -1 at end of
                // stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char) c);
                response = sb.toString();
            }
            catch (Exception e) { }
            return response;
        }

        /**
         * Runs on the UI thread, so processClubs can touch views directly.
         */
        @Override
        protected void onPostExecute(String response) { processClubs(response); }
    }

    private void processClubs(String response) {
        // The reply can arrive after the screen has closed; in that case it is dropped so that no
        // views or dialogs are used on a dead activity.
        if ((isFinishing())||(isDestroyed())) { return; }
        pb.setVisibility(View.INVISIBLE);
        if (response.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(response);
            return;
        }
        // A non-empty reply holds packed club records separated by "@". Each record goes to
        // addClubIfNotExists, and only the clubs it returns are listed.
        if (response.length() > 0) {
            delegate.out2(response);
            String [] clubs = response.split("@");
            for (String pdPacked : clubs) {
                Club club = delegate.addClubIfNotExists(pdPacked);
                if (club != null) { searchResults.add(club); }
            }
        } else { searchResults.clear(); }
        // Name matches among national teams are added locally without a server call, and
        // contains() keeps a club out if the server already returned it. For example, "ar" matches
        // "Argentina" whatever the case.
        for (String ntDBID : delegate.nationalTeams.keySet()) {
            Club club = delegate.nationalTeams.get(ntDBID);
            if (((club.name.toLowerCase()).indexOf(searchString.toLowerCase()) > -1)&&(!searchResults.contains(club))) { searchResults.add(club); }
        }
        sortedSearchResults.clear();
        for (Club club : searchResults) { sortedSearchResults.add(club); }
        Collections.sort(sortedSearchResults, new CompareClubNames());
        // The result list is shown even when it is empty, so a failed search displays no rows
        // instead of returning to the menu.
        showSearchResults = true;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Both dialog helpers show a dialog and dismiss it automatically after 2000 ms through a
     * Handler bound to the main thread.
     */
    private void showMsg(String arg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(arg).setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Handler handler = new Handler();
        final Runnable r = new Runnable() { public void run() { dialog.dismiss(); } };
        handler.postDelayed(r, 2000);
    }

    /**
     * Puts the message in the title instead of the body and uses the dark theme with an alert
     * icon.
     */
    private void showMsgError(String arg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(arg).setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Handler handler = new Handler();
        final Runnable r = new Runnable() { public void run() { dialog.dismiss(); } };
        handler.postDelayed(r, 2000);
    }

    /**
     * Runs on every touch of the search field, so each tap clears the current results and re-arms
     * searchUnderway.
     */
    protected class CheckInput implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Narrows the field to make room for the cancel button, e.g. 1080 px screen width
            // minus 90 dp at density 3 (270 px) gives 810 px.
            int xSize = delegate.screenWidth - diptopix(90);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(xSize, diptopix(45));
            etClubSearch.setLayoutParams(params);
            cancelButton.setVisibility(View.VISIBLE);
            showSearchResults = true;
            searchResults.clear();
            searchUnderway = false;
            mAdapter.notifyDataSetChanged();
            // Returning false lets the EditText still handle the touch, so it gains focus and the
            // caret moves as usual.
            return false;
        }
    }

    protected class CompareClubNames implements Comparator<Club> {

        @Override
        public int compare(Club c1, Club c2) {
            // Case is ignored, so "ajax" sorts before "Arsenal" because 'j' comes before 'r'.
            return c1.name.compareToIgnoreCase(c2.name);
        }
    }
}
