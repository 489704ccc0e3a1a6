/*
 * Shows a list of countries, headed by an all-countries row, for the ranking kind given by the
 * "loadingStat" intent extra, and opens GlobalStatsActivity for the tapped row. onResume rebuilds
 * cList from comma-separated strings held by the application object and sorts it by name;
 * MyAdapter draws row 0 as the global entry and row n as cList[n-1]. A tap opens the stats screen
 * at once when that ranking is already cached on the application object or the Country, and
 * otherwise starts a background task. Each task keeps the loadCountryRank and rankCountry values
 * it was created with and passes the response to processStats on the UI thread, which stores the
 * results, marks them loaded and then opens the stats screen.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryRankActivity extends AppCompatActivity {

    /**
     * Application object holding the login ids, the country map, the per-ranking country strings
     * and the cached ranking lists that this screen fills.
     */
    private GroundhopperApplication delegate;
    private MyAdapter mAdapter;
    private ListView rankList;
    private TextView headerText;
    private ProgressBar pb;
    /**
     * Countries shown in rows 1..n, refilled on each onResume; the list index is always the row
     * position minus one.
     */
    private ArrayList<Country> cList;
    /**
     * True after a tap on a country row, false after a tap on row 0; loadGlobalStats reads it to
     * choose the request.
     */
    private Boolean loadCountryRank;
    /**
     * Country of the last tapped country row; a tap on row 0 leaves it unchanged.
     */
    private Country rankCountry;
    /**
     * Ranking kind from the intent: 0, 1 and 4 get a header and a country list here. It stays 0 on
     * a first start without extras and keeps its earlier value when a later resume has none.
     */
    private int loadingStat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.globalstats);

        delegate = (GroundhopperApplication) getApplicationContext();

        // finish() does not stop this method, so it returns right after and the view setup below
        // does not run. onResume checks the same condition again and leaves through its own branch.
        if (delegate == null || !delegate.initiated) {
            // Relaunches the app from its launcher entry, with CLEAR_TOP, when the application
            // object is not yet set up.
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }

        rankList = (ListView) findViewById(R.id.ranklist);
        headerText = (TextView) findViewById(R.id.headerText);
        pb = (ProgressBar) findViewById(R.id.pbar);
        cList = new ArrayList<Country>();

        // The adapter reads cList directly, so onResume only has to refill the list and call
        // notifyDataSetChanged.
        mAdapter = new MyAdapter();
        rankList.setAdapter(mAdapter);

        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showRanking(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        pb.setVisibility(View.INVISIBLE);

        if (delegate != null && delegate.initiated) {
            overridePendingTransition(0, 0);

            boolean isNightModeActive = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            boolean isLightModeActive = !isNightModeActive;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), isLightModeActive, this);

            // Extras are read on every resume, so a new intent can change the ranking kind before
            // the list is rebuilt.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                loadingStat = extras.getInt("loadingStat");
            }

            // Cleared first so that repeated resumes do not append the same countries again.
            cList.clear();

            switch (loadingStat) {
                case 0:
                    headerText.setText(getResources().getText(R.string.no1supporter));
                    break;
                case 1:
                    headerText.setText(getResources().getText(R.string.grounds));
                    break;
                case 4:
                    headerText.setText(getResources().getText(R.string.mostfans));
                    // Each entry is "countryId:limit"; for example "12:30" looks up country 12 and
                    // sets its cRankLimit to 30, which loadGlobalStats later sends for kind 4.
                    String[] arr4 = delegate.cRankCountries.split(",");
                    for (String s4 : arr4) {
                        String[] arr41 = s4.split(":");
                        Country c = delegate.countries.get(arr41[0]);
                        c.cRankLimit = Integer.parseInt(arr41[1]);
                        cList.add(c);
                    }
                    break;
            }
            if (loadingStat == 0) {
                // Each entry is "countryId:limit:count"; for example "12:50:200" sets sRankLimit
                // 50 and sRankCount 200 on country 12.
                String[] arr3 = delegate.sRankCountries.split(",");
                for (String s3 : arr3) {
                    delegate.out2(s3);
                    String[] arr31 = s3.split(":");
                    Country c = delegate.countries.get(arr31[0]);
                    c.sRankLimit = Integer.parseInt(arr31[1]);
                    c.sRankCount = Integer.parseInt(arr31[2]);
                    cList.add(c);
                }
            }
            if (loadingStat == 1) {
                // For grounds the string is a plain comma-separated list of country ids with no
                // numbers attached.
                String[] arr2 = delegate.gRankCountries.split(",");
                for (String s2 : arr2) {
                    Country c = delegate.countries.get(s2);
                    cList.add(c);
                }
            }
            // Rows are alphabetical by name whatever order the server used, and showRanking maps
            // taps back through this sorted list.
            Collections.sort(cList, new compareCountries());
            mAdapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks for portrait on every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Position 0 is the all-countries ranking; position p is the country cList[p-1]. sl is the
     * cached flag for kinds 0 and 1; for any other kind it stays false, so a request is always
     * sent.
     */
    private void showRanking(int pos) {
        switch (pos) {
            case 0:
                Boolean sl = false;
                switch (loadingStat) {
                    case 0:
                        sl = delegate.no1SupporterLoaded;
                        break;
                    case 1:
                        sl = delegate.groundStatsLoaded;
                        break;
                }
                // Cleared so loadGlobalStats sends the global request; rankCountry is left as it
                // was.
                loadCountryRank = false;
                if (sl) {
                    Intent intent = new Intent(this, GlobalStatsActivity.class);
                    intent.putExtra("RANK", loadingStat);
                    startActivity(intent);
                } else {
                    loadGlobalStats();
                }
                break;
            default:

                // Row 0 is the global entry, so a tap on row 3 selects cList[2].
                Country c = cList.get(pos - 1);
                sl = false;

                switch (loadingStat) {
                    case 0:
                        sl = c.sRankLoaded;
                        break;
                    case 1:
                        sl = c.gRankLoaded;
                        break;
                }

                rankCountry = c;
                // Must be set before loadGlobalStats, because it reads loadCountryRank and
                // rankCountry to choose the request, and its task hands them to processStats to
                // choose where results go.
                loadCountryRank = true;

                if (sl) {
                    Intent intent = new Intent(this, GlobalStatsActivity.class);
                    intent.putExtra("RANK", loadingStat);
                    // CID tells the stats screen which country's cached list to show.
                    intent.putExtra("CID", cList.get(pos - 1).dbID);
                    startActivity(intent);
                } else {
                    loadGlobalStats();
                }

                break;
        }
    }

    /**
     * Shows the spinner and starts the matching task. LoadStatsTask takes user id, session id,
     * kind, a "0" or "1" country flag and, for a country, its id, the limit and the maximum count
     * in that order; a country ranking of kind 0 reads a per-country data file instead.
     */
    private void loadGlobalStats() {

        pb.setVisibility(View.VISIBLE);

        String lss = "" + loadingStat;
        String countryLimit;
        String count;

        if (!loadCountryRank) {
            new LoadStatsTask().execute(delegate.gUserDBID, delegate.gUserSID, lss, "0");
        } else {
            Country c = rankCountry;
            countryLimit = "" + c.sRankLimit;
            // The count is taken from sRankCount for every kind and sent as "max"; only the limit
            // changes for kind 4.
            count = "" + c.sRankCount;

            if (loadingStat == 0) {
                new LoadCountrySupporterRanking().execute(c.dbID);
            } else {
                if (loadingStat == 4) {
                    countryLimit = "" + c.cRankLimit;
                }
                new LoadStatsTask().execute(delegate.gUserDBID, delegate.gUserSID, lss, "1", c.dbID, countryLimit, count);
            }
        }
    }

    /**
     * Called on the UI thread with a task's response. The two flag arguments are the task's
     * captured values, so the results go to the list that was requested even if the fields changed
     * since.
     */
    private void processStats(String json, Boolean loadCountryRank, Country rankCountry) {

        // The response can arrive after the screen was closed; returning here avoids touching its
        // views or starting a new screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // Exact text the server returns for a rejected session.
        if (json.equalsIgnoreCase("Server authentication error!")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        if (json.length() == 0) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        String t = "";
        JSONArray jsonArr;

        // Kind 4 answers with "clubId:count,..." rather than JSON. For example "7:120,9:95" sets
        // ucount 120 and 95 on clubs 7 and 9 and stores "7,9" as top100SupportedClubs.
        if (loadingStat == 4) {
            if (json.equals("error")) {
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }
            String[] arr = json.split(",");
            for (String s : arr) {
                String[] arr2 = s.split(":");
                Club c = delegate.addClubIfNotExists(arr2[0]);
                c.ucount = Integer.parseInt(arr2[1]);
                if (t == "") {
                    t = c.dbID;
                } else {
                    t = t + "," + c.dbID;
                }
            }
            delegate.top100SupportedClubs = t;
            Intent intent = new Intent(this, GlobalStatsActivity.class);
            // Most-fans results open the stats screen as kind 7, not as kind 4.
            intent.putExtra("RANK", 7);
            if (loadCountryRank) {
                intent.putExtra("CID", rankCountry.dbID);
            }
            startActivity(intent);
            return;
        }

        // Other kinds expect a JSON array; a task result of "error" or "zero" is not valid JSON,
        // so parsing throws and the method ends in the catch below.
        try {
            jsonArr = new JSONArray(json);
            if (jsonArr.length() == 0) {
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }
            // t becomes the JSON key for the user's count; kinds 2 and 3 only set their key, since
            // the loop below stores users for kinds 0 and 1 only.
            switch (loadingStat) {
                case 1:
                    t = "g";
                    break;
                case 2:
                    t = "m";
                    break;
                case 3:
                    t = "c";
                    break;
            }

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // Every element must have dbid, fn, ln, uid and nat; a missing key throws, ends in
                // the catch and leaves the ranking unmarked as loaded.
                User u = new User(jsonObj.getString("dbid"));
                u.firstName = jsonObj.getString("fn");
                u.lastName = jsonObj.getString("ln");
                u.uid = jsonObj.getString("uid");
                u.nat = jsonObj.getString("nat");
                u.country = delegate.getNatCountry(u.nat);

                switch (loadingStat) {
                    case 0:
                        u.clubID = jsonObj.getString("clubdbid");
                        u.clubCount = Integer.parseInt(jsonObj.getString("count"));
                        // Global results go to the application's list and country results to the
                        // Country's own list, matching where showRanking looks for cached data.
                        if (!loadCountryRank) {
                            delegate.top50No1Supporter.add(u);
                        } else {
                            rankCountry.sRankList.add(u);
                        }
                        break;
                    case 1:
                        u.grounds = Integer.parseInt(jsonObj.getString(t));
                        if (!loadCountryRank) {
                            delegate.top25Grounds.add(u);
                        } else {
                            rankCountry.gRankList.add(u);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            return;
        }
        // The loaded flags are set only after the whole array parsed, so a later tap on the same
        // row opens the stats screen without a request.
        if (!loadCountryRank) {
            switch (loadingStat) {
                case 0:
                    delegate.no1SupporterLoaded = true;
                    break;
                case 1:
                    delegate.groundStatsLoaded = true;
                    break;
            }
        } else {
            switch (loadingStat) {
                case 0:
                    rankCountry.sRankLoaded = true;
                    break;
                case 1:
                    rankCountry.gRankLoaded = true;
                    break;
            }
        }
        Intent intent = new Intent(this, GlobalStatsActivity.class);
        intent.putExtra("RANK", loadingStat);
        if (loadCountryRank) {
            intent.putExtra("CID", rankCountry.dbID);
        }
        startActivity(intent);
    }


    /**
     * Light dialog with the message as body; a Handler on the calling thread's looper dismisses it
     * after 2000 ms.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Dark dialog that shows the message as its title with an alert icon and closes itself after
     * 2000 ms.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Backs the list with one extra row in front of cList for the all-countries entry.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return cList.size() + 1;
        }

        /**
         * Taps are handled by position, so no item object is needed.
         */
        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused.
            convertView = mInflater.inflate(R.layout.usertableiconcell, parent, false);

            ImageView icon = (ImageView) convertView.findViewById(R.id.cellicon);
            TextView t = (TextView) convertView.findViewById(R.id.tctext);
            int useIcon = -1;
            // Transparent by default; only country rows get the alternating colours below.
            convertView.setBackgroundColor(0);
            String str;
            if (position == 0) {
                t.setText(getResources().getText(R.string.allcountries));
                t.setTypeface(t.getTypeface(), Typeface.BOLD);
                t.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                useIcon = -1;
                try {
                    // Looks the drawable up by name through reflection; if the field does not
                    // exist getField throws and the icon is left unset.
                    Field f = R.drawable.class.getField("mygroundsround");
                    useIcon = f.getInt(null);
                } catch (Exception e) {
                }
                if (useIcon > -1) {
                    icon.setImageResource(useIcon);
                }
                return convertView;
            }

            int pos = position - 1;
            Country c = cList.get(pos);

            // A null entry still gets a row with the row colour, but no text or flag.
            if (c != null) {
                t.setText(c.name);
                t.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                // flag drawables are named "c" + country id
                str = "c" + c.dbID;
                useIcon = -1;
                try {
                    Field f = R.drawable.class.getField(str);
                    useIcon = f.getInt(null);
                } catch (Exception e) {
                }
                if (useIcon > -1) {
                    icon.setImageResource(useIcon);
                }
            }

            // Parity of the list index alternates the colours, so cList[0] gets row2color and
            // cList[1] row1color.
            if (pos % 2 != 0) {
                convertView.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            return convertView;
        }
    }

    /**
     * Orders countries by name with String.compareTo, which is case-sensitive, so upper-case
     * letters sort before lower-case ones.
     */
    protected class compareCountries implements Comparator<Country> {

        public int compare(Country a, Country b) {

            return a.name.compareTo(b.name);
        }
    }

    /**
     * Posts a form-encoded request for a global or country ranking off the UI thread and returns
     * the response body, or "error" on any failure.
     */
    private class LoadStatsTask extends AsyncTask<String, Void, String> {
        // The ranking this request is for: a tap on another row moves these fields on meanwhile.
        private final Boolean forCountry = loadCountryRank;
        private final Country country = rankCountry;

        @Override
        protected String doInBackground(String... params) {
            Boolean countryRank;

            // A "1" in the fourth parameter selects the country endpoints and adds the three
            // country arguments.
            if (Integer.parseInt(params[3]) == 1) {
                countryRank = true;
            } else {
                countryRank = false;
            }

            int rank = Integer.parseInt(params[2]);
            String path = "";

            // A kind without a case leaves path empty; new URL then throws and the task returns
            // "error".
            switch (rank) {
                case 0:
                    path = "https://stats-server.example/top100clbsext";
                    break;
                case 1:
                    path = "https://stats-server.example/top100g";
                    break;
                case 4:
                    path = "https://stats-server.example/top100supportedclubsext";
                    break;
            }

            // Only kinds 0 and 1 have country endpoints; kind 4 keeps its global path but still
            // sends the country arguments.
            if (countryRank) {
                switch (rank) {
                    case 0:
                        path = "https://stats-server.example/topcountryclbsext";
                        break;
                    case 1:
                        path = "https://stats-server.example/topcountrygrounds";
                        break;
                }
            }

            delegate.out2(path);

            try {
                URL url = new URL(path);

                // LinkedHashMap keeps insertion order, so the body always starts
                // "gUserDBID=...&gSID=...&gf=json".
                Map<String, String> arguments = new LinkedHashMap<>();
                arguments.put("gUserDBID", params[0]);
                arguments.put("gSID", params[1]);
                arguments.put("gf", "json");

                if (countryRank) {
                    arguments.put("countryID", params[4]);
                    arguments.put("limit", params[5]);
                    arguments.put("max", params[6]);
                }

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : arguments.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length must be the byte count of the UTF-8 body, not its character
                // count.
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
                // Reads one char at a time until read returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0; ) sb.append((char) c);
                return sb.toString();
            } catch (Exception ex) {
                delegate.out2(ex.getMessage());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String json) {
            // Runs on the UI thread, which processStats needs for its views and dialogs.
            processStats(json, forCountry, country);
        }
    }

    /**
     * Reads the supporter ranking of one country from a static data file named with the country
     * id, using a plain GET.
     */
    private class LoadCountrySupporterRanking extends AsyncTask<String, Void, String> {
        private final Boolean forCountry = loadCountryRank;
        private final Country country = rankCountry;

        @Override
        protected String doInBackground(String... params) {
            String result = "error";
            try {
                String url = "https://data-files.example/atopext" + params[0] + ".data";
                URL ups = new URL(url);
                // The "\\A" delimiter makes next() return the whole stream as one token; an empty
                // file throws NoSuchElementException and gives "zero", any other failure "error".
                Scanner s = new Scanner(ups.openStream(), "UTF-8").useDelimiter("\\A");
                return s.next();
            } catch (NoSuchElementException ex) {
                result = "zero";
            } catch (Exception ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            processStats(json, forCountry, country);
        }
    }
}
