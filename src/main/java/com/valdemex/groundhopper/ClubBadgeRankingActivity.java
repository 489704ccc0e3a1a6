/*
 * Shows the user ranking for the badge held in delegate.selectedBadge, loading it once from a
 * server and caching it on that badge object. onResume starts a background POST when the ranking
 * is not loaded and no request is pending. processRanking then parses the JSON reply into User
 * objects, appends them to selectedBadge.userRanking, sets rankingLoaded and redraws the list. The
 * adapter works out each row's rank, medal colour and highlight from that list, and remembers the
 * signed-in user's row in selfRow. Tapping another user stores their id, and their friend entry if
 * any, in the application object and opens OtherUserActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubBadgeRankingActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private ProgressBar pb;
    private ListView statList;
    private MyAdapter mAdapter;
    private TextView headerText;
    private Button exportButton;
    /**
     * Position of the signed-in user's row. getView sets it when that row is drawn, each resume
     * resets it to -1, and it is used only to highlight that row.
     */
    private int selfRow;
    /**
     * Guards against a second request while one is in flight: it is set just before the task
     * starts and cleared first thing when the result arrives.
     */
    private Boolean loadRequestSent = false;
    private int currentRank, previousValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        delegate = (GroundhopperApplication) getApplicationContext();
        // finish() does not stop onCreate, so it returns right after; the lines below need
        // delegate.selectedBadge.
        if (delegate == null || delegate.initiated == false) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        setContentView(R.layout.friendstats);

        pb = (ProgressBar) findViewById(R.id.pbar);
        statList = (ListView) findViewById(R.id.statlist);

        headerText = (TextView) findViewById(R.id.headerText);
        // The caller must set selectedBadge before this activity starts; its txt becomes the
        // header.
        headerText.setText(delegate.selectedBadge.txt);

        // The layout's bar button has no use on this screen, so it is hidden and disabled.
        exportButton = (Button) findViewById(R.id.barbutton);
        exportButton.setVisibility(View.INVISIBLE);
        exportButton.setEnabled(false);

        mAdapter = new MyAdapter();
        statList.setAdapter(mAdapter);

        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // List positions map one-to-one to userRanking entries, because getCount returns
                // that list's size.
                User u = (User) delegate.selectedBadge.userRanking.get(position);
                // Tapping your own row does nothing; ids are compared case-insensitively.
                if (u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                    return;
                }
                delegate.selectedUserID = u.DBID;
                // selectedFriend is overwritten only when the user is a friend; for anyone else it
                // keeps whatever was stored before.
                Friend f = delegate.userIsFriend(u.DBID);
                if (f != null) {
                    delegate.selectedFriend = f;
                }
                Intent i = new Intent(ClubBadgeRankingActivity.this, OtherUserActivity.class);
                startActivity(i);
            }
        });
    }

    public void onResume() {
        super.onResume();
        boolean darkModeOn = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkModeOn, this);
        // The progress bar is hidden on every resume and shown again only if loadRanking runs
        // below.
        pb.setVisibility(View.INVISIBLE);
        if (delegate == null || delegate.initiated == false) {
            Intent i = new Intent(this, UserDrawerActivity.class);
            startActivity(i);
            finish();
            return;
        }
        selfRow = -1;

        // The ranking is cached on the badge object, so coming back to this screen for the same
        // badge redraws it without a new request.
        if (delegate.selectedBadge.rankingLoaded == false) {
            if (loadRequestSent == false) {
                loadRanking();
            }
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * These bodies are empty and do not call super, so the default saving and restoring of view
     * state does not happen here.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    private void loadRanking()
    {
        pb.setVisibility(View.VISIBLE);

        // The endpoint depends on the badge's category: a category whose text contains "Streak"
        // uses the streak ranking endpoint, and any other uses the club badge endpoint.
        Badge b = delegate.getBadgeCategoryForType(delegate.selectedBadge.type);
        boolean streak = false;
        if (b.txt.contains("Streak")) {
            streak = true;
        }


        String url = "https://api.example/getclubbadgeranking";
        if (streak == true) {
            url = "https://api.example/getstreakbadgeranking";
        }
        loadRequestSent = true;
        // doInBackground reads these values by index, so the order must stay user id, session id,
        // badge type, URL.
        new LoadRankingTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID, "" + delegate.selectedBadge.type, url});
    }

    private class LoadRankingTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String[] params) {
            try {
                URL url = new URL(params[3]);
                // LinkedHashMap keeps insertion order, so the body always lists gUserDBID, gSID,
                // badgeID and gf in that order. Each key and value is URL-encoded as UTF-8, so a
                // value "a b" becomes "a+b".
                Map<String, String> arguments = new LinkedHashMap<>();
                arguments.put("gUserDBID", params[0] );
                arguments.put("gSID", params[1] );
                arguments.put("badgeID", params[2] );
                arguments.put("gf", "json");
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : arguments.entrySet()) {
                    if (sb.length() != 0) {
                        sb.append('&');
                    }

                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                byte[] postData = sb.toString().getBytes("UTF-8");
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod( "POST" );
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the UTF-8 body, not its character count; the
                // two differ when values contain non-ASCII text.
                con.setRequestProperty("Content-Length", String.valueOf(postData.length));
                con.setConnectTimeout(60000);
                con.setDoOutput(true);
                con.getOutputStream().write(postData);

                Reader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuilder bld = new StringBuilder();
                // The whole reply is read one char at a time until end of stream and handed to
                // processRanking as raw text.
                for (int c; (c = reader.read()) >= 0;) {
                    bld.append((char)c);
                }
                return bld.toString();
            } catch (Exception e) {
                return "error";
            }
        }

        /**
         * This runs on the main thread, so processRanking can touch views.
         */
        protected void onPostExecute(String status) {
            processRanking(status);
        }
    }

    private void processRanking(String status)
    {
        // The flag is cleared before any early return, so a later resume can retry even when this
        // result is discarded.
        loadRequestSent = false;
        // The reply can arrive after the user has left the screen; in that case no views are
        // touched and nothing is cached.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }

        pb.setVisibility(View.INVISIBLE);

        // A plain-text authentication failure shows a short error dialog and leaves rankingLoaded
        // false, so the next resume asks again.
        if (status.equalsIgnoreCase("Server authentication error!")) {
            String msg = (String) getResources().getText(R.string.servererror);
            showMsgError(msg);
            return;
        }

        // An empty body counts as a loaded, empty ranking, so no further request is made for this
        // badge.
        if (status.length() == 0) {
            delegate.selectedBadge.rankingLoaded = true;
            return;
        }

        String level = "" + delegate.selectedBadge.type ;

        try {
            // The task's "error" string fails to parse here and ends in the catch below, leaving
            // rankingLoaded false.
            JSONArray jrank = new JSONArray(status);

            if (jrank.length() == 0) {
                delegate.selectedBadge.rankingLoaded = true;
                return;
            }

            for (int i=0; i<jrank.length(); i++) {
                JSONObject jo = jrank.getJSONObject(i);
                // Each entry needs dbid, fn, ln, nat, count and p. count is kept as text in
                // cbCount under the badge type, and p equal to 1 marks platinum.
                User u = new User(jo.getString("dbid"));
                u.firstName = jo.getString("fn");
                u.lastName = jo.getString("ln");
                u.nat = jo.getString("nat");
                u.country = delegate.getNatCountry(u.nat);
                String status2 = jo.getString("count");
                u.cbCount.put(level, status2);
                int platinum = Integer.parseInt(jo.getString("p"));
                if (platinum == 1) {
                    u.earnedPlatinum = true;
                }
                delegate.selectedBadge.userRanking.add(u);
            }
        } catch (Exception ee) {
            return;
        }

        // The ranking is marked loaded only after the whole array has parsed; only then does the
        // adapter start reporting rows.
        delegate.selectedBadge.rankingLoaded = true;
        mAdapter.notifyDataSetChanged();
    }

    private void showMsg(String msg) {
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setTitle("").setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = alert.create();
        dialog.show();

        // Hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Shows a dark dialog with the message as its title; a Handler on the calling thread dismisses
     * it after 2000 ms.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        alert.setTitle(msg)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = alert.create();
        dialog.show();

        // Hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            // No rows are reported until rankingLoaded is set, so getView never runs against a
            // list that is still being filled.
            if (delegate.selectedBadge.rankingLoaded == false) {
                return 0;
            }
            return delegate.selectedBadge.userRanking.size();
        }
        public String getItem(int position) {
            return "";
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View row = mInflater.inflate(R.layout.rankcell1, parent, false);
            TextView rankLabel = (TextView) row.findViewById(R.id.ranklabel);
            ImageView flag = (ImageView) row.findViewById(R.id.flagicon);
            TextView nameLabel = (TextView) row.findViewById(R.id.namelabel);
            TextView numberLabel = (TextView) row.findViewById(R.id.numberlabel);

            rankLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            numberLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            String level = "" + delegate.selectedBadge.type ;
            User u = delegate.selectedBadge.userRanking.get(position);
            String uname = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
            // The count is stored as text under the badge type key and parsed here;
            // Integer.parseInt throws if it is missing or not numeric.
            int count = Integer.parseInt(u.cbCount.get(level));

            Boolean assigned = true;
            // Rank = 1 + number of leading users with a higher count
            int rank = 1;
            // With counts 9, 7, 7, 5 in list order, this gives 1 for the 9, 2 for each 7 and 4 for
            // the 5. The loop stops at the first count not above this row's, so the result is the
            // true rank only when userRanking is in descending count order.
            for (User uu : delegate.selectedBadge.userRanking) {
                if (Integer.parseInt(uu.cbCount.get(level)) > count) {
                    rank++;
                } else {
                    break;
                }
            }

            // The signed-in user's position is recorded before the highlight check below, so the
            // check matches in this same call.
            if (u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                selfRow = position;
            }

            rankLabel.setText("" + rank);
            nameLabel.setText(uname);
            numberLabel.setText("" + count);

            Badge b = delegate.selectedBadge;
            String bcolor = "gold";
            // Below the bronze threshold no medal shows. Otherwise the highest level reached wins:
            // with bronze 10, silver 25 and gold 50, a count of 30 gives silver. A platinum flag
            // overrides any of these.
            if (count < b.bronze) {
                flag.setVisibility(View.INVISIBLE);
            } else {
                flag.setVisibility(View.VISIBLE);
                if (count >= b.gold) {
                    bcolor = "gold";
                } else if (count >= b.silver) {
                    bcolor = "silver";
                } else {
                    bcolor = "bronze";
                }
                if (u.earnedPlatinum == true) {
                    bcolor = "platinum";
                }

                // Streak badges replace that colour. Each threshold in b.streak that the count
                // reaches overwrites bcolor with that threshold's text, so the last one met wins:
                // thresholds "5", "10", "20" with a count of 12 give "10". If none is met, the
                // icon stays hidden and nothing is loaded.
                if (b.txt.contains("Streak")) {
                    assigned = false;
                    flag.setVisibility(View.INVISIBLE);
                    for (int i=0; i<b.streak.length; i++) {
                        if (count >= Integer.parseInt(b.streak[i])) {
                            assigned = true;
                            bcolor = b.streak[i];
                            flag.setVisibility(View.VISIBLE);

                        }
                    }
                }

                if (assigned == true) {
                    // The medal image address combines the badge type with the chosen colour or
                    // streak threshold.
                    String logourl = "https://logos.example/b" + b.type + "_" + bcolor + ".png";
                    Glide.with(getApplicationContext()).load(logourl).into(flag);
                }
            }

            // Backgrounds alternate by parity: odd positions use row1color and even ones
            // row2color.
            if ((position % 2) != 0) {
                row.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                row.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            // The signed-in user's row replaces the stripe with a light cyan background and black
            // text.
            if (position == selfRow) {
                row.setBackgroundColor(Color.parseColor("#afffff"));
                rankLabel.setTextColor(Color.BLACK);
                numberLabel.setTextColor(Color.BLACK);
                nameLabel.setTextColor(Color.BLACK);
            }

            return row;
        }
    }
}
