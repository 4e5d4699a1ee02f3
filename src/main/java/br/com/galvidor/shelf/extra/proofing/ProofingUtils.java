package br.com.galvidor.shelf.extra.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wraps constructors and system-service lookups behind instance methods, with one instance per
 * graph.
 */
@Singleton
public class ProofingUtils {

	@Inject
	public ProofingUtils() {
	}

	/**
	 * Creates a new mDNS socket listener.
	 * @param socket the socket.
	 * @param deviceName the device name.
	 * @return the socket listener.
	 */
	public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
		return new MDnsSocketListenerRunnable(socket, deviceName);
	}

	/**
	 * Gets a new notification builder.
	 * @param context the context.
	 * @return the notification builder.
	 */
	public NotificationCompat.Builder createNotificationBuilder(final Context context) {
		return new NotificationCompat.Builder(context);
	}

	/**
	 * Gets the network service discovery manager
	 * @param context the context.
	 * @return the {@link NsdManager}.
	 */
	public NsdManager getNsdManager(final Context context) {
		// The cast holds because NSD_SERVICE maps to NsdManager. The same holds for
		// NOTIFICATION_SERVICE below.
		return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	/**
	 * Gets the notification manager.
	 * @param context the context.
	 * @return the {@link android.app.NotificationManager}.
	 */
	public NotificationManager getNotificationManager(final Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
