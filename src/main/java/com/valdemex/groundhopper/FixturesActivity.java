/*
 * Shows upcoming football fixtures for one search mode as a list with a date header before each
 * new day. onResume turns intent extras into mode flags, then compares the current search criteria
 * on the application object with the criteria saved after the last parse, and either rebuilds rows
 * from stored matches or clears them and starts a background request. Both background tasks pass
 * their response text to processFixtures on the UI thread. processFixtures parses it into Match
 * objects, stores them on the application object and saves the criteria it used; createCells then
 * flattens the stored matches into ListCell rows for MyAdapter. The mode flags and the cells list
 * are shared by all of these steps, so the flags must be set before a response is processed.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONObject;

public class FixturesActivity extends AppCompatActivity {
    private ListView fixtureList;
    private MyAdapter mAdapter;
    private TextView headerText;
    /**
     * Application object holding the state this screen shares: search criteria, the criteria saved
     * after the last parse, stored fixture lists, clubs, grounds and badges. It is also where the
     * click handler publishes the selected match.
     */
    private GroundhopperApplication delegate;
    /**
     * Rows shown by MyAdapter, where a list position is an index here; createCells refills it and
     * the click listener reads it by position.
     */
    private ArrayList<ListCell> cells;

    private ProgressBar pb;

    /**
     * Panel shown when there is nothing to list (my-fixtures count of zero, or an empty JSON
     * response) and hidden once the subscription check passes.
     */
    private LinearLayout llMsg;
    /**
     * Mode flags. onResume resets them and sets them from intent extras on every resume, and
     * processFixtures and the adapter read them. More than one can be true; each if-chain below
     * then decides its own precedence.
     */
    private Boolean clubSearch = false;
    private Boolean compSearch = false;
    private Boolean favSearch = false;
    private Boolean favGroundSearch = false;
    private Boolean leagueSearch = false;
    private Boolean cupSearch = false;
    private Boolean myfixSearch = false;
    private Boolean friendFixSearch = false;
    private Boolean derbySearch = false;
    /**
     * True when the request asked for ticket data, which adds a ticket field at index 7 of every
     * response row and moves the badge fields up by one.
     */
    private Boolean ticketRequest = false;


    /**
     * Neither override calls super, so no framework view state is saved or restored through the
     * Bundle; the list and header are rebuilt from the application object in onResume.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing to do here. (Overrides superclass implementation, which would do other things.)
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing to do here. (Overrides superclass implementation, which would do other things.)
    }

    /**
     * Posts the search as a form off the main thread. The params order must match the execute call
     * in onResume: 0 user id, 1 session id, 2 search list, 3 from date, 4 to date, 5 search id, 6
     * name of the id field, 7 endpoint, 8 ticket flag.
     */
    private class LoadFixturesTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                StringBuilder postData = new StringBuilder();
                String urlString = params[7];
                URL url = new URL(urlString);
                String theDBID = params[0];   // gUserDBID
                String theSID =  params[1];      // gSID
                String theList = params[2];     // search list
                String theFrom = params[3];     // from date.
                String theTo =   params[4];     // to date.
                String theLeagueID = params[5];     // ID for the search parameter
                String theParam = params[6];        // parameter name
                String needTicket = params[8];

                // LinkedHashMap keeps the body fields in insertion order. The id field's name
                // comes from params[6] and is one of leagueID, clubID, comp, cupID or friendID, as
                // chosen in onResume.
                Map<String,Object> pdata = new LinkedHashMap<>();
                pdata.put( "gUserDBID", theDBID );
                pdata.put( "gSID", theSID );
                pdata.put( "searchList", theList );
                pdata.put( "fromDate", theFrom );
                pdata.put( "toDate", theTo );
                pdata.put( theParam, theLeagueID );
                pdata.put( "ticket", needTicket );

                pdata.put( "gf", "json" );
                // Builds key=value pairs joined by '&', with keys and values each URL-encoded as
                // UTF-8. For example, a comp id "A@B" is sent as comp=A%40B.
                for (Map.Entry<String,Object> param : pdata.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length is set from the encoded byte count, so it matches what is written
                // to the output stream.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // 60000 ms is a 60 second connect timeout. No read timeout is set in this method.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads the whole body one char at a time until read() returns -1, so the full
                // response is held in memory before it is parsed.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();
                return response;
            } catch(Exception e) {
                // Every failure (bad URL, network or HTTP stream error) collapses into this
                // literal, which processFixtures checks for.
                return "error";
            }
        }

        /**
         * Runs on the UI thread, so processFixtures can update views directly.
         */
        protected void onPostExecute(String response) {
            processFixtures(response);
        }

    }

    /**
     * Downloads the derby fixture data file with a plain GET. The "\\A" delimiter makes Scanner
     * return the whole stream as one token. An empty stream throws NoSuchElementException and
     * yields "zero"; any other failure yields "error".
     */
    private class GetDerbies extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String resp;
            try {
                delegate.out2("Loading derby fixtures");
                URL url = new URL("https://data.matchday.example/adfixext.data");
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
                resp = s.next();

                // Caches the raw text so that a later derby search reparses it in onResume instead
                // of downloading it again.
                delegate.derbyFixRaw = resp;
            } catch (NoSuchElementException r) {
                // "zero" contains no "error", so it reaches the JSON parser. The parse fails there
                // and the user sees the no-fixtures message.
                resp = "zero";
            } catch (Exception e) {
                resp = "error";
            }
            delegate.out2("Done loading derby fixtures");
            return resp;
        }

        protected void onPostExecute(String response) {
            processFixtures(response);
        }
    }

    /**
     * When the application object is not initialised, relaunches the package's launch activity
     * with CLEAR_TOP and finishes. The return skips all view setup, so the fields below stay null.
     */
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fixresults);

        delegate = (GroundhopperApplication) getApplicationContext();
        if( delegate == null || delegate.initiated == false) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        cells = new ArrayList<ListCell>();

        pb = (ProgressBar) findViewById(R.id.pbar);
        llMsg = findViewById( R.id.llfixsearch );
        headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText( (String) getResources().getText(R.string.fixtures));
        fixtureList = (ListView) findViewById(R.id.fixlist);
        mAdapter = new MyAdapter();
        fixtureList.setAdapter(mAdapter);

        // Header rows (special) ignore taps. A match row with a ground publishes its ground and
        // match on the application object and then opens FutureMatchActivity. Rows whose ground is
        // null do nothing.
        fixtureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ListCell c = cells.get(position);
                if( c.special == true ) return;
                if( c.ground != null ) {
                    delegate.selectedGround = cells.get(position).ground;
                    delegate.selectedMatch = cells.get(position).match;
                    Intent i = new Intent(FixturesActivity.this, FutureMatchActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * All search logic runs here rather than in onCreate, so returning to this screen re-checks
     * the subscription, the mode and whether the stored results are still current.
     */
    public void onResume() {
        super.onResume();

        pb.setVisibility(View.INVISIBLE);

        if (delegate != null && delegate.initiated) {

            // Masks out the night-mode bits of uiMode; the icon helper receives true when night
            // mode is not on.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            boolean darkModeEnabled = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

            delegate.updateSystemBarIcons(getWindow(), !darkModeEnabled, this);

            // Only the statuses "subscribed" or "grace" (any case) continue. Any other status
            // shows the premium dialog and returns before any search. Because this runs on each
            // resume, the dialog appears again on return while the status is unchanged.
            String status = delegate.subscriptionStatus;
            if( status.equalsIgnoreCase("subscribed") || status.equalsIgnoreCase("grace")) {
                llMsg.setVisibility( View.INVISIBLE );
            } else {
                showPremiumDialog();
                return;
            }

            // The flags are cleared first so that values from an earlier resume cannot leak into
            // this one. A missing extra reads as 0 from getInt, so only an explicit 1 turns a mode
            // on.
            clubSearch = false;
            compSearch = false;
            favSearch = false;
            leagueSearch = false;
            cupSearch = false;
            myfixSearch = false;
            friendFixSearch = false;
            derbySearch = false;
            favGroundSearch = false;

            Bundle extras = getIntent().getExtras();
            if( extras != null ) {
                int clubSearchInt = extras.getInt( "clubsearch" );
                if( clubSearchInt == 1 ) clubSearch = true;

                int compSearchInt = extras.getInt( "compsearch" );
                if( compSearchInt == 1 ) compSearch = true;

                int favSearchInt = extras.getInt( "favsearch" );
                if( favSearchInt == 1 ) favSearch = true;

                int leagueSearchInt = extras.getInt( "leaguesearch" );
                if( leagueSearchInt == 1 ) leagueSearch = true;

                int cupSearchInt = extras.getInt( "cupsearch" );
                if( cupSearchInt == 1 ) cupSearch = true;

                int myfixSearchInt = extras.getInt( "myfixsearch" );
                if( myfixSearchInt == 1 ) myfixSearch = true;

                int friendfixSearchInt = extras.getInt( "friendfixsearch" );
                if( friendfixSearchInt == 1 ) friendFixSearch = true;

                int derbySearchInt = extras.getInt( "derbysearch" );
                if( derbySearchInt == 1 ) derbySearch = true;

                int favGroundSearchInt = extras.getInt( "favgroundsearch" );
                if( favGroundSearchInt == 1 ) favGroundSearch = true;
            }

            // The first true flag in this chain picks the header. For example, if clubsearch and
            // leaguesearch are both 1, the club name is shown.
            if( clubSearch ) headerText.setText(delegate.selectedClub.name);
            else if( compSearch ) headerText.setText(delegate.selectedComp);
            else if( favSearch ) headerText.setText((String) getResources().getText(R.string.myfavs));
            else if( favGroundSearch ) headerText.setText((String) getResources().getText(R.string.myfavs));
            else if( leagueSearch ) headerText.setText(delegate.selectedLeague.name);
            else if( myfixSearch ) headerText.setText((String) getResources().getText(R.string.myfixtures));
            else if( friendFixSearch ) {
                headerText.setText( delegate.trimws( delegate.selectedFriend.firstName));
            } else if( derbySearch ) headerText.setText( (String) getResources().getText(R.string.derbies));
            else headerText.setText( (String) getResources().getText(R.string.fixtures));


            // My-fixtures mode with a stored count of zero shows the empty panel and makes no
            // request.
            if( myfixSearch == true && delegate.myfixCount == 0 ) {
                llMsg.setVisibility( View.VISIBLE );
                return;
            }

            // Derby mode skips change detection. With no cached raw text it downloads; otherwise
            // it clears the rows and reparses the cached text. Either way the method returns here.
            if( derbySearch ) {
                if( delegate.derbyFixRaw.length() == 0 ) {
                    loadDerbies();
                } else {
                    cells.clear();
                    processFixtures(delegate.derbyFixRaw);
                }
                return;
            }

            // newSearch becomes true when any criterion differs from the previous values that
            // processFixtures saved after the last regular (non-favourite, non-derby) parse.
            boolean newSearch = false;

            if( !delegate.searchList.equals(delegate.previousSearchList) ) {
                delegate.out2("searchList has changed.");
                newSearch = true;
            }

            // The date string sent to the server comes from dateAsDBString, but the change test
            // compares the date objects themselves with equals.
            String fromDate = delegate.dateAsDBString(delegate.fromFixDate );

            if(!delegate.fromFixDate.equals(delegate.previousFromDate)) {
                delegate.out2("fromDate has changed.");
                delegate.out2("fromFixDate = " + delegate.dateAsDBString(delegate.fromFixDate));
                delegate.out2("previousFromDate = " + delegate.dateAsDBString(delegate.previousFromDate));
                newSearch = true;
            }

            String toDate = delegate.dateAsDBString(delegate.toFixDate );

            if(!delegate.toFixDate.equals(delegate.previousToDate)) {
                delegate.out2("toDate has changed.");
                delegate.out2("toFixDate = " + delegate.dateAsDBString(delegate.toFixDate));
                delegate.out2("previousToDate = " + delegate.dateAsDBString(delegate.previousToDate));
                newSearch = true;
            }

            // The league id is compared without regard to case; with no fixLeague this test is
            // skipped.
            if( delegate.fixLeague != null ) {
                if(!delegate.fixLeague.dbID.equalsIgnoreCase(delegate.previousLeagueID)) {
                    delegate.out2("fixLeague has changed.");
                    newSearch = true;
                }
            }

            if( clubSearch ) {
                if(!delegate.selectedClub.dbID.equalsIgnoreCase(delegate.previousClubID)) {
                    delegate.out2("selectedClub has changed.");
                    newSearch = true;
                }
            }

            if( compSearch ) {
                if(!delegate.selectedComp.equalsIgnoreCase(delegate.previousComp)) {
                    delegate.out2("selectedComp has changed.");
                    newSearch = true;
                }
            }

            if( cupSearch ) {
                if(!delegate.selectedCupID.equalsIgnoreCase(delegate.previousCup)) {
                    delegate.out2("selectedCup has changed.");
                    newSearch = true;
                }
            }

            // Favourite, my-fixture and friend searches refetch on every resume whatever the saved
            // criteria. The favourite-ground search is not in this list, so it refetches only when
            // a criterion differs.
            if( favSearch == true || myfixSearch == true || friendFixSearch == true ) newSearch = true;

            // This flag forces a refetch. It is not reset in this file.
            if( delegate.userModifiedFixture ) newSearch = true;

            delegate.out2("newSearch = " + newSearch );

            if( newSearch ) {
                // Clears the store this mode will refill before the request starts;
                // processFixtures clears it again before parsing.
                if( favSearch || favGroundSearch ) delegate.deleteFavFixtures();
                else delegate.deleteFixtures();

                mAdapter.notifyDataSetChanged();

                pb.setVisibility( View.VISIBLE );

                // Defaults: the league endpoint with leagueID set to fixLeague's id, or "" when
                // there is none.
                String id = "";
                if(delegate.fixLeague != null ) id = delegate.fixLeague.dbID;

                ticketRequest = false;
                // ticketRequest ends up true here and becomes false only for national-team club
                // searches below. It must stay in step with needTicket2 ("1" or "0"), because the
                // server's row layout depends on what was sent.
                ticketRequest = true;

                String url = "https://api.matchday.example/findfixturesext";
                String paramName = "leagueID";
                String needTicket2 = "1";

                // The blocks below are not exclusive, and a later matching block overwrites
                // whatever url, id or paramName an earlier one set. For example, with myfix and
                // cup both on, the URL is the my-fixtures endpoint but the id and paramName are
                // cupID's.
                if( clubSearch ) {
                    id = (delegate.selectedClub.dbID);
                    paramName = "clubID";
                    url = "https://api.matchday.example/findclubfixturesext";

                    // National teams switch to the women's or men's country endpoint; neither
                    // requests ticket data.
                    if( delegate.selectedClub.nationalTeam) {
                        if( delegate.selectedClub.women ) {
                            url = "https://api.matchday.example/findwomenscountryfixtures3";
                            ticketRequest = false;
                            needTicket2 = "0";
                        } else {
                            url = "https://api.matchday.example/findcountryfixtures3";
                            ticketRequest = false;
                            needTicket2 = "0";
                        }
                    }
                }

                if( compSearch ) {
                    // The comp id joins the country and the competition with '@', e.g. "A" and "B"
                    // give "A@B".
                    id = (delegate.compCountry + "@" + delegate.selectedComp);
                    url = "https://api.matchday.example/findfixturescompext";
                    paramName = "comp";
                }

                // Favourite and favourite-ground searches keep the default leagueID parameter and
                // change only the endpoint.
                if( favSearch == true ) {
                    url = "https://api.matchday.example/findfavfixturesext";
                }

                if( favGroundSearch == true ) {
                    url = "https://api.matchday.example/findfavgroundfixturesext";
                }

                if( leagueSearch ) {
                    id = (delegate.selectedLeague.dbID);
                    paramName = "leagueID";
                    url = "https://api.matchday.example/findleaguefixturesext";
                }

                if( cupSearch ) {
                    id = (delegate.selectedCupID);
                    delegate.out2("cupID: " + id );
                    paramName = "cupID";
                    url = "https://api.matchday.example/findfixturescupidext";
                }

                if( myfixSearch ) {
                    url = "https://api.matchday.example/loadmyfixturesext";
                }

                // Friend fixtures use the same endpoint as my fixtures but send the friend's DBID
                // as friendID.
                if( friendFixSearch == true ) {
                    id = delegate.selectedFriend.DBID;
                    paramName = "friendID";
                    url = "https://api.matchday.example/loadmyfixturesext";
                }

                // The argument order must match the indexes read in doInBackground: the endpoint
                // is index 7 and the ticket flag index 8.
                new LoadFixturesTask().execute( delegate.gUserDBID, delegate.gUserSID, delegate.searchList, fromDate, toDate, id, paramName, url, needTicket2 );
            } else {
                // The criteria are unchanged, so the rows are rebuilt from the stored results
                // without any network call.
                createCells();
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // Without an initialised application object, this screen hands over to
            // UserDrawerActivity and closes.
            Intent i = new Intent(FixturesActivity.this, UserDrawerActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Whenever this callback runs, the activity asks for portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Chooses the stored list for the mode, then emits a header row before the first match and
     * before each match whose date string differs from the previous match's. For example, matches
     * on days D1, D1, D2 give header D1, match, match, header D2, match: five cells. An unsorted
     * list gets a header each time the date changes.
     */
    private void createCells() {
        cells.clear();

        ArrayList<Match> tarray;

        if( favSearch == true || favGroundSearch == true ) {
            tarray = delegate.favfixSearchResults;
        } else if( derbySearch ) {
            tarray = delegate.derbyFixes;
        } else {
            tarray = delegate.fixSearchResults;
        }

        // An empty source leaves the list blank; the empty-message panel is not shown from here.
        if( tarray.isEmpty() ) return;

        Date todaysDate = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(todaysDate);
        // Adding one DAY_OF_YEAR rolls into the next month or year as needed, so the last day of a
        // year yields the first day of the next.
        cal.add( Calendar.DAY_OF_YEAR, 1 );
        Date tomorrowsDate = cal.getTime();

        // Today and tomorrow are matched by comparing dateAsDBString results as strings, so a
        // match gets those labels only when its formatted string equals one of these exactly.
        String todays = delegate.dateAsDBString( todaysDate );
        String tomorrows = delegate.dateAsDBString( tomorrowsDate );

        Match nextMatch = tarray.get(0);

        Date nextDate = nextMatch.date;
        String nextDateStr = delegate.dateAsDBString(nextDate);

        ListCell c = new ListCell();
        c.special = true;

        if( nextDateStr.equalsIgnoreCase(todays) ) {
            c.mainText = (String) getResources().getText(R.string.today);
        } else if( nextDateStr.equalsIgnoreCase(tomorrows) ) {
            c.mainText = (String) getResources().getText(R.string.tomorrow);
        } else {
            // Other dates show weekday, day, month name and four-digit year, formatted in the
            // default locale.
            c.mainText = new SimpleDateFormat("EEEE d MMMM yyyy").format(nextDate);
        }
        c.sDate = nextDateStr;
        cells.add(c);

        // Starting from the first match's date keeps the loop from adding a second header before
        // that match.
        String compDateString = nextDateStr;

        for( Match m : tarray ) {
            String dateString = delegate.dateAsDBString( m.date );
            if( !dateString.equalsIgnoreCase(compDateString)) {
                compDateString = dateString;
                ListCell cc = new ListCell();
                cc.special = true;
                if( dateString.equalsIgnoreCase(todays) ) {
                    cc.mainText = (String) getResources().getText(R.string.today);
                } else if( dateString.equalsIgnoreCase(tomorrows) ) {
                    cc.mainText = (String) getResources().getText(R.string.tomorrow);
                } else cc.mainText = new SimpleDateFormat("EEEE d MMMM yyyy").format(m.date);
                cc.sDate = dateString;
                cells.add( cc );
            }
            ListCell cell = new ListCell();
            cell.special = false;
            // The row text is the competition name, or the home team's league name when the
            // competition is empty.
            if( m.competition.length() > 0 ) cell.mainText = m.competition;
            else cell.mainText = m.homeTeam.pLeague.name;
            cell.secondaryText = m.homeTeam.name + " - " + m.awayTeam.name;
            Ground g = m.ground;
            // A null ground gives an empty ground label; such rows cannot be opened by the click
            // listener.
            cell.numValue = (g != null) ? g.name : "";
            cell.thirdText = (String) getResources().getText(R.string.kickoff) + ": " + m.kickoff;
            cell.ground = m.ground;
            cell.club = m.homeTeam;
            cell.match = m;

            if(m.hasTicket) cell.visual = true;

            // isSelfRow is true when the user's badges include one whose type equals the badge
            // type derived from this match's derby name and team ids.
            int dff = delegate.getBadgeTypeForName(cell.match.derbyName, cell.match.homeTeam.dbID, cell.match.awayTeam.dbID );
            Boolean filledIt = false;
            for( Badge b : delegate.badges ) {
                if( b.type == dff) {
                    filledIt = true;
                    break;
                }

            }
            if( filledIt ) {
                cell.isSelfRow = true;
            } else {
                cell.isSelfRow = false;
            }

            cells.add(cell);
        }
    }

    private void loadDerbies() {
        new GetDerbies().execute();
    }

    /**
     * Called from both tasks' onPostExecute and directly from onResume for cached derby text. The
     * early return covers responses that arrive after the activity has started finishing or has
     * been destroyed.
     */
    private void processFixtures( String s ) {
        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility( View.INVISIBLE );

        // Any response containing the substring "error" is treated as a failure and shown as a
        // dark error dialog.
        if( s.contains("error") ) {
            String t = (String) getResources().getText(R.string.servererror);
            showMsgError(t);
            return;
        }

        // Empties the target store before refilling it. Regular searches also save their criteria
        // here as the previous values that onResume's change test compares against.
        if( favSearch || favGroundSearch) {
            delegate.deleteFavFixtures();
        } else if( derbySearch ) {
            delegate.deleteDerbyFixtures();
        } else {
            delegate.deleteFixtures();

            delegate.previousSearchList = delegate.searchList;
            delegate.previousFromDate = delegate.fromFixDate;
            delegate.previousToDate = delegate.toFixDate;

            if( delegate.fixLeague != null ) {
                delegate.previousLeagueID = delegate.fixLeague.dbID;
            } else delegate.previousLeagueID = "";

            if( clubSearch ) {
                delegate.previousClubID = delegate.selectedClub.dbID;
            }

            if( compSearch ) {
                delegate.previousComp = delegate.selectedComp;
            }

            if( cupSearch ) {
                delegate.previousCup = delegate.selectedCupID;
            }
        }

        // Index of the first badge field; the ticket flag shifts it by one.
        int j = 7;
        // Must use the same ticketRequest value that onResume had when it sent the request.
        if( ticketRequest == true ) j = 8;

        try {
            // The response is a JSON object keyed by fixture id. Each value is the text of a
            // bracketed list of quoted fields: 0 date, 1 home, 2 away, 3 kickoff, 5 competition, 6
            // ground, then the optional ticket and badge fields. Field 4 is not read.
            JSONObject jsonObject = new JSONObject( s );
            // An empty object means no fixtures: the empty panel is shown and the rows are left as
            // they were.
            if( jsonObject.length() == 0 ) {
                llMsg.setVisibility(View.VISIBLE);
                return;
            }

            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                String value = jsonObject.getString(key);
                delegate.out2( value );
                // Strips the outer brackets, splits on commas, then strips each field's quotes.
                // For example, ["D","H","A"] gives "D","H","A" and then D, H, A. A comma inside a
                // field would shift every later index.
                value = value.substring(1, value.length() - 1 );
                String[] fieldList = value.split(",");
                String theDateString = fieldList[0];
                theDateString = theDateString.substring(1, theDateString.length() -1 );

                Long dateMS = delegate.dbStringAsMS( theDateString );

                Date theDate = new Date(dateMS);
                Match m = new Match(theDate);
                m.fixtureID = key;
                String t1 =fieldList[1] ;
                t1 = t1.substring(1, t1.length() - 1 );

                String t2 = fieldList[2];
                t2 = t2.substring(1, t2.length() - 1 );

                String comp = fieldList[5];
                comp = comp.substring(1, comp.length() - 1 );

                // A pipe after the first character marks a national-team fixture. For example,
                // comp "W|Cup" with home "X" looks up "WX" in nationalTeams and sets the
                // competition to "Cup". A pipe at index 0 takes the club branch.
                int pipeIndex = comp.indexOf('|');

                if( pipeIndex > 0 ) {
                    String[] arr = comp.split("\\|");
                    m.competition = comp.substring(pipeIndex + 1);
                    String name1 = arr[0] + t1;
                    String name2 = arr[0] + t2;
                    m.homeTeam = delegate.nationalTeams.get(name1);
                    m.awayTeam = delegate.nationalTeams.get(name2);
                } else {
                    m.homeTeam = delegate.addClubIfNotExists(t1);
                    m.awayTeam = delegate.addClubIfNotExists(t2);
                    m.competition = comp;
                }

                // Matches where either team lookup gave null are skipped without notice.
                if( m.homeTeam == null || m.awayTeam == null ) continue;

                String ko = fieldList[3];
                ko = ko.substring(1, ko.length() - 1 );
                m.kickoff = ko;

                // Competitions shorter than three characters are blanked before localisation, so
                // their rows fall back to the league name.
                if( m.competition.length() < 3 ) m.competition = "";

                m.competition = delegate.localizeComp(m.competition);

                String mg = fieldList[6];
                mg = mg.substring(1, mg.length() - 1 );

                Ground g;
                // A ground field containing '|' goes through addGroundIfNotExists; otherwise it is
                // looked up by key in grounds and may come back null, which the row code allows
                // for.
                if( mg.contains("|")) {
                    g = delegate.addGroundIfNotExists(mg);
                } else {
                    g = delegate.grounds.get(mg);
                }

                m.ground = g;

                if( ticketRequest ) {
                    String ty = fieldList[7];
                    ty = ty.substring(1, ty.length() - 1 );

                    // Only the exact text "1" (after its quotes are stripped) marks a ticket.
                    if(ty.equalsIgnoreCase("1")) m.hasTicket = true;
                    else m.hasTicket = false;
                }

                // At most two badge fields, j and j+1, are read; anything after them is ignored.
                // For example, with j = 8, fields "3" and "12" become "3,12" and give badge types
                // 3 and 12. A single field "3" gives "3".
                if( fieldList.length > j ) {
                    String compField = fieldList[j];
                    compField = compField.substring(1, compField.length() - 1 );

                    if (fieldList.length > j + 1) {
                        compField = fieldList[j] + "," + fieldList[j+1];
                        compField = compField.replace("\"", "");
                    }

                    if (compField.length() > 0) {
                        String res_array[] = compField.split(",");
                        for (int i = 0; i < res_array.length; i++) {
                            // A non-numeric badge makes parseInt throw, which aborts the whole
                            // parse through the catch below.
                            int brandaType = Integer.parseInt(res_array[i]);

                            Badge category = delegate.getBadgeCategoryForType(brandaType);

                            // A derby category sets isDerby and its name; otherwise grid 1 marks a
                            // badge tournament and grid 0 an open/close match with its name. With
                            // several badges, the later ones overwrite derbyName.
                            if (category.isDerby) {
                                m.isDerby = true;
                                m.derbyName = category.txt;
                            } else if (category.grid == 1) {
                                m.isBadgeTournament = true;
                            } else if (category.grid == 0) {
                                m.isOpenCloseMatch = true;
                                m.derbyName = category.txt;
                            }
                        }
                    }
                }

                // The match goes into the same store that was emptied above for this mode.
                if( favSearch || favGroundSearch ) delegate.addFavFixture( m );
                else if ( derbySearch ) delegate.addDerbyFixture( m );
                else    delegate.addFixture( m );
            }
        }catch (Exception ex) {
            // Matches added before the failure stay in the store, but the rows are not rebuilt;
            // the user sees the no-fixtures message for two seconds.
            delegate.out2( ex.getMessage() );
            String t = (String) getResources().getText(R.string.nofixfound);
            showMsg(t);
            return;
        }

        // The rows are rebuilt from the freshly filled store and the list redraws.
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A light message dialog that a Handler on the calling thread dismisses after 2000 ms.
     */
    private void showMsg( String text ) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert
                .setTitle("")
                .setMessage(text)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = alert.create();
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * An error dialog with the text as its title only, dismissed after 2000 ms in the same way.
     */
    private void showMsgError( String text ) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        alert
                .setTitle(text)
                .setIcon(R.drawable.alert);

        final AlertDialog dialog = alert.create();
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * OK opens SubscriptionActivity and the negative button just closes the dialog. onResume has
     * already returned, so no fixtures are loaded behind it.
     */
    public void showPremiumDialog() {
        String message = "\n" + (String) getResources().getText( R.string.promsg1);
        message = message + "\n\n";
        message = message + (String) getResources().getText( R.string.promsg3);
        message = message + "\n\n";

        final AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        alert.setMessage(message)
                .setTitle("Matchday Premium")
                .setIcon( R.drawable.icon_premium_64 )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoPremium();
                    }
                })
                .setNegativeButton( (String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // the message view exists only after show()
        TextView msgView = alertDialog.findViewById(android.R.id.message);
        // Centres the message text, shrinks its padding to 1 px and sets its size to 16.
        msgView.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
        msgView.setPadding( 1,1,1,1 );
        msgView.setTextSize(16);
    }

    private void gotoPremium() {
        Intent i = new Intent( FixturesActivity.this, SubscriptionActivity.class );
        startActivity(i);
    }

    /**
     * One row per entry in cells. getItem always returns "", so callers read cells directly.
     * getView inflates a new view on each call rather than reusing convertView.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            return cells.size();
        }
        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A badge icon's tag holds its badge type as a String; any other tag gives type 0. If the
         * user's badge list contains the type, UserBadgesActivity opens for it; otherwise
         * WikipediaActivity opens with the category's url.
         */
        View.OnClickListener showBadge = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                int theType = 0;
                if (obj instanceof String) {
                    theType = Integer.parseInt((String) obj );
                }

                Boolean hasThisBadge = delegate.badgeList.contains(theType);

                if( hasThisBadge ) {
                    Intent i = new Intent(FixturesActivity.this, UserBadgesActivity.class);
                    i.putExtra("uid", delegate.gUserDBID );
                    i.putExtra("badgeType", theType );
                    startActivity(i);
                } else {
                    Badge b = delegate.getBadgeCategoryForType( theType );
                    Intent i = new Intent(FixturesActivity.this, WikipediaActivity.class);
                    i.putExtra("CR", b.url );
                    startActivity(i);
                }

            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent ) {
            ListCell cell = cells.get(position);

            // Header row: the date label plus up to three badge icons for that date. Each entry in
            // the comma-separated badgesOnDate result fills the next icon in order, e.g. "4,9"
            // shows the first two icons, tagged "4" and "9".
            if( cell.special == true ) {
                convertView = mInflater.inflate(R.layout.fixtureheadercell3, parent, false);

                TextView sectionText = (TextView) convertView.findViewById(R.id.datelabel);
                sectionText.setText(cell.mainText);

                ImageView im1 = convertView.findViewById(R.id.bdor1);
                ImageView im2 = convertView.findViewById(R.id.bdor2);
                ImageView im3 = convertView.findViewById(R.id.bdor3);

                im1.setVisibility( View.INVISIBLE );
                im2.setVisibility( View.INVISIBLE );
                im3.setVisibility( View.INVISIBLE );

                ArrayList<ImageView> viewList = new ArrayList<>();

                viewList.add( im1 );
                viewList.add( im2 );
                viewList.add( im3 );

                String badgestr = delegate.badgesOnDate( cell.sDate);
                if( badgestr.length() > 0 ) {
                    String res_array[] = badgestr.split(",");

                    for (int i = 0; i < res_array.length; i++) {
                        ImageView dorView = viewList.get(i);

                        dorView.setVisibility(View.VISIBLE);
                        String urlStr = "https://logos.matchday.example/b" + res_array[i]  + ".png";
                        Glide.with(FixturesActivity.this.getApplicationContext()).load(urlStr).into(dorView);
                        // throws if the badge id is not numeric
                        Integer.parseInt(res_array[i]);
                        dorView.setTag(res_array[i]);
                        dorView.setOnClickListener(showBadge);
                    }
                }

                convertView.setBackgroundColor( getResources().getColor(R.color.headercolor));
            } else {
                // Derby, badge-tournament and open/close matches use the decorated layout. Cup and
                // competition searches drop the last two, so there only derbies are decorated.
                Boolean gridIcon = cell.match.isBadgeTournament || cell.match.isOpenCloseMatch;

                if( cupSearch || compSearch ) gridIcon = false;

                if( cell.match.isDerby || gridIcon ) {
                    convertView = mInflater.inflate(R.layout.matchlogocell2yt, parent, false);
                    TextView competitionlabel = (TextView) convertView.findViewById(R.id.matchcomplabel);
                    TextView datelabel = (TextView) convertView.findViewById(R.id.matchdatelabel);
                    TextView hometeamlabel = (TextView) convertView.findViewById(R.id.hometeamlabel);
                    TextView awayteamlabel = (TextView) convertView.findViewById(R.id.awayteamlabel);
                    TextView scorelabel = (TextView) convertView.findViewById(R.id.scorelabel);
                    TextView matchgroundlabel = (TextView) convertView.findViewById(R.id.matchgroundlabel);
                    ImageView yticon = (ImageView) convertView.findViewById(R.id.yticon);

                    // Derby rows take bakgr1, open/close rows bakgr3, and the remaining case, a
                    // badge tournament, bakgr2.
                    if( cell.match.isDerby ) convertView.setBackground( getResources().getDrawable(R.drawable.bakgr1) );
                    else if( cell.match.isOpenCloseMatch ) convertView.setBackground( getResources().getDrawable(R.drawable.bakgr3) );
                    else convertView.setBackground( getResources().getDrawable(R.drawable.bakgr2) );

                    if (cell.match.competition.length() > 0) datelabel.setText(cell.match.competition);
                    else datelabel.setText(cell.match.homeTeam.pLeague.name);

                    datelabel.setTextColor(Color.WHITE);

                    // In this layout the date label shows the competition (or league) and the
                    // competition label shows the ground name.
                    competitionlabel.setText(cell.match.ground != null ? cell.match.ground.name : "");
                    competitionlabel.setTextColor(Color.WHITE);

                    hometeamlabel.setText(cell.match.homeTeam.name);
                    awayteamlabel.setText(cell.match.awayTeam.name);

                    hometeamlabel.setTextColor(Color.WHITE);
                    awayteamlabel.setTextColor(Color.WHITE);
                    scorelabel.setTextColor(Color.WHITE);

                    String ko = cell.match.kickoff;
                    if (ko.length() == 0) ko = "-";
                    scorelabel.setText(ko);

                    // Derby and open/close rows show the upper-cased name from derbyName;
                    // badge-tournament rows hide that label.
                    if( cell.match.isDerby || cell.match.isOpenCloseMatch) {
                        matchgroundlabel.setVisibility(View.VISIBLE);
                        matchgroundlabel.setTextColor(Color.WHITE);

                        String txt = cell.match.derbyName.toUpperCase();

                        matchgroundlabel.setText(txt);
                        matchgroundlabel.setTypeface(null, Typeface.BOLD);
                    } else {
                        matchgroundlabel.setVisibility(View.INVISIBLE);
                    }

                    Club c = cell.match.homeTeam;

                    // User-added clubs get no logo. National teams use a drawable named "c" plus
                    // their country's dbID, looked up by reflection on R.drawable; when no such
                    // field exists, id stays -1 and the image is left unchanged. Other clubs load
                    // a remote logo by dbID, with a default placeholder.
                    if (c.addedByUser == false) {
                        if (c.nationalTeam) {
                            String logofield = "c" + delegate.getNKCountry(c.nk).dbID;
                            ImageView im = (ImageView) convertView.findViewById(R.id.hometeamlogo);

                            int id = -1;
                            try {
                                id = R.drawable.class.getField(logofield).getInt(null);
                            } catch (Exception e) {

                            }

                            if (id > -1) im.setImageResource(id);
                        } else {
                            ImageView im = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            String urlStr = "https://logos.matchday.example/" + c.dbID  + ".png";
                            Glide.with(getApplicationContext()).load(urlStr).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    Club c2 = cell.match.awayTeam;

                    if (c2.addedByUser == false) {
                        if (c2.nationalTeam) {
                            String logofield = "c" + delegate.getNKCountry(c2.nk).dbID;
                            ImageView im = (ImageView) convertView.findViewById(R.id.awayteamlogo);

                            int id = -1;
                            try {
                                id = R.drawable.class.getField(logofield).getInt(null);
                            } catch (Exception e) {

                            }

                            if (id > -1) im.setImageResource(id);
                        } else {
                            ImageView im = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            String urlStr = "https://logos.matchday.example/" + c2.dbID + ".png";
                            Glide.with(getApplicationContext()).load(urlStr).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    // In derby mode the white text is overridden with the dark label colour, the
                    // home country's flag goes into the side icon, and alternating row colours
                    // replace the background drawable. Position counts header rows too.
                    if (derbySearch) {
                        datelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        competitionlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        hometeamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        awayteamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        matchgroundlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        // set country flag.
                        String logofield = "c" + cell.match.homeTeam.pCountry.dbID;
                        int id = -1;
                        try {
                            id = R.drawable.class.getField(logofield).getInt(null);
                        } catch (Exception e) { }

                        if (id > -1) yticon.setImageResource(id);
                        yticon.setVisibility(View.VISIBLE);

                        if (position % 2 != 0) {
                            convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                        } else {
                            convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                    }else if (cell.match.hasTicket) {
                        // The ticket icon is looked up by name through reflection; if it is
                        // missing, the icon keeps its layout image but is still made visible.
                        int id = -1;
                        try {
                            id = R.drawable.class.getField("icon_ticket").getInt(null);
                        } catch (Exception e) {

                        }

                        if (id > -1) yticon.setImageResource(id);

                        yticon.setVisibility(View.VISIBLE);
                    } else {
                        yticon.setVisibility(View.GONE);
                    }
                } else {
                    // Plain layout: the side icon shows only for matches with tickets, and the
                    // date label shows the row text chosen in createCells.
                    convertView = mInflater.inflate( R.layout.matchlogocellyt, parent, false );
                    TextView competitionlabel = (TextView) convertView.findViewById(R.id.matchcomplabel);
                    TextView datelabel = (TextView) convertView.findViewById(R.id.matchdatelabel);
                    TextView hometeamlabel = (TextView) convertView.findViewById(R.id.hometeamlabel);
                    TextView awayteamlabel = (TextView) convertView.findViewById(R.id.awayteamlabel);
                    TextView scorelabel = (TextView) convertView.findViewById(R.id.scorelabel);
                    ImageView yticon = (ImageView) convertView.findViewById(R.id.yticon);

                    if (cell.match.hasTicket) {

                        yticon.setVisibility(View.VISIBLE);
                    } else {
                        yticon.setVisibility(View.GONE);
                    }

                    competitionlabel.setText(cell.match.ground != null ? cell.match.ground.name : "");
                    datelabel.setText(cell.mainText);
                    hometeamlabel.setText(cell.match.homeTeam.name);
                    awayteamlabel.setText(cell.match.awayTeam.name);

                    String ko = cell.match.kickoff;
                    if (ko.length() == 0) ko = "-";
                    scorelabel.setText(ko);

                    Club c = cell.match.homeTeam;

                    if (c.addedByUser == false) {
                        if (c.nationalTeam) {
                            String logofield = "c" + delegate.getNKCountry(c.nk).dbID;
                            ImageView im = (ImageView) convertView.findViewById(R.id.hometeamlogo);

                            int id = -1;
                            try {
                                id = R.drawable.class.getField(logofield).getInt(null);
                            } catch (Exception e) {

                            }

                            if (id > -1) im.setImageResource(id);
                        } else {
                            ImageView im = (ImageView) convertView.findViewById(R.id.hometeamlogo);
                            String urlStr = "https://logos.matchday.example/" + c.dbID  + ".png";
                            Glide.with(getApplicationContext()).load(urlStr).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    Club c2 = cell.match.awayTeam;

                    if (c2.addedByUser == false) {
                        if (c2.nationalTeam) {
                            String logofield = "c" + delegate.getNKCountry(c2.nk).dbID;
                            ImageView im = (ImageView) convertView.findViewById(R.id.awayteamlogo);

                            int id = -1;
                            try {
                                id = R.drawable.class.getField(logofield).getInt(null);
                            } catch (Exception e) {

                            }

                            if (id > -1) im.setImageResource(id);
                        } else {
                            ImageView im = (ImageView) convertView.findViewById(R.id.awayteamlogo);
                            String urlStr = "https://logos.matchday.example/" + c2.dbID + ".png";
                            Glide.with(getApplicationContext()).load(urlStr).placeholder(R.drawable.defaultclublogo).into(im);
                        }
                    }

                    datelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    competitionlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    hometeamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    awayteamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    // A ground with a positive visited count highlights the row; otherwise rows
                    // alternate colours by list position, with odd positions taking row1color.
                    if (cell.match.ground != null && cell.match.ground.visited > 0) {
                        convertView.setBackgroundColor(getResources().getColor(R.color.visitcolor));
                    } else {
                        if (position % 2 != 0) {
                            convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
                        } else {
                            convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                    }
                }
            }

            return convertView;
        }
    }
}
