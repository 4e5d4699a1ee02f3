/*
 * Shows an audio overlay's playback progress as a sequence of images and toggles playback on tap.
 * The constructor reuses the matching AudioPlayable from MediaPlaybackManager when one exists, and
 * wraps the overlay in a lifecycle delegate that turns progress updates on in NEAR and IN_VIEW and
 * off further away. A progress callback picks the image for the current fraction and queues a
 * background decode; the decode result is published as the next bitmap, and onDraw swaps it in,
 * passing the old bitmap's options back for the following decode. All image state is shared
 * between the player callback, the executor thread and the UI thread, and is read and written only
 * under _swapLock.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.IPlayableContent;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.delegates.IPlayable;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.MediaUtils;
import br.com.galvidor.shelf.extra.utils.UiUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * A view that plays an audio overlay and draws its progress images.
 */
public class AudioOverlayView extends View implements
        HasOnDoubleTapListener, HasOnGestureListener, IOverlayView, IOverlayActionTarget {
    /**
     * Three option sets form a rotation: current is being drawn, next is decoded and waiting for
     * onDraw, and swap is the previous current handed to the next decode.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Holds only the latest progress update that arrived while an image was still decoding or
     * waiting to be drawn; onDraw replays it after the swap.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;
    /**
     * Guards enableProgressUpdates against repeated calls and tells the decode runnable whether to
     * publish or recycle its result.
     */
    private boolean _progressUpdatesEnabled = false;
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final br.com.galvidor.shelf.extra.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * At most two pause-asset bitmaps are counted, matching the current and next buffers held at a
     * time.
     */
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    public AudioOverlayView(CollectionContext collectionContext,
            DynamicContentContext contentContext,
            AudioOverlay overlay,
            BackgroundExecutor executor,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager,
            br.com.galvidor.shelf.extra.image.BitmapFactory bitmapFactory,
            BitmapUtils bitmapUtils,
            SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        this.setContentDescription(_overlay.contentDescriptionForAutomation);

        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;

        if (_pauseAssets == null || _pauseAssets.isEmpty())
        {
            _memoryEstimate = 0;
        }
        else
        {
            Dimension dim = _pauseAssets.get(0).size;
            // Uses the first pause asset's size for every image; if getEstimatedBitmapSizeInBytes
            // returns N, three pause assets give 2N and one gives N, and a missing size gives 0.
            _memoryEstimate = (dim == null) ? 0 : Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(dim.width, dim.height);
        }

        // Check if shared playable for this AudioOverlay already exists
        if (_overlay.continuePlayingInBackground)
        {
            AudioPlayable backgroundPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            // A playable is reused only when it belongs to the same article (by id) and the same
            // overlay (by id), so the view picks up its playback state instead of starting a
            // second player.
            if (backgroundPlayable != null &&
                    backgroundPlayable.getArticle().getId().equals(_contentContext.getDynamicContent().getId()) &&
                    backgroundPlayable.getAudioOverlay().id.equals(_overlay.id))
            {
                _audioPlayable = backgroundPlayable;
            }
        }
        else
        {
            // Without background play, only the playable that currently holds media focus is a
            // candidate for reuse.
            IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
            if (focusContent instanceof AudioPlayable &&
                    ((AudioPlayable)focusContent).getArticle().getId().equals(_contentContext.getDynamicContent().getId()) &&
                    ((AudioPlayable)focusContent).getAudioOverlay().id.equals(_overlay.id))
            {
                _audioPlayable = (AudioPlayable)focusContent;
            }
        }

        if (_audioPlayable == null)
        {
            // No match: a new playable is created, told how many pause assets there are (0 when
            // the list is null).
            _audioPlayable = new AudioPlayable(
                (Article) _contentContext.getDynamicContent(),
                    _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    threadUtils,
                    mediaUtils,
                    mediaPlaybackManager,
                    _collectionContext.getFragment());
        }

        _lifecycle = new OverlayLifecycleDelegate(
            this,
            _collectionContext.getOverlayBindingActionService(),
            overlay.autoStart,
            overlay.autoStartDelay,
            _collectionContext,
            executor,
            signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                // Progress images are kept updated in both NEAR and IN_VIEW; FAR, OUTSIDE and
                // leaving FAR switch them off and free the bitmaps.
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Playback that may not continue in the background is reset and released when the
                // overlay loses focus.
                if (!AudioOverlayView.this._overlay.continuePlayingInBackground)
                {
                    AudioOverlayView.this._audioPlayable.getPlayDelegate().reset();
                    AudioOverlayView.this._audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart()
            {
                super.onAutoStart();

                // Any progress above 0 means playback already happened, so auto-start does not
                // restart it.
                if (AudioOverlayView.this._audioPlayable.getProgress() > 0) {
                    return;
                }

                // Play must run on the main thread, so it is posted there when this callback
                // arrives on another thread.
                if (!AudioOverlayView.this._threadUtils.isMainThread()) {
                    AudioOverlayView.this._threadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioOverlayView.this._audioPlayable.getPlayDelegate().play();
                        }
                    }, 0, false);
                }
                else {
                    AudioOverlayView.this._audioPlayable.getPlayDelegate().play();
                }
            }

            /**
             * @return Always FULL
             */
            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker)
            {
                // A playing audio overlay does not accept visibility blockers
                if (AudioOverlayView.this._audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                {
                    return false;
                }
                return super.addVisibilityBlocker(blocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Down events are claimed only while IN_VIEW, so taps elsewhere in the lifecycle
                // are not taken by this view.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // Once a user has interacted with the overlay, mark it as manually started
                    _lifecycle.manuallyStart();
                    IPlayable playable = _audioPlayable.getPlayDelegate();

                    // Tapping toggles playback: PAUSED or RESET start playing, PLAYING pauses, and
                    // any other state throws.
                    switch (playable.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playable.play();
                            break;
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playable.pause();
                            break;
                        default:
                            throw new IllegalStateException("Unhandled play state: " + playable.getPlayState());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    private void enableProgressUpdates(boolean enableProgressUpdates)
    {
        // Each branch runs only on a change of the flag, so repeated lifecycle calls do not
        // re-register the listener or recycle twice.
        if (enableProgressUpdates)
        {
            if (!_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = true;
                // While updates are on, this view stops blocking visibility; turning them off adds
                // it back as a blocker.
                _lifecycle.removeVisibilityBlocker(AudioOverlayView.this);
                // The listener is attached only when there is at least one image to show.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                        (_pauseAssets != null && _pauseAssets.size() > 0))
                {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        }
        else
        {
            if (_progressUpdatesEnabled)
            {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(AudioOverlayView.this);
                _audioPlayable.setProgressListener(null);

                // Drops the pending asset and recycles every held bitmap under the lock, so onDraw
                // and the decode runnable never see a recycled buffer as current or next.
                synchronized (_swapLock)
                {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (_swapOptions != null && _swapOptions.inBitmap != null)
                    {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    /**
     * Plain holder for the arguments of one onProgress call.
     */
    private class PendingProgressUpdate
    {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener ()
    {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress)
        {
            synchronized (_swapLock)
            {
                // While a decode is pending or its result is not yet drawn, the update is stored
                // instead of starting another decode; a newer update overwrites an older one.
                if (_nextAsset != null || _nextOptions != null)
                {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                }
                _pendingProgressUpdate = null;

                // Pause assets are shown while audio plays past position 0, play assets otherwise.
                List<Asset> playAssets = (isPlaying && currentProgress != 0) ? _pauseAssets : _playAssets;
                if (playAssets == null || playAssets.isEmpty())
                {
                    return;
                }

                // Maps progress to an index clamped to the list: with 10 assets, 450 of 1000 gives
                // 0.45 and index 4, 1000 of 1000 gives 10 clamped to 9, and maxProgress 0 gives
                // index 0.
                float percent = maxProgress <= 0 ? 0f : ((float) currentProgress / maxProgress);
                int index = (int)(playAssets.size() * percent);
                index = Math.max(0, Math.min(index, playAssets.size()-1));
                Asset asset = playAssets.get(index);
                // An image already shown or already queued is not decoded again.
                if (asset != null && asset != _nextAsset && asset != _currentAsset) {
                    _nextAsset = asset;
                    _executor.execute(_decodeRunnable);
                    DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            Asset nextAsset;
            BitmapFactory.Options swapOptions;
            synchronized (_swapLock)
            {
                nextAsset = _nextAsset;
                if (nextAsset == null) {
                    return;
                }
                // The swap buffer is taken and cleared under the lock so no other decode takes it
                // too.
                swapOptions = _swapOptions;
                _swapOptions = null;
            }

            // Decoding runs outside _swapLock, so drawing and progress callbacks are not blocked
            // while an image decodes.
            BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(
                    _overlay,
                    _lifecycle.getLifecycleState(),
                    nextAsset,
                    swapOptions);

            synchronized (_swapLock)
            {
                // If updates were switched off during the decode, the new bitmap is recycled
                // instead of being published.
                if (_progressUpdatesEnabled)
                {
                    _nextOptions = nextOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                }
                else if(nextOptions.inBitmap != null)
                {
                    nextOptions.inBitmap.recycle();
                }
            }
        }
    };

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycle;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType (int layerType)
    {
        // Changing the layer type is not allowed
       return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // Bitmaps are held only in NEAR and IN_VIEW, the states where progress updates are on, so
        // other states report no memory.
        switch (state)
        {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action,
                              final IOverlayActionTarget.ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and delegate.done() is called after it returns there.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        synchronized (_swapLock)
        {
            Bitmap bitmap = null;

            // Swap in the newly decoded bitmap, if any
            if (_nextOptions != null)
            {
                // Swap step: the old current becomes the buffer for the next decode, and clearing
                // next lets onProgress queue the next image again.
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;
                // Replaying the stored update here can start the next decode at once; the call
                // re-enters _swapLock, which Java monitors allow on the same thread.
                if (_pendingProgressUpdate != null)
                {
                    _progressListener.onProgress(
                            _pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }
            }
            else if (_currentOptions != null && _currentOptions.inBitmap != null)
            {
                bitmap = _currentOptions.inBitmap;
            }

            if (bitmap != null && _progressUpdatesEnabled)
            {
                // Scales to fit inside the view keeping aspect ratio and centres the result: a
                // 200x200 bitmap in a 400x300 view gives scales 2 and 1.5, fit 1.5, a 300x300
                // rectangle at left 50, top 0.
                float hScale = (float)getMeasuredWidth() / bitmap.getWidth();
                float vScale = (float)getMeasuredHeight() / bitmap.getHeight();
                float fitScale =  Math.min(hScale, vScale);

                int outWidth = Math.round(bitmap.getWidth() * fitScale);
                int outHeight = Math.round(bitmap.getHeight() * fitScale);

                int left = Math.round((getMeasuredWidth() - outWidth) / 2);
                int right = left + outWidth;
                int top = Math.round((getMeasuredHeight() - outHeight) / 2);
                int bottom = top + outHeight;

                _canvasRect.set(left, top, right, bottom);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

}
