/*
 * Takes a club name typed by the user and turns it into a new user-added Club with a generated id.
 * It then makes that club the home or away side of the match being edited in the shared
 * application object. onCreate and onResume both check that the application state is initialised
 * before doing any view work. Only the done listener changes state, in a fixed order: clean the
 * text, bump the counter, register and save the club, assign it, set teamSelected, then finish.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Club;

/**
 * Types the name of a club the user adds himself (one the app doesn't know). The new club gets
 * the next "a<n>" id, joins delegate.addedClubs and becomes the home or away team being picked
 * for selectedMatch; the server learns it when the match is stored.
 */
public class ClubNameActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private EditText etName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.getApplication().setTheme(R.style.Theme_Grey);
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

        delegate = (GroundhopperApplication) getApplicationContext();
        // Without initialised application state the app is restarted from its launcher entry with
        // CLEAR_TOP, and nothing below runs.
        if (delegate == null || !delegate.initiated) {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }
        Button doneButton = (Button) findViewById(R.id.barbutton);
        doneButton.setOnClickListener(done);
        doneButton.setText(getResources().getText(R.string.done));

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getResources().getText(R.string.addclub));

        etName = (EditText) findViewById(R.id.utfinfo);
        etName.setSingleLine(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, uninitialised state leads to UserDrawerActivity instead of a relaunch.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

    View.OnClickListener done = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = delegate.trimws(etName.getText().toString());
            // "|" and "%%" separate the fields and entries of the added-clubs list.
            name = name.replace("|", " ").replace("%", " ");
            // Empty input does nothing: no id is used, nothing is saved and the screen stays open.
            if (name.length() == 0) {
                return;
            }
            // The counter is incremented before use, so each accepted name takes the next number:
            // with addClubIndex at 4 the new club gets "a5".
            delegate.addClubIndex++;
            Club c = new Club(name);
            c.dbID = "a" + delegate.addClubIndex;
            c.addedByUser = true;
            delegate.addedClubs.put(c.dbID, c);
            delegate.saveAddedClubs();
            // A teamBeingSelected of 0 means the home side; any other value sets the away side.
            if (delegate.teamBeingSelected == 0) {
                delegate.selectedMatch.homeTeam = c;
            } else {
                delegate.selectedMatch.awayTeam = c;
            }
            // teamSelected is set only on this path; empty input leaves it unchanged.
            delegate.teamSelected = true;
            finish();
        }
    };
}
