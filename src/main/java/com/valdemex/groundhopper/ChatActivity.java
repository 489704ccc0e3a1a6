/*
 * Shows one chat conversation: either an existing channel picked by index from the application's
 * channel list, or a new direct chat named by a counterparty id and name passed in the intent.
 * onCreate wires the views and listeners and registers a local receiver for "newmessage"
 * broadcasts. onResume reads the intent extras, fills the header and sizes the list. Sending,
 * blocking and unblocking each run an AsyncTask that posts a form-encoded request and hands the
 * reply text to a matching result method on the UI thread, which updates theChannel, saves it
 * through the application object and refreshes the view. theChannel is the shared state: the
 * adapters, header click, menu and receiver read it and do nothing while it is null, and the first
 * successful send in a new chat creates it.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Friend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatActivity extends AppCompatActivity {
    GroundhopperApplication delegate;
    /**
     * Null while a new direct chat has no channel yet; set in onResume from the channel list or
     * created in processSendResult from the server's reply.
     */
    MessageChannel theChannel = null;
    EditText etMessage;
    ImageButton menuButton;
    RelativeLayout entireView;

    ImageView headerIcon;
    TextView headerText;
    LinearLayout chatHeader, actualHeader;
    ListView chatList;
    ProgressBar pbar;
    TextView deleteLabel;
    LinearLayout inputView;
    ImageView arrow;

    MyAdapter mAdapter;

    /**
     * Counterparty id and name for a new direct chat, taken from the "cpid" and "cpname" extras;
     * they are used only while theChannel is null.
     */
    String cpid = "";
    String cpname = "";

    /**
     * True from the moment a send starts until its reply is handled, so taps on the arrow while a
     * request is in flight are ignored.
     */
    private Boolean messageBeingSent  = false;
    /**
     * Last seen bottom of the visible window frame; the layout listener resizes the list only when
     * this value changes, as when the soft keyboard opens or closes.
     */
    private int previousRectBottom = 0;
    /**
     * Fraction of the screen height given to the chat list when the keyboard is not reducing the
     * visible frame.
     */
    private double screenFactor = 0.6;

    private ImageView headerLogo;

    private static int reduceHeight = 0;
    private static boolean keyboardHidden = true;

    private Boolean initialAdjustNavbar = false;
    private int navbarHeight;

    private ChatActionsAdapter caAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat);
        delegate = (GroundhopperApplication) getApplicationContext();

        // Without an initialised application object the screen cannot work, so the app's launch
        // intent is started with CLEAR_TOP and this activity ends. The early return means no
        // listeners or receiver are set up in that case.
        if (delegate == null || delegate.initiated == false) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        final View activityRootView = getWindow().getDecorView();

        entireView = (RelativeLayout) findViewById(R.id.entirechatview);

        headerIcon = (ImageView) findViewById(R.id.chatheadericon);
        headerText = (TextView) findViewById(R.id.chatheadertext);
        chatHeader = (LinearLayout) findViewById(R.id.chatheader);
        actualHeader = (LinearLayout) findViewById(R.id.theactualheader);
        chatList = (ListView) findViewById(R.id.chatlist);
        pbar = (ProgressBar) findViewById(R.id.pbar);
        deleteLabel = (TextView) findViewById(R.id.chatdeletelabel);
        inputView = (LinearLayout) findViewById(R.id.inputview);

        etMessage = (EditText) findViewById(R.id.etmessage);
        arrow = (ImageView) findViewById(R.id.arrowicon);

        mAdapter = new MyAdapter();
        chatList.setAdapter(mAdapter);

        menuButton = (ImageButton) findViewById(R.id.chatmenubutton);

        caAdapter = new ChatActionsAdapter();

        headerLogo = (ImageView) findViewById(R.id.ghlogo);

        // Go back to home view when user clicks logo button
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View srcV) {

                // CLEAR_TOP with SINGLE_TOP brings an existing UserDrawerActivity to the front
                // instead of stacking a new one, and finish() removes this chat from the back
                // stack.
                Intent i = new Intent(ChatActivity.this, UserDrawerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        });

        // Open user details/profile page with user data if header is clicked
        chatHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a direct chat has a single counterparty whose profile can be opened; group
                // chats and a not-yet-created channel ignore the tap.
                if (theChannel == null) {
                    return;
                }

                if (!theChannel.isDirectChat) {
                    return;
                }

                // Saving id as selected user id
                delegate.selectedUserID = theChannel.counterPartyDBID;

                // A non-null Friend is stored too, so the profile screen can use the full friend
                // object; otherwise only the id is passed.
                Friend theFriend = delegate.userIsFriend(theChannel.counterPartyDBID);
                if (theFriend != null) {
                    delegate.selectedFriend = theFriend; // Remember object in case this was in List of friend objects
                }

                Intent i = new Intent(ChatActivity.this, OtherUserActivity.class);
                // The profile screen is told not to offer a chat button, since this chat is
                // already open beneath it.
                i.putExtra("showchat", false);
                startActivity(i);

            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageBeingSent) {
                    return;
                }
                sendDirectMessage();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatActionsDialog();
            }
        });

        delegate.out2("screenWidth: " + delegate.screenWidth);

        // The input field takes 80% of the screen width; for example, a 1080-pixel width gives an
        // 864-pixel field.
        etMessage.getLayoutParams().width = (int) (delegate.screenWidth * 0.8);

        if (delegate.screenHeight < 2000) {
            screenFactor = 0.6;
        }

        // Resizes the chat list whenever the visible window frame changes height, which is how
        // keyboard show and hide is detected here.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                delegate.out2("rect bottom: " + r.bottom);
                delegate.out2("previousRectBottom: " + previousRectBottom);
                delegate.out2("screen height: " + delegate.screenHeight);

                int containerHeight = inputView.getLayoutParams().height;
                float containerY = inputView.getY();

                delegate.out2("input y: " +containerY);
                delegate.out2("input height: " +containerHeight);

                // The share of the visible height given to the list while the frame is reduced
                // drops on smaller screens: 0.4 from 2000 pixels up, 0.35 below 2000, 0.2 below
                // 1200.
                double rectfactor = 0.4;

                if (delegate.screenHeight < 2000) {
                    rectfactor = 0.35;
                }

                if (delegate.screenHeight < 1200) {
                    rectfactor = 0.2;
                }

                // On the first layout pass the stored bottom is seeded and then equals the current
                // one, so the first pass returns without resizing.
                if (previousRectBottom == 0) {
                    previousRectBottom = r.bottom;
                }

                if (previousRectBottom == r.bottom) {
                    return;
                }

                previousRectBottom = r.bottom;

                int currentHeight = chatList.getLayoutParams().height;
                delegate.out2("Current list height: " +currentHeight);
                delegate.out2("rectfactor: " +rectfactor);

                // Example: with a screen height of 1800 and a visible bottom of 1000, rectfactor
                // is 0.35 and the list becomes round(1000 × 0.35) = 350. Once the bottom is back
                // at 1800, the list becomes round(0.6 × 1800) = 1080.
                int newHeight = (int) Math.round(screenFactor * delegate.screenHeight);
                if (r.bottom < delegate.screenHeight) {
                    newHeight = (int) Math.round(r.bottom * rectfactor);
                }
                chatList.getLayoutParams().height = newHeight;
                // Set height relative to screensize

                delegate.out2("New list height: " +newHeight);

                // The new height and the scroll keep the newest message in view above the
                // keyboard; smoothScrollToPosition targets the last index, which is -1 for an
                // empty list.
                mAdapter.notifyDataSetChanged();
                chatList.requestLayout();
                chatList.smoothScrollToPosition(mAdapter.getCount() - 1);
            }
        });

        // The receiver stays registered until onDestroy, so a message broadcast for this channel
        // refreshes the list while the activity exists, even when paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter("newmessage"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update status bar icons
        int uiMode = getResources().getConfiguration().uiMode;
        Boolean darkmode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !darkmode, this);

        // onResume runs even after onCreate returned early, so the same initialisation check is
        // repeated here before any field that onCreate would have set is used.
        if (delegate == null || delegate.initiated == false) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            finish();
        } else {
            // Passing 0 for both animations turns off the transition animation for this screen.
            overridePendingTransition(0, 0);

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // Bundle.getInt returns 0 for an absent key, so an intent without "channel" opens
                // the first channel in the list. -1 marks a new direct chat that has no channel
                // yet.
                int theindex = extras.getInt("channel");

                headerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (theindex == -1) {
                    cpid = extras.getString("cpid");
                    cpname = extras.getString("cpname");

                    headerText.setText(cpname);
                    headerIcon.setVisibility(View.VISIBLE);

                    String tempURL = "https://pics.chatapp.example/" + cpid + ".png";
                    Glide.with(getApplicationContext())
                            .load(tempURL)
                            .placeholder(R.drawable.frienddefault250)
                            .into(headerIcon);
                    headerIcon.setClipToOutline(true);

                    // With no channel, getCount returns 0, so the list stays empty until the first
                    // send creates the channel.
                    theChannel = null;
                } else {
                    theChannel = delegate.msgChannels.get(theindex);
                    // Opening the channel marks it read in the shared list that the caller also
                    // uses.
                    theChannel.unread = false;

                    // The header turns to the blocked color only when the current user is the
                    // blocker; being blocked by the other party keeps the normal background.
                    if (theChannel.isBlocked && theChannel.blocker.equalsIgnoreCase(delegate.gUserDBID)) {
                        actualHeader.setBackgroundColor(Color.parseColor("#ff6347"));
                    } else {
                        actualHeader.setBackgroundColor(getResources().getColor(R.color.viewbglightercolor));
                    }

                    if (theChannel.isDirectChat) {
                        headerText.setText(theChannel.counterPartyName);
                        headerIcon.setVisibility(View.VISIBLE);

                        String tempURL = "https://pics.chatapp.example/" + theChannel.counterPartyDBID + ".png";
                        Glide.with(getApplicationContext())
                                .load(tempURL)
                                .placeholder(R.drawable.frienddefault250)
                                .into(headerIcon);
                        headerIcon.setClipToOutline(true);
                    } else {
                        headerIcon.setVisibility(View.INVISIBLE);
                        headerText.setText(theChannel.channelName); // FOR GROUP CHATS
                    }
                }

                // Both assignments compute the same value; the list starts at 60% of the screen
                // height until the keyboard listener changes it.
                int listHeight = (int) Math.round(screenFactor * delegate.screenHeight);
                delegate.out2("chatList height: " +listHeight);

                chatList.getLayoutParams().height = (int) Math.round(screenFactor * delegate.screenHeight);
                // Set height relative to screensize

                mAdapter.notifyDataSetChanged(); // TODO: Probably don't need this
                chatList.smoothScrollToPosition(mAdapter.getCount() - 1);

                String deletext = (String) getResources().getText(R.string.msgdelete);
                // The "%%%" placeholder in the deletion notice is filled with the number 30.
                deletext = deletext.replace("%%%", "30");
                deleteLabel.setText(deletext);
            }

            // The progress bar is hidden on every successful resume, whether or not extras were
            // present.
            pbar.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change pins the activity to portrait, so the height calculations
        // based on the stored screen size stay valid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so a destroyed activity no
        // longer receives "newmessage" broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        super.onDestroy();
    }

    /**
     * Starts a send: the progress bar and the messageBeingSent flag go up first, and an empty
     * field undoes both and returns without a request.
     */
    private void sendDirectMessage() {
        pbar.setVisibility(View.VISIBLE);
        messageBeingSent = true;

        String message = etMessage.getText().toString();

        if (message.length() == 0) {
            pbar.setVisibility(View.INVISIBLE);
            messageBeingSent = false;
            return;
        }

        // For a new chat, the recipient is cpid and the channel id is sent empty; once a channel
        // exists, its own counterparty and channel ids are used instead.
        String theCPID = cpid;
        String channelID = "";

        if (theChannel != null) {
            theCPID = theChannel.counterPartyDBID;
            channelID = theChannel.channelDBID;
        }

        // Argument order must match the indices read in SendDirectMessageTask: user id, session
        // id, recipient id, channel id, message.
        new SendDirectMessageTask().execute(delegate.gUserDBID, delegate.gUserSID, theCPID, channelID, message);
    }

    /**
     * Handles a send reply on the UI thread. Example: the reply "x 42 1234" splits into three
     * parts, so a new channel gets id "42" and the message gets timestamp 1234 and id
     * "<userid>-1234".
     */
    private void processSendResult(String output) {
        // Expected reply: three space-separated parts, the channel ID second and the timestamp third

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pbar.setVisibility(View.INVISIBLE);
        messageBeingSent = false;

        delegate.out2(output);

        // An empty body counts as a server error. The task's "error" result has one part, so it
        // fails the three-part check below instead.
        if (output.length() == 0) {
            output = (String) getResources().getText(R.string.servererror);
            showMsgError(output);
            return;
        }

        String[] cmpp = output.split(" ");

        if (cmpp.length != 3) {
            output = (String) getResources().getText(R.string.servererror);
            showMsgError(output);
            return;
        }

        long lastMillis;
        try {
            // A third part that is not a whole number is treated like any other malformed reply,
            // and nothing is added to the channel.
            lastMillis = Long.parseLong(cmpp[2]);
        } catch (NumberFormatException e) {
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // The first successful send in a new chat builds the channel locally from the server's
        // channel id and the cpid and cpname passed in.
        if (theChannel == null) {
            theChannel = new MessageChannel();
            theChannel.channelDBID = cmpp[1];
            theChannel.counterPartyDBID = cpid;
            theChannel.counterPartyName = cpname;
        }

        theChannel.lastMessageMillis = lastMillis;

        ChatMessage newCM = new ChatMessage();
        newCM.senderID = delegate.gUserDBID;
        newCM.timeStamp = theChannel.lastMessageMillis;
        // The message id combines sender and timestamp, so two messages from the same sender with
        // the same server timestamp would get the same id.
        String messageID = newCM.senderID + "-" + newCM.timeStamp;
        newCM.messageID = messageID;
        // The text is read from the input field again when the reply arrives, then the field is
        // cleared below.
        newCM.message = etMessage.getText().toString();
        theChannel.addMessage(newCM);

        // The application object persists the updated channel, new or existing.
        delegate.saveMessageChannel(theChannel);

        mAdapter.notifyDataSetChanged();
        etMessage.getText().clear();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard changes the visible frame, which triggers the layout listener to
        // restore the full list height.
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
    }

    private void showMsg(String msg) {
        // Shows an untitled info dialog with the app icon that closes itself after 2000
        // milliseconds.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this, 5);
        alertbox.setTitle("").setMessage(msg)
                .setIcon(R.drawable.mygroundsround64);

        final AlertDialog dialog = alertbox.create();
        dialog.show();

        // Hide automatically after two seconds
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    /**
     * Shows the message as the dialog title with an alert icon and closes it after 2000
     * milliseconds, like showMsg.
     */
    private void showMsgError(String msg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this, 2);
        alertbox.setTitle(msg).setIcon(R.drawable.alert);

        final AlertDialog dialog = alertbox.create();
        dialog.show();

        // Hide automatically after two seconds
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        handler.postDelayed(r, 2000);
    }

    /**
     * Needs a non-null theChannel; the menu that calls it returns early when there is no channel.
     */
    private void blockUser() {
        pbar.setVisibility(View.VISIBLE);
        new BlockUserTask().execute(delegate.gUserDBID, delegate.gUserSID, theChannel.channelDBID);
    }

    /**
     * Handles the block reply; any reply other than the two failure strings counts as success.
     */
    private void processBlockResult(String output) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pbar.setVisibility(View.INVISIBLE);

        delegate.out2(output);

        // This reply text and the task's "error" result, ignoring case, are treated as failures here.
        if (output.equalsIgnoreCase("Server authentication error!") || output.equalsIgnoreCase("error")) {
            output = (String) getResources().getText(R.string.servererror);
            showMsgError(output);
            return;
        }

        // The current user is recorded as the blocker, which onResume checks to color the header.
        theChannel.isBlocked = true;
        theChannel.blocker = delegate.gUserDBID;

        delegate.saveMessageChannel(theChannel);
        actualHeader.setBackgroundColor(Color.parseColor("#ff6347"));

        String msg = (String) getResources().getText(R.string.userblocked);
        // The "%%%" placeholder in the confirmation is replaced with the counterparty's name.
        msg = msg.replace("%%%", theChannel.counterPartyName);
        showMsg(msg);
    }

    private void unblockUser() {
        pbar.setVisibility(View.VISIBLE);
        new UnblockUserTask().execute(delegate.gUserDBID, delegate.gUserSID, theChannel.channelDBID);
    }

    /**
     * Mirrors processBlockResult: on success it clears the blocked state and the blocker, saves
     * the channel and resets the header background.
     */
    private void processUnblockResult(String output) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        pbar.setVisibility(View.INVISIBLE);

        delegate.out2(output);

        // This reply text and the task's "error" result, ignoring case, are treated as failures here.
        if (output.equalsIgnoreCase("Server authentication error!") || output.equalsIgnoreCase("error")) {
            output = (String) getResources().getText(R.string.servererror);
            showMsgError(output);
            return;
        }

        theChannel.isBlocked = false;
        theChannel.blocker = "";

        delegate.saveMessageChannel(theChannel);
        actualHeader.setBackgroundColor(Color.parseColor("#f3f3f3"));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Runs the send request off the UI thread; any exception along the way becomes the result
     * "error".
     */
    private class SendDirectMessageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... temp) {
            try {
                URL url = new URL("https://api.chatapp.example/senddirectchatmessage");
                // LinkedHashMap keeps insertion order, so the form fields are sent in the order
                // they are put.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", temp[0]);
                params.put("gSID", temp[1]);
                params.put("recpid", temp[2]);
                params.put("channelID", temp[3]);
                params.put("msg", temp[4]);

                StringBuilder postData = new StringBuilder();
                // Builds "key=value&key=value" with each key and value URL-encoded in UTF-8, so
                // spaces and symbols in the message survive the form body.
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the UTF-8 body, not its character count,
                // because multi-byte characters take more than one byte.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connect timeout is set to 60 seconds; reading the reply uses the
                // connection's default read timeout.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                // Reads the whole reply one character at a time until end of stream, so the result
                // is the full body text.
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                String response = sb.toString();

                return response;

            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processSendResult(result);
        }
    }

    /**
     * Builds one row per message in theChannel. getView inflates a new row each time instead of
     * reusing convertView.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero rows while there is no channel, so getView is never called with theChannel
            // null.
            if (theChannel == null) {
                return 0;
            }

            return theChannel.messages.size();
        }

        @Override
        public String getItem(int arg0) {
            return "";
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChatMessage theSelf;
            View vi = null;
            Boolean isSelf = false;

            theSelf = theChannel.messages.get(position);

            // The current user's own messages, matched by sender id ignoring case, use the
            // chatmessage2 layout; all others use chatmessage1.
            if (theSelf.senderID.equalsIgnoreCase(delegate.gUserDBID)) {
                isSelf = true;
            }

            if (isSelf) {
                vi = mInflater.inflate(R.layout.chatmessage2, parent, false);
            } else {
                vi = mInflater.inflate(R.layout.chatmessage1, parent, false);
            }

            TextView msgheader = (TextView) vi.findViewById(R.id.chatmsgheader);
            TextView msgtextview = (TextView) vi.findViewById(R.id.chatmsgtv);

            // The header line shows the message time as formatted by the application object.
            String newString = delegate.getDisplayTime(theSelf.timeStamp);

            msgheader.setText(newString);
            msgtextview.setText(theSelf.message);

            return vi;
        }

    }

    /**
     * Same request pattern as SendDirectMessageTask, posting user id, session id and channel id to
     * the block endpoint.
     */
    private class BlockUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... temp) {
            try {
                URL url = new URL("https://api.chatapp.example/blockuser");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", temp[0]);
                params.put("gSID", temp[1]);
                params.put("channelID", temp[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                String response = sb.toString();

                return response;

            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processBlockResult(result);
        }
    }

    /**
     * Same request pattern as BlockUserTask, against the unblock endpoint.
     */
    private class UnblockUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... temp) {
            try {
                URL url = new URL("https://api.chatapp.example/unblockuser");
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", temp[0]);
                params.put("gSID", temp[1]);
                params.put("channelID", temp[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    sb.append((char) c);
                }

                String response = sb.toString();

                return response;

            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processUnblockResult(result);
        }
    }

    /**
     * Offers one action that toggles blocking: "unblock" when the channel is blocked, "block"
     * otherwise. Nothing is shown without a channel.
     */
    private void showChatActionsDialog() {
        if (theChannel == null) {
            return;
        }

        ArrayList<String> actionslabels = new ArrayList<>();
        actionslabels.clear();

        if (theChannel.isBlocked) {
            actionslabels.add((String) getResources().getText(R.string.unblock));
        } else {
            actionslabels.add((String) getResources().getText(R.string.block));
        }

        final CharSequence[] actionsItems = actionslabels.toArray(new CharSequence[actionslabels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setItems(actionsItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                // The only item toggles the blocked state
                if (theChannel.isBlocked) {
                    unblockUser();
                } else {
                    blockUser();
                }
            }
        });
        AlertDialog daysOfWeekDialog = builder.create();
        daysOfWeekDialog.show();;
    }

    /**
     * Refreshes the list when a "newmessage" broadcast names the open channel, comparing ids
     * ignoring case, and marks that channel read. Broadcasts for other channels are only logged.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            delegate.out2("ChatActivity RECEIVED NEW MESSAGE!");

            Bundle b = intent.getExtras();
            String tempID = b.getString("channel");
            delegate.out2("channelID: " +tempID);

            // Before the first send of a new chat there is no channel, so every broadcast is
            // ignored.
            if (theChannel != null) {
                if (theChannel.channelDBID.equalsIgnoreCase(tempID)) {
                    delegate.out2("Refreshing list");
                    mAdapter.notifyDataSetChanged(); // TODO: Probably don't need this
                    chatList.smoothScrollToPosition(mAdapter.getCount() - 1);
                    theChannel.unread = false;
                } else {
                    delegate.out2("Not this channel!");
                }
            }
        }
    };

    /**
     * Finds the navigation bar size by comparing the usable display size with the real one.
     * Example: a real size of 1080×2340 and a usable size of 1080×2210 give a bottom bar of
     * 1080×130. A side bar is checked first, and equal sizes return (0, 0).
     */
    private Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Display.getSize reports the area available to the app, which excludes system decorations
     * such as the navigation bar.
     */
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Display.getRealSize reports the full physical display, including system decorations.
     */
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * A list adapter for the block action: one row when a channel exists, none otherwise.
     */
    private class ChatActionsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ChatActionsAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (theChannel == null) {
                return 0;
            }

            return 1;
        }

        @Override
        public String getItem(int arg0) {
            return "";
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = null;

            vi = mInflater.inflate(R.layout.pickercell, parent, false);

            TextView textView = (TextView) vi.findViewById(R.id.textlabel);

            // The row text is set only when the channel is not blocked; a blocked channel's row
            // keeps the text from the pickercell layout.
            if (!theChannel.isBlocked) {
                textView.setText((String) getResources().getText(R.string.block));
            }

            textView.setTextColor(Color.BLACK);
            textView.setTextSize(18);
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            textView.setBackgroundColor(Color.TRANSPARENT);

            // Odd positions get a light grey background and even positions white, so rows
            // alternate in color.
            if (position % 2 != 0) {
                vi.setBackgroundColor(Color.parseColor("#f5f5f5"));
            } else {
                vi.setBackgroundColor(Color.WHITE);
            }

            return vi;
        }
    }
}
