/*
 * Screen for editing search settings that live as plain fields on the shared
 * GroundhopperApplication: search date, gender filter, minimum league level, the unvisited-grounds
 * filter and the search position. Widgets write straight into those fields and set
 * searchParamsChanged or searchDateChanged. onResume clears searchParamsChanged, then reloads
 * every widget from the application, recomputes ground distances for the active location and
 * reverse-geocodes it into a place label. The activity is itself the
 * DatePickerDialog.OnDateSetListener and turns picked dates into searchDate in onDateSet.
 */
package com.valdemex.groundhopper;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.RangeSlider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchSettingsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Shared application state that every control here reads and writes; set in onCreate and
     * checked for null in onResume.
     */
    private GroundhopperApplication delegate;
    /**
     * Captured once in onCreate, so it keeps that moment's time and is the fallback for every
     * empty or past search date.
     */
    private Date today;
    private RangeSlider theSlider;
    private RadioButton rbBoth, rbMen, rbWomen;
    private LinearLayout llSearchDate;
    private TextView tvDate, tvPosition;
    private CheckBox cbVisited;
    private Button okButton;
    /**
     * Location whose place name is shown: the device location or the chosen search location,
     * picked in onResume.
     */
    private Location loc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchsettings3);
        delegate = (com.valdemex.groundhopper.GroundhopperApplication) getApplicationContext();
        TextView headerTv = (TextView) findViewById(R.id.ssdateheader);
        headerTv.setText(getResources().getText(R.string.date) + ":");

        theSlider = (RangeSlider) findViewById(R.id.theslider);

        rbBoth = (RadioButton) findViewById(R.id.rbBoth);
        rbMen = (RadioButton) findViewById(R.id.rbMen);
        rbWomen = (RadioButton) findViewById(R.id.rbWomen);

        llSearchDate = (LinearLayout) findViewById(R.id.llSearchDate);
        tvDate = (TextView) findViewById(R.id.tvDate);

        today = new Date();
        String currentDateString = delegate.dateAsString(today);
        tvDate.setText(currentDateString);

        okButton = findViewById(R.id.settingsokbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        llSearchDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateDialog dateDialog = new DateDialog();
                delegate.out2("Search date: " + delegate.searchDate);
                // Date.equals compares exact milliseconds, so the picker is preset only when
                // searchDate is not the very same instant captured in today.
                if (!delegate.searchDate.equals(today)) {
                    // Set the date in the date picker dialogue to searchDate
                    Calendar c = Calendar.getInstance();
                    c.setTime(delegate.searchDate);
                    int year = c.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so a March date gives 2, and it is passed on
                    // unchanged.
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    delegate.out2("Y m d " + year + " " + month + " " + day);
                    dateDialog.setDate(year, month, day);
                }
                dateDialog.show(getSupportFragmentManager(), "DATE PICK");
            }
        });

        cbVisited = (CheckBox) findViewById(R.id.cbvisited);
        cbVisited.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reading isChecked inside the click listener gives the state after the toggle.
                delegate.showUnvisitedGrounds = cbVisited.isChecked();
                delegate.searchParamsChanged = true;
                delegate.out2("Show unvisited grounds only: " + delegate.showUnvisitedGrounds);
            }
        });

        tvPosition = (TextView) findViewById(R.id.searchposition);
        tvPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mapIntent = new Intent(SearchSettingsActivity.this, PositionMapActivity.class);
                startActivity(mapIntent);
            }
        });

        theSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // Only the first thumb counts; the cast truncates, so 2.0 becomes level 2. The
                // flag is set only when the integer level really differs, so an event that leaves
                // the level unchanged does not mark the search as changed.
                float sliderValue = theSlider.getValues().get(0);
                if (delegate.minLeagueLevel != (int) sliderValue) {
                    delegate.minLeagueLevel = (int)sliderValue;
                    delegate.searchParamsChanged = true;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing or uninitiated application object means settings are unavailable, so the app
        // relaunches from its launcher intent with CLEAR_TOP and this screen closes without
        // touching any fields.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        else {
            // Zero animations make the return to this screen appear instantly.
            overridePendingTransition(0,0);
        }

        // Check if we are in dark mode and set system buttons to dark or light
        boolean isDarkThemeOn = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Dark theme gets light bar icons and light theme gets dark ones, so the flag is the
        // inverse of night mode.
        boolean systemButtonsTheme = !isDarkThemeOn;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), systemButtonsTheme, this);

        if (delegate.searchDate == null) {
            delegate.searchDate = today;
        }
        String currentDateString = delegate.dateAsString(delegate.searchDate);
        tvDate.setText(currentDateString);

        // Change tracking starts over on every resume, including the return from the map screen;
        // only edits made after this point set it.
        delegate.searchParamsChanged = false;

        rbBoth.setText(getResources().getText(R.string.both));
        rbMen.setText(getResources().getText(R.string.onlymen));
        rbWomen.setText(getResources().getText(R.string.onlywomen));
        // Any selectedGender other than kBoth or kOnlyMen falls through to the women button.
        if(delegate.selectedGender == GroundhopperApplication.kBoth)
        {
            rbBoth.setChecked(true);
        }
        else if(delegate.selectedGender == GroundhopperApplication.kOnlyMen)
        {
            rbMen.setChecked(true);
        }
        else
        {
            rbWomen.setChecked(true);
        }

        cbVisited.setChecked(delegate.showUnvisitedGrounds);

        float levelMin = (float) delegate.minLeagueLevel;
        theSlider.setValues(levelMin);

        // With no search location chosen, distances are measured from the device location;
        // otherwise from searchLocation. A null location skips the distance update and later shows
        // "?".
        if (!delegate.searchLocationSet) {
            loc = delegate.myLocation;
            if (loc != null) {
                delegate.calculateGroundDistances("SearchSettings onResume");
                delegate.out2("My location: " + loc.getLatitude() + ", " + loc.getLongitude());
            }
        }
        else {
            loc = delegate.searchLocation;
            if (loc != null) {
                delegate.calculateGroundDistancesAtSearchLocation();
                delegate.out2("Search location: " + loc.getLatitude() + ", " + loc.getLongitude());
            }
        }
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = null;
        Address address = null;
        if (loc != null) {
            try {
                // Asks for at most one address; any exception is logged and leaves addresses null,
                // which leads to the "?" label.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (Exception e) {
                delegate.out2(e.toString());
            }

            String countryName = null;
            String city = null;
            String subregion = null;
            String fullAddress = "";
            if (addresses != null) {
                address = addresses.isEmpty() ? null : addresses.get(0);
                countryName = address != null ? address.getCountryName() : null;
                city = address != null ? address.getLocality() : null;
                subregion = address != null ? address.getSubLocality() : null;
            }

            if (city == null && countryName == null && subregion == null) {
                fullAddress = "?";
                tvPosition.setText(fullAddress);
            } else {
                // Parts join in subregion, city, country order, so "A", "B", "C" give "A, B, C",
                // while a city alone gives "B, " with its trailing separator.
                String part1 = (subregion != null ? subregion + ", " : "");
                String part2 = (city != null ? city + ", " : "");
                String part3 = (countryName == null ? "" : countryName);
                fullAddress = part1 + part2 + part3;
                if (fullAddress.length() == 0) {
                    fullAddress = "?";
                }
                tvPosition.setText(fullAddress);
            }
        } else {
            tvPosition.setText("?");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Only a button reporting checked writes selectedGender; an unchecked view or an unknown id
     * changes nothing.
     */
    public void onRadioButtonClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.rbBoth:
                if (checked)
                    delegate.selectedGender = GroundhopperApplication.kBoth;
                break;
            case R.id.rbMen:
                if (checked)
                    delegate.selectedGender = GroundhopperApplication.kOnlyMen;
                break;
            case R.id.rbWomen:
                if (checked)
                    delegate.selectedGender = GroundhopperApplication.kOnlyWomen;
                break;
        }
    }

    /**
     * Leaving out the super call means no view state is saved, so the widgets rely on onResume
     * reloading them from the application object.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The calendar keeps the current time of day and only its date fields are replaced by the
        // picked values.
        Calendar c = Calendar.getInstance();
        Date searchedBefore = delegate.searchDate;
        c.set(year, month, dayOfMonth);
        delegate.searchDate = c.getTime();
        long millis = System.currentTimeMillis();
        // Check if the set date is before today
        // If so then reset to today (a change when another day was searched before)
        if (millis > delegate.searchDate.getTime()) {
            delegate.searchDate = today;
            delegate.searchDateChanged = delegate.searchDateChanged
                    || !delegate.dateAsDBString(searchedBefore).equals(delegate.dateAsDBString(today));
        }
        else {
            delegate.searchDateChanged = true;
            if (delegate.searchDate == null) {
                delegate.searchDate = today;
            }
        }
        if (delegate.searchDate == null) {
            delegate.searchDate = today;
        }
        // The label always shows the final searchDate, including after a snap back to today.
        tvDate.setText(delegate.dateAsString(delegate.searchDate));
    }

}
