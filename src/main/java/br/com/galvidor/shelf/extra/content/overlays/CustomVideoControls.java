package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Do not forget to call {@link #setHideTimerEnabled(boolean)} if the controls
 * are visible and this view is touched to ensure the controls stay visible.
 */
public class CustomVideoControls extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {
    @Inject
    ViewFactory _viewFactory;
    protected CustomVideoView _videoView;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Signal that should be dispatched when the user wants to toggle whether media is
     * playing or not
     */
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    /**
     * Signal that should be dispatched when the user clicks the go-fullscreen button
     */
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final ImageView _togglePlayButton;
    private final ImageView _fullscreenButton;
    private final SeekBar _seekBar;
    /* internal state */
    private int _seekToWhenReady = 0;
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE keeps the layout space, so hiding the controls does not resize the parent.
            setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Serves as a flag to determine whether the media was
     * playing right when the user began scrubbing. We restore
     * the media to that state when the scrub is done
     */
    private boolean _wasPlaying;

    public CustomVideoControls(Context context, AttributeSet attr) {
        super(context, attr);

        // Must run before the signals are created, because _signalFactory is only set by injection
        // and would still be null here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Created in the constructor so the signals exist, and can be subscribed to, before any
        // video view is attached.
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // inflate the video controls UI
        _viewFactory.inflateVideoControls(getContext(), this);

        // initialize each widget and save references to them
        _togglePlayButton = (ImageView) dpsFindViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }

                    // Restarts the hide countdown so the controls stay on screen after a tap.
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageView) dpsFindViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) dpsFindViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sets the {@link CustomVideoView} whose controls this view exists to manage.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Detaches this view from the previous video view so callbacks from it stop updating these
        // controls.
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }
        _videoView = videoView;

        // videoView must be non-null; there is no check and a null here throws.
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // Remembered because the seek bar's max is only set from the video duration in onReady;
        // until then a large value may be clamped by the old max.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    /**
     * Restarts the timer that hides the video controls after 4 seconds, or
     * cancels it. Has no effect while the controls are not visible.
     */
    public void setHideTimerEnabled(boolean enable) {
        // Hidden controls have no pending hide to restart or cancel.
        if (getVisibility() == View.VISIBLE) {
            if (enable) {
                removeCallbacks(_hideControlsRunnable);
                // The earlier callback is removed first so that repeated calls restart the 4000 ms
                // countdown instead of queueing several hides.
                postDelayed(_hideControlsRunnable, 4000);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        // Only YES selects the collapse icon; any other value would fall through to expand, so
        // null is rejected.
        if (state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_video_collapse)
            );
        } else {
            _fullscreenButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_video_expand)
            );
        }
    }

    /**
     * Allows a listener to be added to the {@link #_togglePlayClickedSignal} signal.
     * Encapsulates the signal so the listener can be added without direct access to
     * the signal.
     */
    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    /**
     * Allows a listener to be added to the {@link #_fullscreenClickedSignal} signal.
     * Encapsulates the signal so the listener can be added without direct access to
     * the signal.
     */
    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    public View dpsFindViewById(int viewId) {
        return findViewById(viewId);
    }

    /*
    Listener callbacks
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReady() {
        if (_videoView != null) {
            // The seek bar range is the raw duration from the video view, so progress values share
            // its units.
            _seekBar.setMax(_videoView.getDuration());
            // Reapplies the saved position now that the max equals the duration, e.g. a saved
            // 30000 on a 60000 duration lands halfway.
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgress(int progress) {
        // Updates from playback leave fromUser false, so they do not trigger a seek.
        _seekBar.setProgress(progress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayStateChange(Playing playing) {
        final Resources resources = getResources();

        if (playing == Playing.YES) {
            _togglePlayButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_media_pause)
            );
        } else {
            _togglePlayButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_media_play)
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by onProgress or onReady also fires this callback and
        // must not seek the video back.
        if (_videoView != null && fromUser) {
            // seek the video view
            _videoView.seekTo(_seekBar.getProgress(), true);

            // ensure controls stay visible while the user is seeking
            setHideTimerEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // set whether we were playing at the start of the seek
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                // Only ever set to true here; onStopTrackingTouch resets it, so a scrub that
                // begins paused keeps the flag false.
                _wasPlaying = true;
            }

            // we want to pause the video while the user seeks
            _videoView.pause();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // re-start the video
            if (_wasPlaying) {
                _videoView.play();
            }
            // _wasPlaying is only meaningful at the beginning of a seek
            // reset the value now that the seek is done
            _wasPlaying = false;
        }
    }

    /**
     * Indicates whether the associated media content is in fullscreen mode
     * or not.
     */
    public static enum FullscreenState {
        YES, NO
    }
}
