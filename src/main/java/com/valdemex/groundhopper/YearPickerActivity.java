/*
 * Shows a list of years or seasons for the user to pick from, in one of three modes set by intent
 * extras: plain years for a ground or club match search, seasons for overall season stats, or
 * seasons for one club's stats. onResume reads the extras into the mode flags, then prepareData
 * fills the shared years list. It builds the list either directly from the selected ground's or
 * club's space-separated year string, or from data that one of the AsyncTask classes may first
 * have to fetch. Each task posts form data, returns the response text or "error", and hands it to
 * a process method on the UI thread, which parses it into the application object and calls
 * prepareData again. A tap reads the clicked entry from years and starts the stats or search
 * screen with matching extras, after a subscription check in search mode.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class YearPickerActivity extends AppCompatActivity {

    /**
     * Application-wide object holding the session ids, the selected ground or club, the downloaded
     * grounds and the cached per-year counts; every data step here reads from or writes into it.
     */
    private GroundhopperApplication delegate;
    private TextView header;
    private ListView yearList;
    /**
     * Entries shown by the list, either four-character years such as 2021 or seasons such as
     * 2021/2022; the adapter and the click handler both index into it by position, so it is
     * changed on the UI thread and followed by notifyDataSetChanged.
     */
    private ArrayList<String> years;
    private MyAdapter mAdapter;
    private ProgressBar pb;
    /**
     * Mode flags filled from intent extras in onResume; clubSeasonStats is tested first on a
     * click, but in prepareData it only matters when seasonStats is also set.
     */
    private Boolean clubSearch = false, seasonStats = false, clubSeasonStats = false;
    /**
     * Paging window for the batch visit download: offset grows by limit after each full page.
     */
    private int offset = 0, limit = 1000;
    /**
     * Countries whose clubs get calendar-year seasons in findSeasons, which only tests membership
     * with contains against the club's country.
     */
    private ArrayList<Country> summerCountries;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yearpicker);

        // Get singleton instance of class GroundhopperApplication
        delegate = ((GroundhopperApplication) getApplicationContext());
       
        // finish() only schedules the close, so onCreate returns right after the restart intent is
        // sent; the rest of it does not run.
        if(delegate == null || !delegate.initiated || delegate.countries == null)
        {
            // Relaunches the package's launch activity, clearing any activities above it in the
            // task, so the user starts again from the entry screen.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            YearPickerActivity.this.finish();
            return;
        }

        pb = findViewById(R.id.pbar);

        header = findViewById(R.id.headerText);

        yearList = findViewById(R.id.yearlist);

        years = new ArrayList<String>();
        summerCountries = new ArrayList<Country>();

        try
        {
            summerCountries.add(delegate.countries.get("1"));
            summerCountries.add(delegate.countries.get("1001"));
            summerCountries.add(delegate.countries.get("15"));
            summerCountries.add(delegate.countries.get("272001"));
            summerCountries.add(delegate.countries.get("316004"));
            summerCountries.add(delegate.countries.get("402001"));
            summerCountries.add(delegate.countries.get("316005"));
            summerCountries.add(delegate.countries.get("1579060"));
            summerCountries.add(delegate.countries.get("1556156"));
            summerCountries.add(delegate.countries.get("1582027"));
            summerCountries.add(delegate.countries.get("1587042"));
            summerCountries.add(delegate.countries.get("1556207"));
            summerCountries.add(delegate.countries.get("2570589"));
            summerCountries.add(delegate.countries.get("2933204"));
            summerCountries.add(delegate.countries.get("3665073"));
            summerCountries.add(delegate.countries.get("3875017"));
            summerCountries.add(delegate.countries.get("5997006"));
        }
        catch (Exception e)
        {
            // If any lookup throws, the app is relaunched the same way; there is no return here,
            // so the adapter setup below still runs.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            YearPickerActivity.this.finish();
        }

        // setup list adapter
        mAdapter = new MyAdapter();
        yearList.setAdapter(mAdapter);
        yearList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long rowID)
            {
                if (clubSeasonStats)
                {
                    // This is a click from the Club season stats view
                    String season = years.get(pos);
                    // The first four characters give the start year for both forms, so 2022 and
                    // 2022/2023 both yield 2022; only the slash tells them apart in the
                    // winterseason extra.
                    int year = Integer.parseInt(season.substring(0,4));
                    Intent intent = new Intent(YearPickerActivity.this, ClubStatsActivity.class);
                    intent.putExtra("year", year);
                    intent.putExtra("seasonstats", 1);
                    intent.putExtra("LC", 0);
                    intent.putExtra("fcstats", 0);
                    if (season.contains("/"))
                    {
                        intent.putExtra("winterseason", 1); // Winter season
                    }
                    else
                    {
                        intent.putExtra("winterseason", 0);
                    }
                    startActivity(intent);
                }
                else if (seasonStats)
                {
                    Intent intent = new Intent(YearPickerActivity.this, YearStatsActivity.class);
                    String season = years.get(pos);
                    int year = Integer.parseInt(season.substring(0,4));
                    delegate.out2("season = " + season);
                    delegate.out2("year = " + year);
                    intent.putExtra("year", year);
                    intent.putExtra("alltime", false);
                    if (season.contains("/"))
                    {
                        intent.putExtra("winterseason", 1); // Winter season
                    }
                    else
                    {
                        intent.putExtra("winterseason", 0);
                    }
                    startActivity(intent);
                }
                else
                {
                    // In search mode the chosen year is stored on the shared application object,
                    // not put in the intent.
                    delegate.searchYear = years.get(pos);
                    // Check premium year search limit
                    int year = Integer.parseInt(delegate.searchYear);
                    String subscriptionStatus = delegate.subscriptionStatus;
                    // Only the subscribed and grace statuses, matched case-insensitively, skip the
                    // limit; for any other status a year below yearLimit opens the premium dialog
                    // and no search starts. With a limit of 2013, tapping 2012 is blocked and 2013
                    // opens the search.
                    if (!subscriptionStatus.equalsIgnoreCase("subscribed") && !subscriptionStatus.equalsIgnoreCase("grace"))
                    {
                        if (year < delegate.yearLimit)
                        {
                            showPremiumDialog();
                            return;
                        }
                    }
                    Intent intent = new Intent(YearPickerActivity.this, MatchSearchActivity.class);

                    if (clubSearch)
                    {
                        intent.putExtra("clubsearch", 1);
                    }
                    startActivity(intent);
                }
            } /* onItemClick() */
        }); /*  yearList.setOnItemClickListener() */
       
    } // onCreate
   
    @Override
    public void onResume()
    {
        super.onResume();

        // Hidden on every resume; a download started by prepareData below makes it visible again
        // until its result arrives.
        pb.setVisibility(View.INVISIBLE);

        if (delegate != null && delegate.initiated)
        {
            // check if the system  is light or dark and set icon colors accordingly
            int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isDarkMode = mode == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

            // clubSearch and seasonStats are reset on each resume, while clubSeasonStats and the
            // header text only change when the intent carries extras.
            clubSearch = false;
            seasonStats = false;
            Bundle extras = getIntent().getExtras();        // catch intent parameters
            if (extras != null)
            {
                int result;

                // Bundle.getInt returns 0 for a missing key, so only an explicit 1 turns a mode
                // on.
                result = extras.getInt("clubsearch");
                if (result == 1)
                {
                    clubSearch = true;
                }

                result = extras.getInt("seasonstats");
                if (result == 1)
                {
                    seasonStats = true;
                }

                result = extras.getInt("clubseasonstats");
                if (result == 1)
                {
                    clubSeasonStats = true;
                }
                else
                {
                    clubSeasonStats = false;
                }

                if (seasonStats)
                {
                    header.setText(getResources().getText(R.string.seasonstats));
                }
                else
                {
                    header.setText(getResources().getText(R.string.selectyear));
                }
            } /* if (extras !=null)*/


            // Zero resource ids turn off the transition animation for this screen change.
            overridePendingTransition(0, 0);

            // prepareData may fill years at once or only start a download; in the second case the
            // list stays empty until the task's result handler calls prepareData again.
            prepareData();

            // make sure changes on underlying data is reflected in list
            mAdapter.notifyDataSetChanged();
        }
        else // delegate.initiated == false
        {
            // Without an initiated application object this screen cannot build its data, so
            // control goes to UserDrawerActivity and this screen closes.
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
        }
    } /* onResume() */
   
    public void onConfigurationChanged(Configuration newOrientation)
    {
        super.onConfigurationChanged(newOrientation);
        // Any configuration change, such as a rotation, ends with the screen locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showPremiumDialog()
    {
        // The code replaces the literal 2013 in the resource text with the current limit when they
        // differ, so a limit of 2015 turns every 2013 in the message into 2015.
        String msg = (String) getResources().getText(R.string.yearmsg);
        if (delegate.yearLimit != 2013)
        {
            String strLimit = "" + delegate.yearLimit;
            msg = msg.replace("2013", strLimit);
        }
        // Leading and trailing newlines add space above and below the centred message.
        msg = "\n" + msg;
        msg = msg + "\n\n";
        msg = msg + (String) getResources().getText(R.string.promsg3);
        msg = msg + "\n\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg)
                .setTitle("Futbology Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Goto Subscription page
                        gotoPremium();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        // The message TextView is looked up only after show(), once the dialog's content view has
        // been installed.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(1, 1, 1, 1);
        messageText.setTextSize(16);
    }

    private void gotoPremium()
    {
        Intent intent = new Intent(YearPickerActivity.this, SubscriptionActivity.class);
        startActivity(intent);
    }


    /**
     * Rebuilds years for the current mode, then sorts it. In club season mode the club's seasons
     * are read from stored visits once all matches or that club's matches are loaded, otherwise a
     * club download starts. In overall season mode the comma-separated per-year counts are needed,
     * and they are fetched when the string is empty. Search modes read the selected club's or
     * ground's year string.
     */
    private void prepareData()
    {
        years.clear();
        if (seasonStats)
        {
            if (clubSeasonStats)
            {
                if (delegate.allMatchesDownloaded || delegate.selectedSeasonStatsClub.matchesLoaded)
                {
                    findSeasons();
                }
                else
                {
                    downloadClubMatches();
                }
            }
            else
            {
                if (delegate.matchesPerYear.length() == 0)
                {
                    getYearMatches();
                }
                else
                {
                    populateSeasons();
                }
            }
        }
        else if (clubSearch)
        {
            // matchYears is split on single spaces and only four-character tokens are kept, so
            // empty tokens from repeated spaces are dropped.
            String station = delegate.selectedClub.matchYears;
            String[] stationArray = station.split(" ");
            for (String y : stationArray)
            {
                if (y.length() == 4) years.add(y);
            }
        }
        else
        {
            String station = delegate.selectedGround.matchYears;
            String[] stationArray = station.split(" ");
            for (String y : stationArray)
            {
                if (y.length() == 4) years.add(y);
            }
        }

        // Sort years in descending order
        if (years.size() > 0)
        {
            // Descending case-insensitive string order puts later years first, and because a
            // season string extends its start year it sorts just above that plain year: 2018,
            // 2019, 2018/2019 becomes 2019, 2018/2019, 2018.
            Collections.sort(years, new Comparator<String>()
            {
                public int compare(String a, String b)
                {
                    return a.compareToIgnoreCase(b) * -1;
                }
            });
        }
    }


    /**
     * Builds season labels from matchesPerYear, entries of the form year:count separated by
     * commas. Each year adds itself and the season starting in it, except the current year, whose
     * season is added only from July on. For example, 2023:12,2024:5 in March 2024 gives 2023,
     * 2023/2024, 2024, and in August it also gives 2024/2025.
     */
    private void populateSeasons()
    {
        ArrayList<String> seasons = new ArrayList<String>();
        seasons.clear();
        years.clear();
        boolean afterJune = false;
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // Calendar.MONTH is zero-based, so it is shifted by one before the July test.
        int month = calendar.get(Calendar.MONTH);
        month++;
        if (month >= 7)
        {
            afterJune = true;
        }
        int thisYear = calendar.get(Calendar.YEAR);
        String thisYearString = "" + thisYear;

        String[] yearEntries = delegate.matchesPerYear.split(",");
        for (String year : yearEntries)
        {
            String[] entry = year.split(":");
            String yearKey = entry[0];
            seasons.add(yearKey);
            if (yearKey.equalsIgnoreCase(thisYearString))
            {
                if (afterJune)
                {
                    yearKey = yearKey + "/" + (thisYear + 1);
                    seasons.add(yearKey);
                }
            }
            else
            {
                // A year key that is not an integer makes parseInt throw NumberFormatException,
                // which nothing in this method catches.
                int nextYearIntValue = Integer.parseInt(yearKey) + 1;
                yearKey = yearKey + "/" + nextYearIntValue;
                seasons.add(yearKey);
            }
        }

        for (String year : seasons)
        {
            years.add(year);
        }

        // The adapter is notified here because this method also runs through processYearMatches,
        // which does not notify it.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Collects distinct years and seasons from the visits stored under myGrounds. For club season
     * stats only visits with the selected club as home or away team count. Clubs from
     * summerCountries and national teams get calendar years only, while other clubs get
     * July-to-June seasons only. Outside club mode each visit adds both its year and its season.
     * Entries are appended to years unsorted, and sorting is left to prepareData.
     */
    private void findSeasons()
    {
        int year;
        String yearString;
        ArrayList<String> seasons = new ArrayList<String>();
        seasons.clear();
        Boolean summerSeasonClub = false;      // club plays calendar-year seasons
        if (clubSeasonStats)
        {
            if (summerCountries.contains(delegate.selectedSeasonStatsClub.pCountry))
            {
                summerSeasonClub = true;
            }
            if (delegate.selectedSeasonStatsClub.nationalTeam)
            {
                summerSeasonClub = true;
            }
        }
        for (Ground gnd: delegate.myGrounds)
        {
            for (Match m: gnd.visits)
            {
                if (clubSeasonStats)
                {
                    // Teams are compared by reference, so a visit counts only if it holds the same
                    // object as selectedSeasonStatsClub.
                    if (m.homeTeam != delegate.selectedSeasonStatsClub && m.awayTeam != delegate.selectedSeasonStatsClub)
                    {
                        // visit must involve the selected team
                        continue;
                    }
                }
                year = delegate.getYear(m.date);
                yearString = "" + year;
                if (!clubSeasonStats || (clubSeasonStats && summerSeasonClub))
                {
                    if (!seasons.contains(yearString))
                    {
                        seasons.add(yearString);
                    }
                }
                if (clubSeasonStats)
                {
                    if (summerSeasonClub) continue;
                }
                // The string from dateAsDBString is parsed as an integer and compared with the
                // year followed by 0701. With yyyymmdd digits, a match on 20230815 falls in
                // 2023/2024 and one on 20230310 falls in 2022/2023.
                int intDate = Integer.parseInt(delegate.dateAsDBString(m.date));
                int knownYearDate = Integer.parseInt("" + year + "0701");
                String season;
                if (intDate >= knownYearDate)
                {
                    season = "" + year + "/" + (year + 1);
                }
                else
                {
                    season = "" + (year - 1) + "/" + year;
                }
                // contains keeps the list free of duplicates at a linear search per visit.
                if (!seasons.contains(season))
                {
                    seasons.add(season);
                }
            }
        }

        for (String yearKey : seasons)
        {
            years.add(yearKey);
        }
    } /* findSeasons*/


    /**
     * Fetches the user's visits one page at a time, starting at offset with page size limit, and
     * does nothing once all matches are marked downloaded. The task's result goes to
     * processDownloadedGrounds, which calls back here for the next page.
     */
    protected void downloadAllMyMatches()
    {
        if (delegate.allMatchesDownloaded) return;

        pb.setVisibility(View.VISIBLE);

        // Runs on separate thread (AsyncTask)
        DownloadGroundsTask getGrndsTask = new DownloadGroundsTask();   // Local class
        String subjectOffset = "" + this.offset;
        String subjectLimit = "" + this.limit;
        getGrndsTask.execute(delegate.gUserDBID, delegate.gUserSID, subjectOffset, subjectLimit);

    } /* downloadAllMyMatches() */

    // Delegate method for the DownloadGroundsTask
    private void processDownloadedGrounds(String retval)
    {
        // The task may finish after the user has left the screen; in that case no views or shared
        // data are touched.
        if (isFinishing() || isDestroyed()) return;

        // This exact server text hides the progress bar and stops paging without changing any
        // data.
        if (retval.equals("Server authentication error!"))
        {
            pb.setVisibility(View.INVISIBLE);
            return;
        }

        int matchCount = 0;
        try
        {
            // The response is one JSON object whose values are match objects, and each value is
            // passed on separately, so the key order from keys() does not matter.
            JSONObject jsonobject = new JSONObject(retval);
            for (Iterator<String> iter = jsonobject.keys(); iter.hasNext();)
            {
                matchCount++;
                String skey = iter.next();
                JSONObject entryValue = jsonobject.getJSONObject(skey); // Match entry
                delegate.parseMatchDBRecordExt(entryValue.toString(), true);

            } /* for (Iterator<String> iter = jsonobject.keys(); iter.hasNext();) */
        }
        catch (Exception e)
        {
            // A parse failure, including the task's error text, is logged and returns with
            // allMatchesDownloaded still false.
            delegate.out2(e.getMessage());
            return;
        }
        delegate.out2("matchCount: " + matchCount);
        // A full page means more may follow. With 2500 matches the pages hold 1000, 1000 and 500,
        // so three requests are made. With exactly 1000, one more page is requested, and the loop
        // ends when that page holds fewer.
        if (matchCount == this.limit)
        {
            // big list, get more
            this.offset = this.offset + this.limit;
            downloadAllMyMatches();
        }
        else
        {
            // small list
            pb.setVisibility(View.INVISIBLE);
            // Setting the flag before prepareData lets its club branch read stored visits instead
            // of downloading again.
            delegate.allMatchesDownloaded = true;
            delegate.setMatchesPerYear();       // After downloading all matches
            findSeasons();
            // prepareData clears years and rebuilds them for the current mode, then sorts them.
            prepareData();
            mAdapter.notifyDataSetChanged();
        }
    } /* processDownloadedGrounds() */


    // AsyncTask for downloading Grounds from the remote service as JSON
    private class DownloadGroundsTask extends AsyncTask<String, Void, String>
    {
        /**
         * Posts the user id, session id, offset and limit as a form body and returns the raw
         * response text, or error if anything throws.
         */
        protected String doInBackground(String... CredentialsList)
        {
            try
            {
                URL url = new URL("https://api.service.example/getuservisitsbatchext");
                Map<String, Object> params = new LinkedHashMap<>(); // maintains insertion order
                params.put("gUserDBID", CredentialsList[0]);  // User ID
                params.put("gSID", CredentialsList[1]); // Session ID
                params.put("of", CredentialsList[2]); // Offset
                params.put("lmt", CredentialsList[3]); // Limit
                params.put("gf", "json");

                // Joins key=value pairs with &, URL-encoding both sides in insertion order; the
                // second page, for example, ends with of=1000&lmt=1000&gf=json.
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet())
                {
                    if (sb.length() != 0) sb.append('&');
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postData = sb.toString().getBytes(StandardCharsets.UTF_8);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the count of encoded UTF-8 bytes, which matches what is
                // written to the output stream.
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postData);

                // The stream is decoded as UTF-8 and read one char at a time until read() returns
                // -1 at the end of the stream.
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder returnString = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                {
                    returnString.append((char) c);
                }
                String retval = returnString.toString();
                return retval;
            }
            catch (Exception E)
            {
                // Any failure, including an HTTP error status that makes getInputStream throw, is
                // logged and reported as the string error.
                delegate.out2(E.toString());
                return "error";
            }

        } /* doInBackground */

        /**
         * onPostExecute runs on the UI thread, so the handler can update views and the adapter
         * directly.
         */
        protected void onPostExecute(String retval)
        {
            processDownloadedGrounds(retval);


        } /* onPostExecute */

    } /* class DownloadGroundsTask */


    /**
     * Starts the club match download with no arguments; the task reads the user ids and the club
     * id from the application object.
     */
    protected void downloadClubMatches()
    {
        pb.setVisibility(View.VISIBLE);

        // Runs on separate thread - no error checking or UI here
        DownloadMatchesTask downloadMatchesTask = new DownloadMatchesTask();    // Local class
        downloadMatchesTask.execute();
    } /* downloadClubMatches() */

    // Delegate method for the DownloadMatchesTask
    private void processDownloadedMatches(String retval)
    {
        if (isFinishing() || isDestroyed()) return;

        // The bar is hidden before any check, so it goes away on every outcome, including error
        // replies.
        pb.setVisibility(View.INVISIBLE);

        delegate.out2(retval);

        // Any reply containing the text error anywhere, including the task's failure value, is
        // dropped without parsing.
        if (retval.contains("error")) return;

        try
        {
            JSONObject jsonobject = new JSONObject(retval);
            for (Iterator<String> iter = jsonobject.keys(); iter.hasNext();)
            {
                String skey = iter.next();
                JSONObject entryValue = jsonobject.getJSONObject(skey); // Match entry
                delegate.parseMatchDBRecordExt(entryValue.toString(), true);

            } /* for (Iterator<String> iter = jsonobject.keys(); iter.hasNext();) */
        }
        catch (Exception e)
        {
            delegate.out2("downloadMatches(): " + e.getMessage());
            return;
        }

        // Marking the club as loaded makes prepareData use findSeasons for this club instead of
        // starting another download.
        delegate.selectedSeasonStatsClub.matchesLoaded = true;
        prepareData();

        // make sure changes on underlying data is reflected in list
        mAdapter.notifyDataSetChanged();


    } /* processDownloadedMatches() */


    // AsyncTask for downloading matches for a selected club from the remote service as JSON
    private class DownloadMatchesTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... CredentialsList)
        {
            try
            {
                // National teams are fetched from a different endpoint, and the form fields are
                // the same for both.
                String URLString = "https://api.service.example/getuservisitsclubext";
                if (delegate.selectedSeasonStatsClub.nationalTeam) URLString = "https://api.service.example/getuservisitscountry";
                URL url = new URL(URLString);
                Map<String, Object> params = new LinkedHashMap<>(); // maintains insertion order
                params.put("gUserDBID", delegate.gUserDBID);  // User ID
                params.put("gSID", delegate.gUserSID); // Session ID
                // The club's dbID is sent as clubID to either endpoint.
                params.put("clubID", delegate.selectedSeasonStatsClub.dbID);
                params.put("gf", "json");

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet())
                {
                    if (sb.length() != 0) sb.append('&');
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postData = sb.toString().getBytes(StandardCharsets.UTF_8);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postData);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder returnString = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                {
                    returnString.append((char) c);
                }
                String retval = returnString.toString();
                return retval;
            }
            catch (Exception E)
            {
                // Unlike the other tasks, this one does not log the failure before returning
                // error.
                return "error";
            }

        } /* doInBackground */

        protected void onPostExecute(String retval)
        {
            processDownloadedMatches(retval);

        } /* onPostExecute */

    } /* class DownloadMatchesTask() */


    /**
     * Fetches the per-year match counts when none are cached; processYearMatches stores them and
     * rebuilds the list.
     */
    private void getYearMatches()
    {
        pb.setVisibility(View.VISIBLE);

        // Runs on separate thread (AsyncTask)
        GetYearMatchesTask ymTask = new GetYearMatchesTask();   // Local class
        ymTask.execute(delegate.gUserDBID);

    } // getYearMatches()

    // Delegate method for the GetYearMatchesTask
    private void processYearMatches(String retval)
    {
        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // An empty or error reply leaves matchesPerYear empty, so the next prepareData in season
        // mode requests the counts again.
        if (retval.contains("error") || retval.length() == 0) return;

        // Stored on the application object, so later visits to this screen read it through
        // populateSeasons without a request.
        delegate.matchesPerYear = retval;
        delegate.matchesNeedRefresh = true;
        delegate.updateYearMatchesDict();

        // Populate 'seasons'
        prepareData();

    } /* processYearMatches() */

    // AsyncTask for downloading the user's match counts per year
    private class GetYearMatchesTask extends AsyncTask<String, Void, String>
    {
        /**
         * Only the user id is posted to this endpoint; no session id is sent.
         */
        protected String doInBackground(String... userDBID)
        {
            try
            {
                String URLString = "https://stats.service.example/countyearmatches";
                URL url = new URL(URLString);
                Map<String, Object> params = new LinkedHashMap<>(); // maintains insertion order
                params.put("gUserDBID", userDBID[0]);

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet())
                {
                    if (sb.length() != 0) sb.append('&');
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postData = sb.toString().getBytes(StandardCharsets.UTF_8);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postData);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder returnString = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                {
                    returnString.append((char) c);
                }
                String retval = returnString.toString();
                return retval;
            }
            catch (Exception E)
            {
                delegate.out2(E.toString());
                return "error";
            }

        } /* doInBackground */

        protected void onPostExecute(String retval)
        {
            processYearMatches(retval);

        } /* onPostExecute() */

    } /* private class GetYearMatchesTask extends AsyncTask<String, Void, String> */


    /**
     * Supplies one row per entry in years; positions map directly to list indices.
     */
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
       
        public MyAdapter()
        {
            mInflater = (LayoutInflater) YearPickerActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }
       
        public int getCount()
        {
            return years.size();
        }
       
        /**
         * Returns an empty string for every position; the click handler reads the label from years
         * by position.
         */
        public String getItem(int position)
        {
            return "";
        }
       
        public long getItemId(int position)
        {
            return position;
        }
       
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// A new row is inflated on every call and convertView is not reused, so no state
        	// carries over between rows.
        	View v = mInflater.inflate(R.layout.pickercell, parent, false);
            TextView listText = (TextView) v.findViewById(R.id.textlabel);
            listText.setText(years.get(position));
            listText.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            listText.setTextSize(18);
            listText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    		// Odd positions get row1color and even ones row2color, so position 0 uses row2color.
    		if (position % 2 != 0)
    		{
    			v.setBackgroundColor(getResources().getColor(R.color.row1color));
    		}
    		else
    		{
    			v.setBackgroundColor(getResources().getColor(R.color.row2color));
    		}
            return v;
        }
    }

    /**
     * super is not called, so the framework saves no view state here, including the list's scroll
     * position.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // No instance state is saved
    }

    /**
     * super is not called, so the views keep the state that onCreate and onResume give them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing to restore
    }

   
}
