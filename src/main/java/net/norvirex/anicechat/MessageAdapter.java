/*
 * Renders the chat message list. Each row shows a Message's nick and text, with the nick in red
 * when it equals the local nickname given at construction and in blue otherwise. Rows passed back
 * by the ListView are reused instead of inflated again.
 */
package net.norvirex.anicechat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {
	/**
	 * This is the same list object ChatActivity appends to, so calling notifyDataSetChanged there
	 * is enough to show new rows.
	 */
	public List<Message> messages;
	private TextView nick;
	private TextView text;
	private String mNickname;

	public MessageAdapter(Context context, int textViewResourceId, List<Message> objects, String nickname) {
		super(context, textViewResourceId, objects);
		messages = objects;
		mNickname = nickname;
	}

	public Message getMessage(int index) {
		return this.messages.get(index);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.message_listitem, parent, false);
		}
		Message msg = getMessage(position);
		nick = (TextView)row.findViewById(R.id.nick);
		text = (TextView)row.findViewById(R.id.text);
		nick.setText(msg.nick);
		text.setText(msg.text);
		// The comparison is exact and case-sensitive: "Guest" and "guest" get different colours.
		if (nick.getText().toString().equals(mNickname)) {
			nick.setTextColor(Color.RED);
		} else {
			nick.setTextColor(Color.BLUE);
		}

		return row;
	}
}
