/*
 * Serves a small line-based text protocol on a server socket owned by someone else. It accepts one
 * client at a time and reads newline-terminated commands. "getAccount" is answered with the
 * signed-in user's ID and "getDeviceName" with the name given at construction. The outer loop runs
 * until the owner closes the server socket, which makes the blocking accept throw and ends the
 * loop. Each client is served until it ends its stream or a read fails.
 */
package br.com.galvidor.shelf.extra.proofing;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable {

	/**
	 * Fetched once per instance, but getAccount reads the user profile on every request.
	 */
	private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

	private final ServerSocket _socket;

	private final String _deviceName;

	public MDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
		_socket = socket;
		_deviceName = deviceName;
	}

	@Override
	public void run() {
		while (!_socket.isClosed()) {
			DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());
			BufferedReader in = null;
			PrintWriter out = null;

			try {
				// Blocks until a client connects. If _socket is closed from another thread, accept
				// throws IOException, which is caught below, and the outer loop check then sees
				// the closed socket.
				final Socket client = _socket.accept();
				DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);
				in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Autoflush makes each println reach the client immediately, with no explicit
				// flush.
				out = new PrintWriter(client.getOutputStream(), true);

				// isConnected() stays true after close(), so the closed state ends the loop
				while (client.isConnected() && !client.isClosed()) {
					try {
						final String command = in.readLine();

						// Null means the client ended its stream; closing the socket here makes
						// the inner loop condition false on its next check.
						if (command == null) {
							DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
							client.close();
							continue;
						}

						// Commands are matched exactly and case-sensitively; unknown ones are only
						// logged and get no reply line, so a client must not wait for one.
						switch (command) {
							case "getAccount":
								final String accountName = _uxAuthManager.getUserProfile().getAdobeID();
								DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
								out.println(accountName);
								break;
							case "getDeviceName":
								DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
								out.println(_deviceName);
								break;
							default:
								DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", command);
								break;
						}
					} catch (final IOException e) {
						DpsLog.e(DpsLogCategory.PROOFING, e);
						if (!client.isClosed()) {
							client.close();
						}
					}
				}
			} catch (final IOException e) {
				DpsLog.e(DpsLogCategory.PROOFING, e);
			} finally {
				// Both streams are created per client, so this closes only the current client's
				// reader and writer before the next accept.
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						DpsLog.e(DpsLogCategory.PROOFING, e);
					}
				}

				if (out != null) {
					out.close();
				}
			}
		}

		DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
	}
}
