/*
 * Collects and stores the user's nickname, then opens ChatActivity for a result. A nickname of 2
 * to 8 characters, entered with the start button or the keyboard's send action, is saved under
 * "nickname" and starts the chat. When the stored "prompt" preference is false, the screen skips
 * input, starts the chat at once and finishes itself when ChatActivity returns. The sound and
 * prompt toggles share the "sound" and "prompt" keys with ChatActivity, so onActivityResult reads
 * them again.
 */
package net.norvirex.anicechat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity {
	private static String nickname;
	private Menu menu;
	private EditText nickField;
	private SharedPreferences.Editor editor;
	private boolean sound;
	private boolean promptForNickname;
	private SharedPreferences sharedPreferences;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		nickField = (EditText) findViewById(R.id.nickname_field);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = sharedPreferences.edit();
		nickname = sharedPreferences.getString("nickname", "undefined"); // check for previously entered name
		promptForNickname = sharedPreferences.getBoolean("prompt", true); // ask for nickname before chat_activity
		sound = sharedPreferences.getBoolean("sound", true);

		// When a nickname was stored earlier, it is prefilled and the cursor is placed at its end.
		if (nickname != "undefined") {
			nickField.setText(nickname);
			nickField.setSelection(nickname.length());
		}

		// The send-action listener is installed only when prompting; otherwise the chat opens
		// straight from onCreate.
		if (promptForNickname) {
			// pressing the keyboard action key will start a chat
			nickField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					handleNickname();
					handled = true;
				}
				return handled;
				}
			});
		} else { // dont ask for nick, start chat
			startChat();
		}
	}

	public void startChat() {
			Intent i = new Intent(MainActivity.this, ChatActivity.class);
			// onActivityResult does not check request code 0, so every return from ChatActivity is
			// handled the same way.
			startActivityForResult(i, 0);   
	}

	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		getMenuInflater().inflate(R.menu.activity_main, optionsMenu);
		menu = optionsMenu;

		updateMenu();
		return true;
	}

	// check items to indicate current status
	private void updateMenu() {
		if (sound) {
			menu.getItem(0).setChecked(true);
		} else {
			menu.getItem(0).setChecked(false);
		}	
		if (promptForNickname) {
			menu.getItem(1).setChecked(true);
		}
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.sound) {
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
			if (promptForNickname) { // toggle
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preferences are read again because ChatActivity may have toggled them while it was open.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		promptForNickname = sharedPreferences.getBoolean("prompt", true); // ask for nickname before chat_activity
		sound = sharedPreferences.getBoolean("sound", true);
		if (!promptForNickname) {
			finish(); // user is not asked for nickname and no ui need be drawn
		}  else {
			updateMenu();
		}
    }

	// called as onClick for start button
	public void buttonPressed(View v) {
		handleNickname();
	}

	// called as onEvent for nickname field
	public void handleNickname() {
		// The text is read straight from the layout field. For example, "ab" (2 characters) is
		// accepted, while "a" or a nine-character name gets a toast and nothing is saved.
		String nick = ((EditText) findViewById(R.id.nickname_field)).getText().toString();
		if ((nick.length()<2) || (nick.length()>8)) {
			Toast.makeText(this, getString(R.string.nickname_warning), Toast.LENGTH_LONG).show();
		} else {
			nickname = nick;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// commit writes synchronously, so ChatActivity's onCreate reads the new nickname.
			editor.putString("nickname", nickname);
			editor.commit();
			startChat();
		}
	}
}
