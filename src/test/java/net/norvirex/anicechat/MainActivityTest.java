/*
 * Checks MainActivity, the nickname screen, under Robolectric with the app's default shared
 * preferences. The tests cover nickname validation and saving, the start of ChatActivity, the
 * "prompt" setting that skips the screen, and the menu checkboxes that store "sound" and "prompt".
 * startedActivity reads which activity the screen launched.
 */
package net.norvirex.anicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private SharedPreferences settings;

	@Before
	public void setUp() {
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String startedActivity(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what was
		// started since the previous call.
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void nicknameOfTwoToEightCharactersIsSavedAndOpensTheChat() {
		settings.edit().putString("nickname", "bob").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The field is filled from the saved nickname.
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
		EditText field = (EditText) activity.findViewById(R.id.nickname_field);
		assertEquals("bob", field.getText().toString());

		// One character is below the two-character minimum. The click goes to the field's sibling
		// at index 1, which this test relies on being the button.
		field.setText("a");
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		assertEquals(activity.getString(R.string.nickname_warning), ShadowToast.getTextOfLatestToast());
		// A rejected nickname starts nothing and keeps the saved one.
		assertNull(startedActivity(activity));

		field.setText("alice");
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		assertEquals("alice", settings.getString("nickname", null));
		assertEquals(ChatActivity.class.getName(), startedActivity(activity));

		field.setText("carol");
		// The keyboard's send action has the same effect as the button.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("carol", settings.getString("nickname", null));
		assertEquals(ChatActivity.class.getName(), startedActivity(activity));
	}

	@Test
	public void withPromptOffTheChatOpensAtOnceAndItsEndFinishesTheScreen() {
		// With "prompt" off, setup alone opens the chat and skips the nickname screen.
		settings.edit().putBoolean("prompt", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// A cancelled result from the chat is what finishes this screen.
		shadowOf(activity).receiveResult(chat, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuShowsAndSavesTheSettings() {
		settings.edit().putBoolean("sound", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		// Item 0 mirrors the saved "sound" false. Item 1 is checked without having been touched.
		assertFalse(menu.getItem(0).isChecked());
		assertTrue(menu.getItem(1).isChecked());

		// Each selection flips its item's check state and stores it: "sound" becomes true and
		// "prompt" becomes false.
		activity.onOptionsItemSelected(menu.getItem(0));
		activity.onOptionsItemSelected(menu.getItem(1));
		assertTrue(menu.getItem(0).isChecked());
		assertFalse(menu.getItem(1).isChecked());
		assertTrue(settings.getBoolean("sound", false));
		assertFalse(settings.getBoolean("prompt", true));
	}
}
