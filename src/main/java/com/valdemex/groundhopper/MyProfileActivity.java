/*
 * Shows my profile and lets me replace my profile picture. onResume fills in the name, visit
 * counts and picture from the application object, and picButton opens the system photo picker.
 * pictureChosen decodes and shrinks the chosen image, and UploadPictureTask posts it as PNG in the
 * background. processUploadResponse runs on the main thread when the post ends; on "ok" it sets
 * hasPP, keeps the bitmap in newPicture and redraws. The uploading flag spans these steps: it
 * blocks a second pick and keeps the progress bar showing across onResume until the server
 * answers.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * My profile: my picture, name and counts. A picture picked from the photo library is uploaded
 * as my profile picture (the one the drawer shows); Edit opens EditProfileActivity.
 */
public class MyProfileActivity extends AppCompatActivity {

    private static final int kMaxSide = 400; // longest side of the uploaded picture, in pixels

    private GroundhopperApplication delegate;
    private ProgressBar pb;
    private ImageView profilePicture;
    private TextView nameText, infoText, headerText;
    private Button picButton, editButton;
    /**
     * Last picture uploaded from this screen. While it is set, showPicture draws it directly
     * instead of loading the server copy. It is lost when the activity is recreated.
     */
    private Bitmap newPicture = null;
    /**
     * True from uploadPicture until processUploadResponse. Meanwhile taps on picButton are ignored
     * and onResume leaves the progress bar visible.
     */
    private boolean uploading = false;

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia; // launcher for the system photo picker

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myprofile);

        delegate = (GroundhopperApplication) getApplicationContext();
        // Nothing here can be shown without an initiated application object, so the app's launch
        // activity is started with FLAG_ACTIVITY_CLEAR_TOP and this screen closes.
        if (delegate == null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        headerText = (TextView) findViewById(R.id.headerText);
        pb = (ProgressBar) findViewById(R.id.pbar);
        profilePicture = (ImageView) findViewById(R.id.myprofilepic);
        nameText = (TextView) findViewById(R.id.myprofilename);
        infoText = (TextView) findViewById(R.id.myprofileinfo);
        picButton = (Button) findViewById(R.id.myprofilepicbutton);
        editButton = (Button) findViewById(R.id.myprofileeditbutton);

        // Registered in onCreate because the activity result API needs launchers registered before
        // the activity starts. The callback gets null when the user leaves the picker without
        // choosing.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                delegate.out2("Selected URI: " + uri);
                pictureChosen(uri);
            } else {
                delegate.out2("No media selected");
            }
        });

        picButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (uploading) return;
                // Only still images are offered, since pictureChosen decodes the result with
                // BitmapFactory.
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MyProfileActivity.this, EditProfileActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate == null || !delegate.initiated) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
            return;
        }
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !isDarkMode, this);

        // An upload started before the screen was left may still be running; its progress bar
        // stays until processUploadResponse hides it.
        if (!uploading) pb.setVisibility(View.INVISIBLE);
        headerText.setText(getResources().getText(R.string.myprofile));
        // Names may have changed in EditProfileActivity.
        nameText.setText(delegate.trimws(delegate.gUserFirstName) + " " + delegate.trimws(delegate.gUserLastName));
        // Two lines: my match visits from getMatchVisits, then the ground count held by the
        // application.
        infoText.setText(getResources().getText(R.string.mymatches) + ": " + delegate.getMatchVisits() + "\n"
                + getResources().getText(R.string.tabgrounds) + ": " + delegate.groundCount);
        picButton.setText(getResources().getText(R.string.uploadgroundpic));
        editButton.setText(getResources().getText(R.string.editprofile));
        showPicture();
    }

    private void showPicture() {
        // The order decides which picture wins: a freshly uploaded bitmap first, then the server
        // copy when hasPP is set, else the default image.
        if (newPicture != null) {
            profilePicture.setImageBitmap(newPicture);
        } else if (delegate.hasPP) {
            String url = "https://pics.matchlog.example/" + delegate.gUserDBID + ".png";
            // The URL depends only on the user id, so the disk cache is skipped.
            Glide.with(getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.frienddefault250).into(profilePicture);
        } else {
            profilePicture.setImageResource(R.drawable.frienddefault250);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reads the chosen picture, scales it to at most kMaxSide on its longest side and uploads it.
     */
    void pictureChosen(Uri uri) {
        Bitmap bm = null;
        try {
            // Any failure while opening or decoding is logged and leaves bm null, which leads to
            // the error dialog below.
            InputStream in = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, and that case ends the same way
            // as an exception.
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            delegate.out2(e.toString());
        }
        if (bm == null) {
            showMsgError((String) getResources().getText(R.string.gpfail));
            return;
        }
        int w = bm.getWidth(), h = bm.getHeight();
        // Example: 1600 x 1200 gives f = 0.25 and 400 x 300. For 4000 x 3 the short side becomes
        // 0.3, which rounds to 0 and is raised to 1, so no side is ever zero. Pictures within 400
        // on both sides are sent unchanged.
        if (Math.max(w, h) > kMaxSide) {
            float f = (float) kMaxSide / Math.max(w, h);
            bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
        }
        uploadPicture(bm);
    }

    private void uploadPicture(Bitmap bm) {
        // Set before the task starts so that a second tap on picButton cannot start another
        // upload.
        uploading = true;
        pb.setVisibility(View.VISIBLE);
        // User id and session id are passed in that order; doInBackground reads them as args[0]
        // and args[1].
        new UploadPictureTask(bm).execute(delegate.gUserDBID, delegate.gUserSID);
    }

    /**
     * Uploads off the main thread. It returns the first line of the server's reply, "" for an
     * empty reply, or "error" on any exception.
     */
    private class UploadPictureTask extends AsyncTask<String, Void, String> {

        /**
         * Kept so the scaled picture can be shown after a successful upload without decoding it
         * again.
         */
        private final Bitmap bm;

        UploadPictureTask(Bitmap bm) {
            this.bm = bm;
        }

        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection;
            Scanner inStream = null;
            try {
                URL url = new URL("https://pics.matchlog.example/uploadppandroid");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Chunked streaming with the default chunk size lets the PNG be sent without
                // knowing its length first.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setConnectTimeout(60000);
                // The user's identity travels in request headers; the body holds only the image
                // bytes.
                urlConnection.setRequestProperty("gUserDBID", args[0]);
                urlConnection.setRequestProperty("gSID", args[1]);
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();
                OutputStream out = urlConnection.getOutputStream();
                // PNG is lossless, so the quality argument does not change the bytes written.
                bm.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();

                inStream = new Scanner(urlConnection.getInputStream(), "UTF-8");
                return inStream.hasNextLine() ? inStream.nextLine() : "";
            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";
            } finally {
                // Closing the scanner also closes the reply stream. The scanner is still null when
                // the exception happens before the reply is read.
                if (inStream != null) inStream.close();
            }
        }

        protected void onPostExecute(String result) {
            processUploadResponse(result, bm);
        }
    }

    // The server answers "ok" once the picture is stored.
    private void processUploadResponse(String result, Bitmap bm) {
        // Cleared first so the flag never stays set, even when the screen is already closing and
        // nothing else happens.
        uploading = false;
        // A finished or destroyed activity must not touch its views or show dialogs.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pb.setVisibility(View.INVISIBLE);
        // Anything other than "ok", including the task's "error", shows the failure message and
        // keeps the old picture.
        if (!result.trim().equals("ok")) {
            showMsgError((String) getResources().getText(R.string.gpfail));
            return;
        }
        // With hasPP true, showPicture falls back to the server copy once newPicture is gone.
        delegate.hasPP = true;
        newPicture = bm;
        showPicture();
        showMsg((String) getResources().getText(R.string.gpuploaded));
    }

    /**
     * Light dialog with icon and message; it dismisses itself after two seconds.
     */
    private void showMsg(String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("").setMessage(msgText).setIcon(R.drawable.mygroundsround64);
        final AlertDialog dialog = builder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Dark dialog whose title carries the text; it also closes itself after two seconds.
     */
    private void showMsgError(String msgText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(msgText).setIcon(R.drawable.alert);
        final AlertDialog dialog = builder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }
}
