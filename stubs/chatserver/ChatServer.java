// Stand-in for the chat server, which can't be had here, written from NetworkHandler's side of the
// talk: a 64-byte challenge answered with the hex HMAC, the nickname, then whoever waits is paired
// with the next person and the two get each other's lines until one of them leaves.
// Start it alone with: java stubs/chatserver/ChatServer.java
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChatServer {
	public static final int PORT = 1969;
	private static final String KEY = "HMAC_KEY_PLACEHOLDER"; // the key that NetworkHandler.calcHmac uses
	private final ServerSocket serverSocket;
	private final SecureRandom random = new SecureRandom();
	private Client waiting;

	private static class Client {
		final Socket socket;
		final PrintWriter out;
		final String nickname;
		Client partner;

		Client(Socket socket, String nickname) throws IOException {
			this.socket = socket;
			this.nickname = nickname;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}
	}

	public ChatServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		new ChatServer(PORT).run();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		Client client = null;
		try {
			byte[] challenge = new byte[64];
			for (int i = 0; i < challenge.length; i++) {
				challenge[i] = (byte) ('!' + random.nextInt('~' - '!' + 1)); // printable, survives a String
			}
			socket.getOutputStream().write(challenge);
			socket.getOutputStream().flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			if (hmacHex(challenge).equals(in.readLine())) {
				String nickname = in.readLine();
				if (nickname != null) {
					client = new Client(socket, nickname);
					pair(client);
					for (String line; (line = in.readLine()) != null; ) {
						Client partner = partnerOf(client);
						if (partner != null) {
							partner.out.println(line);
						}
					}
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			// the person is gone: hang up below
		}
		hangUp(client);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static String hmacHex(byte[] challenge) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
		return HexFormat.of().withUpperCase().formatHex(mac.doFinal(challenge));
	}

	private synchronized void pair(Client client) {
		if (waiting == null) {
			waiting = client;
		} else {
			client.partner = waiting;
			waiting.partner = client;
			waiting = null;
			client.out.println(client.partner.nickname);
			client.partner.out.println(client.nickname);
		}
	}

	private synchronized Client partnerOf(Client client) {
		return client.partner;
	}

	// ends the partner's session: its read returns end of stream
	private synchronized void hangUp(Client client) {
		if (client == null) {
			return;
		}
		if (waiting == client) {
			waiting = null;
		}
		Client partner = client.partner;
		client.partner = null;
		if (partner != null) {
			partner.partner = null;
			try {
				partner.socket.shutdownOutput();
			} catch (IOException e) {
				// the partner is gone too
			}
		}
	}
}
