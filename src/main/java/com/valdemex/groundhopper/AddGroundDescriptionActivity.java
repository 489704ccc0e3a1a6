/*
 * Edits the free-text description of the ground being added, stored on the shared application
 * object. onResume loads addedgrounddescription into the editor, and the done button is the only
 * place here that writes the editor's text back before closing, so AddGroundActivity reads it on
 * resume. The text is not length-checked here; AddGroundActivity enforces its minimum.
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

public class AddGroundDescriptionActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;

    private Button doneButton;
    private EditText utfDesc;
    private TextView descHeader;

    View.OnClickListener done = new View.OnClickListener() {
        public void onClick(View v) {

           String desc= utfDesc.getText().toString();
           delegate.addedgrounddescription=desc;
           finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme and window feature are set before super.onCreate and setContentView, because the
        // window feature must be requested before content is added.
        getApplication().setTheme(R.style.Theme_Grey);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.grounddescription);

        delegate = (GroundhopperApplication) getApplicationContext();

        // Without initiated application state, the app's launch intent is restarted and this
        // screen closes without building its views.
        if (delegate == null || !delegate.initiated) {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
            finish();
            return;
        }


        doneButton = (Button) findViewById(R.id.okdescbutton);
        doneButton.setOnClickListener(done);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText((String) getResources().getText(R.string.desc));
        utfDesc = (EditText) findViewById(R.id.utfdesc);


        descHeader = (TextView) findViewById(R.id.descheader);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The first configuration change locks the screen to portrait for the rest of this
        // activity's life.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        } else {
            // The editor is refilled from the stored description each time the screen resumes.
            utfDesc.setText(delegate.addedgrounddescription);
        }


        int nightModeFlags =getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final boolean isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        final boolean isBright = !isDarkMode;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), isBright,this);

        String descexplain = "In your own language, please explain why this stadium should be added in Futbology. Include information about the clubs and leagues that use the stadium. The information you provide here will determine if the stadium is approved or rejected.";
        descHeader.setText(descexplain);

    }

    /**
     * Empty overrides skip the superclass, so the editor's text is not saved by the framework;
     * onResume restores it from the application object instead.
     */
    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }


}
