/*
 * Shared helper for pin notifications. It sends action intents to PinNotificationService, gives
 * out notification builders and the notification manager, and builds navto intents. It also posts
 * dismissible download-status notifications for each collection, using a cached thumbnail as the
 * large icon, and classifies distribution errors as recoverable or not. showDownloadNotification
 * and dismissSwipeableDownloadNotification both key a notification by the hash of the collection's
 * entity id, so a cancel removes the notification posted earlier for that collection.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.glide.DpsDiskLruCacheWrapper;
import br.com.galvidor.shelf.extra.glide.DpsOriginalKey;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.utils.UiUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinUtils {
  private final SettingsService _settingsService;
  private final BitmapFactory _bitmapFactory;

  @Inject
  public PinUtils(SettingsService settingsService, BitmapFactory bitmapFactory) {
    _settingsService = settingsService;
    _bitmapFactory = bitmapFactory;
  }

  /**
   * The intent names its target class explicitly, so startService delivers the action to that
   * service's onStartCommand and starts the service first if it is not running.
   */
  public void sendServiceAction(String action, String packageName, String className) {
    DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", action);

    Intent intent = new Intent(action);
    intent.setClassName(packageName, className);
    MainApplication.getAppContext().startService(intent);
  }

  public NotificationCompat.Builder createNotificationBuilder(Context context) {
    return new NotificationCompat.Builder(context);
  }

  public NotificationManager getNotificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public Intent getNavToIntent(Collection collection) {
    return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
  }

  /**
   * id here is the small-icon drawable resource, not the notification id.
   */
  private void showDownloadNotification(Collection collection, String subtext, int id) {
    final Context context = MainApplication.getAppContext();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
    builder.setSmallIcon(id);

    // Try to set the large notification icon to be the collections thumbnail.
    // If the image happens to already be cached, it will display. Otherwise not.
    setNotificationLargeIcon(builder, collection);

    builder.setContentTitle(collection.getTitle() == null ? "" : collection.getTitle());
    builder.setContentText(subtext);

    // Clicking the notification should navigate you directly to the collection, and the collection should open on the browse page.
    Intent navToIntent = getNavToIntent(collection);
    navToIntent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
    // FLAG_ONE_SHOT lets this pending intent fire only once, with request code 0.
    builder.setContentIntent(PendingIntent.getService(context, 0, navToIntent, PendingIntent.FLAG_ONE_SHOT));

    // Auto-cancel removes the notification when the user taps it.
    builder.setAutoCancel(true);

    // The id is per collection so dismissSwipeableDownloadNotification can cancel it.
    final int notificationId = collection.getEntityId().hashCode();
    final NotificationManager notificationManager = getNotificationManager(context);
    Notification notification = builder.build();
    notificationManager.notify(notificationId, notification);
  }

  public void showDownloadCompletedNotification(Collection collection) {
    String subtext = MainApplication.getResourceString(R.string.pin_notification_download_complete);
    // A completed download uses the system download-done icon, while the two failure variants
    // below use the warning icon.
    showDownloadNotification(collection, subtext, android.R.drawable.stat_sys_download_done);
  }

  /**
   * Shows the no-internet failure text for the collection.
   */
  public void showDownloadFailedNoInternetNotification(Collection collection) {
    String subtext = MainApplication.getResourceString(R.string.pin_notification_no_internet);
    showDownloadNotification(collection, subtext, android.R.drawable.stat_sys_warning);
  }

  /**
   * Shows the content-not-found failure text for the collection.
   */
  public void showDownloadFailedContentNotFoundNotification(Collection collection) {
    String subtext = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
    showDownloadNotification(collection, subtext, android.R.drawable.stat_sys_warning);
  }

  /**
   * Uses the same entity-id hash as showDownloadNotification. Cancelling an id that was never
   * posted does nothing.
   */
  public void dismissSwipeableDownloadNotification(Collection collection) {
    final Context context = MainApplication.getAppContext();
    final NotificationManager notificationManager = getNotificationManager(context);
    notificationManager.cancel(collection.getEntityId().hashCode());
  }

  private void setNotificationLargeIcon(NotificationCompat.Builder builder, Collection collection) {
    // The 64dp icon size is converted to pixels for the current display and used as the target
    // width and height of the decode.
    final int notificationIconSize = UiUtils.dpToPx(MainApplication.getAppContext().getResources().getDisplayMetrics(), 64.0F);
    File glideCacheFile = null;

    // Each thumbnail href is tried in list order, and the first one found in the disk cache wins.
    // An empty list leaves glideCacheFile null.
    List<String> hrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
    for (String href : hrefs) {

      // Look up the thumbnail in the glide disk cache so it can be set as the large icon of the notification.
      String downloadUrl;
      try {
        // If building the delivery URL fails, this href is skipped and the next one is tried.
        downloadUrl = _settingsService.createDeliveryUrl(collection.getId(), href);
      } catch (IOException e) {
        DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
        continue;
      }

      final GlideUrl glideUrl = new GlideUrl(downloadUrl);
      // The lookup key combines the URL's cache key with an empty signature. A file is found only
      // if an entry was stored under that same key.
      final DpsOriginalKey dpsOriginalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
      // If not found, then will try the next href.
      if (DpsDiskLruCacheWrapper.get() != null)
        glideCacheFile = DpsDiskLruCacheWrapper.get().get(dpsOriginalKey);
      else
        glideCacheFile = null;

      // glideCacheFile is reassigned on every pass, so after the loop it is either the first hit
      // or null.
      if (glideCacheFile != null) {
        DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", href);
        break;
      }
    }

    // Nothing is downloaded here, so an uncached thumbnail just leaves the notification without a
    // large icon.
    if (glideCacheFile == null) {
      DpsLog.d(DpsLogCategory.PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
    } else {
      // Decode the bitmap.
      Bitmap bitmap = _bitmapFactory.decodeFileWithoutBitmapPool(glideCacheFile, notificationIconSize, notificationIconSize);
      // Decoding can return null, in which case no large icon is set and the failure is only
      // logged.
      if (bitmap != null) {
        DpsLog.d(DpsLogCategory.PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", bitmap.getWidth(), bitmap.getHeight(), collection.getName());
        builder.setLargeIcon(bitmap);
      } else {
        DpsLog.d(DpsLogCategory.PINNING, "Failed to decode bitmap for file %s", glideCacheFile);
      }
    }
  }

  // Tells whether the pinning exception was a recoverable one.
  public boolean isRecoverableException(DistributionException distributionException) {
    // An error is recoverable when the network is unavailable, storage space is short, or the
    // server returned a 5xx response. For example, BAD_RESPONSE with 503 gives true, but with 404
    // gives false.
    final ViewerExceptionCode viewerExceptionCode = distributionException.getErrorCode();
    final int serverResponseCode = distributionException.getResponseCode();
    return viewerExceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE
        || viewerExceptionCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
        || ((viewerExceptionCode == ViewerExceptionCode.BAD_RESPONSE)
        && (serverResponseCode >= 500))
        ;
  }
}
