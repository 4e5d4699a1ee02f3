/*
 * Runs one GCM registration attempt per start on the IntentService worker thread. When push is
 * enabled it fetches an InstanceID token and hands it to PushService for analytics and the server
 * registration. It then subscribes the token to each topic, records success or failure in default
 * shared preferences and broadcasts PushRegistrationComplete locally. PushService starts this
 * service, and its receiver reads the recorded flag to decide whether to retry later.
 */
package br.com.galvidor.shelf.extra.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

public class RegistrationIntentService extends IntentService {

  private static final String[] TOPICS = {"global"};

  @Inject
  SettingsService _settingsService;

  @Inject
  PushService _pushService;

  public RegistrationIntentService() {
    super("RegIntentService");
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // With push disabled nothing is fetched, recorded or broadcast, so no receiver hears back.
    if (_settingsService.isPushEnabled()) {
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(this);
      try {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token: %s", token);

        sendRegistrationToServer(token);

        subscribeTopics(token);

        // apply updates the in-memory preferences at once, so a receiver that reads the flag after
        // the broadcast sees the new value.
        sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
      } catch (Exception e) {
        DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
        // Any exception from the token fetch, sendRegistrationToServer or a topic subscription
        // marks the attempt failed.
        sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
      }
      // Notify listeners that the registration attempt has finished.
      Intent registrationComplete = new Intent("PushRegistrationComplete");
      LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
  }

  /**
   * Stores the token and registers the device with the push server.
   *
   * @param token The new token.
   */
  private void sendRegistrationToServer(String token) {
    _pushService.setGcmToken(token);
    _pushService.registerAppWithRps(token, getString(R.string.gcm_defaultSenderId));
  }

  /**
   * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
   *
   * @param token GCM token
   * @throws IOException if unable to reach the GCM PubSub service
   */
  private void subscribeTopics(String token) throws IOException {
    GcmPubSub pubSub = GcmPubSub.getInstance(this);
    for (String topic : TOPICS) {
      // For the single global entry this subscribes to /topics/global.
      pubSub.subscribe(token, "/topics/" + topic, null);
    }
  }

}
