/*
 * Shows the matches of the selected sub-tournament as a list grouped by stage, and lets the user
 * record a visit to a played match. onResume sets the display flags addSpecial and showStadiums
 * and rebuilds the rows with createCells. If the sub-tournament holds no matches yet, onResume
 * starts one of two loaders, and processBucketMatches parses the downloaded text into Match
 * objects kept on the shared GroundhopperApplication state. After parsing, played matches at
 * visited grounds are sent to CheckVisitsTask, and processCheck marks the ones the server returns
 * as registered. Tapping "+" runs registerMatch, showOptions, saveMatchToServer and SaveMatchTask,
 * and processSaveMatchResponse records the reply on the match and its ground.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.ArrayUtils;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A portrait-only list screen whose rows come from cells, with an optional fixed grounds row at
 * position 0 that shifts every cell index by one.
 */
public class TournamentMatchActivity extends AppCompatActivity {

    /**
     * The application object holding the selected tournament, the sub-tournament, and the ground
     * and team lookups; the screen reads and writes it directly rather than keeping its own copy.
     */
    private GroundhopperApplication delegate;
    private ListView matchList;
    /**
     * Rows below the optional grounds row: stage headers (special) and match rows, rebuilt from
     * selectedSubTournament.matches by createCells.
     */
    private ArrayList<ListCell> cells;
    /**
     * Matches parsed from the latest download before they are handed to the sub-tournament;
     * cleared at the start of every parse.
     */
    private ArrayList<Match> tmpMatches;
    private MyAdapter mAdapter;
    /**
     * When true, stage header rows are added and match rows use the layout that puts the ground
     * name in the competition label.
     */
    private boolean addSpecial;
    /**
     * When true, list position 0 is the fixed grounds row, so cell index = list position - 1 in
     * the click handler, the adapter and getCount.
     */
    private boolean showStadiums;
    private TextView headerText;
    /**
     * Picks which loader onResume starts; recomputed on every resume from a fixed set of
     * tournament names.
     */
    private boolean isClubTournament = false;
    private ProgressBar progressBar;
    /**
     * Match of the last tapped row or "+" button; showOptions and saveMatchToServer read it, and
     * SaveMatchTask captures it when created.
     */
    private Match selMatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yearpicker);
        matchList = findViewById(R.id.yearlist);
        delegate = (GroundhopperApplication) getApplicationContext();
        // Without initialised application state, the app restarts from its launch activity.
        // finish() only schedules closing, so onCreate returns right after it; the lines below do
        // not run.
        if (delegate == null || !delegate.initiated) {
            Context context = getBaseContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // These views and lists are only set up after the state check passes, so onResume relies
        // on onCreate having reached this point.
        progressBar = findViewById(R.id.pbar);
        headerText = findViewById(R.id.headerText);
        cells = new ArrayList<>();
        tmpMatches = new ArrayList<>();
        mAdapter = new MyAdapter();
        // Runs before onResume has set addSpecial, which is still false here, so any headers only
        // appear after onResume rebuilds the cells.
        createCells();
        matchList.setAdapter(mAdapter);
        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With the grounds row shown, position 0 opens TournamentActivity instead of a
                // match.
                if (position == 0 && showStadiums) {
                    Intent intent = new Intent(TournamentMatchActivity.this, TournamentActivity.class);
                    startActivity(intent);
                } else {
                    // Undo the grounds-row offset: list position 3 becomes cells index 2.
                    if (showStadiums) {
                        position--;
                    }
                    ListCell listcell = cells.get(position);
                    // Header rows ignore taps; only match rows open a detail screen.
                    if (!listcell.special) {
                        selMatch = listcell.match;
                        // Played matches open HistMatchActivity with extra "PK" = 0. Fixtures open
                        // FutureMatchActivity, but only when a ground is set. Both routes first
                        // store the ground and match on the application object for the next screen
                        // to read.
                        if (!selMatch.isFixture) {
                            delegate.selectedGround = selMatch.ground;
                            delegate.selectedMatch = selMatch;
                            Intent intent = new Intent(TournamentMatchActivity.this, HistMatchActivity.class);
                            intent.putExtra("PK", 0);
                            startActivity(intent);
                        }
                        else {
                            Ground grnd = selMatch.ground;
                            if (grnd != null) {
                                delegate.selectedGround = grnd;
                                delegate.selectedMatch = selMatch;
                                Intent intent = new Intent(TournamentMatchActivity.this, FutureMatchActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume; shown again only if a download starts below.
        progressBar.setVisibility(View.INVISIBLE);
        if (delegate != null && delegate.initiated) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Dark status bar icons are requested when the UI is not in night mode, so they stay
            // visible on a light bar.
            boolean darkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkMode, TournamentMatchActivity.this);
            delegate.out2("TOURNAMENT: " + delegate.selectedTournament.name);
            // Case-insensitive comparison against a fixed list of names. A match makes the
            // sub-tournament load through LoadMatchesFromBucketExt.
            isClubTournament = delegate.selectedTournament.name.equalsIgnoreCase("@conifawc") || delegate.selectedTournament.name.equalsIgnoreCase("@fifacwc");
            isClubTournament |= delegate.selectedTournament.name.equalsIgnoreCase("Copa Libertadores") || delegate.selectedTournament.name.equalsIgnoreCase("Copa Sudamericana");
            isClubTournament |= delegate.selectedTournament.name.equalsIgnoreCase("UEFA Champions League") || delegate.selectedTournament.name.equalsIgnoreCase("UEFA Europa League");
            delegate.out2("Club tournament: " + isClubTournament);
            // The header shows the sub-tournament name. Any "FIFA World Cup" substring is replaced
            // by the localized fifawc string, and an exact "UEFA Cup" becomes "UEFA Europa
            // League".
            String tourn = delegate.selectedSubTournament.name;
            String fifacwc = (String) getResources().getText(R.string.fifawc);
            String euro = (String) getResources().getText(R.string.uefaem);
            tourn = tourn.replace("FIFA World Cup", fifacwc);
            if (tourn.equalsIgnoreCase("UEFA Cup")) {
                tourn = "UEFA Europa League";
            }
            headerText.setText(tourn);
            // Headers are dropped for names containing "FIFA Club World Cup" or when the
            // sub-tournament has no grounds; the grounds row is dropped only in the second case.
            // Example: zero grounds gives addSpecial = false and showStadiums = false.
            addSpecial = !delegate.selectedSubTournament.name.contains("FIFA Club World Cup");
            if (delegate.selectedSubTournament.grounds.size() == 0) {
                addSpecial = false;
            }
            showStadiums = true;
            if (delegate.selectedSubTournament.grounds.size() == 0) {
                showStadiums = false;
            }
            // Cells must be rebuilt with the new flags before notifying, because the adapter
            // indexes cells directly.
            createCells();
            mAdapter.notifyDataSetChanged();
            // Downloads only when the sub-tournament has no matches. Parsed matches stay on the
            // application state, so coming back to this screen does not fetch again.
            if (delegate.selectedSubTournament.matches.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
                if (isClubTournament) {
                    new LoadMatchesFromBucketExt().execute();
                } else {
                    new LoadMatchesFromBucket().execute();
                }
            }
        } else {
            // Without initialised state the user is sent to UserDrawerActivity and this screen
            // closes.
            Intent intent = new Intent(TournamentMatchActivity.this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Does not call super, so the framework saves no view state here; the list is rebuilt from
     * application state in onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
    }

    /**
     * Likewise does not call super, so nothing is restored; onResume rebuilds the rows.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stay in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Downloads the sub-tournament's "tourn<dbid>.data" file as one string off the main thread and
     * hands it to processBucketMatches on the main thread.
     */
    private class LoadMatchesFromBucket extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... str) {
            String result = "error";
            try {
                delegate.out2("Loading tournament matches: " + delegate.selectedSubTournament.dbid);
                String url = "https://files.sample.example/tourn" + delegate.selectedSubTournament.dbid + ".data";
                delegate.out2("URL: " + url);
                URL u = new URL(url);
                // The "\\A" delimiter makes the whole stream a single token. An empty stream
                // throws NoSuchElementException and yields "zero"; any other failure yields
                // "error".
                result = new Scanner(u.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException exc) {
                result = "zero";
            } catch (Exception exc) {
                result = "error";
            }
            delegate.out2("Done loading matches");
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            processBucketMatches(response);
        }
    }

    /**
     * Same as LoadMatchesFromBucket but reads "tournext<dbid>.data", used for club tournaments;
     * the text goes through the same parser.
     */
    private class LoadMatchesFromBucketExt extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... str) {
            String result = "error";
            try {
                delegate.out2("Loading tournament matches: " + delegate.selectedSubTournament.dbid);
                String url = "https://files.sample.example/tournext" + delegate.selectedSubTournament.dbid + ".data";
                delegate.out2("URL: " + url);
                URL u = new URL(url);
                result = new java.util.Scanner(u.openStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException exc) {
                result = "zero";
            } catch (Exception exc) {
                result = "error";
            }
            delegate.out2("Done loading matches");
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            processBucketMatches(response);
        }
    }

    /**
     * POSTs the user id, session id and a comma-separated list of match IDs (params in that order)
     * and returns the raw reply body, or "error" on any exception.
     */
    private class CheckVisitsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.sample.example/checktournvisits");
                // LinkedHashMap keeps insertion order, so the body is
                // "gUserDBID=..&gSID=..&mids=..".
                Map<String, String> dataParams = new LinkedHashMap<>();

                dataParams.put("gUserDBID", params[0]);
                dataParams.put("gSID", params[1]);
                dataParams.put("mids", params[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : dataParams.entrySet()) {
                    // A '&' goes before every pair but the first; keys and values are URL-encoded
                    // as UTF-8.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the encoded byte count, not the character count, so non-ASCII
                // values are measured correctly.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                // Writing the body before getInputStream is needed: reading the input first would
                // send the request without it.
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads one char at a time until read() returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                return sb.toString();
            } catch (Exception exc) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processCheck(response);
        }
    }

    private void processBucketMatches(String response) {
        // The download can finish after the screen has closed; the views are then left untouched.
        if (isFinishing() || isDestroyed()) { return; }
        progressBar.setVisibility(View.INVISIBLE);
        delegate.out2(response);
        tmpMatches.clear();
        // This is a substring test, so any body containing "error" is treated as a failure. The
        // "zero" result for an empty body is not caught here; it fails on parts[1] below. A second
        // load, started by a resume while the first was under way, finds the matches there and
        // adds them no second time.
        if (response.contains("error") || delegate.selectedSubTournament.matches.size() > 0) {
            return;
        }
        // The text has two sections split by "-@--@-": grounds joined by "@@", then match records.
        // Each ground string goes to addGroundIfNotExists, which has to run first because matches
        // look their ground up by ID.
        String[] parts = response.split("-@--@-");
        String[] grounds = parts[0].split("@@");
        for (String tmpStr : grounds) {
            delegate.addGroundIfNotExists(tmpStr);
        }
        int totalMP = 0;
        int totalFixtures = 0;
        String vgrnd = "";
        try {
            String allMatches = parts[1];
            // Records are separated by "/-/". Fields are split by "@@" as id, date, home, away,
            // competition, ground ID, then either two scores (played) or a kickoff (fixture).
            String[] matches = allMatches.split("/-/");
            for (String tmpStr : matches) {
                String[] mpart = tmpStr.split("@@");
                Boolean isFixture = false;
                String id = mpart[0];
                // An id containing "f" marks a fixture: matchDBID keeps the id as sent and
                // fixtureID drops the "f", so "f123" gives fixtureID "123". Played ids have every
                // "h" removed, so "h45" gives matchDBID "45".
                if (id.indexOf("f") > -1) {
                    isFixture = true;
                } else {
                    id = id.replace("h", "");
                }
                Date date = null;
                String mdate = mpart[1];
                delegate.out2(mdate);
                date = new Date(delegate.dbStringAsMS(mdate));
                Match newMatch = new Match(date);
                newMatch.matchDBID = id;
                if (isFixture) {
                    newMatch.fixtureID = id.replace("f","");
                }
                String hTeam = mpart[2];
                String aTeam = mpart[3];
                String comp = mpart[4];
                // A '|' in the competition field means national teams. The text before the first
                // '|' is prefixed to each team name to form the nationalTeams key, and the rest
                // becomes the competition. Example: "X|Group A" with home "H" looks up "XH" and
                // sets competition "Group A". Without '|', the teams are looked up or added as
                // clubs.
                int tmpIndex = comp.indexOf('|');
                if (tmpIndex > -1) {
                    newMatch.competition = comp.substring(tmpIndex + 1);
                    String[] cstab = comp.split("\\|");
                    String hKey = cstab[0] + hTeam;
                    String aKey = cstab[0] + aTeam;
                    newMatch.homeTeam = delegate.nationalTeams.get(hKey);
                    newMatch.awayTeam = delegate.nationalTeams.get(aKey);
                } else {
                    newMatch.homeTeam = delegate.addClubIfNotExists(hTeam);
                    newMatch.awayTeam = delegate.addClubIfNotExists(aTeam);
                    newMatch.competition = comp;
                }
                // Stage is derived from the untranslated competition, and later checks overwrite
                // earlier ones. "Semi Final" gives 3, and the plain "Final" test then skips it
                // because the stage is no longer -1. "Quarter Final" gives 2, a bare "Final" gives
                // 6, and "Round of 32" gives 7. Text with no keyword stays -1.
                newMatch.tournamentStage = -1;
                if (newMatch.competition.contains("Group")) {
                    newMatch.tournamentStage = 0;
                }
                if (newMatch.competition.contains("Round of 16")) {
                    newMatch.tournamentStage = 1;
                }
                if (newMatch.competition.contains("Quarter")) {
                    newMatch.tournamentStage = 2;
                }
                if (newMatch.competition.contains("Semi Final")) {
                    newMatch.tournamentStage = 3;
                }
                if (newMatch.competition.contains("Bronze")) {
                    newMatch.tournamentStage = 4;
                }
                if (newMatch.competition.contains("Third")) {
                    newMatch.tournamentStage = 4;
                }
                if (newMatch.competition.contains("Final Stage")) {
                    newMatch.tournamentStage = 5;
                }
                if (newMatch.competition.contains("Final") && newMatch.tournamentStage == -1) {
                    newMatch.tournamentStage = 6;
                }
                if (newMatch.competition.contains("Round of 32")) {
                    newMatch.tournamentStage = 7;
                }
                if (newMatch.competition.contains("Club World Cup Final")) {
                    newMatch.goesLast = true;
                }
                if (newMatch.competition.contains("ConIFA World Football Cup Final")) {
                    newMatch.goesLast = true;
                }
                // Localize comp
                newMatch.info = delegate.localizeComp(newMatch.competition);
                delegate.out2("LOCALIZED: " + newMatch.info);
                newMatch.competition = newMatch.info;
                int score1 = 0;
                int score2 = 0;
                // A record whose home or away team was not found is skipped without error.
                if (newMatch.homeTeam != null && newMatch.awayTeam != null) {
                    if (!isFixture) {
                        // A score that is not a number throws and ends the whole parse in the
                        // catch below.
                        score1 = Integer.parseInt(mpart[6]);
                        score2 = Integer.parseInt(mpart[7]);
                        newMatch.homeScore = score1;
                        newMatch.awayScore = score2;
                    }
                    String groundID = mpart[5];
                    // Only matches whose ground ID is known in delegate.grounds are kept; others
                    // are dropped.
                    Ground grnd = delegate.grounds.get(groundID);
                    if (grnd != null) {
                        newMatch.ground = grnd;
                        // Future match?
                        if (isFixture) {
                            // A fixture with no seventh field throws
                            // ArrayIndexOutOfBoundsException and gets an empty kickoff.
                            try {
                                String kickoff = mpart[6];
                                newMatch.kickoff = kickoff;
                            } catch (Exception exc) {
                                newMatch.kickoff = "";
                            }
                            newMatch.isFixture = true;
                            totalFixtures++;
                        } else {
                            totalMP++;
                        }
                        tmpMatches.add(newMatch);
                    }
                }
            }
        } catch (Exception exc) {
            delegate.out2("PARSE EXCEPTION!!");
            delegate.out2(exc.getMessage());
            return;
        }
        Boolean fifatourn = false;
        // For sub-tournaments whose dbid is in this list, the grounds from the matches are not
        // added, and both the grounds row and the headers are hidden below.
        String[] special = {"6436672938180608", "6381414358712320", "6337976602984448", "6387433889595392", "6357710971076608"};
        if (ArrayUtils.contains(special, delegate.selectedSubTournament.dbid)) {
            fifatourn = true;
        }
        if (!fifatourn) {
            for (Match tmpMatch : tmpMatches) {
                delegate.selectedSubTournament.addGround(tmpMatch.ground);
            }
        }
        delegate.out2("Tournament grounds: " + delegate.selectedSubTournament.grounds.size());
        // When the download holds only played matches or only fixtures, all are added in parse
        // order. When it holds both, removeOldFixtures drops fixtures already covered by a result.
        // Example: 10 played and 0 fixtures adds all 10 directly.
        if (totalMP == 0 || totalFixtures == 0) {
            for (Match tmpMatch : tmpMatches) {
                delegate.selectedSubTournament.addMatch(tmpMatch);
            }
        } else {
            removeOldFixtures();
        }
        delegate.out2("Tournament matches: " + delegate.selectedSubTournament.matches.size());
        // Recomputed because parsing may have added grounds since onResume; the rules match
        // onResume, and the dbid list above can override them.
        addSpecial = !delegate.selectedSubTournament.name.contains("FIFA Club World Cup");
        if (delegate.selectedSubTournament.grounds.size() == 0) {
            addSpecial = false;
        }
        showStadiums = true;
        if (delegate.selectedSubTournament.grounds.size() == 0) {
            showStadiums = false;
        }
        if (fifatourn) {
            showStadiums = false;
            addSpecial = false;
        }
        createCells();
        mAdapter.notifyDataSetChanged();
        // Collects the matchDBIDs of matches with an empty fixtureID whose ground has visited > 0,
        // comma-joined, for example "45,46". Only these are sent to the server check.
        for (Match tmpMatch : delegate.selectedSubTournament.matches) {
            if (tmpMatch.fixtureID.length() == 0) {
                if (tmpMatch.ground.visited > 0) {
                    if (vgrnd.length() == 0) {
                        vgrnd = tmpMatch.matchDBID;
                    } else {
                        vgrnd = vgrnd + "," + tmpMatch.matchDBID;
                    }
                }
            }
        }
        delegate.out2("Visited: " + vgrnd);
        // No request is sent when no match is at a visited ground.
        if (vgrnd.length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            new CheckVisitsTask().execute(delegate.gUserDBID, delegate.gUserSID, vgrnd);
        }
    }

    private void processCheck(String response) {
        // The check can finish after the screen has closed; nothing is updated then.
        if (isFinishing() || isDestroyed()) { return; }
        progressBar.setVisibility(View.INVISIBLE);
        delegate.out2(response);
        // The reply is read as comma-separated match IDs. Each ID flags the first match whose
        // matchDBID equals it, ignoring case. An empty reply changes nothing.
        if (response.length() > 0) {
            String[] mid = response.split(",");
            for (String m : mid) {
                for (Match xmatch : delegate.selectedSubTournament.matches) {
                    if (xmatch.matchDBID.equalsIgnoreCase(m)) {
                        xmatch.searchMatchAlreadyRegistered = true;
                        break;
                    }
                }
            }
            // Cells hold the same Match objects, so rebuilding and notifying redraws the flagged
            // rows in green without their "+" button.
            createCells();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits tmpMatches into played matches and fixtures, drops fixtures that a played match
     * replaces, and adds all played matches to the sub-tournament before the remaining fixtures.
     */
    private void removeOldFixtures() {
        ArrayList<Match> fixt = new ArrayList<>();
        ArrayList<Match> matches = new ArrayList<>();
        // Separate fixtures and played matches
        for (Match tmpMatch : tmpMatches) {
            if (tmpMatch.isFixture) {
                fixt.add(tmpMatch);
            } else {
                matches.add(tmpMatch);
            }
        }
        // A fixture is dropped when its DB date string equals the played match's and both teams
        // are the same objects (compared by reference). Only one fixture per played match is
        // removed, the last one found in the loop.
        for (Match match : matches) {
            String cDate = delegate.dateAsDBString(match.date);
            Boolean okremove = false;
            Match remm = null;
            for (Match fix : fixt) {
                if (cDate.equalsIgnoreCase(delegate.dateAsDBString(fix.date))) {
                    if (match.homeTeam == fix.homeTeam && match.awayTeam == fix.awayTeam) {
                        okremove = true;
                        remm = fix;
                    }
                }
            }
            if (okremove) {
                fixt.remove(remm);
            }
        }
        for (Match match : matches) {
            delegate.selectedSubTournament.addMatch(match);
        }
        for (Match match : fixt) {
            delegate.selectedSubTournament.addMatch(match);
        }
    }

    /**
     * Rebuilds cells from the sub-tournament's matches in their stored order; no matches means no
     * cells.
     */
    private void createCells() {
        cells.clear();
        if (delegate.selectedSubTournament.matches.size() == 0) {
            return;
        }
        ListCell listCell = new ListCell();
        listCell.special = true;
        // The stage-0 header is always placed first, and oldStage starts at 0, so stage-0 matches
        // at the head of the list get no second header.
        listCell.mainText = delegate.localizeStage(0);
        if (addSpecial) {
            cells.add(listCell);
        }
        int oldStage = 0;
        for (Match match : delegate.selectedSubTournament.matches) {
            // A header is added each time the stage differs from the previous match. Example:
            // stages 0,0,1 give [header 0, m, m, header 1, m]. When addSpecial is false, headers
            // are created but not added, so cells holds only match rows.
            if (match.tournamentStage != oldStage) {
                listCell = new ListCell();
                listCell.special = true;
                listCell.mainText = delegate.localizeStage(match.tournamentStage);
                if (addSpecial) {
                    cells.add(listCell);
                }
                oldStage = match.tournamentStage;
            }
            listCell = new ListCell();
            listCell.special = false;
            listCell.match = match;
            cells.add(listCell);
        }
    }

    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One extra row for the grounds entry when showStadiums is set.
            if (showStadiums) {
                return cells.size() + 1;
            }
            return cells.size();
        }

        @Override
        public String getItem(int i) {
            // Rows are drawn from cells in getView; getItem is not used for content here.
            return "";
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            View v;
            if (i == 0 && showStadiums) {
                // The grounds row uses fixed colours and the localized grounds label.
                v = mInflater.inflate(R.layout.pickercell, parent, false);
                TextView cellname = v.findViewById(R.id.textlabel);
                cellname.setText(getResources().getText(R.string.grounds));
                v.setBackgroundColor(Color.parseColor("#525e65"));
                cellname.setTextColor(Color.parseColor("#ffffff"));
            } else {
                if (showStadiums) {
                    // Same offset as the click handler, so i is now a cells index, and the row
                    // stripes and the "+" tag below use this shifted value.
                    i--;
                }
                ListCell listcell = cells.get(i);
                if (listcell.special) {
                    v = mInflater.inflate(R.layout.countryheader3, parent, false);
                    TextView cellname = v.findViewById(R.id.countryheadername);
                    cellname.setText(listcell.mainText);
                    TextView hiddenText = v.findViewById(R.id.countryvisits);
                    hiddenText.setVisibility(View.INVISIBLE);
                    cellname.setTextColor(getResources().getColor(R.color.headerlabelcolor));
                    v.setBackgroundColor(getResources().getColor(R.color.headercolor));
                } else {
                    if (addSpecial) {
                        // With headers shown, the competition label shows the ground name instead,
                        // since the header already names the stage.
                        v = mInflater.inflate(R.layout.matchlogocellplus, parent, false);
                        TextView matchcomp = v.findViewById(R.id.matchcomplabel);
                        TextView matchdate = v.findViewById(R.id.matchdatelabel);
                        TextView hometeam = v.findViewById(R.id.hometeamlabel);
                        TextView awayteam = v.findViewById(R.id.awayteamlabel);
                        TextView scorelabel = v.findViewById(R.id.scorelabel);
                        Button plusbutton = v.findViewById(R.id.plusbutton);
                        Match match = listcell.match;
                        matchcomp.setText(match.ground.name);
                        // Formats as full weekday, day, month name and year in the default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
                        matchdate.setText(sdf.format(match.date));
                        hometeam.setText(match.homeTeam.name);
                        awayteam.setText(match.awayTeam.name);
                        if (!match.isFixture) {
                            scorelabel.setText(match.homeScore + " - " + match.awayScore);
                        } else {
                            scorelabel.setText(match.kickoff);
                        }
                        Club homeTeam = match.homeTeam;
                        // National-team logos are bundled drawables named "c" plus the country
                        // dbID, resolved by reflection on R.drawable. A missing name leaves resID
                        // at -1, and the image view keeps its layout default.
                        if (homeTeam.nationalTeam) {
                            String logoName = "c" + delegate.getNKCountry(homeTeam.nk).dbID;
                            int resID = -1;
                            ImageView logoview = v.findViewById(R.id.hometeamlogo);
                            try {
                                resID = R.drawable.class.getField(logoName).getInt(null);
                            } catch (Exception exc) {
                            }
                            if (resID > -1) {
                                logoview.setImageResource(resID);
                            }
                        } else {
                            // Club logos are fetched by club dbID through Glide, with the default
                            // club logo shown until the image loads or if it fails.
                            ImageView logoview = v.findViewById(R.id.hometeamlogo);
                            String url = "https://img.sample.example/" + homeTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(logoview);
                        }
                        Club awayTeam = match.awayTeam;
                        if (awayTeam.nationalTeam) {
                            String logoName = "c" + delegate.getNKCountry(awayTeam.nk).dbID;
                            int resID = -1;
                            ImageView logoview = v.findViewById(R.id.awayteamlogo);
                            try {
                                resID = R.drawable.class.getField(logoName).getInt(null);
                            } catch (Exception exc) {
                            }
                            if (resID > -1) {
                                logoview.setImageResource(resID);
                            }
                        } else {
                            ImageView logoview = v.findViewById(R.id.awayteamlogo);
                            String url = "https://img.sample.example/" + awayTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(logoview);
                        }
                        matchdate.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        matchcomp.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        hometeam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        awayteam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        // Odd and even cell indexes alternate the two row colours.
                        if (i % 2 != 0) {
                            v.setBackgroundColor(getResources().getColor(R.color.row1color));
                        } else {
                            v.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                        // A registered match turns the row green with white text and hides "+". A
                        // played, unregistered match shows "+". Fixtures never show it.
                        if (match.searchMatchAlreadyRegistered) {
                            v.setBackgroundColor(Color.parseColor("#007d5c"));
                            matchdate.setTextColor(Color.parseColor("#ffffff"));
                            hometeam.setTextColor(Color.parseColor("#ffffff"));
                            awayteam.setTextColor(Color.parseColor("#ffffff"));
                            scorelabel.setTextColor(Color.parseColor("#ffffff"));
                            matchcomp.setTextColor(Color.parseColor("#ffffff"));
                            plusbutton.setVisibility(View.GONE);
                        } else if (!match.isFixture) {
                            plusbutton.setVisibility(View.VISIBLE);
                            // The tag carries the cells index (already shifted), which
                            // registerMatch reads back to find the match.
                            plusbutton.setTag("" + i);
                            plusbutton.setTextColor(Color.parseColor("#ffffff"));
                            plusbutton.setText("+");
                            plusbutton.setTextSize(18F);
                            // A focusable button inside a ListView row would take the row's
                            // clicks; turning focus off keeps onItemClick working.
                            plusbutton.setFocusable(false);
                            plusbutton.setFocusableInTouchMode(false);
                            plusbutton.setOnClickListener(registerMatch);
                        } else {
                            plusbutton.setVisibility(View.GONE);
                        }
                    } else {
                        // Without headers, the competition and the ground get separate labels.
                        v = mInflater.inflate(R.layout.matchlogocell2plus, parent, false);
                        TextView matchcomp = v.findViewById(R.id.matchcomplabel);
                        TextView matchground = v.findViewById(R.id.matchgroundlabel);
                        TextView matchdate = v.findViewById(R.id.matchdatelabel);
                        TextView hometeam = v.findViewById(R.id.hometeamlabel);
                        TextView awayteam = v.findViewById(R.id.awayteamlabel);
                        TextView scorelabel = v.findViewById(R.id.scorelabel);
                        Button plusbutton = v.findViewById(R.id.plusbutton);
                        Match match = listcell.match;
                        matchcomp.setText(match.competition);
                        matchground.setText(match.ground.name);
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
                        matchdate.setText(sdf.format(match.date));
                        hometeam.setText(match.homeTeam.name);
                        awayteam.setText(match.awayTeam.name);
                        if (!match.isFixture) {
                            scorelabel.setText(match.homeScore + " - " + match.awayScore);
                        } else {
                            scorelabel.setText(match.kickoff);
                        }
                        Club homeTeam = match.homeTeam;
                        if (homeTeam.nationalTeam) {
                            String logoName = "c" + delegate.getNKCountry(homeTeam.nk).dbID;
                            int resID = -1;
                            ImageView logoview = v.findViewById(R.id.hometeamlogo);
                            try {
                                resID = R.drawable.class.getField(logoName).getInt(null);
                            } catch (Exception exc) {
                            }
                            if (resID > -1) {
                                logoview.setImageResource(resID);
                            }
                        } else {
                            ImageView logoview = v.findViewById(R.id.hometeamlogo);
                            String url = "https://img.sample.example/" + homeTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(logoview);
                        }
                        Club awayTeam = match.awayTeam;
                        if (awayTeam.nationalTeam) {
                            String logoName = "c" + delegate.getNKCountry(awayTeam.nk).dbID;
                            int resID = -1;
                            ImageView logoview = v.findViewById(R.id.awayteamlogo);
                            try {
                                resID = R.drawable.class.getField(logoName).getInt(null);
                            } catch (Exception exc) {
                            }
                            if (resID > -1) {
                                logoview.setImageResource(resID);
                            }
                        } else {
                            ImageView logoview = v.findViewById(R.id.awayteamlogo);
                            String url = "https://img.sample.example/" + awayTeam.dbID + ".png";
                            Glide.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.defaultclublogo)
                                    .into(logoview);
                        }
                        matchdate.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        matchcomp.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        hometeam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        awayteam.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        scorelabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        // Only this layout has a separate ground label; the null check guards
                        // against it being absent.
                        if (matchground != null) {
                            matchground.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                        }
                        if (i % 2 != 0) {
                            v.setBackgroundColor(getResources().getColor(R.color.row1color));
                        } else {
                            v.setBackgroundColor(getResources().getColor(R.color.row2color));
                        }
                        if (match.searchMatchAlreadyRegistered) {
                            v.setBackgroundColor(Color.parseColor("#007d5c"));
                            matchdate.setTextColor(Color.parseColor("#ffffff"));
                            hometeam.setTextColor(Color.parseColor("#ffffff"));
                            awayteam.setTextColor(Color.parseColor("#ffffff"));
                            scorelabel.setTextColor(Color.parseColor("#ffffff"));
                            matchcomp.setTextColor(Color.parseColor("#ffffff"));
                            if (matchground != null) {
                                matchground.setTextColor(Color.parseColor("#ffffff"));
                            }
                            plusbutton.setVisibility(View.GONE);
                        } else if (!match.isFixture) {
                            plusbutton.setVisibility(View.VISIBLE);
                            plusbutton.setTag("" + i);
                            plusbutton.setTextColor(Color.parseColor("#ffffff"));
                            plusbutton.setText("+");
                            plusbutton.setTextSize(18F);
                            plusbutton.setFocusable(false);
                            plusbutton.setFocusableInTouchMode(false);
                            plusbutton.setOnClickListener(registerMatch);
                        } else {
                            plusbutton.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return v;
        }
    }

    /**
     * Reads the cells index from the button tag, stores the match in selMatch, and opens the
     * confirmation dialog unless the match is already registered.
     */
    View.OnClickListener registerMatch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof String) {
                int idx = Integer.parseInt((String) obj);
                ListCell listCell = cells.get(idx);
                selMatch = listCell.match;
                if (selMatch.searchMatchAlreadyRegistered) {
                    return;
                }
                showOptions();
            }
        }
    };

    private void showOptions() {
        // The prompt names both teams and the stored score, for example "A - B (2 - 1) ?".
        String message = "\n" + selMatch.homeTeam.name + " - " + selMatch.awayTeam.name + " (" + selMatch.homeScore + " - " + selMatch.awayScore + ") ?\n";
        String addstr = (String) this.getResources().getText(R.string.addvisit);
        String title = addstr + "?";
        AlertDialog.Builder b = new AlertDialog.Builder(this, 3);
        b.setMessage(message).setTitle(title).setIcon(R.drawable.mygroundsround64)
                .setPositiveButton((String) this.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving starts only when the user confirms; "no" just closes the dialog.
                        saveMatchToServer();
                    }
                })
                .setNegativeButton((String) this.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog d = b.create();
        d.show();
    }

    private void saveMatchToServer() {
        // beingRegistered stops a second request for the same match while one is pending; it is
        // cleared only when the save fails.
        if (selMatch.beingRegistered) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        selMatch.beingRegistered = true;
        String homeTeamDBID = selMatch.homeTeam.dbID;
        String awayTeamDBID = selMatch.awayTeam.dbID;
        String homeTeamNSI = "";
        String awayTeamNSI = "";
        // National teams are sent with team ID "0" and a "dbID|name" string instead, so the server
        // can tell them apart from clubs.
        if (selMatch.homeTeam.nationalTeam) {
            homeTeamNSI = selMatch.homeTeam.dbID + "|" + selMatch.homeTeam.name;
            homeTeamDBID = "0";
        }
        if (selMatch.awayTeam.nationalTeam) {
            awayTeamNSI = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
            awayTeamDBID = "0";
        }
        // Order matters: SaveMatchTask reads fields by position (0 user, 1 session, 2 ground, 3 to
        // 6 teams, 7 date, 8 and 9 scores, 10 attendance, 11 competition).
        String[] params = new String[15];
        SaveMatchTask task = new SaveMatchTask();
        params[0] = delegate.gUserDBID;
        params[1] = delegate.gUserSID;
        params[2] = selMatch.ground.dbID;
        params[3] = homeTeamDBID;
        params[4] = homeTeamNSI;
        params[5] = awayTeamDBID;
        params[6] = awayTeamNSI;
        params[7] = delegate.dateAsDBString(selMatch.date);
        params[8] = Integer.toString(selMatch.homeScore);
        params[9] = Integer.toString(selMatch.awayScore);
        params[10] = selMatch.attendance;
        params[11] = selMatch.competition;
        params[12] = "0";
        params[13] = selMatch.matchDBID;
        params[14] = selMatch.matchVisitDBID;
        task.execute(params);
    }

    /**
     * POSTs the visit as a form-encoded body and returns the raw reply, or "error" on any
     * exception; the reply is handled for the match captured when this task was created.
     */
    private class SaveMatchTask extends AsyncTask<String, Void, String> {
        // The match this save is for: selMatch moves on when the user taps another row meanwhile.
        private final Match match = selMatch;

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.sample.example/addmatchvisit");
                Map<String, String> dataParams = new LinkedHashMap<>();

                dataParams.put("gUserDBID", params[0]);
                dataParams.put("gSID", params[1]);
                dataParams.put("groundID", params[2]);
                dataParams.put("homeTeamID", params[3]);
                // The team name is added only when its ID is "0", which marks a national team.
                if (params[3] == "0") {
                    dataParams.put("homeTeamName", params[4]);
                }
                dataParams.put("awayTeamID", params[5]);
                if (params[5] == "0") {
                    dataParams.put("awayTeamName", params[6]);
                }
                dataParams.put("matchDate", params[7]);
                dataParams.put("homeScore", params[8]);
                dataParams.put("awayScore", params[9]);
                dataParams.put("attendance", params[10]);
                // The competition text is sent in the notes field.
                dataParams.put("notes", params[11]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : dataParams.entrySet()) {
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

                // Reading the input stream sends the request and waits for the server's answer.
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                return sb.toString();
            } catch (Exception exc) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            processSaveMatchResponse(response, match);
        }
    }

    /**
     * The parameter shadows the selMatch field, so the reply always updates the match the save was
     * started for.
     */
    private void processSaveMatchResponse(String s, Match selMatch) {
        // A failed save can be tried again, also when its reply arrives after the activity has closed.
        if (s.indexOf("error") != -1) { selMatch.beingRegistered = false; }
        if (isFinishing() || isDestroyed()) { return; }
        if (s.indexOf("error") != -1) {
            progressBar.setVisibility(View.INVISIBLE);
            showMsgError((String) getResources().getText(R.string.couldnotstorematch));
        } else {
            // A successful reply is "visitID|matchID", for example "v9|45", which sets
            // matchVisitDBID "v9" and matchDBID "45".
            String[] mid = s.split("\\|");
            selMatch.matchVisitDBID = mid[0];
            selMatch.matchDBID = mid[1];
            selMatch.searchMatchAlreadyRegistered = true;
            Ground groundback = selMatch.ground;
            // The visit is recorded on the ground before its count is read below.
            groundback.addVisit(selMatch);
            // visited == 1 after addVisit means this was the first visit to the ground. The ground
            // is added to my grounds (addVisit has counted it in its clubs' leagues).
            if (groundback.visited == 1) {
                delegate.addToMyGrounds(groundback);
            }
            try {
                // Errors while updating club visit counts are ignored, so the visit stays recorded
                // either way.
                delegate.updateClubVisitsMatch(selMatch.homeTeam, selMatch.awayTeam, true);
            } catch (Exception exc) {
            }
            progressBar.setVisibility(View.INVISIBLE);
            // Notifying is enough without createCells, since the cells hold this same Match
            // object.
            mAdapter.notifyDataSetChanged();
            // These flags make other screens reload their data instead of reusing local copies.
            delegate.matchesNeedRefresh = true;
            delegate.dontUseLocalGVFile();
        }
    }

    private void showMsgError(String message) {
        // Shows a title-only alert that closes itself after 2000 ms through a Handler on the main
        // thread; no button is offered.
        final AlertDialog.Builder b = new AlertDialog.Builder(this, 2);
        b.setTitle(message).setIcon(R.drawable.alert);
        final AlertDialog dialog = b.create();
        dialog.show();
        final Handler handler = new android.os.Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }
}
