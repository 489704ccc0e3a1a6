/*
 * Shows the fan clubs of the club held in the shared application object as a name-sorted list of
 * rows with alternating colours and country logos, and opens the fan-club screen when a row is
 * tapped. onResume loads the club logo and, if the club's fan clubs have not been fetched yet,
 * starts a background POST. processfcResponse parses the text reply into Fanclub objects and
 * appends them to the club's list. The adapter and the click handler read that same list directly,
 * so each change to it is followed by a sort and notifyDataSetChanged. Without an initiated
 * application object, the screen hands over to UserDrawerActivity and finishes.
 */
package com.valdemex.groundhopper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Fanclub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;


@SuppressLint("SetTextI18n")
public class FanclubListActivity extends AppCompatActivity {

    /**
     * Shared application object that carries the user id, session id, selected club and fan club,
     * and the country lookup; it is the list's only data source.
     */
    public GroundhopperApplication delegate;
    ImageView clubLogo;
    ListView fcList;
    private ImageView headerLogo;
    private ProgressBar pb;
    private MyAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        delegate = (GroundhopperApplication)getApplicationContext();
        // Both window features are requested before setContentView, which the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fanclublist);
        pb = findViewById(R.id.pbar);
        clubLogo = findViewById(R.id.fclClubLogo);
        fcList = findViewById(R.id.fclfclist);

        headerLogo = findViewById(R.id.ghlogo);
        // CLEAR_TOP with SINGLE_TOP brings back an existing drawer instance instead of stacking a
        // new one, and finish removes this screen.
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(FanclubListActivity.this, UserDrawerActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
                finish();
            }
        });

        mAdapter = new MyAdapter();
        fcList.setAdapter(mAdapter);
        fcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the same sorted list that the adapter displays, so the tapped
                // row and the chosen Fanclub stay in step.
                Fanclub thisFanclub = delegate.selectedClub.fanclubs.get(position);
                delegate.selectedFanclub = thisFanclub;

                Intent myIntent = new Intent(FanclubListActivity.this, FanclubActivity.class);
                FanclubListActivity.this.startActivity(myIntent);
            }
        });

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change locks the screen to portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume(){
        super.onResume();
        pb.setVisibility(View.GONE);

        // Without an initiated application object there is no selected club to show, so control
        // goes back to the drawer screen.
        if(delegate != null && delegate.initiated) {

            // Night mode is read from the uiMode night bits, and !isDarkMode is passed so that the
            // bar icons are dark only on a light theme.
            boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, FanclubListActivity.this);

            // For example, a club with dbID 42 loads ".../42.png", while a national team uses its
            // country's id with a "c" prefix, the same form the rows use for country logos.
            String clubLogoAddress = "https://logos.example/" + delegate.selectedClub.dbID + ".png";
            if (delegate.selectedClub.nationalTeam) {
                clubLogoAddress = "https://logos.example/c" + delegate.getNKCountry(delegate.selectedClub.nk).dbID + ".png";
            }
            Glide.with(getApplicationContext()).load(clubLogoAddress).into(clubLogo);
            // gotFanclubs is set only after a fully parsed reply, so a failed fetch is tried again
            // on the next resume. The sort below runs before the asynchronous reply arrives, so
            // processfcResponse sorts again.
            if (!delegate.selectedClub.gotFanclubs) {
                getFanclubs();
            }
            Collections.sort(delegate.selectedClub.fanclubs, new FanclubListActivity.compareNames());
            mAdapter.notifyDataSetChanged();
        } else {
            Intent myIntent = new Intent(this, UserDrawerActivity.class);
            startActivity(myIntent);
            finish();
        }
    }

    private void getFanclubs(){
        pb.setVisibility(View.VISIBLE);
        // The three values become params[0], params[1] and params[2] in doInBackground, in this
        // order.
        new GetFanclubsTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID);
    }

    /**
     * Sends the request off the main thread and passes the raw body to processfcResponse on the
     * main thread.
     */
    private class GetFanclubsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response;
            try {
                URL url = new URL("https://backend.example/getfanclubsforclub");
                // LinkedHashMap keeps insertion order, so the body reads like
                // "gUserDBID=7&gSID=ab%20c&clubID=42", with each key and value URL-encoded.
                Map<String,Object> pars = new LinkedHashMap<>();
                pars.put("gUserDBID", params[0]);
                pars.put("gSID", params[1]);
                pars.put("clubID", params[2]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : pars.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length must count UTF-8 bytes, not characters, so it is taken from this
                // array.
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
                // Reads one character at a time until read returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                response = sb.toString();
            } catch (Exception e) {
                // Any failure returns the five-character "error". processfcResponse then splits it
                // into one field instead of three and shows the server-error dialog.
                return "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            processfcResponse(result);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState){
        // Intentionally empty: no state is restored.
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Intentionally empty: no state is saved.
    }

    private void processfcResponse(String r) {
        // The reply can arrive after the user has left the screen, so no views are touched once
        // the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);
        delegate.out2(r);
        // A one-character reply is treated as a server error.
        if(r.length() == 1) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        // Records are separated by "%%%" and fields by "/-/". For example, "12/-/North
        // Stand/-/DE%%%15/-/Ultras/-/FR" yields two fan clubs. Records before a malformed one stay
        // in the list while gotFanclubs stays false.
        String[] fclstr = r.split("%%%");
        for(String s:fclstr){
            String[] fs = s.split("/-/");
            if(fs.length != 3){
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }
            Fanclub f = new Fanclub();
            f.dbid = fs[0];
            f.name = fs[1];
            // The third field is a key into delegate.countries. getView later reads pCountry.dbID
            // from the result to build the row's logo address.
            f.pCountry = delegate.countries.get(fs[2]);
            f.pClub = delegate.selectedClub;
            delegate.selectedClub.fanclubs.add(f);
        }
        // Marks the club as loaded so that later resumes skip the network call.
        delegate.selectedClub.gotFanclubs = true;
        Collections.sort(delegate.selectedClub.fanclubs, new compareNames());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds rows straight from delegate.selectedClub.fanclubs when each row is requested, so the
     * row count and contents follow the current state of that list.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter( )
        {
            mInflater = (LayoutInflater)FanclubListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return delegate.selectedClub.fanclubs.size();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get view for row item
            View rowView = mInflater.inflate(R.layout.logocell1, parent, false);
            ImageView im = rowView.findViewById(R.id.cellicon);
            TextView tc = rowView.findViewById(R.id.tctext);
            // Rows are built fresh on each call, so a row always reflects the list's current
            // order.
            Fanclub thisFanclub = delegate.selectedClub.fanclubs.get(position);

            String imgAddress = "https://logos.example/c" + thisFanclub.pCountry.dbID + ".png";
            Glide.with(getApplicationContext()).load(imgAddress).into(im);
            tc.setText(thisFanclub.name);

            tc.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            // Odd positions use row1color and even positions use row2color, so the first row
            // (position 0) gets row2color.
            if (position % 2 != 0) {
                rowView.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                rowView.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            return rowView;
        }
    }

    /**
     * Case-insensitive name order, so "alpha" sorts before "Beta". Both sorts use it, which keeps
     * row positions matching list indexes.
     */
    protected class compareNames implements Comparator<Fanclub> {

        public int compare(Fanclub a, Fanclub b){
            return a.name.compareToIgnoreCase(b.name);
        }
    }

    /**
     * Shows a light dialog with the message as its body and closes it after 2000 ms through a
     * Handler bound to the main thread's looper.
     */
    private void showMsg(String msg) {
        final AlertDialog.Builder adb;

        adb = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        adb.setTitle("").setMessage(msg).setIcon(R.drawable.mygroundsround64);
        final AlertDialog alertDialog = adb.create();

        alertDialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    private void showMsgError(String msg) {
        final AlertDialog.Builder adb;

        // Unlike showMsg, the text goes in the title on a dark theme, and the same 2000 ms
        // auto-dismiss follows.
        adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        adb.setTitle(msg).setIcon(R.drawable.alert);
        final AlertDialog alertDialog = adb.create();

        alertDialog.show();

        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

}
