/*
 * Plays one audio overlay of an article through a MediaPlayer that is created lazily and driven by
 * a play delegate whose state-changing calls must run on the main thread. play() registers this
 * object with the MediaPlaybackManager, either as background audio or as focus content for the
 * fragment, and then prepares the player asynchronously. onPrepared seeks to the saved position,
 * applies the delegate's volume and starts playback only if the delegate is still PLAYING and
 * audio focus is granted. Completion, stop actions and permanent focus loss reset and release the
 * player. A self-reposting runnable polls the position for an optional progress listener.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PauseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StartOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StopOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.content.IPlayableContent;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.ContentPlayDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.utils.MediaUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

/**
 * Acts as its own focus, completion, error and prepared listener, so every player callback arrives
 * here and must be matched against the current player.
 */
public class AudioPlayable
    implements
        OnAudioFocusChangeListener,
        OnCompletionListener,
        OnErrorListener,
        OnPreparedListener,
        IPlayableContent,
        IOverlayActionTarget {

    private final CollectionFragment _fragment;
    private final AudioManager _audioManager;
    private final AudioOverlay _audioOverlay;
    private final Article _article;
    private final IPlayable _playDelegate;

    private final MediaPlaybackManager _mediaPlaybackManager;
    private final MediaUtils _mediaUtils;
    /**
     * Null until play() builds a player and null again after release or reset; a non-null player
     * may still be preparing.
     */
    private MediaPlayer _mediaPlayer = null;
    private final ThreadUtils _threadUtils;

    /**
     * Divides the duration in onPrepared to shorten the progress polling interval.
     */
    private final int _pauseAssetCount;
    /**
     * Position in milliseconds. It is kept across release so the next prepare resumes there, and
     * it is zeroed by reset.
     */
    private int _seekProgress = 0;
    private int _duration = 0;
    /**
     * Set only when a focus request was granted, so abandonFocus does not abandon focus that was
     * never held.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * True only from onPrepared until release or reset. It gates player calls that throw
     * IllegalStateException before preparation.
     */
    private boolean _isMediaPlayerPrepared = false;

    private ProgressListener _progressListener = null;
    /**
     * Default polling period in milliseconds; onPrepared may lower it.
     */
    private int _progressUpdateInterval = 314;


    public interface ProgressListener {
        void onProgress(boolean isPlaying, int progress, int duration);
    }

    /**
     * Reports progress to the listener and reposts itself only while the player is playing, so
     * polling stops on its own after a pause or the end of playback.
     */
    private final Runnable _progressRunnable = new Runnable() {

        @Override
        public void run() {
            if(null != _progressListener) {
                if(null != _mediaPlayer && _isMediaPlayerPrepared) {
                    boolean isPlaying = false;
                    // If the player rejects these calls, the last known position is reported and
                    // isPlaying stays false, which also ends the polling.
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch(IllegalStateException e) {
                        // Do nothing. Use default values
                    }

                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    if(isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    // With no player, or one still preparing, the listener receives a not-playing
                    // report with the last known values and nothing is reposted.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }
        }
    };


    public AudioPlayable( Article article,
                          AudioOverlay audioOverlay,
                          int audioPauseInstructionsCount,
                          ThreadUtils threadUtils,
                          MediaUtils mediaUtils,
                          MediaPlaybackManager mediaPlaybackManager,
                          CollectionFragment fragment) {

        _pauseAssetCount = audioPauseInstructionsCount;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _fragment = fragment;
        _audioOverlay = audioOverlay;
        // Each override first defers to the base delegate. When the base call returns false, the
        // override returns false without touching the player.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                if(!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                if(super.play()) {
                    // A fresh player is built here, and playback is not started directly.
                    // onPrepared starts it later if the delegate is still PLAYING.
                    if(_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                            if(_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            _mediaPlayer.prepareAsync();
                        } catch(Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            reset();
                            release();
                        }
                    } else if(_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean pause() {
                if(!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if(super.pause()) {
                    if(_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void release() {
                if(!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if(_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    if(null != _progressListener) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // The position is captured before releasing so a later play() resumes from it
                    // through seekTo in onPrepared. The listener above still receives the previous
                    // value.
                    _seekProgress = _mediaPlayer.getCurrentPosition();

                    // Release MediaPlayer and state
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;

                    // Abandon audio focus if already held
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if(!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // Progress is rewound and reported even when the base reset refuses.
                _seekProgress = 0;

                if(null != _progressListener) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if(super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

                    if(_mediaPlayer != null) {
                        // Release MediaPlayer and state
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;

                        // Abandon audio focus if already held
                        abandonFocus();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean changeVolume(float newVolume) {
                if(super.changeVolume(newVolume)) {
                    // Only a prepared player takes the volume now; an unprepared one receives the
                    // delegate's volume in onPrepared.
                    if(_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(newVolume, newVolume);
                    }
                } else {
                    return false;
                }

                return true;
            }
        };
    }


    /**
     * Posting at once gives a new listener an immediate report instead of waiting for the next
     * playback start.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if(null != _progressListener) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * Request audio focus and start the media player; pause playback if focus is denied.
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

        // Every start goes through this request, and onAudioFocusChange then receives later focus
        // changes for this object.
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if(null != _progressListener) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            // When focus is denied the player is not started, and the delegate's pause path runs
            // instead.
            _playDelegate.pause();
        }
    }

    /**
     * Abandon audio focus by unregistering with {@link android.media.AudioManager#abandonAudioFocus(OnAudioFocusChangeListener)}.
     */
    private void abandonFocus() {
        if(_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public String getDisplayTitle() {
        String title = _article.getTitle();
        // A null or blank article title falls back to the overlay id, and the result is trimmed.
        if(null == title || title.trim().isEmpty()) {
            title = _audioOverlay.id;
        }

        return title.trim();
    }

    public String getDisplaySubtext() {
        return "placeholder subtext";
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action,
                              ExecutionDelegate delegate,
                              OnEventOverlayBinding.Type triggeringEventType) {

        // Stop both resets (rewinding to zero) and releases. Actions of any other type are
        // ignored.
        if(action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if(action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if(action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has already been released or replaced is ignored.
        if(null != mp && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;

            _duration = _mediaPlayer.getDuration();
            if(_duration > 0 && _pauseAssetCount > 0) {
                // Worked example: a 2000 ms clip with 4 pause instructions gives 2000/4/2 = 250,
                // so polling runs every 250 ms. A 60000 ms clip with 2 gives 15000, which is
                // capped at 314.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }

            // Resumes from the position saved by release, or from 0 after a reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // The delegate may have been paused or reset while the player was preparing, so only
            // the PLAYING state starts audio.
            switch(_playDelegate.getPlayState()) {
                // Start playing only if the audio overlay is in the playing state
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                case RESET:
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(null != mp && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            // Reaching the end rewinds to zero and frees the player; the next play() prepares a
            // new one.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false leads MediaPlayer to call onCompletion, which resets and releases this
        // overlay.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Restores full volume after a ducked loss.
                _playDelegate.changeVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // A permanent loss pauses and then releases; the position is kept for a later
                // play().
                _playDelegate.pause();
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Ducks to 20% volume and keeps playing; a later AUDIOFOCUS_GAIN restores 1.0.
                _playDelegate.changeVolume(0.2f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }

}
