/*
 * Shows one tournament chosen elsewhere in the app: a banner with its name, logo and champion, and
 * a list of either its yearly editions or, for a single competition, a past-finals entry and
 * upcoming fixtures under date headers. Selection state is shared through GroundhopperApplication,
 * read as delegate.selectedTournament. onResume builds the list at once or starts
 * LoadTournamentsTask or LoadFixturesTask, whose replies go to processTournaments or
 * processFixtures; these fill the shared Tournament, set its loaded flag and call createCells.
 * createCells flattens everything into cells, which MyAdapter draws by kind and the click listener
 * routes to the next screen.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.google.android.gms.common.util.ArrayUtils;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.Tournament;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class TournamentsActivity extends AppCompatActivity {

    /**
     * The adapter reads cells directly, so createCells must call notifyDataSetChanged on it after
     * each rebuild for the list to show the new rows.
     */
    private MyAdapter mAdapter;
    /**
     * Application-wide state holder; this screen reads the selected tournament from it and writes
     * the selected club, match, ground, cup id or sub-tournament into it before starting the next
     * screen.
     */
    private GroundhopperApplication delegate;

    private ListView cupTable;

    private LinearLayout cupBanner;
    private TextView headerText;
    private ImageView headerLogo;
    private ImageView championLogo;
    private ImageView tournamentLogo;
    private TextView tvTournamentName;
    private TextView tvChampionName;
    private TextView champHeader;

    private ProgressBar pb;
    private Boolean ticketRequest = false;
    /**
     * Set in onResume from the night-mode bits of the current configuration; it only picks between
     * the normal and negative bundled tournament icon.
     */
    private Boolean darkMode = false;

    /**
     * Flat row model for the list: header rows have special set, match rows carry match and
     * ground, tournament rows carry tournament, and the qualification row is marked by thirdText
     * "q". Indexes in this list are the adapter positions the click listener receives.
     */
    private ArrayList<ListCell> cells;

    /**
     * Neither override calls super, so the framework's default saving and restoring of view state
     * does not run; the shown content comes from the application state each time onResume runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, because window features cannot be changed once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cup);

        delegate  = (GroundhopperApplication) getApplicationContext();
        // When the shared state is missing or not initiated, the app's launch activity is started
        // with CLEAR_TOP and this screen finishes, because every later step dereferences
        // delegate.selectedTournament.
        if( delegate == null || !delegate.initiated) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        headerText = (TextView) findViewById(R.id.headerText);
        cupTable = (ListView) findViewById(R.id.cuptable);
        pb = (ProgressBar) findViewById(R.id.pbar);
        tournamentLogo = (ImageView) findViewById(R.id.ivCupLogo);
        championLogo = (ImageView) findViewById(R.id.ivChampionLogo);
        tvTournamentName = (TextView) findViewById(R.id.tvCupName);
        tvChampionName = (TextView) findViewById(R.id.tvChampionName);
        champHeader = (TextView) findViewById(R.id.champHeader);
        cupBanner = (LinearLayout) findViewById(R.id.cupBanner);

        // Created once; createCells clears and refills this same list, so the adapter's view of it
        // stays valid.
        cells = new ArrayList<>();

        cupBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner only navigates when a champion is known; the champion becomes
                // the selected club and ClubActivity is started with the extra "OG" set to 1.
                if(delegate.selectedTournament.champion == null) return;
                delegate.selectedClub = delegate.selectedTournament.champion;
                Intent iClub = new Intent(TournamentsActivity.this, ClubActivity.class);
                iClub.putExtra("OG", 1);
                startActivity(iClub);
            }
        });

        headerLogo = findViewById(R.id.ghlogo);
        // The header logo returns to UserDrawerActivity; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance and clears the screens above it, and this activity finishes as well.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TournamentsActivity.this, UserDrawerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        });

        // The adapter's getCount reads cells, so cells has to exist before the adapter is
        // attached.
        mAdapter = new MyAdapter();
        cupTable.setAdapter(mAdapter);
        cupTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Routes a tap by cell kind, checked in this order: date headers do nothing, the
                // qualification row opens FixturesActivity for the qualifying cup id, tournament
                // rows open TournamentMatchActivity, match rows open FutureMatchActivity, and any
                // other row is the past-finals entry, which opens MatchSearchActivity.
                ListCell cell = cells.get(i);
                if(cell.special) return;
                if(cell.thirdText.equalsIgnoreCase("q")) {
                    delegate.selectedCupID = cell.secondaryText;
                    Intent cupsearch = new Intent(TournamentsActivity.this, FixturesActivity.class);
                    cupsearch.putExtra("cupsearch", 1);
                    startActivity(cupsearch);
                    return;
                }

                if (cell.tournament != null) {
                    // When the tapped tournament has editions of its own, the sub-tournament is
                    // taken from the selected tournament's list at the same row index; otherwise
                    // the tapped tournament itself is selected.
                    if (cell.tournament.indTournaments.size() > 0) {
                        delegate.selectedSubTournament = delegate.selectedTournament.indTournaments.get(i);
                    } else {
                        delegate.selectedSubTournament = cell.tournament;
                    }
                    Intent subTMin = new Intent(TournamentsActivity.this, TournamentMatchActivity.class);
                    startActivity(subTMin);
                } else if (cell.match != null) {
                    // Ground and match are handed over through the shared state; this intent
                    // carries no extras.
                    delegate.selectedGround = cell.ground;
                    delegate.selectedMatch = cell.match;
                    Intent inte = new Intent(TournamentsActivity.this, FutureMatchActivity.class);
                    startActivity(inte);
                } else {
                    Intent mIntent = new Intent(TournamentsActivity.this, MatchSearchActivity.class);
                    mIntent.putExtra("compsearch", 1);
                    // secondaryText here is the search string built in createCells, for example
                    // "n|" plus the original name plus " Final" for a men's national-team
                    // champion.
                    mIntent.putExtra("compstring", cell.secondaryText);
                    mIntent.putExtra("header", (String) TournamentsActivity.this.getResources().getText(R.string.pastfinals));
                    startActivity(mIntent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume; loadTournaments or loadFixtures shows it again when a fetch
        // actually starts.
        pb.setVisibility(View.INVISIBLE);
        // Same guard as in onCreate, but here the fallback opens UserDrawerActivity rather than
        // the launch activity.
        if(delegate == null || !delegate.initiated) {
            Intent nIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(nIntent);
            finish();
            return;
        }

        boolean darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;
        // lightBars is true only outside night mode and is passed to the application's helper that
        // styles the system bar icons.
        boolean lightBars = true;
        if (darkTheme) lightBars = false;
        delegate.updateSystemBarIcons(this.getWindow(), lightBars, this);
        // Zero animation resources suppress the transition into this screen.
        overridePendingTransition(0, 0);

        // Kept hidden until createCells fills it, so rows from an earlier tournament are not shown
        // while new data loads.
        cupTable.setVisibility(View.INVISIBLE);
        darkMode = false;
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            darkMode = true;
        }

        Tournament t = delegate.selectedTournament;
        String cName = t.name;
        delegate.out2("Tournament: " + cName);
        // Names starting with "@" refer to a string resource
        if (cName.contains("@")) {
            String compString = cName.replace("@", "");
            // Every "@" is removed and the rest is looked up as a field name of R.string by
            // reflection through getResId, which returns -1 when no such field exists.
            int ccResId = getResId(compString, R.string.class);
            cName = (String) getResources().getText(ccResId);
        }
        tvTournamentName.setText(cName);
        // An empty logoURL falls back to a bundled tournament icon, using the negative variant in
        // dark mode.
        if (t.logoURL.length() > 0) {
            Glide.with(getApplicationContext())
                    .load(t.logoURL)
                    .into(tournamentLogo);
        } else {
            if (!darkMode)
                tournamentLogo.setImageResource(R.drawable.icon_tournament);
            else
                tournamentLogo.setImageResource(R.drawable.icon_tournament_neg);
        }

        // The header uses the localized champions string in upper case and is set even when no
        // champion is known.
        String chmp = (String) getResources().getText(R.string.champions);
        champHeader.setText(chmp.toUpperCase());
        if (t.champion != null) {
            tvChampionName.setText(t.champion.name);
            // National teams use a bundled drawable named "c" followed by their country's dbID,
            // resolved by reflection so a missing drawable just leaves the view unchanged; clubs
            // load a remote PNG named by the club's dbID through Glide, with the default club logo
            // shown until it arrives.
            if (t.champion.nationalTeam) {
                String clogoname = "c" + delegate.getNKCountry(t.champion.nk).dbID;
                int resID = -1;
                try {
                    Field ResId = R.drawable.class.getField(clogoname);
                    resID = ResId.getInt(null);
                } catch (Exception e) {
                    resID = -1;
                }
                if (resID > -1) {
                    championLogo.setImageResource(resID);
                }
            } else {
                String cLogoURL = "https://img.sportsdata.example/" + t.champion.dbID + ".png";
                Glide.with(getApplicationContext()).load(cLogoURL).placeholder(R.drawable.defaultclublogo).into(championLogo);
            }
        }

        // A non-empty dbTournament means the tournament has yearly editions to list; otherwise the
        // list shows finals and fixtures. Each branch has its own loaded flag on the shared
        // Tournament, so a successful fetch happens once per tournament object and later resumes
        // rebuild the cells directly.
        if (t.dbTournament.length() > 0) {
            if (t.indLoaded) {
                createCells();
            } else {
                cupTable.setVisibility(View.INVISIBLE);
                loadTournaments();
            }
        } else {
            if (t.fixLoaded) {
                createCells();
            } else {
                cupTable.setVisibility(View.INVISIBLE);
                loadFixtures();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any handled configuration change pins the screen to portrait; this callback only runs
        // for changes the activity declares it handles.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Rebuilds cells from the selected tournament in up to four sections in this order:
     * qualification row, past-finals row, dated fixtures, and yearly editions. It runs after each
     * load and on resume, then makes the list visible and notifies the adapter.
     */
    private void createCells() {
        Tournament t = delegate.selectedTournament;
        cells.clear();

        // The qualification row stores the qualifying tournament's dbid in secondaryText and the
        // marker "q" in thirdText, which the click listener checks before any other kind.
        if(t.qualificationTournament != null) {
            ListCell qCell = new ListCell();
            qCell.mainText = delegate.localizeComp("Qualification");
            qCell.secondaryText = t.qualificationTournament.dbid;
            qCell.thirdText = "q";
            qCell.tournament = null;
            qCell.special = false;
            cells.add(qCell);
        }

        // Single-competition tournaments get a past-finals row whose search string is prefixed
        // "w|" for a women's national champion, "n|" for a men's one and nothing otherwise; a
        // men's national champion with original name X gives "n|X Final".
        if(t.dbTournament.length() == 0) {
            ListCell finalCell = new ListCell();
            finalCell.mainText = (String) getResources().getText(R.string.pastfinals);
            String fs = "";
            if(t.champion != null && t.champion.nationalTeam) {
                if(t.champion.women) {
                    fs = "w|";
                } else {
                    fs = "n|";
                }
            }
            finalCell.secondaryText = fs + t.originalName + " Final";
            finalCell.tournament = null;

            String[] specialFinals = {"6436672938180608", "6381414358712320", "6337976602984448",
                    "6387433889595392"};

            // For the four ids listed above the row also carries the tournament itself, so a tap
            // opens TournamentMatchActivity instead of the finals search.
            if(ArrayUtils.contains(specialFinals, t.dbid)) {
                delegate.out2("YES SPECIAL");
                finalCell.tournament = t;
            } else {
                delegate.out2("NOTHING SPECIAL!!!");
            }
            finalCell.special = false;
            cells.add(finalCell);
        }


        // Fixtures appear only for single-competition tournaments with no qualification tournament
        // and at least one loaded fixture. Dates are compared as the application's database date
        // strings, so each header reads today, tomorrow (by the device clock) or the full weekday,
        // day, month name and year.
        if(t.dbTournament.length() == 0 && t.qualificationTournament == null && t.fixtures.size() > 0) {
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            cal.add(Calendar.DATE, 1);
            Date tomorrow = cal.getTime();
            String todayStamp = delegate.dateAsDBString(today);
            String tomorrowStamp = delegate.dateAsDBString(tomorrow);

            // The first header comes from fixture 0, so mDateString starts equal to that date and
            // the loop adds no second header for it; grouping relies on fixtures being sorted by
            // date, which processFixtures does before calling this.
            String mDateString = delegate.dateAsDBString(t.fixtures.get(0).date);
            ListCell lc = new ListCell();
            lc.special = true;
            if (mDateString.equalsIgnoreCase(todayStamp)) {
                lc.mainText = (String) getResources().getText(R.string.today);
            } else if (mDateString.equalsIgnoreCase(tomorrowStamp)) {
                lc.mainText = (String) getResources().getText(R.string.tomorrow);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
                lc.mainText = sdf.format(t.fixtures.get(0).date);
            }
            cells.add(lc);
            // A header cell is inserted whenever the match date changes
            for (Match m : t.fixtures) {
                String currentStamp = delegate.dateAsDBString(m.date);
                if (!currentStamp.equalsIgnoreCase(mDateString)) {
                    lc = new ListCell();
                    lc.special = true;
                    if (currentStamp.equalsIgnoreCase(todayStamp)) {
                        lc.mainText = (String) getResources().getText(R.string.today);
                    } else if (currentStamp.equalsIgnoreCase(tomorrowStamp)) {
                        lc.mainText = (String) getResources().getText(R.string.tomorrow);
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
                        lc.mainText = sdf.format(m.date);
                    }
                    cells.add(lc);
                    mDateString = currentStamp;
                }
                // Match rows use the competition name when present, otherwise the home team's
                // league name; secondaryText pairs the team names, numValue holds the ground name
                // and thirdText the kickoff.
                lc = new ListCell();
                lc.special = false;
                if (m.competition.length() > 0) {
                    lc.mainText = m.competition;
                } else {
                    lc.mainText = m.homeTeam.pLeague.name;
                }
                lc.secondaryText = m.homeTeam.name + " - " + m.awayTeam.name;
                lc.numValue = m.ground.name;
                lc.thirdText = m.kickoff;
                lc.ground = m.ground;
                lc.club = m.homeTeam;
                lc.match = m;

                cells.add(lc);
            }
        }

        // Edition rows: year 0 gets a fixed "Intercontinental Cup" label; others show the year,
        // two spaces and the host country, both hosts joined by " / " when country2 is set, or the
        // multiple-countries string when countryID finds no country. Year 2008 with hosts A and B
        // gives "2008  A / B".
        if(t.dbTournament.length() > 0 && t.indLoaded) {
            for(Tournament sub : t.indTournaments) {
                ListCell lc = new ListCell();

                if(sub.year == 0) {
                    lc.mainText = "Intercontinental Cup";
                    lc.tournament = sub;
                    cells.add(lc);
                    continue;
                }

                Country ac = delegate.countries.get(sub.countryID);
                String ms = "";
                if(ac == null) {
                    ms = sub.year + "  " + (String) getResources().getText(R.string.multiplecountries);
                } else {
                    ms = sub.year + "  " + ac.name;
                    if(sub.country2.length() > 0) {
                        Country bc = delegate.countries.get(sub.country2);
                        ms = sub.year + "  " + ac.name + " / " + bc.name;
                    }
                }
                // This one edition always shows the multiple-countries text, whatever countries
                // are stored for it.
                if(sub.name.equalsIgnoreCase("AFC Asian Cup 2007")) {
                    ms = sub.year + "  " + (String) getResources().getText(R.string.multiplecountries);
                }
                lc.mainText = ms;
                lc.tournament = sub;
                cells.add(lc);
            }
        }

        // Visibility is restored here because onResume hides the list before building or loading.
        cupTable.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress bar and starts a background fetch of the editions with the user's id,
     * session id and the tournament's dbTournament key; the reply reaches processTournaments on
     * the main thread.
     */
    private void loadTournaments() {
        String dbId = delegate.gUserDBID;
        String sid = delegate.gUserSID;

        pb.setVisibility(View.VISIBLE);

        LoadTournamentsTask lq = new LoadTournamentsTask();
        lq.execute(new String[] {dbId, sid, delegate.selectedTournament.dbTournament});
    }

    private void processTournaments(String jsonString) {
        // The task can complete after the user has left, so a finishing or destroyed activity
        // ignores the result. The "error" check drops the task's failure marker and also any reply
        // that contains that word anywhere.
        if(isFinishing() || isDestroyed()) return;
        pb.setVisibility(View.INVISIBLE);
        if(jsonString.contains("error")) return;
        try {
            JSONObject json = new JSONObject(jsonString);
            delegate.out2("Received " + json.length() + " tournaments!");

            // An empty object leaves indLoaded false, so the next resume fetches again.
            if (json.length() == 0) {
                return;
            }

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String t = keys.next();
                String data = json.getString(t);
                // Each value is a bracketed list of quoted fields
                data = data.substring(1, data.length() - 1);
                // Splitting on commas and then removing the first and last character of each piece
                // strips the quotes. Fields are name, year, first country, second country and
                // dbid, so ["Cup","2004","A","","77"] gives name Cup, year 2004 and dbid 77.
                // Countries found in delegate.countries are stored by their dbID; unknown ones
                // leave the field untouched.
                String[] separated = data.split(",");
                String n = separated[0];
                n = n.substring(1, n.length() - 1);
                Tournament tm = new Tournament(n);
                n = separated[1];
                n = n.substring(1, n.length() - 1);
                // parseInt throws on a non-numeric year, which ends the whole loop in the catch
                // below while keeping the editions already added.
                tm.year = Integer.parseInt(n);
                n = separated[2];
                n = n.substring(1, n.length() - 1);
                Country cnt = delegate.countries.get(n);
                if (cnt != null) tm.countryID = cnt.dbID;
                n = separated[3];
                n = n.substring(1, n.length() - 1);
                cnt = delegate.countries.get(n);
                if (cnt != null) tm.country2 = cnt.dbID;
                n = separated[4];
                n = n.substring(1, n.length() - 1);
                tm.dbid = n;
                // After each added edition the list is re-sorted newest first, marked loaded and
                // the cells rebuilt, so the screen matches the data whichever entry is parsed
                // last.
                delegate.selectedTournament.indTournaments.add(tm);
                Collections.sort(delegate.selectedTournament.indTournaments, new TournamentsActivity.compareYears());
                delegate.selectedTournament.indLoaded = true;
                createCells();
            }
        } catch (Exception e) {
            delegate.out2("PARSE EXCEPTION!!");
            delegate.out2(e.getMessage());
        }
    }

    /**
     * Orders editions newest first: compare(2008, 2004) returns 2004 - 2008 = -4, so 2008 comes
     * before 2004.
     */
    protected class compareYears implements Comparator<Tournament> {
        public int compare(Tournament one, Tournament two) {
            return (two.year - one.year);
        }
    }

    private void loadFixtures() {
        String subStatus = delegate.subscriptionStatus;

        // Fixtures are only loaded for subscribers
        if(!(subStatus.equalsIgnoreCase("subscribed") || (subStatus.equalsIgnoreCase("grace")))) {
            // Other statuses mark fixtures as loaded without any request, so from then on onResume
            // goes straight to createCells, which adds fixture rows only if the list already holds
            // matches.
            delegate.selectedTournament.fixLoaded = true;
            createCells();
            return;
        }


        pb.setVisibility(View.VISIBLE);
        delegate.out2("Loading fixtures: " + delegate.selectedTournament.dbid);
        // Sends the user id, session id and the tournament's own dbid; processFixtures receives
        // the reply on the main thread.
        LoadFixturesTask fx = new LoadFixturesTask();
        fx.execute(new String[] {delegate.gUserDBID, delegate.gUserSID, delegate.selectedTournament.dbid});
    }

    /**
     * Runs the request on a background thread. Any exception, including a network failure or an
     * HTTP error status that makes getInputStream throw, becomes the string "error" for the
     * main-thread handler.
     */
    private class LoadFixturesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String urlString = "https://api.sportsdata.example/findfixturescupidext";
            try {
                URL url = new URL(urlString);

                // A LinkedHashMap keeps the parameters in insertion order; each key and value is
                // URL-encoded as UTF-8 and joined as key=value pairs separated by '&', ending with
                // gf=json&ticket=1.
                Map<String, Object> rawParameters = new LinkedHashMap<String, Object>();
                rawParameters.put("gUserDBID", params[0]);
                rawParameters.put("gSID", params[1]);
                rawParameters.put("cupID", params[2]);
                rawParameters.put("gf", "json");
                rawParameters.put("ticket", "1");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : rawParameters.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the UTF-8 body, not its character count;
                // setDoOutput must come before getOutputStream for the body to be sent.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Bounds only the connect phase at 60 seconds.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads the decoded reply one character at a time until read returns -1 at end of
                // stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();
                return (response);

            } catch (Exception e) {
                return("error");
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            processFixtures(jsonString);
        }
    }


    /**
     * Parses the fixtures reply into delegate.selectedTournament.fixtures, then sorts them and
     * rebuilds the cells.
     */
    private void processFixtures(String jsonString) {
        if(isFinishing() || isDestroyed()) return;
        pb.setVisibility(View.INVISIBLE);
        if(jsonString.contains("error")) return;

        try {
            JSONObject json = new JSONObject(jsonString);
            // An empty reply means no fixtures: the list is marked loaded and rebuilt, and later
            // resumes do not fetch again.
            if (json.length() == 0) {
                delegate.selectedTournament.fixLoaded = true;
                createCells();
                return;
            }

            // Cleared only once a non-empty reply has parsed, so an error or empty reply keeps the
            // previous list.
            delegate.selectedTournament.fixtures.clear();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String t = keys.next();
                String data = json.getString(t);
                // Values are stripped as in processTournaments; index 0 is the date string, 1 and
                // 2 the home and away keys, 3 the kickoff, 5 the competition, 6 the ground, 7 the
                // ticket flag and 8 onward the badge types. The JSON key becomes the fixture id.
                data = data.substring(1, data.length() - 1);
                String[] separated = data.split(",");
                String n = separated[0];
                n = n.substring(1, n.length() - 1);
                Date rdate = new Date(delegate.dbStringAsMS(n));
                Match m = new Match(rdate);
                m.fixtureID = t;
                n = separated[1];
                String hm = n.substring(1, n.length() - 1);
                n = separated[2];
                String aw = n.substring(1, n.length() - 1);
                n = separated[5];
                String ns = n.substring(1, n.length() - 1);
                // A "prefix|competition" value marks a national-team match
                int fi = ns.indexOf('|');
                // fi must be above 0, so a leading '|' counts as a club match. For "n|World Cup"
                // sep[0] is "n", the competition becomes "World Cup" and both teams are looked up
                // as "n" plus their keys, the same prefixes createCells puts in the finals search.
                if(fi > 0) {
                    String[] sep = ns.split("\\|");
                    String comp = ns.substring(fi + 1);
                    m.competition = comp;
                    String home = sep[0] + hm;
                    String away = sep[0] + aw;
                    m.homeTeam = delegate.nationalTeams.get(home);
                    m.awayTeam = delegate.nationalTeams.get(away);
                } else {
                    m.homeTeam = delegate.addClubIfNotExists(hm);
                    m.awayTeam = delegate.addClubIfNotExists(aw);
                    m.competition = ns;
                }

                // A match whose home or away team can't be resolved is dropped before the rest of
                // its fields are read.
                if (m.homeTeam == null || m.awayTeam == null) continue;

                n = separated[3];
                n = n.substring(1, n.length() - 1);
                m.kickoff = n;

                // Competitions shorter than three characters count as missing, so the row falls
                // back to the home team's league name.
                if(m.competition.length() < 3) m.competition = "";
                m.competition = delegate.localizeComp(m.competition);

                n = separated[6];
                n = n.substring(1, n.length() - 1);
                Ground g;
                // A ground value containing '|' is handed to the application to find or create; a
                // plain value is looked up as an existing ground key.
                if(n.contains("|")) {
                    g = delegate.addGroundIfNotExists(n);
                } else {
                    g = delegate.grounds.get(n);
                }
                m.ground = g;

                n = separated[7];
                n = n.substring(1, n.length() - 1);
                // Only "1", compared ignoring case, marks a ticket.
                if (n.equalsIgnoreCase("1")) {
                    m.hasTicket = true;
                } else {
                    m.hasTicket = false;
                }

                // Badge types come as one field, or as two when the quoted list itself held a
                // comma and was split apart: pieces "3 and 7" with their outer quotes are rejoined
                // and unquoted into 3,7. Each number maps to a badge category: a derby sets
                // isDerby and derbyName, grid 1 sets isBadgeTournament, grid 0 sets
                // isOpenCloseMatch and derbyName. A non-numeric type throws into the catch below.
                if(separated.length > 8) {
                    n = separated[8];
                    n = n.substring(1, n.length() - 1);
                    String badgecatarr = n;
                    if(separated.length > 9) {
                        n = separated[8] + ',' + separated[9];
                        n = n.replace("\"","");
                        badgecatarr = n;
                    }
                    if(badgecatarr.length() > 0) {
                        delegate.out2("Badges: " + badgecatarr);
                        String[] btp = badgecatarr.split(",");
                        for(String bt : btp) {
                            int btpn = Integer.parseInt(bt);
                            Badge b = delegate.getBadgeCategoryForType(btpn);
                            if(b.isDerby) {
                                m.isDerby = true;
                                m.derbyName = b.txt;
                            } else if (b.grid == 1) {
                                m.isBadgeTournament = true;
                            } else if (b.grid == 0) {
                                m.isOpenCloseMatch = true;
                                m.derbyName = b.txt;
                            }
                        }
                    }
                }
                delegate.selectedTournament.fixtures.add(m);
            }
        } catch(Exception e) {
            // A parse failure returns before fixLoaded is set, so the next resume fetches again.
            delegate.out2(e.getMessage());
            return;
        }

        delegate.selectedTournament.fixLoaded = true;

        // Sorting by date then kickoff is what lets createCells add a header each time the date
        // changes.
        Collections.sort(delegate.selectedTournament.fixtures, new compareFixtureDates());
        delegate.out2("Got " + delegate.selectedTournament.fixtures.size() + " fixtures.");
        createCells();
        return;
    }

    /**
     * Orders by Date, then by kickoff text compared as strings, so on the same date "15:00" comes
     * before "20:45".
     */
    protected class compareFixtureDates implements Comparator<Match> {
        public int compare(Match one, Match two) {
            int crit = one.date.compareTo(two.date);
            if(crit != 0) return crit;
            else {
                return one.kickoff.compareTo(two.kickoff);
            }
        }
    }

    /**
     * Same request pattern as LoadFixturesTask against the tournaments endpoint, sending the
     * dbTournament key as "tment" and no ticket flag.
     */
    private class LoadTournamentsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String urlString = "https://api.sportsdata.example/gettournaments3";
            try {
                URL url = new URL(urlString);

                Map<String, Object> rawParameters = new LinkedHashMap<String, Object>();
                rawParameters.put("gUserDBID", params[0]);
                rawParameters.put("gSID", params[1]);
                rawParameters.put("tment", params[2]);
                rawParameters.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : rawParameters.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                String response = sb.toString();
                return (response);

            } catch (Exception e) {
                return("error");
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            processTournaments(jsonString);
        }
    }

    /**
     * Reads a static int field by name from the given R class by reflection; the argument to
     * getInt is ignored for static fields. Any lookup failure prints the stack trace and returns
     * -1.
     */
    private static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * getItem returns an empty string and getView reads cells by position, so the item id is just
     * the position.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public String getItem(int i) {
            return "";
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;

            Tournament t = delegate.selectedTournament;
            final ListCell currentCell = cells.get(position);

            // Picker rows are used for every cell of a tournament with editions and for the
            // qualification and past-finals rows; header and match layouts appear only for single
            // competitions. Each call inflates a new layout chosen by cell kind.
            if (t.dbTournament.length() > 0 || (!currentCell.special && currentCell.match == null)) {
                vi = mInflater.inflate(R.layout.pickercell, parent, false);
                TextView textlabel = (TextView) vi.findViewById(R.id.textlabel);
                textlabel.setText(currentCell.mainText);
                textlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // Rows alternate colours, odd positions row1color and even ones row2color;
                // positions count header rows too.
                if(position % 2 != 0) {
                    vi.setBackgroundColor(getResources().getColor(R.color.row1color));
                } else {
                    vi.setBackgroundColor(getResources().getColor(R.color.row2color));
                }
            } else {
                // Date headers reuse the country header layout with its visit count hidden.
                if (currentCell.special) {
                    vi = mInflater.inflate(R.layout.countryheader3, parent, false);
                    TextView countryheadername = (TextView) vi.findViewById(R.id.countryheadername);
                    countryheadername.setText(currentCell.mainText);
                    TextView countryvisits = (TextView) vi.findViewById(R.id.countryvisits);
                    countryvisits.setVisibility(View.INVISIBLE);
                    countryheadername.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                    vi.setBackgroundColor(getResources().getColor(R.color.headercolor));
                } else {
                    // Derby and open/close matches get the highlighted layout: bakgr1 behind
                    // derbies, bakgr3 for open/close matches (which wins when both are set), white
                    // text, and derbyName upper-cased in bold in the ground label; the date label
                    // shows the competition and the competition label the ground name.
                    if((currentCell.match != null && currentCell.match.isDerby) || (currentCell.match != null && currentCell.match.isOpenCloseMatch)) {
                        vi = mInflater.inflate(R.layout.matchlogocell2yt, parent, false);
                        final TextView competitionlabel = (TextView) vi.findViewById(R.id.matchcomplabel);
                        final TextView matchdatelabel = (TextView) vi.findViewById(R.id.matchdatelabel);
                        final TextView hometeamlabel = (TextView) vi.findViewById(R.id.hometeamlabel);
                        final TextView matchgroundlabel = (TextView) vi.findViewById(R.id.matchgroundlabel);
                        final TextView awayteamlabel = (TextView) vi.findViewById(R.id.awayteamlabel);
                        TextView scorelabel = (TextView) vi.findViewById(R.id.scorelabel);
                        ImageView yticon = (ImageView) vi.findViewById(R.id.yticon);

                        vi.setBackground(getResources().getDrawable(R.drawable.bakgr1));
                        if(currentCell.match.isOpenCloseMatch) vi.setBackground(getResources().getDrawable(R.drawable.bakgr3));
                        if(currentCell.match.competition.length() > 0 ) {
                            matchdatelabel.setText(delegate.localizeComp(currentCell.match.competition));
                        } else {
                            matchdatelabel.setText(currentCell.match.homeTeam.pLeague.name);
                        }
                        matchdatelabel.setTextColor(Color.WHITE);
                        competitionlabel.setText(currentCell.match.ground.name);
                        competitionlabel.setTextColor(Color.WHITE);
                        hometeamlabel.setText(currentCell.match.homeTeam.name);
                        awayteamlabel.setText(currentCell.match.awayTeam.name);
                        hometeamlabel.setTextColor(Color.WHITE);
                        awayteamlabel.setTextColor(Color.WHITE);
                        scorelabel.setTextColor(Color.WHITE);
                        String ks = currentCell.match.kickoff;
                        // An empty kickoff shows a dash.
                        if(ks.length() == 0) ks = "-";
                        scorelabel.setText(ks);
                        matchgroundlabel.setVisibility(View.VISIBLE);
                        matchgroundlabel.setTextColor(Color.WHITE);
                        matchgroundlabel.setText(currentCell.match.derbyName.toUpperCase());
                        matchgroundlabel.setTypeface(null, Typeface.BOLD);

                        // Logos are skipped for teams added by the user; national teams use the
                        // bundled "c" plus country dbID drawable, clubs a Glide download with a
                        // placeholder.
                        Club d = currentCell.match.homeTeam;
                        if(!d.addedByUser) {
                            if (d.nationalTeam) {
                                String clogoname = "c" + delegate.getNKCountry(d.nk).dbID;
                                ImageView hometeamlogo = (ImageView) vi.findViewById(R.id.hometeamlogo);
                                int resID = -1;
                                try {
                                    Field ResId = R.drawable.class.getField(clogoname);
                                    resID = ResId.getInt(null);
                                } catch (Exception e) {
                                    resID = -1;
                                }
                                if (resID > -1) {
                                    hometeamlogo.setImageResource(resID);
                                }
                            } else {
                                ImageView hometeamlogo = (ImageView) vi.findViewById(R.id.hometeamlogo);
                                String cLogoURL = "https://img.sportsdata.example/" + d.dbID + ".png";
                                Glide.with(getApplicationContext()).load(cLogoURL).placeholder(R.drawable.defaultclublogo).into(hometeamlogo);
                            }
                        }

                        Club a = currentCell.match.awayTeam;
                        if(!a.addedByUser) {
                            if (a.nationalTeam) {
                                String clogoname = "c" + delegate.getNKCountry(a.nk).dbID;
                                ImageView awayteamlogo = (ImageView) vi.findViewById(R.id.awayteamlogo);
                                int resID = -1;
                                try {
                                    Field ResId = R.drawable.class.getField(clogoname);
                                    resID = ResId.getInt(null);
                                } catch (Exception e) {
                                    resID = -1;
                                }
                                if (resID > -1) {
                                    awayteamlogo.setImageResource(resID);
                                }
                            } else {
                                ImageView awayteamlogo = (ImageView) vi.findViewById(R.id.awayteamlogo);
                                String cLogoURL = "https://img.sportsdata.example/" + a.dbID + ".png";
                                Glide.with(getApplicationContext()).load(cLogoURL).placeholder(R.drawable.defaultclublogo).into(awayteamlogo);
                            }
                        }

                        // The ticket image is looked up by name by reflection and shown only when
                        // the match has a ticket; GONE removes the icon's space otherwise.
                        if (currentCell.match.hasTicket) {
                            int resID = -1;
                            try {
                                Field ResId = R.drawable.class.getField("icon_ticket");
                                resID = ResId.getInt(null);
                            } catch (Exception e) {
                                resID = -1;
                            }
                            if (resID > -1) {
                                yticon.setImageResource(resID);
                            }
                            yticon.setVisibility(View.VISIBLE);
                        } else {
                            yticon.setVisibility(View.GONE);
                        }

                    } else {
                        // Plain match rows show the competition text chosen in createCells in the
                        // date label, the ground name in the competition label, and teams and
                        // kickoff, all in blacklabelcolor on alternating row colours; the ticket
                        // icon here only toggles visibility, with its image taken from the layout.
                        vi = mInflater.inflate(R.layout.matchlogocellyt, parent, false);
                        final TextView competitionlabel = (TextView) vi.findViewById(R.id.matchcomplabel);
                        final TextView matchdatelabel = (TextView) vi.findViewById(R.id.matchdatelabel);
                        final TextView hometeamlabel = (TextView) vi.findViewById(R.id.hometeamlabel);
                        final TextView awayteamlabel = (TextView) vi.findViewById(R.id.awayteamlabel);
                        TextView scorelabel = (TextView) vi.findViewById(R.id.scorelabel);
                        ImageView yticon = (ImageView) vi.findViewById(R.id.yticon);

                        if (currentCell.match.hasTicket) {
                            yticon.setVisibility(View.VISIBLE);
                        } else {
                            yticon.setVisibility(View.GONE);
                        }

                        competitionlabel.setText(currentCell.match.ground.name);
                        matchdatelabel.setText(currentCell.mainText);
                        hometeamlabel.setText(currentCell.match.homeTeam.name);
                        awayteamlabel.setText(currentCell.match.awayTeam.name);
                        String ks = currentCell.match.kickoff;
                        if(ks.length() == 0) ks = "-";
                        scorelabel.setText(ks);

                        Club d = currentCell.match.homeTeam;
                        if(!d.addedByUser) {
                            if (d.nationalTeam) {
                                String clogoname = "c" + delegate.getNKCountry(d.nk).dbID;
                                ImageView hometeamlogo = (ImageView) vi.findViewById(R.id.hometeamlogo);
                                int resID = -1;
                                try {
                                    Field ResId = R.drawable.class.getField(clogoname);
                                    resID = ResId.getInt(null);
                                } catch (Exception e) {
                                    resID = -1;
                                }
                                if (resID > -1) {
                                    hometeamlogo.setImageResource(resID);
                                }
                            } else {
                                ImageView hometeamlogo = (ImageView) vi.findViewById(R.id.hometeamlogo);
                                String cLogoURL = "https://img.sportsdata.example/" + d.dbID + ".png";
                                Glide.with(getApplicationContext()).load(cLogoURL).placeholder(R.drawable.defaultclublogo).into(hometeamlogo);
                            }
                        }

                        Club a = currentCell.match.awayTeam;
                        if(!a.addedByUser) {
                            if (a.nationalTeam) {
                                String clogoname = "c" + delegate.getNKCountry(a.nk).dbID;
                                ImageView awayteamlogo = (ImageView) vi.findViewById(R.id.awayteamlogo);
                                int resID = -1;
                                try {
                                    Field ResId = R.drawable.class.getField(clogoname);
                                    resID = ResId.getInt(null);
                                } catch (Exception e) {
                                    resID = -1;
                                }
                                if (resID > -1) {
                                    awayteamlogo.setImageResource(resID);
                                }
                            } else {
                                ImageView awayteamlogo = (ImageView) vi.findViewById(R.id.awayteamlogo);
                                String cLogoURL = "https://img.sportsdata.example/" + a.dbID + ".png";
                                Glide.with(getApplicationContext()).load(cLogoURL).placeholder(R.drawable.defaultclublogo).into(awayteamlogo);
                            }
                        }

                        matchdatelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        competitionlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        hometeamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        awayteamlabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                        if(position % 2 != 0) {
                            vi.setBackgroundColor(getResources().getColor(R.color.row1color));
                        } else {
                            vi.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                    }
                }
            }
            return vi;
        }
    }
}
