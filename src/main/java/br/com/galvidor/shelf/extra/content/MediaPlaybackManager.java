/*
 * Coordinates media playback by holding one foreground playable, one background audio playable and
 * the fullscreen video overlay. setFocusContent and setBackgroundAudioPlayable each swap in a new
 * item and call stopPlayables to pause and release what it replaces, and they can also stop the
 * other kind. The background playable is tied to a remote control client that carries its metadata
 * and play state, and a play-state listener keeps that client and the audio notification in step.
 * A stop signal from the current collection fragment pauses the foreground item. As a broadcast
 * receiver, the class pauses audio when output becomes noisy and turns media button key-ups into
 * background audio service actions.
 */
package br.com.galvidor.shelf.extra.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.content.overlays.AudioPlayable;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    /*
     * INSTANCE FIELDS
     */

    @Inject
    MediaUtils _mediaUtils;

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private IPlayableContent _foregroundPlayable = null;
    /**
     * Static, so every instance of this class shares it, unlike the other fields.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    private CollectionFragment _fragment = null;

    /*
     * CONSTRUCTOR
     */

    @Inject
    public MediaPlaybackManager() {
        // Injection runs only when the application object exists; otherwise this constructor
        // leaves _mediaUtils unset.
        Context context = MainApplication.getApplication();

        if (context != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /*
     * PUBLIC METHODS
     */

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlay) {
        _fullscreenVideoOverlay = overlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public void setFocusContent(IPlayableContent playable, CollectionFragment fragment)
    {
        // Ignore if unchanged
        if (_foregroundPlayable != playable) {
            // Always stops the old foreground item, which also nulls the field. Background audio
            // stops only when a new non-null item arrives: passing null stops the old item but
            // leaves background audio playing.
            stopPlayables(playable != null, true);

            _foregroundPlayable = playable;

            // The fragment is compared only when the playable changed. A null fragment removes the
            // handler and clears _fragment, so the same fragment set again registers it again.
            if (_fragment != fragment) {
                // First remove our handler from the current navigator.
                if (_fragment != null) {
                    _fragment.getStoppedSignal().remove(_fragmentPausedHandler);
                }
                // Now set the new navigator
                _fragment = fragment;
                if (fragment != null) {
                    // And register with navigator to get flagged when fragment is stopped
                    _fragment.getStoppedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    /**
     * Runs when the registered fragment stops. _fragment is non-null here because the handler is
     * removed before _fragment changes.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            if (_fragment.getActivity() != null) {
                // If a configuration change occurred on the activity, don't pause media.
                if (!_fragment.getActivity().isChangingConfigurations()) {
                    // After a pause and release the reference is kept, unless the activity is
                    // finishing.
                    if (_foregroundPlayable != null) {
                        _foregroundPlayable.getPlayDelegate().pause();
                        _foregroundPlayable.getPlayDelegate().release();

                        // Destroy local reference if activity was finishing and an orientation change is not occurring.
                        if (_fragment.getActivity().isFinishing()) {
                            _foregroundPlayable = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * A new non-null playable gives stopPlayables(true, true), so the old background and the
     * foreground both stop. Null gives stopPlayables(true, false), so only the old background
     * stops.
     */
    public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable)
    {
        // Ignore if unchanged
        if (_backgroundAudioPlayable != backgroundAudioPlayable) {
            // Stop playables
            stopPlayables(true, backgroundAudioPlayable != null);

            // remove event handler
            if (_backgroundAudioPlayable != null) {
                // Detaches the listener from the outgoing playable before the field is reassigned,
                // so its later state changes are no longer forwarded.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = backgroundAudioPlayable;

            if (_backgroundAudioPlayable != null) {
                // The listener is also called once by hand, so the notification and remote client
                // show the new playable's current state without waiting for a change.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // call event handler
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
                        _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call, even when the playable is unchanged, so registration and metadata
        // are refreshed each time.
        if (_backgroundAudioPlayable != null) {
            // if there is a playable, make sure we're registered as a remote control receiver
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            // register metadata
            String subtext = _backgroundAudioPlayable.getDisplaySubtext();
            // editMetadata(true) starts from cleared metadata. The one subtext fills author,
            // artist and album; nothing is committed until apply().
            RemoteControlClient.MetadataEditor metadataEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtext)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
            metadataEditor.apply();

            // and handle state
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null) {
            // if there is no playable, make sure we are no longer a receiver
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener
        = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState playState) {
            // Ignores events from any playable other than the current background one, such as a
            // playable that was swapped out.
            if (_backgroundAudioPlayable == content) {
                // Update the background audio notification
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                // Update remote client
                if (_backgroundAudioRemoteControlClient != null) {
                    // Any state other than PLAYING is reported as PAUSED.
                    _backgroundAudioRemoteControlClient.setPlaybackState(
                            IPlayable.PlayState.PLAYING == playState ? RemoteControlClient.PLAYSTATE_PLAYING
                                    : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    /**
     * Only the foreground reference is cleared here; the background field is left for
     * setBackgroundAudioPlayable to reassign.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        if (_backgroundAudioPlayable != null && stopBackground) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();

            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() { return _backgroundAudioPlayable; }

    /**
     * Uses reset rather than pause before release, and drops the reference, so a later
     * setFocusContent with any non-null playable counts as a change.
     */
    public void onFocusEntityChanged() {
        if (_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Read for every broadcast but used only in the media button branch; for other actions it
        // can be null.
        KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");

        // -- Audio output change --
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // instanceof is false for null, so no separate null check is needed.
            if (_foregroundPlayable instanceof AudioPlayable) {
                IPlayable player = _foregroundPlayable.getPlayDelegate();
                AudioOverlay overlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed." +
                        " Pausing foreground audio. %s", overlay.id);

                // Pausing without releasing keeps the player state, so playback can resume where
                // it stopped.
                player.pause();  // pause only, no release
            }
            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed." +
                        " Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);

                _backgroundAudioPlayable.getPlayDelegate().pause();  // pause only, no release
            }
        }

        // -- Hardware button actions --
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            if (_backgroundAudioPlayable != null) {
                // Only key-up is handled, so one press gives one action. Example: a headset hook
                // release becomes TOGGLE_BACKGROUND_AUDIO, while an unlisted key code leaves
                // serviceAction null and no service call is made.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String serviceAction = null;
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            serviceAction = "TOGGLE_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            serviceAction = "PLAY_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            serviceAction = "PAUSE_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            serviceAction = "STOP_BACKGROUND_AUDIO";
                            break;
                    }
                    if (serviceAction != null) {
                        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, serviceAction);
                    }
                }
            }
        }
    }
}
