/*
 * Turns a list of frame files into an animation that is stretched to fill the view. The overlay's
 * lifecycle delegate drives memory use: reaching NEAR or IN_VIEW decodes the current frame once,
 * and falling back to FAR, OUTSIDE or exit-far cancels pending work and recycles both bitmaps.
 * Playback, scrubbing and the first load all run on the injected executor and end in decodeFrame.
 * decodeFrame swaps a new bitmap in under the object's lock, and onDraw reads it under that same
 * lock. Taps, drags and bound actions start or cancel the play task; executeAction and onAutoStart
 * post their work to the UI thread first.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.ImageSequenceOverlay;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PauseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.ResetOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StartOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StopOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Plays a sequence of images as frames at the overlay's frame rate. A tap plays or pauses, a
 * horizontal drag scrubs through the frames. Frames are decoded on a background thread into two
 * bitmaps that take turns, so the one on screen is never written to.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Filled by the inject call in the constructor. That call must come before the lifecycle
     * delegate is built, because the delegate receives _executor and _signalFactory.
     */
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;

    private final DynamicContentContext _contentContext;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    /**
     * Frames in play order: a copy of overlay.assets, reversed when reverseImageOrder is set.
     * Every frame index in this class refers to this list.
     */
    private final List<Asset> _frames;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * FILTER_BITMAP_FLAG smooths the scaling, since frames are drawn at the view's size, not their
     * own.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _drawRect = new Rect();

    /**
     * The frame on screen and the one decoded next; both belong to the decoding thread until
     * handed over under this object's lock.
     */
    private Bitmap _frontBitmap = null;
    private Bitmap _backBitmap = null;
    /**
     * Index of the frame held in _frontBitmap. decodeFrame changes it only after a successful
     * decode; loadFrame, play and onDown read it to know where to start.
     */
    private int _frameIndex = 0;
    /**
     * Future of the playback loop; null after stop, and done once the loop ends by itself.
     */
    private Future<?> _playTask = null;
    /**
     * Future of the first decode started by loadFrame. While it is set, further load requests are
     * ignored; it is cleared on the UI thread when the decode ends, or by unload.
     */
    private Future<?> _loadTask = null;
    /**
     * Drag pixels not yet turned into whole frames; the remainder carries over between doScroll
     * calls.
     */
    private int _scrubDistance = 0;
    /**
     * Newest frame index asked for by scrubbing. It is volatile because executor tasks compare
     * their own index against it to skip stale requests.
     */
    private volatile int _scrubIndex = 0;
    /**
     * Makes scrub decodes run one at a time, each checking _scrubIndex just before it decodes.
     */
    private final Object _scrubLock = new Object();

    public ImageSequenceOverlayView(CollectionContext context, DynamicContentContext contentContext,
                                    ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _frames = new ArrayList<Asset>(overlay.assets);
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // onNear and onInView both call loadFrame, which does nothing once a frame is loaded. The
        // far, outside and exit-far callbacks unload. Losing focus only stops playback and keeps
        // the bitmaps.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(),
                overlay.autoStart, overlay.autoStartDelay, context, _executor, _signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadFrame();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadFrame();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop();
            }

            @Override
            public void onAutoStart() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread, where executeAction also calls play.
                        play(_overlay.autoPlayStopAtLast);
                    }
                });
            }
        };
    }

    //-------------------------------------------------------------------------------------------
    // Decoding
    //-------------------------------------------------------------------------------------------

    /**
     * Decodes a frame into the back bitmap and swaps it to the front. Runs on the executor.
     */
    private void decodeFrame(int index) {
        Asset asset = _frames.get(index);
        Bitmap target;
        // Empties the back slot while this decode owns the bitmap, so a play decode and a scrub
        // decode running at once never write into the same buffer.
        synchronized (this) {
            target = _backBitmap;
            _backBitmap = null;
        }
        Bitmap decoded;
        try {
            // Decoding happens outside the lock, so onDraw and other decodes are not held up while
            // the file is read.
            decoded = BitmapFactory.decodeFile(asset.uri.getPath(), _bitmapUtils.createOptionsToRecycle(target, 1));
        } catch (IllegalArgumentException e) {
            // The frame does not fit the recycled bitmap, so it gets a bitmap of its own.
            if (target != null) {
                // The recycled target is dropped, and the back slot stays empty until the swap
                // below refills it.
                target.recycle();
            }
            decoded = BitmapFactory.decodeFile(asset.uri.getPath(), _bitmapUtils.createOptionsToRecycle(null, 1));
        }
        // On failure the shown frame and _frameIndex stay as they were. The play loop just goes on
        // to the next index.
        if (decoded == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView: cannot decode %s", asset.uri);
            return;
        }
        synchronized (this) {
            // If the view was unloaded during the decode, releaseBitmaps has already cleared the
            // slots. The new bitmap is recycled instead of stored, so nothing outlives the unload.
            if (!isLoaded()) {
                decoded.recycle();
                return;
            }
            // The old front becomes the next back bitmap to reuse. onDraw takes the same lock, so
            // it never sees the pair half swapped.
            _backBitmap = _frontBitmap;
            _frontBitmap = decoded;
            _frameIndex = index;
        }
        // postInvalidate, not invalidate, because this runs on an executor thread.
        postInvalidate();
    }

    private boolean isLoaded() {
        // Counts NEAR, and every state declared after it in LifecycleState, as loaded.
        return _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal();
    }

    private void loadFrame() {
        // Nothing is loaded when there are no frames or when a load is already pending.
        if (_frames.isEmpty() || _loadTask != null) {
            return;
        }
        synchronized (this) {
            // A frame is already decoded, for example when onInView follows onNear.
            if (_frontBitmap != null) {
                return;
            }
        }
        // Decodes the last shown frame, because unload leaves _frameIndex as it was. Reloading
        // therefore resumes where the sequence stopped.
        final int index = _frameIndex;
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                decodeFrame(index);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _loadTask = null;
                        // The lifecycle may have dropped below NEAR while decoding, so the bitmaps
                        // are released again here. Otherwise the content reports itself fully
                        // ready.
                        if (isLoaded()) {
                            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                        } else {
                            releaseBitmaps();
                        }
                    }
                });
            }
        }, null);
        _loadTask = task;
        _executor.execute(task);
    }

    /**
     * Synchronized with decodeFrame and onDraw, so a bitmap is never recycled while it is being
     * swapped or drawn.
     */
    private synchronized void releaseBitmaps() {
        if (_frontBitmap != null) {
            _frontBitmap.recycle();
            _frontBitmap = null;
        }
        if (_backBitmap != null) {
            _backBitmap.recycle();
            _backBitmap = null;
        }
    }

    /**
     * The lifecycle state has already fallen below NEAR when this runs, so a decode still in
     * flight recycles its own result instead of storing it.
     */
    private void unload() {
        stop();
        if (_loadTask != null) {
            _loadTask.cancel(true);
            _loadTask = null;
        }
        releaseBitmaps();
        // NONE tells the lifecycle owner the frame is gone; invalidate clears the stale image from
        // the screen.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        invalidate();
    }

    //-------------------------------------------------------------------------------------------
    // Playback
    //-------------------------------------------------------------------------------------------

    private boolean isPlaying() {
        // A future that finished on its own (stop at last frame, loop limit) counts as not
        // playing, so the next tap starts playback again.
        return _playTask != null && !_playTask.isDone();
    }

    /**
     * Plays from the current frame. Reaching the last frame wraps to the first until the loop
     * count (0 or less: no limit) is used up, or stops there when stopAtLast.
     */
    private void play(final boolean stopAtLast) {
        if (isPlaying() || _frames.isEmpty() || !isLoaded()) {
            return;
        }
        _lifecycleDelegate.manuallyStart();
        // For example 24 fps gives 1000/24 = 41.67, cast to 41 ms. Rates below 1, including 0, are
        // clamped to 1, which gives 1000 ms.
        final long frameTime = (long) (1000f / Math.max(1f, _overlay.framesPerSecond));
        final int startIndex = _frameIndex;
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                int index = startIndex;
                int loops = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Sleeps before advancing, so the current frame stays up for a full frame
                        // time. cancel(true) in stop interrupts this sleep and ends the loop. The
                        // real period is the sleep plus the decode time.
                        Thread.sleep(frameTime);
                        index++;
                        // loops counts wraps past the last frame. With 10 frames, loopCount 2 and
                        // a start at 0, the first wrap goes back to frame 0 and the second ends
                        // playback on frame 9. Starting mid-sequence makes the first loop partial.
                        // With stopAtLast, the first wrap ends playback.
                        if (index >= _frames.size()) {
                            loops++;
                            if (stopAtLast || (_overlay.loopCount > 0 && loops >= _overlay.loopCount)) {
                                return;
                            }
                            index = 0;
                        }
                        decodeFrame(index);
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, null);
        _playTask = task;
        _executor.execute(task);
    }

    private void stop() {
        // cancel(true) interrupts the loop's thread; clearing the field lets play start a fresh
        // task.
        if (_playTask != null) {
            _playTask.cancel(true);
            _playTask = null;
        }
    }

    /**
     * Shows another frame at once, when not playing.
     */
    private void showFrame(final int index) {
        stop();
        if (!isLoaded()) {
            return;
        }
        // Records the newest request before queueing. Queued tasks for older indices then skip
        // their decode, so a fast drag only decodes the frames it rests on.
        _scrubIndex = index;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (_scrubLock) {
                    if (index == _scrubIndex) {
                        decodeFrame(index);
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            // The front bitmap is stretched to the whole view with a null source rect, so the
            // frame's aspect ratio is not kept.
            if (_frontBitmap != null && !_frontBitmap.isRecycled()) {
                _drawRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(_frontBitmap, null, _drawRect, _paint);
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    // Gestures and actions
    //-------------------------------------------------------------------------------------------

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _scrubDistance = 0;
            // Scrubbing counts from the frame on screen. Returning true claims the gesture only
            // when tapping or swiping is enabled.
            _scrubIndex = _frameIndex;
            return _overlay.tapEnabled || _overlay.swipeEnabled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!_overlay.tapEnabled) {
                return false;
            }
            if (isPlaying()) {
                stop();
            } else {
                play(false);
            }
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            // Only horizontal motion is taken, and only when there are at least two frames. The
            // vertical part is handed back so an outer view can still scroll.
            if (!_overlay.swipeEnabled || delta.x == 0 || _frames.size() < 2) {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.consumed = new OnGestureListener.Vector2D(delta.x, 0);
            descriptor.delta = new OnGestureListener.Vector2D(0, delta.y);
            return descriptor;
        }

        /**
         * One frame per 1/frames of the width, so a drag across the view runs the whole sequence.
         */
        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor current) {
            OnGestureListener.ScrollDescriptor descriptor = current != null ? current : canScroll(delta);
            if (descriptor == null) {
                return delta;
            }
            _scrubDistance += descriptor.consumed.x;
            // Example: width 600 and 30 frames give 20 px per frame, so a 65 px drag moves 3
            // frames and keeps 5 px. Integer division truncates toward zero, so -45 px moves -2
            // frames and keeps -5 px. A view narrower than the frame count uses 1 px per frame.
            int step = Math.max(1, getWidth() / _frames.size());
            int frames = _scrubDistance / step;
            if (frames != 0) {
                _scrubDistance -= frames * step;
                // Based on _scrubIndex, not _frameIndex, so quick steps add up even before their
                // decodes finish.
                int index = _scrubIndex + frames;
                if (_overlay.circularViewEnabled) {
                    // Wraps both ways: with 30 frames, index -1 gives ((-1 % 30) + 30) % 30 = 29.
                    // Without circular view the index is clamped to the first or last frame.
                    index = ((index % _frames.size()) + _frames.size()) % _frames.size();
                } else {
                    index = Math.max(0, Math.min(_frames.size() - 1, index));
                }
                showFrame(index);
            }
            return descriptor.delta;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggeringEventType) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Start uses the action's own stopAtEnd. Stop and Reset both jump to frame 0, and
                // showFrame cancels playback first. done is reported right after, without waiting
                // for any decode.
                if (action instanceof StartOverlayAction) {
                    play(((StartOverlayAction) action).stopAtEnd);
                } else if (action instanceof PauseOverlayAction) {
                    stop();
                } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
                    showFrame(0);
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView: unhandled action %s", action);
                }
                executionDelegate.done();
            }
        });
    }

    //-------------------------------------------------------------------------------------------
    // IOverlayView
    //-------------------------------------------------------------------------------------------

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Two frame bitmaps while NEAR or IN_VIEW.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        // Uses the first frame's size for every frame. Below NEAR no bitmaps are held, so the
        // estimate is 0 there, matching isLoaded.
        if (_frames.isEmpty() || _frames.get(0).size == null
                || lifecycle.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
            return 0;
        }
        // Two bitmaps: the one on screen and the back one reused for the next decode.
        return 2 * _bitmapUtils.getEstimatedBitmapSizeInBytes(_frames.get(0).size.width, _frames.get(0).size.height);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Applies the layer type with no paint and always reports success.
        setLayerType(layerType, null);
        return true;
    }
}
