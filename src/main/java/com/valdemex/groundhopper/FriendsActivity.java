/*
 * Lists friend requests and friends from the shared application object, or in fix mode only the
 * friends going to a fixture. Taps lead either to adding friends or to a person's profile.
 * onCreate reads the fix extra once and wires the click listener. onResume calls createCells,
 * which builds ListCell rows from the delegate's lists through addFriendCells, and MyAdapter draws
 * them. The click listener and the adapter both treat a row without a friend as a header or as the
 * find-people button.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * My friends: a row to find people (AddFriendsActivity), the friend requests I have received,
 * then my friends by name. With extra "fix" = 1 (FutureMatchActivity) it lists only the friends
 * going to the selected fixture (delegate.fixFriends). A person's row opens the profile, where a
 * request is accepted or declined.
 */
public class FriendsActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private ListView friendList;
    private TextView headerText;
    private MyAdapter mAdapter;
    private ArrayList<ListCell> cells;
    /**
     * Set once in onCreate from the launching intent and never changed afterwards.
     */
    private boolean fixMode = false;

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

        Bundle extras = getIntent().getExtras();
        // No extras, or any "fix" value other than 1, gives the normal list.
        fixMode = (extras != null && extras.getInt("fix", 0) == 1);

        headerText = (TextView) findViewById(R.id.headerText);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbar);
        pb.setVisibility(View.INVISIBLE);
        friendList = (ListView) findViewById(R.id.yearlist);
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        friendList.setAdapter(mAdapter);

        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cells directly, so the order built in createCells decides what
                // a tap does.
                ListCell cell = cells.get(position);
                if (cell.buttonRow) {
                    startActivity(new Intent(FriendsActivity.this, AddFriendsActivity.class));
                    return;
                }
                if (cell.friend == null) {
                    return; // section header
                }
                // Both shared fields are overwritten for every person tapped. selectedFriend
                // becomes null for someone who is not a friend yet, unlike in ClubTop10Activity,
                // which keeps the old value.
                delegate.selectedUserID = cell.friend.DBID;
                // A request's sender is not a friend yet: the profile finds the request itself.
                delegate.selectedFriend = delegate.userIsFriend(cell.friend.DBID);
                startActivity(new Intent(FriendsActivity.this, OtherUserActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

        // Rebuilt on every resume: a request accepted or a friend removed on the profile shows.
        createCells();
        mAdapter.notifyDataSetChanged();
    }

    private void createCells() {
        cells.clear();
        // Fix mode has no find-people row and no headers, so every row is a person.
        if (fixMode) {
            int n = delegate.fixFriends.size();
            // The singular string is used only for exactly one friend; 0 and 2 or more take the
            // plural.
            headerText.setText(n + " " + getResources().getText(n == 1 ? R.string.friendgoing : R.string.friendsgoing));
            addFriendCells(delegate.fixFriends);
            return;
        }
        headerText.setText(getResources().getText(R.string.friends));

        ListCell add = new ListCell();
        add.mainText = (String) getResources().getText(R.string.addfriends);
        add.buttonRow = true;
        cells.add(add);

        // The request section and the friends heading appear only when requests exist; otherwise
        // friends follow the find-people row directly.
        if (delegate.gUserFriendRequestsReceived.size() > 0) {
            ListCell head = new ListCell();
            // The heading shows the count: three requests give the heading text followed by "
            // (3)".
            head.mainText = getResources().getText(R.string.friendrequest) + " (" + delegate.gUserFriendRequestsReceived.size() + ")";
            head.special = true;
            cells.add(head);
            addFriendCells(delegate.gUserFriendRequestsReceived);

            head = new ListCell();
            head.mainText = (String) getResources().getText(R.string.friends);
            head.special = true;
            cells.add(head);
        }
        // Friends always come last, after any request section.
        addFriendCells(delegate.myFriends);
    }

    private void addFriendCells(ArrayList<Friend> friends) {
        // Sorts a copy, so the delegate's own list keeps its order.
        ArrayList<Friend> sorted = new ArrayList<Friend>(friends);
        Collections.sort(sorted, new Comparator<Friend>() {
            public int compare(Friend a, Friend b) {
                // Compares first name, a space, then last name, with case ignored, so equal first
                // names leave the order to the last names.
                return (a.firstName + " " + a.lastName).compareToIgnoreCase(b.firstName + " " + b.lastName);
            }
        });
        for (Friend f : sorted) {
            ListCell cell = new ListCell();
            // The display text trims each name part, while the sort above uses the parts as
            // stored.
            cell.mainText = delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName);
            cell.friend = f;
            cells.add(cell);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class MyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getCount() { return cells.size(); }

        public String getItem(int position) { return cells.get(position).mainText; }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListCell cell = cells.get(position);
            // Header and find-people rows have no friend, unlike person rows.
            if (cell.friend == null) {
                // The find-people row and the section headers.
                View v = mInflater.inflate(R.layout.pickercell, parent, false);
                TextView label = (TextView) v.findViewById(R.id.textlabel);
                label.setText(cell.mainText);
                label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // The find-people row is larger, on a transparent background; headers are smaller,
                // on the lighter shade.
                label.setTextSize(cell.buttonRow ? 18 : 14);
                v.setBackgroundColor(cell.buttonRow ? Color.TRANSPARENT : getResources().getColor(R.color.viewbglightercolor));
                return v;
            }
            View v = mInflater.inflate(R.layout.logocell1, parent, false);
            ImageView iv = (ImageView) v.findViewById(R.id.cellicon);
            // hasProfilePicture is a Boolean that may be null, and null counts as no picture.
            if (cell.friend.hasProfilePicture != null && cell.friend.hasProfilePicture) {
                // The default avatar shows while the picture loads.
                Glide.with(FriendsActivity.this.getApplicationContext())
                        .load("https://profilepics.example/" + cell.friend.DBID + ".png")
                        .placeholder(R.drawable.frienddefault80).into(iv);
                iv.setClipToOutline(true);
            } else {
                iv.setImageResource(R.drawable.frienddefault80);
            }
            TextView label = (TextView) v.findViewById(R.id.tctext);
            label.setText(cell.mainText);
            label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            // position counts the header and find-people rows too, so the stripes follow the whole
            // list, not just the people.
            if (position % 2 != 0) {
                v.setBackgroundColor(getResources().getColor(R.color.row1color));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.row2color));
            }
            return v;
        }
    }
}
