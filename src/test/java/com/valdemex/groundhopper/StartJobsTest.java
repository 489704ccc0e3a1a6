/*
 * Drives the start and account flows of the app through its real screens under Robolectric, and
 * reads results both from the views and from the app object's fields (userLoggedIn, gUserDBID and
 * the like). A first start goes launcher, then start page, then log-in or account screens. Google
 * sign-in is answered through the picker activity's result, and success is checked after returning
 * to the same launcher instance. Dialog checks always read the latest AlertDialog, so each one is
 * dismissed before the next action; otherwise message() would return the old title at once.
 */
package com.valdemex.groundhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.SignInPickerActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs S1-S7 of JOBS.md: start and account. */
public class StartJobsTest extends AppTestBase {

    /** Emma's Google id in the backend seed. */
    private static final String EMMA_GOOGLE = "110248495921238986420";

    /**
     * Set only by firstStart(); backHome() throws NullPointerException in a test that did not call
     * it first.
     */
    private ActivityController<UserDrawerActivity> launcher;

    /** Starts the launcher with nothing stored: it opens the start page, which is returned. */
    private StartPageActivity firstStart() {
        // setup() runs the launcher through create, start and resume. With nothing stored it must
        // start the start page, or the cast below fails with ClassCastException.
        launcher = Robolectric.buildActivity(UserDrawerActivity.class).setup();
        idle();
        return (StartPageActivity) follow();
    }

    /** Back on the launcher after a log-in: it renews the session. */
    private UserDrawerActivity backHome() {
        // Pausing and resuming the same instance, rather than building a new one, keeps the drawer
        // whose rows are checked afterwards.
        launcher.pause().resume();
        idle();
        return launcher.get();
    }

    /** The text of drawer row {@code row} (view {@code id} in it). */
    private String drawerText(UserDrawerActivity home, int row, int id) {
        ListView list = home.findViewById(R.id.left_drawer);
        // The adapter builds a fresh row view, so the text can be read even while the drawer is
        // closed and the row is not on screen. Row 2 holds the name, row 3 the match count and row
        // 6 the ground count.
        View cell = list.getAdapter().getView(row, null, list);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /**
     * The id must name the TextInputLayout, not its EditText, or the cast throws. The log-in
     * fields are plain TextViews and are set directly in the tests below.
     */
    private void type(Activity screen, int id, String text) {
        ((TextInputLayout) screen.findViewById(id)).getEditText().setText(text);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Running the queued main-thread work lets whatever the click posted, such as a started
        // screen or a dialog, exist before the next assertion.
        idle();
    }

    /** Waits for the app's message dialog and returns its title. */
    private String message() {
        // Requiring isShowing() makes a dismissed earlier dialog not count, so the wait lasts
        // until a new one appears.
        waitUntil("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private String text(int res) {
        return app().getString(res);
    }

    /** Answers the account picker that the screen opened (the sign-in stand-in) with a Google account. */
    private void pickAccount(Activity screen, String id, String email, String given, String family) {
        // the Google button is a frame around the button a user taps
        ((ViewGroup) screen.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // This consumes the recorded start-for-result. The assertion fails if anything other than
        // the picker was started.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SignInPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The result goes to the screen's onActivityResult with RESULT_OK. The display name is
        // given and family joined by a space, and the e-mail may be null, as in the known-id test.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                SignInPickerActivity.answer(id, email, given + " " + family, given, family));
        idle();
    }

    @Test
    public void s1_firstStartOffersWaysIn() {
        StartPageActivity start = firstStart();
        assertEquals(text(R.string.btnlogin), ((TextView) start.findViewById(R.id.startloginbutton)).getText().toString());
        assertEquals(text(R.string.btncreateaccount), ((TextView) start.findViewById(R.id.startnewbutton)).getText().toString());
        click(start, R.id.startloginbutton);
        LoginActivity login = (LoginActivity) follow();
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        // The start page is still alive behind the log-in screen, so a second click on it records
        // a new start, which follow() turns into FBLoginActivity.
        click(start, R.id.startnewbutton);
        FBLoginActivity ways = (FBLoginActivity) follow();
        assertEquals(text(R.string.btncreateaccount), ((TextView) ways.findViewById(R.id.newprofilebutton)).getText().toString());
        assertTrue(ways.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void s2_createProfile() {
        StartPageActivity start = firstStart();
        click(start, R.id.startnewbutton);
        click(follow(), R.id.newprofilebutton);
        CreateProfileActivity create = (CreateProfileActivity) follow();
        type(create, R.id.tfuid, "nina");
        type(create, R.id.tfemail, "Nina@example.org");
        type(create, R.id.tffirstname, "Nina");
        type(create, R.id.tflastname, "Berg");
        type(create, R.id.tfpw1, "nina123");
        type(create, R.id.tfpw2, "nina123");
        // Calling the drop-down's listener directly picks position 2 without opening the list. The
        // same 2 is later expected as gUserSecretQuestion.
        create.ddList.getOnItemClickListener().onItemClick(null, null, 2, 2);
        type(create, R.id.tfanswer, "Rosenborg");
        click(create, R.id.okbutton);
        // The create screen finishes itself only once the server accepted the profile.
        waitUntil("the new profile", () -> create.isFinishing());
        assertTrue(app().userLoggedIn);
        UserDrawerActivity home = backHome();
        // The answer and question are filled only by the session renewal that backHome() triggers,
        // so seeing them proves the renewal ran.
        waitUntil("the renewed session", () -> "Rosenborg".equals(app().gUserAnswer) && app().gUserSecretQuestion == 2);
        assertEquals("Nina Berg", drawerText(home, 2, R.id.nameLabel));
        // The address was typed with a capital letter and is expected back in lower case.
        assertEquals("nina@example.org", app().gUserEmailAddress);
    }

    @Test
    public void s2_createProfileRefused() {
        StartPageActivity start = firstStart();
        click(start, R.id.startnewbutton);
        click(follow(), R.id.newprofilebutton);
        CreateProfileActivity create = (CreateProfileActivity) follow();
        type(create, R.id.tfuid, "ola");
        type(create, R.id.tfemail, "ola2@example.org");
        type(create, R.id.tffirstname, "Ola");
        type(create, R.id.tflastname, "Two");
        type(create, R.id.tfanswer, "x");
        type(create, R.id.tfpw1, "abc123");
        type(create, R.id.tfpw2, "abc124");
        // The passwords differ, so this attempt is refused with pwnotidentical; only the retry
        // after matching them gets as far as the server's usernameinuse reply.
        click(create, R.id.okbutton);
        assertEquals(text(R.string.pwnotidentical), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(create, R.id.tfpw2, "abc123");
        click(create, R.id.okbutton);
        // The outer wait polls message() until the title matches, in case the latest dialog
        // showing is not yet the server's reply.
        waitUntil("the server's answer", () -> text(R.string.usernameinuse).equals(message()));
        assertFalse(app().userLoggedIn);
    }

    @Test
    public void s3_logIn() {
        StartPageActivity start = firstStart();
        click(start, R.id.startloginbutton);
        LoginActivity login = (LoginActivity) follow();
        ((TextView) login.findViewById(R.id.logintfuid)).setText("ola");
        ((TextView) login.findViewById(R.id.logintfpassword)).setText("ola123");
        click(login, R.id.loginbutton);
        waitUntil("the log-in", () -> app().userLoggedIn);
        // 70001 is the seeded id of the ola account.
        assertEquals("70001", app().gUserDBID);
        UserDrawerActivity home = backHome();
        waitUntil("the user's grounds", () -> app().groundCount > 0);
        assertEquals("Ola Nordmann", drawerText(home, 2, R.id.nameLabel));
        assertEquals(text(R.string.mymatches) + " (" + app().getMatchVisits() + ")", drawerText(home, 3, R.id.celLabel));
        assertTrue(app().getMatchVisits() > 0);
    }

    @Test
    public void s3_logInRefused() {
        // Opened directly, without the start page. An empty user name is refused with
        // enterusername, while the bad password further down gets the server's invaliduidpw.
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.logintfpassword)).setText("ola123");
        click(login, R.id.loginbutton);
        assertEquals(text(R.string.enterusername), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((TextView) login.findViewById(R.id.logintfuid)).setText("ola");
        ((TextView) login.findViewById(R.id.logintfpassword)).setText("wrong");
        click(login, R.id.loginbutton);
        waitUntil("the server's refusal", () -> text(R.string.invaliduidpw).equals(message()));
        assertFalse(app().userLoggedIn);
    }

    @Test
    public void s4_googleNewAccount() {
        StartPageActivity start = firstStart();
        click(start, R.id.startnewbutton);
        FBLoginActivity ways = (FBLoginActivity) follow();
        pickAccount(ways, "g-555", "per@example.org", "Per", "Olsen");
        waitUntil("the new account", () -> app().userLoggedIn);
        assertTrue(ways.isFinishing());
        // Seeded users' ids begin with 7000; a new account must get a different one.
        assertFalse(app().gUserDBID.startsWith("7000"));
        UserDrawerActivity home = backHome();
        assertEquals("Per Olsen", drawerText(home, 2, R.id.nameLabel));
    }

    @Test
    public void s4_googleKnownIdLogsIn() {
        LoginActivity login = launch(LoginActivity.class);
        pickAccount(login, EMMA_GOOGLE, null, "Emma", "Smith");
        waitUntil("the log-in", () -> app().userLoggedIn);
        assertEquals("70004", app().gUserDBID);
        assertEquals("emma", app().gUserUID);
    }

    @Test
    public void s4_googleIdsTheOtherWay() {
        // an id already linked or an e-mail in use cannot make a new account; an unknown id cannot log in
        FBLoginActivity ways = launch(FBLoginActivity.class);
        pickAccount(ways, EMMA_GOOGLE, "emma.new@example.org", "Emma", "Smith");
        assertEquals(text(R.string.alreadygoogle), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pickAccount(ways, "g-777", "ola@example.org", "Ola", "N");
        // Every "!" is dropped from the resource text and only a prefix is compared, so the title
        // may carry more text after it.
        waitUntil("the e-mail refusal", () -> message().startsWith(text(R.string.emailinuse).replace("!", "")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        LoginActivity login = launch(LoginActivity.class);
        // An id no account is linked to cannot log in; the title must be nogoogle.
        pickAccount(login, "g-unknown", null, "No", "Body");
        waitUntil("the refusal", () -> text(R.string.nogoogle).equals(message()));
        assertFalse(app().userLoggedIn);
    }

    @Test
    public void s5_reopenWithStoredSession() {
        // the names as the log-in stored them
        app().getSharedPreferences("GroundhopperPrefsFile", 0).edit().putString("gUserFirstName", "Ola")
                .putString("gUserLastName", "Nordmann").commit();
        UserDrawerActivity home = signedIn();
        assertEquals("Ola Nordmann", drawerText(home, 2, R.id.nameLabel));
        ListView list = home.findViewById(R.id.left_drawer);
        View profile = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.userFBimage).getVisibility());
        // The rank cell must be "#" followed by one or more digits, e.g. "#12".
        assertTrue(((TextView) profile.findViewById(R.id.userRank)).getText().toString().matches("#[0-9]+"));
        assertEquals(text(R.string.mymatches) + " (" + app().getMatchVisits() + ")", drawerText(home, 3, R.id.celLabel));
        assertEquals(text(R.string.grounds) + " (" + app().groundCount + ")", drawerText(home, 6, R.id.celLabel));
    }

    @Test
    public void s5_refusedSessionOpensLogin() {
        // A session with a stale value is stored for user 70001, so the launcher's renewal is
        // refused.
        storeSession("70001", "stale");
        launch(UserDrawerActivity.class);
        // A one-element array lets the lambda save the intent it consumed, which is checked after
        // the wait.
        Intent[] next = new Intent[1];
        waitUntil("the log-in screen", () -> (next[0] = nextScreen()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(app().userLoggedIn);
    }

    @Test
    public void s6_homeTabsAndRefresh() throws Exception {
        UserDrawerActivity home = signedIn();
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        ListView news = null, fixtures = null, photos = null;
        waitUntil("the three tabs", () -> home.getSupportFragmentManager().getFragments().size() >= 3);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsfeedFragment) news = f.getView().findViewById(R.id.nfuserTable);
            if (f instanceof NewFixturesFragment) fixtures = f.getView().findViewById(R.id.fixTable);
            if (f instanceof PicStreamFragment2) photos = f.getView().findViewById(R.id.picsTable);
        }
        // Lambdas need effectively final variables, so the loop's results are copied once.
        ListView n = news, x = fixtures, p = photos;
        waitUntil("filled tabs", () -> n.getAdapter().getCount() > 0 && x.getAdapter().getCount() > 0
                && p.getAdapter().getCount() > 0);
        // Emptying the list first means it can only become non-empty again through the refresh.
        app().myActivities.clear();
        pull(n);
        waitUntil("the news feed reloaded", () -> app().myActivities.size() > 0);
        app().newFixtures.clear();
        pull(x);
        waitUntil("the fixture updates reloaded", () -> app().newFixtures.size() > 0);
    }

    @Test
    public void s6_homeTabsOnReopen() {
        // backed out of the app and opened it again while its process still runs
        signedIn().finish();
        UserDrawerActivity home = launch(UserDrawerActivity.class);
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.pager);
        waitUntil("the tabs", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(text(R.string.fixupdate), pager.getAdapter().getPageTitle(1).toString());
        assertEquals(text(R.string.photos), pager.getAdapter().getPageTitle(2).toString());
    }

    /** Pulls the list's swipe layout down: its refresh listener runs. */
    private void pull(View list) throws Exception {
        View v = list;
        while (!(v instanceof SwipeRefreshLayout)) v = (View) v.getParent();
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection and called directly instead of faking a drag. NoSuchFieldException follows if
        // the library names the field otherwise.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
        idle();
    }

    @Test
    public void s7_forgottenPassword() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.resetbutton);
        WikipediaActivity page = (WikipediaActivity) follow();
        // The shadow gives the URL the reset page loaded; the path must contain the password-reset
        // request.
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("/rpw1?"));
    }
}
