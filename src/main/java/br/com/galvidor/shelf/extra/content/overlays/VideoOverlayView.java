/*
 * Shows a video overlay on a collection page, either playing it inline in a CustomVideoView or,
 * when playInContext is false, handing it to FullscreenVideoActivity. The lifecycle delegate
 * reacts to proximity and visibility events: onNear and onInView attach view-model listeners
 * through prepare, while onExitFar and onUnfocus unload. Play, pause, release and reset requests
 * go through the play delegate, whose overrides run the private methods of the same name on the UI
 * thread. Playing state, seek time and finished seek time are shared with the view model through
 * signals, and the handlers ignore changes whose source is this view's own video view. Action
 * bindings enter through executeAction, and a start binding's execution delegate is held until the
 * video finishes or the binding is cancelled.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.OverlayTracker;
import br.com.galvidor.shelf.extra.analytics.VideoOverlayTracker;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PauseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StartOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StopOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.model.AbstractContentViewModel;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.content.IPlayableContent;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.ContentPlayDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget
{
	/**
	 * Filled by the application-graph injection in the constructor and null before it, so nothing
	 * that runs earlier may use these fields.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject ThreadUtils _threadUtils;
	@Inject ViewFactory _viewFactory;
	
	/**
	 * Its overrides return the superclass's verdict at once, while the view work itself happens
	 * later on the UI thread.
	 */
	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final VideoOverlayViewModel _videoViewModel;
	private final VideoOverlayTracker _tracker;
	
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	private boolean _listeningToViewModel = false;
	/**
	 * Execution delegate of a start binding that is waiting on this video: completed in
	 * onFinishedPlaying, and cancelled by reset, by an error, by a newer start binding or by a
	 * play the binding did not cause.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play once the view is in view and cleared by reset; onReady uses it to decide whether
	 * to restore the model's seek time, and a single tap uses it to choose between toggling and
	 * starting.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so release skips stop tracking if it is
	 * called during the handoff.
	 */
	private boolean _launchingFullScreen = false;
	/**
	 * Raised just before a binding-initiated play and read and cleared by play, so that play does
	 * not cancel the binding's own execution delegate.
	 */
	private boolean _playRequestedByBinding = false;
	
	@SuppressWarnings("deprecation")
	public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, VideoOverlayViewModel videoViewModel, SignalFactory signalFactory)
	{
		super(collectionContext.getActivity());
		
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_videoViewModel = videoViewModel;
		
		// Must come before initView, which uses _viewFactory, and before the delegates are built,
		// since they capture _executor and _threadUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// The cast requires the view model's tracker to be a VideoOverlayTracker; any other type
		// throws ClassCastException here.
		_tracker = (VideoOverlayTracker) _videoViewModel.getTracker();
		initView();
		
		if (_videoViewModel.model.contentDescriptionForAutomation != null)
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		
		_playDelegate = new ContentPlayDelegate(this)
		{
			@Override
			public boolean play()
			{
				// When playInContext is false the full-screen play is scheduled whatever
				// super.play() returns, and true is reported; the private play still requires
				// IN_VIEW.
				if (super.play() || !_videoViewModel.model.playInContext)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.play();
						}
					});
					
					return true;
				}
				
				return false;
			}
			
			@Override
			public boolean pause()
			{
				if (super.pause())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.pause();
						}
					});
					
					return true;
				}
				
				return false;
			}
			
			@Override
			public void release()
			{
				// Unlike the other overrides, release schedules the view work unconditionally,
				// whatever the superclass did.
				super.release();
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VideoOverlayView.this.release();
					}
				});
			}
			
			@Override
			public boolean reset()
			{
				if (super.reset())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.reset();
						}
					});
					
					return true;
				}
				
				return false;
			}
			
			@Override
			public boolean changeVolume(float volume)
			{
				return super.changeVolume(volume);
			}
		};
		
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(), videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _collectionContext, _executor, signalFactory)
		{
			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				super.onNear(subPriority, location);

				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView()
			{
				super.onInView();
				
				// _prevState and _state come from the superclass; the view is tracked only on an
				// actual state change, so repeated onInView calls count once.
				if (_prevState != _state)
					VideoOverlayView.this._tracker.trackView();
				
				VideoOverlayView.this.prepare();
			}
			
			@Override
			public void onAutoStart()
			{
				// Tracked as an automatic start (true) and then routed through the play delegate
				// like any other play.
				VideoOverlayView.this._tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}
			
			@Override
			public void onExitFar()
			{
				super.onExitFar();
				
				VideoOverlayView.this.unload();
			}
			
			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				
				// The reset runs before unload so that its tracking still reads the video view's
				// state before the view is closed.
				VideoOverlayView.this._playDelegate.reset();
				VideoOverlayView.this.unload();
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				return IContentLifecycle.ReadyState.FULL;
			}
			
			@Override
			public boolean addVisibilityBlocker(Object occluder)
			{
				// While playing, occluders are refused without being registered, so overlapping
				// content does not count against a running video.
				return (VideoOverlayView.this._playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) ? super.addVisibilityBlocker(occluder) : false;
			}
		};
		
		// If the shared view model already says playing, playback is requested again; it takes
		// effect only once the lifecycle reaches IN_VIEW.
		if (_videoViewModel.isPlaying())
			_playDelegate.play();
	}
	
	private void initView()
	{
		// Without bounds for this orientation, nothing is inflated and _videoView, _videoControls
		// and _videoContainer stay null.
		if (_videoViewModel.model.bounds == null)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		}
		else
		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height());
			setLayoutParams(params);
			
			_viewFactory.inflateVideoOverlayView(this.getContext(), this);
			
			_videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);
			
			// Only inline playback gets a video view and signal wiring; otherwise _videoView stays
			// null, and the controls are looked up but not connected.
			if (_videoViewModel.model.playInContext)
			{
				_videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
				_videoView.setDataUri(_videoViewModel.model.uri);
				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);
				_videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));
				
				_videoControls.setCustomVideoView(_videoView);
				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
				_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
				_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
			}
			
			_videoContainer = dpsFindViewById(R.id.videoContainer);
			// Both stay hidden until playVideo shows the container; reset hides them again.
			_videoContainer.setVisibility(View.INVISIBLE);
			_videoControls.setVisibility(View.INVISIBLE);
		}
	}
	
	public View dpsFindViewById(int id)
	{
		return findViewById(id);
	}
	
	private void prepare()
	{
		// The flag makes this idempotent, so onNear and onInView can both call it without adding
		// the handlers twice.
		if (_videoViewModel.model.playInContext && !_listeningToViewModel)
		{
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}
	
	public void unload()
	{
		if (_videoViewModel.model.playInContext)
		{
			_videoView.close();
			if (_listeningToViewModel)
			{
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}
	
	@Override
	public View getView()
	{
		return this;
	}
	
	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleStat)
	{
		return 0;
	}
	
	private void play()
	{
		// Read and cleared first, so the flag covers exactly this call even when the IN_VIEW check
		// below fails.
		boolean causedByBinding = _playRequestedByBinding;
		_playRequestedByBinding = false;
		// A request the delegate has already accepted is silently dropped here unless the overlay
		// is IN_VIEW.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			_tracker.trackStart(false);
			
			// A pending action binding is cancelled, unless the play was caused by that
			// binding.
			if (_currentExecutionDelegate != null && !causedByBinding)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			
			_hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();
			
			if (_videoViewModel.model.playInContext)
				playVideo();
			else
				launchFullScreenActivity();
		}
	}
	
	private void launchFullScreenActivity()
	{
		// The default comes from the model. Inline, a prepared view's real state wins: if it is
		// PAUSED, autoplay is false even when the model says playing. A video that is not inline
		// always autoplays full screen.
		boolean autoplayFullscreenVideo = _videoViewModel.isPlaying();
		
		if (_videoViewModel.model.playInContext)
		{
			if (_videoView.isPrepared())
				autoplayFullscreenVideo = (_videoView.getState() == CustomVideoView.State.PLAYING);
			_videoView.pause();
		}
		else
		{
			autoplayFullscreenVideo = true;
		}
		
		_launchingFullScreen = true;
		_mediaManager.setFocusContent(null, null);
		// Both values are written with DispatchChange.NO, and the view model is then handed to the
		// media manager as the full-screen overlay.
		_videoViewModel.setPlaying(autoplayFullscreenVideo, _videoView, AbstractContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
		_mediaManager.setFullscreenVideoOverlay(_videoViewModel);
		
		Activity activity = MainApplication.getCurrentActivity();
		Intent intent = new Intent(activity, FullscreenVideoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		_launchingFullScreen = false;
	}
	
	private void playVideo()
	{
		_videoContainer.setVisibility(View.VISIBLE);
		
		// Nothing is tracked while the view is UNPREPARED; onReady tracks the start once it
		// reaches READY and is playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
		{
			// A PAUSED view is tracked as a resume at its current progress, and any other prepared
			// state as a fresh start with duration and progress.
			if (_videoView.getState() == CustomVideoView.State.PAUSED)
				_tracker.trackVideoResume(_videoView.getProgress());
			else
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		
		_videoView.play();
	}
	
	private void pause()
	{
		if (_videoViewModel.model.playInContext)
			_videoView.pause();
		
		// Dispatched with YES so listeners learn of the pause; this view's own isPlaying handler
		// ignores it because the source is _videoView.
		_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
	}
	
	private void release()
	{
		if (_videoViewModel.model.playInContext)
		{
			// Stop is tracked only when something was prepared and no full-screen handoff is under
			// way.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
			
			_videoView.unprepare();
		}
	}
	
	private void reset()
	{
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		
		_hasPlayedSinceLastReset = false;
		
		if (_videoViewModel.model.playInContext)
		{
			// Stop is tracked only if the video was actually playing. The view is then paused,
			// rewound to 0, and has its controls and container hidden.
			if (_videoView.getState() == CustomVideoView.State.PLAYING)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
			
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}
		
		_videoViewModel.reset();
	}
	
	/** implementation of {@code OnFinishedListener} **/
	@Override
	public void onFinishedPlaying()
	{
		if (_videoViewModel.model.playInContext)
		{
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
		
		// Recorded so the toggle and seek handlers can recognise a completed video by comparing
		// progress against it.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		// An action binding waiting on playback is completed only when the video finishes, not
		// when play starts; before the reset below, which would cancel it.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
		
		// hideWhenFinishedPlaying picks reset, which rewinds and hides; otherwise the video pauses
		// and stays on its last frame.
		if (_videoViewModel.model.hideWhenFinishedPlaying)
			_playDelegate.reset();
		else
			_playDelegate.pause();
	}
	
	@Override
	public VideoOverlay getData()
	{
		return _videoViewModel.model;
	}
	
	@Override
	public DynamicContentContext getContentContext()
	{
		return _contentContext;
	}

	@Override
	public void onReady()
	{
		// Covers plays that were requested before preparation, which playVideo skipped tracking
		// for.
		if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		
		// Before the first play since reset, the model's seek time is restored: with a model seek
		// time of 12000 and progress 0, the view seeks to 12000.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
	}
	
	/**
	 * Serves as both the gesture listener and the double-tap listener; see the two getters below.
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// The controls' auto-hide timer is paused while a finger is down and re-enabled on
			// onUp.
			if (_videoControls.getVisibility() == View.VISIBLE)
				_videoControls.setHideTimerEnabled(false);
			return true;
		}
		
		@Override
		public boolean onUp(MotionEvent e)
		{
			if (_videoControls.getVisibility() == View.VISIBLE)
				_videoControls.setHideTimerEnabled(true);
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean response = false;
			// Handle videos that autoplay and do not allow manual pause
			if (!_videoViewModel.model.allowPause)
			{
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
					return response;
				else
					DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}
			
			// After inline playback has started, a tap toggles the controls when
			// showControlsByDefault is set and toggles play/pause otherwise; before that, or when
			// the video is not inline, a tap starts playback.
			if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset)
			{
				if (!_videoViewModel.model.allowPause)
				{
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
						return response;
					else
						DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}
				
				if (_videoViewModel.model.showControlsByDefault)
				{
					response = true;
					// Showing or hiding the controls is tracked as a manual start (false).
					_tracker.trackStart(false);
					_videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
					if (_videoControls.getVisibility() == View.VISIBLE)
						_videoControls.setHideTimerEnabled(true);
				}
				else
				{
					response = true;
					if (_videoView.getState() == CustomVideoView.State.PLAYING)
						_playDelegate.pause();
					else
						_playDelegate.play();
				}
			}
			else
			{
				_playDelegate.play();
				response = true;
			}
			
			return response;
		}
	};

	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggeringEvent)
	{
		if (action instanceof StartOverlayAction)
		{
			// A start is ignored when the video is inline and already playing; for the isPlaying
			// call to run, playInContext must be true, so a null _videoView is never touched.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying())
			{
				// A newer start binding replaces the pending one, cancelling it first.
				if (_currentExecutionDelegate != null)
					_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = executionDelegate;
				// Posted so the play happens on the UI thread after the current event.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_playRequestedByBinding = true;
						// If the delegate refuses, the flag is cleared so a later, unrelated play
						// is not credited to this binding.
						if (!_playDelegate.play())
							_playRequestedByBinding = false;
					}
				});
			}
		}
		else if (action instanceof PauseOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.pause();
				}
			});
			// Pause and stop bindings are completed at once, before their posted work has run.
			executionDelegate.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.reset();
				}
			});
			executionDelegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}
	
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// The video is unloaded and rewound to 0 only if the delegate accepted the pause.
		if (_playDelegate.pause())
		{
			unload();
			_videoView.seekTo(0, false);
		}
	}

	/** implementation of {@code IOverlayView} **/
	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	/** implementation of {@code IPlayableContent} **/
	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}
	
	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
	{
		if (_videoViewModel.model.playInContext)
		{
			// Mirrors the video view's own play-state changes into the delegate; a pause is
			// tracked only if the view still reports PLAYING.
			if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO)
			{
				this._playDelegate.pause();
				
				if (_videoView.getState() == CustomVideoView.State.PLAYING)
					_tracker.trackVideoPause(_videoView.getProgress());
			}
			else
			{
				this._playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}
	
	@Override
	public void onWindowSystemUiVisibilityChanged(int visible)
	{
		// Hacking with the graphics platform down here performing a hard invalidate. 
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
			_videoView != null && _videoView.isPlaying() && 
			(visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
					_videoView.invalidate();
				}
			}, 400);
		}
	}
	
	/** private members **/
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState state)
		{
			if (state == IPlayable.PlayState.PLAYING)
			{
				// A finished video restarts from the beginning: if the finished seek time and the
				// progress are both 30000, the view seeks to 0 before playing.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
					_videoView.seekTo(0, true);
				_playDelegate.play();
			}
			else if (state == IPlayable.PlayState.PAUSED)
			{
				_playDelegate.pause();
			}
			else
			{
				// The controls are expected to dispatch only PLAYING or PAUSED; any other state
				// throws.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}
		}
	};
	
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			launchFullScreenActivity();
		}
	};
	
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView videoView)
		{
			// When the video view creates its media player, this overlay and its fragment become
			// the media manager's focus content; launchFullScreenActivity clears the focus by
			// passing nulls.
			_mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
		}
	};
	
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView videoView)
		{
			// Changes that come from this view's own video view are ignored, so its own seeks do
			// not loop back; changes from other sources are applied here.
			if (videoView != _videoView)
			{
				// set completed
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying)
				{
					_playDelegate.reset();
				}
				else
				{
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};
	
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object data)
		{
			// As with seeks, only changes from other sources are applied: the video plays if the
			// model says playing and the video is inline, and pauses otherwise.
			if (data != _videoView)
			{
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
					_playDelegate.play();
				else
					_playDelegate.pause();
			}
		}
	};
}
