/*
 * Lists the user's message channels, which live in a list shared through the application object,
 * sorted newest first, and opens a chat for the tapped row. On resume, if channel ids are queued
 * for update and no fetch is running, it posts the user and session ids to the server on a
 * background task. The JSON reply is then merged into the shared channels, and the list is
 * re-sorted and redrawn. A local "newmessage" broadcast triggers the same re-sort and redraw. The
 * drawer button opens a dialog that sets whether only friends may chat, uploads that choice, and
 * briefly shows the outcome.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {
	/**
	 * Application object that holds the shared state read and written here: the channel list, the
	 * queue of channels to update, the user and session ids, and the chat-permission flag.
	 */
	private GroundhopperApplication delegate;
	ImageButton drawerButton;
	private TextView header, msgLabel;
	private ListView msgList;
	ProgressBar pbar;
	/**
	 * Set true by loadNewMessages and reset in processMessages, so onResume cannot start a second
	 * request while one is in flight.
	 */
	private Boolean messagesBeingFetched = false;
	/**
	 * Shown in place of the list when there are no channels at all.
	 */
	private LinearLayout llNoMsg;
	private MyAdapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.messages);
		// This cast assumes the manifest names GroundhopperApplication as the application class;
		// otherwise it throws ClassCastException.
		this.delegate = (GroundhopperApplication)this.getApplicationContext();

		Intent intent;
		// Make sure that the "app" was properly initiated!
		if (delegate == null || !delegate.initiated) {
			PackageManager pm = this.getBaseContext().getPackageManager();
			intent = pm.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// finish() does not leave onCreate, so it returns right after; the view setup below
			// does not run.
			finish();
			return;
		}

		this.drawerButton = (ImageButton) findViewById(R.id.drawerbutton);
		this.pbar = (ProgressBar)findViewById(R.id.pbar);
		
		this.header = (TextView)findViewById(R.id.headerText);
		this.header.setText(this.getResources().getText(R.string.messages));
		
		llNoMsg = (LinearLayout)findViewById(R.id.llnomsg);
		msgLabel = (TextView)findViewById(R.id.msglabel);
		msgLabel.setText(this.getResources().getText(R.string.nomsg));

		this.msgList = (ListView)findViewById(R.id.messagelist);
		mAdapter = new MyAdapter();
		msgList.setAdapter(mAdapter);
		// The row position is passed as the "channel" extra and indexes delegate.msgChannels in
		// its current order. Every path that changes or reorders that list therefore sorts it
		// before notifying the adapter, so positions match what is on screen.
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int channel, long arg3)
			{
				Intent intent = new Intent(MessagesActivity.this, ChatActivity.class);
				intent.putExtra("channel", channel);
				startActivity(intent);			}
		});
		
		drawerButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		  	    showMessagingActionsDialog();
		        }
		});
		
		// Stays registered until onDestroy, so broadcasts are handled even while the activity is
		// in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter("newmessage"));
		
		return;
	}
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Instance state is deliberately not restored.
		return;
	}	
	@Override
    protected void onSaveInstanceState(Bundle outState){
		// Instance state is deliberately not saved.
		return;
	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Repeats the onCreate check, because the activity can be resumed after the application
		// state was lost.
		if (delegate == null || !delegate.initiated) {
			// Without an initiated delegate, redirect to the UserDrawerActivity.
			startActivity(new Intent(this, UserDrawerActivity.class));
			finish();
		}
		else {
			// Suppresses the transition animation when this screen comes to the front.
			this.overridePendingTransition(0, 0);
			// Use right status bar icons according to theme.
			boolean lightTheme = true;
			Configuration config = this.getResources().getConfiguration();
			// uiMode packs several flags; masking keeps only the night bits, so that, for example,
			// night-yes plus a normal UI type still counts as dark.
			if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
				lightTheme = false;
			}
			GroundhopperApplication.updateSystemBarIcons(this.getWindow(), lightTheme, this);
			
			delegate.out2("Channels: " + delegate.msgChannels.size());
			// A single unread channel is enough to leave delegate.newChatMessages untouched; the
			// flag is cleared only when every channel is read.
			Boolean foundUnreadMsg = false;
			for (MessageChannel mc : delegate.msgChannels) {
				if (mc.unread) {
					foundUnreadMsg = true;
				}
			}
			if (!foundUnreadMsg) {
				// If there are not really unread messages present, we reset the delegate variable.
				delegate.newChatMessages = false;
			}
			pbar.setVisibility(View.INVISIBLE);
			
			if (delegate.msgChannels.size() == 0) {
				msgList.setVisibility(View.GONE);
				llNoMsg.setVisibility(View.VISIBLE);
			}
			else {
				msgList.setVisibility(View.VISIBLE);
				llNoMsg.setVisibility(View.GONE);
			}
			// Sorting happens before notifyDataSetChanged so the rows drawn and the positions used
			// by the click listener agree.
			Collections.sort(delegate.msgChannels, new compareChannelTimes());
			mAdapter.notifyDataSetChanged();
			// A fetch starts only when at least one channel id is queued and none is already
			// running.
			if (!this.messagesBeingFetched && delegate.updateMsgChannels.size() > 0) {
				loadNewMessages();
			}
		}
		return;
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // keep portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } 
	/**
	 * The arguments are passed in the order doInBackground reads them: user id, session id, then
	 * the queued ids joined by commas, so ["a","b"] becomes "a,b".
	 */
	private void loadNewMessages() {
		if (this.messagesBeingFetched) return;
		this.pbar.setVisibility(View.VISIBLE);
		this.messagesBeingFetched = true;

		String uploadChannels = String.join(",", delegate.updateMsgChannels);
		
		new LoadNewMessagesTask().execute(delegate.gUserDBID, delegate.gUserSID, uploadChannels);
		return;
	}
	
	/**
	 * Orders channels by lastMessageMillis, descending. For 2000 against 1000 it returns a
	 * negative value, so the 2000 channel comes first. Equal times return 0, and because
	 * Collections.sort is stable, those channels keep their previous relative order.
	 */
	protected class compareChannelTimes implements Comparator<MessageChannel>{
		public int compare(MessageChannel m1, MessageChannel m2){
			// Sorts the channel conversations by their last message time,
			// so the newest conversation will be displayed at the top of the list...
			if (m1.lastMessageMillis > m2.lastMessageMillis) {
				return -11;
			}
			else if (m1.lastMessageMillis < m2.lastMessageMillis) {
				return(1);
			}
			return 0;
		}
	}
	
	/**
	 * The request runs on a background thread; onPostExecute hands the raw reply, or the "error"
	 * sentinel, to processMessages on the UI thread.
	 */
	private class LoadNewMessagesTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... params) {
			// Any exception yields "error", including HTTP error statuses, since getInputStream
			// throws for those.
			String response = "error";
			try
			{
				URL url = new URL("https://api.example/getmessages");
				// A LinkedHashMap keeps the fields in insertion order in the body.
				Map<String,Object> fields = new LinkedHashMap<String,Object>();
				fields.put("gUserDBID", params[0]); // gUserDBID
				fields.put("gSID", params[1]); // gSID
				fields.put("channels", params[2]); // channels
				 
				StringBuilder postData = new StringBuilder();
				// With the values 12, ab and a,b the body becomes
				// gUserDBID=12&gSID=ab&channels=a%2Cb; URLEncoder encodes the comma as %2C.
				for (Map.Entry<String,Object> param : fields.entrySet()) {
				    if (postData.length() != 0) postData.append('&');
				    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				    postData.append('=');
				    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");
				
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is taken from the UTF-8 bytes, not the character count, so non-ASCII
				// values are counted correctly.
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				// Only the connect phase gets a 60-second limit here.
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
				 
				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				// Reads one character at a time until read returns -1 at end of stream.
				for (int c; (c = in.read()) >= 0; sb.append((char)c));
				response = sb.toString();
			}
			catch (Exception e)
			{
				response = "error";
			}
			return response;
	    }
	    @Override
	    protected void onPostExecute(String result) {
        	processMessages(result);
        }
	}
	private void processMessages(String result) {
		// The task can finish after the user has left the screen; in that case nothing is touched.
		if (this.isFinishing() || this.isDestroyed()) return;

		this.pbar.setVisibility(View.INVISIBLE);
		
		// Reset before parsing, so a later onResume can start a new fetch whatever the outcome
		// below.
		this.messagesBeingFetched = false;
		delegate.out2(result);
		// An empty reply returns before updateMsgChannels is cleared, so the same channels are
		// requested again on the next onResume.
		if (result.length() == 0) return;
		
		// The comparison ignores case, so a literal server reply of "error" is treated the same as
		// a failed request.
		if (result.equalsIgnoreCase("error")) {
			this.showMsgError((String)this.getResources().getText(R.string.servererror));
		}
		else {
			try {
				// The reply is an object keyed by channel key; each value carries cp, fn, ln, b
				// and a msgs array.
				JSONObject jProfile = new JSONObject(result);
				Iterator<String> keys = jProfile.keys();
				while( keys.hasNext() ){
				    String key = keys.next();
				    try {
				    // Keys have the form "idA:idB" and the counterparty is whichever id is not the
				    // current user. For "12:34" and user 12 the result is 34; for user 34 it is
				    // 12. A key without ':' throws here, and the catch below then skips this
				    // channel only.
				    String[] users = key.split(":");
				    String counterparty = users[0];
				    if (users[0].equalsIgnoreCase(delegate.gUserDBID)) {
				    	counterparty = users[1];
				    }
				    JSONObject oChannel = jProfile.getJSONObject(key);
				    // A result of -1 means no channel exists yet for this counterparty.
				    int existingChannel = delegate.getChannelIndexForUser(counterparty);
				    MessageChannel channel;
				    if (existingChannel > -1) {
				    	// There is a matching channel for this conversation!
						channel = delegate.msgChannels.get(existingChannel);
						
						delegate.out2("Found existing channel!");
						delegate.out2("Channel has " + channel.messages.size() + " messages already");
				    }
				    else {
				    	// Create channel!
				    	channel = new MessageChannel();
						channel.channelDBID = key;
						channel.isDirectChat = true;
						channel.counterPartyDBID = oChannel.getString("cp");
				    }
				    // The name is rebuilt on every reply from trimmed first and last names, so
				    // existing channels pick up name changes too.
				    channel.counterPartyName = delegate.trimws(oChannel.getString("fn")) + " " + delegate.trimws(oChannel.getString("ln"));

				    // Check if the chat channel is blocked ...
				    String blocker = oChannel.getString("b");
				    // A blocker of "0" means nobody has blocked the channel (an earlier block is
				    // lifted); any other value is kept as the blocker.
				    if (!blocker.equalsIgnoreCase("0")) {
				    	channel.isBlocked = true;
				    	channel.blocker = blocker;
				    }
				    else {
				    	channel.isBlocked = false;
				    	channel.blocker = "";
				    }
					// Each element must be a string that holds a JSON object. Any failure in this
					// loop leaves the messages already added in the channel but skips saving it
					// and marking it unread.
					JSONArray a = oChannel.getJSONArray("msgs");
		            for (int j = 0; j<a.length(); j++) {
		            	String rawString = (String)a.get(j);
		            	delegate.out2("rawstring: " + rawString);
		            	// Apostrophes are escaped, then double quotes are replaced by single quotes,
		            	// before parsing.
		            	String clean = rawString.replace("'", "\\'").replace('"', '\'');
		            	delegate.out2("clean: " + clean);
				    	JSONObject oMessage =  new JSONObject(clean);
				    	ChatMessage msg = new ChatMessage();
				    	msg.senderID = oMessage.getString("sid");
				    	// "ts" arrives as a string; a non-numeric value throws and skips the rest
				    	// of this channel.
				    	msg.timeStamp = Long.parseLong(oMessage.getString("ts"));
				    	msg.message = oMessage.getString("msg");
				    	// The id joins sender and timestamp, so sender 34 at 5000 gives "34-5000".
				    	msg.messageID = msg.senderID + "-" + msg.timeStamp;
				    	channel.addMessage(msg);
						delegate.out2("Channel now has " + channel.messages.size() + " messages.");
		            }
					// Saving and flagging unread happen only after every message of the channel
					// parsed.
					delegate.saveMessageChannel(channel);
				    channel.unread = true;
				    }
				    catch (Exception ex) {
				    	delegate.out2(ex.toString());
				    }
				}
			}
			catch (Exception ex) {
				delegate.out2(ex.toString());
			}
			// Cleared even when a channel or the reply failed to parse, so these are not requested
			// again on the next onResume (the next session renewal queues them anew).
			delegate.updateMsgChannels.clear();

			// The list is shown even if no channel parsed, since only the empty-reply path returns
			// before this point.
			msgList.setVisibility(View.VISIBLE);
			llNoMsg.setVisibility(View.GONE);
			
			Collections.sort(delegate.msgChannels, new compareChannelTimes());
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Reads delegate.msgChannels directly instead of keeping a copy, so any change to that list
	 * must be followed by notifyDataSetChanged on the UI thread.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)MessagesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return delegate.msgChannels.size();
		}
		/**
		 * Returns only the channel's name, not the channel object.
		 */
		public String getItem(int position) {
			MessageChannel channel = delegate.msgChannels.get(position);
			return channel.channelName;
		}
		 
		public long getItemId(int position) {
			return position;
		}
		 
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row and ignores convertView.
			View view = mInflater.inflate(R.layout.messagechannelcell, parent, false);

			ImageView channelicon = (ImageView)view.findViewById(R.id.channelicon);
			TextView channelnamelabel = (TextView)view.findViewById(R.id.channelnamelabel);
			TextView extractLabel = (TextView)view.findViewById(R.id.extractlabel);
			TextView datelabel = (TextView)view.findViewById(R.id.channeldatelabel);
			
			MessageChannel channel = delegate.msgChannels.get(position);
			if (channel.isDirectChat) {
				// Show the counterparty's name and profile picture
				channelnamelabel.setText(channel.counterPartyName);
				channelicon.setVisibility(View.VISIBLE);
				// The picture address is built from the counterparty id; Glide shows the
				// placeholder until the image loads, and keeps it if the load fails.
				String urlstr = "https://profilepics.example/" + channel.counterPartyDBID + ".png";
				Glide.with(getApplicationContext()).load(urlstr).placeholder(R.drawable.frienddefault250).into(channelicon);	
				// Clips the image to the view's outline, the shape given by its background.
				channelicon.setClipToOutline(true);
			}
			else {
				channelicon.setVisibility(View.INVISIBLE);
				channelnamelabel.setText(channel.channelName);
			}
			String dateStr = delegate.getDisplayTime(channel.lastMessageMillis);
			// Only the text before the first space of the display time is kept.
			if (dateStr.contains(" ")) {
				dateStr = dateStr.split(" ")[0];
			}
			datelabel.setText(dateStr);
			
			// Line breaks become spaces, so the extract stays on one line.
			String extract = channel.msgExtract.replaceAll("\\n"," ").replaceAll("\\r"," ");
			if (channel.selfLastSender) {
				extract = (String)getResources().getText(R.string.you) + ": " + extract; 
			}
			extractLabel.setText(extract);
			// Bold is used only when the channel is unread and someone else sent the last message;
			// the user's own last message always shows in normal type.
			if (channel.unread && !channel.selfLastSender) {
				extractLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
				extractLabel.setTypeface(null,Typeface.BOLD);
				channelnamelabel.setTypeface(null,Typeface.BOLD);
			}
			else {
				extractLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
				extractLabel.setTypeface(null,Typeface.NORMAL);
				channelnamelabel.setTypeface(null,Typeface.NORMAL);
			}
			return view;
		}
	}
	/**
	 * Registered in onCreate for "newmessage" broadcasts and unregistered in onDestroy. It only
	 * re-sorts and redraws from the delegate's channels.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
	  	public void onReceive(Context context, Intent intent) {
			delegate.out2("MessagesActivity RECEIVED NEW MESSAGE!");
			// The list is forced visible because a broadcast implies at least one channel now
			// exists.
			msgList.setVisibility(View.VISIBLE);
			llNoMsg.setVisibility(View.GONE);
			Collections.sort(delegate.msgChannels, new compareChannelTimes());
			mAdapter.notifyDataSetChanged();
	  	}
	};
	private void showMsg(String msg) {
		// The dialog has no title, only the message and icon.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    builder.setTitle("").setMessage(msg).setIcon(R.drawable.mygroundsround64);
	    AlertDialog dialog = builder.create();
	    dialog.show();

		// The Handler is created on the UI thread, so the dismiss runs there two seconds later.
		Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {  
		     public void run() {
		         dialog.dismiss(); 
		     }  
		}, 2000);
	    return;
	}
	private void showMsgError(String msg) {
		// The message is used as the title, and no body is set.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	    builder.setTitle(msg).setIcon(R.drawable.alert);
	    AlertDialog dialog = builder.create();
	    dialog.show();

		Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {  
		     public void run() {
		         dialog.dismiss(); 
		     }  
		}, 2000);
	    return;
	}
	/**
	 * Maps onlyFriendsChat to the server value: true sends "0" and false sends "1".
	 */
	void uploadAllowSetting() {
		String allow = "1";
		if (this.delegate.onlyFriendsChat) {
			allow = "0";
		}
		new UploadAllowSettingTask().execute(this.delegate.gUserDBID, allow);
	}	
	/**
	 * Same form POST as LoadNewMessagesTask, with the user id and the allow value as fields.
	 */
	private class UploadAllowSettingTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... params) {
			// Stays empty on failure, which processAllowResponse reports as a server error.
			String response = "";
			try
			{
				URL url = new URL("https://api.example/setallowchat");
				Map<String,Object> fields = new LinkedHashMap<String,Object>();
				fields.put("gUserDBID", params[0]); // gUserDBID
				fields.put("allow", params[1]); // allow
				 
				StringBuilder postData = new StringBuilder();
				for (Map.Entry<String,Object> param : fields.entrySet()) {
				    if (postData.length() != 0) postData.append('&');
				    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				    postData.append('=');
				    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8");
				
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				conn.setConnectTimeout(60000);
				conn.setDoOutput(true);
				conn.getOutputStream().write(postDataBytes);
				 
				Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (int c; (c = in.read()) >= 0; sb.append((char)c));
				response = sb.toString();
			}
			catch (Exception e)
			{
			}
			return response;
	    }
	    @Override
	    protected void onPostExecute(String result) {
        	processAllowResponse(result);
        }
	}
	private void processAllowResponse(String result) {
		// The upload task can also outlive the activity, so nothing is shown once it is finishing.
		if (this.isFinishing() || this.isDestroyed()) return;

		// An empty reply is a failed request: the setting did not reach the server.
		if (result.length() == 0) {
			this.showMsgError((String)this.getResources().getText(R.string.servererror));
			return;
		}
		// Any non-empty reply counts as success, since its content is not checked. The message
		// reflects the current local flag.
		String msg = (String)this.getResources().getText(R.string.msgfromfriendsonly);
		if (!this.delegate.onlyFriendsChat) {
			msg = (String)this.getResources().getText(R.string.msgfromanyone);
		}
	    this.showMsg(msg);
	    return;
	}	
	private void showMessagingActionsDialog() {
		// Item order matters: index 0 is friends-only and index 1 is anyone, and the click handler
		// relies on this.
		ArrayList<String> mActions = new ArrayList<String>();
		mActions.clear();
		
		String strOnlyFriends = (String)this.getResources().getText(R.string.allowchatfriendsonly);
		if (delegate.onlyFriendsChat) {
			// A check mark and a space are prepended to the active option.
			strOnlyFriends = "\u2713" + " " + strOnlyFriends;
		}
		mActions.add(strOnlyFriends);

		String strAnyone = (String)MessagesActivity.this.getResources().getText(R.string.allowchatanyone);
		if (!delegate.onlyFriendsChat) {
			strAnyone = "\u2713" + " " + strAnyone;
		}
		mActions.add(strAnyone);
			
		CharSequence[] mActionsCS = mActions.toArray(new CharSequence[mActions.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setItems(mActionsCS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The local flag changes right away, whatever the outcome of the upload that
				// follows.
				delegate.onlyFriendsChat = (which == 0);
				uploadAllowSetting();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
		return;					
	}
}
