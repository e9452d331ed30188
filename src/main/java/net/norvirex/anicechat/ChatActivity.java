/*
 * Runs one anonymous chat at a time. awaitParticipant disables input and starts a fresh
 * NetworkHandler, which calls back startChat once a partner is paired, addMessage for each
 * received line and endChat when the chat is over. Outgoing text goes through sendMessage, which
 * writes to the socket and echoes the line into the shared message list. The inBackground flag,
 * set in onPause and cleared in onResume, decides whether these callbacks also post a status-bar
 * notification and, if enabled, play the default notification sound. The sound and nickname-prompt
 * toggles live in the same default SharedPreferences that MainActivity reads.
 */
package net.norvirex.anicechat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends ActionBarActivity {
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	private NetworkHandler nh;
	private EditText chatField;
	private Button send;
	private ActionBar actionBar;
	private ListView msgList;
	/**
	 * adapter and messages are static, so every instance of the activity shares them;
	 * awaitParticipant replaces both for each new chat.
	 */
	private static MessageAdapter adapter;
	private static List<Message> messages;
	public String nickname;
	private InputMethodManager imm;
	private AdView adView;
	/**
	 * True between onPause and onResume. While it is true, startChat, addMessage and endChat post
	 * notification id 1, and each new notification replaces the previous one.
	 */
	private boolean inBackground = false;
	private boolean ads = true;
	private boolean sound;
	private boolean promptForNickname;
	private Ringtone ringtone;
	private Uri uri;
	private NotificationCompat.Builder mNotifyBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * This flag guards every use of nh. It is never assigned anywhere else in this class, so nh is
	 * always created and used.
	 */
	private boolean network = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE );
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = settings.edit();

		chatField = (EditText) findViewById(R.id.chat_field);

		actionBar = getSupportActionBar();
		send = (Button)findViewById(R.id.send_button);
		msgList = (ListView)findViewById(R.id.messages);
		uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
		// The fallback here is "nickname", not the "undefined" default MainActivity uses. The
		// stored value is whatever MainActivity saved in handleNickname.
		nickname = settings.getString("nickname", "nickname");
		sound = settings.getBoolean("sound", true);
		promptForNickname = settings.getBoolean("prompt", true);


		// notification showed when new message arrives and the app is in background
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyBuilder = new NotificationCompat.Builder(this)
								.setContentTitle(getString(R.string.new_message))
								.setContentText(getString(R.string.new_message_description))
								.setSmallIcon(R.drawable.notification_icon);
		// Tapping a notification reopens this activity. With CLEAR_TOP and SINGLE_TOP the running
		// instance is reused, so its nh and message list stay in place.
		Intent resultIntent = new Intent(this, ChatActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // if activity is open, bring it to front instead of creating a new instance
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotifyBuilder.setContentIntent(resultPendingIntent);

		if (ads) {
			// Include an AdView in the layout.
			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		// The keyboard's send action goes to the same sendMessage as the send button's sendPressed
		// handler.
		chatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage();
				handled = true;
			}
			return handled;
			}
		});
		awaitParticipant();
	}

	// called on pause/resume events, minimize/expand
	protected void onPause() {
		super.onPause();
		inBackground = true;
	}
	protected void onResume() {
		super.onResume();
		// The keyboard is raised only while a chat is active, because chatField is enabled only
		// from startChat until endChat or awaitParticipant disables it. The call is deferred 100
		// ms through the view's message queue.
		if(chatField.isEnabled())
			chatField.postDelayed(new Runnable() {
				@Override
				public void run() {
				  imm.showSoftInput(chatField, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		// Returning to the foreground clears any chat notifications posted while the activity was
		// in the background.
		mNotificationManager.cancelAll();
		inBackground = false;
	}
	// called on app in foreground and back button pressed (emulate home)
	public void onBackPressed() {
		// This moves the task to the back instead of finishing, so onDestroy, which disconnects,
		// is not run and the chat stays open.
		moveTaskToBack(true);
	}


	public void awaitParticipant() {
		// awaiting state
		messages = new ArrayList<Message>();
		adapter = new MessageAdapter(getApplicationContext(), R.layout.message_listitem, messages, nickname);
		// a new handler for every chat
		if (network) {
			nh = new NetworkHandler(this);
		}
		// Input stays disabled until NetworkHandler calls startChat.
		chatField.setText("");
		chatField.setEnabled(false);
		send.setEnabled(false);
		actionBar.setTitle(R.string.status);

		msgList.setAdapter(adapter);

		if (network) {
			nh.execute();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_activity, menu);
		// check items per user preferences from settings
		if (sound) {
			// Indexes 2 and 3 assume the sound and prompt items are the third and fourth entries
			// of R.menu.chat_activity.
			menu.getItem(2).setChecked(true);
		}
		if (promptForNickname) {
			menu.getItem(3).setChecked(true);
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// store settings in shared preferences - check on next run
		boolean ret;
		if (item.getItemId() == R.id.chat_with_new) {
			// The old handler is disconnected before awaitParticipant replaces nh. Cancelling it
			// keeps its onPostExecute, which would call endChat or finish, from running.
			if (network) {
				nh.disconnect();
			}
			awaitParticipant();
			ret = true;
		} else if (item.getItemId() == R.id.leave_chat) {
			if (network) {
				nh.disconnect();
			}
			finish();
			ret =  true;
		} else if (item.getItemId() == R.id.sound) {
			// allow sound notifications - store preference
			if (sound) {
				item.setChecked(false);
				sound = false;
				editor.putBoolean("sound", false);
				editor.commit();
			} else {
				item.setChecked(true);
				sound = true;
				editor.putBoolean("sound", true);
				editor.commit();
			}
			ret = true;
		} else if (item.getItemId() == R.id.prompt) {
			// prompt for nick before chat - store preference
			if (promptForNickname) {
				item.setChecked(false);
				promptForNickname = false;
				editor.putBoolean("prompt", false);
				editor.commit();
			} else {
				item.setChecked(true);
				promptForNickname = true;
				editor.putBoolean("prompt", true);
				editor.commit();
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * NetworkHandler.onProgressUpdate calls this with the partner's nick. UI changes are posted
	 * through runOnUiThread, while the background notification is built on the calling thread. The
	 * nick is HTML-escaped before it goes into the title markup, so a nick such as "<b>" shows
	 * literally.
	 */
	public void startChat(final String nickname) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				chatField.setEnabled(true);
				send.setEnabled(true);
				imm.showSoftInput(chatField, InputMethodManager.SHOW_IMPLICIT);
				actionBar.setTitle(Html.fromHtml(getString(R.string.chatting_with) + "<font color=\"blue\">" + TextUtils.htmlEncode(String.valueOf(nickname)) + "</font>"));
			}
		});
		// should we notify about open chat?
		if (inBackground) {
			mNotifyBuilder.setContentTitle("A Nice Chat");
			mNotifyBuilder.setContentText(getString(R.string.conversation_started) + nickname + ".");
			mNotifyBuilder.setTicker(getString(R.string.conversation_started) + nickname + ".");
			mNotificationManager.notify(1, mNotifyBuilder.build());
			if (sound) {
				ringtone.play();
			}
		}
	}

	// called as onClick for send button
	public void sendPressed(View v) {
		sendMessage();
	}

	/**
	 * This is called when a chat ends: from NetworkHandler.onPostExecute after the server side
	 * drops the chat, or from NetworkHandler.sendMessage when there is no writer.
	 */
	public void endChat() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		boolean chatLengthZero = false;
		// A chat with no messages goes straight back to waiting without asking. Otherwise the
		// ended title and a dialog are shown.
		if (adapter.messages.size() == 0) { // chat was open, but quit without messaging
			chatLengthZero = true;
		}
		// notify by playing sound if in background
		if (inBackground) {
			mNotifyBuilder.setContentTitle("A Nice Chat");
			mNotifyBuilder.setContentText(getString(R.string.conversation_end_pre) + nh.otherPersonsNick + getString(R.string.conversation_end_post));
			mNotifyBuilder.setTicker(getString(R.string.conversation_end_pre) + nh.otherPersonsNick + getString(R.string.conversation_end_post));
			mNotificationManager.notify(1, mNotifyBuilder.build());
			if (sound) {
				ringtone.play();
			}
		}
		chatField.setText("");
		chatField.setEnabled(false);
		send.setEnabled(false);
		if (!chatLengthZero) { // if chat size is 0 no point to notify
			actionBar.setTitle(Html.fromHtml(getString(R.string.conversation_end) + "<font color=\"blue\">" + TextUtils.htmlEncode(String.valueOf(nh.otherPersonsNick)) + "</font>"));
			// The positive button carries the R.string.no label and does nothing, leaving the
			// ended chat on screen. The negative button carries R.string.yes and starts waiting
			// for a new partner.
			alertDialogBuilder.setMessage(getString(R.string.chat_again)).setCancelable(true)
			.setPositiveButton(getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {}
			})
			.setNegativeButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					awaitParticipant();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			if (!isFinishing()) { // activity might not be in front
				alertDialog.show();
			}
		} else {
			if (!isFinishing()) { // activity might not be in front
				awaitParticipant();
			}
		}
	}

	/**
	 * The field is cleared before sending. The local echo uses this activity's nickname, which
	 * MessageAdapter colours red. Empty text is also sent and echoed.
	 */
	public void sendMessage() {
		String msg = chatField.getText().toString();
		chatField.setText(""); //erase it
		nh.sendMessage(msg);
		addMessage(nickname, msg); // add it to chat list
	}

	/**
	 * The notification check runs on the caller's thread; only the list change and
	 * notifyDataSetChanged are posted to the UI thread. The ticker reads "nick: message", for
	 * example "guest: hi".
	 */
	public void addMessage(final String nickname, final String message) { // to update UI through the UI thread
		// should we notify about new message?
		if (inBackground) {
			mNotifyBuilder.setContentTitle(nickname);
			mNotifyBuilder.setContentText(message);
			mNotifyBuilder.setTicker(nickname + ": " + message);
			mNotificationManager.notify(1, mNotifyBuilder.build());
			if (sound) {
				ringtone.play();
			}
		}


		runOnUiThread(new Runnable() {
			@Override public void run() {
				messages.add(new Message(nickname, message));
				adapter.notifyDataSetChanged();
			}});
	}

	/**
	 * adView is looked up only when ads is true, so the null check covers both the unset field and
	 * a failed layout lookup.
	 */
	public void removeAds() {
		if (ads) {
			if (adView != null) {
				adView.destroy();
			}
		}
	}
	@Override
	public void onDestroy() {
		// Closing the socket makes a blocked read in the background task fail. Cancelling the task
		// keeps onPostExecute from calling finish or endChat on this destroyed activity.
		if (network) {
			nh.disconnect();
		}
		removeAds();
		super.onDestroy();
	}
}
