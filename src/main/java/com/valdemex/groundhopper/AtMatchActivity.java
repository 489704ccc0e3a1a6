/*
 * Shows one attended match held in delegate.selectedCheckinMatch: the ground photo, both clubs'
 * logos, up to four earned badges, each team's recent form as coloured dots, the head-to-head
 * record, the user's own record for this pairing, and how many other users were there. onResume
 * redraws everything through updateContent. updateContent starts background AsyncTasks for team
 * form, head-to-head, visit history and the picture check whenever the Match flags show that data
 * has not been fetched yet. Each task's onPostExecute passes the raw server text to a process
 * method, which parses it, writes the result onto the shared Match and refreshes the views. The
 * screen also lets the user pick, preview, confirm and upload a new ground photo and share a
 * screenshot, and it contains a confirm-and-delete flow for the visit. Most state lives on the
 * application object and the selected Match, so screens opened from here read the same data.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view reads delegate.selectedCheckinMatch, so that Match must be set before this activity
 * resumes; onResume dereferences it without a null check.
 */
public class AtMatchActivity extends AppCompatActivity {

    /**
     * The application object, cast in onCreate. It holds the session ids (gUserDBID, gUserSID),
     * the club, ground and league caches, and the selected match that the other screens share.
     */
    private GroundhopperApplication delegate;
    
    /**
     * Action code stored in the actions list and matched in the switch of both match-action
     * dialogs.
     */
    private final static int MENU_DELETEMATCH = 0;
    private final static int maxMatchCount = 25;

    /**
     * Reset to false each time the user confirms an upload.
     */
    private Boolean thumbNailUploaded = false;
    /**
     * A 120x90 sampled copy of a gallery-picked photo, rotated like the full image;
     * UploadPictureTask sends it only when its second parameter is 2.
     */
    private Bitmap thumbNail;
    /**
     * The bitmap the user picked, shown as a preview while waiting for confirmation;
     * UploadPictureTask compresses it as PNG for every upload type other than 2.
     */
    private Bitmap newGroundPicture = null;

    /**
     * Set by processMVPic when the server reports an existing visit photo. It is copied back into
     * hasPicture when the user declines or an upload fails, so the view falls back to the earlier
     * image.
     */
    private Boolean alreadyHadGroundPicture = false;
    /**
     * True from the moment a photo is picked until the confirm dialog is answered. updateContent
     * skips setGroundPicture while it is set, so the resume that follows the picker does not
     * replace the preview with the server image.
     */
    private Boolean changingPicture = false;

    /**
     * Parallel lists: names.get(i) is the label shown in row i and actions.get(i) is the action
     * code run when it is tapped. Each dialog clears and rebuilds both before showing.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> actions;

    /**
     * Filled by processTeamForm with parsed recent matches, sorted newest first, then shared out
     * into each team's last5 list.
     */
    private ArrayList<Match> matches;

    /**
     * Content URI from the gallery result, used for the MediaStore path query and for notifyChange
     * before the EXIF read.
     */
    private Uri ppuri;

    private LinearLayout wholeView;

    private PicAdapter ppAdapter;
    private MatchActionsAdapter maAdapter;

    /**
     * Launcher for the system photo picker, used on API 33 and above. registerForActivityResult
     * must run before the activity is started, which is why it is set up in onCreate.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Click listener that opens the delete confirmation dialog.
     */
    View.OnClickListener done = new OnClickListener(){
        public void onClick(View v){
            deleteMatch();
        }
    };
    
    private TextView tvComp;
    private TextView tvDate;
    private TextView tvWhoelse;
    private TextView tvH2H;
    private TextView myH2HStat;
    private TextView tvMyPrevious1;
    private TextView tvMyPrevious2;
    private TextView htName;
    private TextView atName;

    /**
     * Drawable names indexed by the value rCode returns: 0 (win) maps to "dotgreen", 1 (draw) to
     * "dotgrey" and 2 (loss) to "dotred".
     */
    private ArrayList<String> dots;
    
    private ImageView atLogo;
    private ImageView htLogo;
    private ImageView myH2HHomeLogo;
    private ImageView myH2HAwayLogo;
    private ImageView gPhotoView;
    private ImageView cameraIcon;
    private ImageView myHTLogo;
    private ImageView myATLogo;
    /**
     * Five form dots per team. displayDots fills them from hm5/am5 (the newest match) down to
     * hm1/am1 (the fifth newest).
     */
    private ImageView hm1,hm2,hm3,hm4,hm5,am1,am2,am3,am4,am5;
    
    private LinearLayout llH2H;
    private LinearLayout llWhoelse;
    private LinearLayout htDots;
    private LinearLayout atDots;
    
    private RelativeLayout llMyPrevious0;
    private RelativeLayout llMyPrevious1;
    private RelativeLayout llMyPrevious2;

    private Button shareButton;
    
    private ProgressBar pb;
    
    @Override
    public void onCreate(Bundle icicle){
    	
    	super.onCreate(icicle);

        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.atmatch3);

        delegate=(GroundhopperApplication)getApplicationContext();
        // The process can be recreated without the application's startup having run. In that case
        // the app relaunches its launcher entry with CLEAR_TOP and finishes, and the return keeps
        // the rest of onCreate from touching uninitialised delegate state.
        if(delegate==null||!delegate.initiated){
            
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        pb=findViewById(R.id.pbar);
        wholeView=findViewById(R.id.groundbg);
        gPhotoView=findViewById(R.id.gphoto);

        // Sizes the photo to the full screen width at 4:3, for example 1080 wide gives
        // round(1080*0.75)=810 high. FIT_XY then stretches any image to exactly that box.
        gPhotoView.getLayoutParams().width=delegate.screenWidth;
        gPhotoView.getLayoutParams().height=(int)Math.round((double)delegate.screenWidth*0.75);
        gPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Below API 33 a tap offers the gallery ACTION_PICK flow, which returns through
        // onActivityResult; on API 33 and above it offers the photo picker, which returns through
        // the pickMedia callback.
        gPhotoView.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    showPicOptionsDialog();
                }else{
                    showPicOptionsDialogPhotoPicker();
                }
            }
        });
        ppAdapter = new PicAdapter();
        cameraIcon=findViewById(R.id.cameraicon);

        llMyPrevious0=findViewById(R.id.llmyprevious0);
        llMyPrevious1=findViewById(R.id.llmyprevious1);
        llMyPrevious2=findViewById(R.id.llmyprevious2);
        tvMyPrevious1=findViewById(R.id.tvMyPrevious1);
        tvMyPrevious2=findViewById(R.id.tvMyPrevious2);
        myH2HStat=findViewById(R.id.myh2hstat);
        myH2HHomeLogo=findViewById(R.id.myh2hhomelogo);
        myH2HAwayLogo=findViewById(R.id.myh2hawaylogo);
        myHTLogo=findViewById(R.id.myhtlogo);
        myATLogo=findViewById(R.id.myatlogo);
        hm1=findViewById(R.id.hm1);
        hm2=findViewById(R.id.hm2);
        hm3=findViewById(R.id.hm3);
        hm4=findViewById(R.id.hm4);
        hm5=findViewById(R.id.hm5);
        am1=findViewById(R.id.am1);
        am2=findViewById(R.id.am2);
        am3=findViewById(R.id.am3);
        am4=findViewById(R.id.am4);
        am5=findViewById(R.id.am5);
        htDots=findViewById(R.id.htdots);
        atDots=findViewById(R.id.atdots);
        tvH2H=findViewById(R.id.tvH2H);
        names = new ArrayList<String>();
        actions = new ArrayList<Integer>();
        maAdapter = new MatchActionsAdapter();

        matches=new ArrayList<Match>();

        // The order here must match rCode's return values, because drawDot uses them as indexes.
        dots = new ArrayList<String>();
        dots.add("dotgreen");
        dots.add("dotgrey");
        dots.add("dotred");

        htLogo=findViewById(R.id.clublogoht);
        atLogo=findViewById(R.id.clublogoat);

        htName=findViewById(R.id.tvHometeam);
        atName=findViewById(R.id.tvAwayteam);

        shareButton=findViewById(R.id.barbutton);

        // Both logos open ClubActivity for their club by setting delegate.selectedClub first,
        // since the next screen reads the club from there.
        htLogo.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                delegate.selectedClub=delegate.selectedCheckinMatch.homeTeam;
                Intent intent = new Intent(AtMatchActivity.this, ClubActivity.class);
                intent.putExtra("followmatchlink", false);
                AtMatchActivity.this.startActivity(intent);
            }
        });
        atLogo.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                delegate.selectedClub=delegate.selectedCheckinMatch.awayTeam;
                Intent intent = new Intent(AtMatchActivity.this, ClubActivity.class);
                intent.putExtra("followmatchlink", false);
                AtMatchActivity.this.startActivity(intent);
            }
        });

        // Tapping a team's dots opens MatchSearchActivity in "last5" mode for that team, again
        // handing the club over through delegate.selectedClub.
        htDots.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                delegate.selectedClub=delegate.selectedCheckinMatch.homeTeam;
                Intent intent = new Intent(AtMatchActivity.this, MatchSearchActivity.class);
                intent.putExtra("last5", 1);
                AtMatchActivity.this.startActivity(intent);
            }
        });
        
        atDots.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                delegate.selectedClub=delegate.selectedCheckinMatch.awayTeam;
                Intent intent = new Intent(AtMatchActivity.this, MatchSearchActivity.class);
                intent.putExtra("last5", 1);
                AtMatchActivity.this.startActivity(intent);
            }
        });

        tvWhoelse=findViewById(R.id.tvWhoelse);
        llWhoelse=findViewById(R.id.llWhoelse);

        // Works in three stages. When the count has not been fetched yet, the tap asks for it by
        // fixture. Once the count is known, the tap asks for the full list by match visit;
        // processAttendance opens the list itself when it arrives. When the list is already
        // loaded, the tap opens UserListActivity, unless the list is empty.
        llWhoelse.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Match m=delegate.selectedCheckinMatch;
                if(!m.checkedNumberOfOtherUsers){
                    checkAttendance(true);
                }else if(!m.checkedOtherUsers){
                    checkAttendance(false);
                }else{
                    if(m.otherUsers.size()==0){
                        return;
                    }
                    Intent intent = new Intent(AtMatchActivity.this, UserListActivity.class);
                    AtMatchActivity.this.startActivity(intent);
                }
            }
        });

        llH2H=findViewById(R.id.llh2h);
        // getH2H sets h2hLoaded as soon as it sends the request, so after the first tap or resume
        // later taps only open the stored list. An empty list opens nothing.
        llH2H.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Match m=delegate.selectedCheckinMatch;
                if(!m.h2hLoaded){
                    getH2H();
                }else{
                    if(m.headToHead.size()==0)return;

                    Intent intent = new Intent(AtMatchActivity.this, MatchSearchActivity.class);
                    intent.putExtra("h2h", 1);
                    AtMatchActivity.this.startActivity(intent);
                }
            }
        });

        // Does nothing until processMvHist has run and found at least one earlier match of this
        // pairing that the user saw.
        llMyPrevious0.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Match m=delegate.selectedCheckinMatch;

                if(!m.gotMvHist)return;

                if(m.myH2H.size()==0)return;

                Intent intent = new Intent(AtMatchActivity.this, MatchSearchActivity.class);
                intent.putExtra("myh2h", 1);
                AtMatchActivity.this.startActivity(intent);
            }
        });
        llMyPrevious1.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // tvMyPrevious1 shows htcount-1, so a count of 1 is shown as 0 and there is
                // nothing earlier to list.
                if(delegate.htcount==1)return;
                Match m=delegate.selectedCheckinMatch;
                delegate.statSelectedClub=m.homeTeam;
                delegate.stat2Type=7;
                Intent intent = new Intent(AtMatchActivity.this, FriendStats2Activity.class);
                intent.putExtra("LC", 0);
                AtMatchActivity.this.startActivity(intent);
            }
        });
        llMyPrevious2.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Same rule as for the home team, here using atcount and the away club.
                if(delegate.atcount==1)return;
                Match m=delegate.selectedCheckinMatch;
                delegate.statSelectedClub=m.awayTeam;
                delegate.stat2Type=7;
                Intent intent = new Intent(AtMatchActivity.this, FriendStats2Activity.class);
                intent.putExtra("LC", 0);
                AtMatchActivity.this.startActivity(intent);
            }
        });

        // Photo-picker result. A null uri means the user backed out without choosing.
        pickMedia =registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                delegate.out2("Selected URI: " + uri);
                // the picked photo goes on to the upload, as the gallery's does in onActivityResult
                try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                    // First pass with inJustDecodeBounds only reads the dimensions (decodeStream
                    // returns null) so that the sample size for 800x600 can be worked out before
                    // any pixels are allocated.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    options.inSampleSize = calculateInSampleSize(options, 800, 600);
                    options.inJustDecodeBounds = false;
                    // The first pass used up the stream, so the URI is opened a second time for
                    // the real decode.
                    try (java.io.InputStream in2 = getContentResolver().openInputStream(uri)) {
                        newGroundPicture = BitmapFactory.decodeStream(in2, null, options);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // Any decode failure, including running out of memory on a very large image,
                    // leaves the picture null, and the preview and confirm step below are skipped.
                    newGroundPicture = null;
                }
                if (newGroundPicture != null) {
                    changingPicture = true;
                    confirmGroundPicture();
                }
            } else {
                delegate.out2("No media selected");
            }
        });

        // The share and camera icons are hidden first so they are not part of the screenshot;
        // onResume shows them again after the chooser returns. The decor view is captured into a
        // bitmap, delegate turns it into a content URI, and the URI is sent as image/png through
        // the system chooser. When no URI comes back, the icons stay hidden until the next resume.
        shareButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                shareButton.setVisibility(View.INVISIBLE);
                cameraIcon.setVisibility(View.INVISIBLE);
                Bitmap bitmap=screenShot(getWindow().getDecorView().getRootView());
                Uri contentUri = delegate.getLocalBitmapUri(bitmap);
                if (contentUri != null) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    sharingIntent.setType("image/png");
                    startActivity(Intent.createChooser(sharingIntent, null));
                }
            }
        });
    }

    /**
     * Requests portrait orientation again each time a configuration change is delivered to the
     * activity.
     */
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume(){
    	// Compares the current locale's string form with the language the user chose and, when
    	// they differ, pushes the chosen language into the resources before super.onResume, so the
    	// views redrawn below use the chosen strings.
    	String l=this.getResources().getConfiguration().locale.toString();
    	if(delegate.languageSelected){
    		if(!delegate.language.equalsIgnoreCase(l)){
    			delegate.updateResources(delegate.language);
    			Resources resources = this.getResources();
    			Configuration configuration = resources.getConfiguration();
                configuration.locale = new Locale(delegate.language);
                resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    		}
    	}
        super.onResume();
        // Masks uiMode down to its night bits; in light mode true is passed to
        // updateSystemBarIcons, in dark mode false.
        boolean isDarkTheme=((this.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES);
        delegate.updateSystemBarIcons(this.getWindow(), !isDarkTheme, this);
        pb.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        cameraIcon.setVisibility(View.VISIBLE);
        delegate.out2("atmatch resume.");
        // When the application is not initialised, the user is sent to UserDrawerActivity and this
        // screen closes.
        if(delegate==null||!delegate.initiated){
            Intent intent = new Intent(AtMatchActivity.this, UserDrawerActivity.class);
            AtMatchActivity.this.startActivity(intent);
            AtMatchActivity.this.finish();
        }else{
            pb.setVisibility(View.INVISIBLE);
            // All ten dots are hidden before updateContent, because displayDots only reveals dots
            // for matches that exist, and stale dots from an earlier draw would otherwise remain.
            hideDots();
            updateContent();
            // The attendance count is fetched again on every resume, so the "who else" text
            // reflects the server's latest number.
            checkAttendance(true);
            Match m=delegate.selectedCheckinMatch;
            if(m.earnedBadge){
                delegate.out2("Displaying badges.");
                // Each badge not yet shown opens its own BadgeActivity. wasDisplayed is set before
                // the start, so the resume that follows when that screen closes skips it. With
                // several new badges, several activities are started in a row. A badge of type 518
                // also carries its clubsLeagueID.
                for(Badge badge:m.badges){
                    if(!badge.wasDisplayed){
                        delegate.badgesLoaded=false;
                        badge.wasDisplayed=true;
                        Intent intent = new Intent(AtMatchActivity.this, BadgeActivity.class);
                        intent.putExtra("badgetype",badge.type);
                        if(badge.type==518){
                            intent.putExtra("leagueID",badge.clubsLeagueID);
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Fills every view from the selected Match and starts each fetch that the Match's flags say is
     * still outstanding. It runs on every resume and again from processMVPic after an
     * authentication error.
     */
    private void updateContent(){
        Match m=delegate.selectedCheckinMatch;
        Ground g=m.ground;
        // While a picked photo is waiting for confirmation, the preview must stay and the server
        // image must not be loaded over it.
        if(!changingPicture){
            setGroundPicture();
        }
        cameraIcon.bringToFront();

        tvComp=findViewById(R.id.tvComp);
        tvDate=findViewById(R.id.tvDate);

        tvComp.setText(m.competition);
        // tvDate is given the ground's name.
        tvDate.setText(g.name);

        Club h=m.homeTeam;
        htName.setText(h.name);
        // National teams use a bundled drawable named "c" plus the country's dbID, found by
        // reflection on R.drawable; for example dbID 47 looks up the field c47. When no such field
        // exists, resid stays -1 and the three logo views are left unchanged.
        if(h.nationalTeam){
            String resname="c"+(delegate.getNKCountry(h.nk).dbID);
            int resid=-1;
            Field field;
            try {
                field = R.drawable.class.getField(resname);
                resid=field.getInt(null);
            }
            catch (Exception e) {}
            if(resid>-1){
                htLogo.setImageResource(resid);
                myHTLogo.setImageResource(resid);
                myH2HHomeLogo.setImageResource(resid);
            }
        }else{
            // Club crests are loaded by Glide from the crest server into all three home logo
            // views, with the default logo shown until each load completes.
            String clubLogoURL="https://crests.example/"+h.dbID+".png";
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(htLogo);
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myHTLogo);
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myH2HHomeLogo);
        }
        Club a=m.awayTeam;
        atName.setText(a.name);
        if(a.nationalTeam){
            String resname="c"+(delegate.getNKCountry(a.nk).dbID);
            int resid=-1;
            Field field;
            try {
                field = R.drawable.class.getField(resname);
                resid=field.getInt(null);
            }
            catch (Exception e) {}
            if(resid>-1){
                atLogo.setImageResource(resid);
                myATLogo.setImageResource(resid);
                myH2HAwayLogo.setImageResource(resid);
            }
        }else{
            String clubLogoURL="https://crests.example/"+a.dbID+".png";
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(atLogo);
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myATLogo);
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myH2HAwayLogo);
        }
        // Hides the four badge rows ll0 to ll3, found by resource name, so that with fewer badges
        // the unused rows stay hidden.
        for(int i=0;i<4;i++){
            String id="ll"+i;
            int resID = getResources().getIdentifier(id, "id", getPackageName());
            LinearLayout ll=findViewById(resID);
            ll.setVisibility(View.GONE);
        }
        // Shows at most four badges, in list order. Badge types from 1000 to 2999 use an image
        // name that also contains the badge's txt.
        if(m.badges.size()>0){
            int count=0;
            for(Badge badge:m.badges){
                if(count>3)break;
                String countText=delegate.formatBadgeText(badge,delegate.selectedCheckinMatch);
                String badgeURL="https://crests.example/b"+badge.type+".png";
                if(badge.type>999&&badge.type<3000){
                    badgeURL="https://crests.example/b"+badge.type+"_"+badge.txt+".png";
                }
                ImageView iv=null;
                TextView tv=null;
                LinearLayout ll=null;
                switch(count){
                case 0:
                    iv=(ImageView)findViewById(R.id.badgeimage0);
                    tv=(TextView)findViewById(R.id.badgetext0);
                    ll=(LinearLayout)findViewById(R.id.ll0);
                    // Each row's listener is fixed to its own index, so a tap on row 2 always
                    // opens m.badges.get(2).
                    ll.setOnClickListener(new OnClickListener(){
                        public void onClick(View v){
                            showBadge(m.badges.get(0));
                        }
                    });
                    break;
                case 1:
                    iv=(ImageView)findViewById(R.id.badgeimage1);
                    tv=(TextView)findViewById(R.id.badgetext1);
                    ll=(LinearLayout)findViewById(R.id.ll1);
                    ll.setOnClickListener(new OnClickListener(){
                        public void onClick(View v){
                            showBadge(m.badges.get(1));
                        }
                    });
                    break;
                case 2:
                    iv=(ImageView)findViewById(R.id.badgeimage2);
                    tv=(TextView)findViewById(R.id.badgetext2);
                    ll=(LinearLayout)findViewById(R.id.ll2);
                    ll.setOnClickListener(new OnClickListener(){
                        public void onClick(View v){
                            showBadge(m.badges.get(2));
                        }
                    });
                    break;
                case 3:
                    iv=(ImageView)findViewById(R.id.badgeimage3);
                    tv=(TextView)findViewById(R.id.badgetext3);
                    ll=(LinearLayout)findViewById(R.id.ll3);
                    ll.setOnClickListener(new OnClickListener(){
                        public void onClick(View v){
                            showBadge(m.badges.get(3));
                        }
                    });
                    break;
                }
                ll.setVisibility(View.VISIBLE);
                Glide.with(this).load(badgeURL).into(iv);
                tv.setText(countText);
                count++;
            }
        }
        // htcount and atcount are read right after this call and drive the two "my previous"
        // counters.
        delegate.processMatchStatsToken(m);
        delegate.out2("htcount: "+delegate.htcount);
        delegate.out2("atcount: "+delegate.atcount);
        // The counter shows one less than the count, for example htcount 3 gives "2". A count of 0
        // gives -1, which is shown as blank.
        int cc=(delegate.htcount-1);
        if(cc==-1){
            tvMyPrevious1.setText("");
        }else{
            tvMyPrevious1.setText(""+cc);
        }
        cc=(delegate.atcount-1);
        if(cc==-1){
            tvMyPrevious2.setText("");
        }else{
            tvMyPrevious2.setText(""+cc);
        }
        // The user's own history for the pairing is fetched only when both counts are above 1, and
        // only once per match, because processMvHist sets gotMvHist.
        if(delegate.htcount>1&&delegate.atcount>1){
            if(!m.gotMvHist){
                getMvHist();
            }
        }
        // Reads as wins for the current home team, draws, then wins for the current away team, for
        // example "3 - 1 - 2"; processH2H counts them that way.
        String res=""+m.h2hH+" - "+m.h2hU+" - "+m.h2hB;
        tvH2H.setText(res);
        // Form is fetched once per match, keyed on the home team's flag; processTeamForm sets the
        // flag on both teams after a reply without "error", so a failed request is tried again on
        // the next resume.
        if(!m.homeTeam.last5checked){
            getTeamForm();
        }else{
            displayDots();
        }
        if(!m.h2hLoaded){
        	getH2H();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Saves nothing, and the default view-state saving is not run either; the screen is rebuilt
     * from delegate.selectedCheckinMatch in onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    }
    
    /**
     * Asks for confirmation. Only "yes" sends the delete request; "no" just closes the dialog.
     */
    private void deleteMatch(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage((String)getResources().getText(R.string.reallydeletematch))
    	       .setTitle((String)getResources().getText(R.string.deletematch))
    	       .setIcon(R.drawable.stadion_dag_trans_212x160)
    	       .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener(){
    	           public void onClick(DialogInterface dialog, int id){
                       deleteMatchFromServer();
    	           }
    	       })
    	       .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener(){
    	           public void onClick(DialogInterface dialog, int id){
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog dialogout = builder.create();
	    dialogout.show();
	}

	/**
	 * Shows the progress bar and sends the user id, session id and match-visit id to
	 * DeleteMatchTask.
	 */
	private void deleteMatchFromServer(){
        Match m =delegate.selectedCheckinMatch;
        pb.setVisibility(View.VISIBLE);
        String mvid=m.matchVisitDBID;
        new DeleteMatchTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID,  mvid});
    }
	
	/**
	 * The server reply counts as a failure when it contains "error" (the task also returns "error"
	 * on any exception) or is longer than one character; only an empty or one-character reply
	 * counts as success. On success the local caches are brought into line before the screen
	 * closes.
	 */
	private void processDeleteMatchResponse(String result){
        if(isFinishing()||isDestroyed())return;
        setProgressBarIndeterminateVisibility(false);
        if(result.indexOf("error")!=-1){
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }else if(result.length()>1){
            pb.setVisibility(View.INVISIBLE);
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        Match m=delegate.selectedCheckinMatch;
        Ground g=m.ground;
        g.removeVisit(delegate.selectedCheckinMatch);
        delegate.selectedCheckinMatch.searchMatchAlreadyRegistered=false;
        // When removing this visit leaves the ground with no visits, it is dropped from the user's
        // grounds, and every league whose groundIDs contains it has its groundsVisited count
        // reduced by one.
        if(g.visited==0){
            delegate.removeFromMyGrounds(g);
            for(League l:delegate.leagues.values()){
                if(l.groundIDs.contains(g.dbID)){
                    l.groundsVisited--;
                }
            }
        }
        // Any failure while updating the clubs' visit counts is ignored, so the token removal, the
        // refresh flag and finish still happen.
        try{
            delegate.updateClubVisitsMatch(delegate.selectedCheckinMatch.homeTeam,delegate.selectedCheckinMatch.awayTeam,false);
        }catch(Exception e){}
        delegate.deleteMatchToken(delegate.selectedCheckinMatch);
        // Tells the match lists to reload after this screen closes.
        delegate.matchesNeedRefresh=true;
        pb.setVisibility(View.INVISIBLE);
        this.finish();
    }

	/**
	 * With fromDB true, only the fixture id goes to the fixture endpoint, flag "1", and a plain
	 * count is expected back. With fromDB false, the credentials and match-visit id go to the
	 * visit endpoint, flag "0", and a JSON list of users is expected back.
	 */
	private void checkAttendance(Boolean fromDB){
        pb.setVisibility(View.VISIBLE);
        Match m=delegate.selectedCheckinMatch;
        String mvid=m.matchVisitDBID;
        delegate.out2("mid = "+mvid);
        String fl="0";
        if(fromDB){
            fl="1";
        }
        if(fromDB){
            String fxid=m.fixtureID;
            new CheckAttendanceTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID,  fxid,fl});
        }else{
            new CheckAttendanceTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID,  mvid,fl});
        }
    }

    /**
     * Picks what to do by the shape of the reply: an authentication error, a deadline message
     * (ignored), an empty string, a bare number without "[", or a JSON array of users.
     */
    private void processAttendance(String result){
        if(isFinishing()||isDestroyed())return;
        pb.setVisibility(View.INVISIBLE);
        delegate.out2("Result: "+result);
        if(result.equalsIgnoreCase("Server authentication error!")){
            showMsgError((String)getResources().getText(R.string.servererror));
            return;
        }
        if(result.indexOf("overall deadline")>-1){
            return;
        }
        // An empty reply clears both checked flags and the user list, so the text goes back to the
        // prompt and the next tap starts over with the count request.
        if(result.length()==0){
            delegate.selectedCheckinMatch.checkedOtherUsers=false;
            delegate.selectedCheckinMatch.checkedNumberOfOtherUsers=false;
            delegate.selectedCheckinMatch.otherUsers.clear();
            updateAttendance();
        }else if(result.indexOf("[")==-1){
            // The count includes the current user, so one is taken off and the result is kept at 0
            // or more; for example "4" becomes 3 and "0" becomes 0. A reply that is not a number,
            // such as the task's "error", makes parseInt throw and nothing changes.
            int c=0;
            try{
                c=Integer.parseInt(result)-1;
                if (c<0) c=0;
            }catch (Exception e){
                return;
            }
            delegate.selectedCheckinMatch.numberOfOtherUsers=c;
            delegate.selectedCheckinMatch.checkedNumberOfOtherUsers=true;
            updateAttendance();
            return;
        }else{
            delegate.selectedCheckinMatch.otherUsers.clear();
            try{
                JSONArray user_array = new JSONArray(result);
                // For an empty array the list is marked as checked but updateAttendance is not
                // called, so the text keeps its earlier value.
                if(user_array.length()==0){
                    delegate.selectedCheckinMatch.checkedOtherUsers=true;
                    return;
                }
                for(int i=0; i<user_array.length(); i++){
                    JSONObject user = user_array.getJSONObject(i);
                    User u = new User(user.getString("dbid"));
                    // The current user is skipped, so the list only holds the others.
                    if(u.DBID.equalsIgnoreCase(delegate.gUserDBID))continue;
                    u.firstName=user.getString("fn");
                    u.lastName=user.getString("ln");
                    u.nat=user.getString("nat");
                    u.country=delegate.getNatCountry(u.nat);
                    u.hasProfilePicture=false;
                    // The "pp" field is parsed as an integer; only 1 sets hasProfilePicture.
                    int a=Integer.parseInt(user.getString("pp"));
                    if(a==1)u.hasProfilePicture=true;
                    delegate.selectedCheckinMatch.otherUsers.add(u);
                }
            }
            catch (Exception e) {
                delegate.out2(e.toString());
                return;
            }
            delegate.selectedCheckinMatch.checkedOtherUsers=true;
            updateAttendance();
            // Once the list has loaded, it opens straight away, so the user does not need a second
            // tap.
            startActivity(new Intent(this, UserListActivity.class));
            return;
        }
    }
    
	/**
	 * Shows a message with no title and closes it after 2000 ms via a Handler on the thread that
	 * called this, here the main thread.
	 */
	private void showMsg(String msg){
        AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
        .setMessage(msg)
        .setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialogout=builder.create();
        dialogout.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable(){
            public void run(){
                dialogout.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }
    
	/**
	 * Same timed close as showMsg, but the text is shown as the dialog title on a dark theme with
	 * the alert icon.
	 */
	private void showMsgError(String msg){
        AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msg)
        .setIcon(R.drawable.alert);
        final AlertDialog dialogout=builder.create();
        dialogout.show();
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable(){
            public void run(){
                dialogout.dismiss();
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * A loaded user list takes priority over the plain count. When neither has been fetched the
     * text is the "who else" prompt; otherwise it uses the 0, 1 or plural string, for example c=5
     * gives "5 " followed by the plural text.
     */
    private void updateAttendance(){
        Boolean empty=false;
        TextView tv=this.findViewById(R.id.tvWhoelse);
        int c=0;
        Match m=delegate.selectedCheckinMatch;
        if(m.checkedOtherUsers){
            c=m.otherUsers.size();
        }else if(m.checkedNumberOfOtherUsers){
            c=m.numberOfOtherUsers;
        }
        String ctx="";
        if(!m.checkedOtherUsers&&!m.checkedNumberOfOtherUsers){
            ctx=(String)getResources().getText(R.string.whoelseis);
        }else{
            if(c==0) {
                ctx = (String) getResources().getText(R.string.otherpresent0);
            }else if (c==1) {
                ctx = (String)getResources().getText(R.string.otherpresent1);
            }else{
                ctx = c+" "+(String)getResources().getText(R.string.otherpresent2);
            }
            if (c>0) empty=true;
        }
        tv.setText(ctx);
    }

    /**
     * Takes height before width and scales each axis on its own, so the aspect ratio can change;
     * for example 1600x1200 with newHeight 600 and newWidth 800 scales both axes by 0.5.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            delegate.out2("Got image!");
            if(null!=data){
                ppuri=data.getData();
                try{
                    // Turns the content URI into a file path through the MediaStore DATA column,
                    // because both the sampled decode and the EXIF read below work from a path. A
                    // null cursor or a missing column throws, and the catch only logs it.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor=this.getContentResolver().query(ppuri,filePathColumn, null, null, null);
                    cursor.moveToFirst();  
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    delegate.out2(picturePath);

                    Bitmap profilePic=null;
                    // Two separate sampled decodes from the file: one at 800x600 for the upload
                    // and preview, one at 120x90 for the thumbnail. If either returns null, for
                    // example after running out of memory, the method stops without changing the
                    // preview.
                    profilePic=decodeSampledBitmapFromResource(picturePath,800,600);
                    if(profilePic==null)return;

                    thumbNail=decodeSampledBitmapFromResource(picturePath,120,90);
                    if(thumbNail==null)return;

                    // Camera photos are often stored sideways with an EXIF orientation tag, so
                    // both bitmaps are turned by the same angle to display upright.
                    int camOrientation=getCameraPhotoOrientation(this,ppuri,picturePath);
                    if(camOrientation!=0){
                        profilePic=new RotateOrientation().RotateOrientationCall(profilePic,camOrientation);
                        thumbNail=new RotateOrientation().RotateOrientationCall(thumbNail,camOrientation);
                    }

                    newGroundPicture=profilePic;
                    changingPicture=true;
                    confirmGroundPicture();
                }catch(Exception e){
                    delegate.out2(e.toString());
                }  
            }else{
                delegate.out2("Data is null!");
            }
        }
    }
    
    /**
     * Two-pass decode from a file path: a bounds-only pass fills outWidth and outHeight, then the
     * real decode uses the sample size computed from them.
     */
    private Bitmap decodeSampledBitmapFromResource(String imagePath,int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        Bitmap img = BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // For large targets the sample size is capped at 4 to keep detail. For example a 4000x3000
        // photo for 800x600 gives round(5.0)=5, which is capped to 4 for a decode of about
        // 1000x750. For the 120x90 thumbnail no cap applies: 4000/120 and 3000/90 both round to
        // 33.
        if(options.inSampleSize>4&&reqWidth>700){
            options.inSampleSize=4;
        }
		options.inJustDecodeBounds = false;
        options.inPurgeable=true;
        options.inInputShareable=true;
        options.inTempStorage = new byte[16 * 1024];
        try{
            img = BitmapFactory.decodeFile(imagePath, options);
        }catch(OutOfMemoryError e){
            showMsgError("Out of memory, selected photo is too large!");
            return null;
        }
		return img;
	}
    
    /**
     * The bitmap options must already hold the dimensions from a bounds-only decode. Returns 1
     * when the image already fits within the requested size. Otherwise each ratio is rounded and
     * the smaller one is taken, so the tighter dimension ends up near its target. For example
     * 3264x2448 for 800x600 gives round(4.08)=4 for both, so 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if(height > reqHeight || width > reqWidth){
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}

    /**
     * Shows a local bitmap at once and marks the match as having a picture; confirmGroundPicture
     * and processFailedUpload set hasPicture back when the picture is not kept.
     */
    private void setGroundPicture(Bitmap p){
        delegate.out2("Setter nytt bilde");
        gPhotoView.setImageBitmap(p);
        gPhotoView.invalidate();
        cameraIcon.bringToFront();
        delegate.selectedCheckinMatch.hasPicture=true;
    }

    /**
     * The first call only asks the server; processMVPic sets checkedPicture and calls this again.
     * After that it loads the visit's own photo when there is one, and the ground's general photo
     * otherwise.
     */
    private void setGroundPicture(){
        Match m=delegate.selectedCheckinMatch;
        if(!m.checkedPicture){
            delegate.out2("Asking server for picture");
            checkForGroundPic();
        }else{
            if(m.hasPicture){
                String pURL="https://visitphotos.example/"+m.matchVisitDBID+".jpg";
                Glide.with(getApplicationContext())
                        .load(pURL)
                        .into(gPhotoView);
            }else{
                String pURL="https://venuephotos.example/"+m.ground.dbID+".jpg";
                Glide.with(getApplicationContext())
                        .load(pURL)
                        .into(gPhotoView);
            }
        }
        cameraIcon.bringToFront();
    }

    /**
     * Shows the picked bitmap as a preview, then asks whether to upload it. "Yes" uploads it as
     * type 1. "No" restores the earlier hasPicture value and reloads the server image.
     */
    private void confirmGroundPicture(){
        setGroundPicture(newGroundPicture);
        String etx=(String)getResources().getText(R.string.uploadgroundpic);
        String etx2=(String)getResources().getText(R.string.visibletoall);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(etx)
            .setMessage(etx2)
            .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener(){
               public void onClick(DialogInterface dialog, int id){
                   changingPicture=false;
                   thumbNailUploaded=false;
                   uploadGroundPicture(1);
               }
            })
            .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    delegate.selectedCheckinMatch.hasPicture=alreadyHadGroundPicture;
                    changingPicture=false;
                    setGroundPicture();
                    dialog.cancel();
                }
            });
        AlertDialog dialogout=builder.create();
        dialogout.show();
    }

    /**
     * v picks the payload and endpoint in UploadPictureTask: 2 sends the thumbnail, any other
     * value sends the full picture. The match-visit id goes with it.
     */
    private void uploadGroundPicture(int v){
        pb.setVisibility(View.VISIBLE);
        String strings[]=new String[] {delegate.selectedCheckinMatch.matchVisitDBID,""+v};
        new UploadPictureTask().execute(strings);
    }

    /**
     * Only the exact reply "ok" counts as success; UploadPictureTask returns an empty string on
     * any failure, which leads to processFailedUpload.
     */
    private void processUploadResponse(String result){
        if(isFinishing()||isDestroyed())return;
        pb.setVisibility(View.INVISIBLE);
        if(!result.equals("ok")){
            processFailedUpload();
            return;
        }
        delegate.selectedCheckinMatch.hasPicture=true;
        try{
            showMsg((String)getResources().getText(R.string.gpuploaded));
        }catch(Exception e){}
    }

    /**
     * Shows the failure message, puts back the hasPicture value from before the pick, and reloads
     * the server image over the preview.
     */
    private void processFailedUpload(){
        showMsgError((String)getResources().getText(R.string.gpfail));
        delegate.selectedCheckinMatch.hasPicture=alreadyHadGroundPicture;
        setGroundPicture();
    }

    private void checkForGroundPic(){
        Match m=delegate.selectedCheckinMatch;
        String mvid=m.matchVisitDBID;
        String strings[]=new String[] {delegate.gUserDBID, delegate.gUserSID,  mvid};
        new CheckForGroundPicTask().execute(strings);
    }

    /**
     * Sets checkedPicture first, so no reply can make setGroundPicture ask the server again.
     * "error" (from a failed request) marks no picture and returns without loading anything. An
     * authentication error marks no picture and redraws the whole screen, which then loads the
     * ground photo. Otherwise the reply is a number: 0 means no visit photo, and any other value
     * means one exists, which is also recorded in alreadyHadGroundPicture.
     */
    private void processMVPic(String result){
        if(isFinishing()||isDestroyed())return;
        delegate.selectedCheckinMatch.checkedPicture=true;
        alreadyHadGroundPicture=false;
        if(result.equalsIgnoreCase("error")){
            delegate.selectedCheckinMatch.hasPicture=false;
            return;
        }else if(result.equalsIgnoreCase("Server authentication error!")){
            delegate.selectedCheckinMatch.hasPicture=false;
            updateContent();
            return;
        }
        int r=Integer.parseInt(result);
        if(r==0){
            delegate.selectedCheckinMatch.hasPicture=false;
        }else{
            delegate.selectedCheckinMatch.hasPicture=true;
            alreadyHadGroundPicture=true;
        }
        setGroundPicture();
    }



    /**
     * Turns the EXIF orientation tag into the clockwise rotation needed: 90, 180 or 270. Normal,
     * mirrored or missing tags, and any read error, give 0.
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try{
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile=new File(imagePath);
            ExifInterface exif=new ExifInterface(imageFile.getAbsolutePath());
            int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch(orientation){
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
        }catch(Exception e){
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Builds a one-entry action list (delete) and shows it in a custom dialog through maAdapter,
     * which reads names; notifyDataSetChanged is called because names was rebuilt just before.
     */
    private void showMatchActions(){
        names.clear();
        actions.clear();
        String s=(String)getResources().getText(R.string.delete);
        names.add(s);
        actions.add(MENU_DELETEMATCH);

        final Dialog dialog = new Dialog(AtMatchActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.groundoptions);
        ListView lv=(ListView)dialog.findViewById(R.id.optionslist);
        lv.setAdapter(maAdapter);
        maAdapter.notifyDataSetChanged();
        lv.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> p, View v, int position, long id){
                int action=actions.get(position);
                dialog.dismiss();
                switch(action){
                case MENU_DELETEMATCH:
                    deleteMatch();
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Same single delete action as showMatchActions, shown with the built-in AlertDialog item list
     * instead of the custom layout.
     */
    private void showMatchActionsDialog(){
        names.clear();
        actions.clear();
        String s=(String)getResources().getText(R.string.delete);
        names.add(s);
        actions.add(MENU_DELETEMATCH);
        CharSequence[] list_items = names.toArray(new CharSequence[names.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(list_items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int p){
                int action=actions.get(p);
                dialog.dismiss();
                switch(action){
                case MENU_DELETEMATCH:
                    deleteMatch();
                    break;
                }
            }
        });
        AlertDialog dialogout = builder.create();
        dialogout.show();
    }

    /**
     * Offers one entry; choosing it opens the gallery with request code 1, and the result comes
     * back in onActivityResult.
     */
    private void showPicOptionsDialog(){
        names.clear();
        actions.clear();
        String s=(String)getResources().getText(R.string.photolibrarymv);
        names.add(s);
        CharSequence[] list_items = names.toArray(new CharSequence[names.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.setpgroundpic));
        builder.setItems(list_items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int p){
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i,1);
                return;
            }
        });
        AlertDialog dialogout = builder.create();
        dialogout.show();
    }

    /**
     * Offers one entry; only position 0 starts the image-only photo picker, and the result comes
     * back in the pickMedia callback registered in onCreate.
     */
    private void showPicOptionsDialogPhotoPicker(){
        names.clear();
        actions.clear();
        String s=(String)getResources().getText(R.string.photolibrarymv);
        names.add(s);
        CharSequence[] list_items = names.toArray(new CharSequence[names.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getText(R.string.setpgroundpic));
        builder.setItems(list_items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int p){
                if(p==0){
                    pickMedia.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }
            }
        });
        AlertDialog dialogout = builder.create();
        dialogout.show();
    }

    /**
     * Opens BadgeActivity for the tapped badge, passing only its type.
     */
    private void showBadge(Badge badge){
        Intent intent = new Intent(AtMatchActivity.this, BadgeActivity.class);
        intent.putExtra("badgetype",badge.type);
        startActivity(intent);
    }

    /**
     * Gives match m's result from club c's side: 0 for a win, 1 for a draw, 2 for a loss. Clubs
     * are compared by reference, so c must be the same object the match holds, and a club that
     * played in neither side gets 0. For example, a 2-1 home win read from the away club's side
     * gives 2, a red dot.
     */
    private int rCode(Club c,Match m){
        if(c==m.homeTeam){
            if(m.homeScore>m.awayScore){
                return 0;
            }else if(m.homeScore==m.awayScore){
                return 1;
            }else{
                return 2;
            }
        }else if(c==m.awayTeam){
            if(m.homeScore>m.awayScore){
                return 2;
            }else if(m.homeScore==m.awayScore){
                return 1;
            }else{
                return 0;
            }
        }
        return 0;
    }

    /**
     * Hides all ten form dots; displayDots reveals only the ones that have a match behind them.
     */
    private void hideDots(){
        hm1.setVisibility(View.INVISIBLE);
        hm2.setVisibility(View.INVISIBLE);
        hm3.setVisibility(View.INVISIBLE);
        hm4.setVisibility(View.INVISIBLE);
        hm5.setVisibility(View.INVISIBLE);
        am1.setVisibility(View.INVISIBLE);
        am2.setVisibility(View.INVISIBLE);
        am3.setVisibility(View.INVISIBLE);
        am4.setVisibility(View.INVISIBLE);
        am5.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the drawable named dots.get(r) by reflection. Any failure, including an index
     * outside 0 to 2, is caught, and the image is then left unchanged.
     */
    private void drawDot(ImageView iv,int r){
        int resid=-1;
        Field field;
        try {
            field = R.drawable.class.getField(dots.get(r));
            resid=field.getInt(null);
        }
        catch (Exception e) {}
        if(resid>-1){
            iv.setImageResource(resid);
        }
    }

    /**
     * Uses at most the first five entries of each last5 list, newest first, filling from hm5/am5
     * downwards. With three matches, for example, hm5, hm4 and hm3 appear and hm2 and hm1 stay
     * hidden.
     */
    private void displayDots(){
        Match cm=delegate.selectedCheckinMatch;
        int c, r;
        c=cm.homeTeam.last5.size();
        if(c>0){
            r=rCode(cm.homeTeam,cm.homeTeam.last5.get(0));
            drawDot(hm5,r);
            hm5.setVisibility(View.VISIBLE);
        }
        if(c>1){
            r=rCode(cm.homeTeam,cm.homeTeam.last5.get(1));
            drawDot(hm4,r);
            hm4.setVisibility(View.VISIBLE);
        }
        if(c>2){
            r=rCode(cm.homeTeam,cm.homeTeam.last5.get(2));
            drawDot(hm3,r);
            hm3.setVisibility(View.VISIBLE);
        }
        if(c>3){
            r=rCode(cm.homeTeam,cm.homeTeam.last5.get(3));
            drawDot(hm2,r);
            hm2.setVisibility(View.VISIBLE);
        }
        if(c>4){
            r=rCode(cm.homeTeam,cm.homeTeam.last5.get(4));
            drawDot(hm1,r);
            hm1.setVisibility(View.VISIBLE);
        }
        c=cm.awayTeam.last5.size();
        if(c>0){
            r=rCode(cm.awayTeam,cm.awayTeam.last5.get(0));
            drawDot(am5,r);
            am5.setVisibility(View.VISIBLE);
        }
        if(c>1){
            r=rCode(cm.awayTeam,cm.awayTeam.last5.get(1));
            drawDot(am4,r);
            am4.setVisibility(View.VISIBLE);
        }
        if(c>2){
            r=rCode(cm.awayTeam,cm.awayTeam.last5.get(2));
            drawDot(am3,r);
            am3.setVisibility(View.VISIBLE);
        }
        if(c>3){
            r=rCode(cm.awayTeam,cm.awayTeam.last5.get(3));
            drawDot(am2,r);
            am2.setVisibility(View.VISIBLE);
        }
        if(c>4){
            r=rCode(cm.awayTeam,cm.awayTeam.last5.get(4));
            drawDot(am1,r);
            am1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The national-team and women flags are taken from the home team only; women is "1" only when
     * the team is also a national team.
     */
    private void getTeamForm(){
        Match m=delegate.selectedCheckinMatch;
        String fxdbid=m.fixtureID;
        Club h=m.homeTeam;
        String nationalTeam=h.nationalTeam?"1":"0";
        String women=(h.nationalTeam&&h.women?"1":"0");

        new GetTeamFormTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID,fxdbid, nationalTeam, women});
    }

    /**
     * Each value in the JSON object is one match written as a bracketed, comma-separated list of
     * quoted fields. The outer brackets are cut off, the text is split on commas, and the quotes
     * are removed from each field, so no field may itself contain a comma. Fields: 0 date, 1 home
     * club id, 2 away club id, 3 home score, 4 away score, 5 competition, 6 ground id.
     */
    private void processTeamForm(String resp){
        if(isFinishing()||isDestroyed())return;
        // The checked flags are only set after this test, so a failed request is tried again on
        // the next resume.
        if(resp.contains("error"))return;

        delegate.selectedCheckinMatch.homeTeam.last5checked=true;
        delegate.selectedCheckinMatch.awayTeam.last5checked=true;

        try{
            JSONObject jArray=new JSONObject(resp);
            // An empty object leaves the flags set and draws no dots.
            if(jArray.length()==0)return;

            Iterator<String> it=jArray.keys();
            while(it.hasNext()){
                String mstring=jArray.getString(it.next());
                String[] dp_array=mstring.substring(1,mstring.length()-1).split(",");

                String mds=dp_array[0].substring(1,dp_array[0].length()-1);
                Date md=new Date(delegate.dbStringAsMS(mds));

                Match m = new Match(md);
                String tstring=dp_array[5].substring(1,dp_array[5].length()-1);
                int nationalteam=tstring.indexOf('|');
                Club club1=null;
                Club club2=null;
                String clubid1,clubid2;
                clubid1=dp_array[1].substring(1,dp_array[1].length()-1);
                clubid2=dp_array[2].substring(1,dp_array[2].length()-1);
                // A "|" in the competition field marks national teams. The part before it, joined
                // with each club id, is the key into delegate.nationalTeams, and the part after it
                // is the competition name. Club teams are created in the cache if they are not
                // there yet.
                if(nationalteam>-1){
                    m.competition=tstring.substring(nationalteam+1);
                    String[] parts=tstring.split("\\|");
                    String key=parts[0]+clubid1;
                    club1=delegate.nationalTeams.get(key);
                    key=parts[0]+clubid2;
                    club2=delegate.nationalTeams.get(key);
                }else{
                    club1=delegate.addClubIfNotExists(clubid1);
                    club2=delegate.addClubIfNotExists(clubid2);
                    m.competition=tstring;
                }
                m.info=delegate.localizeComp(m.competition);
                m.competition=m.info;
                // Rows whose clubs cannot be resolved are skipped. Any exception while parsing
                // stops the loop and returns before sorting, so no dots are drawn.
                if(club1==null||club2==null)continue;
                m.homeTeam=club1;
                m.awayTeam=club2;
                String s=dp_array[3].substring(1,dp_array[3].length()-1);
                String t=dp_array[4].substring(1,dp_array[4].length()-1);
                int homeScore=Integer.parseInt(s);
                int awayScore=Integer.parseInt(t);
                m.homeScore=homeScore;
                m.awayScore=awayScore;

                s = dp_array[6].substring(1,dp_array[6].length()-1);
                int testIfAnewId=s.indexOf("|");
                Ground g=null;
                // A ground id containing "|" goes through addGroundIfNotExists, which can create
                // the ground; a plain id is only looked up, and rows with an unknown ground are
                // skipped.
                if(testIfAnewId>-1){
                    g=delegate.addGroundIfNotExists(s);
                }else{
                    g=delegate.grounds.get(s);
                }
                if(g==null)continue;
                m.ground=g;
                matches.add(m);
            }
        }catch(Exception e){
            return;
        }

        // Sorted newest first, then each match is added to the last5 list of whichever current
        // team played in it, compared by reference. A meeting of these two teams goes into both
        // lists.
        Collections.sort(matches,new compareMatchDatoer3());

        Match cm=delegate.selectedCheckinMatch;

        for(Match m:matches){
            if(m.homeTeam==cm.homeTeam||m.awayTeam==cm.homeTeam){
                cm.homeTeam.last5.add(m);
            }
            if(m.homeTeam==cm.awayTeam||m.awayTeam==cm.awayTeam){
                cm.awayTeam.last5.add(m);
            }
        }
        displayDots();
    }

    /**
     * h2hLoaded is set before the request goes out, so repeated taps and resumes do not send it
     * again; a failed request is therefore not retried automatically.
     */
    private void getH2H(){
        pb.setVisibility(View.VISIBLE);
        delegate.selectedCheckinMatch.h2hLoaded=true;
        Match m=delegate.selectedCheckinMatch;
        String fxdbid=m.fixtureID;
        Club h=m.homeTeam;
        String nationalTeam=h.nationalTeam?"1":"0";
        String women=(h.nationalTeam&&h.women?"1":"0");

        new GetH2HTask().execute(new String[] {delegate.gUserDBID, delegate.gUserSID,fxdbid, nationalTeam,women});
    }

    /**
     * Same row format as processTeamForm, but club teams are only looked up in delegate.clubs and
     * never created. The tallies are reset before counting and are counted from the current home
     * team's side.
     */
    private void processH2H(String resp){
        if(isFinishing()||isDestroyed())return;
        pb.setVisibility(View.INVISIBLE);
        if(resp.contains("error"))return;

        delegate.selectedCheckinMatch.h2hLoaded=true;
        Match cm=delegate.selectedCheckinMatch;
        cm.h2hH=0;
        cm.h2hU=0;
        cm.h2hB=0;

        try{
            JSONObject jArray=new JSONObject(resp);
            // With no earlier meetings the record is shown as the "none" text, and the empty stats
            // are still stored.
            if(jArray.length()==0){
                String res=(String)getResources().getText(R.string.none);
                tvH2H.setText(res);
                delegate.storeMatchStatsToken(cm);
                return;
            }

            Iterator<String> it=jArray.keys();
            while(it.hasNext()){
                String mstring=jArray.getString(it.next());
                String[] dp_array=mstring.substring(1,mstring.length()-1).split(",");

                String mds=dp_array[0].substring(1,dp_array[0].length()-1);
                Date md=new Date(delegate.dbStringAsMS(mds));

                Match m = new Match(md);
                String tstring=dp_array[5].substring(1,dp_array[5].length()-1);
                int nationalteam=tstring.indexOf('|');
                Club club1=null;
                Club club2=null;
                String clubid1,clubid2;
                clubid1=dp_array[1].substring(1,dp_array[1].length()-1);
                clubid2=dp_array[2].substring(1,dp_array[2].length()-1);
                if(nationalteam>-1){
                    m.competition=tstring.substring(nationalteam+1);
                    String[] parts=tstring.split("\\|");
                    String key=parts[0]+clubid1;
                    club1=delegate.nationalTeams.get(key);
                    key=parts[0]+clubid2;
                    club2=delegate.nationalTeams.get(key);
                }else{
                    club1=delegate.clubs.get(clubid1);
                    club2=delegate.clubs.get(clubid2);
                    m.competition=tstring;
                }
                m.info=delegate.localizeComp(m.competition);
                m.competition=m.info;
                if(club1==null||club2==null)continue;
                m.homeTeam=club1;
                m.awayTeam=club2;
                String s=dp_array[3].substring(1,dp_array[3].length()-1);
                String t=dp_array[4].substring(1,dp_array[4].length()-1);
                int homeScore=Integer.parseInt(s);
                int awayScore=Integer.parseInt(t);
                m.homeScore=homeScore;
                m.awayScore=awayScore;

                s = dp_array[6].substring(1,dp_array[6].length()-1);
                int testIfAnewId=s.indexOf("|");
                Ground g=null;
                if(testIfAnewId>-1){
                    g=delegate.addGroundIfNotExists(s);
                }else{
                    g=delegate.grounds.get(s);
                }
                if(g==null)continue;
                m.ground=g;
                delegate.selectedCheckinMatch.headToHead.add(m);
                // A row where the current away team played at home and won, for example 2-0, has a
                // homeTeam different from cm.homeTeam and a higher home score, so it counts as a
                // win for the away side (h2hB).
                if(m.homeScore>m.awayScore){
                    if(m.homeTeam==cm.homeTeam){
                        cm.h2hH++;
                    }else{
                        cm.h2hB++;
                    }
                }else if(m.homeScore<m.awayScore){
                    if(m.homeTeam==cm.homeTeam){
                        cm.h2hB++;
                    }else{
                        cm.h2hH++;
                    }
                }else{
                    cm.h2hU++;
                }
            }
        }catch(Exception e){
            return;
        }

        // Stored newest first, the order in which the MatchSearchActivity h2h list receives them.
        Collections.sort(delegate.selectedCheckinMatch.headToHead,new compareMatchDatoer3());

        String res=""+cm.h2hH+" - "+cm.h2hU+" - "+cm.h2hB;
        tvH2H.setText(res);
        delegate.storeMatchStatsToken(cm);
    }

    /**
     * Sorts by date, newest first, by reversing the natural Date order; for example a match from a
     * later season comes before an earlier one.
     */
    protected class compareMatchDatoer3 implements Comparator<Match>{
        public int compare(Match match0,Match match1){
            return (match0.date.compareTo(match1.date)*-1);
        }
    }

    /**
     * Sends only the match-visit id; the reply lists the user's own earlier visits to this
     * pairing.
     */
    private void getMvHist(){
        pb.setVisibility(View.VISIBLE);
        String mvid=delegate.selectedCheckinMatch.matchVisitDBID;
        new GetMvHistTask().execute(mvid);
    }

    private void processMvHist(String resp){
        if(isFinishing()||isDestroyed())return;
        pb.setVisibility(View.INVISIBLE);
        delegate.out2("Server says: "+resp);
        // gotMvHist is set even when the request failed, so the history is not asked for again for
        // this match.
        delegate.selectedCheckinMatch.gotMvHist=true;
        if(resp.contains("error")){
            return;
        }
        Match cm=delegate.selectedCheckinMatch;
        try{
            JSONObject jArray=new JSONObject(resp);
            Iterator<String> it=jArray.keys();
            cm.myh2hH=0;
            cm.myh2hU=0;
            cm.myh2hB=0;
            while(it.hasNext()){
                // Each value is a nested JSON object that delegate.parseMatchDBRecordExt turns
                // into a Match; entries it cannot parse come back null and are skipped.
                JSONObject mo=jArray.getJSONObject(it.next());
                Match m=delegate.parseMatchDBRecordExt(mo.toString(),false);
                if(m!=null){
                    delegate.selectedCheckinMatch.myH2H.add(m);
                    if(m.homeScore>m.awayScore){
                        if(m.homeTeam==cm.homeTeam){
                            cm.myh2hH++;
                        }else{
                            cm.myh2hB++;
                        }
                    }else if(m.homeScore<m.awayScore){
                        if(m.homeTeam==cm.homeTeam){
                            cm.myh2hB++;
                        }else{
                            cm.myh2hH++;
                        }
                    }else{
                        cm.myh2hU++;
                    }
                }
            }
        }catch(Exception e){
            return;
        }
        // The tallies are stored even when nothing was found. With an empty list the method
        // returns before the stat text and logos are touched.
        delegate.storeMatchStatsToken(cm);
        if(delegate.selectedCheckinMatch.myH2H.size()==0)return;

        Collections.sort(delegate.selectedCheckinMatch.myH2H,new compareMatchDatoer3());

        String res=""+cm.myh2hH+" - "+cm.myh2hU+" - "+cm.myh2hB;
        myH2HStat.setText(res);

        // Draws the two logos of the personal record again, by the same national-team drawable or
        // crest lookup that updateContent uses.
        Club h=cm.homeTeam;
        if(h.nationalTeam){
            String resname="c"+(delegate.getNKCountry(h.nk).dbID);
            int resid=-1;
            Field field;
            try {
                field=R.drawable.class.getField(resname);
                resid=field.getInt(null);
            }
            catch (Exception e) {}
            if(resid>-1){
                myH2HHomeLogo.setImageResource(resid);
            }
        }else{
            String clubLogoURL="https://crests.example/"+h.dbID+".png";
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myH2HHomeLogo);
        }
        Club a=cm.awayTeam;
        if(a.nationalTeam){
            String resname="c"+(delegate.getNKCountry(a.nk).dbID);
            int resid=-1;
            Field field;
            try {
                field=R.drawable.class.getField(resname);
                resid=field.getInt(null);
            }
            catch (Exception e) {}
            if(resid>-1){
                myH2HAwayLogo.setImageResource(resid);
            }
        }else{
            String clubLogoURL="https://crests.example/"+a.dbID+".png";
            Glide.with(getApplicationContext())
                    .load(clubLogoURL).placeholder(R.drawable.defaultclublogo)
                    .into(myH2HAwayLogo);
        }
    }

    /**
     * List adapter with a single fixed row labelled with the photo-library text.
     */
    private class PicAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public PicAdapter(){
            mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount(){
            return 1;
        }

        @Override
        public String getItem(int position){
            return "";
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(final int position,View convertView,ViewGroup parent){
            View listView=mInflater.inflate(R.layout.pickercell,parent,false);
            TextView tv=(TextView)listView.findViewById(R.id.textlabel);
            if(position==0){
                String s=(String)getResources().getText(R.string.photolibrarymv);
                tv.setText(s);
            }
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(18);
            tv.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            // Rows alternate backgrounds: even positions are white and odd ones light grey.
            if(position%2!=0){
                listView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }else{
                listView.setBackgroundColor(Color.WHITE);
            }
            return listView;
        }
    }

    /**
     * Rows are read straight from names, so callers must fill names before showing the list;
     * getItem returns an empty string and is not used for the labels.
     */
    private class MatchActionsAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public MatchActionsAdapter(){
            mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount(){
            return names.size();
        }

        @Override
        public String getItem(int position){
            return "";
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(final int position,View convertView,ViewGroup parent){
            View listView=mInflater.inflate(R.layout.pickercell,parent,false);
            TextView tv=(TextView)listView.findViewById(R.id.textlabel);
            tv.setText(names.get(position));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(18);
            tv.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            if(position%2!=0){
                listView.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }else{
                listView.setBackgroundColor(Color.WHITE);
            }
            return listView;
        }
    }

    public Bitmap screenShot(View view) { // takes a screenshot of the whole view
        // The view must already be laid out: a width or height of 0 makes createBitmap throw. The
        // bitmap is ARGB_8888 at full view size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to fit the turned image, so 90
     * degrees swaps the dimensions: 800x600 becomes 600x800. Filtering is turned on for smoother
     * edges.
     */
    private class RotateOrientation {
        Bitmap RotateOrientationCall(Bitmap bitmap, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    /**
     * Streams a PNG as the raw POST body, with the match-visit id sent in the "mvid" header. The
     * first line of the reply must be exactly "ok"; anything else throws, and the result becomes
     * an empty string, which processUploadResponse treats as a failure.
     */
    private class UploadPictureTask extends AsyncTask<String, Void, String>{
        protected Scanner inStream=null;
        @Override
        protected String doInBackground(String...params){
            String URL_STRING="https://service.example/uploadmpandroid";
            int uwhat=Integer.parseInt(params[1]);
            if(uwhat==2){
                URL_STRING="https://media.example/uploadthumbnail";
            }
            String hs="";
            try{
                URL url=new URL(URL_STRING);
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // The PNG size is not known in advance, so the body is sent chunked; 0 selects the
                // default chunk length.
                conn.setChunkedStreamingMode(0);
                conn.setRequestProperty("mvid",params[0]);
            // Enable POST method
                conn.setRequestMethod("POST");
                conn.connect();
                OutputStream os=conn.getOutputStream();
                if(uwhat==2){
                    // PNG is lossless, so the quality argument 0 does not reduce the image.
                    thumbNail.compress(Bitmap.CompressFormat.PNG,0,os);
                }else{
                    newGroundPicture.compress(Bitmap.CompressFormat.PNG,0,os);
                }
                inStream = new Scanner(conn.getInputStream());
                hs=inStream.nextLine();
                if(!hs.equals("ok")){
                    delegate.out2("Code: "+inStream.toString());
                    throw new RuntimeException("server couldn't handle request");
                }else{
                    delegate.out2("SUCCESS!");
                }
            }catch(Exception e){
                hs="";
                delegate.out2(e.toString());
            }finally{
                // When the connection failed before a reply was read, inStream is still null; the
                // resulting exception is caught and logged here.
                try{
                    inStream.close();
                }catch(Exception e){
                    delegate.out2(e.toString());
                }
            }
            return hs;
        }

        @Override
        protected void onPostExecute(String result){
            processUploadResponse(result);
        }
    }


    /**
     * Form-encoded POST that asks whether the visit has its own photo. The whole reply is read as
     * text, and any exception returns "error", which processMVPic handles.
     */
    private class CheckForGroundPicTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
            try{
                URL url=new URL("https://service.example/checkmvpic");
                Map<String,Object> m=new LinkedHashMap<>();
                m.put("gUserDBID",params[0]);
                m.put("gSID",params[1]);
                m.put("mvid",params[2]);
                StringBuilder sb=new StringBuilder();
                // LinkedHashMap keeps insertion order, so the fields go out as gUserDBID, gSID,
                // mvid, each URL-encoded as UTF-8 and joined by "&", like key=value&key=value.
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // Content-Length is the byte count of the UTF-8 body, which can be larger than the
                // character count.
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                // Only the connect timeout is set, to 60 seconds; the read below waits for the
                // server to close the stream.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                // Reads one character at a time until the end of the stream, so a reply spread
                // over several lines is kept whole.
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processMVPic(result);
        }
    }

    private class CheckAttendanceTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
        	// params[3] equal to "1" selects the fixture endpoint, which gets only the fixture id.
        	// Otherwise the visit endpoint gets the credentials, the match-visit id and gf=json.
        	Boolean useFixtureID=params[3].equalsIgnoreCase("1");
            try{
                String URL_STRING="https://service.example/othermvpk";
                if(useFixtureID)URL_STRING="https://service.example/othermvpkfxid";
                URL url=new URL(URL_STRING);
                Map<String,Object> m=new LinkedHashMap<>();
                if(useFixtureID){
                    m.put("fxid",params[2]);
                }else{
                    m.put("gUserDBID",params[0]);
                    m.put("gSID",params[1]);
                    m.put("mvDBID",params[2]);
                    m.put("gf","json");
                }
                StringBuilder sb=new StringBuilder();
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processAttendance(result);
        }
    }


    /**
     * Posts the credentials, fixture id and the national-team and women flags to the
     * recent-matches endpoint; processTeamForm parses the reply and treats "error" as a failure.
     */
    private class GetTeamFormTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
            try{
                URL url=new URL("https://service.example/last5clubmatchesext");
                Map<String,Object> m=new LinkedHashMap<>();
                m.put("gUserDBID",params[0]);
                m.put("gSID",params[1]);
                m.put("fixtureDBID",params[2]);
                m.put("nationalteam",params[3]);
                m.put("women",params[4]);
                m.put("gf","1");
                StringBuilder sb=new StringBuilder();
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processTeamForm(result);
        }
    }

    /**
     * Same request shape as GetTeamFormTask, sent to the earlier-meetings endpoint; processH2H
     * parses the reply.
     */
    private class GetH2HTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
            try{
                URL url=new URL("https://service.example/getpreviousencounters");
                Map<String,Object> m=new LinkedHashMap<>();
                m.put("gUserDBID",params[0]);
                m.put("gSID",params[1]);
                m.put("fixtureDBID",params[2]);
                m.put("nationalteam",params[3]);
                m.put("women",params[4]);
                m.put("gf","1");
                StringBuilder sb=new StringBuilder();
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processH2H(result);
        }
    }

    /**
     * Sends only the match-visit id and gf=json, with no credentials; processMvHist parses the
     * reply.
     */
    private class GetMvHistTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
            try{
                URL url=new URL("https://service.example/mvhist");
                Map<String,Object> m=new LinkedHashMap<>();
                m.put("mvid",params[0]);
                m.put("gf","json");
                StringBuilder sb=new StringBuilder();
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                delegate.out2(e.toString());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processMvHist(result);
        }
    }

    /**
     * Posts the credentials and match-visit id to the delete endpoint. Unlike the other tasks it
     * does not log exceptions, and it simply returns "error", which processDeleteMatchResponse
     * treats as a failure.
     */
    private class DeleteMatchTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String...params){
            try{
                URL url=new URL("https://service.example/deletematchvisit2");
                Map<String,Object> m=new LinkedHashMap<>();
                m.put("gUserDBID",params[0]);
                m.put("gSID",params[1]);
                m.put("matchVisitID",params[2]);
                StringBuilder sb=new StringBuilder();
                for(Map.Entry<String,Object> me:m.entrySet()){
                    if(sb.length()!=0)sb.append('&');
                    sb.append(URLEncoder.encode(me.getKey(),"UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()),"UTF-8"));
                }
                byte[] postData=sb.toString().getBytes("UTF-8");
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os=conn.getOutputStream();
                os.write(postData);
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                sb=new StringBuilder();
                int cp;
                while((cp=reader.read())>=0){
                    sb.append((char)cp);
                }
                return sb.toString();
            }catch(Exception e){
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result){
            processDeleteMatchResponse(result);
        }
    }
}
