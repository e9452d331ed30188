/*
 * Runs the chat connection as an AsyncTask. doInBackground opens a socket, answers the server's
 * 64-byte challenge with a hex HMAC, sends the nickname, reads the partner's nickname and then
 * reads one line per incoming message. Results reach ChatActivity through publishProgress: the
 * first, empty call starts the chat and later calls add messages. When reading ends on its own,
 * onPostExecute ends the chat or closes the activity; disconnect cancels the task so that path is
 * skipped. The socket, inChat and nickname are static, so all handler instances share them.
 */
package net.norvirex.anicechat;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// this class connects to the server and gets messages in an async thread while the chatActivity app can send
// messages on sendButton action (click or "action")

public class NetworkHandler extends AsyncTask<Void, String, Void> {
	private static boolean inChat = false;
	private static Socket socket;
	public PrintWriter pw;
	public BufferedReader br;
	public String otherPersonsNick;
	private ChatActivity chatActivity;
	private static String nickname;

	public NetworkHandler(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For example, 0x3C gives v=60,
	 * 60>>>4=3 -> '3' and 60&0x0F=12 -> 'C'; the byte -1 is masked to 255 and gives "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Returns null if the Mac cannot be created or initialised. The key and the source are turned
	 * into bytes with the platform default charset.
	 */
	public byte[] calcHmac(String src) {
		String key = "HMAC_KEY_PLACEHOLDER";
		byte[] ret = null;
		try {
			Mac mac = Mac.getInstance("HmacMD5");

			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
			mac.init(keySpec);
			ret = mac.doFinal(src.getBytes());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override protected Void doInBackground(Void... params) {
		// read initials
		byte code[] = new byte[64];
		nickname = chatActivity.nickname;
		try { // ----------connect to server and handshake -----------------------
			socket = new Socket("chat-server.example", 1969); // sync
			inChat = false; // still not in chat
			InputStream is = socket.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			br = new BufferedReader(new InputStreamReader(is));
			pw = new PrintWriter(socket.getOutputStream());
			// 1 - hmac
			dis.readFully(code); // read exactly 64 bytes as a handshake to start hmac process by server
			// The 64 challenge bytes are decoded as UTF-8, and the resulting string is what gets
			// authenticated.
			String gcode = new String(code, "UTF8"); // convert encoded to string
			String scode = bytesToHex(calcHmac(gcode)); // calculate string hmac
			sendMessage(scode);

			// 2 - send nick
			sendMessage(nickname);
			// readLine blocks until the server sends the partner's nick, so the wait for a partner
			// happens here.
			otherPersonsNick = br.readLine();
			// With inChat still false, onProgressUpdate treats this empty update as the start of
			// the chat.
			publishProgress(); //update ui activity

			// 3 - receive messages
			while (true) {
				String str = br.readLine();
				if (str == null) { // other person aborted chat (socket still alive) - admin aborted chat or server aborted connection?
					return null;
				} else {		// message incoming
					publishProgress(str);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// network error catch
			e.printStackTrace();
		}
		return null;
	}

	public void disconnect() {
		inChat = false;
		cancel(false); // our own hang-up: no onPostExecute
		// socket dc
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();// nothing much we can do
		}
	}

	public void sendMessage(String message) {
		try {
			byte[] bs = message.getBytes("UTF8");
			// pw stays null until doInBackground has opened the socket. In that case the chat is
			// ended instead of writing.
			if (pw == null) { // no connection to write to
				disconnect();
				chatActivity.endChat();
			} else {
				// println adds a line separator, so each message goes out as one line, matching
				// how this class reads incoming messages.
				pw.println(new String(bs, "UTF8"));
				pw.flush();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	@Override protected void onProgressUpdate(String... message) {
		if (inChat) { // already chatting: pass incoming message on
			// An empty update that arrives after the chat has started is ignored.
			if (message.length > 0) { // message incoming!
				chatActivity.addMessage(otherPersonsNick, message[0]);
			}
		} else { // first data connect/accept
			chatActivity.startChat(otherPersonsNick);
			inChat = true;
		}
	}

	@Override protected void onPostExecute(Void param) { // this is only for server disconnect or a failed connection
		if (inChat) { // if the other end drops us instead of our disconnect chain
			disconnect();
			chatActivity.endChat ();
		} else { // could not connect or hand shake
			// A failure before the partner's nick arrived closes ChatActivity, which hands control
			// back to MainActivity's onActivityResult.
			disconnect();
			chatActivity.finish();
		}
	}
}
