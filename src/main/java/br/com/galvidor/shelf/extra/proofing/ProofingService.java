/*
 * Runs a foreground Android service that publishes a DNS-SD service on the local network and
 * answers proofing queries. onCreate builds an ongoing notification and goes foreground, and later
 * intents to onStartCommand drive everything else. ENABLE_PROOFING opens a socket on a free port,
 * runs a listener for it on the background executor and registers that port. DISABLE_PROOFING
 * unregisters, closes the socket, which ends the listener loop, and stops the service. A non-null
 * _registrationListener marks the published state.
 */
package br.com.galvidor.shelf.extra.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {

	/**
	 * Evaluated when the class loads, so MainApplication must already return a context by then.
	 */
	static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();

	static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

	/**
	 * The same ID is passed to startForeground and to the later notify calls, so progress updates
	 * replace the foreground notification instead of posting a second one.
	 */
	private static final int PROOFING_ENABLED_NOTIFICATION_ID = 40083;

	/**
	 * Static and shared by every instance; it is set by the static injection binding, not per
	 * instance.
	 */
	@Inject
	static ProofingUtils _proofingUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	DeviceUtils _deviceUtils;

	private NotificationCompat.Builder _notificationBuilder = null;

	private NsdManager.RegistrationListener _registrationListener = null;

	private ServerSocket _serverSocket = null;

	private final String _deviceName;

	private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	/**
	 * Injection must come first, because _deviceUtils is null until inject runs and reading the
	 * device name before that would throw.
	 */
	public ProofingService() {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_deviceName = _deviceUtils.getDeviceReadableName();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", this.hashCode());

		_notificationBuilder = _proofingUtils.createNotificationBuilder(this);
		_notificationBuilder.setOngoing(true);
		_notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
		_notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
		_notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		_notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		final Intent notificationIntent = new Intent();
		notificationIntent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
		// Tapping the notification opens ProofingActivity.
		_notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0));

		startForeground(PROOFING_ENABLED_NOTIFICATION_ID, _notificationBuilder.build());
	}

	/**
	 * Starts publishing the service using mDNS.
	 */
	private void startMDnsService() {
		// Stops a second socket and registration while one is active; a repeated ENABLE only logs
		// a warning.
		if (_registrationListener != null) {
			DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
			return;
		}

		try {
			// Port 0 asks the system for any free port. Whatever it picks, for example 45123, is
			// the port advertised below.
			final ServerSocket socket = new ServerSocket(0);
			_serverSocket = socket;
			final int localPort = socket.getLocalPort();
			final Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(socket, _deviceName);
			// If the socket cannot be created, the IOException skips both the listener and the
			// registration, so _registrationListener stays null and a later ENABLE can retry.
			_executor.execute(runnable);

			_registrationListener = startMDnsService(localPort);
		} catch (final IOException e) {
			DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
		}
	}

	/**
	 * Registers the proofing service as a mDNS.
	 * @param port the port of the service.
	 * @return the registration listener.
	 */
	private NsdManager.RegistrationListener startMDnsService(final int port) {
		// Create the NsdServiceInfo object, and populate it.
		final NsdServiceInfo serviceInfo = new NsdServiceInfo();

		// The name is subject to change based on conflicts with other services advertised on the same network.
		serviceInfo.setServiceName("DPS Preflight");

		// Define the service type and set the port.
		serviceInfo.setServiceType("_http._tcp.");
		// The chosen socket port is the only value that differs between runs; the name and type
		// are fixed.
		serviceInfo.setPort(port);

		// Initialize a new RegistrationListener to register the service
		final NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {

			public void onRegistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
				DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
			}

			public void onUnregistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
				DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
			}

			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
			}

			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
			}

		};

		final NsdManager nsdManager = _proofingUtils.getNsdManager(this);
		// Registration completes asynchronously and the callbacks above only log, so the caller
		// keeps this listener even if registration later fails.
		nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);

		return listener;
	}

	/**
	 * Ends the publishing of this service over mDNS.
	 */
	private void stopMDnsService() {
		if (_registrationListener == null) {
			DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
			return;
		}

		final NsdManager nsdManager = _proofingUtils.getNsdManager(this);
		// Unregistering needs the same listener instance that was passed to registerService, which
		// is why it is kept in a field.
		nsdManager.unregisterService(_registrationListener);
		_registrationListener = null;

		if (_serverSocket != null) {
			try {
				// Closing makes the listener's blocked accept throw, which ends its loop on the
				// executor thread.
				_serverSocket.close();
			} catch (final IOException e) {
				DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close mDNS socket");
			}
			_serverSocket = null;
		}
	}

	@Override
	public void onDestroy() {
		// Checked here so that destroying an unpublished service does not log the warning in
		// stopMDnsService.
		if (_registrationListener != null) {
			stopMDnsService();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", this.hashCode(), action);

		if ("dps.action.ENABLE_PROOFING".equals(action)) {
			startMDnsService();
		} else if ("dps.action.DISABLE_PROOFING".equals(action)) {
			stopMDnsService();
			stopSelf();
		} else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
			// Zero max with indeterminate true shows a spinning bar, and false with zero max
			// removes the bar; re-notifying with the same ID updates the foreground notification.
			_notificationBuilder.setProgress(0, 0, true);
			final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
			notificationManager.notify(PROOFING_ENABLED_NOTIFICATION_ID, _notificationBuilder.build());
		} else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
			_notificationBuilder.setProgress(0, 0, false);
			final NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
			notificationManager.notify(PROOFING_ENABLED_NOTIFICATION_ID, _notificationBuilder.build());
		} else {
			DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
		}

		// Not sticky: if the system kills the service, it is not recreated unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}
}
