package br.com.galvidor.shelf.extra.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

/**
 * Receives push messages and shows a notification only when PushService reports the user as opted
 * in.
 */
public class DpsGcmListenerService extends GcmListenerService {

  public static String INTENT_SOURCE = "dpsIntentSource";
  public static String PUSH = "push";

  @Inject
  PushService _pushService;

  /**
   * Fields are injected from the application graph here because the system creates this service,
   * not the injector.
   */
  public DpsGcmListenerService() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * Called when message is received.
   *
   * @param from SenderID of the sender.
   * @param data Data bundle containing message data as key/value pairs.
   *             For Set of keys use data.keySet().
   */
  @Override
  public void onMessageReceived(final String from, final Bundle data) {

    final String message = data.getString("message");
    // Falls back to the text "NULL" so the log line always has a value when the key is absent.
    final String adbId = data.getString("adb_m_id", "NULL");

    DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
    DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
    DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

    // The first call may read the stored preference and can start GCM registration as a side
    // effect.
    if (_pushService.isUserOptedIn()) {
      // Only opted-in users get a notification for the received message.
      sendNotification(message, data);
    }
  }

  /**
   * Create and show a simple notification containing the received GCM message.
   *
   * @param message GCM message received.
   */
  private void sendNotification(String message, Bundle data) {
    Intent intent = new Intent(this, CollectionActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Tags the extras so the opened activity can tell it was launched from a push; this also
    // writes into the received bundle.
    data.putString(INTENT_SOURCE, PUSH);
    intent.putExtras(data);
    // Request code 0 with FLAG_ONE_SHOT means the intent can be sent once only and is shared by
    // every notification built here.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_announcement_white)
        .setContentTitle(getString(R.string.homeScreenTitle))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    // A fixed notification ID of 0 makes each new message replace the previous notification rather
    // than stack.
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification manager uses a int ID to manage a collection of notifications
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }

}
