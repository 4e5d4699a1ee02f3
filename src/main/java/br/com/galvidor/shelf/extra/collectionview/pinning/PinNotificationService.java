package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Foreground service that keeps one ongoing notification, id 111, in step with the top of the pin
 * stack and the pending collections, and routes notification clicks to CollectionActivity.
 */
public class PinNotificationService extends Service {

  /**
   * Read once when the class loads, so the application context must already exist by then.
   */
  final static String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
  final static String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();

  private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
  private final int MAX_LARGE_NOTIFICATION_LINES = 4;

  private NotificationCompat.Builder _notificationBuilder = null;

  private String _title = null;
  private long _maxProgress = 0L;
  private long _currentProgress = 0L;
  private List<String> _pendingCollections = null;

  @Inject
  static PinUtils _pinUtils;

  @Inject
  PinManager _pinManager;

  public PinNotificationService() {
    // Injection happens in the constructor, so _pinManager is set before onCreate runs; _pinUtils
    // is static and comes from the static injection, not from this call.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", hashCode());

    _notificationBuilder = _pinUtils.createNotificationBuilder(this);
    _notificationBuilder.setOngoing(true);
    _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
    _notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
    _notificationBuilder.setPriority(Notification.PRIORITY_LOW);
    _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

    // An empty ticker, so no ticker text is shown when the notification is posted or replaced.
    _notificationBuilder.setTicker("");
    _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);

    // Fill in the title, pending list and progress of the current top operation before going foreground.
    updateOperation();

    // The same id 111 is used by every later notify call, so those calls replace this notification
    // instead of adding new ones.
    startForeground(111, _notificationBuilder.build());
  }

  /**
   * Static entry point that starts the service with an action, creating it if needed; it uses the
   * static _pinUtils, so static injection must have run first.
   */
  public static void updateNotificationDisplay() {
    _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
  }

  public static void updateNotificationProgress() {
    _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
  }

  /**
   * Refreshes title, click target, pending list and progress from the pin stack, and posts the
   * notification only when one of them changed. Stops the service when there is no top operation
   * or it has finished.
   */
  private void updateOperation() {

    PinManager.CollectionToPin topCollectionToPin = _pinManager.getTopPinCollection();
    PinCollectionOperationList topPinOperation = (topCollectionToPin == null ? null : topCollectionToPin.getOperation());
    if (topCollectionToPin == null || topPinOperation == null) {

      _title = null;
      stopSelf();
      DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");

    } else {

      boolean stateChanged = false;

      OperationState state = topPinOperation.getState();
      switch (state) {
        case COMPLETED:
        case CANCELLED:
        case FAILED:
          // When all pinning and unpinning operations are completed and there is nothing else pending, we don't need to keep
          // the service around and sticky in the notification any longer.
          DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
          stopSelf();
          break;
        default:

          // Place the correct collection title in the notification text. The collection title needs to be changed
          // if the top collection from the pinning stack is a new one.

          String newTitle = (topCollectionToPin.collection.getTitle() == null ? "" : topCollectionToPin.collection.getTitle());
          // _title is null until the first update and after the stack empties, so the first update
          // always sets the title and the click intent.
          if (!newTitle.equals(_title)) {

            // if the top one is not the one in the notification, have to update it.
            // Click the notification will then do a navto to the topmost one.
            Intent navToIntent = _pinUtils.getNavToIntent(topCollectionToPin.collection);
            navToIntent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
            // Request code 0 and no flags, so a PendingIntent matching an earlier one keeps the
            // earlier extras; the data URI is part of the match, so a new collection gives a new
            // target.
            _notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, navToIntent, 0));

            _title = newTitle;
            _notificationBuilder.setContentTitle(_title);
            stateChanged = true;

          }

          // Don't just check the size. Must check for the individual collections.
          Stack<PinManager.CollectionToPin> newCollectionsToPin = _pinManager.getPendingCollectionsClone();
          boolean collectionsChanged = false;

          // A new size is enough to rebuild; with equal sizes each title is compared in order,
          // since the same count can hold different collections.
          if (_pendingCollections == null || (newCollectionsToPin.size() != _pendingCollections.size())) {
            collectionsChanged = true;
          } else {

            for (int i = 0; i < newCollectionsToPin.size(); ++i) {
              if (!TextUtils.equals(_pendingCollections.get(i), newCollectionsToPin.get(i).collection.getTitle())) {
                collectionsChanged = true;
              }
            }

          }

          if (collectionsChanged) {

            _pendingCollections = new ArrayList<>();
            for (PinManager.CollectionToPin newCollectionToPin : newCollectionsToPin) {
              _pendingCollections.add(newCollectionToPin.collection.getTitle());
            }

            // Now update the "more" text and text at the bottom including how many are left.
            // Include the collections as long as there is more than one left.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (_pendingCollections.size() > 1) {

              inboxStyle.setSummaryText(NOTIFICATION_SUBTEXT);

              // Keep in mind that the last one in the array (the top of the stack) is the one already set at the top of the
              // notification, so the lines and the overflow indicator don't include it.
              int firstIndexDisplaying = Math.max(0, _pendingCollections.size() - 1 - MAX_LARGE_NOTIFICATION_LINES);
              for (int i = _pendingCollections.size() - 2; i >= firstIndexDisplaying; --i) {
                inboxStyle.addLine(_pendingCollections.get(i));
              }

              // When exactly one entry is left over, its title fits in place of "..." and is shown
              // directly.
              if (firstIndexDisplaying == 1)
                inboxStyle.addLine(_pendingCollections.get(0));
              else if (firstIndexDisplaying > 1)
                inboxStyle.addLine("...");

            }

            // The style is set even when empty, with one or no pending entry, so lines from an
            // earlier, longer list are cleared.
            _notificationBuilder.setStyle(inboxStyle);

            // since the style includes the summary text, we have to include a separate notification
            // number on the top of the notification
            if (_pendingCollections.size() > 1)
              _notificationBuilder.setNumber(_pendingCollections.size());
            else
              _notificationBuilder.setNumber(0);

            stateChanged = true;

          }

          if (updateProgress(topPinOperation))
            stateChanged = true;

          if (stateChanged) {

            // Cancels any swipeable completed or failed notification for this collection, so it
            // does not show beside the ongoing one.
            _pinUtils.dismissSwipeableDownloadNotification(topCollectionToPin.collection);

            NotificationManager manager = _pinUtils.getNotificationManager(this);
            manager.notify(111, _notificationBuilder.build());

            DpsLog.d(DpsLogCategory.PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", newTitle, state);
          }

          break;
      }

    }
  }

  /**
   * Lighter path for progress-only updates: no title or list checks, but the same stop rules as
   * updateOperation.
   */
  private void updateProgress() {

    PinManager.CollectionToPin topCollectionToPin = _pinManager.getTopPinCollection();
    PinCollectionOperationList topPinOperation = (topCollectionToPin == null ? null : topCollectionToPin.getOperation());
    if (topCollectionToPin == null || topPinOperation == null) {

      // When all pinning and unpinning operations are completed and there is nothing else pending, we don't need to keep
      // the service around and sticky in the notification any longer.
      DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
      stopSelf();

    } else {

      boolean stateChanged = false;

      switch (topPinOperation.getState()) {
        case COMPLETED:
        case CANCELLED:
        case FAILED:
          // When all pinning and unpinning operations are completed and there is nothing else pending, we don't need to keep
          // the service around and sticky in the notification any longer.
          DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
          stopSelf();
          break;
        default:

          if (updateProgress(topPinOperation))
            stateChanged = true;

          if (stateChanged) {

            NotificationManager manager = _pinUtils.getNotificationManager(this);
            manager.notify(111, _notificationBuilder.build());

          }

          break;
      }
    }

  }

  /**
   * Returns true only when the shown progress changed. -1 in both fields marks the indeterminate
   * state, so it is set once and not reposted.
   */
  private boolean updateProgress(PinCollectionOperationList pinCollectionOperation) {

    // Check for an update in the progress also.
    boolean stateChanged = false;
    OperationProgress newProgress = pinCollectionOperation.getProgress();
    if (newProgress == null) {

      // A failed operation with no progress keeps its last bar instead of switching to
      // indeterminate.
      if (pinCollectionOperation.getState() != OperationState.FAILED && (_maxProgress != -1L || _currentProgress != -1L)) {
        _maxProgress = -1L;
        _currentProgress = -1L;
        _notificationBuilder.setProgress(0, 0, true);

        stateChanged = true;
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", pinCollectionOperation.getState());
      }

    } else {

      long newMax = newProgress.getMaxProgress();
      long newCurrent = newProgress.getCurrentProgress();
      if (newMax != _maxProgress || newCurrent != _currentProgress) {
        _maxProgress = newMax;
        _currentProgress = newCurrent;
        // The long values are cast to int, so values above Integer.MAX_VALUE wrap.
        _notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);

        stateChanged = true;
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
      }

    }

    return stateChanged;
  }

  @Override

  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is used without a null check, so a redelivery with a null intent would throw
    // here.
    final String action = intent.getAction();
    DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", hashCode(), action);

    if ("dps.action.UPDATE_PIN_DISPLAY".equals(action)) {

      updateOperation();

    } else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action)) {

      updateProgress();

    } else if ("dps.action.NAVTO".equals(action)) {

      Uri navToUri = intent.getData();
      DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", navToUri);

      Activity currentActivity = MainApplication.getCurrentActivity();
      // Reuses a CollectionActivity already in front; any other case starts a fresh task for the
      // navto.
      if (currentActivity instanceof CollectionActivity) {

        DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
        ((CollectionActivity) currentActivity).navigateTo(navToUri);

      } else {

        DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
        Intent navToIntent = new Intent(this, CollectionActivity.class);
        navToIntent.setAction("dps.action.NAVTO");
        navToIntent.setData(navToUri);
        navToIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(navToIntent);

      }

    } else {
      DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);
    }

    // Not sticky, since the service only reacts to explicit actions.
    return START_NOT_STICKY;
  }

}
