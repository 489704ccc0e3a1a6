/*
 * Shows the list of languages the app offers, lets the user pick one or the automatic entry, and
 * stores the choice. onCreate fills three lists that are read by row position: language codes,
 * display names and numbers used to find each row's icon drawable. The adapter builds each row
 * from these lists and highlights the active choice, which it reads from the shared application
 * object. A tap stores the choice in shared preferences, switches this activity's and the
 * application's resources to the new locale, reloads application data and recreates the activity
 * so every view shows the new strings.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This Activity class implements the screen with the list of all languages supported by the App.
 * 
 */
public class LanguageActivity extends AppCompatActivity {
	
	private TextView headerText;
	private ProgressBar pb;
	private ListView langList;
	private MyAdapter mAdapter;
	/**
	 * langs, langNames and langCountries describe the same row at the same index. A new language
	 * must be appended to all three at the same position, or rows get the wrong label or icon, or
	 * fail on a shorter list.
	 */
	private ArrayList<String> langs;
    private ArrayList<String> langNames;
    private ArrayList<String> langCountries;
	
	/**
	 * Application-wide state. The click handler writes languageSelected and language; the adapter
	 * reads them; updateResources reads defaultLanguage.
	 */
	private GroundhopperApplication delegate;

	
	/**
	 * Callback method to save the instance state of this Activity. Currently no data is saved to the bundleInstance.
	 */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundleInstance) {
    	super.onSaveInstanceState(bundleInstance);
    }

	/**
	 * Callback method to restore the instance state of this Activity. Currently no data is restored from the bundleInstance.
	 */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle bundleInstance) {
    	super.onRestoreInstanceState(bundleInstance);
    }

	/**
	 * Callback method of this Activity.
	 * Restarts the App if the Application/delegate is not initiated.
	 * Prepares and intitializes the ListView for the language list.
	 */
	@Override
	public void onCreate(Bundle bundleInstance) {
		// Called before setContentView, because a window feature has to be requested before any
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundleInstance);
		this.setContentView(R.layout.yearpicker);

		delegate = (GroundhopperApplication)this.getApplicationContext();
		
		// Without an initiated application object, the package's launch intent is restarted on top
		// of a cleared stack. The return skips the view setup, which depends on that state.
		if (delegate == null || !delegate.initiated) {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}

		headerText = (TextView)findViewById(R.id.headerText);
		headerText.setText((String)getResources().getText(R.string.lang));
		pb= (ProgressBar)findViewById(R.id.pbar);
		pb.setVisibility(View.GONE);
		langs = new ArrayList<>();
        langNames = new ArrayList<>();
        langCountries = new ArrayList<>();
        // Index 0 is the automatic entry. The handler and the adapter treat position 0 separately,
        // so its code is never turned into a locale.
        langs.add("standard");
        langs.add("da");
        langs.add("de");
        langs.add("en");
        langs.add("es");
        langs.add("fr");
        langs.add("it");
        langs.add("hu");
		langs.add("nl");
		langs.add("nb");
		langs.add("pl");
        langs.add("br");
		langs.add("pt");
		langs.add("fi");
		langs.add("sv");
        langs.add("tr");
        langs.add("cs");
        langs.add("el");
        langs.add("ru");
        langs.add("ja");
        langs.add("ko");
        langNames.add("standard");
        langNames.add("Dansk");
        langNames.add("Deutsch");
        langNames.add("English");
        langNames.add("Español");
        langNames.add("Français");
        langNames.add("Italiano");
        langNames.add("Magyar");
		langNames.add("Nederlands");
        langNames.add("Norsk");
		langNames.add("Polski");
        langNames.add("Português (BR)");
		langNames.add("Português (PT)");
		langNames.add("Suomi");
        langNames.add("Svenska");
		langNames.add("Türkçe");
        langNames.add("Čeština");
        langNames.add("Ελληνικά");
        langNames.add("Русский");
        langNames.add("日本語");
        langNames.add("한국어");
        // getView prefixes each value with "c" to look up a drawable by name. For example, index 1
        // "5001" looks for R.drawable.c5001.
        langCountries.add("0");
        langCountries.add("5001");
        langCountries.add("3001");
        langCountries.add("5828723488063488");
        langCountries.add("3002");
        langCountries.add("4002");
        langCountries.add("6001");
        langCountries.add("363001");
		langCountries.add("4001");
        langCountries.add("1");
		langCountries.add("286001");
        langCountries.add("1587042");
		langCountries.add("76012");
		langCountries.add("15");
        langCountries.add("1001");
		langCountries.add("816008");
        langCountries.add("385001");
        langCountries.add("691001");
        langCountries.add("880025");
        langCountries.add("1582027");
        langCountries.add("1556207");
        langList = (ListView)findViewById(R.id.yearlist);
		mAdapter = new MyAdapter();
		langList.setAdapter(mAdapter);

		langList.setOnItemClickListener(new OnItemClickListener() {

			/**
			 * Callback method handling the user selecting one of the languages. Stores the selected language as preference.
			 * If the user selects the standard language, the default language is used.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If the automatic entry is tapped while nothing is selected, the handler returns
				// early and the activity is not recreated.
				if (position == 0) { // standard
					if (!delegate.languageSelected) {
						return;
					}
					delegate.languageSelected = false;

					GroundhopperApplication userdata = delegate;
					SharedPreferences li = getSharedPreferences("GroundhopperPrefsFile", 0);

					SharedPreferences.Editor localelistener = li.edit();
					// An empty string in the preferences means no explicit choice.
					// updateResources("") then falls back to delegate.defaultLanguage.
					localelistener.putString("selectedLanguage", "");
					// commit writes the preference synchronously, so it is stored before recreate
					// rebuilds the screen.
					localelistener.commit();
					// The order matters: first the locale of this context changes, then the
					// application reloads its locale-dependent data, then recreate rebuilds the
					// views so they read strings in the new locale.
					updateResources(LanguageActivity.this, "");
					delegate.reloadNationalTeamsGson();
					delegate.updateResources("");
					delegate.updateConfedNames();
					recreate(); // reload all views!
				} else {
					String language = langs.get(position);
					// Tapping the language that is already active changes nothing. Codes are
					// compared case-insensitively.
					if (delegate.languageSelected && language.equalsIgnoreCase(delegate.language)) {
						return;
					}
					delegate.languageSelected = true;
					// This is set before the resources are updated, so the recreated list
					// highlights the new row.
					delegate.language = language;

					GroundhopperApplication userdata = delegate;
					SharedPreferences li = getSharedPreferences("GroundhopperPrefsFile", 0);
					SharedPreferences.Editor localelistener = li.edit();
					localelistener.putString("selectedLanguage", language);
					localelistener.commit();
					updateResources(LanguageActivity.this, language);
					delegate.reloadNationalTeamsGson();
					delegate.updateResources(language);
					delegate.updateConfedNames();
					recreate(); // reload all views!
				}
			}});

	}

	/**
	 * Callback method of this Activity.
	 * Updates the list of language items.
 	*/
	@Override
	public void onResume() {
		super.onResume();
		// If the application state is missing, the user is sent to UserDrawerActivity and this
		// screen closes.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserDrawerActivity.class);
			startActivity(intent);
			finish();
		} else {
			// uiMode is masked to its night bits. Dark system bar icons are requested only when
			// night mode is off.
			boolean isNight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
			Window window = getWindow();
			GroundhopperApplication.updateSystemBarIcons(window, !isNight, this);

			// Zero resource ids turn off the transition animation.
			overridePendingTransition(0, 0);
			// Redraws every row so the highlight matches the current application state.
			mAdapter.notifyDataSetChanged();
		}
	}
		

	/**
	 * This calbback method overrides the default Activity method.
	 * This way the App will not switch the Activity layout on orientation change events.
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	/**
	 * Switches the locale of the given context's resources to the given language,
	 * or to the default language of the Application/delegate if the language is empty.
	 */
	private boolean updateResources(Context context, String language) {
		Locale locale;
		// A non-empty code becomes a locale directly, for example "de" becomes new Locale("de").
		// An empty code uses delegate.defaultLanguage.
		if (language.length() > 0) {
			locale = new Locale(language);
			// Changes the process-wide default locale, so default-locale formatting elsewhere in
			// the app follows the choice.
			Locale.setDefault(locale);
		} else { // Default Locale
			locale = new Locale(delegate.defaultLanguage);
			Locale.setDefault(locale);
		}
		
    	Resources resources = context.getResources();
    	Configuration config = resources.getConfiguration();
    	config.locale = locale;
    	// Writes the changed configuration back into the resources, so later getText calls on this
    	// context resolve strings for the new locale.
    	resources.updateConfiguration(config, resources.getDisplayMetrics());

		return true;
	}

    
	/**
	 * This inner class implements the ListView adapter for the language list.
	 * 
     */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			// The inflater is fetched once and reused by every getView call.
			mInflater = (LayoutInflater)LanguageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
        public int getCount() {
			// The row count comes from langs, so langNames and langCountries must have at least as
			// many entries.
			return langs.size();
		}

		@Override
    	public long getItemId(int position) {
			return position;
		}

		@Override
    	public String getItem(int position) {
			return "";
		}

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView. Each row is therefore
			// styled from scratch, and no highlight carries over from a recycled view.
			convertView = mInflater.inflate(R.layout.logocell1, parent, false);
			ImageView countryImage = (ImageView)convertView.findViewById(R.id.cellicon);
			TextView label = (TextView)convertView.findViewById(R.id.tctext);
			if (position == 0) {
				// Row 0 takes its label from the localized automatic string, not from langNames.
				label.setText((String)getResources().getText(R.string.automatic));
			} else {
				label.setText(langNames.get(position));
			}
			label.setTextColor(getResources().getColor(R.color.blacklabelcolor));
			String name = "c" + langCountries.get(position);
			Field field;
			int src = -1;
		    try {
		       // Reflection reads the static id field of R.drawable with the built name. If the
		       // field is missing, an exception is caught, src stays -1 and the layout's default
		       // image is kept.
		       field = R.drawable.class.getField(name);
		       src = field.getInt(null);
		    } catch (Exception e) {
		    }
			if (src > -1) {
				countryImage.setImageResource(src);
			}
			// The plain background is set first, and the highlight below overrides it on at most
			// the matching row.
			convertView.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));
			// When no language is chosen, only row 0 is highlighted. Otherwise the row whose code
			// matches delegate.language, ignoring case, is highlighted.
			if (!delegate.languageSelected) {
				if (position == 0) {
					convertView.setBackgroundColor(Color.parseColor("#007d5c"));
					label.setTextColor(Color.WHITE);
				}				
			} else {
				if (langs.get(position).equalsIgnoreCase(delegate.language)) {
					convertView.setBackgroundColor(Color.parseColor("#007d5c"));
					label.setTextColor(Color.WHITE);
				}
			}
			return convertView;
		}
	}


}
