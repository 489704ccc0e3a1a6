/*
 * Robolectric tests of the app's social screens: the friends list and user search, other users'
 * profiles with friend requests and unfriending, direct chat with blocking and pushes, the news
 * feed, photo streams, check-ins, friends' stats and the users at a match. Tests sign in through
 * the base class's helpers, drive real activities by clicking views and list rows, and then wait
 * on fields of the app object or on server answers fetched with post(). rows and texts flatten
 * list rows into strings that assertions can match. login, sessionOf and karisChat read the server
 * as another user to confirm what the UI sent. Tests change shared app() fields and depend on
 * ShadowAlertDialog's latest dialog, so many steps reset that shadow before a click that should,
 * or should not, open a dialog.
 */
package com.valdemex.groundhopper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs P1-P9 of JOBS.md: friends, profiles, chat, news feed, photo streams, pushes, check-ins. */
public class PeopleJobsTest extends AppTestBase {

    /** Signed in as 70001 with the friends' details loaded; opens drawer row {@code row}. */
    private Activity fromDrawer(int row) {
        // The wait needs two friends with first names loaded and one received request, so that the
        // screen opened next lists complete rows. The drawer click passes no view, and the row
        // number serves as both position and id.
        UserDrawerActivity home = signedIn();
        waitUntil("friends' names", () -> app().myFriends.size() == 2 && app().myFriends.get(0).firstName != null
                && app().gUserFriendRequestsReceived.size() == 1);
        ListView d = home.findViewById(R.id.left_drawer);
        d.performItemClick(null, row, row);
        idle();
        // Callers cast the result to the activity the drawer row is expected to open.
        return follow();
    }

    /** The texts of a list's rows (all TextViews of each row, joined by "|"). */
    private List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        // getView with a null convertView builds a fresh row for each position, so every row can
        // be read even if the ListView has not laid it out.
        for (int i = 0; i < a.getCount(); i++) out.add(texts(a.getView(i, null, list)));
        return out;
    }

    /**
     * Depth-first text of a view. A TextView gives its own text, and EditText and Button count
     * too, being subclasses. A ViewGroup joins its children's non-empty texts with "|" in child
     * order. Any other view gives "". For example, a row holding TextView "A", an empty TextView,
     * and a group of "B" and "C" gives "A|B|C", because nesting adds no extra separators.
     */
    private String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                // A separator goes in only between non-empty parts, so empty TextViews never
                // produce "||" or a leading "|".
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        }
        return sb.toString();
    }

    /**
     * Matches by substring, not equality, and returns the first matching row. If nothing matches,
     * the test fails with all row texts listed.
     */
    private int rowWith(AdapterView<?> list, String text) {
        List<String> r = rows(list);
        for (int i = 0; i < r.size(); i++) if (r.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + r);
    }

    private void clickRow(AdapterView<?> list, int i) {
        // The clicked view is a freshly built row, and the position doubles as the id. idle() then
        // runs the posted work so that the activity or dialog the click starts can be inspected.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /**
     * Any alert dialog ends the wait, including one left from earlier in the test, so tests that
     * need a new dialog call ShadowAlertDialog.reset() first.
     */
    private String dialogTitle() {
        waitUntil("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void p1_friendsAndFindPeople() {
        // Drawer row 9 opens FriendsActivity, as the cast requires.
        FriendsActivity friends = (FriendsActivity) fromDrawer(9);
        ListView fl = friends.findViewById(R.id.yearlist);
        List<String> r = rows(fl);
        // The friends list starts with the add-friends row, then the request header with its
        // count, then the requester. Friends follow from row 4.
        assertEquals("Add friends", r.get(0));
        assertTrue(r.toString(), r.get(1).startsWith("Friend request (1)") && r.get(2).contains("Sven Svensson"));
        assertTrue(r.toString(), r.get(4).contains("Emma Smith") && r.get(5).contains("Kari Hansen"));

        clickRow(fl, 0);
        AddFriendsActivity add = (AddFriendsActivity) follow();
        ((EditText) add.findViewById(R.id.etsearch)).setText("silva");
        add.findViewById(R.id.searchbutton).performClick();
        ListView ul = add.findViewById(R.id.usersearchlist);
        waitUntil("search results", () -> ul.getAdapter().getCount() > 0);
        // The search for "silva" finds exactly one user.
        assertEquals("[Lucas Silva]", rows(ul).toString());
        clickRow(ul, 0);
        assertTrue(follow() instanceof OtherUserActivity);
        assertEquals("70005", app().selectedUserID);
        // Opening a search result sets only the user id, leaving selectedFriend null.
        assertNull(app().selectedFriend);
    }

    @Test
    public void p1_searchMistakes() {
        signedIn();
        AddFriendsActivity add = launch(AddFriendsActivity.class);
        View button = add.findViewById(R.id.searchbutton);
        // The search box is still empty, so the click must neither disable the button nor open a
        // dialog.
        button.performClick();
        idle();
        assertTrue(button.isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) add.findViewById(R.id.etsearch)).setText("nobody-like-this");
        button.performClick();
        assertEquals(app().getString(R.string.nomatchingusers), dialogTitle());
        assertTrue(button.isEnabled());
        // A search with no matches shows a titled dialog, re-enables the button and leaves the
        // result list empty.
        assertEquals(0, ((ListView) add.findViewById(R.id.usersearchlist)).getAdapter().getCount());
    }

    @Test
    public void p1_searchFindsNoLastNameThenNothing() {
        // a user whose Google account has no family name
        post("creategoogleuser", "gUserUid", "Zeynep", "gUserEmailAddress", "zeynep@example.org", "gUserFirstName", "Zeynep",
                "gUserLastName", "", "gUserLocation", "", "gUserGoogleID", "g-901");
        // The user has to exist on the server before sign-in so that the search below can find it.
        signedIn();
        AddFriendsActivity add = launch(AddFriendsActivity.class);
        View button = add.findViewById(R.id.searchbutton);
        ListView ul = add.findViewById(R.id.usersearchlist);
        ((EditText) add.findViewById(R.id.etsearch)).setText("zeynep");
        button.performClick();
        waitUntil("the search's answer", button::isEnabled);
        // The result row joins first and last name with a space, so an empty last name leaves a
        // trailing space.
        assertEquals("[Zeynep ]", rows(ul).toString());
        // getChildCount counts the row views actually laid out, not only what the adapter holds.
        assertEquals(1, ul.getChildCount());

        // a search without matches empties the list the user sees
        ((EditText) add.findViewById(R.id.etsearch)).setText("nobody-like-this");
        button.performClick();
        assertEquals(app().getString(R.string.nomatchingusers), dialogTitle());
        // After the no-match search, no result rows stay on screen.
        assertEquals(0, ul.getChildCount());
    }

    /** Another user's session id (logged in with user id and password). */
    private String login(String uid) throws Exception {
        // The password hash is SHA-1 of the user id followed by "123". The "sid" of the answer
        // authenticates later posts as that user.
        return new JSONObject(post("loginuserext", "gUserDBID", uid, "gUserPasswordHash", app().sha1(uid + "123"))).getString("sid");
    }

    /** Another user's renewed session: friends ("friends"), requests received ("frr") and sent ("frs"). */
    private JSONObject sessionOf(String id, String sid) throws Exception {
        // The session is read as the other user, so its friends and request lists reflect the
        // server's state, not this app's.
        return new JSONObject(post("renewsessionappen", "gUserDBID", id, "gSID", sid));
    }

    private void answer(int button) {
        // Acts on the latest dialog, whichever one that is. BUTTON_POSITIVE and BUTTON_NEGATIVE
        // pick the confirm or decline button.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void p2_friendsProfileAndUnfriend() throws Exception {
        String kari = login("kari");
        // The best match is set before the profile opens, so the profile's first match row can
        // show it.
        post("setbestmatch", "gUserDBID", "70002", "gSID", kari, "mvDBID", "600012");
        FriendsActivity friends = (FriendsActivity) fromDrawer(9);
        ListView fl = friends.findViewById(R.id.yearlist);
        clickRow(fl, rowWith(fl, "Kari Hansen"));
        OtherUserActivity p = (OtherUserActivity) follow();
        ListView ml = p.findViewById(R.id.compleagues);
        // The profile is complete once its match list has two rows, the best match and the last
        // three.
        waitUntil("Kari's profile", () -> ml.getAdapter().getCount() == 2);
        assertEquals("Kari Hansen", text(p, R.id.userName));
        // The same bio the profile loads is fetched here, so the counts are checked against the
        // server's values rather than fixed numbers.
        JSONObject bio = new JSONObject(post("userbio7ext", "gUserDBID", "70001", "gSID", app().gUserSID, "bioID", "70002"));
        assertEquals(bio.getString("mc"), text(p, R.id.tvFriendMatchesCount));
        assertEquals(bio.getString("gc"), text(p, R.id.tvFriendGroundsCount));
        assertEquals("1", text(p, R.id.tvFriendCountriesCount));
        assertEquals("Rosenborg", text(p, R.id.rankClub));
        assertTrue(text(p, R.id.userRank).startsWith("#"));
        List<String> m = rows(ml);
        assertTrue(m.toString(), m.get(0).startsWith(app().getString(R.string.bestever)) && m.get(0).contains("Bodø/Glimt"));
        assertTrue(m.toString(), m.get(1).startsWith(app().getString(R.string.last3)));

        // The reset makes answer() act on the unfriend confirmation opened by the next click.
        ShadowAlertDialog.reset();
        p.findViewById(R.id.friendIcon).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // A successful unfriend finishes the profile screen. The asserts after it check both the
        // app's list and the other user's session.
        waitUntil("unfriended", p::isFinishing);
        assertNull(app().userIsFriend("70002"));
        assertFalse(sessionOf("70002", kari).getString("friends").contains("70001"));
    }

    /** Opens the profile of the one who asked me to be friends, from the friends list. */
    private OtherUserActivity svensProfile() {
        FriendsActivity friends = (FriendsActivity) fromDrawer(9);
        ListView fl = friends.findViewById(R.id.yearlist);
        clickRow(fl, rowWith(fl, "Sven Svensson"));
        OtherUserActivity p = (OtherUserActivity) follow();
        waitUntil("Sven's profile", () -> text(p, R.id.userName).equals("Sven Svensson"));
        ShadowAlertDialog.reset();
        p.findViewById(R.id.friendIcon).performClick();
        return p;
    }

    @Test
    public void p2_acceptRequest() throws Exception {
        OtherUserActivity p = svensProfile();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil("accepted", p::isFinishing);
        // Accepting adds 70003 to the friends, empties the received requests, and puts 70001 in
        // 70003's friend list on the server.
        assertTrue(app().userIsFriend("70003") != null);
        assertTrue(app().gUserFriendRequestsReceived.isEmpty());
        assertTrue(sessionOf("70003", login("sven")).getString("friends").contains("70001"));
    }

    @Test
    public void p2_declineAndSendRequest() throws Exception {
        OtherUserActivity p = svensProfile();
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitUntil("declined", p::isFinishing);
        JSONObject sven = sessionOf("70003", login("sven"));
        // After a decline, the requester's sent list "frs" is empty and no friendship exists on
        // either side.
        assertEquals("[]", sven.getJSONArray("frs").toString());
        assertFalse(sven.getString("friends").contains("70001"));
        assertTrue(app().gUserFriendRequestsReceived.isEmpty());

        // a request to Lucas, who then has it; a second tap sends nothing more
        app().selectedUserID = "70005";
        app().selectedFriend = null;
        OtherUserActivity p3 = launch(OtherUserActivity.class);
        waitUntil("Lucas' profile", () -> text(p3, R.id.userName).equals("Lucas Silva"));
        ShadowAlertDialog.reset();
        p3.findViewById(R.id.friendIcon).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming sends a request. The app's sent list grows to one, and the recipient's "frr"
        // shows 70001.
        waitUntil("request sent", () -> app().gUserFriendRequestsSent.size() == 1);
        assertTrue(sessionOf("70005", login("lucas")).getJSONArray("frr").toString().contains("70001"));
        ShadowAlertDialog.reset();
        p3.findViewById(R.id.friendIcon).performClick();
        // With the request already pending, a second tap on the icon opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Kari's view of her chat with me (getmessages as Kari). */
    private JSONObject karisChat(String kari) {
        // The JSONException is turned into an AssertionError so this helper can be called inside
        // the lambdas passed to waitUntil.
        try {
            return new JSONObject(post("getmessages", "gUserDBID", "70002", "gSID", kari, "channels", "70001:70002-0"))
                    .getJSONObject("70001:70002");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void p3_chatFromProfiles() throws Exception {
        String kari = login("kari");
        // Sends a message from 70002 to 70003 with an empty channel id before the app signs in.
        post("senddirectchatmessage", "gUserDBID", "70002", "gSID", kari, "recpid", "70003", "channelID", "", "msg", "Hei");
        FriendsActivity friends = (FriendsActivity) fromDrawer(9);
        ListView fl = friends.findViewById(R.id.yearlist);
        // Sven chats, but is no friend of mine: chatting with him is for premium users
        clickRow(fl, rowWith(fl, "Sven Svensson"));
        OtherUserActivity sven = (OtherUserActivity) follow();
        waitUntil("Sven's profile", () -> text(sven, R.id.userName).equals("Sven Svensson"));
        // The queue of started screens is emptied so that the null check after the chat tap sees
        // only what that tap started.
        clearStarted();
        sven.findViewById(R.id.chatIcon).performClick();
        assertEquals("Futbology Premium", dialogTitle());
        // For a non-friend, the chat icon shows the premium dialog and starts no chat screen.
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // Kari is a friend: a conversation starts from her profile
        clickRow(fl, rowWith(fl, "Kari Hansen"));
        OtherUserActivity p = (OtherUserActivity) follow();
        ListView ml = p.findViewById(R.id.compleagues);
        waitUntil("Kari's profile", () -> ml.getAdapter().getCount() > 0);
        p.findViewById(R.id.chatIcon).performClick();
        ChatActivity chat = (ChatActivity) follow();
        assertEquals("Kari Hansen", text(chat, R.id.chatheadertext));
        ((EditText) chat.findViewById(R.id.etmessage)).setText("See you there");
        chat.findViewById(R.id.arrowicon).performClick();
        ListView cl = chat.findViewById(R.id.chatlist);
        // The sent message becomes the first row of the new conversation and also reaches the
        // other side's copy of the chat.
        waitUntil("the message sent", () -> cl.getAdapter().getCount() == 1);
        assertTrue(karisChat(kari).getJSONArray("msgs").toString().contains("See you there"));
        // The app files the new conversation under the channel id the server assigned.
        assertEquals("70001:70002", app().msgChannels.get(app().getChannelIndexForUser("70002")).channelDBID);
    }

    /** A push as the messaging service gets it, with its "data" text. */
    private void push(String data) {
        // The service is built by Robolectric and called directly. The message carries the key
        // "data" only when data is not null, so push(null) sends an empty data map.
        NotificationListenerService s = Robolectric.buildService(NotificationListenerService.class).create().get();
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        if (data != null) b.addData("data", data);
        s.onMessageReceived(b.build());
        idle();
    }

    @Test
    public void p3_chatSendBlockAndPush() throws Exception {
        // Drawer row 10 opens MessagesActivity. The inbox lists two conversations, and row 1 is
        // the one with 70002.
        MessagesActivity msgs = (MessagesActivity) fromDrawer(10);
        ListView ml = msgs.findViewById(R.id.messagelist);
        waitUntil("conversations", () -> ml.getAdapter().getCount() == 2);
        assertTrue(rows(ml).toString(), rows(ml).get(0).contains("Emma Smith") && rows(ml).get(1).contains("Kari Hansen"));
        clickRow(ml, 1);
        ChatActivity chat = (ChatActivity) follow();
        ListView cl = chat.findViewById(R.id.chatlist);
        assertEquals("Kari Hansen", text(chat, R.id.chatheadertext));
        // The opened chat already shows that conversation's two earlier messages.
        assertEquals(2, cl.getAdapter().getCount());

        // an empty message is not sent; a typed one is, and Kari has it
        chat.findViewById(R.id.arrowicon).performClick();
        idle();
        String kari = login("kari");
        assertEquals(2, karisChat(kari).getJSONArray("msgs").length());
        ((EditText) chat.findViewById(R.id.etmessage)).setText("Kick-off at six");
        chat.findViewById(R.id.arrowicon).performClick();
        waitUntil("the message sent", () -> cl.getAdapter().getCount() == 3);
        assertTrue(karisChat(kari).getJSONArray("msgs").toString().contains("Kick-off at six"));

        // Kari answers; her push refreshes the open chat
        String sent = post("senddirectchatmessage", "gUserDBID", "70002", "gSID", kari, "recpid", "70001",
                "channelID", "70001:70002", "msg", "Great");
        // The payload is the channel id, the sender id, the third space-separated word of the send
        // answer and the text, joined by "|", then "@@@" and the line to show.
        push("70001:70002|70002|" + sent.split(" ")[2] + "|Great@@@Kari: Great");
        waitUntil("the pushed message", () -> cl.getAdapter().getCount() == 4);
        // The pushed message appears as the fourth row, at index 3.
        assertTrue(texts(cl.getAdapter().getView(3, null, cl)).contains("Great"));

        // block, then unblock: Kari sees who blocked
        chat.findViewById(R.id.chatmenubutton).performClick();
        idle();
        // The first menu item blocks the chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the stand-in has the block and the open chat has its answer (the menu then offers to unblock)
        waitUntil("blocked", () -> karisChat(kari).optString("b").equals("70001")
                && app().msgChannels.get(app().getChannelIndexForUser("70002")).isBlocked);
        // While the block stands, the server refuses the other side's message with "blocked".
        assertEquals("blocked", post("senddirectchatmessage", "gUserDBID", "70002", "gSID", kari, "recpid", "70001",
                "channelID", "70001:70002", "msg", "Hello?"));
        chat.findViewById(R.id.chatmenubutton).performClick();
        idle();
        // The same first item now undoes the block, which the server shows by resetting "b" to
        // "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil("unblocked", () -> karisChat(kari).optString("b").equals("0"));
    }

    @Test
    public void p3_inboxOrderAndWhoMayChat() throws Exception {
        // The channels are added after sign-in and before the inbox opens, so the inbox has to
        // fetch and sort them together with the two it already has.
        signedIn();
        // 32 conversations kept, every other one last written at the same time as the one before
        for (int i = 0; i < 32; i++) {
            MessageChannel c = new MessageChannel();
            c.channelDBID = "70001:" + (80000 + i);
            c.counterPartyDBID = String.valueOf(80000 + i);
            // Even i get 2000 and odd i get 1000, so 16 channels share each time and the sort must
            // cope with ties.
            c.lastMessageMillis = i % 2 == 0 ? 2000 : 1000;
            app().msgChannels.add(c);
        }
        MessagesActivity msgs = launch(MessagesActivity.class);
        ListView ml = msgs.findViewById(R.id.messagelist);
        // 34 means the 32 added channels plus the account's two. An empty updateMsgChannels means
        // no fetch is still pending.
        waitUntil("conversations", () -> ml.getAdapter().getCount() == 34 && app().updateMsgChannels.isEmpty());
        // Checks non-increasing order. Equal neighbours pass, as the tied times require.
        for (int i = 1; i < app().msgChannels.size(); i++) {
            assertTrue(app().msgChannels.get(i - 1).lastMessageMillis >= app().msgChannels.get(i).lastMessageMillis);
        }

        // who may message me: the option tapped is the one set, the checked one too
        for (int item : new int[]{1, 0, 0}) {
            whoMayChat(msgs, item);
            assertEquals(item == 0, app().onlyFriendsChat);
            assertEquals(app().getString(item == 0 ? R.string.msgfromfriendsonly : R.string.msgfromanyone),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // without network the setting does not reach the server: the app says so, it confirms nothing
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            whoMayChat(msgs, 1);
            assertEquals(app().getString(R.string.servererror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    /** Chooses an option of "who may message me" and waits for what the app shows next. */
    private void whoMayChat(MessagesActivity msgs, int item) {
        // The drawer button opens the setting menu. The wait ends when a newer dialog, a
        // confirmation or an error, replaces the menu as the latest one.
        msgs.findViewById(R.id.drawerbutton).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        waitUntil("the setting sent", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
    }

    @Test
    public void p3_chatUnblockedByTheOther() throws Exception {
        String kari = login("kari");
        // Blocked by the other side before sign-in, so the inbox loads the channel already
        // blocked.
        post("blockuser", "gUserDBID", "70002", "gSID", kari, "channelID", "70001:70002");
        MessagesActivity msgs = (MessagesActivity) fromDrawer(10);
        ListView ml = msgs.findViewById(R.id.messagelist);
        waitUntil("conversations", () -> ml.getAdapter().getCount() == 2 && app().updateMsgChannels.isEmpty());
        assertTrue(app().msgChannels.get(app().getChannelIndexForUser("70002")).isBlocked);

        // Kari unblocks and writes; the push names the channel, which the inbox fetches when it is back
        post("unblockuser", "gUserDBID", "70002", "gSID", kari, "channelID", "70001:70002");
        post("senddirectchatmessage", "gUserDBID", "70002", "gSID", kari, "recpid", "70001",
                "channelID", "70001:70002", "msg", "Open again");
        // This push has only the channel id before "@@@", without the "|" fields of a full chat
        // push.
        push("70001:70002@@@Kari: Open again");
        // The inbox is opened again so it fetches the channel the push named.
        launch(MessagesActivity.class);
        waitUntil("Kari's message", () -> app().updateMsgChannels.isEmpty()
                && app().msgChannels.get(app().getChannelIndexForUser("70002")).messages.size() == 3);
        assertFalse(app().msgChannels.get(app().getChannelIndexForUser("70002")).isBlocked);
    }

    /** Forgets the screens started so far (the launcher's permission request). */
    private void clearStarted() {
        // getNextStartedActivity removes the intent it returns, so the loop ends with the queue
        // empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The launcher's news feed, once the session's items are in it. */
    private ListView feed(UserDrawerActivity home) {
        ListView feed = home.findViewById(R.id.nfuserTable);
        // The feed may hold more rows than myActivities, because extra rows such as check-ins come
        // first, so the wait uses at least, not equals.
        waitUntil("the news feed", () -> !app().myActivities.isEmpty() && feed.getAdapter().getCount() >= app().myActivities.size());
        clearStarted();
        return feed;
    }

    /** Taps the feed row of the first item that matches and returns the screen it opens. */
    private Activity openFeedItem(ListView feed, java.util.function.Predicate<Aktivitet> which) {
        // Feed rows above the activities number getCount() minus myActivities.size(), so activity
        // i sits at that offset plus i. For example, 12 rows and 10 activities put activity 3 at
        // row 5.
        clickRow(feed, feed.getAdapter().getCount() - app().myActivities.size() + indexOf(which));
        // Some items fetch data before opening a screen, so the helper waits for a started screen
        // instead of taking it at once.
        waitUntil("a screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow();
    }

    @Test
    public void p4_newsFeedOpensItsItems() {
        UserDrawerActivity home = signedIn();
        ListView feed = feed(home);

        Activity a = openFeedItem(feed, x -> x.type == Aktivitet.kActivityOnThisDay);
        assertTrue(a instanceof HistMatchActivity);
        // An on-this-day item opens the match screen with extra EK set to 1.
        assertEquals(1, a.getIntent().getIntExtra("EK", 0));
        assertEquals("600000", app().selectedMatch.matchVisitDBID);

        a = openFeedItem(feed, x -> x.type == Aktivitet.kActivityAdd && x.matchVisitID.equals("600014"));
        assertTrue(a instanceof HistMatchActivity);
        // An added visit opens it with VK set to 1 and selects that visit's match.
        assertEquals(1, a.getIntent().getIntExtra("VK", 0));
        assertEquals("Lillestrøm", app().selectedMatch.awayTeam.name);

        // a friend's photo: the visit is fetched first
        a = openFeedItem(feed, x -> x.type == Aktivitet.kActivityMatchPicture);
        assertTrue(a instanceof HistMatchActivity);
        // Opening a friend's photo selects visit 600013 once it has been fetched.
        assertEquals("600013", app().selectedMatch.matchVisitDBID);

        // fixture updates are for premium users: others are offered premium
        ShadowAlertDialog.reset();
        clickRow(feed, feed.getAdapter().getCount() - app().myActivities.size()
                + indexOf(x -> x.code == Aktivitet.kActivityCodeFixturesUpdated));
        assertEquals("Premium", dialogTitle());
        // A fixtures-updated item only shows the premium dialog and starts nothing.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void p4_friendsPhotoWhenTheNetworkFails() throws Exception {
        ListView feed = feed(signedIn());
        try (GroundJobsTest.Offline offline = new GroundJobsTest.Offline()) {
            clickRow(feed, feed.getAdapter().getCount() - app().myActivities.size()
                    + indexOf(x -> x.type == Aktivitet.kActivityMatchPicture));
            // Offline, tapping the photo item shows the no-network toast and opens nothing.
            waitUntil("no network", () -> app().getString(R.string.nonetwork).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // the next tap asks again
        openFeedItem(feed, x -> x.type == Aktivitet.kActivityMatchPicture);
        // Back online, the same item opens normally, so the failure left no stale state behind.
        assertEquals("600013", app().selectedMatch.matchVisitDBID);
    }

    private int indexOf(java.util.function.Predicate<Aktivitet> which) {
        // Returns the first matching activity and fails the test if none matches.
        for (int i = 0; i < app().myActivities.size(); i++) if (which.test(app().myActivities.get(i))) return i;
        throw new AssertionError("no such feed item");
    }

    @Test
    public void p5_photoStreams() {
        UserDrawerActivity home = signedIn();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        ListView pics = home.findViewById(R.id.picsTable);
        waitUntil("photos", () -> pics.getAdapter().getCount() == 3);
        clearStarted();
        List<String> r = rows(pics);
        // Row 0 is my own photo. Row 1 is the friend's photo, followed by the match and the
        // ground.
        assertTrue(r.toString(), r.get(0).startsWith("Ola Nordmann") && r.get(1).startsWith("Kari Hansen|")
                && r.get(1).contains("Rosenborg - Vålerenga|Lerkendal Stadion"));

        // my own photo opens nothing; Kari's opens her profile, or full screen on a long press
        pics.getAdapter().getView(0, null, pics).findViewById(R.id.matchImage).performClick();
        // Clicking my own photo starts nothing.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        View kari = pics.getAdapter().getView(1, null, pics).findViewById(R.id.matchImage);
        kari.performClick();
        assertTrue(follow() instanceof OtherUserActivity);
        assertEquals("70002", app().selectedUserID);
        // A long press on the same image opens the full-screen viewer for visit 600013.
        kari.performLongClick();
        FullscreenImageActivity full = (FullscreenImageActivity) follow();
        assertEquals("600013", full.getIntent().getStringExtra("mvid"));
        // The viewer's content root holds the ImageView as its first child. The wait ends once
        // that view holds a BitmapDrawable.
        ImageView photo = (ImageView) ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil("the photo itself", () -> photo.getDrawable() instanceof BitmapDrawable);

        // the paged stream, in the launcher too
        PicStreamFragment paged = new PicStreamFragment();
        // commitNow adds the fragment synchronously, so its view and RecyclerView exist on the
        // next line.
        home.getSupportFragmentManager().beginTransaction().add(R.id.pager, paged).commitNow();
        RecyclerView rv = paged.getView().findViewById(R.id.rvPhotos);
        waitUntil("the paged photos", () -> rv.getAdapter().getItemCount() == 3);
    }

    @Test
    public void p7_mostCheckedInMatchesAndTheirPhotos() throws Exception {
        // Kari, checked in at today's match at Lerkendal, sends a photo from there
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/uploadmpandroid").openConnection();
        // The photo is posted over HTTP with the visit id in the mvid header. The body is the
        // bytes of an existing photo, and the answer must be "ok".
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("mvid", "600015");
        c.getOutputStream().write(new URL("https://photos.example/600013.jpg").openStream().readAllBytes());
        assertEquals("ok", new String(c.getInputStream().readAllBytes(), UTF_8));

        UserDrawerActivity home = signedIn();
        ListView feed = feed(home);
        // Called directly, in place of the pull-down gesture.
        home.updateNewsfeed(); // the feed pulled down
        // The check-ins count as loaded once gotCheckins is set and the feed has rows above the
        // activities.
        waitUntil("check-ins", () -> app().gotCheckins && feed.getAdapter().getCount() > app().myActivities.size());
        assertTrue(texts(feed.getAdapter().getView(0, null, feed)).contains("Rosenborg"));
        clickRow(feed, 0);
        CheckinsActivity chk = (CheckinsActivity) follow();
        ListView cl = chk.findViewById(R.id.chkTable);
        // Row 0 of the feed opens the check-ins screen, which lists one match with both teams.
        assertEquals(1, cl.getAdapter().getCount());
        View row = cl.getAdapter().getView(0, null, cl);
        assertTrue(texts(row), texts(row).contains("Rosenborg") && texts(row).contains("Bodø/Glimt"));
        row.findViewById(R.id.gphoto).performClick();
        PictureStreamMatchActivity photos = (PictureStreamMatchActivity) follow();
        RecyclerView rv = photos.findViewById(R.id.rvPhotos);
        // The match's photo stream shows the one uploaded above. The adapter may not be set yet,
        // hence the null check.
        waitUntil("the match's photos", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
    }

    @Test
    public void p6_pushesBecomeNotifications() {
        signedIn();
        // The pending channel list is cleared so that afterwards it holds only what these pushes
        // add.
        app().updateMsgChannels.clear();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        push("New fixtures for Eliteserien");
        push("70001:70004|70004|" + System.currentTimeMillis() + "|Hi Ola@@@Emma: Hi Ola");
        // A "%%%" payload holds the text, an image address and a place, and yields a notification
        // with a picture.
        push("Kari added a photo%%%https://photos.example/600013.jpg%%%Lerkendal Stadion");
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "/" + n.getChannelId()
                    + (n.extras.get(Notification.EXTRA_PICTURE) != null ? "/picture" : ""));
        }
        // The list is sorted so the assert does not depend on the order of getAllNotifications.
        java.util.Collections.sort(shown);
        assertEquals("[Emma: Hi Ola/Groundhopper_1, Kari added a photo/Groundhopper_1/picture, "
                + "New fixtures for Eliteserien/Groundhopper_1]", shown.toString());
        // the chat part: a channel the app has not loaded yet is fetched next time
        assertTrue(app().newChatMessages);
        // The chat push marks new messages and queues its channel, which the app has not loaded,
        // for fetching.
        assertEquals("[70001:70004-0]", app().updateMsgChannels.toString());
        // no data, or a picture that can't be had: nothing is posted
        push(null);
        push("Broken%%%https://photos.example/missing%%%x");
        // Neither the empty push nor the photo push whose image fails adds a notification, so the
        // count stays at three.
        assertEquals(3, shadowOf(nm).getAllNotifications().size());

    }

    @Test
    public void p6_newTokenIsKeptAndSent() throws Exception {
        // Firebase hands every messaging event, new tokens too, to the service the manifest resolves for them
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        assertEquals(1, services.size());
        // The service is created by its manifest class name and given a new-token intent carrying
        // the token extra through handleIntent.
        Robolectric.buildService(Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class))
                .create().get().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-42"));
        // The token is kept in the app's preferences under pushToken.
        assertEquals("token-42", app().getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE)
                .getString("pushToken", ""));
        // the launcher sends it with the renewed session
        signedIn();
        // Sending is checked through the log line the app writes when the server accepts the
        // token.
        waitUntil("the token sent", () -> ShadowLog.getLogs().stream().anyMatch(l -> "Push token sent: ok".equals(l.msg)));
    }

    @Test
    public void p8_friendsStats() {
        // my name, as the app kept it at log-in
        app().getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("gUserFirstName", "Ola").putString("gUserLastName", "Nordmann").commit();
        // Drawer row 7 opens NewStatsActivity.
        NewStatsActivity stats = (NewStatsActivity) fromDrawer(7);
        clearStarted();
        // my friends' match totals, with mine among them
        stats.findViewById(R.id.rlFriendMatches).performClick();
        FriendStatsActivity fs = (FriendStatsActivity) follow();
        ListView sl = fs.findViewById(R.id.statlist);
        waitUntil("friends' totals", () -> app().friendStatsLoaded && rows(sl).toString().contains("Kari Hansen"));
        List<String> r = rows(sl);
        // Three rows means me and my two friends.
        assertEquals(r.toString(), 3, r.size());
        assertTrue(r.toString(), r.get(rowWith(sl, "Kari Hansen")).contains("5") && r.get(rowWith(sl, "Emma Smith")).contains("2"));

        // a league's grounds: me and my friends ranked
        ListView l2 = eliteserienWithFriends(stats);
        List<String> r2 = rows(l2);
        assertTrue(r2.toString(), rowWith(l2, "Ola Nordmann") < rowWith(l2, "Kari Hansen"));
        assertTrue(r2.toString(), r2.get(rowWith(l2, "Kari Hansen")).contains("2"));
    }

    @Test
    public void p8_leagueComparisonWithAFriendWithoutGrounds() throws Exception {
        // my friend Emma deletes both her visits: she has no grounds
        String sid = new JSONObject(post("loginuser2ext", "gUserDBID=70004")).getString("sid");
        // Deleting both of this friend's visits on the server leaves her with no grounds.
        for (String v : new String[]{"600031", "600032"}) post("deletematchvisit2", "gUserDBID=70004&gSID=" + sid + "&matchVisitID=" + v);
        NewStatsActivity stats = (NewStatsActivity) fromDrawer(7);
        clearStarted();
        ListView l2 = eliteserienWithFriends(stats);
        // A friend without grounds still gets a row, whose last text is 0.
        assertTrue(rows(l2).toString(), rows(l2).get(rowWith(l2, "Emma Smith")).endsWith("|0"));
    }

    /** Eliteserien's grounds, me and my friends ranked, from the stats page. */
    ListView eliteserienWithFriends(NewStatsActivity stats) {
        // The friends box is checked before the league is chosen, so the list opened next includes
        // friends.
        stats.findViewById(R.id.rlCompleteLeagues).performClick();
        FriendStatsActivity leagues = (FriendStatsActivity) follow();
        ((CheckBox) leagues.findViewById(R.id.cbFriends)).setChecked(true);
        ListView ll = leagues.findViewById(R.id.statlist);
        clickRow(ll, rowWith(ll, "ELITESERIEN"));
        // The ranked list opens only after the friends' grounds are fetched, hence the wait for a
        // started screen.
        waitUntil("friends' grounds", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return ((FriendStats2Activity) follow()).findViewById(R.id.statlist);
    }

    @Test
    public void p9_usersAtAMatch() {
        UserDrawerActivity home = signedIn();
        // Opens visit 600014 through the news feed, which selects its match.
        HistMatchActivity match = (HistMatchActivity) openFeedItem(feed(home),
                x -> x.type == Aktivitet.kActivityAdd && x.matchVisitID.equals("600014"));
        // a first tap counts who else was there (asks for the list if the match's details have the count), a second
        // one lists them; it waits for the first tap's answer (no request out), else it asks for the list twice
        View others = match.findViewById(R.id.llothers);
        others.performClick();
        waitUntil("the count", () -> app().selectedMatch.checkedNumberOfOtherUsers
                && match.findViewById(R.id.pbar).getVisibility() != View.VISIBLE);
        others.performClick();
        waitUntil("the list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        UserListActivity users = (UserListActivity) follow();
        ListView ul = users.findViewById(R.id.yearlist);
        // Only one other user was at this match.
        assertEquals("[Kari Hansen]", rows(ul).toString());
        clickRow(ul, 0);
        assertTrue(follow() instanceof OtherUserActivity);
        assertEquals("70002", app().selectedUserID);
        // Unlike a search result, a user opened from this list gets a friend object, here with
        // DBID 70002.
        assertEquals("70002", app().selectedFriend.DBID);
    }
}
