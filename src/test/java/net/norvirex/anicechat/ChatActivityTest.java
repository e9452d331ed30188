/*
 * Runs ChatActivity under Robolectric against the ChatServer stub, with the test itself acting as
 * the second person over a raw socket. The server starts once per class on a daemon thread. Before
 * each test, the activity is built with the nickname "me", and pairWith connects a partner that
 * answers the server's challenge and sends a nickname, so every test begins in a chat with "you".
 * Results from background threads reach the UI only when the main looper is idled, which waitFor
 * does in a polling loop. After each test the activity leaves the chat and the partner socket is
 * closed.
 */
package net.norvirex.anicechat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Shared by all tests; unreachableServerClosesTheScreen closes it and replaces it through
	 * startServer.
	 */
	private static ChatServer server;
	private ActivityController<ChatActivity> controller;
	private ChatActivity activity;
	/**
	 * The other side of the chat; pairWith replaces it, so the After hook closes only the latest
	 * one.
	 */
	private Socket partner;
	private BufferedReader fromPartner;
	private PrintWriter toPartner;

	@BeforeClass
	public static void startServer() throws Exception {
		// The constructor binds the port at once, so a second bind while an older server still
		// holds the port would throw here.
		server = new ChatServer(ChatServer.PORT);
		Thread serving = new Thread(server::run);
		// Daemon, so the endless accept loop in run never keeps the JVM alive after the tests.
		serving.setDaemon(true);
		serving.start();
	}

	@Before
	public void openChat() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a phone has a default notification sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// Saved before the activity is built, because pairWith expects the server to pass exactly
		// "me" to the partner as the activity's nickname.
		settings().edit().putString("nickname", "me").commit();
		controller = Robolectric.buildActivity(ChatActivity.class).setup();
		activity = controller.get();
		assertEquals(activity.getString(R.string.status), title());
		// Until someone is paired, the title shows the waiting status and nothing can be sent.
		assertFalse(view(R.id.send_button).isEnabled());
		pairWith("you");
	}

	@After
	public void leaveChat() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.leave_chat);
		CountDownLatch handlersDone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
		// only after the tasks queued before it have run. The 5-second await ends the wait without
		// failing.
		AsyncTask.SERIAL_EXECUTOR.execute(handlersDone::countDown);
		handlersDone.await(5, TimeUnit.SECONDS);
		// Runs what those tasks posted back to the main thread before the socket goes away.
		shadowOf(getMainLooper()).idle();
		partner.close();
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String title() {
		// String.valueOf turns a null title into "null" instead of throwing, so the assertion
		// fails with a readable message.
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms give the condition about 5 seconds.
		for (int i = 0; i < 250; i++) {
			// Idles before each check, so work posted from background threads runs on this thread
			// before the first test of the condition too.
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	// a partner that speaks NetworkHandler's side of the talk
	private void pairWith(String nickname) throws Exception {
		partner = new Socket("chat-server.example", ChatServer.PORT);
		// Any readLine that waits more than 5 seconds throws instead of hanging the test.
		partner.setSoTimeout(5000);
		byte[] challenge = new byte[64];
		// readFully takes exactly the 64 challenge bytes before the reader wraps the stream, so no
		// challenge byte is decoded as part of a line.
		new DataInputStream(partner.getInputStream()).readFully(challenge);
		fromPartner = new BufferedReader(new InputStreamReader(partner.getInputStream(), "UTF8"));
		toPartner = new PrintWriter(partner.getOutputStream(), true);
		// Reuses the app's own HMAC code, so the partner proves itself the same way the activity
		// does.
		toPartner.println(NetworkHandler.bytesToHex(new NetworkHandler(activity).calcHmac(new String(challenge, "UTF8"))));
		toPartner.println(nickname);
		// On pairing, the server sends each side the other's nickname.
		assertEquals("me", fromPartner.readLine());
		waitFor(() -> view(R.id.send_button).isEnabled());
	}

	private TextView nickOfMessage(int position) {
		ListView list = (ListView) view(R.id.messages);
		// A null convertView makes the adapter build a fresh row for the position.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nick);
	}

	@Test
	public void pairingNamesThePartnerAndEnablesTheField() {
		assertEquals(activity.getString(R.string.chatting_with) + "you", title());
		assertTrue(view(R.id.chat_field).isEnabled());
	}

	@Test
	public void sentMessageReachesThePartnerUnderOwnNickname() throws Exception {
		((EditText) view(R.id.chat_field)).setText("hi there");
		view(R.id.send_button).performClick();
		// The server relays the sent text to the partner as one line.
		assertEquals("hi there", fromPartner.readLine());
		waitFor(() -> ((ListView) view(R.id.messages)).getCount() == 1);
		assertEquals("me", nickOfMessage(0).getText().toString());
		// Own messages are coloured red, the partner's blue (see
		// partnersMessageShowsUnderTheirNickname).
		assertEquals(Color.RED, nickOfMessage(0).getCurrentTextColor());
	}

	@Test
	public void recreatedScreenHangsUpAndWaitsAgain() throws Exception {
		// Recreation ends the old activity's chat. The server then shuts down the partner's
		// output, so its readLine returns null instead of timing out.
		controller.recreate();
		activity = controller.get();
		assertNull(fromPartner.readLine());
		// The new activity must be waiting again, since a fresh partner can be paired with it.
		pairWith("another");
	}

	@Test
	public void unreachableServerClosesTheScreen() throws Exception {
		// After close, run's accept throws and the loop returns, so new connections are refused.
		server.close();
		try {
			shadowOf(activity).clickMenuItem(R.id.chat_with_new);
			waitFor(activity::isFinishing);
		} finally {
			// Restarts on the same port even when the test fails, so later tests still find a
			// server.
			startServer();
		}
	}

	@Test
	public void partnersMessageShowsUnderTheirNickname() throws Exception {
		toPartner.println("hello");
		waitFor(() -> ((ListView) view(R.id.messages)).getCount() == 1);
		assertEquals("you", nickOfMessage(0).getText().toString());
		assertEquals(Color.BLUE, nickOfMessage(0).getCurrentTextColor());
	}

	@Test
	public void partnerLeavingAfterMessagesAsksToChatAgain() throws Exception {
		toPartner.println("bye");
		waitFor(() -> ((ListView) view(R.id.messages)).getCount() == 1);
		partner.close();
		// Because a message was shown first, the partner's leaving opens a dialog instead of
		// returning straight to waiting.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.conversation_end) + "you", title());
		assertFalse(view(R.id.send_button).isEnabled());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "yes"
		shadowOf(getMainLooper()).idle();
		assertEquals(activity.getString(R.string.status), title());
		pairWith("another");
	}

	@Test
	public void partnerLeavingWithoutMessagesWaitsAtOnce() throws Exception {
		partner.close();
		// Polls the title, since no dialog appears when no message was exchanged.
		waitFor(() -> activity.getString(R.string.status).equals(title()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		pairWith("another");
	}

	@Test
	public void menuHangsUpForSomeoneNewOrLeaves() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.chat_with_new);
		// Asking for someone new hangs up at once; the server's hang-up reaches the old partner as
		// end of stream.
		assertNull(fromPartner.readLine());
		assertEquals(activity.getString(R.string.status), title());
		pairWith("another");

		shadowOf(activity).clickMenuItem(R.id.leave_chat);
		// Checked without waiting: leaving finishes the screen synchronously.
		assertTrue(activity.isFinishing());
		assertNull(fromPartner.readLine());
	}

	@Test
	public void menuShowsAndSavesTheSettingsByIndex() {
		// PopupMenu supplies a real Menu for the activity to inflate into, without showing
		// anything.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		// Items are addressed by position, so reordering the menu breaks this test. Selecting item
		// 2 turns "sound" off from its default of true.
		activity.onOptionsItemSelected(menu.getItem(2));
		assertFalse(settings().getBoolean("sound", true));

		menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		// A fresh menu must show the saved value, not the default.
		assertFalse(menu.getItem(2).isChecked());
		assertTrue(menu.getItem(3).isChecked());
	}

	@Test
	public void messageWhilePausedPostsANotificationUntilResumed() throws Exception {
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause();
		toPartner.println("are you there");
		// The message arrives while the screen is paused, so it is reported as a notification
		// titled with the partner's nickname.
		waitFor(() -> shadowOf(notifications).size() == 1);
		assertEquals("you", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
		controller.resume();
		// Resuming removes the notification.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void adIsLoadedAndDestroyedWithTheScreen() {
		AdView ad = (AdView) view(R.id.adView);
		// The AdView stub shows "Ad" only after loadAd, so this proves a request was loaded.
		assertEquals("Ad", ad.getText().toString());
		controller.pause().stop().destroy();
		// Empty text proves the activity called destroy on the ad during its own destroy.
		assertEquals("", ad.getText().toString());
	}

	@Test
	public void backMovesTheTaskBackInsteadOfClosing() {
		activity.onBackPressed();
		// Back must leave the activity running.
		assertFalse(activity.isFinishing());
	}
}
