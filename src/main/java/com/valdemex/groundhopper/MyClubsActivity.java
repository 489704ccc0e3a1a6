/*
 * Shows the user's saved clubs and lets them search for more clubs on a server. onResume copies
 * the application's club list into sortedClubs, and touching the search field switches the screen
 * into search mode. An editor action runs beforeSearch, then searchClubs, then SearchClubsTask,
 * which posts the query off the UI thread. processClubs then parses the reply, adds matching
 * national teams and fills sortedSearchResults. The adapter, the item-click handler and the cancel
 * button all read the shared showSearchResults flag, so they agree on which list is on screen.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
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
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps all screen state in fields that the inner adapter, the listeners and the background task
 * read and write directly on the UI thread.
 */
public class MyClubsActivity extends AppCompatActivity {

    /**
     * Application object holding the shared session state: saved clubs, national teams, user and
     * session ids, and the club handed on to the next screen.
     */
    private GroundhopperApplication delegate;
    private ListView teamList;
    private EditText etClubSearch;
    private TextView headerText;
    private MyAdapter mAdapter;
    /**
     * Display copy of delegate.myClubs, indexed by list position. onResume rebuilds it in the
     * application's order, while addClub rebuilds it sorted by name.
     */
    private ArrayList<Club> sortedClubs;
    /**
     * Name-sorted copy of searchResults; getView and the click handler index into it by position.
     */
    private ArrayList<Club> sortedSearchResults;
    private ProgressBar pb;
    /**
     * Unsorted search results. It is cleared when the search field is touched and again when a new
     * search starts.
     */
    private ArrayList<Club> searchResults;
    /**
     * Chooses which list the adapter counts and draws and which list a row click reads from.
     */
    private Boolean showSearchResults = false;
    private String searchString = "";
    private Button cancelButton;
    private Button fixtureButton;

    /**
     * Set when a search starts and reset only by touching the search field, so further editor
     * actions are ignored until the user touches the field again.
     */
    private Boolean searchUnderway = false;

    private long delay = 1000L;
    /**
     * Time of the last non-empty edit, written by the text watcher.
     */
    private long lastEdit = 0L;
    /**
     * Created during field initialisation on the UI thread, so posted runnables run on the main
     * looper.
     */
    private Handler shandler = new Handler();

    private Runnable input_finish_checker = new Runnable() {
        public void run() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myclubs);

        delegate = (GroundhopperApplication) getApplicationContext();
        // Without initiated application state, the app restarts from its launch intent with
        // CLEAR_TOP. finish() does not return, so onCreate returns right after it and the setup
        // below does not run; onResume checks initiated again.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // These lists must exist before onResume and the adapter use them.
        sortedClubs = new ArrayList();
        sortedSearchResults = new ArrayList();
        headerText = findViewById(R.id.headerText);
        headerText.setText(getResources().getText(R.string.myclubs));

        pb = findViewById(R.id.pbar);

        fixtureButton = findViewById(R.id.barbutton);
        fixtureButton.setText(getResources().getText(R.string.fixtures));
        fixtureButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        // Fixtures need subscription status "subscribed" or "grace", compared ignoring case. The
        // date window runs from now to 180 days ahead, so opening on day 10 of a year gives a
        // to-date around day 190. FixturesActivity receives favsearch=1, and any other status
        // shows the premium dialog instead.
        fixtureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.searchList = "";
                String status = delegate.subscriptionStatus;
                if(status.equalsIgnoreCase("subscribed") || status.equalsIgnoreCase("grace")) {
                    Calendar fixcal = Calendar.getInstance();
                    fixcal.setTime(new Date());
                    delegate.fromFixDate = fixcal.getTime();
                    fixcal.add(Calendar.DAY_OF_YEAR, 180);
                    delegate.toFixDate = fixcal.getTime();
                    Intent intent = new Intent(MyClubsActivity.this, FixturesActivity.class);
                    intent.putExtra("favsearch", 1);
                    startActivity(intent);
                } else {
                    showPremiumDialog();
                }
            }
        });


        searchResults = new ArrayList<Club>();

        teamList = findViewById(R.id.teamlist);

        mAdapter = new MyAdapter();
        teamList.setAdapter(mAdapter);
        // Picks the club from the same list getView drew for that position and hands it to
        // ClubActivity through delegate.selectedClub. In search mode it also hides the keyboard
        // first.
        teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Club item;
                if (showSearchResults) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(MyClubsActivity.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    item = sortedSearchResults.get(position);
                    delegate.selectedClub = item;
                } else {
                    item = sortedClubs.get(position);
                    delegate.selectedClub = item;
                }
                Intent intent = new Intent(MyClubsActivity.this, ClubActivity.class);
                startActivity(intent);
            }
        });


        etClubSearch = findViewById(R.id.etclubsearch);
        // Touching the field switches the screen into search mode; see CheckInput.
        etClubSearch.setOnTouchListener(new CheckInput());

        // Any editor action, such as the keyboard's search or done key, starts a search. Returning
        // true consumes the action.
        etClubSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                beforeSearch();
                return true;
            }
        });

        cancelButton = findViewById(R.id.cancelsearchbutton);
        cancelButton.setOnClickListener(cancelSearch);


        etClubSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change cancels the pending checker, so it only runs once typing has paused.
                shandler.removeCallbacks(input_finish_checker);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //avoid triggering event when text is empty
                if (s.length() > 0) {
                    // Reposts the checker to run delay ms (1000) after this edit. Empty text
                    // schedules nothing, so clearing the field never triggers it.
                    lastEdit = System.currentTimeMillis();
                    shandler.postDelayed(input_finish_checker, delay);
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides a progress bar that may still be showing from a search left unfinished when the
        // screen was left.
        pb.setVisibility(View.INVISIBLE);
        if (delegate != null && delegate.initiated) {

            // Tests the night-mode bits of uiMode and passes whether the UI is not in night mode.
            boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);

            fixtureButton.setEnabled(true);

            // With no saved clubs the fixtures button is disabled.
            if (delegate.myClubs.size() == 0) {
                fixtureButton.setEnabled(false);
            } else {
                fixtureButton.setEnabled(true);
            }

            // Rebuilt on each resume so clubs added elsewhere appear. No sort is applied here.
            sortedClubs.clear();
            for (Club club : delegate.myClubs) {
                sortedClubs.add(club);
            }

            mAdapter.notifyDataSetChanged();

        } else { // delegate is not filled
            // Without application state the user is sent to UserDrawerActivity and this screen
            // closes.
            Intent intent = new Intent(MyClubsActivity.this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Don't save state
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Don't restore state
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Any configuration change locks the screen to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void beforeSearch() {
        if (searchUnderway) {
            return;
        }

        // Empty text ends here without touching any state.
        searchString = etClubSearch.getText().toString();
        if (searchString.length() == 0) {
            return;
        }

        // Clears old results and blocks repeated searches before hiding the keyboard and starting
        // the request.
        searchResults.clear();
        searchUnderway = true;
        etClubSearch.clearFocus();
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(MyClubsActivity.this);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(MyClubsActivity.this.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        searchClubs();
    }

    /**
     * Converts dp to pixels for the current density and truncates the result. For example, 45 dp
     * at density 2.0 gives 90 px.
     */
    private int diptopix(float dp) {
        Resources r = getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    private void addClub(Club club) {
        // Duplicates are detected with contains, which uses equals on Club, and leave everything
        // unchanged.
        if (delegate.myClubs.contains(club)) {
        } else {
            delegate.myClubs.add(club);
            String myclubsstr = "";
            String clubdbid;

            // Joins every saved club's dbID with commas, for example "12,57,301", without a
            // trailing comma.
            for (Club myclub : delegate.myClubs) {
                clubdbid = myclub.dbID;
                if (myclubsstr.length() == 0) {
                    myclubsstr = clubdbid;
                } else {
                    myclubsstr = myclubsstr + "," + clubdbid;
                }
            }

            SharedPreferences preferences = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("myclubs", myclubsstr);
            // commit writes synchronously, so the preference is stored before the list refreshes.
            editor.commit();

            sortedClubs.clear();
            for (Club myclub : delegate.myClubs) {
                sortedClubs.add(myclub);
            }
            // Re-sorted by name, so the new club appears in alphabetical position.
            Collections.sort(sortedClubs, new CompareClubNames());

            mAdapter.notifyDataSetChanged();
        }

    }

    public void showPremiumDialog() {

        // Message is made of two string resources, each followed by a blank line, with a leading
        // newline.
        String msg = "\n" + (String) getResources().getText(R.string.promsg1);
        msg = msg + "\n\n";
        msg = msg + (String)     getResources().getText(R.string.promsg3);
        msg = msg + "\n\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle("Futbology Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK opens the subscription screen, while Cancel just closes the dialog.
                        gotoPremium();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only after show(), so it is restyled here to be centred with
        // 16sp text.
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1, 1, 1, 1);
        tv.setTextSize(16);
    }

    private void gotoPremium() {
        Intent intent = new Intent(MyClubsActivity.this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Parameters are passed in the order doInBackground reads them: user id, session id, then
     * query.
     */
    private void searchClubs() {
        pb.setVisibility(View.VISIBLE);
        String gUserDBID = delegate.gUserDBID;
        String gSID = delegate.gUserSID;
        SearchClubsTask searchClubsTask = new SearchClubsTask();
        searchClubsTask.execute(new String[]{gUserDBID, gSID, searchString});
    }

    private void processClubs(String clubs) {
        // The task result can arrive after the activity has closed, so it is dropped then to avoid
        // touching dead views.
        if (isFinishing() || isDestroyed())
            return;

        pb.setVisibility(View.INVISIBLE);

        String error;
        // Only this exact reply counts as an auth failure. It shows the error and returns with
        // search mode unchanged and the results left as beforeSearch cleared them.
        if (clubs.equalsIgnoreCase("Server authentication error!")) {
            error = clubs;
            showMsgError(error);
            return;
        } else if (clubs.length() > 0) {
            // Hands the raw reply to out2 before parsing.
            delegate.out2(clubs);
            // Records are separated by '@'. Each one goes to addClubIfNotExists, and records that
            // return null are skipped.
            String A[] = clubs.split("@");
            for (String line : A) {
                Club memclub = delegate.addClubIfNotExists(line);
                if (memclub != null) {
                    searchResults.add(memclub);
                }
            }
        } else {
            searchResults.clear();
        }
        // Now go through the national teams
        String gn = searchString.toLowerCase();
        Club nTeam;
        Iterator it = delegate.nationalTeams.keySet().iterator();
        while (it.hasNext()) {
            String nk = (String) it.next();
            nTeam = delegate.nationalTeams.get(nk);
            String teamname = nTeam.name.toLowerCase();
            if (teamname.indexOf(gn) > -1) {
                if (!searchResults.contains(nTeam)) {
                    searchResults.add(nTeam);
                }
            }
        }

        // Rebuilds the sorted view of searchResults that getView reads by position.
        sortedSearchResults.clear();
        for (Club sres : searchResults) {
            sortedSearchResults.add(sres);
        }
        Collections.sort(sortedSearchResults, new CompareClubNames());

        // Entering search mode here also covers replies that arrive after cancel was pressed.
        showSearchResults = true;
        mAdapter.notifyDataSetChanged();
    }


    /*****************************/
    /** Show message popup*/
    /*****************************/
    private void showMsg(String msg) {
        // Informational popup that dismisses itself after 2000 ms.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    private void showMsgError(String msg) {
        // Error variant: the message is shown as the title on a dark theme and dismissed after
        // 2000 ms.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    /**
     * Cancel search button
     **/
    View.OnClickListener cancelSearch = new View.OnClickListener() {
        public void onClick(View v) {
            showSearchResults = false;
            etClubSearch.setText("");
            cancelButton.setVisibility(View.INVISIBLE);
            fixtureButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, diptopix(45));
            etClubSearch.setLayoutParams(rparam);
            InputMethodManager imm = (InputMethodManager) getSystemService(MyClubsActivity.this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            mAdapter.notifyDataSetChanged();
        }
    };

    /*****************************************************/
    /*
    /* Custom Adapter
    /*
    /******************************************************/
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(MyClubsActivity.this.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Search mode counts searchResults. Otherwise it counts delegate.myClubs, or 0 when the
         * application state is not initiated.
         */
        public int getCount() {
            int count = 0;
            if (showSearchResults) {
                count = searchResults.size();
            } else {
                if (delegate != null && delegate.initiated) {
                    count = delegate.myClubs.size();
                }
            }
            return count;
        }

        public String getItem(int position) {
            String nm = "";
            if (showSearchResults) {
                nm = searchResults.get(position).name;
            } else {
                nm = sortedClubs.get(position).name;
            }
            return nm;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call, so convertView is never reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (showSearchResults) {
                convertView = mInflater.inflate(R.layout.usertableiconcell, parent, false);

                ImageView teamLogo = convertView.findViewById(R.id.cellicon);
                TextView text = convertView.findViewById(R.id.tctext);

                Club club = sortedSearchResults.get(position);

                Country country;
                if (club.nationalTeam) {
                    // National teams take their country from their nk key, and other clubs from
                    // pCountry.
                    country = delegate.getNKCountry(club.nk);
                } else {
                    country = club.pCountry;
                }

                if (country == null) {
                    // A club without a country is logged by name, and its row keeps the layout's
                    // default icon.
                    delegate.out2(club.name);
                } else {
                    // The flag is looked up by reflection as the drawable field "c" followed by
                    // the country dbID, for example dbID "44" gives field c44. A missing field is
                    // caught, res stays -1 and no image is set.
                    String countryIDLogo = "c" + country.dbID;

                    int res = -1;
                    try {
                        Field f = R.drawable.class.getField(countryIDLogo);
                        res = f.getInt(null);
                    } catch (Exception e) {
                    }
                    if (res > -1) {
                        teamLogo.setImageResource(res);
                    }
                }
                text.setText(club.name);
                text.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                convertView.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));

            } else {
                int res = -1;

                convertView = mInflater.inflate(R.layout.logocell1, parent, false);

                ImageView teamLogo = convertView.findViewById(R.id.cellicon);
                TextView text = convertView.findViewById(R.id.tctext);

                // Saved-club rows index sortedClubs, the same list the click handler reads.
                Club club = sortedClubs.get(position);
                text.setText(club.name);
                text.setTextColor(Color.parseColor("#000000"));
                if (club.nationalTeam) {
                    Country country = delegate.getNKCountry(club.nk);
                    String countryIDLogo = "c" + country.dbID;

                    try {
                        Field f = R.drawable.class.getField(countryIDLogo);
                        res = f.getInt(null);
                    } catch (Exception e) {
                    }
                    if (res > -1) {
                        teamLogo.setImageResource(res);
                    }

                } else {

                    // Club logos load asynchronously by dbID through Glide, with a default logo
                    // shown until loading finishes or if it fails.
                    String clubDBID = club.dbID;
                    String urls = "https://logos.example/" + clubDBID + ".png";

                    Glide
                            .with(getApplicationContext())
                            .load(urls)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(teamLogo);
                }

                text.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // Rows alternate colours, with odd positions using row1color.
                if (position % 2 != 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
                // From the 11th row (position 10) onward, grey text on a transparent background
                // overrides the alternating colours.
                if (position > 9) {
                    text.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }
    }

    //implement touch on edittext
    protected class CheckInput implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Narrows the field to make room for the cancel button. For example, screenWidth 1080
            // px at density 3 gives 1080 - 270 = 810 px.
            int spacewidth = delegate.screenWidth - diptopix(90);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(spacewidth, diptopix(45));
            etClubSearch.setLayoutParams(lparam);
            cancelButton.setVisibility(View.VISIBLE);
            fixtureButton.setVisibility(View.INVISIBLE);

            // Enters search mode with an empty list and resets searchUnderway so a new search can
            // start.
            showSearchResults = true;
            searchResults.clear();
            searchUnderway = false;
            mAdapter.notifyDataSetChanged();
            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            return false;
        }
    }

    /**
     * Searchclubs backgroundtask
     */
    private class SearchClubsTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {

                URL url = new URL("https://api.example/clubsearch");

                // LinkedHashMap keeps insertion order, so the body is built as
                // gUserDBID=…&gSID=…&gn=…, with each key and value URL-encoded in UTF-8 and spaces
                // in the query becoming '+'.
                Map<String, String> aData = new LinkedHashMap<String, String>();
                aData.put("gUserDBID", params[0]);
                aData.put("gSID", params[1]);
                aData.put("gn", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : aData.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the UTF-8 body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();

                // Reads the whole reply one character at a time until end of stream.
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                String response = sb.toString();

                return response;
            } catch (Exception e) {
                // Any failure while connecting, writing or reading returns the literal string
                // "error", which processClubs then parses like any reply.
                return "error";
            }
        }

        /**
         * Runs on the UI thread, so processClubs can update views.
         */
        protected void onPostExecute(String result) {
            processClubs(result);
        }
    }

    /*****************************
     * Compares clubs by name, ignoring case <br/>
     * <br/>
     * List clubs for sorting <br/>
     ******************************
     */
    protected class CompareClubNames implements Comparator<Club> {

        @Override
        public int compare(Club lhs, Club rhs) {
            // Orders clubs by name ignoring case, so "ajax" and "Ajax" compare as equal.
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }
}
