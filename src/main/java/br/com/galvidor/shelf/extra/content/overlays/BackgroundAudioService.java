/*
 * Runs as a started foreground service that shows an ongoing notification for the audio playable
 * the MediaPlaybackManager holds as background audio, and forwards notification and intent actions
 * to that playable's delegate. Each start command re-reads the playable, refreshes the
 * notification text and the play/pause and close intents, and then dispatches on the intent
 * action. The service stops itself when there is no background playable, when the playable is
 * RESET, or on a stop action.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;


    /**
     * These build explicit intents that address this service from the notification buttons.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    /**
     * Re-read from the manager on every start command, so it can change or become null between
     * commands.
     */
    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Inject members into service
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Injection must run before these lines because the factory is an injected field.
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        // Chooses the small icon resource by API level; the play/pause button icons below follow
        // the same split.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _builder.setSmallIcon(R.drawable.ic_action_play);
        } else {
            _builder.setSmallIcon(R.drawable.ic_media_play);
        }

        _builder.setOngoing(true);
        _builder.setContent(_remoteView);
        _builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        updatePlayable();
    }

    /**
     * Stops the service when no background playable is set. Otherwise it refreshes the text and
     * the button intents and posts the notification in the foreground.
     */
    private void updatePlayable() {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if(null == _playable) {
            DpsLog.d(DpsLogCategory.AUDIO, "Background audio playable is null. Will not display notification.");
            stopSelf();
        } else {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.audio_notification_article_title, title);
            _remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. Their actions
            // differ, so they stay distinct and each refresh only replaces their extras.
            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_close, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Reusing id 11 replaces the same notification on every post.
            startForeground(11, _builder.build());
        }
    }

    /**
     * Switches the play/pause icon to match the delegate state and reposts the notification.
     */
    private void updatePlayState() {
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PLAYING:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_pause);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_pause);
                }
                break;
            case PAUSED:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_play);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_play);
                }
                break;
            // RESET stops the service and returns before reposting.
            case RESET:
                stopSelf();
                return;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // Refreshes first, so a missing playable stops the service and no action is dispatched.
        updatePlayable();

        if(null != _playable) {
            IPlayable delegate = _playable.getPlayDelegate();

            if("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                // Toggle pauses a playing delegate, resumes a paused one and stops the service
                // when the delegate is reset.
                switch (delegate.getPlayState()) {
                    case PLAYING:
                        delegate.pause();
                        break;
                    case PAUSED:
                        delegate.play();
                        break;
                    case RESET:
                        stopSelf();
                        break;
                }
            } else if("PLAY_BACKGROUND_AUDIO".equals(action)) {
                delegate.play();
            } else if("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                delegate.pause();
            } else if("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if("STOP_BACKGROUND_AUDIO".equals(action)) {
                // The manager's reference is cleared after the reset, so later start commands find
                // no playable and stop.
                delegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);

                stopSelf();
            }
        }

        // After a sticky restart the intent is null, so no action matches and only updatePlayable
        // runs.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
}
