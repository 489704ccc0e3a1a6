/*
 * Launches UserDrawerActivity under Robolectric with native graphics and follows each activity it
 * starts until none is pending. It then renders the last screen's decor view into a 1080×1920 PNG
 * and prints the path.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (README: mvn test -Dtest=StartApp): the backend stand-in, then the
 * manifest's launcher with its start-up, and saves a screenshot of the screen that opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity launcher = launch(UserDrawerActivity.class);
        Thread.sleep(2000);
        idle();
        Activity shown = launcher;
        while (shadowOf(launcher.getApplication()).peekNextStartedActivity() != null) shown = follow();
        Thread.sleep(1000);
        idle();
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The screenshot system property overrides the path. Making it absolute gives a bare name
        // like app-start.png a parent, so getParentFile() is not null.
        File file = new File(System.getProperty("screenshot", "target/app-start.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(shown.getClass().getSimpleName() + " opened; screenshot: " + file);
    }
}
