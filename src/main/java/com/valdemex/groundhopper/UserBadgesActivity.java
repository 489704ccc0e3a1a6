/*
 * Shows, as a list, the badges one user has earned in a single badge category. onResume reads the
 * user id and category type from the launching intent. It takes that user's badge collection from
 * the shared application object (the signed-in user's own, a friend's, or a cached user's) and
 * filters it by type. When nothing matches, loadBadges posts a request on a background task, and
 * processBadges parses the JSON reply into Badge and Match objects, adding each one both to the
 * owning collection and to the shown list. displayBadges sorts the list and refreshes the adapter,
 * whose getView lays out each row according to the badge type.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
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
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UserBadgesActivity extends AppCompatActivity {
    /**
     * Shared application state: holds the badge collections, the league, country and club caches,
     * and the helper methods that every step below calls.
     */
    public GroundhopperApplication delegate;

    private ImageView headerLogo;
    private ImageView questionMark;
    /**
     * Rows currently shown, filled either by the filter in onResume or by processBadges; the
     * adapter reads this list directly.
     */
    private ArrayList<Badge> badges;
    private ListView badgeList;

    private MyAdapter mAdapter;

    private String userID = "";
    /**
     * True when the requested user is the signed-in user; it decides where downloaded badges are
     * stored and whether their matches get badge fields.
     */
    private Boolean ownBadges = false;

    private ProgressBar progressBar;
    private boolean badgesLoaded;
    /**
     * Category asked for through the "badgeType" extra; it is also sent to the server as the
     * "bcat" parameter.
     */
    private int requestBadgeType;
    /**
     * Category badge for requestBadgeType; its url decides whether the question mark shows and is
     * passed on to the wiki screen.
     */
    private Badge category;
    /**
     * Refers to a list owned elsewhere (delegate.badges or a friend's or user's badges), so badges
     * added to that owner are found here on the next resume.
     */
    ArrayList<Badge> badgeCollection;
    Friend userFriend;
    User user;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userbadges);
        delegate = (GroundhopperApplication) this.getApplicationContext();
        // If the application object was never initialised, the app is restarted from its launcher
        // entry and this screen closes; the return keeps the view setup below from running.
        if(delegate == null || delegate.initiated == false) {
            Intent i = getBaseContext().getPackageManager()
             .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        badgeList = findViewById(R.id.badgelist);
        questionMark = findViewById(R.id.questionmark);
        progressBar = findViewById(R.id.pbar);
        // Keeps the spinner drawn above the list while a download runs.
        progressBar.bringToFront();
        badgesLoaded = false;

        badges = new ArrayList<Badge>();
        badgeCollection = new ArrayList<Badge>();
        // The adapter reads badges directly, so the list must exist before the adapter is
        // attached.
        mAdapter = new MyAdapter();
        badgeList.setAdapter(mAdapter);
        ownBadges = false;

        headerLogo = findViewById(R.id.ghlogo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserBadgesActivity.this, UserDrawerActivity.class);
                // SINGLE_TOP with CLEAR_TOP returns to an existing drawer screen and drops the
                // screens above it, and this one finishes too.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                UserBadgesActivity.this.startActivity(intent);
                UserBadgesActivity.this.finish();
            }
        });

        questionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserBadgesActivity.this, WikipediaActivity.class);
                // The url travels under the "CR" key; the button is only visible when that url is
                // non-empty, as onResume decides.
                intent.putExtra("CR", category.url);
                UserBadgesActivity.this.startActivity(intent);
            }
        });

    }


    /**
     * Orders newest first: multiplying the Date comparison by -1 reverses it, so a March badge
     * sorts ahead of a January one.
     */
    protected class CompareBadgeDates implements Comparator<Badge> {
        public int compare(Badge badge, Badge anotherBadge) {
            return badge.date.compareTo(anotherBadge.date)* -1;
        };
    }

    /**
     * Orders by data from high to low, e.g. a badge with data 12 comes before one with 7; equal
     * values keep their order because Collections.sort is stable.
     */
    protected class CompareBadgeData implements Comparator<Badge> {
        public int compare(Badge badge, Badge anotherBadge) {
            if (badge.data < anotherBadge.data) {
                return 1;
            } else if (badge.data > anotherBadge.data) {
                return -1;
            }
            return 0;
        };
    }


    @Override
    public void onResume() {
        // Before the base onResume, re-applies the user's chosen language whenever it differs from
        // the current locale string, so the texts loaded below come from that language.
        if(delegate != null) {
            String lang = getResources().getConfiguration().locale.toString();
            if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(lang)) {
                delegate.updateResources(delegate.language);
                Resources res = this.getResources();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(delegate.language);
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }

        }
        super.onResume();
        if (delegate != null && delegate.initiated) {
            // Passes whether night mode is off, read from the uiMode night bits, to the shared
            // system-bar helper.
            boolean nightModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            delegate.updateSystemBarIcons(getWindow(), !nightModeEnabled, this);

            // Starts from an empty list on every resume, so coming back to the screen does not add
            // the same badges twice.
            badges.clear();
            progressBar.setVisibility(View.GONE);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                userID = extras.getString("uid");
                // The id is compared ignoring case with the signed-in user's database id.
                if (userID.equalsIgnoreCase(delegate.gUserDBID)) {
                    ownBadges = true;
                    badgeCollection = delegate.badges;
                } else {
                    ownBadges = false;
                    // For another user, a friend's badge list takes precedence over the cached
                    // user's list.
                    user = delegate.cachedUser(userID);
                    userFriend = delegate.userIsFriend(userID);
                    if (userFriend != null) {
                        badgeCollection = userFriend.badges;
                    } else {
                        badgeCollection = user.badges;
                    }
                }
                // Bundle.getInt yields 0 when the key is missing, so an absent extra requests type
                // 0.
                requestBadgeType = extras.getInt("badgeType");
                delegate.out2("requestBadgeType = " + requestBadgeType);
                category = delegate.getBadgeCategoryForType(requestBadgeType);
            }
            // The question mark only shows for categories that carry a wiki url.
            if (category.url.length() > 0) {
                questionMark.setVisibility(View.VISIBLE);
            } else {
                questionMark.setVisibility(View.INVISIBLE);
            }

            for (Badge b : badgeCollection) {
                if (b.type == requestBadgeType) {
                    badges.add(b);
                }
                if ((b.type == 5) && (requestBadgeType == 4)) { // Away-team badges are listed with the home-team badges
                    badges.add(b);
                }
            }

            // Badges already held locally are shown without a request; an empty result triggers a
            // download instead, so categories with no badges are requested again on each resume.
            if (badges.size() > 0) {
                badgesLoaded = true;
                displayBadges();
            } else {
                loadBadges();
            }
        } else {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    protected void displayBadges() {
        // Types 1, 21 and 4 (4 also holds the away-team rows) are sorted by their data value, high
        // first; every other type is sorted newest first.
        Boolean useDate = true;
        if(requestBadgeType == 1) {
            useDate = false;
        }
        if(requestBadgeType == 21) {
            useDate = false;
        }
        if(requestBadgeType == 4) {
            useDate = false;
        }
        if (useDate) {
            Collections.sort(badges, new CompareBadgeDates());
        } else {
            Collections.sort(badges, new CompareBadgeData());
        }
        mAdapter.notifyDataSetChanged();
        // A zero transition suppresses the activity animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Builds one row per entry of badges; the row layout and images depend on the badge type.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            super();
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return badges.size();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            // Row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi;

            // A fresh row is inflated on every call, ignoring convertView, so each row starts from
            // the layout's default visibilities and no branch inherits another row's hidden or
            // shown views.
            vi = mInflater.inflate(R.layout.badgecell, parent, false);

            TextView header = vi.findViewById(R.id.badgeHeader);

            ImageView cl = vi.findViewById(R.id.clblogo);

            ImageView fl = vi.findViewById(R.id.flagg);

            TextView detail = vi.findViewById(R.id.badgeDetail);

            ImageView md = vi.findViewById(R.id.medal);

            TextView dateLabel = vi.findViewById(R.id.dateLabel);

            TextView matchLabel = vi.findViewById(R.id.matchLabel);

            TextView groundLabel = vi.findViewById(R.id.groundLabel);

            FrameLayout logoflaghld = vi.findViewById(R.id.logoflagg);

            Badge cBadge = badges.get(position);
            // The date label uses the shared date formatter on the badge's own date.
            dateLabel.setText(delegate.dateAsString(cBadge.date));
            Match badgeMatch = cBadge.match;
            String h = "";
            String a = "";
            // The resolved Club's name is used when present; otherwise the plain name stored by
            // processBadges for teams without a record ("?" or the text after the bar).
            if (badgeMatch.homeTeam != null) {
                h = badgeMatch.homeTeam.name;
            } else {
                h = badgeMatch.homeTeamName;
            }

            if (badgeMatch.awayTeam != null) {
                a = badgeMatch.awayTeam.name;
            } else {
                a = badgeMatch.awayTeamName;
            }

            matchLabel.setText(h + " - " + a);
            groundLabel.setText(badgeMatch.ground.name);

            // Header comes from the string resource with "!" and "¡" removed and upper-cased; the
            // flag is that of the league's country.
            if (cBadge.type == 0) { // Complete League
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);
                header.setText(((String) getResources().getText(R.string.icomplete)).replace("!","").replace("¡","").toUpperCase());
                delegate.out2("TEXT: " + cBadge.leagueName.toUpperCase());
                detail.setText(cBadge.leagueName.toUpperCase());

                // data holds the league id, used as the map key, e.g. data 42 looks up "42"; when
                // no league is found the flag view keeps its layout image.
                String lKey = "" + cBadge.data;
                League l = delegate.leagues.get(lKey);
                if(l != null) {
                    String url = "https://logos.example/c" + l.pCountry.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(fl);
                } else {
                    detail.setText(cBadge.leagueName.toUpperCase());
                }
                // Medal image name is "b" followed by the type, so type 0 loads "b0".
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);

            } else if (cBadge.type == 518) {
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);
                header.setText(((String) getResources().getText(R.string.icomplete)).replace("!","").replace("¡","").toUpperCase());

                detail.setText(cBadge.leagueName.toUpperCase());

                String lKey = "" + cBadge.data;
                League l = delegate.leagues.get(lKey);
                if(l != null) {
                    String url = "https://logos.example/c" + l.pCountry.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(fl);
                } else {
                    detail.setText(cBadge.leagueName.toUpperCase());
                }
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);

            } else if (cBadge.type == 2) { // Countries
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);
                // The "%%%" placeholder in the text is replaced by the badge's count before
                // upper-casing, e.g. data 15 puts 15 into the header; the flag shows the country
                // of the match's ground.
                header.setText(((String) getResources().getText(R.string.icountry)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());

                Country c = cBadge.match.ground.pCountry;
                detail.setText(c.name.toUpperCase());

                String url = "https://logos.example/c" + c.dbID + ".png";

                Glide.with(getApplicationContext()).load(url).into(fl);
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if (cBadge.type == 3) { // Grounds
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);

                header.setText(((String) getResources().getText(R.string.iground)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());
                Country c = cBadge.match.ground.pCountry;
                detail.setText(cBadge.match.ground.name.toUpperCase());

                String url = "https://logos.example/c" + c.dbID + ".png";

                Glide.with(getApplicationContext()).load(url).into(fl);
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if (cBadge.type == 21) { // Matches
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);

                header.setText(((String) getResources().getText(R.string.imatches)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());
                Country c = cBadge.match.ground.pCountry;
                detail.setText(cBadge.match.ground.name.toUpperCase());

                String url = "https://logos.example/c" + c.dbID + ".png";

                Glide.with(getApplicationContext()).load(url).into(fl);
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if (cBadge.type == 1) { // Ground anniversaries
                cl.setVisibility(View.INVISIBLE);
                fl.setVisibility(View.VISIBLE);

                header.setText(((String) getResources().getText(R.string.igroundanniv)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());
                Country c = cBadge.match.ground.pCountry;
                detail.setText(cBadge.match.ground.name.toUpperCase());

                String url = "https://logos.example/c" + c.dbID + ".png";

                Glide.with(getApplicationContext()).load(url).into(fl);
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if (cBadge.type == 4) { // HomeTeams
                header.setText(((String) getResources().getText(R.string.iclub)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());
                Club hmTeam = cBadge.match.homeTeam;
                detail.setText(hmTeam.name.toUpperCase());
                if (hmTeam.nationalTeam) {
                    cl.setVisibility(View.INVISIBLE);
                    fl.setVisibility(View.VISIBLE);
                    Country c = delegate.getNKCountry(hmTeam.nk);
                    String url = "https://logos.example/c" + c.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(fl);
                } else {

                    cl.setVisibility(View.VISIBLE);
                    fl.setVisibility(View.INVISIBLE);
                    String url = "https://logos.example/" + hmTeam.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(cl);
                }
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if (cBadge.type == 5) { // AwayTeams
                header.setText(((String) getResources().getText(R.string.iclub)).replace("!","").replace("¡","").replace("%%%", cBadge.data+"").toUpperCase());
                Club aTeam = cBadge.match.awayTeam;
                detail.setText(aTeam.name.toUpperCase());
                if (aTeam.nationalTeam) {
                    cl.setVisibility(View.INVISIBLE);
                    fl.setVisibility(View.VISIBLE);
                    Country c = delegate.getNKCountry(aTeam.nk);
                    String url = "https://logos.example/c" + c.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(fl);
                } else {
                    cl.setVisibility(View.VISIBLE);
                    fl.setVisibility(View.INVISIBLE);
                    String url = "https://logos.example/" + aTeam.dbID + ".png";

                    Glide.with(getApplicationContext()).load(url).into(cl);
                }
                String url2 = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url2).into(md);
            } else if ((cBadge.type > 999) && (cBadge.type < 3000)) {
                Badge cat = delegate.getBadgeCategoryForType(cBadge.type);
                header.setText(cat.txt.toUpperCase());
                if (cat.txt.contains("Streak")) {
                    detail.setText(((String) getResources().getText(R.string.istreak)).replace("%%%", cBadge.txt).toUpperCase());
                } else {
                    detail.setText(cBadge.translatedText);
                }
                logoflaghld.setVisibility(View.GONE);

                String url = "https://logos.example/b" + cBadge.type + "_" + cBadge.txt + ".png";

                Glide.with(getApplicationContext()).load(url).into(md);
            } else {
                // Every other type: the header is the category text and the detail is the badge
                // text; the flag is the ground's country, except for types 600 to 999, which use
                // the country keyed by the category's icon.
                Badge cat = delegate.getBadgeCategoryForType(cBadge.type);
                header.setText(cat.txt.toUpperCase());
                detail.setText(cBadge.txt.toUpperCase());

                Country c = cBadge.match.ground.pCountry;

                if ((cBadge.type > 599) && (cBadge.type < 1000)) {
                    c = delegate.countries.get(cat.icon);
                }

                // The flag is a drawable of the shared library named "c" plus the country id; the
                // name is only known at runtime, so reflection reads the field, and any lookup
                // failure leaves getThisFlag at -1 so the view keeps its inflated image.
                String flagStr = "c" + c.dbID;
                int getThisFlag = -1;
                int flagResId;
                try {
                /*
                 * Using Java Reflection. This is
                 * required because the resource ID
                 * is not known at compile time
                 */
                    Class res = com.valdemex.ghlib.R.drawable.class;
                    Field field = res.getField(flagStr);
                    flagResId = field.getInt(null);
                    getThisFlag = flagResId;
                } catch (Exception e) {

                }
                if(getThisFlag > -1) {
                    fl.setImageResource(getThisFlag);
                }

                String url = "https://logos.example/b" + cBadge.type + ".png";

                Glide.with(getApplicationContext()).load(url).into(md);
            }

            return vi;
        }
    }

    /**
     * Without calling super, no view state is saved or restored; onResume rebuilds everything from
     * the intent extras.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Do nothing
    }
    protected void onSaveInstanceState (Bundle savedInstanceState) {
        // Do nothing
    }

    /**
     * Shows an alert titled with the message and dismisses it after 2000 ms through a Handler on
     * the main thread.
     */
    private void showMsgError(String errMessage) {
        AlertDialog.Builder errBuilder = new AlertDialog.Builder(this, 2);
        errBuilder.setTitle(errMessage).setIcon(com.valdemex.groundhopper.R.drawable.alert);
        final AlertDialog errAlert = errBuilder.create();
        errAlert.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                errAlert.dismiss();
            }
        };

        handler.postDelayed(runnable, 2000);
    }


    private void loadBadges() {
        // The spinner stays until processBadges hides it; the argument order (own id, session id,
        // viewed user id, type as text) matches the params indexes read in doInBackground.
        progressBar.setVisibility(View.VISIBLE);
        new LoadBadgesTask().execute(new String[]{delegate.gUserDBID, delegate.gUserSID, userID, requestBadgeType + ""});
    }

    private class LoadBadgesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Sends a form-encoded POST. The LinkedHashMap keeps the parameter order, and each
                // key and value is URL-encoded in UTF-8 and joined with "&", ending in
                // "...&bcat=4&gf=json" for type 4.
                URL url = new URL("https://service.example/getuserbadgesforcat");

                Map<String, String> params2 = new LinkedHashMap<>();

                params2.put("gUserDBID", params[0]);
                params2.put("gSID", params[1]);
                params2.put("userid", params[2]);
                params2.put("bcat", params[3]);
                params2.put("gf", "json");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : params2.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The length counts the encoded bytes, not the characters.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

                // A 60 second limit applies to connecting only; no read timeout is set.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads the reply one character at a time until the end of the stream.
                for (int c; (c = in.read()) >= 0; )
                    sb.append((char) c);
                return sb.toString();
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String b) {
            // Runs on the main thread, so processBadges may touch views.
            processBadges(b);
        }
    }

    private void processBadges(String badgesJson) {
        // The reply can arrive after the screen has closed; no views are touched then.
        if (isFinishing() || isDestroyed()) return;
        progressBar.setVisibility(View.INVISIBLE);
        String jsonDoc = badgesJson;
        delegate.out2(jsonDoc);
        // Any reply containing "error" anywhere counts as a failure: the message shows and the
        // method returns without redrawing the list.
        if (jsonDoc.contains("error")) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        } else {
            try {
                JSONObject allBadges = new JSONObject(jsonDoc);
                // An empty object ends here, leaving the list as it is, with the spinner already
                // hidden.
                if(allBadges.length() == 0) {
                    return;
                }
                League completedLeague = null;
                Iterator<String> keys = allBadges.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value of the top-level object is itself a JSON object, read as a string
                    // and parsed again.
                    JSONObject oneBadge = new JSONObject(allBadges.getString(key));
                    String date = oneBadge.getString("date");
                    Date badgeDate = new Date(delegate.dbStringAsMS(date));
                    Badge cBadge = new Badge(badgeDate);
                    cBadge.type = Integer.parseInt(oneBadge.getString("type"));
                    String d = oneBadge.getString("data");
                    cBadge.data = Long.parseLong(d);
                    // Types 0 and 518 carry a league name, and their data string is the league
                    // key; completedLeague is set in the same pass that uses it.
                    if (cBadge.type == 0 || cBadge.type == 518) {
                        cBadge.leagueName = oneBadge.getString("league");
                        completedLeague = delegate.leagues.get(d);
                    }
                    Badge category = delegate.getBadgeCategoryForType(cBadge.type);
                    Boolean build = oneBadge.has("text");
                    if (build) {
                        String s = oneBadge.getString("text");
                        cBadge.txt = delegate.localizeComp(s);
                        // Above type 999, non-streak badges name a string resource in txt; a
                        // missing name gives id 0, getString then throws, and the catch below ends
                        // the loop.
                        if (cBadge.type > 999) {
                            if (!category.txt.contains("Streak")) {
                                int rid = getResources().getIdentifier(cBadge.txt, "string", getPackageName());
                                cBadge.translatedText = getString(rid);
                            } else {
                                cBadge.translatedText = "";
                            }
                        }
                    }
                    String badgeMatch = oneBadge.getString("match");
                    // The match field holds date, ground, home team and away team separated by
                    // "%%"; fewer than four parts throws at the index, and the catch below ends
                    // the loop.
                    String items[] = badgeMatch.split("%%");
                    if (items.length != 0) {
                        String bdate = items[0];
                        delegate.out2("Date: " + bdate);

                        Date today = new Date(delegate.dbStringAsMS(bdate));
                        Match match = new Match(today);
                        String ground = items[1];
                        match.ground = delegate.addGroundIfNotExists(ground);
                        delegate.out2("Ground: " + match.ground.name);
                        String h = items[2];
                        // A team part with "@@" is a club record whose "@@" is turned into "|"
                        // before the club cache adds or finds it. Otherwise it is split on "|": a
                        // first part containing "a" means no team object, with name "?" when alone
                        // or the second part, e.g. "a|Name" gives "Name". Any other first part
                        // keys the national teams map.
                        if (h.contains("@@")) {
                            h = h.replaceAll("@@", "|");
                            match.homeTeam = delegate.addClubIfNotExists(h);
                        } else {
                            String[] nkItems = h.split("\\|");
                            if (nkItems[0].indexOf("a") > -1) {
                                match.homeTeam = null;
                                if (nkItems.length == 1) { // Unknown Team
                                    match.homeTeamName = "?";
                                } else {
                                    match.homeTeamName = nkItems[1];
                                }
                            } else {
                                match.homeTeam = delegate.nationalTeams.get(nkItems[0]);
                            }
                        }
                        h = items[3];
                        if (h.contains("@@")) {
                            h = h.replaceAll("@@", "|");
                            match.awayTeam = delegate.addClubIfNotExists(h);
                        } else {
                            String[] nkItems = h.split("\\|");
                            delegate.out2("" + nkItems.length);
                            if (nkItems[0].indexOf("a") > -1) {
                                match.awayTeam = null;
                                if (nkItems.length == 1) { // Unknown Team
                                    match.awayTeamName = "?";
                                } else {
                                    match.awayTeamName = nkItems[1];
                                }
                            } else {
                                match.awayTeam = delegate.nationalTeams.get(nkItems[0]);
                            }
                        }
                        cBadge.match = match;
                        delegate.out2(match.getActText(""));

                        // For the signed-in user's own badges, the badge's count or league is
                        // copied onto its match in the field that fits its type.
                        if (ownBadges) {
                            if (cBadge.type == 0) {
                                match.badgeCompleteLeague = completedLeague;
                            }
                            if (cBadge.type == 518) {
                                match.badgeCompleteLeague = completedLeague;
                            }
                            if (cBadge.type == 2) {
                                match.badgeCountries = cBadge.data;
                            }
                            if (cBadge.type == 3) {
                                match.badgeGrounds = cBadge.data;
                            }
                            if (cBadge.type == 1) {
                                match.badgeGroundAnniversaryVisits = cBadge.data;
                            }
                            if (cBadge.type == 4) {
                                match.badgeHTMatches = cBadge.data;
                            }
                            if (cBadge.type == 5) {
                                match.badgeATMatches = cBadge.data;
                            }
                            if (cBadge.type == 21) {
                                match.badgeMatchVisits = cBadge.data;
                            }
                        }

                        // Stores the badge with the same owner that onResume filters, so the next
                        // resume shows it without a request.
                        if (ownBadges) {
                            delegate.badges.add(cBadge);
                        } else {
                            if (userFriend != null) {
                                userFriend.badges.add(cBadge);
                            } else {
                                user.badges.add(cBadge);
                            }
                        }


                        badges.add(cBadge);
                    }
                }
            } catch (Exception e) {
                delegate.out2(e.toString());
            }
        }

        // Reached after a full parse or a caught failure; the list is sorted and redrawn either
        // way.
        badgesLoaded = true;
        displayBadges();
    }
}
