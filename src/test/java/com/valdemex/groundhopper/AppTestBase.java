package com.valdemex.groundhopper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.backend.Backend;

/** What the app's tests share: the backend stand-in, a stored session, launching and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** This test's AsyncTasks: one at a time in order, as AsyncTask's own serial executor runs them. */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /** Let go at the end of each test at the latest, so that a held task never outlives it. */
    private final CountDownLatch network = new CountDownLatch(1);

    /** A slow network: the app's tasks, which run one at a time, wait until the returned latch is counted down. */
    protected CountDownLatch slowNetwork() {
        tasks.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                // ends the wait
            }
        });
        return network;
    }

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        forgetFileProviderRoots();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /**
     * Keeps what this test started from reaching the next test's app and backend: its queued tasks are dropped,
     * and the requests still out end first (their answers go to this test's main looper, which Robolectric clears).
     */
    @After
    public void endAppWork() throws InterruptedException {
        network.countDown();
        tasks.getQueue().clear();
        tasks.shutdown();
        long end = System.currentTimeMillis() + 15000;
        while (!tasks.awaitTermination(20, TimeUnit.MILLISECONDS) || appThread() != null) {
            if (System.currentTimeMillis() > end) fail("the app's work still running: " + appThread());
        }
    }

    /** A thread other than this one that runs the app's code, or null. */
    private static Thread appThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith("com.valdemex.")) return t.getKey();
            }
        }
        return null;
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, made from the data dir of the first test
     * in this JVM; every test has its own data dir, so without this later tests' files are "outside" the roots.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            Map<?, ?> roots = (Map<?, ?>) cache.get(null);
            synchronized (roots) {
                roots.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected GroundhopperApplication app() {
        return (GroundhopperApplication) RuntimeEnvironment.getApplication();
    }

    /** Stores a user's session as the app keeps it between runs. */
    protected void storeSession(String userId, String sessionId) {
        app().getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("gUserDBID", userId).putString("gUserSID", sessionId).commit();
    }

    /**
     * Reopens the app as the seeded user 70001 with a stored session: the launcher renews the session and
     * loads the user's grounds, as on a phone. Returns the launcher.
     */
    protected UserDrawerActivity signedIn() {
        storeSession("70001", "sid70001");
        UserDrawerActivity home = launch(UserDrawerActivity.class);
        waitUntil("the session and the user's grounds", () -> app().userLoggedIn && app().groundCount > 0);
        // the launcher's load chain ends with the friends' details: screens opened before show them without
        waitUntil("the friends' details", () -> app().myFriends.stream().noneMatch(f -> f.fetchDetails));
        return home;
    }

    /** Puts the device at a position, as its location service reports it. */
    protected void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** A reply of the backend stand-in to a form POST, as the app would get it. */
    static String post(String endpoint, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/" + endpoint).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The same, the form made of names and values (the values encoded as the app sends them). */
    static String post(String endpoint, String... kv) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return post(endpoint, form.toString());
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The next screen the app started, past permission requests (the launcher asks for permissions when it
     * resumes, which is no screen of the app), or null.
     */
    protected Intent nextScreen() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Opens the screen that the app last started, as Android would. */
    protected Activity follow() {
        Intent next = nextScreen();
        if (next == null) fail("no screen was started");
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's tasks answer on background threads. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
