/*
 * Drives the app's profile, settings, about and premium screens under Robolectric the way a user
 * taps through them, then checks the screens, the stored preferences and what the backend reports.
 * Most tests start from home(), which stores a logged-in user's preferences and session and builds
 * the launcher. Tests move between screens with open(), which drains the queue of started intents
 * until it finds the wanted activity and launches it. Helpers such as click, row and typeAndLeave
 * call idle() after acting so posted work runs first, while waitUntil covers work that finishes
 * later, such as backend replies.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.SignInPickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs R1-R6 of JOBS.md: profile, settings and premium. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Set by each home() call and kept so tests can pause and resume the launcher or reach its
     * activity again; it stays null until home() runs.
     */
    private ActivityController<UserDrawerActivity> launcher;

    /**
     * Resolved against the app's current configuration, so expected texts are in the same language
     * the screens use.
     */
    private String text(int res) {
        return app().getString(res);
    }

    /**
     * idle() after the tap lets work the click handler posts run before the test looks at the
     * result.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Taps row {@code row} of the launcher's drawer. */
    private void drawerRow(UserDrawerActivity home, int row) {
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        idle();
    }

    /** Opens the screen of this class that the app last asked for (intents for other apps are passed over). */
    private <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes each intent as it is read, so intents queued ahead of the
        // wanted one are consumed and lost for later open() calls.
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // Only explicit intents have a component; implicit ones, such as a mail or browser
            // intent, have null here and are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return launch(screen, next);
            }
        }
        // Reached when the queue runs empty without a match.
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** The title of the app's latest message, once it shows. */
    private String message() {
        // Title and dismissal come from the same dialog, read once the wait has passed.
        AlertDialog d = waitForMessage();
        String title = shadowOf(d).getTitle().toString();
        // Dismissing matters: a following message() would otherwise see this dialog still showing
        // and return its title at once instead of waiting for the new one.
        d.dismiss();
        return title;
    }

    /** The app's latest message dialog, once it shows. */
    private AlertDialog waitForMessage() {
        // ProgressDialog extends AlertDialog, so without the second check a spinner shown during a
        // backend call would pass for the message; isShowing rules out dialogs already dismissed.
        waitUntil("a message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests read and write this one file to set up and check the
        // app's stored values.
        return app().getSharedPreferences("GroundhopperPrefsFile", 0);
    }

    /** What the stand-in serves at this address of the app. */
    private static String fetch(String url) throws Exception {
        // The stream and scanner are closed by try-with-resources even when an assertion later
        // fails.
        try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // With the start-of-input delimiter the whole body is one token; an empty body has no
            // token, so "" is returned.
            return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
        }
    }

    /** The drawer's profile cell: its picture opens my profile. */
    private MyProfileActivity myProfile(UserDrawerActivity home) {
        // Row 1 is built straight from the adapter with no convertView, so the drawer need not be
        // laid out for the tap to reach its picture.
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.userimage).performClick();
        return open(MyProfileActivity.class);
    }

    private EditProfileActivity editProfile() {
        // Calls home() again, which rewrites the stored profile and replaces the launcher field
        // with a new one.
        MyProfileActivity me = myProfile(home());
        click(me, R.id.myprofileeditbutton);
        return open(EditProfileActivity.class);
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types into a field and leaves it, as the user moves on to the next one. */
    private void typeAndLeave(Activity screen, int id, String text) {
        // setText alone does not run the check made on leaving a field, so the focus listener is
        // called by hand with hasFocus false.
        EditText field = screen.findViewById(id);
        field.setText(text);
        // Throws NullPointerException if the field has no focus listener.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle();
    }

    private AboutActivity about() {
        // Drawer row 13 opens settings, then settings row 3 opens the about screen.
        drawerRow(home(), 13);
        SettingsActivity settings = open(SettingsActivity.class);
        ((ListView) settings.findViewById(R.id.settingslist)).performItemClick(null, 3, 3);
        return open(AboutActivity.class);
    }

    private void row(Activity screen, int listId, int row) {
        ((ListView) screen.findViewById(listId)).performItemClick(null, row, row);
        idle();
    }

    private static String loadedUrl(WikipediaActivity page) {
        // The shadow only records the URL handed to the WebView; tests fetch that URL themselves
        // to check its content.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The app reopened by user 70001 after a log-in: the session and the profile the log-in stored. */
    private UserDrawerActivity home() {
        // commit() writes synchronously, so these values are in place before the launcher reads
        // them; the user name and e-mail set here are what later tests expect to find prefilled or
        // unchanged.
        prefs().edit().putString("gUserUID", "ola").putString("gUserEmailAddress", "ola@example.org")
                .putString("gUserFirstName", "Ola").putString("gUserLastName", "Nordmann").putString("gUserNat", "NO").commit();
        storeSession("70001", "sid70001");
        // setup() carries the activity through create, start, resume and visible.
        launcher = Robolectric.buildActivity(UserDrawerActivity.class).setup();
        // Log-in and ground loading finish after setup returns, so the test waits until both flags
        // are true before using the screen.
        waitUntil("the session and the user's grounds", () -> app().userLoggedIn && app().groundCount > 0);
        return launcher.get();
    }

    private boolean paid() {
        // Throws NullPointerException if subscriptionStatus is null; the comparison ignores case.
        return app().subscriptionStatus.equalsIgnoreCase("subscribed");
    }

    /** Taps the first fixture update of the home screen's fixtures tab. */
    private void tapFixtureUpdate(UserDrawerActivity home) {
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the fixtures tab; idle() lets the pager create its fragment.
        idle();
        // fixtureList returns null until the fragment's view exists, so the wait checks for both a
        // view and at least one row.
        waitUntil("the fixtures tab", () -> fixtureList(home) != null && fixtureList(home).getAdapter().getCount() > 0);
        ListView list = fixtureList(home);
        // Position 0 is the first fixture update; the click carries no view.
        list.performItemClick(null, 0, 0);
        idle();
    }

    private ListView fixtureList(UserDrawerActivity home) {
        // Only a fixtures fragment that already has a view counts; fragments with a null view are
        // passed over.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewFixturesFragment && f.getView() != null) return f.getView().findViewById(R.id.fixTable);
        }
        // Null when no fixtures fragment is created yet.
        return null;
    }

    @Test
    public void r5_premiumOfferThenPaid() throws Exception {
        UserDrawerActivity home = home();
        // The stored session starts the user unpaid, so the fixture tap must hit the premium gate.
        assertFalse(paid());
        // a premium job while unpaid: the premium dialog, whose OK opens the offer
        tapFixtureUpdate(home);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Premium", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SubscriptionActivity offer = open(SubscriptionActivity.class);
        waitUntil("the offer", () -> offer.findViewById(R.id.premiumview).getVisibility() == View.VISIBLE);
        Button month = offer.findViewById(R.id.buybutton);
        // Both buttons join the buy label, the price and the period, so a change in any string
        // resource changes the expected text.
        assertEquals(text(R.string.buy) + ": €2.99 / " + text(R.string.month), month.getText().toString());
        assertEquals(text(R.string.buy) + ": €2.99 / " + text(R.string.year),
                ((Button) offer.findViewById(R.id.buybutton2)).getText().toString());
        // the store's flow ends without a purchase: still unpaid
        month.performClick();
        idle();
        // Without a purchase the offer screen must stay open and the status unchanged.
        assertFalse(offer.isFinishing());
        assertFalse(paid());
        // a purchase made: the offer screen hears it, the backend confirms it, the screen closes
        BillingClient.setTestPurchase(app(), app().productID2);
        waitUntil("the purchase confirmed", offer::isFinishing);
        assertTrue(paid());
        // The renewed session reply shows the backend stored the subscription, not only the app's
        // local flag.
        assertTrue(fetch("https://app-service.example/renewsessionappen?gUserDBID=70001&gSID=sid70001&gf=json")
                .contains("\"premium\":\"subscribed\""));
        // Once paid, the same tap opens the fixtures screen instead of the premium dialog.
        tapFixtureUpdate(home);
        assertEquals(FixturesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void r5_onlyTheAppsOwnProductsCount() {
        // a purchase of another product is no licence: the launcher's check passes it over ...
        BillingClient.setTestPurchase(app(), "other_app_product");
        UserDrawerActivity home = home();
        // Drawer row 12 opens the offer screen directly.
        drawerRow(home, 12);
        SubscriptionActivity offer = open(SubscriptionActivity.class);
        assertFalse(paid());
        // ... and the backend refuses it when the offer screen sends it on
        BillingClient.setTestPurchase(app(), "other_app_product");
        // The refusal arrives asynchronously, so waitForMessage waits for the dialog before its
        // message is compared.
        assertEquals(text(R.string.validationfailed), shadowOf(waitForMessage()).getMessage().toString());
        assertFalse(paid());
        assertFalse(offer.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void r1_myProfilePictureThenEdit() throws Exception {
        // the permissions the home screen asks for, given: it refreshes its drawer on each return
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        UserDrawerActivity home = home();
        MyProfileActivity me = myProfile(home);
        assertTrue(((TextView) me.findViewById(R.id.myprofileinfo)).getText().toString()
                .contains(text(R.string.mymatches) + ": " + app().getMatchVisits()));
        assertFalse(app().hasPP);
        // a photo from the library: the system picker answers with it
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(0, 125, 92));
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(me, R.id.myprofilepicbutton);
        Intent picker = shadowOf(me).getNextStartedActivityForResult().intent;
        // The picker is answered directly with the file's Uri, as the system picker would do.
        shadowOf(me).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // hasPP turns true once the upload is done; the success dialog follows it.
        waitUntil("the upload", () -> app().hasPP);
        assertEquals(text(R.string.gpuploaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the stand-in keeps it, scaled to 400 px, and the drawer shows it
        Bitmap kept = BitmapFactory.decodeStream(new URL("https://pics.matchlog.example/70001.png").openStream());
        // The upload is scaled from 800 px wide down to 400 px.
        assertEquals(400, kept.getWidth());
        // Pausing and resuming stands for returning to the home screen, which makes it refresh the
        // drawer.
        launcher.pause().resume(); // back on the home screen
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Child 1 is the profile cell; the wait passes only when its image has a drawable loaded
        // from the kept picture.
        waitUntil("the picture in the drawer", () -> drawer.getChildCount() > 1
                && ((ImageView) drawer.getChildAt(1).findViewById(R.id.userFBimage)).getDrawable() != null);
        click(me, R.id.myprofileeditbutton);
        open(EditProfileActivity.class);
    }

    @Test
    public void r2_editProfileSaves() throws Exception {
        EditProfileActivity edit = editProfile();
        // The user name field is prefilled from the stored UID set in home().
        assertEquals("ola", ((EditText) edit.findViewById(R.id.etusername)).getText().toString());
        type(edit, R.id.etfirstname, "Ole");
        type(edit, R.id.etlastname, "Nordmann");
        type(edit, R.id.etemail1, "ole@example.org");
        type(edit, R.id.etpw1, "ole456");
        // Both password fields carry the same value, so the match check passes.
        type(edit, R.id.etpw2, "ole456");
        click(edit, R.id.okbutton);
        waitUntil("the saved profile", edit::isFinishing);
        assertEquals("Ole", app().gUserFirstName);
        // The new e-mail must be saved to preferences as well as to the app's in-memory fields.
        assertEquals("ole@example.org", prefs().getString("gUserEmailAddress", ""));
        // the backend has it: the new password logs in
        assertTrue(fetch("https://app-service.example/loginuserext?gUserDBID=ole@example.org&gUserPasswordHash="
                + app().sha1("ole456")).contains("\"firstName\":\"Ole\""));
        // Reuses the launcher built by editProfile; calling home() here would write the old first
        // name back into preferences.
        MyProfileActivity me = myProfile(launcher.get());
        assertEquals("Ole Nordmann", ((TextView) me.findViewById(R.id.myprofilename)).getText().toString());
    }

    @Test
    public void r2_editProfileChecks() {
        EditProfileActivity edit = editProfile();
        // Each error is cleared before the next is provoked, and message() dismisses each dialog,
        // so every title comes from the check under test.
        typeAndLeave(edit, R.id.etemail1, "ola.example.org");
        assertEquals(text(R.string.emailnoat), message());
        typeAndLeave(edit, R.id.etemail1, "kari@example.org");
        // An address another user already has is refused on leaving the field and again on OK.
        assertEquals(text(R.string.emailinuse), message());
        click(edit, R.id.okbutton);
        assertEquals(text(R.string.emailinuse), message());
        typeAndLeave(edit, R.id.etemail1, "ola@example.org"); // my own again: no longer in use
        typeAndLeave(edit, R.id.etusername, "kari");
        assertEquals(text(R.string.usernameinuse), message());
        // The user name is rejected for the character it contains, not for being in use.
        typeAndLeave(edit, R.id.etusername, "o!");
        assertEquals(text(R.string.usernamecontain), message());
        typeAndLeave(edit, R.id.etusername, "ola");
        type(edit, R.id.etpw1, "abc123");
        type(edit, R.id.etpw2, "abc124");
        click(edit, R.id.okbutton);
        // Mismatched passwords are caught only when OK is pressed, not on leaving a field.
        assertEquals(text(R.string.pwnotidentical), message());
        type(edit, R.id.etpw2, "abc123");
        // An empty answer field is the last check left; the screen must stay open after it.
        type(edit, R.id.etanswer, "");
        click(edit, R.id.okbutton);
        assertEquals(text(R.string.mustanswer), message());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void r2_editProfileKeepsAMistypedEmailOut() {
        EditProfileActivity edit = editProfile();
        typeAndLeave(edit, R.id.etemail1, "ola.example.org");
        assertEquals(text(R.string.emailnoat), message());
        click(edit, R.id.okbutton);
        // the form is refused: the typo is not saved
        waitUntil("the form's answer", () -> edit.isFinishing() || (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(edit.isFinishing());
        // The stored address is still the one home() set, so the mistyped e-mail never reached
        // preferences.
        assertEquals("ola@example.org", prefs().getString("gUserEmailAddress", ""));
    }

    @Test
    public void r2_connectGoogle() throws Exception {
        EditProfileActivity edit = editProfile();
        assertEquals(text(R.string.pressconnect), ((TextView) edit.findViewById(R.id.tvgconnect)).getText().toString());
        ((ViewGroup) edit.findViewById(R.id.gconnectbutton)).getChildAt(0).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker's answer carries the Google account id, e-mail and names that the app links
        // to the current user.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
                SignInPickerActivity.answer("g-70001", "ola@example.org", "Ola Nordmann", "Ola", "Nordmann"));
        waitUntil("the link", () -> app().connectedToGoogle);
        assertEquals(text(R.string.alreadyconnected), ((TextView) edit.findViewById(R.id.tvgconnect)).getText().toString());
        // The backend maps the Google id back to this user's database id; trim drops surrounding
        // whitespace from the reply.
        assertEquals("70001", fetch("https://app-service.example/checkgoogleid?gUserGoogleID=g-70001").trim());
    }

    @Test
    public void r3_settingsLanguageAndSlowNetwork() {
        drawerRow(home(), 13);
        SettingsActivity settings = open(SettingsActivity.class);
        ListView list = settings.findViewById(R.id.settingslist);
        // Row 2 toggles slow-network detection; from its starting state one tap turns it off,
        // stored as "0".
        row(settings, R.id.settingslist, 2);
        assertEquals("0", prefs().getString("slownetwork", ""));
        assertFalse(app().detectSlowNetwork);
        // A fresh view of row 2 shows the label the adapter now builds for the setting.
        TextView label = list.getAdapter().getView(2, null, list).findViewById(R.id.textlabel);
        assertTrue(label.getText().toString().endsWith(text(R.string.settingoff)));
        row(settings, R.id.settingslist, 0);
        LanguageActivity lang = open(LanguageActivity.class);
        // Row 2 of the language list is German; choosing it sets both the stored preference and
        // the app's locale.
        row(lang, R.id.yearlist, 2); // Deutsch
        assertEquals("de", prefs().getString("selectedLanguage", ""));
        assertEquals("de", app().getResources().getConfiguration().locale.getLanguage());
        // The user's country name is translated along with the locale.
        assertEquals("Norwegen", app().gUserCountry.name);
        // "standard" goes back to the device's language
        row(lang, R.id.yearlist, 0);
        // Default "x" tells a missing key from a stored empty string; only a stored empty choice
        // passes.
        assertEquals("", prefs().getString("selectedLanguage", "x"));
        assertFalse(app().languageSelected);
        assertEquals("Norway", app().gUserCountry.name);
        // a stored choice is applied at the next start
        row(lang, R.id.yearlist, 2);
        // Resetting these fields makes the next launch behave as a fresh start that has only the
        // stored choice to go on.
        app().languageSelected = false;
        app().language = "en";
        launch(UserDrawerActivity.class);
        assertTrue(app().languageSelected);
        assertEquals("de", app().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void r4_aboutPagesFeedbackShop() throws Exception {
        AboutActivity about = about();
        // Titles are indexed by row; row 1 is the feedback mail, not a web page, so its slot stays
        // null.
        String[] titles = {"Questions and answers", null, "Privacy", "Terms of use"};
        for (int r : new int[] {0, 2, 3}) {
            row(about, R.id.settingslist, r);
            String url = loadedUrl(open(WikipediaActivity.class));
            // The URL is the failure message, so a failing page names itself.
            assertTrue(url, fetch(url).contains("<title>" + titles[r] + "</title>"));
        }
        row(about, R.id.settingslist, 1);
        Intent mail = shadowOf(app()).getNextStartedActivity();
        // Either send action is accepted for the feedback mail.
        assertTrue(Intent.ACTION_SEND.equals(mail.getAction()) || Intent.ACTION_SENDTO.equals(mail.getAction()));
        assertEquals("feedback@app-mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with the user's database id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 70001"));
        // Row 6 opens the shop in an outside app through a VIEW intent.
        row(about, R.id.settingslist, 6);
        Intent shop = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://exampleshop.myspreadshop.no", shop.getDataString());
    }

    @Test
    public void r6_webPageThenBrowser() {
        AboutActivity about = about();
        // Row 3 is the terms-of-use page.
        row(about, R.id.settingslist, 3);
        WikipediaActivity page = open(WikipediaActivity.class);
        assertEquals("https://app-server.example/tua", loadedUrl(page));
        // The external link button hands the page's own URL to a browser.
        click(page, R.id.extlinkbutton);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app-server.example/tua", browser.getDataString());
        click(page, R.id.ghlogo);
        // Tapping the logo closes the page and starts the launcher again.
        assertTrue(page.isFinishing());
        Intent homeAgain = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserDrawerActivity.class.getName(), homeAgain.getComponent().getClassName());
        // The flag mask is non-zero only if CLEAR_TOP is set, so screens above the launcher are
        // cleared.
        assertNotEquals(0, homeAgain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
