/*
 * Lets the user search other users by text and opens the profile screen for a chosen result.
 * Tapping search hides the keyboard, disables the button and starts SearchFriendTask. The task
 * posts the user id, session id and search text as form data and hands back either the raw reply
 * or "error". processSearchResponse parses the reply into Friend objects, sorts them by full name,
 * refreshes the list and re-enables the button. searchResults is shared by the adapter, the item
 * click and the parser, and is changed on the UI thread, in onCreate and in processSearchResponse.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Friend;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddFriendsActivity extends AppCompatActivity {

    /**
     * Application object shared across activities; holds the user id, session id, selection fields
     * and helper methods used here.
     */
    private GroundhopperApplication delegate;
    private Button searchButton;
    private EditText etSearch;
    private ProgressBar pb;
    private TextView title;
    private MyAdapter mAdapter;
    private ListView userList;
    /**
     * Results of the latest search; the adapter draws them in this order and the item click
     * indexes into them by position.
     */
    private ArrayList<Friend> searchResults;
    /**
     * Set true in onCreate, onStart and onResume, and false in onPause and onStop.
     */
    public Boolean isRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set on the application object before super.onCreate and setContentView run.
        getApplication().setTheme(R.style.Theme_Grey);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.addfriends);

        delegate = (GroundhopperApplication) getApplicationContext();
        // If application state is missing, restart from the launcher; finish() does not stop the
        // method, so onCreate returns right after it and the setup below does not run.
        if(delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        searchResults = new ArrayList<Friend>();

        etSearch = findViewById(R.id.etsearch);
        searchButton = findViewById(R.id.searchbutton);
        // searchFriends is a field initialiser, so it is already assigned when onCreate runs.
        searchButton.setOnClickListener(searchFriends);

        title = findViewById(R.id.titleText);

        pb = findViewById(R.id.pbar);

        etSearch.setOnFocusChangeListener(new HideKeyboard());

        mAdapter = new MyAdapter();
        userList = findViewById(R.id.usersearchlist);
        userList.setAdapter(mAdapter);
        isRunning = true;

        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Item click

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                // position indexes searchResults directly, matching the order in which the adapter
                // shows the rows.
                Friend friend = searchResults.get(position);

                // ignore me
                if(friend.DBID.equalsIgnoreCase(delegate.gUserDBID)) return;

                // Clearing selectedFriend first means it is non-null only when userIsFriend finds
                // the chosen id, rather than still holding an earlier selection.
                delegate.selectedFriend = null;
                delegate.selectedUserID = friend.DBID;

                Friend alreadyFriend = delegate.userIsFriend(delegate.selectedUserID);
                if (alreadyFriend != null) {
                    delegate.selectedFriend = alreadyFriend;
                }

                Intent i = new Intent(AddFriendsActivity.this, OtherUserActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // finish() does not stop the method, so it returns right after; the code below does not
        // run.
        if (delegate == null || !delegate.initiated) {
            Intent i = new Intent(this, UserDrawerActivity.class);
            startActivity(i);
            this.finish();
            return;
        }

        int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only NIGHT_YES counts as dark; the call below gets true in light mode.
        boolean darkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !darkMode, AddFriendsActivity.this);

        isRunning = true;

        // Labels are read from resources on each resume, so they follow the language active at
        // that moment.
        title.setText((String) getResources().getText(R.string.addfriends));
        searchButton.setText((String) getResources().getText(R.string.btnsearch));

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isRunning = false;

    }

    @Override
    public void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    View.OnClickListener searchFriends = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

            String searchstring = etSearch.getText().toString();

            // Empty text returns before the button is disabled, so no request starts.
            if (searchstring.length() == 0) return;

            // The button stays disabled until processSearchResponse handles the reply, so a second
            // search cannot overlap the first.
            searchButton.setEnabled(false);
            pb.setVisibility(View.VISIBLE);

            // The arguments reach doInBackground as params[0] user id, params[1] session id and
            // params[2] search text.
            new SearchFriendTask().execute(delegate.gUserDBID, delegate.gUserSID, searchstring);
        }};

    private class SearchFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            StringBuilder sb = new StringBuilder();

            URL url = null;
            try {
                url = new URL("https://app-server.example/searchusers");

                // LinkedHashMap keeps insertion order, so the body reads e.g.
                // gUserDBID=42&gSID=abc&searchString=ann+lee&gf=json, with URLEncoder turning the
                // space in "ann lee" into "+".
                Map<String,Object> hparams = new LinkedHashMap<String,Object>();
                hparams.put("gUserDBID", params[0]);
                hparams.put("gSID", params[1]);
                hparams.put("searchString", params[2]);
                hparams.put("gf", "json");

                for (Map.Entry<String,Object> param : hparams.entrySet()) {
                    if (sb.length() != 0) sb.append('&');
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                // Content-Length is the UTF-8 byte count, which exceeds the character count for
                // non-ASCII input, e.g. "é" takes 2 bytes.
                byte[] postData = sb.toString().getBytes("UTF-8");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", String.valueOf(postData.length));
                // Sets a 60-second connect timeout only; no read timeout is set.
                con.setConnectTimeout(60000);
                // setDoOutput lets the request carry the form body.
                con.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(postData);

                // Getting the input stream completes the request and waits for the reply, which is
                // read one character at a time until read returns -1.
                BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
                sb = new StringBuilder();
                int a;
                while ((a = br.read()) > -1) sb.append((char) a);

            } catch (Exception e) {
                // Any exception, including the IOException that HttpURLConnection throws for an
                // error status, yields the string "error".
                return("error");
            }
            return sb.toString();
        }

        /**
         * onPostExecute runs on the UI thread, so views and searchResults can be changed from
         * here.
         */
        protected void onPostExecute(String megJSON) {

            processSearchResponse(megJSON);
        }
    }

    private void processSearchResponse(String htmlStr) {

        // If the activity is closing, the reply is dropped before any view is touched, and the
        // button is not re-enabled.
        if(this.isFinishing() || this.isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // The error branch is taken for the task's "error" result and also for any reply whose
        // text contains that word.
        if(htmlStr.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            searchButton.setEnabled(true);
        } else {

            // Cleared before parsing, so a new search replaces earlier results instead of adding
            // to them.
            searchResults.clear();

            try {
                JSONObject json = new JSONObject(htmlStr);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    // Each top-level key holds one user, and getString gives the value's JSON
                    // text, e.g. ["17","Ann","Lee"].
                    String friendStr = json.getString(keys.next());
                    // strip the enclosing brackets
                    friendStr = friendStr.substring(1, friendStr.length() - 1);
                    friendStr = friendStr.replace(", ",",");
                    friendStr = friendStr.replace("\"","");
                    // Continuing the example, removing the brackets and quotes leaves 17,Ann,Lee,
                    // which splits into id 17, first name Ann and last name Lee. The -1 limit
                    // keeps trailing empty fields, so "17,Ann," still gives three parts, with an
                    // empty last name.
                    String[] fComp = friendStr.split(",", -1);
                    Friend friend = new Friend(fComp[0]);
                    friend.firstName = fComp[1];
                    friend.lastName = fComp[2];
                    searchResults.add(friend);
                }
            } catch (Exception e) {
                delegate.out2("SEARCH EXCEPTION!");
                delegate.out2(e.toString());
                delegate.out2(e.getMessage());
            }

            // An empty result refreshes the now empty list and shows a message.
            if(searchResults.size() == 0) {
                mAdapter.notifyDataSetChanged();
                showMsgError((String) getResources().getText(R.string.nomatchingusers));
            } else {
                // Sorted before notifying, so the list and later position lookups share the same
                // order.
                Collections.sort(searchResults, new compareFriendNames());
                mAdapter.notifyDataSetChanged();
            }
            // Re-enabled in both branches once the reply has been handled.
            searchButton.setEnabled(true);
        }
    }

    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count follows searchResults, so new results appear only after
            // notifyDataSetChanged.
            return searchResults.size();
        }

        @Override public String getItem(int position) {
            return "";
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row; convertView is not used.
            View cellView = mInflater.inflate(R.layout.addfriendresultscell, parent, false);

            TextView nameLabel = cellView.findViewById(R.id.friendresultname);
            Friend friend = searchResults.get(position);
            String fullName = delegate.trimws(friend.firstName) + " " + delegate.trimws(friend.lastName);
            nameLabel.setText(fullName);

            cellView.setBackgroundColor(Color.TRANSPARENT);
            nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

            // This lighter colour replaces the transparent background set just above, so every row
            // shows the lighter colour.
            int plusbg = getResources().getColor(R.color.viewbglightercolor); // lighter
            cellView.setBackgroundColor(plusbg);

            return cellView;
        }
    }

    protected class compareFriendNames implements Comparator<Friend> { // compare by full name

        @Override
        public int compare(Friend friend1, Friend friend2) {
            // compareTo is case sensitive and compares the joined "first last" text, e.g. "Ann
            // Lee" sorts before "Anna Bo" because a space ranks below 'a'.
            String fname1 = friend1.firstName + " " + friend1.lastName;
            String fname2 = friend2.firstName + " " + friend2.lastName;
            return fname1.compareTo(fname2);
        }
    }

    /**
     * Shows a light-themed dialog that dismisses itself 2000 ms after it appears; the Handler is
     * bound to the calling thread's looper.
     */
    private void showMsg(String msg) {

        int layout = AlertDialog.THEME_HOLO_LIGHT;

        AlertDialog.Builder builder = new AlertDialog.Builder(AddFriendsActivity.this, layout);

        builder.setTitle(msg).setIcon(R.drawable.mygroundsround64);

        final AlertDialog thisDialog = builder.create();
        thisDialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override public void run() { thisDialog.dismiss();}
        };
        handler.postDelayed(runnable, 2000);
    }

    private void showMsgError(String err) {

        // Dark-themed variant with the alert icon, also dismissed after 2000 ms.
        int layout = AlertDialog.THEME_HOLO_DARK;

        AlertDialog.Builder builder = new AlertDialog.Builder(AddFriendsActivity.this, layout);

        builder.setTitle(err).setIcon(R.drawable.alert);

        final AlertDialog errdialog = builder.create();
        errdialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override public void run() {errdialog.dismiss();}
        };
        handler.postDelayed(runnable, 2000);
    }

    protected class HideKeyboard implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard is hidden only when the field loses focus.
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        }
    }

    /**
     * These empty overrides skip the superclass calls, so neither this method nor
     * onRestoreInstanceState saves or restores any state, including view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
