/*
 * Shows one match visit held in the application object's selectedMatch: a ground photo header, a
 * list of team, info, attendance, other-visitor, friend and badge rows, and a menu of actions.
 * onResume reads the EK and VK intent extras into egenKamp and vennKamp, then updateContent draws
 * the header, loads the ground picture and either fetches the visit details or replays the cached
 * detail string. Each server call is an AsyncTask that posts form fields and hands the raw
 * response text to a process method on the main thread. That method updates the shared Match and
 * application state and refreshes the list adapter. Picture picking goes through the gallery or
 * the system photo picker, then a confirmation dialog, then an upload task. Best-match, add-visit
 * and delete actions follow the same dialog, task, process path.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchViewActivity extends AppCompatActivity {

    /**
     * Menu action codes are stored in the actions list next to each dialog label, and the click
     * handler in showMatchActionsDialog switches on them, so each value must stay distinct.
     */
    private static final int MENU_DELETEMATCH = 0;
    private static final int MENU_ADDMATCH = 1;
    private static final int MENU_BESTMATCH = 2;
    private static final int MENU_BESTMATCH_YEAR = 3;
    /**
     * Upper bound on the other-visitor count for which the attendance row offers a list. At 151 or
     * more the row shows no arrow, and a tap after the count is known does nothing.
     */
    private static final int MAX_ATTENDANCE = 150;

    /**
     * Application object holding the selected match, the user session, friend lists, best-match
     * records and the picture quota; nearly every method here reads or writes it.
     */
    private GroundhopperApplication delegate;

    private MyAdapter mAdapter;
    private ListView matchTable;
    private LinearLayout wholeView;
    private ProgressBar pb;
    private RelativeLayout groundHeader;

    private RelativeLayout bestmatchView;
    private TextView bestMatchLabel;

    private ImageView headerLogo;

    private RelativeLayout creditView;
    private TextView creditLabel;
    private ImageView playButton;

    private ImageView cameraIcon;

    private PicAdapter ppAdapter;
    /**
     * names and actions are parallel lists, cleared and rebuilt before each options dialog, so the
     * label at index i runs the action at index i.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> actions;

    private View andreRad;
    private ImageView gPhotoView;
    private Bitmap groundImage;
    /**
     * Copied from the ground's visited count in updateContent; a value above 0 selects the blue
     * header.
     */
    private int numberOfVisits;
    private LinearLayout dot3Button;
    /**
     * Content URI returned by the gallery pick, also passed to the EXIF orientation lookup.
     */
    private Uri ppuri;
    /**
     * The Boolean fields below take their start value from this one, which is declared first and
     * is false, so all of them start false.
     */
    private Boolean gotImageFromServer = false;
    /**
     * Small copy of the gallery image, decoded for about 120 by 90 pixels and rotated like the
     * main picture; upload type 2 sends it.
     */
    private Bitmap thumbNail;
    private Boolean thumbNailUploaded = gotImageFromServer;
    /**
     * egenKamp and vennKamp mirror the EK and VK intent extras being 1, and together they choose
     * which IDs, endpoints, menus and header styles apply.
     */
    private Boolean egenKamp = gotImageFromServer;
    private Boolean vennKamp = gotImageFromServer;
    /**
     * Picked and downsampled picture waiting for confirmation; upload type 1 sends it.
     */
    private Bitmap newGroundPicture = null;
    /**
     * True when the server reported a picture for this visit before a new one was picked.
     * Restoring hasPicture from it undoes a declined or failed change, and it lets a replacement
     * pass the picture quota.
     */
    private Boolean alreadyHadGroundPicture = gotImageFromServer;
    /**
     * While true, updateContent skips reloading the ground picture, so the local preview stays on
     * screen until the user confirms or declines it.
     */
    private Boolean changingPicture = gotImageFromServer;
    /**
     * Badge lines from the detail response in "type#ref#extra" form, each shown as one list row
     * after the fixed rows.
     */
    private ArrayList<String> badgeStrings = new ArrayList<String>();
    private Boolean darkMode = gotImageFromServer; // false = default / light mode

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia; // launcher for the system photo picker

    /**
     * Binds views and listeners once; the displayed data is filled in later by onResume and
     * updateContent. The photo picker launcher is registered here because AndroidX only accepts
     * result registrations before the activity is started.
     */
    @Override
    public void onCreate(Bundle state)  {
        super.onCreate(state);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.matchviewvideo);

        delegate = (GroundhopperApplication)getApplicationContext();
        // If the application object is not initiated, the app's launch activity is restarted with
        // CLEAR_TOP and this one finishes; the return keeps the rest of onCreate from touching
        // uninitiated state.
        if (delegate == null || (delegate != null && !delegate.initiated)) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        wholeView = findViewById(R.id.groundbg);

        pb = findViewById(R.id.pbar);
        groundHeader = findViewById(R.id.groundheader);

        gPhotoView = findViewById(R.id.gphoto);

        creditView = findViewById(R.id.creditView);
        creditLabel = findViewById(R.id.creditlabel);
        playButton = findViewById(R.id.playbutton);
        playButton.setOnClickListener(playVideo);

        bestmatchView = findViewById(R.id.bestMatchView);
        bestMatchLabel = findViewById(R.id.bestmatchabel);

        cameraIcon = findViewById(R.id.cameraicon);

        ppAdapter = new PicAdapter();

        names = new ArrayList<String>();
        actions = new ArrayList<Integer>();
        dot3Button = (LinearLayout)findViewById(R.id.dot3button);
        dot3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMatchActionsDialog();
            }
        });

        final int width = delegate.screenWidth;
        // The photo keeps a 1020 by 768 proportion of the screen width: with a width of 1080,
        // height = 768 * 1080 / 1020 = 829440 / 1020 = 813 after integer division.
        int height = 768 * width / 1020;
        delegate.out2("Width: " + width);
        delegate.out2("Height: " + height);
        gPhotoView.getLayoutParams().width = width;
        gPhotoView.getLayoutParams().height = height;
        // CENTER_CROP fills that box and cuts the picture's edges when its proportions differ.
        gPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        gPhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the user's own visit accepts a new picture; taps on other visits are
                // ignored.
                if (!egenKamp) {
                    return;
                }
                int c = delegate.picsCount;
                int max = delegate.maxPics;
                Boolean overMax = false;
                // Picture quota: with picsCount 10 and maxPics 10, overMax is true unless the
                // visit already had a picture, so a replacement adds none, or the subscription
                // status is "subscribed" or "grace".
                if (c >= max) {
                    overMax = true;
                }
                if (overMax && alreadyHadGroundPicture) overMax = false;
                if (delegate.subscriptionStatus.equals("subscribed") || delegate.subscriptionStatus.equals("grace")) {
                    overMax = false;
                }
                if (!overMax ) {
                    // Below Android 13 (TIRAMISU) the gallery is opened with ACTION_PICK; from 13
                    // on the system photo picker launcher is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        showPicOptionsDialog();
                    } else {
                        showPicOptionsDialogPhotoPicker();
                    }
                } else {
                    // Over the quota the user is offered the subscription screen instead of a
                    // picker.
                    showPremiumDialog();
                }
            }
        });

        headerLogo = findViewById(R.id.ghlogo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MatchViewActivity.this, UserDrawerActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing drawer activity below this one and
                // removes every activity above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });


        matchTable = (ListView) this.findViewById(R.id.matchTable);
        // Now create an instance of our custom adapter and associate it with the list
        mAdapter = new MyAdapter();
        matchTable.setAdapter(mAdapter);
        // Row taps: positions 0 to 3 edit the visit, 4 drives the other-visitor lookup, 5 opens
        // the friend list; later badge rows do nothing.
        matchTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Badge rows start at 6 when friends are listed. With no friends the first badge
                // sits at 5 and reaches the friends branch, which returns because the list is
                // empty.
                if (position > 5) return;

                Intent intent;
                if (position == 4) {
                    // other users were there
                    if (!delegate.selectedMatch.checkedNumberOfOtherUsers)  {
                        // The first tap asks only for the count. The next tap, if the count is at
                        // most MAX_ATTENDANCE, fetches the full list, which processAttendance
                        // opens; later taps open UserListActivity directly unless the list came
                        // back empty.
                        checkAttendance(true);
                    } else {
                        if (!delegate.selectedMatch.checkedOtherUsers) {
                            if (delegate.selectedMatch.numberOfOtherUsers > MAX_ATTENDANCE) {
                                return;
                            } else {
                                checkAttendance(false);
                            }
                            return;
                        }
                        if (delegate.selectedMatch.otherUsers.size() == 0) return;
                        intent = new Intent(MatchViewActivity.this, UserListActivity.class);
                        // FR is 0 here and 1 in the friends branch; both branches open the same
                        // UserListActivity.
                        intent.putExtra("FR", 0);
                        startActivity(intent);
                    }
                    return;
                }
                if (position == 5) {
                   // friends were there
                    if (delegate.selectedMatch.otherFriends.size() > 1) {
                        // A single friend's row is informational; the list opens only for two or
                        // more friends.
                        intent = new Intent(MatchViewActivity.this, UserListActivity.class);
                        intent.putExtra("FR", 1);
                        startActivity(intent);
                    }
                    return;
                }

                // Any of the first four rows of the user's own visit, when
                // searchMatchAlreadyRegistered is false, opens MatchActivity after setting
                // newVisit false, editPreviousVisit true and the ground on the application object.
                if (egenKamp && !delegate.selectedMatch.searchMatchAlreadyRegistered) {
                    delegate.newVisit = false;
                    delegate.editPreviousVisit = true;
                    delegate.selectedGround = delegate.selectedMatch.ground;
                    intent = new Intent(MatchViewActivity.this, MatchActivity.class);
                    startActivity(intent);
                    return;
                }

            }
        });

        // Registers a photo picker activity launcher in single-select mode. - used for new Photo Picker
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                delegate.out2("Selected URI: " + uri);
                // the picked photo goes on to the upload, as the gallery's does in onActivityResult
                try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass with inJustDecodeBounds reads only the image size into
                    // options and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    // Sample size for an 800 by 600 target: a 4000 by 3000 photo gives
                    // round(3000/600) = 5 and round(4000/800) = 5, so 5.
                    options.inSampleSize = calculateInSampleSize(options, 800, 600);
                    options.inJustDecodeBounds = false;
                    // The first stream was consumed by the bounds pass, so a second stream is
                    // opened for the real decode.
                    try (java.io.InputStream in2 = getContentResolver().openInputStream(uri)) {
                        newGroundPicture = BitmapFactory.decodeStream(in2, null, options);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // A read failure or OutOfMemoryError leaves newGroundPicture null, and nothing
                    // further happens.
                    newGroundPicture = null;
                }
                // Unlike the gallery path in onActivityResult, this path makes no thumbnail and
                // applies no EXIF rotation before the confirmation dialog.
                if (newGroundPicture != null) {
                    changingPicture = true;
                    confirmGroundPicture();
                }
            } else {
                delegate.out2("No media selected");
            }
        });

    }



    /**
     * Empty override that does not call super, so no instance state is restored, view state
     * included.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }


    /**
     * Empty override that does not call super, so no instance state is saved, view state included.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change requests portrait orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Re-reads the mode flags and redraws everything each time the activity comes to the front.
     */
    @Override
    public void onResume() {
        // adjust for language
        if (delegate != null) {
            String l = getResources().getConfiguration().locale.toString();
            // When the user picked a language that differs from the current resource locale, the
            // resources are switched to it; this runs before any text below is set.
            if (delegate.languageSelected &&
                    !delegate.language.equalsIgnoreCase(l)) {
                // update resources
                delegate.updateResources(delegate.language);
                Resources res = getResources();
                Configuration config = res.getConfiguration();
                config.locale = new Locale(delegate.language);
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }

        super.onResume();

        // The progress bar starts hidden; each task start shows it and its process method hides it
        // again.
        pb.setVisibility(View.INVISIBLE);

        // Same initiation guard as onCreate, here returning to the drawer activity.
        if (delegate == null || (delegate != null && !delegate.initiated)) {
            startActivity(new Intent(MatchViewActivity.this, UserDrawerActivity.class));
            finish();
        } else {
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // Night mode picks the system bar icon style: false for dark, true for light or
            // undefined, where the NO case falls through to UNDEFINED.
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    GroundhopperApplication.updateSystemBarIcons(getWindow(), false, this);
                    break;

                case Configuration.UI_MODE_NIGHT_NO:

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    GroundhopperApplication.updateSystemBarIcons(getWindow(), true, this);
                    break;
            }

            // Stays hidden unless updateContent finds a video value.
            playButton.setVisibility(View.INVISIBLE);

            Bundle extras = this.getIntent().getExtras();
            // Extras are read on every resume. getInt returns 0 for a missing key, so an absent EK
            // or VK means false; with no extras at all the flags keep their previous values.
            if(extras != null){
                if (extras.getInt("EK") == 1) {
                    egenKamp = true;
                } else {
                    egenKamp = false;
                }
                if (extras.getInt("VK") == 1) {
                    vennKamp = true;
                } else {
                    vennKamp = false;
                }
            }

            Boolean showDots = true;
            // The three-dot menu is hidden for a match marked as already registered that still has
            // no visit ID.
            if (delegate.selectedMatch.matchVisitDBID.length() == 0 && delegate.selectedMatch.searchMatchAlreadyRegistered) {
                showDots = false;
            }
            if (showDots) {
                dot3Button.setVisibility(View.VISIBLE);
            } else {
                dot3Button.setVisibility(View.GONE);
            }

            int nightModeFlags2 =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // darkMode is only ever set to true, here, so once seen it stays true for the rest of
            // the activity's life.
            switch (nightModeFlags2) {
                case Configuration.UI_MODE_NIGHT_YES:
                    darkMode = true;
                    break;
            }

            updateContent();
        }
    }

    /**
     * Redraws header, date, video button and banner from selectedMatch, then fills the list from
     * details that are fetched once and cached on the match.
     */
    private void updateContent() {

        delegate.out2("mvid: " + delegate.selectedMatch.matchVisitDBID);
        // The camera hint remains only on the user's own visit when searchMatchAlreadyRegistered
        // is false, the same test the picker dialogs use before acting.
        if (egenKamp  && !delegate.selectedMatch.searchMatchAlreadyRegistered) {
        } else {
            cameraIcon.setVisibility(View.GONE);
        }

        Ground g = delegate.selectedMatch.ground;
        // Skipped while a picked picture waits for confirmation, so the server image does not
        // replace the preview.
        if (!changingPicture)
            setGroundPicture();
        // The order of the bringToFront calls sets the stacking: photo, then header, then the
        // camera icon on top for own visits.
        gPhotoView.bringToFront();
        groundHeader.bringToFront();
        if (egenKamp) {
            cameraIcon.bringToFront();
        }

        TextView gName = findViewById(R.id.groundheadername);
        // Longer names get smaller text: a name over 30 characters gets 12, a 27-character name
        // 16, a 22-character name 18; names of 20 or fewer keep the layout's size.
        if (g.name.length() > 30) {
            gName.setTextSize(12.0f);
        } else if (g.name.length() > 30) {
            gName.setTextSize(14.0f);
        } else if (g.name.length() > 25) {
            gName.setTextSize(16.0f);
        } else  if (g.name.length() > 20) {
            gName.setTextSize(18.0f);
        }
        gName.setText(g.name);

        Drawable bg;
        numberOfVisits =  g.visited;

        // Visited grounds get a blue header with light text, unvisited ones light gray with dark
        // text. vennKamp uses the plain stripe, other matches the strek variant, except a
        // registered search match, which uses plain blue.
        if(numberOfVisits > 0) {
            if (vennKamp) {
                bg = getResources().getDrawable(R.drawable.toppstripe_blue);
            } else {
                bg = getResources().getDrawable(R.drawable.toppstripe_blue_strek);
                if (delegate.selectedMatch.searchMatchAlreadyRegistered) {
                    bg = getResources().getDrawable(R.drawable.toppstripe_blue);
                }
            }
            groundHeader.setBackground(bg);
            gName.setTextColor(Color.parseColor("#afffff"));
        } else {
            if (vennKamp) {
                bg = getResources().getDrawable(R.drawable.toppstripe_lightgray);
            } else {
                bg = getResources().getDrawable(R.drawable.toppstripe_lightgray_strek);
            }
            groundHeader.setBackground(bg);
            gName.setTextColor(Color.parseColor("#262525"));
        }
        // Alpha 220 of 255 leaves the header slightly see-through over the photo.
        bg.setAlpha(220);

        // The pattern yields weekday, day number, full month name and four-digit year, in the
        // device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy");
        String s = formatter.format(delegate.selectedMatch.date);
        creditLabel.setText(s);
        creditLabel.setTextSize(12);
        creditView.bringToFront();

        // An empty youtube value keeps the play button hidden.
        if (delegate.selectedMatch.youtube.length() > 0) {
            playButton.setVisibility(View.VISIBLE);
            playButton.bringToFront();
        }
        showBestMatchBanner();

        mAdapter.notifyDataSetChanged();
        // Details are fetched from the server once; after that the cached response in mvDetails is
        // replayed with reloadFriends false, so friend, attendance and info data are left as they
        // are.
        if (!delegate.selectedMatch.gotMatchDetails) {
            // get details!
            getMVDetails();
        } else {
            processMVDetails(delegate.selectedMatch.mvDetails, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the list rows for the selected match: two team rows, info, attendance, the
     * other-visitor row, an optional friends row, then one row per badge; every row is inflated
     * fresh, without reusing convertView.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            Match match = delegate.selectedMatch;
            // No selected match gives an empty list.
            if (match == null) {
                return 0;
            }
            if (match.gotMatchDetails) {
                // other users' row, the friends' row when friends were there, then one row a badge
                if(match.otherFriends.size() > 0) {
                    // With two friends and three badges this gives 6 + 3 = 9 rows; without
                    // friends, 5 + 3 = 8.
                    return 6 + badgeStrings.size();
                } else {
                    return 5 + badgeStrings.size();
                }
            }
            return 4; // two team rows, info and attendance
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
            View v;
            Match selectedMatch = delegate.selectedMatch;
            // Positions 0 and 1 are the home and away team rows, each with a name and a score.
            if (position < 2) {
                v = mInflater.inflate(R.layout.matchiconcell, parent, false);
                TextView clubName = (TextView)v.findViewById(R.id.clubname);
                TextView clubPicScore = (TextView)v.findViewById(R.id.score);

                clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                clubPicScore.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                if (position== 1) andreRad = v;
                // team stays null when the match carries only a team name; then just that name and
                // the score appear, with no icon.
                Club team = null;
                if (position == 0) {
                    team = selectedMatch.homeTeam;
                    if (team != null) {
                        clubName.setText(selectedMatch.homeTeam.name);
                    } else {
                        clubName.setText(selectedMatch.homeTeamName);
                    }
                    clubPicScore.setText("" +selectedMatch.homeScore);
                } else {
                    team =  selectedMatch.awayTeam;
                    if (team != null) {
                        clubName.setText(selectedMatch.awayTeam.name);
                    } else {
                        clubName.setText(selectedMatch.awayTeamName);
                    }
                    clubPicScore.setText("" +selectedMatch.awayScore );
                }
                // Only teams not added by the user get an icon: national teams from a bundled
                // drawable, clubs from the logo server.
                if (team != null && team.addedByUser != true && true) {
                    if (team.nationalTeam) {
                        // The drawable name is "c" plus the country's dbID, looked up by
                        // reflection on R.drawable; a missing field leaves picIndex at -1 and the
                        // image unchanged.
                        String imageName = "c" + delegate.getNKCountry(team.nk).dbID;
                        int picIndex = -1;
                        ImageView imageView = (ImageView)v.findViewById(R.id.matchicon);
                        try {
                            picIndex = R.drawable.class.getField(imageName).getInt(null);
                        } catch (Exception e) {

                        }
                        if (picIndex > -1) {
                            imageView.setImageResource(picIndex);
                        }
                    } else { // club team
                        ImageView iconIV = (ImageView)v.findViewById(R.id.matchicon);
                        String imageUrl = "https://logos.matchday.example/" + team.dbID + ".png";
                        // Glide loads the logo by team dbID, showing the default club logo while
                        // loading; the application context ties the request to the application's
                        // lifecycle rather than this activity's.
                        Glide.with(getApplicationContext()).load(imageUrl).placeholder(R.drawable.defaultclublogo).into(iconIV);
                    }
                }
                v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
                return v;
            } else {
                v = mInflater.inflate(R.layout.matchinfocell, parent, false);
                TextView label = (TextView)v.findViewById(R.id.cellvalue);
                // Row 2 holds the free-text info.
                if (position == 2) {
                    delegate.out2("Info: " + selectedMatch.info);
                    if (selectedMatch.info.length() > 0) {
                        // A leading "n|" and then a leading "w|" are cut from info in place, so
                        // "n|w|Cup tie" becomes "Cup tie" and stays stripped on the match for
                        // later redraws.
                        if (selectedMatch.info.indexOf("n|") == 0) {
                            selectedMatch.info = selectedMatch.info.substring(2);
                        }
                        if (selectedMatch.info.indexOf("w|") == 0) {
                            selectedMatch.info = selectedMatch.info.substring(2);
                        }
                        String validInfoText = selectedMatch.info;
                        // Texts over 50 characters are put on fewer lines by turning each newline
                        // into ", ".
                        if (validInfoText.length() > 50) {
                            validInfoText = validInfoText.replace("\n", ", ");
                        }
                        label.setText(validInfoText);
                    }
                    // The size test uses the stripped info length: 12 above 40 characters,
                    // otherwise 14.
                    if (selectedMatch.info.length() > 40) {
                        label.setTextSize(12.0f);
                    } else {
                        label.setTextSize(14.0f);
                    }
                    label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    v.setBackgroundColor(Color.TRANSPARENT);
                    return v;
                }

                if (position == 3) {
                    // The attendance row shows the label and value, or stays blank when no
                    // attendance is stored.
                    String s = (String)getResources().getText(R.string.attendancecolon) + " " + selectedMatch.attendance;
                    if (selectedMatch.attendance.length() == 0) {
                        s = "";
                    }
                    label.setText(s);
                    label.setTextSize(14.0f);
                    label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    v.setBackgroundColor(Color.TRANSPARENT);
                    return v;
                }

                // Row 4 text follows what is known. Nothing checked yet gives the "who was there"
                // prompt; otherwise the zero, one or n form is used, where n comes from the
                // fetched list, or else from the count.
                if (position == 4) {
                    String s;
                    Boolean activated = false;
                    int numberOfUsers = 0;
                    if (selectedMatch.checkedOtherUsers) {
                        numberOfUsers = selectedMatch.otherUsers.size();
                    } else {
                        if (selectedMatch.checkedNumberOfOtherUsers) {
                            numberOfUsers = selectedMatch.numberOfOtherUsers;
                        }
                    }
                    if (!selectedMatch.checkedOtherUsers && !selectedMatch.checkedNumberOfOtherUsers) { // have not checked if other users were there - ask for it
                        // Wording differs between someone else's visit (egenKamp false) and the
                        // user's own.
                        if (!egenKamp) {
                            s = (String)getResources().getText(R.string.whowas);
                        } else {
                            s = (String)getResources().getText(R.string.whoelsewas);
                        }
                    } else {
                        if (numberOfUsers == 0) {
                            if (!egenKamp) {
                                s = (String) getResources().getText(R.string.otherthere0);
                            } else {
                                s = (String) getResources().getText(R.string.otherattendance0);
                            }
                        } else {
                            if (numberOfUsers == 1) {
                                if (!egenKamp) {
                                    s = (String) getResources().getText(R.string.otherthere1);
                                } else {
                                    s = (String) getResources().getText(R.string.otherattendance1);
                                }
                            } else {
                                if (!egenKamp) {
                                    s = numberOfUsers + " " + (String) getResources().getText(R.string.otherthere2);
                                } else {
                                    s = numberOfUsers + " " + (String) getResources().getText(R.string.otherattendance2);
                                }
                            }
                        }
                        if (numberOfUsers > 0) {
                            activated = true;
                        } else {
                            activated = false;
                        }
                    }

                    View v1 = mInflater.inflate(R.layout.matchiconcell, parent, false);
                    TextView clubName = (TextView)v1.findViewById(R.id.clubname);
                    TextView clubPicScore = (TextView)v1.findViewById(R.id.score);
                    clubPicScore.setVisibility(View.GONE);
                    clubName.setTextSize(14.0f);
                    clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    // The arrow hint appears only when the count is between 1 and MAX_ATTENDANCE,
                    // the same range for which a tap fetches the list.
                    if (selectedMatch.numberOfOtherUsers > 0 && selectedMatch.numberOfOtherUsers <= MAX_ATTENDANCE) {
                        s += "      >";
                    }
                    clubName.setText(s);
                    if (!egenKamp) {
                        clubName.setTextSize(16.0f);
                    }
                    ImageView icon = (ImageView)v1.findViewById(R.id.matchicon);
                    int picIndex = -1;
                    try {
                        // The icon is looked up by name through reflection; a failed lookup leaves
                        // the layout's default image.
                        picIndex = R.drawable.class.getField("mygroundsround64").getInt(null);
                    } catch (Exception e) {

                    }
                    if (picIndex > -1) {
                        icon.setImageResource(picIndex);
                    }
                    v1.setBackgroundColor(Color.TRANSPARENT);
                    return v1;
                } else {
                    // friends who were there, or badges

                    View v1 = mInflater.inflate(R.layout.matchiconcell, parent, false);
                    TextView clubName = (TextView)v1.findViewById(R.id.clubname);
                    TextView clubPicScore = (TextView)v1.findViewById(R.id.score);

                    ImageView icon = (ImageView)v1.findViewById(R.id.matchicon);

                    clubPicScore.setVisibility(View.GONE);
                    clubName.setTextSize(14.0f);
                    clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    v1.setBackgroundColor(Color.TRANSPARENT);

                    // Row 5 shows friends only when there are any; otherwise position 5 is the
                    // first badge.
                    if (position == 5 && selectedMatch.otherFriends.size() > 0) {
                        if (selectedMatch.otherFriends.size() == 1) {
                            Friend f = selectedMatch.otherFriends.get(0);
                            // The "%%%" placeholder in the resource text is replaced by the
                            // friend's trimmed first and last names.
                            String updatedText = ((String)getResources().getText(R.string.friendwasthere)).replace("%%%", delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName));
                            clubName.setText(updatedText);
                            String imageUrl = "https://profilepics.matchday.example/" + f.DBID + ".png";
                            Glide
                                    .with(MatchViewActivity.this)
                                    .load(imageUrl)
                                    .placeholder(R.drawable.frienddefault250)
                                    .into(icon);
                            // Clipping to the outline trims the profile picture to the view's
                            // outline shape.
                            icon.setClipToOutline(true);
                        } else {
                            // With several friends, "%%%" becomes their count, for example "3".
                            String updatedText = ((String)getResources().getText(R.string.otherfriendsthere)).replace("%%%", "" + selectedMatch.otherFriends.size());

                            clubName.setText(updatedText);
                            Drawable drawable = getResources().getDrawable(R.drawable.group_24px);
                            if (drawable != null) {
                                drawable.setTint(ContextCompat.getColor(MatchViewActivity.this, R.color.bluecolor));
                                icon.setImageDrawable(drawable);
                            }
                        }
                        return v1;
                    }
                    // The badge index skips the fixed rows: with friends, position 7 reads
                    // badgeStrings[1]; without friends, position 6 does.
                    String line = badgeStrings.get(position - (selectedMatch.otherFriends.size() > 0 ? 6 : 5));
                    String[] lineParts = line.split("#");
                    // Both the normal and the inverted exclamation marks are removed from the
                    // formatted badge text.
                    String text = delegate.formatActivityBadgeText(line).replace("!", "").replace("\u00a1", "");
                    String level = "";
                    // A third part naming a medal level is added to the image name: "12#5#gold"
                    // loads b12_gold.png, while "12#5" or an unknown level loads b12.png.
                    if (lineParts.length > 2 && Arrays.asList(new String[]{"bronze","silver","gold","platinum"}).contains(lineParts[2])) {
                        level = "_" + lineParts[2];
                    }
                    String imageUrl = "https://logos.matchday.example/b" + lineParts[0] + level + ".png";
                    Glide.with(MatchViewActivity.this).load(imageUrl).into(icon);
                    clubName.setText(text);
                    return v1;
                }

            }

        }
    }

    /**
     * Shows a message dialog that closes itself after 2000 ms through a Handler on the main
     * thread.
     */
    private void showMsg(String msg) {

        final AlertDialog.Builder b = new AlertDialog.Builder(this, 5);
        b.setTitle( "" )
                 .setMessage(msg)
                 .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = b.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  dialog.dismiss();
              }
        }, 2000);
    }



    /**
     * Like showMsg, but with the message as the title and an alert icon; it also closes itself
     * after 2000 ms.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, 2);
        b.setTitle( msg )
                 .setIcon(R.drawable.alert);
        final AlertDialog dialog = b.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  dialog.dismiss();
              }
        }, 2000);
    }

    View.OnClickListener playVideo = new View.OnClickListener() {
        public void onClick(View v) {
            String yt = delegate.selectedMatch.youtube;
            yt = "https://" + yt;
            Intent intent = new Intent(MatchViewActivity.this, WikipediaActivity.class);
            intent.putExtra("TW", yt);
            startActivity(intent);

        }
    };


    /**
     * Picture choice below Android 13: a one-item dialog whose item starts the gallery with
     * ACTION_PICK and request code 1; onActivityResult then decodes and confirms the image.
     */
    private void showPicOptionsDialog() {
        if (egenKamp && !delegate.selectedMatch.searchMatchAlreadyRegistered) {
            names.clear();
            actions.clear();
            names.add((String)getResources().getText(R.string.photolibrarymv));
            CharSequence[] cs = names.toArray(new CharSequence[names.size()]); // <-- fill array of strings
            AlertDialog.Builder builder;
            if (!darkMode) {
                builder = new AlertDialog.Builder(this, 3);
            } else {
                builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
            }
            builder.setTitle(getResources().getText(R.string.setpgroundpic));
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    Intent i = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 1);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Picture choice from Android 13 on: the same one-item dialog launches the registered photo
     * picker limited to images, and the chosen uri arrives in the callback set up in onCreate.
     */
    private void showPicOptionsDialogPhotoPicker() {
        delegate.out2("Photo picker"); // show Photo Picker
        if (egenKamp && !delegate.selectedMatch.searchMatchAlreadyRegistered) {
            names.clear();
            actions.clear();

            /**
             * Using new Photo Picker to pick image
             */
            names.add((String)getResources().getText(R.string.photolibrarymv));
            CharSequence[] cs = names.toArray(new CharSequence[names.size()]); // <-- fill array of strings
            AlertDialog.Builder builder;
            if (!darkMode) {
                builder = new AlertDialog.Builder(this, 3);
            } else {
                builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
            }
            builder.setTitle(getResources().getText(R.string.setpgroundpic));
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) { // only one option
                        // Launch the photo picker and allow the user to choose only images.
                        pickMedia.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }


    /**
     * Asks whether to add the shown match as a visit, naming both teams and the score; yes starts
     * saveMatchToServer. homeTeam and awayTeam must both be set, since their names are read.
     */
    private void showOptions() {
        Match m = delegate.selectedMatch;
        String yAre = (String)getResources().getText(R.string.add1);
        String localYAre = yAre;
        localYAre += " ";
        localYAre += m.homeTeam.name;
        localYAre += " - ";
        localYAre += m.awayTeam.name;
        localYAre += " (";
        localYAre += m.homeScore;
        localYAre += " - ";
        localYAre += m.awayScore;
        localYAre += ") ";
        localYAre += (String)getResources().getText(R.string.add2);
        localYAre += "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(localYAre)
            .setTitle((String)getResources().getText(R.string.addvisit))
            .setIcon(R.drawable.stadion_dag_trans_212x160)

            .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveMatchToServer();
                }
            })
            .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveMatchToServer() {
        Match m = delegate.selectedMatch;
        // beingRegistered blocks a second submit while one is in flight; the error path clears it,
        // while success leaves it set.
        if (m.beingRegistered) return; // already being registered
        delegate.didJustCompleteLeague = false;
        pb.setVisibility(View.VISIBLE);
        m.beingRegistered = true;
        String homeID = m.homeTeam.dbID;
        String awayID = m.awayTeam.dbID;
        String homeName = "";
        String awayName = "";
        // A national team goes out with ID "0" and a name of the form dbID|name, such as
        // "47|Team"; a club team sends its dbID and an empty name.
        if (m.homeTeam.nationalTeam) {
            homeName = m.homeTeam.dbID + "|" + m.homeTeam.name;
            homeID = "0";
        }
        if (m.awayTeam.nationalTeam) {
            awayName = m.awayTeam.dbID + "|" + m.awayTeam.name;
            awayID = "0";
        }
        String [] arguments = new String[15];
        String groundID = m.ground.dbID;
        SaveMatchTask t = new SaveMatchTask();
        //api call add match visit
        arguments[0] = delegate.gUserDBID;
        arguments[1] = delegate.gUserSID;
        arguments[2] = groundID;
        arguments[3] = homeID;
        arguments[4] = homeName;
        arguments[5] = awayID;
        arguments[6] = awayName;
        arguments[7] = delegate.dateAsDBString(m.date);
        arguments[8] = Integer.toString(m.homeScore);
        arguments[9] = Integer.toString(m.awayScore);
        arguments[10] = m.attendance;
        // Slot 11 carries the competition, which SaveMatchTask posts as notes.
        arguments[11] = m.competition;
        arguments[12] = "0";
        arguments[13] = m.matchDBID; // dbid of match
        arguments[14] = m.matchVisitDBID; // dbid of match visit
        t.execute(arguments);
    }

    private void processSaveMatchResponse(String result) {
        // Returns when the activity is finishing or destroyed, since a task can complete after the
        // user has left and the views must not be touched then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Any response text containing "error" counts as a failed save.
        if(result.indexOf("error") != -1) {
            // notify user of save error & return
            delegate.selectedMatch.beingRegistered = false;
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String)getResources().getText(R.string.couldnotstorematch));
            return;
        }
        Match selMatch = delegate.selectedMatch;
        String[] parts = result.split( "\\|");
        // A success response is "visitID|matchID": "812|455" sets matchVisitDBID to 812 and
        // matchDBID to 455.
        selMatch.matchVisitDBID = parts[0];
        selMatch.matchDBID = parts[1];
        selMatch.searchMatchAlreadyRegistered = true;

        // update ground thingies
        Ground g = selMatch.ground;
        g.addVisit(selMatch);
        // After addVisit, a visited count of 1 means this is the first visit, so the ground joins
        // the user's ground list.
        if (g.visited == 1) { // addVisit has counted it in its clubs' leagues
            delegate.addToMyGrounds(g);
        }
        delegate.matchesNeedRefresh = true;
        delegate.dontUseLocalGVFile();
        try {
            // Club visit counts are updated for both teams; a failure there is swallowed so the
            // screen still finishes the save.
            delegate.updateClubVisitsMatch(selMatch.homeTeam, selMatch.awayTeam, true);
        } catch (Exception e) {
            // Ignore crash
        }

        pb.setVisibility(View.INVISIBLE);
        // The match is now the user's own, so egenKamp turns true and updateContent redraws with
        // the own-visit header, menu and camera rules.
        egenKamp = true;
        updateContent();
    }

    /**
     * Confirmation dialog; only yes starts deleteMatchFromServer.
     */
    private void deleteMatch() {
        AlertDialog.Builder builder;

        if (!darkMode) {
            builder = new AlertDialog.Builder(this, 3);
        } else {
            builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
        }
        builder.setMessage((String)getResources().getText(R.string.reallydeletematch))
                .setTitle((String)getResources().getText(R.string.deletematch))
                .setIcon(R.drawable.stadion_dag_trans_212x160)

                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteMatchFromServer();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the visit ID for deletion; processDeleteMatchResponse handles the reply.
     */
    private void deleteMatchFromServer() {
        String[] arguments = new String[3];
        Match m = delegate.selectedMatch;
        pb.setVisibility(View.VISIBLE);
        String mvid = m.matchVisitDBID;
        DeleteMatchTask t = new  DeleteMatchTask();
        arguments[0] = delegate.gUserDBID;
        arguments[1] = delegate.gUserSID;
        arguments[2] = mvid;
        t.execute(arguments);
    }

    private void processDeleteMatchResponse(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if(result.indexOf("error") != -1) {
            // notify user of delete error & return
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        // Success is a reply of at most one character without "error": an empty reply or a single
        // character passes, while anything longer shows the server error.
        if (result.length() > 1) {
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        // Reverses the save: removes the visit from the ground, drops the ground from the user's
        // list when no visits remain, deletes the match token, flags a refresh and updates club
        // counts.
        delegate.selectedMatch.ground.removeVisit(delegate.selectedMatch);
        delegate.selectedMatch.searchMatchAlreadyRegistered = false;
        if (delegate.selectedMatch.ground.visited == 0) {
            delegate.removeFromMyGrounds(delegate.selectedMatch.ground);
        }
        pb.setVisibility(View.INVISIBLE);
        delegate.deleteMatchToken(delegate.selectedMatch);
        delegate.matchesNeedRefresh = true;
        // update club thingies
        try {
            delegate.updateClubVisitsMatch(delegate.selectedMatch.homeTeam, delegate.selectedMatch.awayTeam, false);
        } catch (Exception e) {
            // Ignore crash
        }

        // Then moves to MatchPicsActivity, clearing activities above an existing instance, and
        // finishes this screen.
        Intent intent = new Intent(MatchViewActivity.this, MatchPicsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return;
    }

    /**
     * numberOnly true asks the server for a count only; false asks for the list of users.
     */
    private void checkAttendance(Boolean numberOnly) {
            pb.setVisibility(View.VISIBLE);
            Match m = delegate.selectedMatch;
            String mvDBID = m.matchVisitDBID;
            // The user's own visit uses the visit ID when searchMatchAlreadyRegistered is false,
            // other cases use the match ID, and vennKamp always uses the visit ID; getMVDetails
            // picks its ID the same way.
            if (egenKamp  && !m.searchMatchAlreadyRegistered) {

            } else {
                mvDBID = m.matchDBID;
            }
            if (vennKamp) {
                mvDBID = m.matchVisitDBID;
            }
            delegate.out2("mid = " + mvDBID);
            String num = "0";
            if (numberOnly) num = "1";
            CheckAttendanceTask task = new CheckAttendanceTask();
            String [] args = new String[4];
            args[0] = delegate.gUserDBID;
            args[1] = delegate.gUserSID;
            args[2] = mvDBID;
            args[3] = num;
            task.execute(args);
    }

    /**
     * Posts the ID to one of two endpoints chosen by the same own-visit test, adding onlyNumber=1
     * for a count request; returns the raw body, or "error" after any exception.
     */
    private class CheckAttendanceTask extends AsyncTask<String,Void,String> {

        String urlString = "https://api.matchday.example/othermv";
        protected String doInBackground(String... args) {
            String num = args[3];
            Boolean numberOnly = num.equalsIgnoreCase("1");
            if(egenKamp && !delegate.selectedMatch.searchMatchAlreadyRegistered) {
                urlString = "https://api.matchday.example/othermv";
            } else {
                urlString = "https://api.matchday.example/othermvandre";
            }
            delegate.out2(urlString);
            try {
                URL url = new URL(urlString);
                // LinkedHashMap keeps insertion order, so the fields are posted in the order they
                // are put, for example "gUserDBID=7&gSID=abc&mvDBID=812&gf=json".
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("mvDBID", args[2]);
                params.put("gf", "json");
                if (numberOnly) {
                    params.put("onlyNumber", "1");
                }
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    // '&' goes only between pairs, never before the first one.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII
                // values are measured correctly.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect wait is limited to 60 s; no read timeout is set here.
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                // Reads one char at a time until read returns -1 at the end of the stream.
                for (int c; (c = in.read()) >= 0;) {
                    sb.append((char)c);

                }

                String resp = sb.toString();
                return resp;

            }
            //catch block
            catch(Exception e)   {
                delegate.out2(e.toString());
            }
            return "error";
        }
        protected void onPostExecute(String result){
            processAttendance(result);
        }
    }

    /**
     * Handles four reply shapes: the authentication error text, an empty body, a plain number and
     * a JSON array of users.
     */
    private void processAttendance(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        delegate.out2("Result: " + result);
        if (result.equalsIgnoreCase("Server authentication error!")) {
            showMsgError((String)getResources().getText(R.string.servererror));
        } else {
            // A reply containing "overall deadline" is dropped without changing any state.
            if (result.indexOf("overall deadline") > -1) {
                // failed because of slow connection
                return;
            }
            // An empty body resets both checked flags and clears the list, so the next tap asks
            // for the count again.
            if (result.length() == 0) {
                // apparently, no data
                delegate.selectedMatch.checkedOtherUsers = false;
                delegate.selectedMatch.checkedNumberOfOtherUsers = false;
                delegate.selectedMatch.otherUsers.clear();
                mAdapter.notifyDataSetChanged();
                return;
            }
            // Without "[" the body must be a number; "error" or other text fails parseInt and
            // returns with nothing changed.
            if (result.indexOf("[") == -1) {
                // apparently, number of users
                int numberOfUsers = 0;
                try {
                    numberOfUsers = Integer.parseInt(result);
                } catch (Exception e) {
                    return;
                }
                // For the user's own visit the count is lowered by one: "3" gives 2, and "0" stays
                // 0 after clamping.
                if (egenKamp) {
                    numberOfUsers --;
                    if (numberOfUsers < 0) numberOfUsers = 0;
                }
                delegate.selectedMatch.numberOfOtherUsers = numberOfUsers;
                delegate.selectedMatch.checkedNumberOfOtherUsers = true;
                mAdapter.notifyDataSetChanged();
                return;
            }
            delegate.out2(result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                // An empty array marks the list as checked with no users, which the row shows in
                // its zero form.
                if (jsonArray.length() == 0) {
                    // no other users were there
                    delegate.selectedMatch.checkedOtherUsers = true;
                    delegate.selectedMatch.otherUsers.clear();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
                // Each array item needs dbid, fn, ln, nat and pp, and the user's own entry is
                // skipped. A missing key or non-numeric pp ends parsing with checkedOtherUsers
                // still false, keeping users already added.
                for(int i=0; i < jsonArray.length() ;i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    User user = new User(obj.getString("dbid"));
                    if (!user.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                        user.firstName = obj.getString("fn");
                        user.lastName = obj.getString("ln");
                        user.nat = obj.getString("nat");
                        user.country = delegate.getNatCountry(user.nat);
                        // A pp value of 1 marks a user with a profile picture.
                        user.hasProfilePicture = Integer.parseInt(obj.getString("pp")) == 1;
                        delegate.selectedMatch.otherUsers.add(user);
                    }
                }
            } catch (Exception e) {
                delegate.out2(e.toString());
                return;
            }
            // A filled list opens UserListActivity right away, without the FR extra.
            delegate.selectedMatch.checkedOtherUsers = true;
            Intent intent = new Intent(this, UserListActivity.class);
            startActivity(intent);
        }
    }





    /**
     * Rotates a bitmap by the given degrees into a new filtered bitmap; 90 or 270 swaps the sides,
     * so 800 by 600 becomes 600 by 800.
     */
    private class RotateOrientation {
        Bitmap RotateOrientationCall(Bitmap bitmap, float rotate){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            return Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    /**
     * One-row adapter with the photo library label; the count is always 1, so the row sits at
     * position 0 and gets the white background.
     */
    private class PicAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public PicAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 1;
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
            View v = mInflater.inflate(R.layout.pickercell, parent, false);
            TextView label = (TextView) v.findViewById(R.id.textlabel);
            label.setText(getResources().getText(R.string.photolibrarymv));
            label.setTextColor(0xff000000);
            label.setTextSize(18);
            label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            if (position%2 != 0) {
                v.setBackgroundColor(Color.parseColor("#f5f5f5"));
            } else {
                v.setBackgroundColor(0xffffffff);
            }
            return v;
        }
    }

    /**
     * args[0] is the visit ID, sent as the mvid header; args[1] is 1 for the picked ground picture
     * or 2 for the thumbnail and chooses both the endpoint and the bitmap. Returns "ok" on
     * success, otherwise "".
     */
    private class UploadPictureTask extends AsyncTask<String,Void,String> {

        HttpURLConnection urlConnection;

        protected String doInBackground(String... args) {
            int uploadType = Integer.parseInt(args[1]); // 1 = upload ground, 2 = upload thumbnail
            String urlString = "https://api.matchday.example/uploadmpandroid";
            if (uploadType == 2) {
                urlString = "https://thumbs.matchday.example/uploadthumbnail";
            }
            Bitmap bm = newGroundPicture;
            if (uploadType == 2) {
                bm = thumbNail;
            }
            Scanner inStream = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Chunked streaming with length 0 uses the default chunk size, so the PNG is
                // streamed without knowing its size in advance.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestProperty("mvid", args[0]);
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();
                OutputStream out = urlConnection.getOutputStream();
                if (uploadType == 2) {
                    // PNG is lossless, so the quality argument 0 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 0, out);
                } else {
                    bm.compress(Bitmap.CompressFormat.PNG, 0, out);
                }

                inStream = new Scanner(urlConnection.getInputStream());
                // Only the first reply line is read; anything but "ok" is thrown, logged and
                // turned into "".
                String response = inStream.nextLine();
                if (!response.equals("ok")) {
                    delegate.out2("Code: " + inStream.toString());
                    throw new RuntimeException("server couldn't handle request");
                }
                delegate.out2("SUCCESS!");
                return response;

            } catch (Exception e) {
                delegate.out2(e.toString());
            } finally {
                try {
                    // Ensure reader is closed even if upload fails
                    inStream.close();
                } catch (Exception e2) {
                    delegate.out2(e2.toString());
                }

            }
            return "";
        }
        protected void onPostExecute(String result){
            processUploadResponse(result);
        }
    }

    /**
     * Explains the picture limit and, on OK, opens SubscriptionActivity through gotoPremium.
     */
    private void showPremiumDialog() {
        String f = "\n" + (String)getResources().getText(R.string.picmsg1);
        f += "\n\n";
        f += (String)getResources().getText(R.string.promsg3);
        f += "\n\n";

        AlertDialog.Builder builder;
        if (!darkMode) {
            builder = new AlertDialog.Builder(this, 3);
        } else {
            builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
        }
        builder.setMessage(f)
                .setTitle("Matchday Premium")
                .setIcon(R.drawable.icon_premium_64)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotoPremium();
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only after show(), so the centring, padding and size changes
        // come after it.
        TextView msg = (TextView) alert.findViewById(android.R.id.message);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(1,1,1,1);
        msg.setTextSize(16.0f);
    }

    private void gotoPremium() {
        Intent intent = new Intent(MatchViewActivity.this, SubscriptionActivity.class);
        startActivity(intent);
        return;
    }

    /**
     * Posts the visit as the best ever; the server answers "reset" or other text, which
     * processBestMatch handles.
     */
    private void setBestMatch() {
        pb.setVisibility(View.VISIBLE);
        new SetBestMatchTask().execute(new String[] {delegate.gUserDBID,
                delegate.gUserSID,
                delegate.selectedMatch.matchVisitDBID});
    }

    private class SetBestMatchTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.matchday.example/setbestmatch");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("mvDBID", args[2]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (Exception e) {
                delegate.out2(e.toString());
            }
            return "error";
        }
        protected void onPostExecute(String result){
            processBestMatch(result);
        }
    }

    private void processBestMatch(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        delegate.out2("Result: " + result);
        if (result.equalsIgnoreCase("Server authentication error!") || result.equals("error")) {
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        // "reset" clears the best-ever record; any other text makes this visit the best ever, with
        // its year taken from the first four characters of dateAsDBString.
        if (result.equalsIgnoreCase("reset")) {
            delegate.bestMatchID = "0";
            delegate.bestEverMatch = null;
            delegate.bestEverMatchYear = "";
        } else {
            delegate.bestMatchID = delegate.selectedMatch.matchVisitDBID;
            delegate.bestEverMatch = delegate.selectedMatch;
            delegate.bestEverMatchYear = delegate.dateAsDBString(delegate.selectedMatch.date).substring(0,4);
            // A reply longer than one character also carries a competition name, which is
            // localized and stored on the match.
            if (result.length() > 1) {
                // set new competition
                delegate.bestEverMatch.competition = delegate.localizeComp(result);
            }
        }
        showBestMatchBanner();
    }

    /**
     * Best ever takes precedence over best of a year. For someone else's visit with a selected
     * friend, the friend's records replace the user's.
     */
    private void showBestMatchBanner() {
        Match m = delegate.selectedMatch;
        Boolean bestEver = false;
        Boolean bestYear = false;
        bestEver = m.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID);
        if (!egenKamp && delegate.selectedFriend != null) {
            if (delegate.selectedFriend.bestMatchEver != null) {
                bestEver = m.matchVisitDBID.equalsIgnoreCase(delegate.selectedFriend.bestMatchEver.matchVisitDBID);
            }
        }
        // bestMatchIDYear maps a year to a visit ID, so containsValue finds this visit under any
        // year.
        bestYear = delegate.bestMatchIDYear.containsValue(m.matchVisitDBID);
        if (!egenKamp && delegate.selectedFriend != null) {
            bestYear = delegate.selectedFriend.bestMatchIDYear.containsValue(m.matchVisitDBID);
        }
        if (bestEver) {
            String s1 = (String)getResources().getText(R.string.bestever);
            s1 += "!";
            String s = s1;
            // Spanish gets a leading inverted exclamation mark.
            if ( delegate.language.equalsIgnoreCase("es")) {
                s = "\u00A1" + s;
            }
            bestmatchView.setVisibility(View.VISIBLE);
            bestMatchLabel.setText(s);
            bestMatchLabel.setTextColor(0xffffffff);
            bestmatchView.setBackgroundColor(Color.parseColor("#8a7200"));
            // Alpha 216 of 255 keeps the banner slightly see-through.
            bestmatchView.getBackground().setAlpha(216);
            bestmatchView.bringToFront();
        } else {
            if (bestYear) {
                String updatedYear = ((String) getResources().getText(R.string.besteveryear)).replace("%%%", delegate.dateAsDBString(m.date).substring(0,4));
                String s1 = updatedYear;
                s1 += "!";
                String s = s1;
                if ( delegate.language.equalsIgnoreCase("es")) {
                    s = "\u00A1" + s;
                }
                bestmatchView.setVisibility(View.VISIBLE);
                bestMatchLabel.setText(s);
                bestMatchLabel.setTextColor(0xffffffff);
                bestmatchView.setBackgroundColor(Color.parseColor("#575f64"));
                bestmatchView.getBackground().setAlpha(216);
                bestmatchView.bringToFront();
            } else {
                bestmatchView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts this visit as the best of its year, the first four characters of dateAsDBString.
     */
    private void setBestMatchYear() {
        pb.setVisibility(View.VISIBLE);
        String year = delegate.dateAsDBString(delegate.selectedMatch.date).substring(0,4);
        SetBestMatchYearTask task = new SetBestMatchYearTask();
        String[] args = new String[4];
        args[0] = delegate.gUserDBID;
        args[1] = delegate.gUserSID;
        args[2] = delegate.selectedMatch.matchVisitDBID;
        args[3] = year;
        task.execute(args);
    }

    private class SetBestMatchYearTask extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.matchday.example/setbestmatchyear");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("mvDBID", args[2]);
                params.put("year", args[3]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                return sb.toString();
            }
            catch(Exception e)   {
                delegate.out2(e.toString());
            }
            return "error";
        }
        protected void onPostExecute(String result){
            processBestMatchYear(result);
        }
    }

    private void processBestMatchYear(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        String year = delegate.dateAsDBString(delegate.selectedMatch.date).substring(0,4);
        delegate.out2("Result: " + result);
        if (result.equalsIgnoreCase("Server authentication error!") || result.equals("error")) {
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        // "reset" removes the year's entry; any other reply maps the year to this visit ID,
        // replacing any previous match of that year.
        if (result.equalsIgnoreCase("reset")) {
            delegate.bestMatchIDYear.remove(year);
        } else {
            delegate.bestMatchIDYear.put(year, delegate.selectedMatch.matchVisitDBID);
        }
        showBestMatchBanner();
    }

    /**
     * Chooses the ID by the same rules as checkAttendance and starts the detail fetch.
     */
    private void getMVDetails() {
        pb.setVisibility(View.VISIBLE);
        Match m = delegate.selectedMatch;
        String mvDBID = m.matchVisitDBID;
        if (egenKamp  && !m.searchMatchAlreadyRegistered) {

        } else {
            mvDBID = m.matchDBID;
        }
        if (vennKamp) {
            mvDBID = m.matchVisitDBID;
        }
        // mvdetails TASK
        new GetMVDetailsTask().execute(new String[]{delegate.gUserDBID, mvDBID});
    }

    /**
     * Posts only the user ID and the chosen ID, without the session value; returns the raw body,
     * or "error" after any exception.
     */
    private class GetMVDetailsTask extends AsyncTask<String,Void,String> {

        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.matchday.example/getmvdetailswithfriends2");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("mvid", args[1]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                return sb.toString();
            }
            catch(Exception e)   {
                delegate.out2(e.toString());
            }
            return "error";
        }
        protected void onPostExecute(String result){
            processMVDetails(result, true);
        }
    }

    /**
     * The reply is split on "%@%@" into count, badges, friend IDs, attendance and info. With
     * reloadFriends false, used for the cached replay, only the count and badges are refreshed.
     */
    private void processMVDetails(String result, Boolean reloadFriends) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        delegate.out2(result);
        if (result.equals("error")) {
            return; // no answer: gotMatchDetails stays false, so they are asked again on resume
        }
        String res[] = result.split("%@%@");

        // get number
        int othersWereThere = Integer.parseInt(res[0]);
        // For the user's own visit the count is lowered by one: "3" gives 2.
        if (egenKamp) {
            othersWereThere --;
            if (othersWereThere < 0) othersWereThere = 0;
        }
        Match m = delegate.selectedMatch;
        m.numberOfOtherUsers = othersWereThere;
        m.checkedNumberOfOtherUsers = true;

        // get badges
        badgeStrings.clear();
        try {
            // Badges are separated by ":" and empty pieces are skipped; a malformed badge ends the
            // loop, keeping the badges added before it.
            for (String badge : res[1].split(":")) {
                if (badge.length() == 0) continue;
                String[] pieces = badge.split("#");
                int activityTypeNumber = Integer.parseInt(pieces[0]);
                String userRefID = pieces[1];
                String extra = "";
                if (pieces.length > 2) {
                    extra = pieces[2];
                }
                // Types 4 and 5 get "%" plus the home or away team name appended to the third
                // part, so "4#17" becomes "4#17#%Home FC"; split drops trailing empty parts, so
                // "4#17#" gives the same.
                if (activityTypeNumber == 4 ) {
                    extra += "%" + delegate.selectedMatch.homeTeam.name;
                    badge = pieces[0] + "#" + userRefID + "#" + extra;
                }
                if (activityTypeNumber == 5 ) {
                    extra += "%" + delegate.selectedMatch.awayTeam.name;
                    badge = pieces[0] + "#" + userRefID + "#" + extra;
                }
                badgeStrings.add(badge);
            }
        } catch (Exception e) {
            // pass
        }

        if (!reloadFriends) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        // The friend list is rebuilt only for the user's own visit; any other visit ends with an
        // empty list and therefore no friends row.
        delegate.selectedMatch.otherFriends.clear();
        if (egenKamp) {
            // loop through the third part, look up each friend
            try {
                String fb = res[2];
                String[] fbids = fb.split(":");
                for (String fbid : fbids) {
                    // IDs not found in the local friend list are logged and skipped.
                    Friend f = delegate.getFriendByDBID(fbid);
                    if (f != null) {
                        delegate.selectedMatch.otherFriends.add(f);
                    } else {
                        delegate.out2("Could not find friend...");
                    }
                }
            } catch (Exception e) {
            }
            // get info, etc
            try {
                // Attendance and info are read only for own visits; missing parts leave the old
                // values.
                m.attendance = res[3];
                m.info = res[4];
            } catch (Exception e) {

            }

        }
        // The flag is set and the reply cached only after a fresh fetch, which the replay in
        // updateContent relies on.
        delegate.selectedMatch.gotMatchDetails = true;
        mAdapter.notifyDataSetChanged();
        m.mvDetails = result;
    }

    /**
     * Posts the visit ID to the delete endpoint; any exception returns "error".
     */
    private class DeleteMatchTask extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.matchday.example/deletematchvisit2");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("matchVisitID", args[2]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0;)
                    sb.append((char)c);
                return sb.toString();
            }
            catch(Exception e)   {
                return "error";
            }
        }
        protected void onPostExecute(String result){
            processDeleteMatchResponse(result);
        }
    }

    /**
     * Gallery result: resolves the file path through the DATA column, decodes a main picture for
     * 800 by 600 and a thumbnail for 120 by 90 from it, rotates both by the EXIF orientation, then
     * shows the confirmation dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int thumbWidth = 120;
        int thumbHeight = 90;
        // A cancelled pick returns without changing anything.
        if (resultCode == RESULT_OK) {
            delegate.out2("Got image!");
            if (data != null) {
                ppuri = data.getData();
                try {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // The path lookup needs a DATA value; a missing row or column throws, which is
                    // only logged.
                    Cursor cursor = getContentResolver().query(ppuri,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgPath = cursor.getString(columnIndex);
                    cursor.close();
                    delegate.out2(imgPath);
                    Bitmap bm;
                    bm = decodeSampledBitmapFromResource(imgPath, 800, 600);
                    // A failed decode has already shown its message in
                    // decodeSampledBitmapFromResource.
                    if (bm == null) {
                        return;
                    }
                    delegate.out2("Width: " + bm.getWidth());
                    delegate.out2("Height: " + bm.getHeight());
                    thumbNail = decodeSampledBitmapFromResource(imgPath, thumbWidth, thumbHeight);
                    if (thumbNail == null) {
                        return;
                    }
                    // get the EXIF orientation of the image and rotate accordingly
                    int rotateImage = getCameraPhotoOrientation(this, ppuri, imgPath);
                    // Both bitmaps get the same rotation, so the thumbnail matches the main
                    // picture.
                    if (rotateImage != 0) {
                        Bitmap rotatedBitmap = null;
                        rotatedBitmap = new RotateOrientation().RotateOrientationCall(bm, rotateImage);
                        bm = rotatedBitmap;
                        thumbNail = new RotateOrientation().RotateOrientationCall(thumbNail, rotateImage);
                    }
                    newGroundPicture = bm;
                    changingPicture = true;
                    confirmGroundPicture();
                }
                catch (Exception e) {
                    delegate.out2(e.toString());
                }
            }
            else {
                delegate.out2("Data is null!");
            }
        }
    }

    /**
     * Draws bm scaled into an exact newWidth by newHeight ARGB_8888 bitmap with separate x and y
     * factors, so proportions are not kept: 800 by 600 to 120 by 120 uses 0.15 and 0.2.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleX = (float)newWidth / width;
        float scaleY = (float)newHeight / height;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.setMatrix(scaleMatrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(bm, 0, 0, paint);
        return targetBitmap;
    }

    /**
     * Two-pass decode from a file path: bounds first, then pixels at the computed sample size; a
     * failure shows a message and returns null.
     */
    private Bitmap decodeSampledBitmapFromResource (String imgPath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap imgBitmap = BitmapFactory.decodeFile(imgPath, options);
        delegate.out2("Decoded bitmap is null: " + (imgBitmap == null));
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        delegate.out2("options.inSampleSize: " + options.inSampleSize);
        // For the large target the sample size is capped at 4: a 6000 by 4000 photo (ratios 8 and
        // 7, giving 7) decodes at about 1500 by 1000 instead of smaller. Thumbnails have no cap.
        if (options.inSampleSize > 4 && reqWidth > 700) {
            delegate.out2("Setting insamplesize to 4!");
            options.inSampleSize = 4;
        }
        delegate.out2("Original width: " + options.outWidth);
        delegate.out2("Original height: " + options.outHeight);
        delegate.out2("inSampleSize: " + options.inSampleSize);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];
        try {
            return BitmapFactory.decodeFile(imgPath,options);
        } catch( OutOfMemoryError oome) {
            showMsgError("Out of memory, selected photo is too large!");
            return null;
        } catch (Exception e) {
            showMsgError(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns the smaller of the rounded height and width ratios, so neither side falls far below
     * the target, or 1 when the image fits. 4000 by 3000 to 800 by 600 gives 5; 1000 by 500 gives
     * round(0.83) = 1 and round(1.25) = 1, so 1. BitmapFactory rounds the value down to a power of
     * two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Shows a local bitmap at once and marks the match as having a picture; declining or a failed
     * upload resets hasPicture from alreadyHadGroundPicture.
     */
    private void setGroundPicture(Bitmap newPicture) {
        delegate.out2("Setter nytt bilde");
        gPhotoView.setImageBitmap(newPicture);
        gPhotoView.invalidate();
        cameraIcon.bringToFront();
        delegate.selectedMatch.hasPicture = true;
    }

    /**
     * Loads the visit's own picture when hasPicture is set, else the ground's general picture,
     * with the stadium drawable for a null or failed load. For own or vennKamp visits whose
     * picture status is unknown it first asks the server; processMVPic sets checkedPicture and
     * calls back here, so the second pass loads.
     */
    private void setGroundPicture() {

            Match m = delegate.selectedMatch;
            if ((!egenKamp && !vennKamp) || m.checkedPicture) {
                String url = "https://grounds.matchday.example/" + m.ground.dbID + ".jpg";
                if (m.hasPicture) {
                    url = "https://mvpics.matchday.example/" + m.matchVisitDBID + ".jpg";
                }
                Glide
                        .with(getApplicationContext())
                        .load(url)
                        .fallback(R.drawable.stadion)
                        .error(R.drawable.stadion)
                        .into(gPhotoView);
            } else {
                // ask the server whether this visit has a picture
                delegate.out2("Asking server for picture");
                checkForGroundPic();
            }
       cameraIcon.bringToFront();
    }

    /**
     * Shows the picked picture as a preview before asking whether to upload it.
     */
    private void confirmGroundPicture() {
        setGroundPicture(newGroundPicture);
        String title = (String)getResources().getText(R.string.uploadgroundpic);
        String msg =  (String)getResources().getText(R.string.visibletoall);

        AlertDialog.Builder builder;
        if (!darkMode) {
            builder = new AlertDialog.Builder(this, 3);
        } else {
            builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
        }
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changingPicture = false;
                        // Yes clears changingPicture and thumbNailUploaded, then uploads the
                        // ground picture as type 1.
                        thumbNailUploaded = false;
                        uploadGroundPicture(1);
                    }
                })
                .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                          // No restores the previous picture state and reloads the server picture.
                          delegate.selectedMatch.hasPicture = alreadyHadGroundPicture;
                          changingPicture = false;
                          setGroundPicture();
                          dialog.cancel();
                     }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the visit ID and the upload type; processUploadResponse handles the result.
     */
    private void uploadGroundPicture(int type) {
        pb.setVisibility(View.VISIBLE);
        new UploadPictureTask().execute(new String[] {delegate.selectedMatch.matchVisitDBID, "" + type});
    }

    private void processUploadResponse(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        if (!result.equals("ok")) {
            processFailedUpload();
            return;
        }
        // Each successful upload adds to picsCount, the value the photo tap compares with maxPics.
        delegate.selectedMatch.hasPicture = true;
         delegate.picsCount ++;
        try {
            showMsg((String)getResources().getText(R.string.gpuploaded));
        } catch (Exception e) {

        }
    }

    private void processFailedUpload() {
        showMsgError((String)getResources().getText(R.string.gpfail));
        delegate.selectedMatch.hasPicture = alreadyHadGroundPicture;
        setGroundPicture();
    }

    private void checkForGroundPic() {
             String mvDBID = delegate.selectedMatch.matchVisitDBID;
             delegate.out2("Checking for ground pic for mvid: " + mvDBID);
             // Without a visit ID there is nothing to ask, so the match is marked as checked with
             // no picture and loading continues without a server call.
             if (mvDBID.length() == 0) {
                 delegate.selectedMatch.hasPicture = false;
                 delegate.selectedMatch.checkedPicture = true;
                 setGroundPicture();
                 return;
             }
             CheckForGroundPicTask t = new CheckForGroundPicTask();
             String [] args = new String[3];
             args[0] = delegate.gUserDBID;
             args[1] = delegate.gUserSID;
             args[2] = mvDBID;
             t.execute(args);
    }

    /**
     * Posts the visit ID to the picture check endpoint and returns the raw body, or "error" after
     * any exception.
     */
    private class CheckForGroundPicTask extends AsyncTask<String,Void,String> {

        String urlString = "https://api.matchday.example/checkmvpic";
        protected String doInBackground(String... args) {
            try {
                URL url = new URL(urlString);
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("mvid", args[2]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0;) {
                    sb.append((char) c);
                }
                return sb.toString();
            }
            catch(Exception e)   {
                delegate.out2(e.toString());
                return "error";
            }
        }
        protected void onPostExecute(String result){
            processMVPic(result);
        }
    }

    /**
     * The server reply is a picture count; 0 or "error" means no picture.
     */
    private void processMVPic(String result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        delegate.selectedMatch.checkedPicture = true;
        // alreadyHadGroundPicture is reset first and set again only for a nonzero count.
        alreadyHadGroundPicture = false;
        // An authentication error redraws everything through updateContent, which now loads the
        // ground picture because checkedPicture is true.
        if (result.equalsIgnoreCase("Server authentication error!")) {
            delegate.selectedMatch.hasPicture = false;
            updateContent();
            return;
        }
        if( result.equals("error") || Integer.parseInt(result) == 0) { // no answer: shown without a picture
            delegate.selectedMatch.hasPicture = false;
        } else {
            delegate.selectedMatch.hasPicture = true;
            alreadyHadGroundPicture = true;
        }
        setGroundPicture();
    }

    /**
     * Maps the EXIF orientation to the degrees to rotate: 90, 180 or 270; normal, mirrored or
     * unreadable values give 0.
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String fromPath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(fromPath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Posts the visit fields. A team name is added only when that team's ID slot holds the "0"
     * literal that saveMatchToServer sets for national teams.
     */
    private class SaveMatchTask extends AsyncTask<String,Void,String> {

        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://api.matchday.example/addmatchvisit");
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", args[0]);
                params.put("gSID", args[1]);
                params.put("groundID", args[2]);
                params.put("homeTeamID", args[3]);
                if (args[3] == "0") {
                    params.put("homeTeamName", args[4]);
                }
                params.put("awayTeamID", args[5]);
                if (args[5] == "0") {
                    params.put("awayTeamName", args[6]);
                }
                params.put("matchDate", args[7]);
                params.put("homeScore", args[8]);
                params.put("awayScore", args[9]);
                params.put("attendance", args[10]);
                params.put("notes", args[11]);
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60 * 1000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();

                for (int c; (c = in.read()) >= 0;) {
                    sb.append((char) c);

                }

                return sb.toString();

            }
            //catch block
            catch(Exception e) {
                return "error";
            }
        }
        protected void onPostExecute(String result){
            processSaveMatchResponse(result);
        }
    }

    /**
     * Builds the three-dot menu: nothing for vennKamp; for own visits delete, best ever and
     * possibly best of the year; otherwise add match. Labels and action codes are appended
     * together, so the tapped index maps to its code.
     */
    private void showMatchActionsDialog() {
        if (vennKamp) return; // do not show if venn
        names.clear();
        actions.clear();
        if (egenKamp) {
            Match m = delegate.selectedMatch;
            String member = (String)getResources().getText(R.string.delete);
            names.add(member);
            actions.add(MENU_DELETEMATCH);

            member = (String)getResources().getText(R.string.bestever);
            // The best-ever label ends in "!" when this visit already holds it, otherwise in "?";
            // Spanish adds the inverted mark in front, and Greek swaps "?" for ";", its question
            // mark.
            if (m.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID)) {
                    member += "!";
                    if ( delegate.language.equalsIgnoreCase("es")) {
                        member = "\u00A1" + member;
                    }
            }
            else {
                member += "?";
                if ( delegate.language.equalsIgnoreCase("es")) {
                    member = "\u00BF" + member;
                }
                if ( delegate.language.equalsIgnoreCase("el")) {
                    member = member.replace("?", ";");
                }
            }
            names.add(member);
            actions.add(MENU_BESTMATCH);

            // The year option is offered only when this visit is not the best ever and its year is
            // not the year of the best-ever match.
            if (!m.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID)) {
                String year = delegate.dateAsDBString(m.date).substring(0,4);
                if (!year.equalsIgnoreCase(delegate.bestEverMatchYear)) {
                    member = (String) getResources().getText(R.string.besteveryear);
                    member = member.replace("%%%", year);
                    // year is reused to hold the visit ID stored for that year, or an empty string
                    // when none is stored.
                    year = delegate.bestMatchIDYear.get(year);
                    if (year == null) year = "";
                    if (m.matchVisitDBID.equalsIgnoreCase(year)) {
                        member += "!";
                        if ( delegate.language.equalsIgnoreCase("es")) {
                            member = "\u00A1" + member;
                        }
                    }
                    else {
                        member += "?";
                        if ( delegate.language.equalsIgnoreCase("es")) {
                            member = "\u00BF" + member;
                        }
                        if ( delegate.language.equalsIgnoreCase("el")) {
                            member = member.replace("?", ";");
                        }
                    }
                    names.add(member);
                    actions.add(MENU_BESTMATCH_YEAR);
                }
            }

        } else {
            String member = (String)getResources().getText(R.string.addmatch);
            names.add(member);
            actions.add(MENU_ADDMATCH);
        }
        CharSequence[] cs = names.toArray(new CharSequence[names.size()]); // <-- fill array of strings
        AlertDialog.Builder builder;
        if (!darkMode) {
            builder = new AlertDialog.Builder(this, 3);
        } else {
            builder = new AlertDialog.Builder(this, 2); // different layout for dark mode
        }
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The tapped index reads its action code from the parallel list.
                int a = actions.get(item);
                switch (a) {
                    case MENU_DELETEMATCH :
                        deleteMatch();
                        break;
                    case MENU_ADDMATCH :
                        showOptions();
                        break;
                    case MENU_BESTMATCH :
                        setBestMatch();
                        break;
                    case MENU_BESTMATCH_YEAR :
                        setBestMatchYear();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

}
