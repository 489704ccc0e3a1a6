/*
 * Lets the user edit the info text of the application's selected match. The text is loaded into
 * the EditText on every onResume and written back to delegate.selectedMatch.info only when the bar
 * button is pressed, which also closes the screen. Leaving the screen any other way keeps the old
 * text.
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

public class NotesActivity extends AppCompatActivity {

    private Button doneButton;
    private GroundhopperApplication delegate;
    private EditText utfInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // because a window feature must be requested before content is added.
        this.getApplication().setTheme(R.style.Theme_Grey);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

        delegate = (GroundhopperApplication) getApplicationContext();
        // Without initialised application state, the launcher activity is started with CLEAR_TOP.
        // finish() does not return from onCreate, so it returns right after; the view setup below
        // does not run.
        if (delegate == null || !delegate.initiated) {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();
            return;
        }
        doneButton = (Button) findViewById(R.id.barbutton);
        doneButton.setOnClickListener(done);
        doneButton.setText(getResources().getText(R.string.done));

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getResources().getText(R.string.notes));

        utfInfo = (EditText) findViewById((R.id.utfinfo));
    }

    @Override
    public void onResume() {
        super.onResume();
        // This second guard starts UserDrawerActivity directly, rather than the launcher intent
        // used in onCreate.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        } else {
            utfInfo.setText(delegate.selectedMatch.info);
        }
        // Night mode is read from the current configuration, and updateSystemBarIcons receives
        // true when night mode is off.
        boolean isDarkMode = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);
    }

    /**
     * Nothing is saved or restored here; after a recreation, onResume reloads the text from
     * selectedMatch.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {}


    /**
     * Every configuration change sets the orientation back to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

    View.OnClickListener done = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String newText = utfInfo.getText().toString();
            delegate.selectedMatch.info = newText;
            finish();
        }
    };
}
