/*
 * Lists the users who were at the selected match, or only my friends there, and opens a profile on
 * tap. onResume copies ids, names and picture flags from delegate.selectedMatch into rows. The
 * adapter draws from rows and the click listener reads it, so both use the same positions. A tap
 * stores the chosen user in the application object before OtherUserActivity starts.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.valdemex.ghlib.User;

import java.util.ArrayList;

/**
 * The people at delegate.selectedMatch: the other users there (extra "FR" 0 or none, filled by
 * the match screens from the server) or my friends there (FR 1). The screens that open AtMatch
 * set selectedMatch to the check-in match too. A tap opens that person's profile.
 */
public class UserListActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private ListView userList;
    private TextView headerText;
    private MyAdapter mAdapter;
    private boolean showFriends = false;

    // One row: id, name, picture flag.
    private final ArrayList<String[]> rows = new ArrayList<String[]>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yearpicker);

        delegate = (GroundhopperApplication) getApplicationContext();
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        headerText = (TextView) findViewById(R.id.headerText);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbar);
        // This screen loads nothing itself, so its progress bar is hidden from the start.
        pb.setVisibility(View.INVISIBLE);
        userList = (ListView) findViewById(R.id.yearlist);
        mAdapter = new MyAdapter();
        userList.setAdapter(mAdapter);

        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String dbid = rows.get(position)[0];
                // Tapping my own row does nothing.
                if (dbid.equalsIgnoreCase(delegate.gUserDBID)) {
                    return;
                }
                delegate.selectedUserID = dbid;
                Friend f = delegate.userIsFriend(dbid);
                // selectedFriend is replaced only for friends; for other users it keeps its
                // earlier value. UserLeagueActivity compares its DBID with selectedUserID before
                // using it.
                if (f != null) {
                    delegate.selectedFriend = f;
                }
                startActivity(new Intent(UserListActivity.this, OtherUserActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate == null || !delegate.initiated || delegate.selectedMatch == null) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

        Bundle extras = getIntent().getExtras();
        // A missing extra, or any value other than 1, shows all users.
        showFriends = (extras != null && extras.getInt("FR", 0) == 1);

        // Rebuilt from the match's lists on every resume.
        rows.clear();
        if (showFriends) {
            headerText.setText(getResources().getText(R.string.friends));
            for (Friend f : delegate.selectedMatch.otherFriends) {
                // A null hasProfilePicture counts as no picture and is stored as "0".
                rows.add(new String[]{f.DBID, delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName),
                        (f.hasProfilePicture != null && f.hasProfilePicture) ? "1" : "0"});
            }
        } else {
            headerText.setText(getResources().getText(R.string.whowas));
            for (User u : delegate.selectedMatch.otherUsers) {
                rows.add(new String[]{u.DBID, delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName),
                        (u.hasProfilePicture != null && u.hasProfilePicture) ? "1" : "0"});
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getCount() { return rows.size(); }

        public String getItem(int position) { return rows.get(position)[1]; }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.logocell1, parent, false);
            String[] row = rows.get(position);
            ImageView iv = (ImageView) v.findViewById(R.id.cellicon);
            // Only users flagged with a picture are loaded from the server by their id. The
            // default image shows while loading and for everyone else.
            if (row[2].equals("1")) {
                Glide.with(UserListActivity.this.getApplicationContext())
                        .load("https://profilepics.example/" + row[0] + ".png")
                        .placeholder(R.drawable.frienddefault80).into(iv);
                // Clips the loaded picture to the view's outline.
                iv.setClipToOutline(true);
            } else {
                iv.setImageResource(R.drawable.frienddefault80);
            }
            TextView label = (TextView) v.findViewById(R.id.tctext);
            label.setText(row[1]);
            label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            // Odd and even rows alternate between two background colours.
            if (position % 2 != 0) {
                v.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            return v;
        }
    }
}
