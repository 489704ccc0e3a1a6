/*
 * Shows the tournaments of one competition as a list of rows (year and host countries) and opens
 * the match screen for the row tapped. The integer extra "WC", read in onResume, sets tIX, which
 * picks one of eight tournament lists kept on the shared application object. The adapter, click
 * handler, loader, parser and sort all branch on that same value, so it must be set before any of
 * them run. When the chosen list is empty, onResume starts a background POST. Its reply comes back
 * on the main thread to processTournaments, which parses, appends and sorts the tournaments newest
 * first, then refreshes the adapter.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.valdemex.ghlib.Tournament;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TournamentListActivity extends AppCompatActivity {

    /**
     * List view whose rows come from mAdapter; despite the name it lists tournaments of the
     * selected competition.
     */
    private ListView yearList;
    /**
     * Application object that holds login data, the country map, the ground registry and the
     * per-competition tournament lists, so they outlive this activity.
     */
    private GroundhopperApplication delegate;
    /**
     * Competition selector: 0 FIFA list, 1 UEFA list, 2 Copa, 3 AFC, 4 Africa, 5 CONCACAF, 6 club
     * world cup list. Any other value falls to the CONIFA list in the adapter and click handler.
     * It stays 0 until onResume reads the extra.
     */
    private int tIX;

    private TextView headerText;
    private MyAdapter mAdapter;

    /**
     * Spinner shown while a download is in flight and hidden again when the reply is handled or
     * the screen resumes.
     */
    private ProgressBar pb;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView or Android throws, so this
        // order is fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yearpicker);

        delegate = (GroundhopperApplication) getApplicationContext();
        // An uninitialised application object means the process was restarted without the launch
        // flow. The app is relaunched from its launcher intent with CLEAR_TOP, and this screen
        // finishes before any view is touched.
        if (delegate == null || !delegate.initiated) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                    getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        pb = (ProgressBar) findViewById(R.id.pbar);

        headerText = (TextView) findViewById(R.id.headerText);

        yearList = (ListView) findViewById(R.id.yearlist);
        mAdapter = new MyAdapter();
        yearList.setAdapter(mAdapter);
        yearList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The tapped position indexes the same list getView drew from, so the list must not
            // change between drawing and tapping. The chosen Tournament is handed to the next
            // screen through the shared application object rather than the intent.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Create new Intent
                if (tIX == 1)
                    delegate.selectedTournament = delegate.uefaEM.get(position);
                else if (tIX == 0)
                    delegate.selectedTournament = delegate.fifaVM.get(position);
                else if (tIX == 2)
                    delegate.selectedTournament = delegate.copaAmerica.get(position);
                else if (tIX == 3)
                    delegate.selectedTournament = delegate.afcAsianCup.get(position);
                else if (tIX == 4)
                    delegate.selectedTournament = delegate.africaCup.get(position);
                else if (tIX == 5)
                    delegate.selectedTournament = delegate.concacafGold.get(position);
                else if (tIX == 6)
                    delegate.selectedTournament = delegate.fifaCWC.get(position);
                else
                    delegate.selectedTournament = delegate.conifa.get(position);

                Intent intent = new Intent(TournamentListActivity.this, TournamentMatchActivity.class);
                startActivity(intent);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();

        pb.setVisibility(View.INVISIBLE);

        // Unlike onCreate, a missing setup here sends the user to the drawer screen instead of
        // relaunching the app.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }

        // LIGHT BARS
        boolean nightMode = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Dark system-bar icons are requested only when the device is not in night mode, keeping
        // the icons readable on light bars.
        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !nightMode, this);

        // Switch off the screen transition animation
        overridePendingTransition(0, 0);

        // BUNDLE
        Bundle b = getIntent().getExtras();
        // Without extras, tIX keeps its previous value and neither the header nor the list is
        // reloaded.
        if (b != null) {
            tIX = b.getInt("WC");
            if (tIX == 1)
                headerText.setText(getResources().getText(R.string.uefaem));
            else if (tIX == 0)
                headerText.setText(getResources().getText(R.string.fifawc));
            else if (tIX == 2)
                headerText.setText("Copa América");
            else if (tIX == 3)
                headerText.setText("AFC Asian Cup");
            else if (tIX == 4)
                headerText.setText("Africa Cup of Nations");
            else if (tIX == 5)
                headerText.setText("CONCACAF Gold Cup");
            else if (tIX == 6)
                headerText.setText(getResources().getText(R.string.fifacwc));
            else
                headerText.setText(getResources().getText(R.string.conifawc));
            // Debug output through the application object.
            delegate.out2("onResume: tIX = " + tIX);

            // Redraws at once from whatever the newly selected list already holds, so cached
            // tournaments appear without a network call.
            mAdapter.notifyDataSetChanged();

            // Only an empty list triggers a download, so each competition is fetched at most once
            // while its list stays filled. The type strings passed to loadTournaments are the
            // server's names for the competitions.
            if (tIX == 0 && delegate.fifaVM.size() == 0)
                loadTournaments("vm");
            if (tIX == 1 && delegate.uefaEM.size() == 0)
                loadTournaments("em");
            if (tIX == 2 && delegate.copaAmerica.size() == 0)
                loadTournaments("copa");
            if (tIX == 3 && delegate.afcAsianCup.size() == 0)
                loadTournaments("afc");
            if (tIX == 4 && delegate.africaCup.size() == 0)
                loadTournaments("africa");
            if (tIX == 5 && delegate.concacafGold.size() == 0)
                loadTournaments("concacaf");
            if (tIX == 6 && delegate.fifaCWC.size() == 0)
                loadTournaments("fifacwc");
            if (tIX == 7 && delegate.conifa.size() == 0)
                loadTournaments("conifa");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both branches request portrait, so any rotation is pinned back to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Left empty, so no view or super state is written when the activity is paused.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Adapter with no list of its own: count, rows and positions are all read live from the
     * application list that tIX selects. notifyDataSetChanged is enough to pick up appended or
     * sorted data.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            if (tIX == 1)
                return delegate.uefaEM.size();
            if (tIX == 0)
                return delegate.fifaVM.size();
            if (tIX == 2)
                return delegate.copaAmerica.size();
            if (tIX == 3)
                return delegate.afcAsianCup.size();
            if (tIX == 4)
                return delegate.africaCup.size();
            if (tIX == 5)
                return delegate.concacafGold.size();
            if (tIX == 6)
                return delegate.fifaCWC.size();
            return delegate.conifa.size();
        }

        /**
         * Items are never fetched through the adapter; the click handler and getView index the
         * lists directly.
         */
        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            convertView = mInflater.inflate(R.layout.pickercell, parent, false);

            Tournament t;
            if (tIX == 1)
                t = delegate.uefaEM.get(position);
            else if (tIX == 0)
                t = delegate.fifaVM.get(position);
            else if (tIX == 2)
                t = delegate.copaAmerica.get(position);
            else if (tIX == 3)
                t = delegate.afcAsianCup.get(position);
            else if (tIX == 4)
                t = delegate.africaCup.get(position);
            else if (tIX == 5)
                t = delegate.concacafGold.get(position);
            else if (tIX == 6)
                t = delegate.fifaCWC.get(position);
            else
                t = delegate.conifa.get(position);

            // The row text is "year   host", where the host name comes from the country map keyed
            // by countryID. A missing entry shows the multiple-countries string. With a second
            // host, for example 2012, A and B, the text becomes "2012   A / B".
            Country c = delegate.countries.get(t.countryID);
            String s;
            if (c == null)
                s = t.year + "   " + getResources().getText(R.string.multiplecountries);
            else {
                s = t.year + "   " + c.name;
                if (t.country2.length() > 0) {
                    s = s + " / " + delegate.countries.get(t.country2).name;
                }
            }

            // This one tournament, matched by name regardless of case, has its host text replaced
            // by four fixed country entries looked up by ID and joined with "/".
            if (t.name.equalsIgnoreCase("AFC Asian Cup 2007")) {
                s = delegate.countries.get("5788062").name + "/" + delegate.countries.get("5796065").name;
                s = s + "/" + delegate.countries.get("5786072").name;
                s = s + "/" + delegate.countries.get("5982013").name;
                s = t.year + "   " + s;
            }

            TextView tv = convertView.findViewById(R.id.textlabel);
            tv.setText(s);
            tv.setTextColor(Color.DKGRAY);
            // Odd positions get a light grey background and even ones white, giving striped rows.
            if ((position % 2) != 0)
                convertView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            else
                convertView.setBackgroundColor(Color.WHITE);

            return convertView;
        }
    }

    /**
     * Sorts descending by year: for t1 2012 and t2 2016 it returns 4, which places 2012 after
     * 2016, so the newest tournament comes first.
     */
    protected class compareYears implements Comparator<Tournament> {
        @Override
        public int compare(Tournament t1, Tournament t2) {
            return (t2.year - t1.year);
        }
    }

    /**
     * Shows the spinner, then starts the task with the user ID, session ID and competition type,
     * in the order doInBackground reads them.
     */
    private void loadTournaments(String type) {
        pb.setVisibility(View.VISIBLE);
        LoadTournamentsTask settask = new LoadTournamentsTask();
        settask.execute(delegate.gUserDBID, delegate.gUserSID, type);
    }

    private void processTournaments(String result) {
        // The reply can arrive after the user has left, so a finishing or destroyed activity drops
        // the result instead of touching its views or showing dialogs.
        if (isFinishing())
            return;
        if (this.isDestroyed())
            return;

        pb.setVisibility(View.INVISIBLE);

        String delims5 = ",";
        String delims6 = "@";
        // Any reply containing "error" is treated as a failure, including the literal "error"
        // returned by the task on any exception.
        if (result.contains("error"))
            showMsgError((String) getResources().getText(R.string.servererror));
        else {
            // Parse JSON dictionary here
            try {
                JSONObject jsonobj = new JSONObject(result); // Convert text to object

                delegate.out2("Received " + jsonobj.length() + " tournaments!");
                // An empty object leaves the lists untouched and skips the refresh.
                if (jsonobj.length() == 0)
                    return;

                Tournament t;
                List<Tournament> parsed = new ArrayList<>();
                Iterator<?> keys = jsonobj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String info = jsonobj.getString(key);
                    // Bracketed list of quoted fields: name, year, country, second country, '@'-separated grounds
                    String tment = info.substring(1, info.length()-1);
                    String[] tmentparts = tment.split(delims5);
                    String code = tmentparts[0];
                    code = code.substring(1, code.length()-1);
                    t = new Tournament(code);
                    code = tmentparts[1];
                    code = code.substring(1, code.length()-1);
                    t.year = Integer.parseInt(code);
                    code = tmentparts[2];
                    code = code.substring(1, code.length()-1);
                    // Country keys not found in the map leave countryID or country2 at the
                    // Tournament's defaults.
                    Country c = delegate.countries.get(code);
                    if (c != null)
                        t.countryID = c.dbID;
                    code = tmentparts[3];
                    code = code.substring(1, code.length()-1);
                    c = delegate.countries.get(code);
                    if (c != null)
                        t.country2 = c.dbID;
                    code = tmentparts[4];
                    code = code.substring(1, code.length()-1);
                    String[] gparts = code.split(delims6);
                    for (String gss : gparts) {
                        delegate.out2("gss = " + gss);
                        // Each ground key is registered with the application if new, and only a
                        // non-null ground is attached to the tournament.
                        Ground g = delegate.addGroundIfNotExists(gss);
                        if (g != null) {
                            delegate.out2("Ground is " + g.name);
                            t.addGround(g);
                        }
                    }

                    parsed.add(t);
                }

                // Parsed tournaments are appended only after every entry has parsed. Any exception
                // therefore leaves the shared list unchanged, and a later resume will try again.
                // Appending does not remove earlier entries of the list.
                for (Tournament pt : parsed) {
                    t = pt;
                    if (tIX == 0)
                        delegate.fifaVM.add(t);
                    if (tIX == 1)
                        delegate.uefaEM.add(t);
                    if (tIX == 2)
                        delegate.copaAmerica.add(t);
                    if (tIX == 3)
                        delegate.afcAsianCup.add(t);
                    if (tIX == 4)
                        delegate.africaCup.add(t);
                    if (tIX == 5)
                        delegate.concacafGold.add(t);
                    if (tIX == 6)
                        delegate.fifaCWC.add(t);
                    if (tIX == 7)
                        delegate.conifa.add(t);
                }
            } catch (Exception ex) {
                delegate.out2("PARSE EXCEPTION!!");
                delegate.out2(ex.getMessage());
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }

            // DO SORT HERE
            if (tIX == 0)
                Collections.sort(delegate.fifaVM, new compareYears());
            if (tIX == 1)
                Collections.sort(delegate.uefaEM, new compareYears());
            if (tIX == 2)
                Collections.sort(delegate.copaAmerica, new compareYears());
            if (tIX == 3)
                Collections.sort(delegate.afcAsianCup, new compareYears());
            if (tIX == 4)
                Collections.sort(delegate.africaCup, new compareYears());
            if (tIX == 5)
                Collections.sort(delegate.concacafGold, new compareYears());
            if (tIX == 6)
                Collections.sort(delegate.fifaCWC, new compareYears());
            if (tIX == 7)
                Collections.sort(delegate.conifa, new compareYears());

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the HTTP request off the main thread. onPostExecute then hands the text to
     * processTournaments on the main thread.
     */
    private class LoadTournamentsTask extends AsyncTask<String, Void, String> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://app-backend.example/gettournaments2");
                String charset = "UTF-8";
                // A LinkedHashMap keeps insertion order, so the body reads
                // gUserDBID=...&gSID=...&tment=...&gf=json. Each key and value is URL-encoded as
                // UTF-8.
                Map<String, String> parameters = new LinkedHashMap<>();
                parameters.put("gUserDBID", params[0]);
                parameters.put("gSID", params[1]);
                parameters.put("tment", params[2]);
                parameters.put("gf", "json");
                // Build POST parameter string
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : parameters.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), charset));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), charset));
                }
                byte[] postDataBytes = postData.toString().getBytes(charset);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte length of the encoded body, not its character count.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                urlConnection.setConnectTimeout(60000);
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until the stream returns -1, building the whole
                // reply in memory.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);

                return sb.toString();

            } catch (Exception e) {
                // Every failure (bad URL, timeout, HTTP error stream, encoding) collapses to this
                // one string, which processTournaments detects.
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            processTournaments(result);
        }
    }

    /**
     * Shows a light dialog with the app icon and dismisses it 2000 ms later through a Handler on
     * the calling thread's looper.
     */
    private void showMsg(String s) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(s).setIcon(R.drawable.mygroundsround64);
        final AlertDialog alert = builder.create();
        alert.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Same timed dismissal as showMsg, but in a dark theme with the alert icon. The message goes
     * in the title line.
     */
    private void showMsgError(String s) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(s).setIcon(R.drawable.alert);
        final AlertDialog alert = builder.create();
        alert.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

}
