/*
 * Shows one past match visit, held in the shared delegate.selectedMatch, with its ground photo,
 * team logos, score, date, competition text, best-match banner, badge rows and rows about who else
 * and which friends attended. onResume reads the EK and VK extras into egenKamp and vennKamp, then
 * calls updateContent to fill the views. Three AsyncTasks post form data to the server and pass
 * the text replies, on the UI thread, to processMVPic, processMVDetails and processAttendance.
 * Those methods write into selectedMatch and redraw. The flags checkedPicture,
 * checkedNumberOfOtherUsers, checkedOtherUsers and gotMatchDetails record which answers are
 * already held, so later passes skip those requests.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects delegate.selectedMatch to be set before launch. updateContent and the process methods
 * dereference it with no null check; only MyAdapter.getCount allows null.
 */
public class HistMatchActivity extends AppCompatActivity {
	
	/**
	 * Application object shared across screens. It supplies the selected match, the user's
	 * database and session IDs, the language and lookup helpers. It is assigned in onCreate.
	 */
	private GroundhopperApplication delegate;
	
	private LinearLayout wholeView, llMatchDetails;
	private ImageView gPhotoView, headerLogo, editIcon, cameraIcon, pilIcon;
	private RelativeLayout llWhoElse, bestmatchView;
	private LinearLayout llFriends;
	private ImageView ivFriends;
	private TextView bestMatchLabel, tvFriends;
	private TextView tvStadium, tvDate, tvComp;
	private ListView matchTable;
	private TextView tvHomeTeam, tvAwayTeam, tvScore;
	private ImageView htLogo, atLogo;
	private ProgressBar pb;
	private TextView tvOthers;
	private Bitmap thumbNail, groundImage;
	
	/**
	 * Set from the EK and VK intent extras in onResume; each is true only when its extra equals 1.
	 * Together they choose the competition text, the IDs and endpoints sent to the server, and
	 * whether the edit icon and the match-details tap are active.
	 */
	private Boolean egenKamp = false;
	private Boolean vennKamp = false;
	/**
	 * When the server count is above this limit, the who-else row hides its arrow icon and a tap
	 * stops before fetching the full user list.
	 */
	private static final int MAX_ATTENDANCE = 150;
	private Boolean alreadyHadGroundPicture = false;
	private MyAdapter mAdapter;
	
    private View andreRad;
	
	private ArrayList<String> names, badgeStrings = new ArrayList<>();
	
	private ArrayList<Integer> actions;
	
	private Boolean darkMode = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.histmatch);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		// When the app was recreated without initiated shared state, the launch activity is
		// restarted with CLEAR_TOP. The method returns before any view lookup, because the rest of
		// onCreate reads delegate.screenWidth.
		if (delegate != null) {
			if (!delegate.initiated) {
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return;
			}
		} else {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();			
			return;
		}

		wholeView = findViewById(R.id.groundbg);
		pb = findViewById(R.id.pbar);
		gPhotoView = findViewById(R.id.gphoto);
		bestmatchView = findViewById(R.id.bestMatchView);
		bestMatchLabel = findViewById(R.id.bestmatchabel);
		tvHomeTeam = findViewById(R.id.tvHometeam);
		tvAwayTeam = findViewById(R.id.tvAwayteam);
		tvScore = findViewById(R.id.tvScore);
		htLogo = findViewById(R.id.clublogoht);
		atLogo = findViewById(R.id.clublogoat);
		tvComp = findViewById(R.id.tvComp);
		tvDate = findViewById(R.id.tvDate);
		tvStadium = findViewById(R.id.tvStadium);
		llWhoElse = findViewById(R.id.llothers);
		tvOthers = findViewById(R.id.tvothers);
		llFriends = findViewById(R.id.llfriends);
		tvFriends = findViewById(R.id.tvfriends);
		ivFriends = findViewById(R.id.ivfriends);
		editIcon = findViewById(R.id.editicon);
		pilIcon = findViewById(R.id.otherspil);
		cameraIcon = findViewById(R.id.cameraicon);
				
		names = new ArrayList<>();
		actions = new ArrayList<>();
		
		// Integer arithmetic divides 768*width by 1020 before Math.round sees it, so the value is
		// already truncated: width 1080 gives 829440/1020 = 813.
		int width = delegate.screenWidth;
		int height = Math.round(768*width/1020);
		
		delegate.out2("Width: " + width);
		delegate.out2("Height: " + height);
		
		gPhotoView.getLayoutParams().width = width;
		gPhotoView.getLayoutParams().height = height;
		gPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// The picture stream relies on the details loaded by getMVDetails, so taps are ignored
		// until processMVDetails sets gotMatchDetails.
		gPhotoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!delegate.selectedMatch.gotMatchDetails) {
					return;
				}
				Intent myIntent = new Intent(HistMatchActivity.this, PictureStreamMatchActivity.class);
				startActivity(myIntent);				
			}			
		});

		
		llMatchDetails = findViewById(R.id.llmatchdetails);
		llMatchDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only egenKamp matches open MatchViewActivity, and EK=1 is passed on to it.
				if (!egenKamp) {
					return;
				}
				Intent myIntent = new Intent(HistMatchActivity.this, MatchViewActivity.class);
				myIntent.putExtra("EK", 1);
				startActivity(myIntent);
			}				
		});

		llWhoElse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap moves one step further. The first tap fetches only the count. The next
				// tap fetches the user list, but only if the count is at most MAX_ATTENDANCE;
				// processAttendance opens UserListActivity when the list arrives. Once the list is
				// held, taps open it directly, unless the list or the count is zero.
				if (!delegate.selectedMatch.checkedNumberOfOtherUsers) {
					checkAttendance(true);
				} else if (!delegate.selectedMatch.checkedOtherUsers) {
					if (delegate.selectedMatch.numberOfOtherUsers > MAX_ATTENDANCE) {
						return;
					}
					checkAttendance(false);
				} else {
					if (delegate.selectedMatch.otherUsers.size() == 0) {
						return;
					}
					if (delegate.selectedMatch.numberOfOtherUsers == 0) {
						return;
					}
					Intent myIntent = new Intent(HistMatchActivity.this, UserListActivity.class);
					myIntent.putExtra("FR", 0);  // Vanlig listevisning
					startActivity(myIntent);
				}
			}				
		});

		llFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A single friend is already shown by name and photo in this row, so the list
				// opens only for two or more friends.
				if (delegate.selectedMatch.otherFriends.size() > 1) {
					Intent myIntent = new Intent(HistMatchActivity.this, UserListActivity.class);
					myIntent.putExtra("FR", 1);  // Vis venner
					startActivity(myIntent);
				}
			}				
		});
		
		headerLogo = findViewById(R.id.ghlogo);
		headerLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(HistMatchActivity.this, UserDrawerActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing UserDrawerActivity in
				// the back stack instead of stacking a new one; this screen then finishes.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
				finish();
			}				
		});
		
		matchTable = findViewById(R.id.matchTable);
		mAdapter = new MyAdapter();
		matchTable.setAdapter(mAdapter);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
	public void onResume() {
		
		// Runs before super.onResume so that the resources switch to the chosen language first.
		// The comparison is with the whole locale string, so a chosen "en" never equals a device
		// locale of "en_GB", and the update then repeats on every resume.
		if (delegate != null) {
			String deviceLanguage = getResources().getConfiguration().locale.toString();
			if ((delegate.languageSelected) && (!delegate.language.equalsIgnoreCase(deviceLanguage))) {
				delegate.updateResources(delegate.language);
				Resources res = getResources();
				Configuration conf = res.getConfiguration();
				conf.locale = new Locale(delegate.language);
				res.updateConfiguration(conf, res.getDisplayMetrics());
			}
		}

		super.onResume();
		
		pb.setVisibility(ProgressBar.INVISIBLE);
		// Second guard for resuming after the shared state was lost. Unlike the guard in onCreate,
		// this one goes to UserDrawerActivity.
		if ((delegate == null) || (!delegate.initiated)) {
			Intent myIntent = new Intent(HistMatchActivity.this, UserDrawerActivity.class);
			startActivity(myIntent);
			finish();
			return;
		}

		boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
				Configuration.UI_MODE_NIGHT_YES;
		GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

		// getInt returns 0 for a missing key, so only an explicit 1 sets either flag. When the
		// intent has no extras at all, both flags keep their earlier values, which start as false.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			int v = extras.getInt("EK");
			if (v == 1) {
				egenKamp = true;
			} else {
				egenKamp = false;
			}
			v = extras.getInt("VK");
			if (v == 1) {
				vennKamp = true;
			} else {
				vennKamp = false;
			}
		}

		if (egenKamp) {
			editIcon.setVisibility(View.VISIBLE);
		} else {
			editIcon.setVisibility(View.GONE);
		}
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			darkMode = true;
		}
		
		updateContent();			
	
	}  // End onResume

	
	
	
	/**
	 * Redraws every view from selectedMatch. It is called from onResume, from processMVDetails and
	 * from the authentication-error path of processMVPic. It starts getMVDetails only while
	 * gotMatchDetails is false. processMVDetails sets that flag before calling back here, which
	 * ends the cycle.
	 */
	private void updateContent() {
		
		delegate.out2("updateContent...");
		delegate.out2("mvid: " + delegate.selectedMatch.matchVisitDBID);
		
		Ground ground = delegate.selectedMatch.ground;
		
		setGroundPicture();
		
		gPhotoView.bringToFront();
		cameraIcon.bringToFront();
					
		// The pattern has no explicit Locale, so weekday and month names come from the default
		// locale, and the day has no leading zero.
		SimpleDateFormat ft = new SimpleDateFormat ("EEEE d MMMM yyyy");
		String date = ft.format(delegate.selectedMatch.date);

        showBestMatchBanner();

        mAdapter.notifyDataSetChanged();
		
		Match match = delegate.selectedMatch;
		
		tvStadium.setText(match.ground.name);
		tvDate.setText(date);
		
		String scoreText = match.homeScore + " - " + match.awayScore;

		tvScore.setText(scoreText);
		
		// Each logo address is baseURL plus a club ID plus ".png". A null team object keeps "def",
		// and national teams use "c" plus their country's dbID, so club ID 123 loads 123.png.
		String baseURL = "https://logos.matchapp.example/";
		String clubID = "def";
		String imageURL;
		
		if (match.homeTeam == null) {
			tvHomeTeam.setText(match.homeTeamName);
		} else {
			
			tvHomeTeam.setText(match.homeTeam.name);
			clubID = match.homeTeam.dbID;
			
			if (match.homeTeam.nationalTeam) {
				clubID = "c" + delegate.getNKCountry(match.homeTeam.nk).dbID;
			}
			
		}
		
		imageURL = baseURL + clubID + ".png";
		Glide.with(getApplicationContext())
				.load(imageURL)
				.placeholder(R.drawable.defaultclublogo)
				.into(htLogo);

		// Reset so that the home club's ID is not reused for the away logo when awayTeam is null.
		clubID = "def";
			
		if (match.awayTeam == null) {
			tvAwayTeam.setText(match.awayTeamName);
		} else {
			tvAwayTeam.setText(match.awayTeam.name);
			clubID = match.awayTeam.dbID;
			
			if (match.awayTeam.nationalTeam) {
				clubID = "c" + delegate.getNKCountry(match.awayTeam.nk).dbID;
			}
		}
		
		imageURL = baseURL + clubID + ".png";
		Glide.with(getApplicationContext())
				.load(imageURL)
				.placeholder(R.drawable.defaultclublogo)
				.into(atLogo);

		// Set competition name
		if (egenKamp) {
			// Keeps the segment after the first "|", then only the first line, then at most 50
			// characters. For example, "a|Cup final\nrow 12" becomes "Cup final". The -1 limit
			// keeps empty segments, so index 1 exists whenever "|" is present.
			String cn = match.info;
			if (cn.contains("|")) {
				String[] compArray = cn.split("\\|", -1);
				cn = compArray[1];
			}
			if (cn.contains("\n")) {
				cn = cn.split("\n")[0];
			}
			if (cn.length() > 50) {
				cn = cn.substring(0, 50);
			}
			tvComp.setText(cn);
		} else if (vennKamp) {
			delegate.out2("Info: " + match.info);
			delegate.out2("Comp: " + match.competition);
			
			// Strips one leading "n|" and then one leading "w|", so "n|w|x" becomes "x". The
			// stripped text is written back into match.info. Newlines turn into ", " only when the
			// text is longer than 50 characters, and nothing is truncated here.
			if (match.info.length() > 0) {
				if (match.info.indexOf("n|") == 0) {
					match.info = match.info.substring(2);
				}
				if (match.info.indexOf("w|") == 0) {
					match.info = match.info.substring(2);
				}
				String cn = match.info;
				if (cn.length() > 50) {
					cn = cn.replace("\n", ", ");
				}
				delegate.out2(cn);
				tvComp.setText(cn);
			}
		} else {
			// Extract proper competition name
			tvComp.setText(delegate.localizeComp(match.competition));
		}
		
		updateWhoElse();
		
		if (!delegate.selectedMatch.gotMatchDetails) {
			getMVDetails();
		}
	}
	
	
	
	
	/**
	 * Both attendance rows stay hidden until details arrive. The count prefers the size of the
	 * fetched user list over the server's bare count. If neither has been checked, the row keeps
	 * the whowas prompt.
	 */
	private void updateWhoElse() {
		
		if (!delegate.selectedMatch.gotMatchDetails) {
			llWhoElse.setVisibility(View.GONE);
			llFriends.setVisibility(View.GONE);
			return;
		}

		llWhoElse.setVisibility(View.VISIBLE);
		
		Match match = delegate.selectedMatch;
		int numPeople = 0;
		if (match.checkedOtherUsers) {
			numPeople = match.otherUsers.size();
		} else if (match.checkedNumberOfOtherUsers) {
			numPeople = match.numberOfOtherUsers;
		}

		String whoelse = (String)getResources().getText(R.string.whowas);

		if ((match.checkedOtherUsers) || (match.checkedNumberOfOtherUsers)) {
			if (numPeople == 0) {
				if (!egenKamp) {
					whoelse = (String)getResources().getText(R.string.otherthere0);
				} else {
					whoelse = (String)getResources().getText(R.string.otherattendance0);
				} 	
			} else {
				// The inner if/else is the whole body of the numPeople == 1 test, so the else
				// below pairs with that test and covers counts of two or more. egenKamp picks the
				// attendance wording and the others the there wording.
				if (numPeople == 1) if (!egenKamp) {
					whoelse = (String)getResources().getText(R.string.otherthere1);
				} else {
					whoelse = (String)getResources().getText(R.string.otherattendance1);
				} 
				else {
					if (!egenKamp) {
						whoelse = numPeople + " " + (String)getResources().getText(R.string.otherthere2);
					} else {
						whoelse = numPeople + " " + (String)getResources().getText(R.string.otherattendance2);
					}	
				}
			}
		}
		
		tvOthers.setText(whoelse);
		
		// The arrow appears only when a user list can be fetched and opened, that is, when the
		// count is between 1 and MAX_ATTENDANCE.
		if ((match.numberOfOtherUsers > MAX_ATTENDANCE) || (match.numberOfOtherUsers == 0)) {
			pilIcon.setVisibility(View.GONE);
		} else {
			pilIcon.setVisibility(View.VISIBLE);
		}
		
		if (match.otherFriends.size() == 0) {
			llFriends.setVisibility(View.GONE);
		} else {
			llFriends.setVisibility(View.VISIBLE);
			
			if (match.otherFriends.size() == 1) {
				
				Friend friend = match.otherFriends.get(0);

				String fsString = (String)getResources().getText(R.string.friendwasthere);
				// "%%%" in the string resource is the placeholder. It is replaced by the trimmed
				// first and last name, and by the friend count in the branch below.
				fsString = fsString.replace("%%%", delegate.trimws(friend.firstName) + " " + delegate.trimws(friend.lastName));
				tvFriends.setText(fsString);

				String imageURL = "https://profilepics.matchapp.example/" + friend.DBID + ".png";
				Glide.with(this)
						.load(imageURL)
						.placeholder(R.drawable.frienddefault250)
						.into(ivFriends);

				ivFriends.setClipToOutline(true);
				
			} else {
				String fsString = (String)getResources().getText(R.string.otherfriendsthere);
				fsString = fsString.replace("%%%", "" + match.otherFriends.size());
				tvFriends.setText(fsString);

				// The generic group icon, tinted blue, stands in for a photo when two or more
				// friends attended.
				Drawable drawable = getResources().getDrawable(R.drawable.group_24px);
				if (drawable != null) {
					drawable.setTint(ContextCompat.getColor(this, R.color.bluecolor));
					ivFriends.setImageDrawable(drawable);
				}
			}
			
		}
		
	}

	public void onPause() {
		
		super.onPause();

	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Empty bodies with no super calls. Nothing is saved or restored here; onCreate and onResume
	 * rebuild every view from delegate.selectedMatch.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}
	
	/**
	 * One row per entry of the selected match's badgeStrings, shown only once gotMatchDetails is
	 * true. getItem carries no data, and each row is built straight from its position.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			Match match = delegate.selectedMatch;
			if (match == null) return 0;
			return (match.gotMatchDetails) ? match.badgeStrings.size() : 0;
		}
		public String getItem(int position) {
			return "";
		}
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			Match match = delegate.selectedMatch;
			View view = mInflater.inflate(R.layout.matchiconcell, parent, false);				
			TextView tvl = view.findViewById(R.id.clubname);
			TextView tvr = view.findViewById(R.id.score);
			ImageView iconView = view.findViewById(R.id.matchicon);
			tvr.setVisibility(TextView.GONE);
			tvl.setTextSize(14.0f);
			
			tvl.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			view.setBackgroundColor(Color.TRANSPARENT);

			String actStr = match.badgeStrings.get(position);
			// Entries are "#"-separated. Field 0 names the icon. If field 2 is one of the four
			// metal names, it adds a suffix: "7#x#gold" loads b7_gold.png, while "7#x" or
			// "7#x#foo" loads b7.png.
			String[] actStr2 = actStr.split("#");

			// The row text comes from the delegate's formatter with any "!" and "¡" removed, so
			// badges read without exclamation marks.
			String t = delegate.formatActivityBadgeText(actStr);
			t = t.replace("!", "");
			t = t.replace("¡", "");
			
			String platinum = "";
			List<String> sl = Arrays.asList("bronze", "silver", "gold", "platinum");
			if (actStr2.length > 2) {
				if (sl.contains(actStr2[2])) {
					platinum = "_" + actStr2[2];
				}
			}
			
			String imageLink = "https://logos.matchapp.example/b" + actStr2[0] + platinum + ".png";
			Glide.with(HistMatchActivity.this)
					.load(imageLink)
					.into(iconView);

			tvl.setText(t);
			return(view);
		}
	}

	/**
	 * A best-ever match wins over a best-of-year match. For vennKamp, the selected friend's
	 * records replace the user's own. The ever check changes only if the friend has a
	 * bestMatchEver; the year check changes whenever a friend is selected. Spanish text gets a
	 * leading "¡" to go with the trailing "!".
	 */
	private void showBestMatchBanner() {
		
        Match match = delegate.selectedMatch;
		
		Boolean bme = false;
		Boolean bmy = false;
		
		bme = (match.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID));
        if ((vennKamp) && (delegate.selectedFriend != null) && (delegate.selectedFriend.bestMatchEver != null)) {
            bme = (match.matchVisitDBID.equalsIgnoreCase(delegate.selectedFriend.bestMatchEver.matchVisitDBID));
        }
		
		bmy = delegate.bestMatchIDYear.containsValue(match.matchVisitDBID);
        if ((vennKamp) && (delegate.selectedFriend != null)) {
            bmy = delegate.selectedFriend.bestMatchIDYear.containsValue(match.matchVisitDBID);
        }
			
		delegate.out2("bmever: " + bme);
		delegate.out2("bmyear: " + bmy);
		
		if (bme) {
			String bestEverStr = (String)getResources().getText(R.string.bestever) + "!";
			if (delegate.language.equalsIgnoreCase("es")) {
				bestEverStr = "¡" + bestEverStr;
			}
			bestmatchView.setVisibility(RelativeLayout.VISIBLE);
			bestMatchLabel.setText(bestEverStr);
			bestMatchLabel.setTextColor(Color.WHITE);
			bestmatchView.setBackgroundColor(Color.parseColor("#8a7200"));
			// An alpha of 216 out of 255 leaves the banner about 85% opaque.
			bestmatchView.getBackground().setAlpha(216);
			bestmatchView.bringToFront();
		} else if (bmy) {
			String bestEverYearStr = (String)getResources().getText(R.string.besteveryear);
			// The first four characters of dateAsDBString(match.date) replace "%%%" in the
			// best-of-year text.
			bestEverYearStr = bestEverYearStr.replace("%%%", delegate.dateAsDBString(match.date).substring(0, 4)) + "!";
			if (delegate.language.equalsIgnoreCase("es")) {
				bestEverYearStr = "¡" + bestEverYearStr;
			}
			bestmatchView.setVisibility(RelativeLayout.VISIBLE);
			bestMatchLabel.setText(bestEverYearStr);
			bestMatchLabel.setTextColor(Color.WHITE);
			bestmatchView.setBackgroundColor(Color.parseColor("#575f64"));
			bestmatchView.getBackground().setAlpha(216);
			bestmatchView.bringToFront();
		} else {
			bestmatchView.setVisibility(RelativeLayout.GONE);
		}
		
	}

	
	/**
	 * The dialog dismisses itself 2000 ms after show, through a Handler on the calling thread's
	 * looper.
	 */
	private void showMsg(String msg) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("").setMessage(msg).setIcon(R.drawable.mygroundsround64);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		final Handler handler = new Handler(); 
		final Runnable runnable = new Runnable() {
		    public void run() {
		        dialog.dismiss();
		    } 
		};

		handler.postDelayed(runnable, 2000);

	}
	
	/**
	 * Same auto-dismiss as showMsg, but on a dark theme with the alert icon, and the message is
	 * used as the title.
	 */
	private void showMsgError(String msg) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	    builder.setTitle(msg).setIcon(R.drawable.alert);

	    final AlertDialog dialog = builder.create();
	    dialog.show();
	    final Handler handler = new Handler(); 
	    final Runnable runnable = new Runnable() {
	    	public void run() {
	    		dialog.dismiss();
	    	} 
	    };

	    handler.postDelayed(runnable, 2000);

	}
	
	/**
	 * Loads the image at once when the match is neither egenKamp nor vennKamp, or when the picture
	 * check is already done. Otherwise it asks the server through checkForGroundPic; the reply
	 * sets checkedPicture and comes back here, so the second pass takes the direct branch.
	 */
	private void setGroundPicture() {
		
		Match match = delegate.selectedMatch;
		
		if (((!egenKamp) && (!vennKamp)) || (match.checkedPicture)) {
			
			String finalURLString = "https://grounds.matchapp.example/" + match.ground.dbID + ".jpg";
			
			// The match-visit photo replaces the ground photo when the server reported one. Glide
			// shows the stadion drawable for a null model (fallback) and for a failed load
			// (error).
			if (match.hasPicture) {
				finalURLString = "https://mvpics.matchapp.example/" + match.matchVisitDBID + ".jpg";
			}
			
			Glide.with(getApplicationContext())
					.load(finalURLString)
					.fallback(R.drawable.stadion)
					.error(R.drawable.stadion)
					.into(gPhotoView);
		} else {
			delegate.out2("Asking server for picture");
			checkForGroundPic();  // sets new ground picture when ready
		}
		cameraIcon.bringToFront();
	
	}
	
	private void checkForGroundPic() {
		
		String mvid = delegate.selectedMatch.matchVisitDBID;
		
		delegate.out2("Checking for ground pic for mvid: " + mvid);
		
		// With an empty match-visit ID there is nothing to ask the server. The match is marked
		// checked without a picture, and the method re-enters setGroundPicture once, which now
		// loads the ground photo directly.
		if (mvid.length() == 0) {
			delegate.selectedMatch.hasPicture = false;
			delegate.selectedMatch.checkedPicture = true;
			setGroundPicture();
			return;
		}
		
		// Ask server whether the match visit has a picture
		new CheckForGroundPicTask().execute(delegate.gUserDBID, delegate.gUserSID, mvid);

	}

	/**
	 * The arguments are the user database ID, the session ID and the match-visit ID. They are sent
	 * as URL-encoded form fields in insertion order, which the LinkedHashMap keeps. Any exception
	 * becomes the reply "error", which processMVPic parses as no picture.
	 */
	private class CheckForGroundPicTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... args) {
			
			try {
				URL obj = new URL("https://api.matchapp.example/checkmvpic");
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
	
				HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
	
				Reader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	
				StringBuilder sb = new StringBuilder();
				int c;
				// Reads one char at a time until read returns -1, building the whole reply as one
				// string.
				while ((c = rd.read()) >= 0)
					sb.append((char)c);
				return sb.toString();
				
			} catch (Exception e) {
				delegate.out2(e.toString());
				return "error";
			}
			
		}
		
		/**
		 * Runs on the UI thread, so processMVPic can touch views directly.
		 */
		protected void onPostExecute(String rv) {
			processMVPic(rv);
		}
		
	}

	/**
	 * Returns early if the activity is finishing or destroyed, because the reply may arrive after
	 * the screen is gone. The reply is expected to be a count. "3" sets hasPicture, while "0" or
	 * any non-numeric text such as "error" clears it.
	 */
	private void processMVPic(String rv) {
		
		if (isFinishing()) return;
		if (isDestroyed()) return;
		
		delegate.selectedMatch.checkedPicture = true;
		alreadyHadGroundPicture = false;

		if (rv.equalsIgnoreCase("Server authentication error!")) {
			delegate.selectedMatch.hasPicture = false;
			updateContent();
			return;
		}

		int picCount;
		try {
			picCount = Integer.parseInt(rv);
		} catch (NumberFormatException e) {
			picCount = 0;
		}

		if (picCount == 0) {
			delegate.selectedMatch.hasPicture = false;
		} else {
			delegate.selectedMatch.hasPicture = true;
			alreadyHadGroundPicture = true;
		}
		setGroundPicture();
		
	}

	private void getMVDetails() {
		
		pb.setVisibility(ProgressBar.VISIBLE);

		// The ID starts as matchVisitDBID. It becomes matchDBID when the match is not egenKamp or
		// when a searched match is already registered. vennKamp forces matchVisitDBID back,
		// overriding that choice. checkAttendance applies the same rule.
		String mid = delegate.selectedMatch.matchVisitDBID;
		if (!egenKamp || delegate.selectedMatch.searchMatchAlreadyRegistered) {
			mid = delegate.selectedMatch.matchDBID;
		}
		if (vennKamp) {
			mid = delegate.selectedMatch.matchVisitDBID;
		}

		delegate.out2("Match ID: " + mid);

		new GetMVDetailsTask().execute(delegate.gUserDBID, mid);

	}

	/**
	 * Sends only the user database ID and the chosen match ID, with no session ID. A failure
	 * yields "error", which processMVDetails handles before any splitting.
	 */
	private class GetMVDetailsTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... args) {
			
			try {
				URL obj = new URL("https://api.matchapp.example/getmvdetailswithfriends2");
				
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
	
				HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
	
				Reader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	
				StringBuilder sb = new StringBuilder();
				int c;
				while ((c = rd.read()) >= 0)
					sb.append((char)c);
				return sb.toString();
				
			} catch (Exception e) {
				delegate.out2(e.toString());
				return "error";
			}
			
		}
		
		protected void onPostExecute(String rv) {
			processMVDetails(rv, true);
		}
		
	}

	
	
	
	/**
	 * The reply is split on "%@%@" into fields. Field 0 is a count. Field 1 is a ":"-separated
	 * badge list. Field 2 is friend IDs. Field 3 is attendance, field 4 is info, and fields 5 and
	 * 6 are the home and away scores. Each later field is read in its own try, so a short reply
	 * leaves those match values as they were.
	 */
	private void processMVDetails(String rv, Boolean friendsIncluded) {
		
		if (isFinishing()) return;
		if (isDestroyed()) return;
		
		pb.setVisibility(ProgressBar.INVISIBLE);

		delegate.out2(rv);
		
		// With gotMatchDetails still false, the attendance rows stay hidden until the screen resumes.
		if (rv.equalsIgnoreCase("error")) {
			updateWhoElse();
			mAdapter.notifyDataSetChanged();
			return;
		}
		
		// Split bit by bit
		String[] bits = rv.split("%@%@");
		
		int nol = Integer.parseInt(bits[0]);
		
		// For egenKamp, one is subtracted and the result floored at 0, so a reply count of 1 gives
		// 0 other users.
		if (egenKamp) {
			nol--;
			if (nol < 0) {
				nol = 0;
			}
		}
		
		Match m = delegate.selectedMatch;
		m.numberOfOtherUsers = nol;
		m.checkedNumberOfOtherUsers = true;
		// Cleared first so that repeated fetches replace the badges rather than append to them.
		m.badgeStrings.clear();
		try {
            String[] actioniseries = bits[1].split(":");
            for (String action : actioniseries) {
				if (action.length() == 0) continue;
				String[] actionseries = action.split("#");

				int actionnumber = Integer.parseInt(actionseries[0]);
				String actionnum = actionseries[0];
				String actiontype = actionseries[1];
				String actionInfo = "";
				if (actionseries.length > 2) {
					actionInfo = actionseries[2];
				}
				
				// Badge types 4 and 5 get "%" and the home or away team name appended to their
				// info field, and the entry is rebuilt: "4#t#x" becomes "4#t#x%" followed by the
				// home team's name. The try wraps the whole loop, so a malformed entry stops
				// parsing and keeps only the badges added so far.
				if (actionnumber == 4) {
					actionInfo += "%" + m.homeTeam.name;
					action = actionnum + "#" + actiontype + "#" + actionInfo;
				}
				
				if (actionnumber == 5) {
					actionInfo += "%" + m.awayTeam.name;
					action = actionnum + "#" + actiontype + "#" + actionInfo;
				}
				
				m.badgeStrings.add(action);
			}
        } catch (Exception ignored) {
        }

		// The only caller shown passes true, so the friend, attendance, info and score fields are
		// always read after this point.
		if (!friendsIncluded) {
			mAdapter.notifyDataSetChanged();
			return;
		}
		
		// Cleared for every match, but refilled only for egenKamp. IDs that the delegate cannot
		// resolve to a known friend are logged and skipped.
		m.otherFriends.clear();
		try {
			if (egenKamp) {
				String[] formobj = bits[2].split(":");
				for (String o : formobj) {
					Friend frd = delegate.getFriendByDBID(o);
					if (frd != null) {
						m.otherFriends.add(frd);
					} else {
						delegate.out2("Could not find friend...");
					}
				}
			}
		} catch (Exception ignored) {
		}
		
		try {
			String attendance = bits[3];
			m.attendance = attendance;			
		} catch (Exception ignored) {
		}
		
		// Match info, if entered
		try {
			String matchInfo = bits[4];
			m.info = matchInfo;			
		} catch (Exception ignored) {
		}
		
		// Match scores
		try {

			String homeScoreString = bits[5];  // Team scores
			String awayScoreString = bits[6];
			m.homeScore = Integer.parseInt(homeScoreString);
			m.awayScore = Integer.parseInt(awayScoreString);
			
		} catch (Exception ignored) {
		}

		// Set before updateContent, so that it does not start getMVDetails again and updateWhoElse
		// shows the attendance rows.
		delegate.selectedMatch.gotMatchDetails = true;
		
		updateContent();
		mAdapter.notifyDataSetChanged();
		
		m.mvDetails = rv;
		
	}

	
	
	/**
	 * The flag travels to the task as the string "1" or "0", because AsyncTask arguments here are
	 * all strings.
	 */
	private void checkAttendance(Boolean onlyNumber) {
		
		pb.setVisibility(ProgressBar.VISIBLE);
		
		String mid = delegate.selectedMatch.matchVisitDBID;
		if (!egenKamp || delegate.selectedMatch.searchMatchAlreadyRegistered) {
			mid = delegate.selectedMatch.matchDBID;
		}
		if (vennKamp) {
			mid = delegate.selectedMatch.matchVisitDBID;
		}

		delegate.out2("mid = " + mid);

		String numberOnly = (onlyNumber) ? "1" : "0";
		new CheckAttendanceTask().execute(delegate.gUserDBID, delegate.gUserSID, mid, numberOnly);

	}

	private class CheckAttendanceTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... args) {
			
			Boolean onlyNumber = args[3].equalsIgnoreCase("1");
			String urlString;
			// Reads egenKamp, vennKamp and the match fields from the background thread. The first
			// endpoint is used for non-egenKamp or already-registered searched matches, unless
			// vennKamp is set; otherwise the second is used.
			if ((!egenKamp || delegate.selectedMatch.searchMatchAlreadyRegistered) && !vennKamp) {
				// gammel GH eller søkekamp
				urlString = "https://api.matchapp.example/othermvandre";
			} else {
				// egenregistrert
				urlString = "https://api.matchapp.example/othermv";
			}

			delegate.out2(urlString);
			
			try {
				URL obj = new URL(urlString);

				Map<String, Object> params = new LinkedHashMap<>();

				params.put("gUserDBID", args[0]);
				params.put("gSID", args[1]);
				params.put("mvDBID", args[2]);
				// onlyNumber is sent only when a bare count is wanted. Without it, the server is
				// asked for the JSON user list.
				params.put("gf", "json");
				if (onlyNumber) {
					params.put("onlyNumber", "1");
				}

				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String, Object> param : params.entrySet()) {
					if (postData.length() != 0) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);

				Reader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				StringBuilder sb = new StringBuilder();
				int c;
				while ((c = rd.read()) >= 0)
					sb.append((char)c);
				return sb.toString();
				
			} catch (Exception e) {
				delegate.out2(e.toString());
				return "error";
			}
			
		}
		
		protected void onPostExecute(String rv) {
			processAttendance(rv);
		}
		
	}
	
	
	
	
	/**
	 * Handles several reply shapes in turn. The authentication text shows an error dialog, and
	 * text containing "overall deadline" is ignored. An empty reply resets both attendance flags
	 * and the user list. A reply without "[" is a bare count, and text that is not a number, such
	 * as "error", is dropped silently. Anything else is parsed as a JSON array of users.
	 */
	private void processAttendance(String rv) {
		
		if (isFinishing()) return;
		if (isDestroyed()) return;
		
		pb.setVisibility(ProgressBar.INVISIBLE);

		delegate.out2("Result: " + rv);
		
		if (rv.equalsIgnoreCase("Server authentication error!")) {
			showMsgError((String) getResources().getText(R.string.servererror));
			return;
		}

        if (rv.indexOf("overall deadline") > -1) {
			return;
        }

		if (rv.length() == 0) {
			delegate.selectedMatch.checkedNumberOfOtherUsers = false;
			delegate.selectedMatch.checkedOtherUsers = false;
			delegate.selectedMatch.otherUsers.clear();
			mAdapter.notifyDataSetChanged();
			return;
		}
			
		if (rv.indexOf("[") == -1) {
			int peopleThere;
			try {
				peopleThere = Integer.parseInt(rv);
			} catch (Exception Ex) {
				return;
			}
			delegate.selectedMatch.numberOfOtherUsers = peopleThere;
			delegate.selectedMatch.checkedNumberOfOtherUsers = true;
			return;
		}

		delegate.out2(rv);

		JSONArray arr;
		try {
			arr = new JSONArray(rv);
			// An empty array marks the list as checked without opening UserListActivity, so later
			// taps on the who-else row stop at its zero check.
			if (arr.length() == 0) {
				delegate.selectedMatch.checkedOtherUsers = true;
				delegate.selectedMatch.otherUsers.clear();
				mAdapter.notifyDataSetChanged();
				return;
			}
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				User u = new User(obj.getString("dbid"));
				// The current user is left out of the list by database ID.
				if (!u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
					u.firstName = obj.getString("fn");
					u.lastName = obj.getString("ln");
					u.nat = obj.getString("nat");
					u.country = delegate.getNatCountry(u.nat);
					u.hasProfilePicture = (Integer.parseInt(obj.getString("pp")) == 1);
					delegate.selectedMatch.otherUsers.add(u);
				}
			}
			// Present via UserListActivity
		} catch (Exception e) {
			delegate.out2(e.toString());
			return;
		}
		// Set only after the whole array parsed; any parse exception returns before this point.
		// UserListActivity is then opened with no FR extra.
		delegate.selectedMatch.checkedOtherUsers = true;

		Intent myIntent = new Intent(HistMatchActivity.this, UserListActivity.class);
		startActivity(myIntent);

	}
	
	
}  // EOF HistMatchActivity
