/*
 * Shows one video overlay full screen and keeps it in step with the shared view model from
 * MediaPlaybackManager, which holds the seek time, the playing state and the tracker. onCreate
 * builds the views and wires the listeners. onStart prepares the video, and onReady then seeks to
 * the stored time and decides whether to play. onStop saves progress and unprepares the video, and
 * onDestroy publishes the final state to other listeners. Finishing is triggered by the end of
 * playback, an error, the fullscreen button, or the model reporting that it is not playing. If
 * playback ends while the activity is not resumed, the finish is deferred to onResume.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.VideoOverlayTracker;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.collectionview.model.AbstractContentViewModel;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.Orientation;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
                                                                    CustomVideoView.OnFinishedListener,
                                                                    CustomVideoView.OnReadyListener
{
	@Inject DeviceUtils _deviceUtils;
    @Inject MediaPlaybackManager _mediaManager;
	@Inject ViewFactory _viewFactory;

    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;
    private boolean _isFirstTimeBeingReady = true;
    private boolean _needsAnalyticsStartEvent = false;
    private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);
    private Boolean _immersiveModeEnabled = null;

    /**
     * Injection happens at construction through the application graph, so the injected fields are
     * already set when onCreate runs.
     */
    public FullscreenVideoActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // There is no fallback. Without a fullscreen overlay in the manager, the activity fails
        // immediately with the exception below.
        _videoViewModel = _mediaManager.getFullscreenVideoOverlay();
        
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        _tracker = (VideoOverlayTracker)_videoViewModel.getTracker();

        // This subscription is removed again in onDestroy, so the model does not keep calling a
        // destroyed activity.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay videoData = _videoViewModel.model;

        ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
        setContentView(contentView);

        _videoView = (CustomVideoView)contentView.findViewById(R.id.videoView);
        _videoView.setDataUri(videoData.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);

        _videoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the video shows or hides the controls only when the overlay allows
                // pausing; otherwise taps do nothing.
                if (_videoViewModel.model.allowPause)
                    toggleControlVisibility();
            }
        });

        _videoControls = (FullscreenCustomVideoControls)contentView.findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        // The controls start hidden and appear on the first allowed tap.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A stored seek time equal to the finished seek time means the video last played to its
        // end, so the model is reset and playback starts over.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
	}

    @Override
    public void onReady()
    {
        // onReady can run again after each prepare in onStart, so the position and play decision
        // are reapplied every time.
        adjustVideoControlsPositionInImmersiveMode();
        int seekTime = _videoViewModel.getSeekTime();
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // On first time being ready, if fullscreen video wasn't playing in context it should be started. 
        // After first time, we will play only if it is playing.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {            
            // Playback starts here, so the play button handler must not send another start event.
            _needsAnalyticsStartEvent = false;
            
            // A video that was not already playing inline starts its tracking here. One that was
            // playing inline is tracked as a resume of that playback.
            if (!_videoViewModel.model.playInContext)
            {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
            else
            {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        // From now on, a later onReady, for example after returning from the background, plays
        // only if the model says playing.
        _isFirstTimeBeingReady = false;
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		
		adjustVideoControlsPositionInImmersiveMode();
    }
	
    @Override
    public void onFinishedPlaying()
    {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();

        // The final progress is saved as the finished seek time before the reset. onCreate
        // compares against it to detect a completed video.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        if (isActivityResumed()) {
            finish();
        } else {
            // If activity isn't resumed we should finish activity onResume
            _finishOnResume.set(true);
        }
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
        // VideoView is only prepared/unprepared in onStart/onStop
        _needsAnalyticsStartEvent = true;
    	_videoView.prepare();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
        // compareAndSet clears the flag while reading it, so a deferred finish runs only once.
        if (_finishOnResume.compareAndSet(true, false)) {
            finish();
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

        if (isFinishing())
        {
        	// onStop already stored these values without dispatching. They are set again with
        	// DispatchChange.YES so other listeners on the model receive the final playing state
        	// and seek time.
        	_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);

            // Videos that came from inline playback leave stopping the tracking to the inline
            // player.
            if (!_videoViewModel.model.playInContext)
            {
                _tracker.trackVideoStop(_videoView.getProgress());
                _tracker.trackStop();
            }
        }

        _videoView.close();
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // Passing 0 for both animations makes the activity close with no transition.
        overridePendingTransition(0, 0);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent rebuilds the activity so it reloads whatever overlay the manager now holds.
        recreate();
    }

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
    {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
		// A playback error ends the video the same way as normal completion, including tracking
		// and finishing.
		onFinishedPlaying();
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	boolean result = super.dispatchTouchEvent(ev);

    	// While the controls are visible, pressing disables their auto-hide timer and releasing
    	// enables it again, so they do not vanish during a touch.
    	if (_videoControls.getVisibility() == View.VISIBLE) {
	    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    		_videoControls.setHideTimerEnabled(false);
	    	}
	    	else if (ev.getAction() == MotionEvent.ACTION_UP) {
	    		_videoControls.setHideTimerEnabled(true);
	    	}
    	}
    	
        return result;
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();

    	// The model keeps the playing state only across a configuration change or a finish. Going
    	// to the background records it as paused, so onReady will not resume playback on its own.
    	if (_videoView.isPrepared()) {
    		_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
    		if (isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, AbstractContentViewModel.DispatchChange.NO);
    		}
    		else {
    		    _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
    		}
    	}

    	if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
    	    _videoView.pause();
    	}

    	_videoView.unprepare();
        // Stop events are sent only on a real background stop. For a rotation the activity is
        // recreated, and a finish is tracked in onDestroy.
        if (!isChangingConfigurations() && !isFinishing())
        {
            _tracker.trackVideoStop(_videoView.getProgress());
            _tracker.trackStop();
        }
    }

    /**
     * getRealSize needs a newer API level than the lint check assumes, which is why the warning is
     * suppressed. The controls are placed by hand only in immersive mode.
     */
    @SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
    	if (isImmersiveModeEnabled()) {
            Point deviceScreenSize = new Point();
    		getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _videoControls.getHeight());
    		// Example: real height 1920, controls height 150 and a 144-pixel navigation bar give a
    		// top margin of 1920 - 150 - 144 = 1626. In landscape on a phone the bar is on the
    		// side, so its width becomes the right margin instead.
    		if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet()) {
                params.topMargin = deviceScreenSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeightInActivity(this);
    		}
    		else {
                params.topMargin = deviceScreenSize.y - _videoControls.getHeight();
                params.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
    		}
    		_videoControls.setLayoutParams(params);
    	}
    }
    
    private void toggleControlVisibility()
    {
    	// Every toggle, whether showing or hiding, sends a start event to the tracker.
    	_tracker.trackStart(false);
    	// Hide the controls
    	if (_videoControls.getVisibility() == View.VISIBLE) {
    		_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
    	}
    	else {
    		// Show the controls
    		_videoControls.setVisibility(View.VISIBLE);
    		_videoControls.setHideTimerEnabled(true);
    	}
    }

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object sender) {
            // When the model reports that it is not playing, from a sender other than this
            // handler, the activity closes the video and finishes.
            if (sender != this && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
    {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                // Start events are sent only on the first play after onStart when onReady did not
                // already start playback.
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }

                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (playState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else {
                // Only PLAYING and PAUSED are handled; any other state throws.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void arg1)
        {
            // In this activity the fullscreen button means leaving fullscreen, so it just
            // finishes.
            finish();
        }
    };

    private boolean isImmersiveModeEnabled()
    {
        // The null Boolean marks "not yet asked". The device is queried once and the answer is
        // cached for the activity's lifetime.
        if (_immersiveModeEnabled == null) {
            _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
        }
        return _immersiveModeEnabled;
    }
}
