/*
 * Holds one chat line: the sender's nick and the message text.
 */
package net.norvirex.anicechat;

// each message consists of sender/receiver's nick, and a message body
public class Message {
	public String nick;
	public String text;
	public Message(String n, String t) {
		nick = n;
		text = t;
	}
}
