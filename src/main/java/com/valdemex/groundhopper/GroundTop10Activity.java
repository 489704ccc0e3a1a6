/*
 * Shows a ranked list of users for the ground held in the application object's selectedGround,
 * with that ground's photo and name above it. onResume fills the header and calls prepareData,
 * which either redraws the list or starts one background POST through LoadTop10Task, guarded by
 * loadRequestSent. processStats parses the response into User objects added to the ground, and the
 * adapter reads that ground's list directly to build rows. Tapping any row except the signed-in
 * user's stores that user in the application object and opens OtherUserActivity.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroundTop10Activity extends AppCompatActivity {
    private MyAdapter mAdapter;
    private ArrayList<ListCell> cells;
    private TextView headerText;
    private ProgressBar pb;
    private ListView statList;
    private TextView rankText;
    private ImageView rankImage;
    /**
     * Set when a request starts and cleared only when the request throws, so it stays true after a
     * completed request.
     */
    private Boolean loadRequestSent = false;
    private GroundhopperApplication delegate;
    private int currentRank,previousValue,selfRow;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        delegate = (GroundhopperApplication) getApplicationContext();
        // When the application object is not initialised, the app's launch intent is restarted
        // with CLEAR_TOP, and the early return skips setContentView, so no view field is assigned.
        if (delegate == null || delegate.initiated == false){
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.ranking);
        pb = (ProgressBar)findViewById(R.id.pbar);
        statList = (ListView)findViewById(R.id.statlist);
        headerText = (TextView)findViewById(R.id.headerText);
        headerText.setText(getResources().getText(R.string.mostmatches));
        rankImage = (ImageView)findViewById(R.id.rankimage);
        rankText = (TextView)findViewById(R.id.ranktext);
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        statList.setAdapter(mAdapter);
        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the ground's top10 list directly, in the same order getView
                // draws the rows.
                User f = (User) delegate.selectedGround.top10.get(position);
                // Tapping your own row does nothing.
                if (f.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                    return;
                }
                delegate.selectedUserID = f.DBID;
                // selectedFriend is only written when the tapped user is a friend, so a non-friend
                // leaves any earlier value in place.
                Friend fr = delegate.userIsFriend(f.DBID);
                if (fr != null){
                    delegate.selectedFriend = fr;
                }
                Intent intent = new Intent(GroundTop10Activity.this, OtherUserActivity.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    }
    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume; loadTop10 shows it again only when it actually sends a request.
        pb.setVisibility(View.INVISIBLE);
        // Unlike onCreate, this fallback opens UserDrawerActivity instead of relaunching the app.
        if (delegate == null || delegate.initiated == false){
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
        } else {
            int uiMode = getResources().getConfiguration().uiMode;
            // Night mode is read from the uiMode bits, and the call receives true when night mode
            // is off.
            boolean isDarkMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            delegate.updateSystemBarIcons(getWindow(), !isDarkMode, this);

            Ground g = delegate.selectedGround;
            // The photo URL is built from the ground's dbID, and Glide shows the stadion drawable
            // when the URL is null or the load fails.
            String imageURL = "https://stadiumphotos.example/"+delegate.selectedGround.dbID+".jpg";
                    Glide.with(this.getApplicationContext()).load(imageURL).fallback(R.drawable.stadion).error(R.drawable.stadion).into(rankImage);
            rankText.setText(g.name);
            prepareData();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Every configuration change re-locks portrait.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    private void prepareData(){
        // The first visit loads the list from the server; later resumes only redraw from the
        // ground's cached list.
        if (delegate.selectedGround.top10Loaded == false){
            loadTop10();
            return;
        }
        mAdapter.notifyDataSetChanged();
    }
    private void loadTop10(){
        // Prevents a second request while one is in flight or after one has completed.
        if (loadRequestSent == true){
            return;
        }
        pb.setVisibility(View.VISIBLE);
        loadRequestSent = true;
        // Parameter order matters: doInBackground reads user DBID, session id and ground id by
        // index 0, 1, 2.
        new LoadTop10Task().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
    }
    private class LoadTop10Task extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.example/top25perground");
                // LinkedHashMap keeps insertion order, so the body reads
                // gUserDBID=...&gSID=...&groundID=...&gf=json.
                Map<String,Object> requestParams = new LinkedHashMap<>();
                requestParams.put("gUserDBID", params[0]);
                requestParams.put("gSID", params[1]);
                requestParams.put("groundID", params[2]);
                requestParams.put("gf", "json");
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : requestParams.entrySet()) {
                    // The separator goes before every pair except the first.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the byte count of the UTF-8 body, which can exceed the character
                // count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect phase is limited to 60 seconds; no read timeout is set.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until read returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0;) sb.append((char)c);
                return sb.toString();
            } catch (Exception e2){
                loadRequestSent = false;
                return "error";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so processStats can touch views.
            processStats(result);
        }
    }
    private void processStats(String result){
        // The response can arrive after the activity has closed, and showing a dialog then would
        // fail.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        // The server signals a bad session with this exact text, compared case-insensitively.
        if (result.equalsIgnoreCase("Server authentication error!")){
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        // An empty body is read as the ground having no matches.
        if (result.length() == 0){
            showMsgError((String) getResources().getText(R.string.nomatches));
            return;
        }
        Ground g = delegate.selectedGround;
        try {
            JSONArray top10JO = new JSONArray(result);
            // An empty JSON array is reported as a server error, not as no matches.
            if (top10JO.length() == 0){
                showMsgError((String) getResources().getText(R.string.servererror));
                return;
            }
            // Each element needs string fields userdbid, fn, ln, uid, count and pic; count and pic
            // are parsed as integers, and pic equal to 1 marks a profile picture.
            for(int i = 0; i < top10JO.length(); ++i) {
                JSONObject u = top10JO.getJSONObject(i);
                User f = new User(u.getString("userdbid"));
                f.firstName = u.getString("fn");
                f.lastName = u.getString("ln");
                f.uid = u.getString("uid");
                f.groundCount = Integer.parseInt(u.getString("count"));
                if (Integer.parseInt(u.getString("pic")) == 1){
                    f.hasProfilePicture = true;
                } else {
                    f.hasProfilePicture = false;
                }
                g.addTop10(f);
            }
        } catch (Exception ew){
            return;
        }
        mAdapter.notifyDataSetChanged();
    }
    private void showMsg(String text){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialogBuilder.setTitle("")
                .setMessage(text)
                .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }
    /**
     * Shows the text as the dialog title and dismisses it after 2000 ms on the thread that called
     * this method.
     */
    private void showMsgError(String text){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        dialogBuilder.setTitle(text)
                .setIcon(R.drawable.alert);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }
    private class MyAdapter extends BaseAdapter{
        private LayoutInflater mInflater = (LayoutInflater)GroundTop10Activity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        public MyAdapter(){
            super();
        }
        @Override
        public int getCount() {
            Ground g = delegate.selectedGround;
            // Until the ground reports its list as loaded, the list shows no rows.
            if (g.top10Loaded == false){
                return 0;
            }
            return g.top10.size();
        }
        @Override
        public String getItem(int position) {
            // The click handler reads the ground's list itself, so this value is never used for a
            // row.
            return "";
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Ground g = delegate.selectedGround;
            // A fresh row is inflated on every call and convertView is ignored.
            View cv = mInflater.inflate(R.layout.rankcell1, parent,false);
            TextView myTV = (TextView)cv.findViewById(R.id.ranklabel);
            // Ranks are one-based: position 0 shows 1.
            myTV.setText(""+(position+1));
            myTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            User f = (User)delegate.selectedGround.top10.get(position);
            ImageView iv = (ImageView)cv.findViewById(R.id.flagicon);
            if (f.hasProfilePicture){
                String imgURL = "https://avatars.example/"+f.DBID+".png";
                Glide.with(GroundTop10Activity.this.getApplicationContext()).load(imgURL).into(iv);
                iv.setClipToOutline(true);
            } else {
                // The default avatar is looked up by field name through reflection; if the lookup
                // fails, rId stays -1 and the layout's own image remains.
                int rId = -1;
                try {
                    Class res = R.drawable.class;
                    Field rfield = res.getField("frienddefault80");
                    rId = rfield.getInt(null);
                } catch (Exception ee) {}
                if (rId > -1) {
                    iv.setImageResource(rId);
                }
            }
            myTV = (TextView)cv.findViewById(R.id.namelabel);
            myTV.setText(delegate.trimws(f.firstName)+" "+delegate.trimws(f.lastName));
            myTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            myTV = (TextView)cv.findViewById(R.id.numberlabel);
            myTV.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            myTV.setText(Integer.toString(f.groundCount));
            // Stripes alternate by position: position 0 (rank 1) gets row2color, position 1 gets
            // row1color.
            if (position%2 != 0) {
                cv.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                cv.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            // The signed-in user's row replaces the stripe with a light cyan background and black
            // name and number text; the rank label keeps blacklabelcolor.
            if (f.DBID.equalsIgnoreCase(delegate.gUserDBID)){
                cv.setBackgroundColor(Color.parseColor("#afffff"));
                myTV = (TextView)cv.findViewById(R.id.namelabel);
                myTV.setTextColor(Color.parseColor("#000000"));
                myTV = (TextView)cv.findViewById(R.id.numberlabel);
                myTV.setTextColor(Color.parseColor("#000000"));
            }
            return cv;
        }
    }
}
