/*
 * Shows a badge earned for the match held in the application's selectedMatch and lets the user
 * share it as a screenshot. onCreate binds the views and wires the share button. That button hides
 * itself, renders the window's root view into a bitmap through screenShot, asks the application
 * for a Uri to that bitmap and offers it in a send chooser. onResume first sends the user to
 * UserDrawerActivity if the application is not initiated. It then reads the "badgetype" and
 * "leagueID" extras and picks a branch that fills the header, caption and flag from selectedMatch,
 * the leagues map or a Badge matched in selectedMatch.badges.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

public class BadgeActivity extends Activity{

    private GroundhopperApplication delegate;

    private TextView tvHeader;
    private TextView tvLeague;
    private ImageView ivFlag;
    private ImageView badgeImage;

    private TextView dateLabel;
    private TextView matchLabel;
    private TextView groundLabel;

    private Button shareButton;

    /**
     * Badge type taken from the "badgetype" extra; Bundle.getInt yields 0 when the key is absent,
     * which selects the league-completion branch.
     */
    private int shareType=0;
    /**
     * Only read by type 518, as the key into delegate.leagues; it becomes null if the extras hold
     * no "leagueID" string.
     */
    private String leagueID = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        this.getApplication().setTheme(R.style.Theme_Grey);
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.badge);

		// The cast assumes the application class is GroundhopperApplication; every later step
		// reads shared state through this field.
		delegate = (GroundhopperApplication)this.getApplicationContext();

		tvHeader = (TextView) findViewById(R.id.headingtext);
		tvLeague = (TextView) findViewById(R.id.leaguename);
		ivFlag = (ImageView) findViewById(R.id.flag);
		badgeImage = (ImageView) findViewById(R.id.badgeimage);


		dateLabel = (TextView) findViewById(R.id.dateLabel);
		matchLabel = (TextView) findViewById(R.id.matchLabel);
		groundLabel = (TextView) findViewById(R.id.groundLabel);

		shareButton = (Button) findViewById(R.id.sharebutton);

		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Hidden before the capture so the button is not part of the shared image;
                // onResume makes it visible again when the chooser returns.
                shareButton.setVisibility(View.INVISIBLE);

			    Bitmap imageToSend = screenShot(getWindow().getDecorView().getRootView());

				Uri uri = delegate.getLocalBitmapUri(imageToSend);
				// With a null Uri nothing is shared and the button stays invisible until the next
				// onResume.
				if(uri != null) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.setType("image/png");
					startActivity(Intent.createChooser(shareIntent, null));
				}

            }
		});


	}
	
	@Override 
	public void onResume() {
		super.onResume();

		// Guards against the application state being empty, for example after the process was
		// recreated, and returns so that nothing below reads selectedMatch.
		if(delegate == null || !delegate.initiated){
			Intent intent = new Intent(BadgeActivity.this, UserDrawerActivity.class);
			startActivity(intent);
			finish();
			return;
		}

        // Match status bar icons to night mode
        boolean isDark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Passes true only when the configuration is not in night mode.
        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !isDark, this);

		Bundle extras = this.getIntent().getExtras();
		// Without extras, the match labels and badge views keep their layout defaults and the
		// share button keeps its current visibility.
		if(extras == null)
			return;

        shareButton.setVisibility(View.VISIBLE);
		shareType = extras.getInt("badgetype");
		try{
			leagueID = extras.getString("leagueID");
		}catch(Exception e){
		}

        // The date, match and ground labels are filled for every badge type, so selectedMatch must
        // be set before this activity resumes.
        Match selectedMatch = delegate.selectedMatch;

        dateLabel.setText(delegate.dateAsString(selectedMatch.date));
        matchLabel.setText(selectedMatch.homeTeam.name + " - " + selectedMatch.awayTeam.name);
        groundLabel.setText(selectedMatch.ground.name);


		if(shareType == 0){
			// Badge artwork is fetched by type, for example type 0 loads "b0.png"; Glide loads
			// asynchronously and fills the ImageView when the download finishes.
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			League completedLeague = delegate.selectedMatch.badgeCompleteLeague;

			tvHeader.setText(getResources().getText(R.string.youcomplete));
			String txtSection = completedLeague.name.toUpperCase();
			tvLeague.setText(txtSection);

			String countryURL = "https://storage.googleapis.com/ghlogos/c" + completedLeague.pCountry.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 518){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			League completedLeague = delegate.leagues.get(leagueID);

			tvHeader.setText(getResources().getText(R.string.youcompleteclubs));
			String txtSection = completedLeague.name.toUpperCase();
			tvLeague.setText(txtSection);

			String countryURL = "https://ghlogos.futbology.app/c" + completedLeague.pCountry.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 2){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			// The string resource carries a "%%%" placeholder that is replaced by the count, so a
			// badgeCountries of 12 turns "%%%" into "12".
			String headerText = ((String) getResources().getText(R.string.youcountry)).replace("%%%", delegate.selectedMatch.badgeCountries + "");
			tvHeader.setText(headerText);
			Country country = delegate.selectedMatch.ground.pCountry;
			tvLeague.setText(country.name.toUpperCase());

			String countryURL = "https://ghlogos.futbology.app/c" + country.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 21){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			String headerText = ((String) getResources().getText(R.string.youmatches)).replace("%%%", delegate.selectedMatch.badgeMatchVisits + "");
			tvHeader.setText(headerText);
			Country country = delegate.selectedMatch.ground.pCountry;
			tvLeague.setText(country.name.toUpperCase());

			String countryURL = "https://ghlogos.futbology.app/c" + country.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 1){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			Ground ground = delegate.selectedMatch.ground;
			String headerText = ((String) getResources().getText(R.string.yougroundanniv)).replace("%%%", delegate.selectedMatch.badgeGroundAnniversaryVisits + "");
			tvHeader.setText(headerText);
			tvLeague.setText(ground.name.toUpperCase());

			String countryURL = "https://ghlogos.futbology.app/c" + ground.pCountry.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 3){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			Ground ground = delegate.selectedMatch.ground;
			String headerText = ((String) getResources().getText(R.string.youground)).replace("%%%", delegate.selectedMatch.badgeGrounds + "");
			tvHeader.setText(headerText);
			tvLeague.setText(ground.name.toUpperCase());

			String countryURL = "https://ghlogos.futbology.app/c" + ground.pCountry.dbID + ".png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 4){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			Club club = delegate.selectedMatch.homeTeam;
			String headerText = ((String) getResources().getText(R.string.youclub)).replace("%%%", delegate.selectedMatch.badgeHTMatches + "");
			tvHeader.setText(headerText);
			tvLeague.setText(club.name.toUpperCase());

			// For national teams the flag of the country from getNKCountry(club.nk) is shown;
			// other clubs show their logo, named by the club's dbID.
			if(club.nationalTeam){
				String countryURL = "https://ghlogos.futbology.app/c" + delegate.getNKCountry(club.nk).dbID + ".png";
				Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
			}else{
				String clubURL = "https://ghlogos.futbology.app/"  + club.dbID + ".png";
				Glide.with(getApplicationContext()).load(clubURL).into(ivFlag);
			}
		}else if(shareType == 5){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

			Club club = delegate.selectedMatch.awayTeam;
			String headerText = ((String) getResources().getText(R.string.youclub)).replace("%%%", delegate.selectedMatch.badgeATMatches + "");
			tvHeader.setText(headerText);
			tvLeague.setText(club.name.toUpperCase());

			if(club.nationalTeam){
				String countryURL = "https://ghlogos.futbology.app/c" + delegate.getNKCountry(club.nk).dbID + ".png";
				Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
			}else{
				String clubURL = "https://ghlogos.futbology.app/"  + club.dbID + ".png";
				Glide.with(getApplicationContext()).load(clubURL).into(ivFlag);
			}
		}else if(shareType == 80){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);
			tvHeader.setText(getResources().getText(R.string.youcomplete92));
			String countryURL = "https://ghlogos.futbology.app/c2001.png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else if(shareType == 81){
			String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
			Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);
			tvHeader.setText(getResources().getText(R.string.youcomplete42));
			String countryURL = "https://ghlogos.futbology.app/c37008.png";
			Glide.with(getApplicationContext()).load(countryURL).into(ivFlag);
		}else{
			// Any other type is looked up in the match's badge list, and the first entry with an
			// equal type wins; with no match the badge views are left empty.
			Badge selectedBadge = null;
			Iterable<Badge> badgeList = delegate.selectedMatch.badges;
			// Types 1000 to 2999 also use a category badge, and their artwork name adds the
			// badge's txt, so type 1500 with txt "10" loads "b1500_10.png".
			if(shareType > 999 && shareType < 3000){
				for(Badge badge : badgeList){
					if (badge.type == shareType){
						selectedBadge = badge;
						break;
					}
				}

				// The category is fetched even when no badge in the list matches; its club decides
				// the flag and the streak caption.
				Badge categoryBadge = delegate.getBadgeCategoryForType(shareType);
				Club club = categoryBadge.club;

				if(selectedBadge != null){
					String badgeURL = "https://ghlogos.futbology.app/b" + shareType + "_" + selectedBadge.txt + ".png";
					Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);
					// The size is set in pixels: 418 × 1.6 = 668.8, rounded up to 669 for both
					// sides.
					badgeImage.getLayoutParams().width = (int)Math.ceil(418*1.6f);
					badgeImage.getLayoutParams().height = (int)Math.ceil(418*1.6f);

					tvHeader.setText(selectedBadge.header);
					tvLeague.setText(selectedBadge.translatedText.toUpperCase());

					// Streak categories replace the header with the youstreak text filled with the
					// badge's txt and show the club name, not uppercased, as the caption.
					if(categoryBadge.txt.contains("Streak")){
						String headerText = ((String) getResources().getText(R.string.youstreak)).replace("%%%", selectedBadge.txt);
						tvHeader.setText(headerText);
						tvLeague.setText(club.name);
					}

					if(club != null){
						String clubURL = "https://ghlogos.futbology.app/" + club.dbID + ".png";
						Glide.with(getApplicationContext()).load(clubURL).into(ivFlag);
					}
				}
			}else{
				for(Badge badge : badgeList){
					if (badge.type == shareType){
						selectedBadge = badge;
						break;
					}
				}

				if(selectedBadge != null){
					String badgeURL = "https://ghlogos.futbology.app/b" + shareType + ".png";
					Glide.with(getApplicationContext()).load(badgeURL).into(badgeImage);

					// 340 × 1.6 gives 544 wide and 418 × 1.6 gives 669 high, a taller badge than
					// the square one above.
					badgeImage.getLayoutParams().width = (int)Math.ceil(340*1.6f);
					badgeImage.getLayoutParams().height = (int)Math.ceil(418*1.6f);

					tvHeader.setText(selectedBadge.header);
					tvLeague.setText(selectedBadge.txt.toUpperCase());

					// The flag country is chosen in this order: an icon of "g" means the ground's
					// country; types 600 to 999 look the icon up in the countries map; anything
					// else uses the home team's country, or its national country for national
					// teams.
					Country country = null;
					if(selectedBadge.icon.equalsIgnoreCase("g"))
						country = delegate.selectedMatch.ground.pCountry;
					else if(shareType > 599 && shareType < 1000){
						country = delegate.countries.get(selectedBadge.icon);
					}else{
						Club club = delegate.selectedMatch.homeTeam;
						if(club.nationalTeam)
							country = delegate.getNKCountry(club.nk);
						else
							country = club.pCountry;
					}

					// Flag drawables in the library are named "c" + country id
					String drawableIDString = "c" + country.dbID;
					// The value -1 marks "not found"; the resource ID is read by reflection from
					// the library's static drawable field named like "c" + dbID, and a missing
					// field leaves -1 so the flag view stays unchanged.
					int drawableID = -1;

					try {
						drawableID = com.valdemex.ghlib.R.drawable.class.getField(drawableIDString).getInt(null);
					} catch (Exception e) {
					}

					if(drawableID > -1)
						ivFlag.setImageResource(drawableID);
				}
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces portrait orientation again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its current size; the view must already be laid
     * out, because Bitmap.createBitmap throws on a width or height of 0.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Because super is not called, the views' own state is not kept either; onResume rebuilds
     * everything from the intent and the application.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Instance state is not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Instance state is not restored
    }

}
