/*
 * Shows the badges earned by the signed-in user, a friend or a cached user as a list whose rows
 * each hold three badges. onResume reads the "uid" extra to pick whose badges to show. It then
 * asks the server for club badge values (types 1000 to 2999), and it either downloads the badge
 * categories or shows them straight away. Both downloads finish on the main thread and end in
 * displayBadges. displayBadges filters delegate.badgeCategories into userBadges and refreshes
 * MyAdapter, which builds the image URLs and opens UserBadgesActivity when a badge is tapped.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class BadgeCollectionActivity extends AppCompatActivity {

    private MyAdapter mAdapter;
    private TextView header;
    private GroundhopperApplication delegate;
    private ListView badgeList;
    private ImageView questionMark;
    /**
     * The adapter reports zero rows until this is true.
     */
    private Boolean loaded = false;
    /**
     * True when the "uid" extra matches the signed-in user's id, ignoring case; it then selects
     * the delegate's lists instead of the friend's or cached user's lists.
     */
    private Boolean ownBadges = false;
    /**
     * Read from the "jump" extra in onResume.
     */
    private int directToClubBadge = 0;

    private User u;
    /**
     * When the viewed user is a friend this is non-null, and its lists are used in place of those
     * of u.
     */
    private Friend f;
    private String userID;
    /**
     * The categories the viewed user owns, in the order of delegate.badgeCategories; displayBadges
     * rebuilds it and the adapter reads it by index.
     */
    private ArrayList<Badge> userBadges;
    /**
     * Maps a club badge type, held as a string, to the value the server returned for it; that
     * value goes into the badge image file name.
     */
    private HashMap <String,String> clubBadgeValues;
    /**
     * The type of the badge cell that getView is binding, set once per cell.
     */
    private int currentType;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getApplication().setTheme(R.style.Theme_Grey);
        // The window feature request has to come before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.badgecollection);
        delegate = (GroundhopperApplication) getApplicationContext();
        header = (TextView) findViewById(R.id.headerText);
        badgeList = (ListView) findViewById(R.id.badgelist);
        pb = (ProgressBar) findViewById(R.id.pbar);

        // The adapter can be attached before any data exists because getCount returns 0 while
        // loaded is false.
        mAdapter = new MyAdapter();
        badgeList.setAdapter(mAdapter);
        userBadges = new ArrayList<Badge>();
        clubBadgeValues = new HashMap<String,String>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // state is intentionally not restored
    }

    @Override
    public void onResume() {
        super.onResume();

        // DETERMINE LIGHT / DARK MODE
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        boolean darkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        // The flag is inverted, so the call receives true in light mode.
        GroundhopperApplication.updateSystemBarIcons(getWindow(),!darkMode,this);

        pb.setVisibility(View.INVISIBLE);

        // Everything below reads delegate fields, so without initiated state the app's launch
        // activity is started with CLEAR_TOP and this activity finishes.
        if (delegate == null || !delegate.initiated) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                userID = extras.getString("uid");
                if(userID.equalsIgnoreCase(delegate.gUserDBID)){
                    ownBadges = true;
                    loaded = delegate.badgesLoaded;
                }
                else ownBadges = false;
                directToClubBadge = extras.getInt("jump");
            }

            // The header starts as the signed-in user's first name and is replaced when someone
            // else's badges are shown.
            String headerText = delegate.trimws(delegate.gUserFirstName);

            // This is set after the extras are read, so the value taken from delegate.badgesLoaded
            // is overridden and rows appear from here on.
            loaded = true;
            // Values are cleared before the new request so that values from an earlier resume are
            // not mixed in.
            clubBadgeValues.clear();
            u = delegate.cachedUser(userID);
            f = delegate.userIsFriend(userID);

            // This only starts an asynchronous request; its response calls displayBadges again
            // later.
            if(ownBadges) { getClubBadgeValues(delegate.badgeList); }
            else {
                if(f!=null) { headerText = delegate.trimws(f.firstName); getClubBadgeValues(f.badgeList); }
                else { headerText = delegate.trimws(u.firstName); getClubBadgeValues(u.badgeList); }
            }
            header.setText(headerText);

            // displayBadges needs delegate.badgeCategories, so they are downloaded first while the
            // delegate has not flagged them as loaded.
            if(!delegate.badgeCategoriesLoaded) { loadBadgeCategories(); }
            else { displayBadges(); }

            // Passing zero for both animations turns off the transition animation.
            overridePendingTransition(0, 0);
        }

    }


    private void loadBadgeCategories(){
        pb.setVisibility(View.VISIBLE);
        LoadBadgeCategoriesTask loadBadgeCategoriesTask = new LoadBadgeCategoriesTask();
        loadBadgeCategoriesTask.execute(new String[]{delegate.gUserDBID, delegate.gUserSID, delegate.language});
    }


    private class LoadBadgeCategoriesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // On any failure the exception is swallowed, and the literal "error" is handed on to
            // processing.
            String response = "error";
            try {
                URL url = new URL("https://app-data.example/bcats6.data");
                // With the "\\A" delimiter the Scanner returns the whole stream as a single token.
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
                response = s.next();
            }
            catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            processBadgeCategories(result);
        }
    }


    private void processBadgeCategories(String response){
        // The task can finish after the activity is closing, and in that case the views are left
        // alone.
        if(isFinishing() || isDestroyed()) return;
        pb.setVisibility(View.INVISIBLE);
        delegate.processBadgeCategories(response,true);
        displayBadges();
    }


    /**
     * Keeps each category whose type appears in the viewed user's list of owned types. For
     * example, categories with types 80, 81 and 1005 and an owned list of 1005 and 80 give the 80
     * and 1005 categories, in category order.
     */
    private void displayBadges(){
        userBadges.clear();

        if(!ownBadges){
            Boolean bool;
            for (Badge b: delegate.badgeCategories){
                bool = false;
                if(f != null) { if(hasBadgeOfType(b.type,f.badgeList)) userBadges.add(b); }
                else { if(hasBadgeOfType(b.type,u.badgeList)) userBadges.add(b); }
            }
        }
        else {
            for(Badge b: delegate.badgeCategories){
                if(hasBadgeOfType(b.type,delegate.badgeList)) userBadges.add(b);
            }
        }

        delegate.out2("BADGES: " + userBadges.size());

        mAdapter.notifyDataSetChanged();
    }


    /**
     * contains autoboxes the int to an Integer, so list elements are compared by value.
     */
    protected Boolean hasBadgeOfType(int type, ArrayList<Integer> badgeList){
        if(badgeList.contains(type)) return true;
        return false;
    }


    /**
     * Joins the owned types from 1000 to 2999 with commas; for example 80, 1005, 1200 and 3001
     * give "1005,1200". With no such type, no request is made. The request is sent for the
     * signed-in user's id or for the viewed userID.
     */
    protected void getClubBadgeValues(ArrayList<Integer> badgeList){
        String types = "";

        for (int b: badgeList){
            if(b>999 && b<3000){
                if(types.length() == 0) types += b;
                else types += "," + b;
            }
        }

        if(types.length() == 0) return;

        String uid = delegate.gUserDBID;
        if(!ownBadges) uid = userID;

        delegate.out2("Getting values for " + types);
        GetBadgeValuesTask getBadgeValuesTask = new GetBadgeValuesTask();
        getBadgeValuesTask.execute(new String[]{uid, types});
    }


    private class GetBadgeValuesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://api-server.example/userclubbadgevalues");

                // A LinkedHashMap keeps uid before types, so the body reads like
                // "uid=...&types=1005%2C1200", with the comma URL-encoded.
                Map<String, Object> vals = new LinkedHashMap<>();
                vals.put("uid", params[0]);
                vals.put("types",params[1]); // comma-separated club badge types

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : vals.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn
                        = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the byte count of the encoded UTF-8 body.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads one character at a time until read returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0;){
                    sb.append((char)c);
                }
                String response = sb.toString();

                return response;
            }
            catch (Exception e) {
            }

            // Any exception during the request ends here with "error".
            return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            processBadgeValues(result);
        }
    }


    /**
     * Parses comma-separated "type:value" pairs; for example "1005:3,1200:7" stores "1005"→"3" and
     * "1200"→"7". A piece without exactly one colon is skipped, so "error" adds nothing, yet the
     * list is still redrawn.
     */
    private void processBadgeValues(String val){
        if(isFinishing() || isDestroyed()) return;
        delegate.out2("Response: " + val);
        // An empty response returns without redrawing.
        if(val.length()==0) return;

        String[] values = val.split(",");
        for (String s1: values){
            String[] s2 = s1.split(":");
            if(s2.length==2) clubBadgeValues.put(s2[0],s2[1]);
        }
        displayBadges();
    }


    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the number of three-badge rows, rounding up; 7 badges give 7/3 = 2 with
         * remainder 1, so 3 rows.
         */
        public int getCount() {
            int b = 0;
            if(!loaded) return b;

            b = delegate.badgeCategories.size();
            b = userBadges.size();

            int count = (int) Math.floor(b / 3);
            if ((b % 3) > 0) count += 1;
            return count;
        }

        /**
         * Rows are built from the position alone, so items carry no data.
         */
        public String getItem(int position) { return ""; }

        public long getItemId(int position) { return position; }

        public View getView(final int pos, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View view = mInflater.inflate(R.layout.badgecategorycell, parent, false);

            ArrayList<RelativeLayout> boxes = new ArrayList<RelativeLayout>();
            ArrayList<ImageView> imgs = new ArrayList<ImageView>();
            ArrayList<TextView> txts = new ArrayList<TextView>();

            boxes.add((RelativeLayout) view.findViewById(R.id.b1)); imgs.add((ImageView) view.findViewById(R.id.b1image)); txts.add((TextView) view.findViewById(R.id.b1txt));
            boxes.add((RelativeLayout) view.findViewById(R.id.b2)); imgs.add((ImageView) view.findViewById(R.id.b2image)); txts.add((TextView) view.findViewById(R.id.b2txt));
            boxes.add((RelativeLayout) view.findViewById(R.id.b3)); imgs.add((ImageView) view.findViewById(R.id.b3image)); txts.add((TextView) view.findViewById(R.id.b3txt));


            int step = 0;
            // step equals 3 × pos, so row 2 covers indices 6, 7 and 8.
            if(pos>0) for(int i=0;i<pos;i++) step += 3;

            for (int i = 0; i < 3; i++) {

                int getPos = i + step;
                // At the end of userBadges this box and the ones after it are hidden; with 7
                // badges, row 2 shows index 6 and hides boxes 2 and 3.
                if(getPos == userBadges.size()){
                    for(int j=i;j<3;j++){
                        boxes.get(j).setVisibility(View.INVISIBLE);
                    }
                    break;
                }

                Badge b = delegate.badgeCategories.get(getPos);
                Badge b2 = userBadges.get(getPos);

                currentType = b2.type;

                Boolean hasBadge = false;

                // Other users' entries always count as owned because displayBadges has already
                // filtered them; an unowned badge of the signed-in user gets the placeholder
                // image.
                if(ownBadges) hasBadge = hasBadgeOfType(currentType,delegate.badgeList);
                else hasBadge = true;

                String url = "https://badge-images.example/b" + b2.type + ".png";
                if(!hasBadge) url = "https://badge-images.example/Badge_tom.png";
                // Club badge images name the value from clubBadgeValues; when processBadgeValues
                // later stores the values it calls displayBadges, and the rows are rebuilt with
                // them.
                if(hasBadge && (b2.type>999 && b2.type<3000)){

                    ArrayList<Badge> allBadges;
                    if(!ownBadges){
                        if (f != null) allBadges = f.badges;
                        else allBadges = u.badges;
                    }
                    else allBadges = delegate.badges;

                    String txt = "";
                    for (Badge b3: allBadges){
                        if(b3.type == b2.type){
                            txt = b3.txt;
                            break;
                        }
                    }

                    String val = clubBadgeValues.get(""+b2.type);

                    url = "https://badge-images.example/b" + b2.type + "_" + val + ".png";

                    delegate.out2("CLUB BADGE URL: " + url);
                }

                Glide.with(getApplicationContext()).load(url).into(imgs.get(i));

                // Types above 2999 are labelled with their ground's name, and all other types with
                // their text.
                if(b2.type>2999){
                    txts.get(i).setText(b2.ground.name);
                }
                else txts.get(i).setText(b2.txt);

                // Types 80 and 81 show a progress count, for example "The 92\n(45 / 92)", taken
                // from the delegate's count for this user or the other user.
                if(currentType == 80){ String s = "The 92\n(" + (ownBadges ? delegate.check92() : delegate.check92OtherUser()) + " / 92)"; txts.get(i).setText(s); }
                if(currentType == 81){ String s = "The 42\n(" + (ownBadges ? delegate.check42() : delegate.check42OtherUser()) + " / 42)"; txts.get(i).setText(s); }

                int grid = b2.grid;
                boxes.get(i).setBackgroundColor(getResources().getColor(R.color.statsbg));

                // The type is stored as a string tag so that the shared click code can read back
                // which badge was tapped.
                boxes.get(i).setTag(currentType+"");

                boxes.get(i).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int type = Integer.parseInt((String)v.getTag());
                        String uid = delegate.gUserDBID;
                        // Another user's badge opens details only for a friend; a tap on a badge
                        // of a non-friend does nothing.
                        if(ownBadges == false){
                            if(f != null) uid = f.DBID;
                            else return;
                        }
                        Intent intent = new Intent(BadgeCollectionActivity.this, UserBadgesActivity.class);
                        intent.putExtra("uid", uid);
                        intent.putExtra("badgeType", type);
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }


    /**
     * Orders badges by grid, then gridorder, then type.
     */
    protected class CompareBadgeTypes implements Comparator<Badge> {
        @Override
        public int compare(Badge a, Badge b){
            int g = a.grid - b.grid;
            if(g != 0) return g;

            int o = a.gridorder - b.gridorder;
            if(o == 0) o = a.type - b.type;

            return o;
        }
    }


    /**
     * Orders countries by name, ignoring case.
     */
    protected class CompareBadgeCountries implements Comparator<Country> {
        @Override
        public int compare(Country a, Country b){
            return a.name.compareToIgnoreCase(b.name);
        }
    }


    /**
     * Orders badges by comparing dateString as text, ignoring case.
     */
    protected class CompareBadgeDates implements Comparator<Badge> {
        @Override
        public int compare(Badge a, Badge b){
            return a.dateString.compareToIgnoreCase(b.dateString);
        }
    }

}
