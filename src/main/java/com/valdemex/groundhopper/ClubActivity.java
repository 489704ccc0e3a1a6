/*
 * Shows one club or national team taken from the application object's selectedClub, and fills the
 * screen in stages from cached Club fields and from form-encoded POST requests. onResume resets
 * the views and draws what the Club already holds. It then starts background tasks for whatever is
 * not yet loaded: details, the gh1 user, the self rank and the recent form. Each task's
 * onPostExecute hands the raw response to a process method on the UI thread, which parses it,
 * writes the result back into the shared Club so later resumes skip the request, and updates the
 * views. Taps store the chosen club, ground, match or user on the application object, which the
 * started activity then reads, and favourite choices are mirrored in myClubs, sRankClub and sRank.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps nothing in its own saved state, because onSaveInstanceState and onRestoreInstanceState
 * store and restore nothing. The whole screen is rebuilt in onResume from the application object
 * and the Club instance it points to.
 */
public class ClubActivity extends AppCompatActivity {

	private static final int MENU_NEXTFIX = 0;
	private static final int MENU_HOMEGROUND = 1;
	private static final int MENU_FIXTURES = 2;
	private static final int MENU_RESULTS = 3;
	private static final int MENU_MYSTATS = 4;
	private static final int MENU_TABLE = 5;
	private static final int MENU_TWITTER = 6;

	/**
	 * Height in dp of one row of the icon panel. collapseIcons sets the panel to this height and
	 * expandIcons to twice it, and diptopix converts both to pixels.
	 */
	private static final int hIcons = 75;
	private String previousClubID = "";

	private GroundhopperApplication delegate;

	private ImageView headerLogo;
	private RelativeLayout gh1Container;

	private LinearLayout groundContainer;
	private LinearLayout twitterContainer;
	private LinearLayout mystatsContainer;
	private LinearLayout wikipediaContainer;

	private LinearLayout fanclubsContainer;

	private LinearLayout favContainer;
	private LinearLayout dotsContainer;
	private LinearLayout firstRow;
	private RelativeLayout secondRow;

	private LinearLayout iconsView;

	private LinearLayout llGlobalRank;

	private LinearLayout llNationalRank;

	private ImageView heartIcon;
	private ProgressBar pb;

	private ImageView clubLogo;
	private TextView clubName;
	private TextView countryName;
	private ImageView flag;

	private ImageView groundIcon;
	private TextView groundName;

	private ImageView fcButton;
	private TextView fcLabel;

	private ImageView favButton;

	private Button fixButton;
	private Button resButton;

	private RelativeLayout matchInfo;
	private ImageView htLogo;
	private ImageView atLogo;
	private TextView htName;
	private TextView atName;
	private TextView tvComp;
	private TextView tvDate;
	private TextView tvGround;
	private TextView bindestrek;

	private LinearLayout llTable;
	private ImageView leagueLogo;
	private TextView tvTable;

	private LinearLayout llTickets;

	private ImageView fxBackgroundImage;

	private LinearLayout htDots;

	private ImageView hm1;
	private ImageView hm2;
	private ImageView hm3;
	private ImageView hm4;
	private ImageView hm5;

	private ArrayList<Match> matches;
	/**
	 * Drawable names that drawDot indexes with rCode's result, so their positions must stay 0 for
	 * a win, 1 for a draw and 2 for a loss of the shown club.
	 */
	private ArrayList<String> dots;

	/**
	 * Date keys for today and tomorrow in the application's DB string format. onCreate fixes them
	 * once, and displayMatchInfo compares the next fixture's key against them to choose its label.
	 */
	private String sToday;
	private String sTomorrow;
	private Date today;
	private Date tomorrow;

	private LinearLayout fanstatsContainer;

	private ImageView rankCountryFlag;
	private TextView tvFanCount;
	private TextView tvGlobalRank;
	private TextView tvNationalRank;

	private Boolean noMatches = false;

	private ImageView myStatsIcon;

	private TextView nextMatchLabel;

	private TextView dotsLabel;
	private TextView favLabel;
	private TextView mystatsLabel;
	private TextView twitterLabel;

	/**
	 * onResume resets this to true and then lets the intent extra "followmatchlink" override it.
	 * When false, tapping the next-match box does nothing.
	 */
	private Boolean followMatchLink = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.club4);

		delegate = (GroundhopperApplication) getApplicationContext();
		// Every handler below reads shared state from the application object. If that object is
		// missing or not initiated, the app is relaunched from its launch intent with CLEAR_TOP,
		// and this screen finishes before any view is looked up.
		if (delegate == null || !delegate.initiated) {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}

		gh1Container = (RelativeLayout) findViewById(R.id.gh1container);
		groundContainer = (LinearLayout) findViewById(R.id.llground);
		twitterContainer = (LinearLayout) findViewById(R.id.lltwitter);
		mystatsContainer = (LinearLayout) findViewById(R.id.llmystats);
		wikipediaContainer = (LinearLayout) findViewById(R.id.llwikipedia);
		fanclubsContainer = (LinearLayout) findViewById(R.id.llFanclubs);

		favContainer = (LinearLayout) findViewById(R.id.favContainer);

		firstRow = (LinearLayout) findViewById(R.id.firstIconsRow);
		secondRow = (RelativeLayout) findViewById(R.id.secondIconsRow);

		dotsContainer = (LinearLayout) findViewById(R.id.dotsContainer);

		iconsView = (LinearLayout) findViewById(R.id.lldotsfav);

		llGlobalRank = (LinearLayout) findViewById(R.id.llglobalrank);

		llNationalRank = (LinearLayout) findViewById(R.id.llnationalrank);

		heartIcon = (ImageView) findViewById(R.id.heartIcon);

		pb = (ProgressBar) findViewById(R.id.pbar);

		clubLogo = (ImageView) findViewById(R.id.clubLogo);
		clubName = (TextView) findViewById(R.id.clubName);
		countryName = (TextView) findViewById(R.id.countryName);

		flag = (ImageView) findViewById(R.id.flag);

		groundIcon = (ImageView) findViewById(R.id.groundIcon);

		groundName = (TextView) findViewById(R.id.groundName);

		fcButton = (ImageView) findViewById(R.id.fcbutton);
		fcLabel = (TextView) findViewById(R.id.fcLabel);

		favButton = (ImageView) findViewById(R.id.favbutton);

		matchInfo = (RelativeLayout) findViewById(R.id.matchinfo);
		htLogo = (ImageView) findViewById(R.id.clublogoht);
		atLogo = (ImageView) findViewById(R.id.clublogoat);

		htName = (TextView) findViewById(R.id.tvHometeam);
		atName = (TextView) findViewById(R.id.tvAwayteam);
		tvComp = (TextView) findViewById(R.id.tvComp);
		tvDate = (TextView) findViewById(R.id.tvDate);

		tvGround = (TextView) findViewById(R.id.tvGround);

		bindestrek = (TextView) findViewById(R.id.ClubBindestrek);

		llTable = (LinearLayout) findViewById(R.id.llTable);
		leagueLogo = (ImageView) findViewById(R.id.leagueLogo);
		tvTable = (TextView) findViewById(R.id.tvTable);

		llTickets = (LinearLayout) findViewById(R.id.llTickets);

		fxBackgroundImage = (ImageView) findViewById(R.id.fixbgimg);

		nextMatchLabel = (TextView) findViewById(R.id.tvnextmatch);

		hm1 = (ImageView) findViewById(R.id.hm1);
		hm2 = (ImageView) findViewById(R.id.hm2);
		hm3 = (ImageView) findViewById(R.id.hm3);
		hm4 = (ImageView) findViewById(R.id.hm4);
		hm5 = (ImageView) findViewById(R.id.hm5);

		htDots = (LinearLayout) findViewById(R.id.htdots);

		dotsLabel = (TextView) findViewById(R.id.dotsLabel);
		dotsLabel.setText((String) getResources().getText(R.string.teamform));

		favLabel = (TextView) findViewById(R.id.favLabel);
		favLabel.setText((String) getResources().getText(R.string.myclubs));

		twitterLabel = (TextView) findViewById(R.id.twitterLabel);
		// These two labels start empty and are filled only once details or a self rank arrive.
		twitterLabel.setText("");
		mystatsLabel = (TextView) findViewById(R.id.mystatsLabel);
		mystatsLabel.setText("");

		matches = new ArrayList<Match>();
		dots = new ArrayList<String>();

		// Keeps the progress bar drawn above its sibling views while any request is running.
		pb.bringToFront();

		// The order of these three adds fixes the index meaning described on the dots field.
		dots.add("dotgreen");
		dots.add("dotgrey");
		dots.add("dotred");

		fixButton = (Button) findViewById(R.id.fixturesbutton);
		resButton = (Button) findViewById(R.id.resultsbutton);

		fanstatsContainer = (LinearLayout) findViewById(R.id.fanstatscontainer);

		rankCountryFlag = (ImageView) findViewById(R.id.fancountryflag);

		tvFanCount = (TextView) findViewById(R.id.fancount);
		tvGlobalRank = (TextView) findViewById(R.id.globalrank);
		tvNationalRank = (TextView) findViewById(R.id.nationalrank);

		myStatsIcon = (ImageView) findViewById(R.id.mystatsIcon);

		headerLogo = (ImageView) findViewById(R.id.ghlogo);
		// Returns to UserDrawerActivity. CLEAR_TOP with SINGLE_TOP reuses an instance already on
		// the back stack and removes the activities above it, and finish drops this screen as
		// well.
		headerLogo.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent nextScreen = new Intent(ClubActivity.this, UserDrawerActivity.class);
				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(nextScreen);
				finish();
			}
		});

		// Toggles the two-row icon panel, and menuIsOpen records which state it is in.
		dotsContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (menuIsOpen) {
					collapseIcons();
				} else {
					expandIcons();
				}
			}
		});

		favContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				favClub();
			}
		});

		fanclubsContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent nextScreen;
				// nfanclubs is filled from the "fclubs" field of the club details, so before the
				// details load, or with zero fan clubs, the tap does nothing.
				if (delegate.selectedClub.nfanclubs > 0) {
					nextScreen = new Intent(ClubActivity.this, FanclubListActivity.class);
					startActivity(nextScreen);
				}
			}
		});

		// When the shown club is already the ranked favourite (same dbID, ignoring case), the tap
		// is ignored. Otherwise the user confirms, and setFavClub sends the choice to the server.
		heartIcon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (delegate.sRankClub != null) {
					if (delegate.selectedClub.dbID.equalsIgnoreCase(delegate.sRankClub.dbID)) {
						return;
					}
				}
				confirmFavClub();
			}
		});

		fixButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchList is cleared before the subscription check, so it is reset even when
				// the premium dialog stops the search.
				delegate.searchList = "";

				String ss = delegate.subscriptionStatus;
				// Only the subscription statuses "subscribed" and "grace" may open fixtures. Any
				// other value shows the premium dialog instead.
				if (!ss.equalsIgnoreCase("subscribed") && !ss.equalsIgnoreCase("grace")) {
					showPremiumDialog();
					return;
				}
				// With censorCountry set, a club (not a national team) whose country has this one
				// ID opens a fixed page in WikipediaActivity and never reaches the fixtures
				// search.
				if (delegate.censorCountry && delegate.selectedClub.nationalTeam == false) {
					if (delegate.selectedClub.pCountry.dbID.equalsIgnoreCase("880025")) {
						Intent nextScreen = new Intent(ClubActivity.this, WikipediaActivity.class);
						nextScreen.putExtra("CR", "https://api.clubapp.example/crussia");
						startActivity(nextScreen);
						return;
					}
				}

				// The search window runs from now to 180 days ahead, and FixturesActivity reads it
				// from fromFixDate and toFixDate on the application object.
				Calendar calendar = Calendar.getInstance();
				Date now = new Date();
				calendar.setTime(now);
				delegate.fromFixDate = calendar.getTime();
				calendar.add(Calendar.DAY_OF_YEAR, 180);
				delegate.toFixDate = calendar.getTime();
				Intent nextScreen = new Intent(ClubActivity.this, FixturesActivity.class);
				nextScreen.putExtra("clubsearch", 1);
				startActivity(nextScreen);
			}
		});

		resButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {

				// The results button has three cases: known matches open the year picker, a
				// finished check that found none shows a short message, and a check that has not
				// run or has failed asks the server first. checkForMatchData then opens the picker
				// itself if years come back.
				Club c = delegate.selectedClub;

				if (c.hasMatches) {
					searchMatches();
				} else if (c.matchCheckDone && !c.hasMatches) {
					showMsg((String) getResources().getText(R.string.nomatches));
				} else if (!c.matchCheckDone || c.matchCheckFailed) {
					checkForMatchData();
				}
			}
		});

		// Tomorrow is today's moment plus one calendar day, so both keys come from the same clock
		// reading.
		today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.add(Calendar.DAY_OF_YEAR, 1);
		tomorrow = c.getTime();

		sToday = delegate.dateAsDBString(today);
		sTomorrow = delegate.dateAsDBString(tomorrow);

		// Opens the match search with the "last5" extra set to 1.
		htDots.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent ms = new Intent(ClubActivity.this, MatchSearchActivity.class);
				ms.putExtra("last5", 1);
				startActivity(ms);
			}
		});

		groundContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The club has no pGround until its details supply a "ginfo" ground, so the tap is
				// ignored before that.
				if (delegate.selectedClub.pGround == null) { return; }

				delegate.selectedGround = delegate.selectedClub.pGround;
				Intent nextScreen = new Intent(ClubActivity.this, GroundLogoActivity.class);
				nextScreen.putExtra("OG", 1);
				startActivity(nextScreen);

			}
		});

		twitterContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent nextScreen = new Intent(ClubActivity.this, WikipediaActivity.class);
				// twitterAccount holds the "tw" value from the club details, and this container is
				// visible only once that value is set.
				nextScreen.putExtra("CR", "https://mobile.twitter.com/" + delegate.selectedClub.twitterAccount);
				startActivity(nextScreen);
			}
		});

		wikipediaContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent nextScreen = new Intent(ClubActivity.this, WikipediaActivity.class);
				nextScreen.putExtra("CR", delegate.selectedClub.wikipediaURL);
				startActivity(nextScreen);
			}
		});

		mystatsContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// ClubStatsActivity reads the club from statSelectedClub, so it is copied there
				// before the activity starts.
				delegate.statSelectedClub = delegate.selectedClub;
				Intent nextScreen = new Intent(ClubActivity.this, ClubStatsActivity.class);
				nextScreen.putExtra("CA", 0);
				startActivity(nextScreen);
			}
		});

		matchInfo.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				delegate.out2("matchInfo CLICK");
				// When the link is disabled, the tap is ignored. Otherwise nextFixture is non-null
				// here in practice, because matchInfo is made visible only after a fixture is
				// stored.
				if (!followMatchLink) { return; }
				Match m = delegate.selectedClub.nextFixture;
				delegate.selectedGround = m.ground;
				delegate.selectedMatch = m;
				Intent fm = new Intent(ClubActivity.this, FutureMatchActivity.class);
				// The extra "followclublink" is false on the match screen, so it does not link
				// back to a club screen.
				fm.putExtra("shownearby", true);
				fm.putExtra("followclublink", false);
				startActivity(fm);
			}
		});

		llTable.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				displayLeagueTable();
			}
		});

		llTickets.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent nextScreen = new Intent(ClubActivity.this, WikipediaActivity.class);
				nextScreen.putExtra("CR", delegate.selectedClub.ticketURL);
				startActivity(nextScreen);
			}
		});

		llGlobalRank.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// loadCountryRank must be set before the request starts, because processStats
				// reads it later to decide whether to pass the country ID on.
				loadCountryRank = false;
				showRanking(0);
			}
		});

		llNationalRank.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The national ranking opens only for countries the application reports through
				// countryIsInCrank. Taps for other countries do nothing.
				if (!delegate.countryIsInCrank(delegate.selectedClub.pCountry.dbID)) { return; }
				loadCountryRank = true;
				showRanking(1);
			}
		});

	} // END OF onCreate

	private Boolean menuIsOpen = false;
	/**
	 * Converts density-independent pixels to whole pixels for the current display, truncating the
	 * fraction. For example, 75 dp at density 2.0 gives 150 px, and the expanded 150 dp gives 300
	 * px.
	 */
	private int diptopix(float dp) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				r.getDisplayMetrics()
		);
		return px;
	}

	private void collapseIcons() {
		// The second row is hidden before the panel shrinks, so it never overflows the one-row
		// height.
		secondRow.setVisibility(View.GONE);
		ViewGroup.LayoutParams lp = iconsView.getLayoutParams();
		lp.height = diptopix(hIcons);
		iconsView.setLayoutParams(lp);
		menuIsOpen = false;
	}

	private void expandIcons() {
		ViewGroup.LayoutParams lp = iconsView.getLayoutParams();
		int oldH = lp.height;
		// The panel grows to two rows before the second row becomes visible, so that row has room
		// when it appears.
		lp.height = diptopix(hIcons * 2);
		iconsView.setLayoutParams(lp);
		secondRow.setVisibility(View.VISIBLE);
		menuIsOpen = true;
	}

	private void favClub() {
		Club c = delegate.selectedClub;
		// isFav is read before the toggle below, so the tint shows the new state. A club that was
		// not a favourite turns blue, and one that was goes back to the on-surface colour.
		Boolean isFav = delegate.myClubs.contains(c);
		Drawable drawable = getResources().getDrawable(R.drawable.star_24px);

		if (drawable != null) {
			int cl = ContextCompat.getColor(ClubActivity.this, R.color.colorOnSurface);
			drawable.setTint(cl);
			if (!isFav) {
				cl = ContextCompat.getColor(ClubActivity.this, R.color.bluecolor);
				drawable.setTint(cl);
			}
			favButton.setImageDrawable(drawable);
		}

		// Toggles membership in myClubs, and uploadFavClubs then sends the whole list as formatted
		// by formatFavClubs, not just this change.
		if (isFav) {
			delegate.myClubs.remove(c);
		} else {
			delegate.myClubs.add(c);
		}

		uploadFavClubs();
	}

	private void showPremiumDialog() {
		String msg = "";
		msg += "\n" + getResources().getText(R.string.promsg1);
		msg += "\n\n" + getResources().getText(R.string.promsg3);
		msg += "\n\n";

		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(msg)
			.setTitle("Clubapp Premium")
			.setIcon(R.drawable.icon_premium_64)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Choosing OK opens the subscription screen, while cancel only closes the
					// dialog.
					gotoPremium();
				}
			})
			.setNegativeButton((String) getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
		// The message view is looked up after show(), once the dialog's layout exists, and is then
		// centred and given a smaller text size.
		TextView v = (TextView) alert.findViewById(android.R.id.message);

		v.setGravity(Gravity.CENTER);
		v.setPadding(1,1,1,1);
		v.setTextSize(16);
	}

	private void gotoPremium() {
		Intent nextScreen = new Intent(ClubActivity.this, SubscriptionActivity.class);
		startActivity(nextScreen);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, the status and navigation bars are made transparent
		// again. On API 29 and later the system's contrast scrim is also turned off so the bars
		// stay clear.
		if (hasFocus) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= 29) {
				getWindow().setStatusBarContrastEnforced(false);
				getWindow().setNavigationBarContrastEnforced(false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Whatever the new configuration, the activity asks for portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onResume() {
		if (delegate != null) {
			// A language picked in the app overrides the device locale. When the current resource
			// locale differs from it, the resources are updated before super.onResume, so the
			// strings read below come from the picked language.
			String la = this.getResources().getConfiguration().locale.toString();
			if (delegate.languageSelected && !delegate.language.equalsIgnoreCase(la)) {
				delegate.updateResources(delegate.language);
				Resources resources = getResources();
				Configuration configuration = resources.getConfiguration();
				configuration.locale = new Locale(delegate.language);
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			}
		}
		super.onResume();
		pb.setVisibility(View.INVISIBLE);

		Configuration configuration = getResources().getConfiguration();
		// Only night mode "yes" counts as dark. GroundhopperApplication.updateSystemBarIcons
		// receives true when the screen is not dark.
		int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		Boolean isDark = false;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_YES:
				isDark = true;
				break;
		}
		GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !isDark, this);

		// This repeats the onCreate check, so a resume after the application state was lost also
		// goes back to the drawer instead of reading null fields.
		if (delegate == null || !delegate.initiated) {
			Intent nextScreen = new Intent(ClubActivity.this, UserDrawerActivity.class);
			startActivity(nextScreen);
			finish();
			return;
		}

		followMatchLink = true;

		// Every resume starts with the icon panel collapsed and its toggle hidden. The toggle
		// reappears only when a Twitter account or a wiki URL is known.
		collapseIcons();
		dotsContainer.setVisibility(View.GONE);

		Bundle b = this.getIntent().getExtras();
		if (b != null && b.get("followmatchlink") != null) {
			followMatchLink = b.getBoolean("followmatchlink");
		}

		Club c = delegate.selectedClub;

		// Without a selected club there is nothing to show, so the screen hands back to the
		// drawer.
		if (c == null) {
			Intent nextScreen = new Intent(ClubActivity.this, UserDrawerActivity.class);
			startActivity(nextScreen);
			finish();
			return;
		}

		String clubDBID = "";
		int resID;
		Boolean isNT = false;
		// Any exception while reading nationalTeam is treated like a missing club and sends the
		// user back to the drawer.
		try {
			isNT = c.nationalTeam;
		} catch (Exception e) {
			Intent nextScreen = new Intent(ClubActivity.this, UserDrawerActivity.class);
			startActivity(nextScreen);
			finish();
			return;
		}

		if (isNT) {
			heartIcon.setVisibility(View.GONE);
		} else {
			// The heart drawable name is greyheart by default and greenheart when the club matches
			// sRankClub by dbID. National teams get no heart at all.
			String logoURL = "greyheart";

			if (delegate.sRankClub != null) {
				if (delegate.sRankClub == null) {
					logoURL = "";
				} else {
					if (c.dbID.equalsIgnoreCase(delegate.sRankClub.dbID)) {
						logoURL = "greenheart";
					}
				}
			}

			resID = -1;
			try {
				// Looks the drawable up by name through reflection on R.drawable. An unknown name
				// throws, leaves resID at -1 and keeps the current image.
				resID = R.drawable.class.getField(logoURL).getInt(null);
			} catch (Exception e) { }

			if (resID > -1) {
				heartIcon.setImageResource(resID);
			}
		}

		Drawable drawable = getResources().getDrawable(R.drawable.star_24px);
		if (drawable != null) {
			int cl = ContextCompat.getColor(ClubActivity.this, R.color.colorOnSurface);
			drawable.setTint(cl);
			// The star is tinted blue when the club is in myClubs and in the on-surface colour
			// otherwise.
			if (delegate.myClubs.contains(delegate.selectedClub)) {
				cl = ContextCompat.getColor(ClubActivity.this, R.color.bluecolor);
				drawable.setTint(cl);
			}
			favButton.setImageDrawable(drawable);
		}

		// Views that depend on details start hidden or empty, so values left over from a
		// previously shown club never appear while new data loads.
		countryName.setText("");
		llTickets.setVisibility(View.INVISIBLE);

		groundIcon.setVisibility(View.INVISIBLE);
		groundName.setVisibility(View.INVISIBLE);

		twitterContainer.setVisibility(View.INVISIBLE);
		wikipediaContainer.setVisibility(View.INVISIBLE);

		matchInfo.setVisibility(View.INVISIBLE);

		if (isNT) {

			flag.setVisibility(View.INVISIBLE);
			llTable.setVisibility(View.GONE);

			// A national team has no logo file. Its country's flag drawable, named "c" plus the
			// country dbID, stands in as the club logo.
			String countryID = delegate.getNKCountry(c.nk).dbID;
			String flagName = "c" + countryID;
			resID = -1;
			try {
				resID = R.drawable.class.getField(flagName).getInt(null);
			} catch (Exception e) { }

			if (resID > -1) {
				clubLogo.setImageResource(resID);
			}

		} else {

			flag.setVisibility(View.VISIBLE);
			clubDBID = c.dbID;
			// Club logos and country flags load asynchronously by dbID. The logo shows the default
			// club logo until its image arrives.
			String clubLogoURL = "https://logos.clubapp.example/" + clubDBID + ".png";
			Glide.with(getApplicationContext()).load(clubLogoURL)
				.placeholder(R.drawable.defaultclublogo)
				.into(clubLogo);

			countryName.setText(c.pCountry.name);
			String flagURL = "https://logos.clubapp.example/c" + c.pCountry.dbID + ".png";
			Glide.with(getApplicationContext()).load(flagURL)
				.into(flag);

			Ground g = c.pGround;

			if (g != null) {
				groundIcon.setVisibility(View.VISIBLE);
				groundName.setVisibility(View.VISIBLE);
				groundName.setText(g.name);

				resID = -1;
				String logoGroundName = "logoround";
				// A ground with a visited count of zero or less gets the grey round icon, and any
				// other ground gets the coloured one.
				if (g.visited <= 0) {
					logoGroundName = "logoroundgrey";
				}

				try {
					resID = R.drawable.class.getField(logoGroundName).getInt(null);
				} catch (Exception e) {
				}

				if (resID > -1) {
					groundIcon.setImageResource(resID);
				}
			}
		}

		clubName.setText(c.name);

		gh1Container.setVisibility(View.INVISIBLE);
		fanstatsContainer.setVisibility(View.GONE);
		mystatsContainer.setVisibility(View.INVISIBLE);

		drawable = getResources().getDrawable(R.drawable.bar_chart_24px);
		if (drawable != null) {
			int cl = ContextCompat.getColor(ClubActivity.this, R.color.colorOnSurface);
			drawable.setTint(cl);
			myStatsIcon.setImageDrawable(drawable);
		}

		// A positive cached selfRank is shown as "#" plus the rank. Zero or below leaves the stats
		// container hidden and, just below, asks the server for the rank.
		if (c.selfRank > 0) {
			noMatches = false;

			mystatsContainer.setVisibility(View.VISIBLE);
			mystatsLabel.setText("#" + c.selfRank);
		} else {
			noMatches = true;
			delegate.out2("SELFRANK ER 0!!!!");
		}

		Ground g = c.pGround;

		if (c.selfRank <= 0) {
			loadSelfRank();
		}

		// Draws the gh1 block, or, if it is not loaded yet, hides it and starts the request that
		// redraws it.
		displayGH1();

		String s = "";

		// Without details, one request fills every detail view in processClubDetails. With details
		// cached, the same views are drawn from the Club fields here.
		if (!c.gotDetails) {
			getClubDetails();
		} else {

			if (c.twitterAccount.length() > 0) {
				twitterContainer.setVisibility(View.VISIBLE);
				twitterLabel.setText("Twitter/X");
				dotsContainer.setVisibility(View.VISIBLE);
			}

			League lg = c.pLeague;

			Boolean showTable = false;

			if (!c.nationalTeam && lg != null) {
				// The table is offered only for non-national clubs whose league level is below 20
				// and whose league has a table URL.
				if (lg.level < 20) {
					if (lg.tableURL.length() > 0) {
						showTable = true;
						llTable.setVisibility(View.VISIBLE);
						s = delegate.selectedClub.pLeague.name + " " + getResources().getText(R.string.table);
						if (delegate.selectedClub.pLeague.level == 99) {
							s = "League table";
						}
						tvTable.setText(s);
						String flagURL = "https://logos.clubapp.example/c" + delegate.selectedClub.pLeague.pCountry.dbID + ".png";
						Glide.with(getApplicationContext()).load(flagURL)
							.into(leagueLogo);
					}
				}
			}

			if (!showTable) { delegate.out2("DON'T SHOW TABLE!"); }

			// The next-match box is removed from the layout (GONE) when there is no fixture, and
			// drawn by displayMatchInfo when there is one.
			if (c.nextFixture == null) {
				matchInfo.setVisibility(View.GONE);
			} else {
				matchInfo.setVisibility(View.VISIBLE);
				displayMatchInfo();
			}

			if (c.ticketURL.length() > 0) {
				llTickets.setVisibility(View.VISIBLE);
			} else {
				llTickets.setVisibility(View.GONE);
			}

			if (c.wikipediaURL.length() > 0) {
				wikipediaContainer.setVisibility(View.VISIBLE);
				dotsContainer.setVisibility(View.VISIBLE);
			} else {
				wikipediaContainer.setVisibility(View.INVISIBLE);
			}

			drawable = getResources().getDrawable(R.drawable.flag_24px);
			if (drawable != null) {
				int cl = ContextCompat.getColor(ClubActivity.this, R.color.colorOnSurface);
				drawable.setTint(cl);
				if (c.nfanclubs > 0) {
					cl = ContextCompat.getColor(ClubActivity.this, R.color.bluecolor);
					drawable.setTint(cl);
				}
				fcButton.setImageDrawable(drawable);
			}
			// The fan club count always appears as a number, and the flag icon turns blue only
			// when the count is above zero.
			fcLabel.setText("" + c.nfanclubs);

		}

		// Recent form is requested once per Club. After last5checked is set, the cached last5 list
		// is drawn without asking the server again.
		if (!c.last5checked) {
			getTeamForm();
		} else {
			displayDots();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private Boolean loadCountryRank = false;

	private void displayGH1() {

		// Drawing happens in two passes. The first pass finds loadedGH1 false, hides the block and
		// starts checkGH1, and processGH1Check sets the flag and calls back here. If the check
		// fails, the flag stays false, so the next resume tries again.
		if (!delegate.selectedClub.loadedGH1) {
			gh1Container.setVisibility(View.INVISIBLE);
			fanstatsContainer.setVisibility(View.GONE);
			checkGH1();
			return;
		}

		gh1Container.setVisibility(View.VISIBLE);

		// Fan count and both ranks are shown only for a positive fanCount, which is filled from
		// the optional "ucount" field of the gh1 response.
		if (delegate.selectedClub.fanCount > 0) {
			fanstatsContainer.setVisibility(View.VISIBLE);
			tvFanCount.setText("" + delegate.selectedClub.fanCount);
			tvGlobalRank.setText("#" + delegate.selectedClub.globalRank);
			tvNationalRank.setText("#" + delegate.selectedClub.nationalRank);

			String cID = delegate.selectedClub.pCountry.dbID;
			String flagURL = "https://logos.clubapp.example/c" + cID + ".png";
			Glide.with(getApplicationContext()).load(flagURL)
				.into(rankCountryFlag);
		}

		// The click listener is attached on every draw, replacing the previous one. showUser
		// ignores the tap when there is no gh1 user.
		gh1Container.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				showUser();
			}
		});

		User u = delegate.selectedClub.gh1;
		TextView tv;
		String text;

		if (u != null) {
			tv = (TextView) findViewById(R.id.gh1username);
			text = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
			tv.setText(text);

			tv = (TextView) findViewById(R.id.gh1uservisits);
			// Counts above one use the plural string prefixed by the number. One, and also zero,
			// fall back to the singular string.
			if (u.matches > 1) {
				text = u.matches + " " + getResources().getText(R.string.gh1visits);
			} else {
				text = (String) getResources().getText(R.string.gh1visit);
			}
			tv.setText(text);

			tv = (TextView) findViewById(R.id.gh1header);
			tv.setText(getResources().getText(R.string.no1supporter));

			ImageView iv = (ImageView) findViewById(R.id.gh1image);
			// The profile picture is fetched by the user's DBID only when the response flagged
			// one. It gets rounded corners with a radius of 10 pixels, and clipping to the outline
			// keeps the view's own shape.
			if (u.hasProfilePicture) {
				String imageURL = "https://profilepics.clubapp.example/";
				imageURL += u.DBID + ".png";

				int radius = 10;

				Glide.with(getApplicationContext()).load(imageURL)
					.transform(new RoundedCorners(radius))
					.into(iv);
				iv.setClipToOutline(true);
			}
		}

	}

	private void checkGH1() {
		pb.setVisibility(View.VISIBLE);

		// The national flag travels as the fourth task argument, "1" or "0", because an AsyncTask
		// only receives strings here.
		String isNational = delegate.selectedClub.nationalTeam ? "1" : "0";

		CheckGH1Task task = new CheckGH1Task();
		task.execute(new String[]{ delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID, isNational});
	}

	private class CheckGH1Task extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {

				String urlName;
				// The fourth argument chooses between the national and the club endpoint. Both
				// receive the same parameters.
				Boolean isNT = urls[3].equalsIgnoreCase("1");

				if (isNT) {
					urlName = "https://api.clubapp.example/natno1";
				} else {
					urlName = "https://api.clubapp.example/clubno1withstats";
				}

				URL url = new URL(urlName);

				// A LinkedHashMap keeps insertion order, so the body is always gUserDBID, gSID,
				// clubID, gf in that order. Each key and value is URL-encoded as UTF-8 and joined
				// with '&' and '='.
				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", urls[0]);
				params.put("gSID", urls[1]);
				params.put("clubID", urls[2]);
				params.put("gf", "json");

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				// Content-Length uses the UTF-8 byte count, not the character count, which matters
				// once encoded values hold characters outside ASCII.
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				// Only the connect timeout is set to 60 seconds. Reading the response uses the
				// connection's default read timeout.
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				// Reads the reply one character at a time until end of stream, so the whole body
				// becomes a single string.
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				return sb.toString();
			} catch (Exception e) {
				// Any failure returns "error". That string is not valid JSON, so processGH1Check
				// logs the parse exception and leaves loadedGH1 false.
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String r) {
			processGH1Check(r);
		}
	}

	private void processGH1Check(String response) {
		// The task can finish after the user has left. Touching views of a finishing or destroyed
		// activity is avoided by returning early.
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);

		delegate.out2(response);

		// An authentication error leaves loadedGH1 false and the block hidden, without showing a
		// message.
		if (response.equalsIgnoreCase("Server authentication error!")) {
			return;
		}

		Club c = delegate.selectedClub;

		// An empty body or an empty JSON object both mean there is no gh1 user. loadedGH1 is still
		// set, so the block is drawn without a user and the request is not repeated.
		if (response.length() == 0) {
			c.gh1 = null;
			c.loadedGH1 = true;
			displayGH1();
			return;
		}

		try {
			JSONObject top = new JSONObject(response);

			int n =  top.length();
			if (n == 0) {
				c.gh1 = null;
				c.loadedGH1 = true;
				displayGH1();
				return;
			}

			String DBID = top.getString("dbid");
			c.gh1 = new User(DBID);
			c.gh1.firstName = top.getString("fn");
			// The server can send the literal text "Null" for a missing name, in any case. It is
			// blanked so the displayed name does not show the word.
			if (c.gh1.firstName.equalsIgnoreCase("Null")) {
				c.gh1.firstName = "";
			}
			c.gh1.lastName = top.getString("ln");
			if (c.gh1.lastName.equalsIgnoreCase("Null")) {
				c.gh1.lastName = "";
			}
			// The counts arrive as strings, so a non-numeric value throws NumberFormatException
			// and falls into the catch below, which skips the redraw.
			String countstr = top.getString("c");
			c.gh1.matches = Integer.parseInt(countstr);
			int pp = Integer.parseInt(top.getString("pp"));
			c.gh1.hasProfilePicture = (pp == 1);

			c.loadedGH1 = true;

			// Fan statistics are optional. Without "ucount", fanCount and both ranks keep their
			// previous values.
			if (top.has("ucount")) { // hasFans
				String fcountstr = top.getString("ucount");
				c.fanCount = Integer.parseInt(fcountstr);
				String rcountstr = top.getString("cg");
				c.globalRank = Integer.parseInt(rcountstr);
				rcountstr = top.getString("cc");
				c.nationalRank = Integer.parseInt(rcountstr);
			}
		} catch (Exception e) {
			delegate.out2(e.toString());
			return;
		}
		displayGH1();
	}

	private void showUser() {
		User u = delegate.selectedClub.gh1;
		if (u == null) { return; }

		// The user's DBID is stored for ClubTop10Activity. selectedFriend is replaced only when
		// the user is a friend, and otherwise it keeps its earlier value.
		delegate.selectedUserID = u.DBID;

		Friend f = delegate.userIsFriend(u.DBID);
		if (f != null) {
			delegate.selectedFriend = f;
		}
		delegate.statSelectedClub = delegate.selectedClub;
		Intent nextScreen = new Intent(ClubActivity.this, ClubTop10Activity.class);
		startActivity(nextScreen);
	}

	private void loadSelfRank() {
		// Offline, no request is made and the stats container stays hidden.
		if (delegate.isOffline) { return; }
		String isNational = delegate.selectedClub.nationalTeam ? "1" : "0";
		LoadRankTask task = new LoadRankTask();
		task.execute(new String[]{ delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID, isNational});
	}

	private class LoadRankTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {

			String r = "";

			try {

				String url = "https://api.clubapp.example/getselfrank";
				String isNat = strings[3];
				Boolean isNational = isNat.equalsIgnoreCase("1") ? true : false;
				String clubID = strings[2];

				if (isNational) {
					url = "https://api.clubapp.example/getselfranknat";
				}
				URL obj = new URL(url);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", strings[0]);
				params.put("gSID", strings[1]);
				params.put("clubID", clubID);

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }
				r = sb.toString();
			} catch (Exception e) { }

			return r;
		}

		@Override
		protected void onPostExecute(String response) {
			processRank(response);
		}
	}

	private void processRank(String response) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		// Matches both "error" and "Error" anywhere in the reply, since only the shared tail
		// "rror" is searched.
		if (response.indexOf("rror") > -1) {
			return;
		}

		int r = 0;

		try {
			// A successful reply is a bare integer rank. Anything else, including an empty body,
			// ends here with no change.
			r = Integer.parseInt(response);
		} catch (Exception e) {
			return;
		}

		// A positive rank is cached on the Club, so later resumes show it without a request. Zero
		// or a negative rank hides the stats container again.
		if (r > 0) {
			delegate.selectedClub.selfRank = r;
			noMatches = false;

			mystatsContainer.setVisibility(View.VISIBLE);
			mystatsLabel.setText("#" + r);

		} else {
			noMatches = true;
			mystatsContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void displayLeagueTable() {
		// Any exception here, for instance from a missing league, is swallowed, and the tap has no
		// effect.
		try {
			Intent nextScreen = new Intent(ClubActivity.this, WikipediaActivity.class);
			nextScreen.putExtra("CR", delegate.selectedClub.pLeague.tableURL);
			startActivity(nextScreen);
		} catch (Exception e) { }
	}

	private void checkForMatchData() {
		String url;
		pb.setVisibility(View.VISIBLE);

		Club c = delegate.selectedClub;

		// The endpoint is chosen here and passed as the fourth task argument, so CheckMatchTask
		// serves both clubs and national teams.
		String club = delegate.selectedClub.dbID;

		if (c.nationalTeam) {
			url = "https://api.clubapp.example/checkmatchescountry";
		} else {
			url = "https://api.clubapp.example/checkmatchesclub";
		}

		CheckMatchTask task = new CheckMatchTask();
		task.execute(new String[]{delegate.gUserDBID, delegate.gUserSID, club, url});
	}

	private class CheckMatchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result;

			try {
				String url = urls[3];
				URL obj = new URL(url);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", urls[0]);
				params.put("gSID", urls[1]);
				params.put("clubID", urls[2]);

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				result = sb.toString();
			} catch (Exception e) {
				result = "error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String serverResponse) {
			processMatchCheck(serverResponse);
		}
	}

	private void processMatchCheck(String serverResponse) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);
		String years = serverResponse;
		// A one-character reply and the task's own "error" are both treated as failure. They set
		// matchCheckFailed and leave matchCheckDone unchanged, so the next tap on results asks
		// again.
		if (years.length() == 1 || years.equals("error")) {
			showMsgError((String) getResources().getText(R.string.servererror));
			delegate.selectedClub.matchCheckFailed = true;
			return;
		}
		delegate.selectedClub.matchCheckDone = true;
		delegate.selectedClub.matchCheckFailed = false;

		// An empty reply is a successful check with no matches, so the next tap shows the "no
		// matches" message instead of asking again.
		if (years.length() == 0) {
			// club has no matches!
			delegate.selectedClub.hasMatches = false;
		} else {

			delegate.selectedClub.hasMatches = true;
			// Any longer reply is kept as the club's match years, which YearPickerActivity can
			// read from the Club, and the picker is opened at once.
			delegate.selectedClub.matchYears = years;
			searchMatches();
		}
	}

	private void showMsg(String message) {

		// Shows an untitled notice, then closes it by itself 2000 ms later.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

		builder.setTitle("")
			.setMessage(message)
			.setIcon(R.drawable.mygroundsround64);

		final AlertDialog dlg = builder.create();
		dlg.show();
		// This Handler is created on the UI thread and so posts to its looper. The dismissal then
		// runs on the same thread that showed the dialog.
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
			}
		};
		handler.postDelayed(runnable, 2000);
	}

	private void showMsgError(String message) {

		// The error dialog puts the message in its title and also dismisses itself 2000 ms later.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		builder.setTitle(message)
			.setIcon(R.drawable.alert);

		final AlertDialog dlg = builder.create();
		dlg.show();
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
			}
		};
		handler.postDelayed(runnable, 2000);

	}

	private void searchMatches() {
		Intent nextScreen = new Intent(ClubActivity.this, YearPickerActivity.class);
		// The "clubsearch" extra set to 1 tells the year picker which kind of search to run. The
		// club itself comes from the application object.
		nextScreen.putExtra("clubsearch", 1);
		startActivity(nextScreen);
	}

	void getClubDetails() {
		pb.setVisibility(View.VISIBLE);

		LoadClubDetailsTask task = new LoadClubDetailsTask();
		// The app language is sent along, so text fields in the reply can come back in that
		// language.
		task.execute(new String[]{ delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID, delegate.language });
	}

	private class LoadClubDetailsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			final String SERVERURL = "https://api.clubapp.example/getclubdetailsext";

			String r = "";

			try {
				URL obj = new URL(SERVERURL);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", strings[0]);
				params.put("gSID", strings[1]);
				params.put("clubID", strings[2]);
				params.put("lang", strings[3]);

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				r = sb.toString();
			} catch (Exception e) { }

			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			processClubDetails(result);
		}
	}

	private void processClubDetails(String response) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);

		// An authentication error or an empty reply returns before gotDetails is set, so the next
		// resume requests the details again.
		if (response.indexOf("Server authentication error") > -1) {
			return;
		}
		if (response.length() == 0) {
			return;
		}

		Club c = delegate.selectedClub;
		// gotDetails is set before parsing. A JSON failure part-way still counts as loaded, and
		// later resumes draw only the fields that were stored before the failure.
		c.gotDetails = true;
		String URL = "";
		Drawable drawable;
		Boolean showTwitter = false;

		delegate.out2("Club details: " + response);

		try {
			JSONObject top = new JSONObject(response);

			// Fields are read in a fixed order with getString, which throws for a missing key. A
			// missing key therefore skips every field after it, including the dots toggle at the
			// end.
			URL = top.getString("tw");
			// A Twitter account needs at least two characters and must not be the literal "null"
			// in any case. Otherwise the container stays hidden.
			if (URL.length() > 1) {
				if (!URL.equalsIgnoreCase("null")) {
					c.twitterAccount = URL;
					twitterContainer.setVisibility(View.VISIBLE);
					twitterLabel.setText("Twitter/X");
					showTwitter = true;
				} else {
					twitterContainer.setVisibility(View.INVISIBLE);
				}
			} else {
				twitterContainer.setVisibility(View.INVISIBLE);
			}

			URL = top.getString("lid");
			if (URL.length() > 0) {
				// The league is taken from the application's league map by ID. An unknown ID
				// leaves pLeague as it was.
				League l = delegate.leagues.get(URL);
				if (l != null) {
					delegate.selectedClub.pLeague = l;
				}
			}

			URL = top.getString("ginfo");
			if (URL.length() > 0) {
				// The ground string is resolved or created through addGroundIfNotExists, then
				// linked both ways, club to ground and ground to club, before its name and icon
				// are drawn.
				Ground g = delegate.addGroundIfNotExists(URL);
				if (g != null) {
					c.pGround = g;
					g.addClub(c);

					groundIcon.setVisibility(View.VISIBLE);
					groundName.setVisibility(View.VISIBLE);
					groundName.setText(g.name);

					String logoGroundName = "logoround";
					if (g.visited <= 0) {
						logoGroundName = "logoroundgrey";
					}

					int resID = -1;
					try {
						resID = R.drawable.class.getField(logoGroundName).getInt(null);
					} catch (Exception e) {
					}

					if (resID > -1) {
						groundIcon.setImageResource(resID);
					}
				}
			}

			URL = top.getString("url");
			// The table URL is stored on the league, so every club in it shares the URL. The row
			// is shown only for a non-national club with a known league and a non-empty URL.
			if (!c.nationalTeam) {
				if (URL.length() > 0) {
					if (c.pLeague == null) {
						llTable.setVisibility(View.GONE);
					} else {
						c.pLeague.tableURL = URL;
						llTable.setVisibility(View.VISIBLE);

						String s = delegate.selectedClub.pLeague.name + " " + getResources().getText(R.string.table);
						// A league of level 99 gets the fixed label "League table" in place of its
						// name.
						if (delegate.selectedClub.pLeague.level == 99) {
							s = "League table";
						}
						tvTable.setText(s);
						String flagURL = "https://logos.clubapp.example/c" + delegate.selectedClub.pLeague.pCountry.dbID + ".png";
						Glide.with(getApplicationContext()).load(flagURL)
							.into(leagueLogo);
					}
				} else {
					llTable.setVisibility(View.GONE);
				}
			} else {
				llTable.setVisibility(View.GONE);
			}

			URL = top.getString("ticketurl");
			delegate.out2("Ticket URL: " + URL);
			if (URL.length() > 0) {
				llTickets.setVisibility(View.VISIBLE);
				c.ticketURL = URL;
			} else {
				llTickets.setVisibility(View.GONE);
			}

			URL = top.getString("fx");
			if (URL.length() > 0) {
				Match m = null;

				// National teams and clubs use different fixture parsers. Only a parsed match not
				// marked unknown becomes nextFixture, and otherwise the box keeps the hidden state
				// set in onResume.
				if (c.nationalTeam) {
					m = delegate.parseFixtureString(URL);
				} else {
					m = delegate.parseFixtureStringExt(URL);
				}

				if (m != null && !m.unknown) {
					c.nextFixture = m;
					matchInfo.setVisibility(View.VISIBLE);
					displayMatchInfo();
				}
			} else {
				matchInfo.setVisibility(View.GONE);
			}

			// A non-empty "rmid" replaces the league's logoURL, and is dropped when the club has
			// no league.
			URL = top.getString("rmid");
			if (URL.length() > 0) {
				if (c.pLeague != null) {
					c.pLeague.logoURL = URL;
				}
			}

			// WIKI !!!
			URL = top.getString("wurl");
			if (URL.length() > 0) {
				c.wikipediaURL = URL;
				wikipediaContainer.setVisibility(View.VISIBLE);
				// A wiki URL also counts toward showing the dots toggle, not only a Twitter
				// account.
				showTwitter = true;
			} else {
				wikipediaContainer.setVisibility(View.INVISIBLE);
			}

			URL = top.getString("fclubs");
			// The count must be an integer string. A parse failure throws into the catch below,
			// before the fan club views and the dots toggle are updated.
			int nfc = Integer.parseInt(URL);
			c.nfanclubs = nfc;
			if (c.nfanclubs > 0) {
				c.hasFanclubs = true;
			}

			fcLabel.setText(URL);
			drawable = getResources().getDrawable(R.drawable.flag_24px);
			if (drawable != null) {
				int cl = ContextCompat.getColor(ClubActivity.this, R.color.colorOnSurface);
				drawable.setTint(cl);
				if (c.nfanclubs > 0) {
					cl = ContextCompat.getColor(ClubActivity.this, R.color.bluecolor);
					drawable.setTint(cl);
				}
				fcButton.setImageDrawable(drawable);
			}

			if (showTwitter) {
				dotsContainer.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			delegate.out2(e.toString());
		}
	}

	void uploadFavClubs() {
		// formatFavClubs turns the whole myClubs list into one string for the upload.
		String fc = delegate.formatFavClubs();
		UploadFavClubsTask task = new UploadFavClubsTask();
		task.execute(new String[]{delegate.gUserDBID, delegate.gUserSID, fc});
	}

	private class UploadFavClubsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			final String SERVERURL = "https://api.clubapp.example/uploadfavclubs";

			String r = "";

			try {
				URL obj = new URL(SERVERURL);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", strings[0]);
				params.put("gSID", strings[1]);
				params.put("fc", strings[2]);

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				r = sb.toString();
			} catch (Exception e) { }

			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			processFCResponse(result);
		}
	}

	private void processFCResponse(String response) {
	}

	/**
	 * Returns the result code of match m for club c: 0 for a win, 1 for a draw, 2 for a loss.
	 * Clubs are compared by identity (==), so c must be the same instance stored in the match. For
	 * example, with c as the away team and a 1–3 score, homeScore < awayScore gives 0.
	 */
	private int rCode(Club c, Match m) {
		if (c == m.homeTeam) {
			if (m.homeScore > m.awayScore) {
				return 0;
			} else if (m.homeScore < m.awayScore) {
				return 2;
			} else {
				return 1;
			}
		} else if (c == m.awayTeam) {
			if (m.homeScore > m.awayScore) {
				return 2;
			} else if (m.homeScore < m.awayScore) {
				return 0;
			} else {
				return 1;
			}
		}

		// When c is neither side of the match, the code falls through to 0.
		return 0;
	}

	private void hideDots() {
		hm1.setVisibility(View.INVISIBLE);
		hm2.setVisibility(View.INVISIBLE);
		hm3.setVisibility(View.INVISIBLE);
		hm4.setVisibility(View.INVISIBLE);
		hm5.setVisibility(View.INVISIBLE);
	}

	private void drawDot(ImageView v, int i) {
		int resID = -1;
		try {
			// Resolves the drawable name at index i of dots through reflection. A failed lookup is
			// logged and leaves the view's current image.
			resID = R.drawable.class.getField(dots.get(i)).getInt(null);
		} catch (Exception e) {
			delegate.out2(e.toString());
		}

		if (resID > -1) {
			v.setImageResource(resID);
		}
	}

	private void displayDots() {

		delegate.out2("Displaying the dots!");

		Club c = delegate.selectedClub;
		// last5 is sorted newest first. The newest match fills hm5 and older ones fill toward hm1,
		// and at most five are drawn even if the list is longer.
		int nlast = c.last5.size();
		delegate.out2("There are " + nlast + " last matches.");

		// With three matches, only hm5, hm4 and hm3 are set and made visible. This method never
		// changes hm1 and hm2.
		if (nlast > 0) {
			int i = rCode(c, c.last5.get(0));
			drawDot(hm5, i);
			hm5.setVisibility(View.VISIBLE);
		}
		if (nlast > 1) {
			int i = rCode(c, c.last5.get(1));
			drawDot(hm4, i);
			hm4.setVisibility(View.VISIBLE);
		}
		if (nlast > 2) {
			int i = rCode(c, c.last5.get(2));
			drawDot(hm3, i);
			hm3.setVisibility(View.VISIBLE);
		}
		if (nlast > 3) {
			int i = rCode(c, c.last5.get(3));
			drawDot(hm2, i);
			hm2.setVisibility(View.VISIBLE);
		}
		if (nlast > 4) {
			int i = rCode(c, c.last5.get(4));
			drawDot(hm1, i);
			hm1.setVisibility(View.VISIBLE);
		}

		return;
	}

	private void getTeamForm() {
		pb.setVisibility(View.VISIBLE);
		GetTeamFormTask task = new GetTeamFormTask();
		task.execute(new String[]{ delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID });
		return;
	}

	private class GetTeamFormTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			final String SERVERURL = "https://api.clubapp.example/last5clubmatchesteamext";

			String r = "";

			try {
				URL obj = new URL(SERVERURL);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", urls[0]);
				params.put("gSID", urls[1]);
				params.put("clubID", urls[2]);
				params.put("gf", "json");

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				r = sb.toString();
			} catch (Exception e) {
				delegate.out2(e.toString());
				r = "error";
			}

			return r;
		}

		@Override
		protected void onPostExecute(final String result) {
			processTeamForm(result);
		}
	}

	private void processTeamForm(String response) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);

		// Any reply containing "error", including the task's own failure value, leaves
		// last5checked false so the next resume asks again.
		if (response.contains("error")) {
			return;
		}

		// The Club is marked as checked before parsing. An empty object or a parse failure below
		// therefore leaves the cached last5 as it was without requesting again.
		delegate.selectedClub.last5checked = true;
		matches.clear();

		try {
			JSONObject top = new JSONObject(response);

			delegate.out2("Received " + top.length() + " fixtures!");
			if (top.length() == 0) { return; }

			String fixtureStr;

			Iterator<String> keys = top.keys();
			while (keys.hasNext()) {
				String DBID = keys.next();
				fixtureStr = top.getString(DBID);

				// Each value is a bracketed list. Its first and last characters are cut off and
				// the rest is split on every comma, so no field may hold a comma. Each field then
				// loses its own first and last character.
				String[] parseData = fixtureStr.substring(1, fixtureStr.length() - 1).split(",");

				// Field 0 is the date, 1 and 2 the home and away IDs, 3 and 4 the scores, 5 the
				// competition and 6 the ground.
				String d = parseData[0];
				d = d.substring(1, d.length() - 1);

				long dbdatetime = delegate.dbStringAsMS(d);

				Date date = new Date(dbdatetime);

				Match m = new Match(date);
				m.matchDBID = DBID;

				String comp = parseData[5];
				comp = comp.substring(1, comp.length() - 1);
				int pipeIndex = comp.indexOf('|');

				String p1 = parseData[1];
				p1 = p1.substring(1, p1.length() - 1);
				String p2 = parseData[2];
				p2 = p2.substring(1, p2.length() - 1);

				// a '|' in the competition marks a match between national teams
				if (pipeIndex > -1) {
					// For a competition "A|B", the stored competition is "B", and the teams are
					// looked up in nationalTeams under "A" plus each team ID.
					m.competition = comp.substring(pipeIndex + 1);
					String[] subString = comp.split("\\|");
					String r1 = subString[0] + p1;
					String r2 = subString[0] + p2;
					m.homeTeam = delegate.nationalTeams.get(r1);
					m.awayTeam = delegate.nationalTeams.get(r2);
				} else {
					m.homeTeam = delegate.addClubIfNotExists(p1);
					m.awayTeam = delegate.addClubIfNotExists(p2);
					m.competition = comp;
				}

				m.info = delegate.localizeComp(m.competition);
				m.competition = m.info;

				// A match whose team lookup failed is dropped without parsing its scores or
				// ground.
				if (m.homeTeam != null && m.awayTeam != null) {

					p1 = parseData[3];
					p1 = p1.substring(1, p1.length() - 1);
					p2 = parseData[4];
					p2 = p2.substring(1, p2.length() - 1);

					m.homeScore = Integer.parseInt(p1);
					m.awayScore = Integer.parseInt(p2);

					p1 = parseData[6];
					p1 = p1.substring(1, p1.length() - 1);

					// A ground field containing '|' is resolved or created through
					// addGroundIfNotExists. Other values must already be in the application's
					// grounds map.
					if (p1.contains("|")) {
						m.ground = delegate.addGroundIfNotExists(p1);
					} else {
						m.ground = delegate.grounds.get(p1);
					}

					// Matches whose ground cannot be resolved are skipped, so last5 can hold fewer
					// entries than the server sent.
					if (m.ground == null) {
						continue;
					}

					matches.add(m);
				}
			}

		} catch (Exception e) {
			delegate.out2(e.getMessage());
			return;
		}

		// The keys of a JSONObject come back in no set order, so the sort puts matches newest
		// first before they replace the Club's last5 list.
		Collections.sort(matches, new compareMatchDatoer4());
		delegate.selectedClub.last5.clear();
		for (Match m: matches) {
			delegate.selectedClub.last5.add(m);
		}

		displayDots();

	} // END processTeamForm

	protected class compareMatchDatoer4 implements Comparator<Match> {
		@Override
		public int compare(Match arg0, Match arg1) {
			// Reverses the natural date order, so later dates sort first. A match on the 8th comes
			// before one on the 1st of the same month.
			return arg0.date.compareTo(arg1.date) * -1;
		}
	}

	private void displayMatchInfo() {
		Match m = delegate.selectedClub.nextFixture;

		// Derby, then open-close, then badge tournament decide the background in that order of
		// priority, and each uses white text. Only the tournament and plain cases hide
		// fxBackgroundImage.
		if (m.isDerby) {
			matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowderby));
			nextMatchLabel.setTextColor(Color.WHITE);
			htName.setTextColor(Color.WHITE);
			atName.setTextColor(Color.WHITE);
			tvComp.setTextColor(Color.WHITE);
			tvDate.setTextColor(Color.WHITE);
			tvGround.setTextColor(Color.WHITE);
			bindestrek.setTextColor(Color.WHITE);
		} else if (m.isOpenCloseMatch) {
			matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowopenclose));
			nextMatchLabel.setTextColor(Color.WHITE);
			htName.setTextColor(Color.WHITE);
			atName.setTextColor(Color.WHITE);
			tvComp.setTextColor(Color.WHITE);
			tvDate.setTextColor(Color.WHITE);
			tvGround.setTextColor(Color.WHITE);
			bindestrek.setTextColor(Color.WHITE);
		} else if (m.isBadgeTournament) {
			fxBackgroundImage.setVisibility(View.GONE);
			matchInfo.setBackground(getResources().getDrawable(R.drawable.bgshadowtournament));
			nextMatchLabel.setTextColor(Color.WHITE);
			htName.setTextColor(Color.WHITE);
			atName.setTextColor(Color.WHITE);
			tvComp.setTextColor(Color.WHITE);
			tvDate.setTextColor(Color.WHITE);
			tvGround.setTextColor(Color.WHITE);
			bindestrek.setTextColor(Color.WHITE);
		} else {
			fxBackgroundImage.setVisibility(View.GONE);
			matchInfo.setBackground(getResources().getDrawable(R.drawable.roundedcorneralpha));

			nextMatchLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			htName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			atName.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			tvComp.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			tvDate.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			tvGround.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			bindestrek.setTextColor(getResources().getColor(R.color.blacklabelcolor));
		}

		tvComp.setText(m.competition);

		String text = "";
		// The fixture's DB date key is compared with the keys fixed in onCreate. A match on either
		// day shows the today or tomorrow string, and other days get the full weekday and date in
		// the default locale.
		String dateStr = delegate.dateAsDBString(m.date);
		if (dateStr.equalsIgnoreCase(sToday)) {
			text = (String) getResources().getText(R.string.today);
		} else if (dateStr.equalsIgnoreCase(sTomorrow)) {
			text = (String) getResources().getText(R.string.tomorrow);
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy");
			text = formatter.format(m.date);
		}
		tvComp.setText(m.competition);


		// A kickoff of two or more characters is appended after the date text.
		if (m.kickoff.length() > 1) {
			text += " " + m.kickoff;
		}
		tvDate.setText(text);

		Club c = m.homeTeam;
		htName.setText(c.name);
		// As with the club logo in onResume, a national team shows its country's flag drawable,
		// and a club loads its logo by dbID with the default logo as placeholder.
		if (c.nationalTeam) {
			String countryID = delegate.getNKCountry(c.nk).dbID;
			String s = "c" + countryID;
			int resID = -1;
			try {
				resID = R.drawable.class.getField(s).getInt(null);
			} catch (Exception e) { }

			if (resID > -1) {
				htLogo.setImageResource(resID);
			}
		} else {
			String clubLogoURL = "https://logos.clubapp.example/" + c.dbID + ".png";
			Glide.with(getApplicationContext()).load(clubLogoURL)
				.placeholder(R.drawable.defaultclublogo)
				.into(htLogo);
		}

		c = m.awayTeam;
		atName.setText(c.name);
		if (c.nationalTeam) {
			String countryID = delegate.getNKCountry(c.nk).dbID;
			String s = "c" + countryID;
			int resID = -1;
			try {
				resID = R.drawable.class.getField(s).getInt(null);
			} catch (Exception e) { }
			if (resID > -1) {
				atLogo.setImageResource(resID);
			}

		} else {
			String clubLogoURL = "https://logos.clubapp.example/" + c.dbID + ".png";
			Glide.with(getApplicationContext()).load(clubLogoURL)
				.placeholder(R.drawable.defaultclublogo)
				.into(atLogo);
		}

		// The ground is read without a null check, so a next fixture is expected to carry a
		// ground.
		tvGround.setText(m.ground.name);
	}

	private void confirmFavClub() {
		String msg = "\n";
		// The club's name replaces the "%%%" marker in the localized confirmation text.
		msg += ((String) getResources().getText(R.string.displayfav)).replace("%%%", delegate.selectedClub.name);

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(msg)
			.setTitle("")
			.setIcon(R.drawable.mygroundsround64)
			.setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					setFavClub();
				}
			})
			.setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Declining also clears badgeSelectedCountry on the application object.
					delegate.badgeSelectedCountry = null;
				}
			});

		AlertDialog alert = builder.create();
		alert.show();

		TextView v = (TextView) alert.findViewById(android.R.id.message);
		v.setGravity(Gravity.CENTER);
		v.setPadding(1,1,1,1);
		v.setTextSize(16);
	}

	private void setFavClub() {
		pb.setVisibility(View.VISIBLE);
		SetFavClubTask task = new SetFavClubTask();
		// The server request carries only the club's dbID. The application's sRankClub changes
		// after a successful reply, in processFavClub.
		task.execute(new String[]{ delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID });
	}

	private class SetFavClubTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result;
			try {
				String apiURL = "https://api.clubapp.example/setfavclub";
				URL obj = new URL(apiURL);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", urls[0]);
				params.put("gSID", urls[1]);
				params.put("clubID", urls[2]);
				params.put("gf", "json");

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				result = sb.toString();
			} catch (Exception e) {
				result = "error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			processFavClub(result);
		}
	}

	/**
	 * Any response other than the exact authentication error or the task's "error" counts as
	 * success. The club becomes the ranked favourite together with its current selfRank.
	 */
	private void processFavClub(String response) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);
		if (response.equalsIgnoreCase("Server authentication error!")) {
			return;
		}
		if (response.equals("error")) {
			showMsgError((String) getResources().getText(R.string.servererror));
			return;
		}

		// The ranked favourite takes the club's current selfRank, which is zero or below if no
		// rank has been loaded.
		delegate.sRankClub = delegate.selectedClub;
		delegate.sRank = delegate.selectedClub.selfRank;


		// The heart turns green through Glide without a full redraw, and the heart tap handler now
		// ignores this club.
		Glide.with(getApplicationContext()).load(R.drawable.greenheart)
			.into(heartIcon);

	}

	private void showRanking(int rankingType) {
		Country c;
		int limit, count;
		LoadStatsTask task;

		// Type 0 asks for the global ranking. Any other value asks for the club's country ranking
		// and adds the country dbID as a fourth task argument.
		if (rankingType == 0) { // 1 = country

			task = new LoadStatsTask();
			task.execute(new String[]{delegate.gUserDBID, delegate.gUserSID, "0"});

		} else { // country ranking

			c = delegate.selectedClub.pCountry;

			limit = c.sRankLimit;
			count = c.sRankCount;

			task = new LoadStatsTask();
			task.execute(new String[]{delegate.gUserDBID, delegate.gUserSID, "1", c.dbID});

		}
	}

	private class LoadStatsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			String r = "";
			String statsURL = "";

			Boolean isCR = false;

			// Both rankings use one endpoint. The third argument "1" adds a countryID parameter
			// that narrows the list.
			if (Integer.parseInt(strings[2]) == 1) { isCR = true; }

			String cdbid = "";
			if (isCR) {
				cdbid = strings[3];
			}

			statsURL = "https://api.clubapp.example/top100supportedclubsext";
			delegate.out2(statsURL);

			try {
				URL url = new URL(statsURL);

				Map<String,Object> params = new LinkedHashMap<>();
				params.put("gUserDBID", strings[0]);
				params.put("gSID", strings[1]);
				params.put("gf", "json");

				if (isCR) {
					params.put("countryID", cdbid);
				}

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : params.entrySet()) {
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
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) { sb.append((char) c); }

				r = sb.toString();
			} catch (Exception e) {
				delegate.out2(e.getMessage());
				return "error";
			}

			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			processStats(result);
		}
	}

	private void processStats(String response) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		pb.setVisibility(View.INVISIBLE);

		// An authentication error, an empty reply and the task's "error" each show the server
		// error notice, and nothing is stored.
		if (response.equalsIgnoreCase("Server authentication error!")) {
			showMsgError((String) getResources().getText(R.string.servererror));
			return;
		}

		if (response.length() == 0 || response.equals("error")) {
			showMsgError((String) getResources().getText(R.string.servererror));
			return;
		}

		String item, indb;
		String[] words;
		Club c;
		int count;

		String list = "";
		// The reply is a comma-separated list of "clubID:count" pairs. For example, "12:40,7:31"
		// gives those clubs ucount values of 40 and 31, and the stored list "12,7" keeps the
		// server's order.
		words = response.split(",");

		for (String w: words) {
			item = w;
			indb = item.split(":")[0];
			// Each ID is resolved or created through addClubIfNotExists, so the ranking screen
			// finds every listed club in the application's data.
			c = delegate.addClubIfNotExists(indb);
			count = Integer.parseInt(item.split(":")[1]);
			c.ucount = count;
			if (list == "") {
				list = c.dbID;
			} else {
				list += "," + c.dbID;
			}

		}

		// GlobalStatsActivity reads the ordered ID list from top100SupportedClubs on the
		// application object.
		delegate.top100SupportedClubs = list;

		Intent nextScreen = new Intent(ClubActivity.this, GlobalStatsActivity.class);
		nextScreen.putExtra("RANK", 7);
		// The country ID is added only for a national ranking, as recorded in loadCountryRank when
		// the rank row was tapped.
		if (loadCountryRank) {
			nextScreen.putExtra("CID", delegate.selectedClub.pCountry.dbID);
		}
		startActivity(nextScreen);

	}

}
