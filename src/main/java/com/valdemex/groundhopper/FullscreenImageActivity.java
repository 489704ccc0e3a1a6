/*
 * Shows one photo, named by the "mvid" extra, across the whole screen on a black zoomable
 * PhotoView, and any tap finishes the screen. onCreate only builds the view. Each onResume first
 * checks that the application's shared state is initiated, and opens UserDrawerActivity instead
 * when it is not. It then sets light bar icons and has Glide load the photo into the view, showing
 * the stadion drawable if the load fails.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * One photo of a photo stream full screen, zoomable. Extra "mvid" is the photo id (the file name
 * on the photo host, as in the streams); a tap closes the screen.
 */
public class FullscreenImageActivity extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private PhotoView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes ahead
        // of super.onCreate and setContentView; asking later would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        delegate = (GroundhopperApplication) getApplicationContext();

        photoView = new PhotoView(this);
        photoView.setBackgroundColor(Color.BLACK);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(photoView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initiated is false until doInit has run in this process, and without that state there is
        // nothing to show, so the launcher screen takes over and this one closes.
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        // Black background: light icons.
        GroundhopperApplication.updateSystemBarIcons(getWindow(), false, this);

        Bundle extras = getIntent().getExtras();
        String mvid = (extras == null) ? null : extras.getString("mvid");
        // A missing or empty id leaves nothing to load, so the screen closes at once.
        if (mvid == null || mvid.length() == 0) {
            finish();
            return;
        }
        // The photo is fetched by name as <mvid>.jpg. Because this happens in onResume, the load
        // is started again every time the screen returns to the front.
        String pURLString = "https://photos.example/" + mvid + ".jpg";
        delegate.out2("Fullscreen: " + pURLString);
        Glide.with(this).load(pURLString).error(R.drawable.stadion).into(photoView);
    }
}
