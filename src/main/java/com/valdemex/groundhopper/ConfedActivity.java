/*
 * Shows a grounds home list and lets the user search grounds by name in the same ListView. In
 * browse mode the rows are My Grounds, Largest Grounds, and then the favourite grounds held on the
 * application object. Touching the search field switches to search mode. An editor action then
 * runs beforeSearch, searchGrounds and SearchGroundsTask, a form POST whose reply comes back
 * through processGrounds into searchResults. The flags showSearchResults, groundNotFound and
 * searchUnderway are shared by the adapter, the click listener and the search steps, so each
 * change is followed by notifyDataSetChanged. Fixtures and adding a ground are open only to
 * subscribed or grace users; everyone else gets the premium dialog.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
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

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfedActivity extends AppCompatActivity {

    /**
     * Application object that carries the shared state: favGrounds, groundCount, selectedGround,
     * subscriptionStatus and the user ids sent with a search.
     */
    private GroundhopperApplication delegate;
    private ProgressBar pb;
    private TextView headerText;
    private ListView confedList;
    private MyAdapter mAdapter;
    /**
     * Grounds parsed from the last search reply; list positions in search mode index straight into
     * it.
     */
    private ArrayList <Ground> searchResults;
    // GROUND SEARCH
    private EditText etGroundSearch;
    /**
     * Chooses which row set the adapter and click listener use: true after a touch on the search
     * field or a finished search, false after Cancel.
     */
    private Boolean showSearchResults = false;
    private String searchString = "";
    /**
     * When true in search mode, the list shows exactly one add-ground row, whatever searchResults
     * holds.
     */
    private Boolean groundNotFound = false;
    /**
     * Blocks a second request while one is pending; only CheckInput clears it, so the field must
     * be touched again before beforeSearch sends another search.
     */
    private Boolean searchUnderway = false;
    private Button fixtureButton;
    private Button cancelButton;
    /**
     * Used with lastEdit by the text watcher to schedule input_finish_checker one second after the
     * last keystroke.
     */
    private long delay = 1000; // 1 seconds after user stops typing
    private long lastEdit = 0;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper.
     */
    private Handler shandler = new Handler();

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confed2);
        delegate = ((GroundhopperApplication)getApplicationContext());
        // Restart the app from its launcher activity if the application state is not ready
        if (delegate == null || !delegate.initiated) {
            // The launch intent with CLEAR_TOP restarts from the entry screen; finish and return
            // skip the view setup below, which reads delegate fields.
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }
        pb = (ProgressBar) findViewById(R.id.pbar);
        headerText = (TextView) findViewById(R.id.headerText);
        searchResults = new ArrayList <Ground>();
         // MAIN LIST VIEW
        confedList = (ListView) findViewById(R.id.confedlist);
        // The adapter reads the activity's fields directly, so any flag change needs
        // notifyDataSetChanged before the list reflects it.
        mAdapter = new MyAdapter();
        confedList.setAdapter(mAdapter);
        confedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView <?> adapterView, View view, int i, long l) {
                // In search mode position i is an index into searchResults, or it is the single
                // add-ground row when groundNotFound is set.
                if (showSearchResults) {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (groundNotFound) {
                        gotoAddGround();
                    } else {
                        // The target screen reads the chosen ground from delegate.selectedGround,
                        // so it is set before the intent starts.
                        delegate.selectedGround = searchResults.get(i);
                        Intent myIntent = new Intent(ConfedActivity.this, GroundLogoActivity.class);
                        myIntent.putExtra("OG", 1);
                        startActivity(myIntent);
                    }
                } else {
                    // Browse layout: position 0 is My Grounds, 1 is Largest Grounds, 2 and up are
                    // favourites. For example, a tap at 3 becomes i = 2 after the decrement and
                    // opens favGrounds.get(1).
                    if (i == 0) {      // My Grounds
                        // With no grounds the row does nothing; getView also shows it with a grey
                        // icon.
                        if (delegate.groundCount == 0) {
                            return;
                        }
                        Intent myIntent = new Intent(ConfedActivity.this, MyGroundsActivity.class);
                        startActivity(myIntent);
                        return;
                    }
                    i--;
                    if (i == 0) {   // Largest Grounds
                        Intent tournIntent = new Intent(ConfedActivity.this, LeaguesTournActivity.class);
                        // REORDER_TO_FRONT and CLEAR_TOP reuse an existing instance of that screen
                        // instead of stacking a new one, and NO_ANIMATION skips the transition.
                        tournIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        tournIntent.putExtra("g", 1);
                        startActivity(tournIntent);
                        return;
                    }
                    delegate.selectedGround = delegate.favGrounds.get(i - 1);
                    Intent myIntent = new Intent(ConfedActivity.this, GroundLogoActivity.class);
                    myIntent.putExtra("OG", 1);
                    startActivity(myIntent);
                }
            }
        });
        //
        // Fixtures button
        //
        fixtureButton = (Button)findViewById(R.id.barbutton);
        fixtureButton.setText(getResources().getText(R.string.fixtures));
        fixtureButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
        fixtureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.searchList = "";
                String subscription_status = delegate.subscriptionStatus;
                // The status comparison ignores case, so "Subscribed" and "GRACE" also pass.
                if (subscription_status.equalsIgnoreCase("subscribed") || subscription_status.equalsIgnoreCase("grace")) {
                    // Stores a window from now to 180 days later on delegate for FixturesActivity
                    // to read; a tap on 1 March gives a range ending late August.
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    delegate.fromFixDate = c.getTime();
                    c.add(Calendar.DAY_OF_YEAR,180);
                    delegate.toFixDate = c.getTime();
                    Intent myIntent = new Intent(ConfedActivity.this, FixturesActivity.class);
                    myIntent.putExtra("favgroundsearch",1);
                    startActivity(myIntent);
                } else {
                    showPremiumDialog();
                }
            }
        });
        //
        // EDIT TEXT FIELD
        //
        etGroundSearch = (EditText) findViewById(R.id.etgroundsearch);
        etGroundSearch.setMaxLines(1);
        etGroundSearch.setInputType(InputType.TYPE_CLASS_TEXT);
        // CheckInput returns false, so the EditText still gets the touch and takes focus.
        etGroundSearch.setOnTouchListener(new CheckInput());
        //
        // CANCEL BUTTON
        //
        cancelButton = (Button) findViewById(R.id.cancelsearchbutton);
        cancelButton.setOnClickListener(cancelSearch);
        //
        // COMMIT EDIT FIELD ACTIONS -> Go Button
        //
        etGroundSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                beforeSearch();
                return true;
            }
        });
        //
        // Prevent search when search string if changing
        //
        etGroundSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shandler.removeCallbacks(input_finish_checker);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int a) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    lastEdit = System.currentTimeMillis();
                    shandler.postDelayed(input_finish_checker, delay);
                }
            }
        });

    }

    private Runnable input_finish_checker = new Runnable() {
        public void run() {
        }
    };

    /**
     * Guards against a pending request and empty text, then resets results and sets searchUnderway
     * before the network call starts.
     */
    private void beforeSearch() {
        if (searchUnderway) {
            return;
        }
        searchString = etGroundSearch.getText().toString();
        if (searchString.length() == 0) {
            return;
        }
        searchResults.clear();
        groundNotFound = false;
        searchUnderway = true;
        etGroundSearch.clearFocus();
        View focusThief = null;
        if (getCurrentFocus() == null) {
            focusThief = new View(this);
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, which closes the keyboard when it is open.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        searchGrounds();
    }

    /**
     * Runs on every touch event of the field (down, move, up), so each touch clears the results
     * and shows an empty search list. It also narrows the field to make room for Cancel and swaps
     * the two buttons.
     */
    protected class CheckInput implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event) {
            // With screenWidth 1080 at density 3, 90dp is 270px, giving an 810px-wide, 135px-tall
            // field; the 5 in setMargins is raw pixels.
            int searchEditTextWidth = delegate.screenWidth - diptopix(90);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(searchEditTextWidth, diptopix(45));
            params.setMargins(5, 0, 0, 0);
            etGroundSearch.setLayoutParams(params);
            cancelButton.setVisibility(View.VISIBLE);
            fixtureButton.setVisibility(View.INVISIBLE);
            showSearchResults = true;
            searchResults.clear();
            searchUnderway = false;
            groundNotFound = false;
            mAdapter.notifyDataSetChanged();
            return false;
        }
    }

    /**
     * Returns to browse mode. setText("") fires the text watcher: onTextChanged drops any pending
     * checker and afterTextChanged posts nothing for empty text.
     */
    View.OnClickListener cancelSearch = new View.OnClickListener() {
        public void onClick(View v) {
            showSearchResults = false;
            etGroundSearch.setText("");
            cancelButton.setVisibility(View.INVISIBLE);
            fixtureButton.setVisibility(View.VISIBLE);
            // Restores the full-width field that CheckInput narrowed.
            LinearLayout.LayoutParams paramsO = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,diptopix(45));
            etGroundSearch.setLayoutParams(paramsO);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The conversion truncates toward zero; 45dp at density 1.5 is 67.5, returned as 67.
     */
    private int diptopix(float dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
        return px;
    }

    /**
     * Goes through gotoAddGround, so the same subscription check applies.
     */
    View.OnClickListener addGround = new View.OnClickListener() {
        public void onClick(View v) {
            gotoAddGround();
        }
    };

    /**
     * Uses the same subscribed-or-grace rule as the Fixtures button and shows the premium dialog
     * otherwise.
     */
    private void gotoAddGround()
    {
        String subscription_status = delegate.subscriptionStatus;
        if (!(subscription_status.equalsIgnoreCase("subscribed") || subscription_status.equalsIgnoreCase("grace"))) {
            showPremiumDialog();
            return;
        }
        Intent myIntent = new Intent(this,AddGroundActivity.class);
        startActivity(myIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests portrait again on every configuration change delivered to this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hidden on every resume, including while a search request is still running.
        pb.setVisibility(View.INVISIBLE);
        // Unlike onCreate, an uninitialised state here opens UserDrawerActivity directly.
        if (delegate == null || !delegate.initiated) {
            Intent myIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(myIntent);
            finish();
            return;
        }
        //
        // Update if changes were made
        //
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark system-bar icons are requested only when the UI is not in night mode.
        boolean night = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !night, this);
        // Texts are reloaded from resources on each resume, so a locale change picks up new
        // strings.
        headerText.setText((String)getResources().getText(R.string.grounds));
        etGroundSearch.setHint((String)getResources().getText(R.string.search));
        cancelButton.setText((String)getResources().getText(R.string.cancel));
        overridePendingTransition(0, 0);
        delegate.returnedFromLogin = false;
        // Redraws rows, since favGrounds and groundCount may have changed on other screens.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        View confedbgView = (View) findViewById(R.id.confedbg);
        if(confedbgView.getBackground() != null) {
            // Detaches the background drawable's callback so it no longer points at this view.
            confedbgView.getBackground().setCallback(null);
        }
    }

    /**
     * Left empty without calling super, so the framework saves no view state for this activity,
     * such as typed search text.
     */
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
    }

    /**
     * Empty like onSaveInstanceState, so nothing is restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
    }

    /**
     * Row count and row content depend on showSearchResults and groundNotFound; getView inflates a
     * new row on every call instead of reusing convertView.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter()
        {
            super();
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            // Search mode gives searchResults.size(), or 1 for the not-found row. Browse mode
            // gives favourites plus two fixed rows: 3 favourites mean 5 rows, and an uninitialised
            // delegate means 0.
            if (showSearchResults) {
                int cnt = searchResults.size();
                if (groundNotFound) {
                    cnt = 1;
                }
                return cnt;
            } else {
                if (delegate == null || !delegate.initiated) {
                    return 0;
                } else {
                    return delegate.favGrounds.size() + 2;
                }
            }
        }

        public String getItem(int position)
        {
            if (showSearchResults) {
                if (groundNotFound) {
                    return "foo";
                } else {
                    return searchResults.get(position).name;
                }
            } else {
                return "";
            }
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (showSearchResults) {
                view = mInflater.inflate(R.layout.usertableiconcell, parent, false);
                // i holds a drawable resource id, and -1 means no icon was found.
                int i = 1;
                if (searchResults.size() > 0) {
                    Ground mgr = (Ground) searchResults.get(position);
                    Country country = mgr.pCountry;
                    ImageView cellicon = (ImageView) view.findViewById(R.id.cellicon);
                    // The flag icon is found by reflection on an R.drawable field named "c" plus
                    // the country dbID, so dbID 44 looks for c44. A missing field throws, the
                    // exception is swallowed, and the icon is left unset.
                    String cls = "c" + country.dbID;
                    i = -1;
                    try {
                        int res = R.drawable.class.getField(cls).getInt(null);
                        if (res > -1) {
                            i = res;
                        }
                    } catch (Exception e) {
                    }
                    if (i > -1) {
                        cellicon.setImageResource(i);
                    }
                    TextView label = (TextView) view.findViewById(R.id.tctext);
                    label.setText(mgr.name);
                    label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                } else {
                    ImageView cellicon = (ImageView) view.findViewById(R.id.cellicon);
                    i = -1;
                    try {
                        int res = R.drawable.class.getField("plusicon").getInt(null);
                        if (res > -1) {
                            i = res;
                        }
                    } catch (Exception e) {
                    }
                    if (i > -1) {
                        cellicon.setImageResource(i);
                    }
                    TextView label = (TextView) view.findViewById(R.id.tctext);
                    label.setText((String) getResources().getText(R.string.noresaddground));
                    label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    label.setTextSize(14.0f);
                }
                view.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));
                return view;
            }
            if (position == 0) {
                view = mInflater.inflate(R.layout.usertableiconcell, parent, false);
                ImageView cellicon = (ImageView) view.findViewById(R.id.cellicon);
                String icon_name = "icon_grounds_blue";
                // The grey icon marks the row as inactive, matching the click listener that
                // ignores it when groundCount is 0.
                if (delegate.groundCount == 0) {
                    icon_name = "icon_grounds_grey";
                }
                int i = -1;
                try {
                    int res = R.drawable.class.getField(icon_name).getInt(null);
                    if (res > -1) {
                        i = res;
                    }
                } catch (Exception e) {
                }
                if (i > -1) {
                    cellicon.setImageResource(i);
                }
                // My Grounds
                TextView label = (TextView) view.findViewById(R.id.tctext);
                // The count is appended in parentheses; a groundCount of 12 adds " (12)" to the
                // label.
                label.setText(getResources().getText(R.string.mygrounds) + " (" + delegate.groundCount + ")");
                label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                view.setBackgroundColor(0);
                return view;
            } else {
                // The shift makes the Largest Grounds row position 0 here; favourites follow from
                // 1.
                position--;
                if (position == 0)  {
                    view = mInflater.inflate(R.layout.usertableiconcell, parent, false);
                    ImageView cellicon = (ImageView) view.findViewById(R.id.cellicon);
                    int i = -1;
                    try {
                        int res = R.drawable.class.getField("new_icon_grounds").getInt(null);
                        if (res > -1) {
                            i = res;
                        }
                    } catch (Exception e) {
                    }
                    if (i > -1) {
                        cellicon.setImageResource(i);
                    }
                    TextView label = (TextView) view.findViewById(R.id.tctext);
                    label.setText((String) getResources().getText(R.string.largestgrounds));
                    label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    view.setBackgroundColor(0);
                    return view;
                }
            }
            view = mInflater.inflate(R.layout.pickercell, parent, false);
            TextView label = (TextView) view.findViewById(R.id.textlabel);  // Favorite Grounds
            Ground tc = null;
            // position is now one past the favourite index: list position 2 becomes 1 here and
            // shows favGrounds.get(0).
            tc = delegate.favGrounds.get(position - 1);

            label.setText(tc.name);
            label.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            view.setBackgroundColor(0);
            // Favourite index 0 gets row2color, index 1 row1color, and so on, alternating.
            if ((position-1) % 2 != 0) {
                view.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            // Favourites at indexes 0–9 get black text on the stripe; index 10 and beyond get gray
            // text, and their background is reset to 0, replacing the stripe.
            int prem_cnt =  10;
            if ((position-1) > (prem_cnt - 1)) {
                label.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                view.setBackgroundColor(0);
            } else {
                label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            }
            return view;
        }
    }

    /**
     * Takes the user db id, session id and search text in that order and returns the raw reply
     * body, or the literal "error" if any step throws.
     */
    private class SearchGroundsTask extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... params) {
            try {
                String url_addr = "https://app-backend.example/groundsearch";
                URL url = new URL(url_addr);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("gUserDBID", params[0]);
                data.put("gSID", params[1]);
                data.put("gn", params[2]);
                StringBuilder postData = new StringBuilder();
                // LinkedHashMap keeps insertion order, so the body is gUserDBID=…&gSID=…&gn=…;
                // URLEncoder turns spaces into '+', so "Old Trafford" is sent as gn=Old+Trafford.
                for (Map.Entry<String, Object> param : data.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                //
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length counts UTF-8 bytes, not characters, so names with accents are counted
                // correctly.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect step has a timeout; reading the reply uses the connection's
                // default.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads one char at a time until read() returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char)c);
                }
                String response = sb.toString();
                return response;
            } catch(Exception e){
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processGrounds(result);
        }
    }

    private void searchGrounds() {
        pb.setVisibility(View.VISIBLE);
        // The argument order must match the params indexes read in doInBackground.
        new SearchGroundsTask().execute(delegate.gUserDBID, delegate.gUserSID, searchString);
    }

    private void processGrounds(String result)
    {
        // The task can finish after the user has left; touching views then is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        // This exact server text, compared without regard to case, shows an error dialog and
        // leaves the list and mode unchanged.
        if (result.equalsIgnoreCase("Server authentication error!")) {
            showMsgError(result);
            return;
        }
        // A non-empty reply is split on '@' into ground records, so "A@B" gives two. Each record
        // goes to addGroundIfNotExists, and only non-null results are listed; an empty reply shows
        // the add-ground row instead.
        if (result.length() > 0) {
            delegate.out2(result);
            String[] grounds = result.split("@");
            for (String as : grounds) {
                Ground g = delegate.addGroundIfNotExists(as);
                if (g != null) {
                    searchResults.add(g);
                }
            }
        } else {
            groundNotFound = true;
            searchResults.clear();
        }

        // Search mode is set again here, so the results appear even if Cancel was pressed while
        // the request was running.
        showSearchResults = true;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a light, untitled message dialog and dismisses it after 2000 ms through a main-thread
     * Handler.
     */
    private void showMsg(String msg)
    {
        AlertDialog.Builder msgbox = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        msgbox.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog alertToShow = msgbox.create();
        alertToShow.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                alertToShow.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * The message is used as the dialog title on a dark theme and is dismissed after two seconds,
     * like in showMsg.
     */
    private void showMsgError(String msg)
    {
        AlertDialog.Builder msgbox = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        msgbox.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog alertToShow = msgbox.create();
        alertToShow.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                alertToShow.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    private void gotoPremium()
    {
        Intent myIntent = new Intent(this,SubscriptionActivity.class);
        startActivity(myIntent);
    }

    /**
     * Builds the message from two string resources separated by blank lines. OK opens
     * SubscriptionActivity and Cancel only closes the dialog.
     */
    private void showPremiumDialog() {
        String msg = "\n" + (String) getResources().getText(R.string.promsg1);
        msg += "\n\n";
        msg += (String) getResources().getText(R.string.promsg3);
        msg += "\n\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle("Futbology Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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
        // The message view exists only after show(), so it is looked up here to centre it and set
        // its size to 16sp.
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(1,1,1,1);
        tv.setTextSize(16.0f);
    }


}
