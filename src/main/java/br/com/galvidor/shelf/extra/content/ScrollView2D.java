/*
 * Scrolls and zooms a single child view in two dimensions, driven by gesture callbacks from an
 * injected detector, an OverScroller for flings and snaps, and a ValueAnimator for double-tap
 * zoom. Each measure pass computes a fit scale from the view size and the chunk size. The child is
 * then measured and laid out at content units times fit scale times zoom, and centered when it is
 * smaller than the view. The scroll position is this view's own platform scroll, and every scroll
 * this class makes goes through scrollToClamped. Zoom changes move the scroll so the point under
 * the focus stays in place. Gestures and animations set _inMotion, and endMotion clears it and
 * requests a layout, in which onLayout tells scalable content and the viewport listener the
 * settled scale.
 */
package br.com.galvidor.shelf.extra.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnScaleGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory;

import javax.inject.Inject;

/**
 * Scrolls and zooms one content view in two dimensions. The content is declared as a number of
 * chunks (pages) of a size in content units; the view fits one chunk (or its width) and lays the
 * content out at that fit scale times the zoom, so the content always draws at its real size.
 * Scalable content is told the scale and its visible part after every change.
 */
public class ScrollView2D extends FrameLayout implements OnGestureListener, HasOnGestureListener,
        HasOnDoubleTapListener, HasOnScaleGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * NONE scrolls freely; PAGE settles on chunk boundaries while not zoomed.
     */
    public enum SnappingType {
        NONE,
        PAGE
    }

    /**
     * Taps seen by the scroll view; returning true consumes the tap.
     */
    public static class ScrollView2DGestureListener {
        /**
         * The default consumes nothing, so a single tap goes unhandled and a double tap falls
         * through to the view's own zoom.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    /**
     * Told when the visible part of the content changes; inMotion is false once a gesture or
     * animation has ended.
     */
    public interface OnViewportChangedListener {
        /**
         * inMotion is true during a drag, fling, snap, pinch or zoom animation.
         */
        void onViewportChanged(ScrollView2D scrollView, boolean inMotion);
    }

    /**
     * Used for every scroller animation started by startScrollAnimation, both snaps and animated
     * programmatic scrolls.
     */
    private static final int SNAP_DURATION_MS = 250;
    private static final int ZOOM_DURATION_MS = 250;

    /**
     * The injected fields are filled in the constructor, and _scrollerFactory must be set before
     * the OverScroller is created there.
     */
    @Inject ThreadUtils _threadUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject ScrollerFactory _scrollerFactory;

    /**
     * Drives flings and snaps; computeScroll reads its position on each animation frame.
     */
    private OverScroller _scroller;
    /**
     * True from the start of a fling or snap until computeScroll sees it finish, or until onDown
     * or finishAnimation stops it; the scroller's own finished state is not consulted elsewhere.
     */
    private boolean _scrollerActive = false;
    /**
     * Non-null only while a zoom animation runs; its end listener sets it back to null.
     */
    private ValueAnimator _scaleAnimator = null;

    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * A float count allows a partial last chunk: 2.5 chunks of 600 units give unitWidth 1500.
     */
    private float _horizontalChunkCount = 1f;
    private float _verticalChunkCount = 1f;
    private boolean _fitWidth = false;
    /**
     * View pixels per content unit at zoom 1, recomputed on every measure pass.
     */
    private float _fitScale = 1f;

    /**
     * A zoom multiplier on top of the fit scale, clamped to the limits wherever it is set.
     */
    private float _scale = 1f;
    private float _minScale = 1f;
    private float _maxScale = 1f;
    /**
     * The zoom that double tap and setScaleToDefault return to; isZoomed compares against it.
     */
    private float _defaultScale = 1f;

    private boolean _scrollingEnabled = true;
    private boolean _horizontalScrollEnabled = true;
    private boolean _verticalScrollEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    private ScrollView2DGestureListener _gestureListener = null;
    private OnViewportChangedListener _viewportListener = null;
    /**
     * Held in content units at the current zoom and multiplied by the fit scale once a layout has
     * a nonzero width.
     */
    private Point _pendingScroll = null;
    /**
     * Set by drags, flings, snaps, pinches and zoom animations, and cleared only by endMotion.
     */
    private boolean _inMotion = false;
    /**
     * Forces one scale notification on the next layout even if the scaling factor is unchanged, so
     * the end of a motion is reported.
     */
    private boolean _notifyScaleEnd = false;
    /**
     * Starts at 0, so the first layout reports the scaling factor to the content.
     */
    private float _notifiedScale = 0f;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come first, because the next line uses _scrollerFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
    }

    //-------------------------------------------------------------------------------------------
    // Configuration
    //-------------------------------------------------------------------------------------------

    /**
     * @param snappingType         how scrolling settles
     * @param chunkWidth           width of one chunk, in content units
     * @param horizontalChunkCount number of chunks across
     * @param chunkHeight          height of one chunk, in content units
     * @param verticalChunkCount   number of chunks down
     * @param fitWidth             true fits the chunk width to the view, false the whole chunk
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount, boolean fitWidth) {
        // Nothing is recomputed here; the fit scale, content size and scroll clamp follow in the
        // requested measure and layout.
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunkCount = horizontalChunkCount;
        _chunkHeight = chunkHeight;
        _verticalChunkCount = verticalChunkCount;
        _fitWidth = fitWidth;
        requestLayout();
    }

    /**
     * Zoom limits relative to the fit scale; applyNow also sets the current zoom to the initial
     * one.
     */
    public void setScalingLimits(float minScale, float maxScale, float initialScale, boolean applyNow) {
        _minScale = minScale;
        _maxScale = maxScale;
        _defaultScale = initialScale;
        // Without applyNow, the current zoom is left as it is until the next zoom change clamps
        // it.
        if (applyNow) {
            _scale = clampScale(initialScale);
            requestLayout();
        }
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    /**
     * Limits scrolling to the given axes.
     */
    public void setScrollDirections(boolean horizontal, boolean vertical) {
        // A disabled axis makes consumable report zero on it and makes a fling pass zero velocity
        // on it.
        _horizontalScrollEnabled = horizontal;
        _verticalScrollEnabled = vertical;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setOnViewportChangedListener(OnViewportChangedListener listener) {
        _viewportListener = listener;
    }

    public View getContentView() {
        // Only the first child is treated as the content.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Content pixels per content unit, zoom included.
     */
    public float getScalingFactor() {
        // For example, a fit scale of 0.5 at zoom 2 gives one content pixel per unit.
        return _fitScale * _scale;
    }

    public boolean isZoomed() {
        // Exact float comparison, so any zoom other than the default counts, including one below
        // it.
        return _scale != _defaultScale;
    }

    //-------------------------------------------------------------------------------------------
    // Geometry
    //-------------------------------------------------------------------------------------------

    private float clampScale(float scale) {
        // For example, with limits 1 to 4, a requested 5 becomes 4 and 0.5 becomes 1.
        return Math.max(_minScale, Math.min(_maxScale, scale));
    }

    private float unitWidth() {
        // With a chunk width, the content size comes from the chunks; otherwise it comes from the
        // child's fixed layout width, and otherwise from the view width.
        if (_chunkWidth > 0) {
            return _chunkWidth * _horizontalChunkCount;
        }
        View content = getContentView();
        // MATCH_PARENT and WRAP_CONTENT are negative, so either one falls back to the view width.
        return (content != null && content.getLayoutParams() != null && content.getLayoutParams().width > 0) ? content.getLayoutParams().width : getWidth();
    }

    private float unitHeight() {
        if (_chunkHeight > 0) {
            return _chunkHeight * _verticalChunkCount;
        }
        View content = getContentView();
        return (content != null && content.getLayoutParams() != null && content.getLayoutParams().height > 0) ? content.getLayoutParams().height : getHeight();
    }

    private int contentWidth(float scale) {
        // For example, 1800 units at fit scale 0.6 and zoom 1.5 give 1620 pixels.
        return Math.round(unitWidth() * _fitScale * scale);
    }

    private int contentHeight(float scale) {
        return Math.round(unitHeight() * _fitScale * scale);
    }

    /**
     * Content narrower or shorter than the view is centered.
     */
    private int offsetX(float scale) {
        // For example, a view 1000 wide with content 800 wide gives an offset of 100; content
        // wider than the view gives 0.
        return Math.max(0, (getWidth() - contentWidth(scale)) / 2);
    }

    private int offsetY(float scale) {
        return Math.max(0, (getHeight() - contentHeight(scale)) / 2);
    }

    private int maxScrollX() {
        // For example, content 1620 wide in a view 1000 wide allows a scroll of 620; content no
        // wider than the view cannot scroll.
        return Math.max(0, contentWidth(_scale) - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight(_scale) - getHeight());
    }

    private void updateFitScale(int width, int height) {
        // Both chunk dimensions and a measured size are needed; otherwise content units are taken
        // as pixels.
        if (_chunkWidth > 0 && _chunkHeight > 0 && width > 0 && height > 0) {
            float widthScale = (float) width / _chunkWidth;
            // For example, a 1000x1200 view and a 500x800 chunk give a width scale of 2 and a
            // height scale of 1.5. The whole-chunk fit takes 1.5, while fitWidth takes 2 and lets
            // the chunk run taller than the view.
            _fitScale = _fitWidth ? widthScale : Math.min(widthScale, (float) height / _chunkHeight);
        } else {
            _fitScale = 1f;
        }
    }

    /**
     * The visible part of the content, in content pixels.
     */
    public Rect getViewport() {
        // The scroll is in view pixels over a child placed at the centering offset, so subtracting
        // the offset gives content pixels.
        int left = getScrollX() - offsetX(_scale);
        int top = getScrollY() - offsetY(_scale);
        Rect viewport = new Rect(left, top, left + getWidth(), top + getHeight());
        // Clips to the content: content 800 wide, centered in a view 1000 wide at scroll 0, spans
        // -100 to 900 and is cut to 0 to 800.
        if (!viewport.intersect(0, 0, contentWidth(_scale), contentHeight(_scale))) {
            viewport.setEmpty();
        }
        return viewport;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the specs whatever their mode, so this view fills whatever it is
        // given.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The fit scale must be updated before the child is measured, because the child's size is
        // derived from it.
        setMeasuredDimension(width, height);
        updateFitScale(width, height);

        View content = getContentView();
        if (content != null) {
            // The fit scale above is for the measured size; getWidth() is still the old one.
            int contentWidth = Math.round((_chunkWidth > 0 ? unitWidth() : (content.getLayoutParams().width > 0 ? content.getLayoutParams().width : width)) * _fitScale * _scale);
            // Like the width, this uses the measured height instead of getHeight() when no chunk
            // or fixed size is set.
            int contentHeight = Math.round((_chunkHeight > 0 ? unitHeight() : (content.getLayoutParams().height > 0 ? content.getLayoutParams().height : height)) * _fitScale * _scale);
            // EXACTLY forces the child to the scaled content size, whatever its own layout params
            // say.
            content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        // Computed from getWidth() and getHeight(), which hold the final size by the time layout
        // runs.
        int offsetX = offsetX(_scale);
        int offsetY = offsetY(_scale);
        content.layout(offsetX, offsetY, offsetX + content.getMeasuredWidth(), offsetY + content.getMeasuredHeight());

        // A pending position waits until the width is known, and is converted with the fit scale
        // from this measure pass.
        if (_pendingScroll != null && getWidth() > 0) {
            Point pending = _pendingScroll;
            _pendingScroll = null;
            scrollToClamped(Math.round(pending.x * _fitScale), Math.round(pending.y * _fitScale));
        } else {
            // Clamps the scroll again after a size or zoom change, so it stays within the new
            // content bounds.
            scrollToClamped(getScrollX(), getScrollY());
        }

        float scalingFactor = getScalingFactor();
        // Notifies only when the effective scale changed or a motion just ended, so plain
        // re-layouts stay quiet.
        if (_notifyScaleEnd || scalingFactor != _notifiedScale) {
            _notifiedScale = scalingFactor;
            _notifyScaleEnd = false;
            // Outside a motion this reports the end of scaling.
            notifyScaling(!_inMotion);
        }
    }

    private void notifyScaling(boolean scaleEnd) {
        View content = getContentView();
        // The viewport needs a laid-out size, so the content is not told before the first layout.
        if (content instanceof IScalableContent && getWidth() > 0) {
            ((IScalableContent) content).setScalingFactor(_fitScale, getScalingFactor(), getViewport(), scaleEnd);
        }
        if (_viewportListener != null) {
            // The listener receives inMotion, which is the inverse of scaleEnd.
            _viewportListener.onViewportChanged(this, !scaleEnd);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Runs on every scrollTo that changes the position, giving scalable content its new
        // viewport without a layout.
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getContentView();
        if (content instanceof IScalableContent && getWidth() > 0) {
            ((IScalableContent) content).setViewportWhenScaled(getViewport(), _inMotion);
        }
        if (_viewportListener != null) {
            _viewportListener.onViewportChanged(this, _inMotion);
        }
    }

    private void scrollToClamped(int x, int y) {
        int clampedX = Math.max(0, Math.min(maxScrollX(), x));
        int clampedY = Math.max(0, Math.min(maxScrollY(), y));
        // Skipping an unchanged position avoids onScrollChanged notifications for no movement.
        if (clampedX != getScrollX() || clampedY != getScrollY()) {
            scrollTo(clampedX, clampedY);
        }
    }

    /**
     * Changes the zoom keeping the content point under the focus (view coordinates) in place.
     */
    private void setScaleAround(float scale, float focusX, float focusY) {
        // Limits such as these stop a pinch at the ends of the zoom range, and the early return
        // skips relayout when nothing changes.
        float newScale = clampScale(scale);
        if (newScale == _scale) {
            return;
        }
        // This is the content point under the focus, in zoom-1 pixels. For example, scroll 0,
        // focus 300, offset 0 and zoom 1 give 300; at zoom 2 the new scroll is 300*2-300 = 300, so
        // the same point stays under the focus.
        float unitX = (getScrollX() + focusX - offsetX(_scale)) / _scale;
        float unitY = (getScrollY() + focusY - offsetY(_scale)) / _scale;
        // The new zoom is stored before clamping, because maxScrollX and maxScrollY read _scale.
        _scale = newScale;
        int newScrollX = Math.round(unitX * newScale - focusX + offsetX(newScale));
        int newScrollY = Math.round(unitY * newScale - focusY + offsetY(newScale));
        scrollToClamped(newScrollX, newScrollY);
        // The child is only resized in the next measure pass.
        requestLayout();
    }

    /**
     * The notification itself happens in onLayout, through _notifyScaleEnd.
     */
    private void endMotion() {
        _inMotion = false;
        _notifyScaleEnd = true;
        requestLayout();
    }

    //-------------------------------------------------------------------------------------------
    // Programmatic scrolling and zooming
    //-------------------------------------------------------------------------------------------

    public void setScaleToDefault() {
        if (_scaleAnimator != null) {
            // Cancelling runs the animator's end listener, which clears the field and calls
            // endMotion.
            _scaleAnimator.cancel();
        }
        _scale = clampScale(_defaultScale);
        // Clamps the scroll again to the bounds of the new zoom.
        scrollToClamped(getScrollX(), getScrollY());
        endMotion();
    }

    /**
     * Jumps any running scroll or zoom animation to its end.
     */
    public void finishAnimation() {
        if (_scrollerActive) {
            _scroller.abortAnimation();
            _scrollerActive = false;
            // Jumps straight to the scroller's target instead of where it had reached.
            scrollToClamped(_scroller.getFinalX(), _scroller.getFinalY());
            endMotion();
        }
        if (_scaleAnimator != null) {
            // end() applies the final zoom through the update listener and then runs the end
            // listener.
            _scaleAnimator.end();
        }
    }

    /**
     * @param x                 horizontal position, in content units at the current zoom
     * @param y                 vertical position, in content units at the current zoom
     * @param animate           true scrolls there smoothly
     * @param deferUntilLayout  true applies the position on the next layout, when the fit scale
     *                          is known
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean deferUntilLayout) {
        // Converting the position needs the fit scale, which is only known after a measure; a
        // width of 0 means no layout has happened yet.
        if (deferUntilLayout || getWidth() == 0) {
            _pendingScroll = new Point(x, y);
            requestLayout();
        } else if (animate) {
            // For example, x = 200 units at fit scale 1.5 becomes 300 pixels.
            startScrollAnimation(Math.round(x * _fitScale), Math.round(y * _fitScale));
        } else {
            scrollToClamped(Math.round(x * _fitScale), Math.round(y * _fitScale));
            endMotion();
        }
    }

    private void startScrollAnimation(int x, int y) {
        // The target is clamped so the scroller never animates past the content edges.
        int targetX = Math.max(0, Math.min(maxScrollX(), x));
        int targetY = Math.max(0, Math.min(maxScrollY(), y));
        _scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), SNAP_DURATION_MS);
        _scrollerActive = true;
        _inMotion = true;
        // Requests a frame, so computeScroll runs and advances the scroller.
        postInvalidateOnAnimation();
    }

    private void animateScale(final float target, final float focusX, final float focusY) {
        if (_scaleAnimator != null) {
            _scaleAnimator.cancel();
        }
        _inMotion = true;
        // Starts from the current zoom and ends at the clamped target.
        _scaleAnimator = ValueAnimator.ofFloat(_scale, clampScale(target));
        _scaleAnimator.setDuration(ZOOM_DURATION_MS);
        _scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On each frame, setScaleAround keeps the tapped point fixed while the zoom
                // changes.
                setScaleAround((Float) animation.getAnimatedValue(), focusX, focusY);
            }
        });
        _scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _scaleAnimator = null;
                // This also runs when the animation is cancelled or ended early, so the motion is
                // always closed.
                endMotion();
            }
        });
        _scaleAnimator.start();
    }

    @Override
    public void computeScroll() {
        if (_scrollerActive) {
            // computeScrollOffset is true while the scroller runs; each frame applies its position
            // and asks for another frame.
            if (_scroller.computeScrollOffset()) {
                scrollToClamped(_scroller.getCurrX(), _scroller.getCurrY());
                postInvalidateOnAnimation();
            } else {
                // The flag is cleared at once, so only one endMotion is posted.
                _scrollerActive = false;
                // Layout must not be requested while drawing.
                _threadUtils.post(this, new Runnable() {
                    @Override
                    public void run() {
                        endMotion();
                    }
                });
            }
        }
    }

    /**
     * The scroll position of the chunk with the given index, centered when narrower than the view.
     */
    private int chunkScroll(int index, float chunkSize, int viewSize) {
        // For example, index 2, chunk 600 and view 1000 give 1200 - 200 = 1000, centering the
        // chunk; a chunk 1200 wide gives 2400 + 100.
        return Math.round(index * chunkSize - (viewSize - chunkSize) / 2f);
    }

    /**
     * Settles on a chunk boundary. direction -1 or 1 picks the previous or next chunk, 0 the
     * nearest one. Returns false when snapping does not apply.
     */
    private boolean snap(int directionX, int directionY) {
        // Pages snap only at the default zoom and with both chunk sizes set.
        if (_snappingType != SnappingType.PAGE || isZoomed() || _chunkWidth <= 0 || _chunkHeight <= 0) {
            return false;
        }
        float chunkWidth = _chunkWidth * _fitScale * _scale;
        float chunkHeight = _chunkHeight * _fitScale * _scale;
        int targetX = getScrollX();
        int targetY = getScrollY();
        if (_horizontalChunkCount > 1 && chunkWidth > 0) {
            // This inverts chunkScroll to get a fractional chunk index. For example, scroll 1300,
            // view 1000 and chunk 600 give (1300 + 200) / 600 = 2.5; direction 1 picks 3,
            // direction -1 picks 2, and 0 rounds half up to 3.
            float position = (getScrollX() + (getWidth() - chunkWidth) / 2f) / chunkWidth;
            int index = directionX > 0 ? (int) Math.ceil(position) : directionX < 0 ? (int) Math.floor(position) : Math.round(position);
            // startScrollAnimation clamps the result, so an index past either end lands on the
            // edge.
            targetX = chunkScroll(index, chunkWidth, getWidth());
        }
        if (_verticalChunkCount > 1 && chunkHeight > 0) {
            float position = (getScrollY() + (getHeight() - chunkHeight) / 2f) / chunkHeight;
            int index = directionY > 0 ? (int) Math.ceil(position) : directionY < 0 ? (int) Math.floor(position) : Math.round(position);
            targetY = chunkScroll(index, chunkHeight, getHeight());
        }
        // The animation starts even when the target equals the current scroll; its completion then
        // ends the motion through computeScroll.
        startScrollAnimation(targetX, targetY);
        return true;
    }

    //-------------------------------------------------------------------------------------------
    // OnGestureListener
    //-------------------------------------------------------------------------------------------

    /**
     * The part of the delta this view can scroll by.
     */
    private Vector2D consumable(Vector2D delta) {
        // Clamps the delta to the room left. For example, at scroll 600 with a maximum of 620, a
        // delta of 50 gives 20.
        int x = 0;
        int y = 0;
        if (_scrollingEnabled) {
            if (_horizontalScrollEnabled) {
                x = Math.max(0, Math.min(maxScrollX(), getScrollX() + delta.x)) - getScrollX();
            }
            if (_verticalScrollEnabled) {
                y = Math.max(0, Math.min(maxScrollY(), getScrollY() + delta.y)) - getScrollY();
            }
        }
        return new Vector2D(x, y);
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta) {
        // Returning null means this view cannot take any of the delta; otherwise the descriptor
        // holds the part taken and the remainder.
        if (delta == null) {
            return null;
        }
        Vector2D consumed = consumable(delta);
        if (consumed.x == 0 && consumed.y == 0) {
            return null;
        }
        ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.consumed = consumed;
        descriptor.delta = new Vector2D(delta.x - consumed.x, delta.y - consumed.y);
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        // The whole delta is allowed unchanged.
        return delta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor current) {
        // A pinch moves the content through the zoom focus, not through scrolling.
        if (_gestureDetector.isScaling()) {
            // During a pinch the whole delta is returned unconsumed.
            return delta;
        }
        // Reuses the amount canScroll worked out when a descriptor is given.
        Vector2D consumed = current != null ? current.consumed : consumable(delta);
        _inMotion = true;
        scrollToClamped(getScrollX() + consumed.x, getScrollY() + consumed.y);
        // The part this view could not take is returned to the caller.
        return new Vector2D(delta.x - consumed.x, delta.y - consumed.y);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (_scrollerActive) {
            // A touch stops a fling or snap where it is, without ending the motion.
            _scroller.forceFinished(true);
            _scrollerActive = false;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_scrollingEnabled) {
            return false;
        }
        // The finger moving left gives a negative velocity and a scroll toward larger x, so the
        // direction is +1.
        int directionX = _horizontalScrollEnabled ? (velocityX < 0 ? 1 : velocityX > 0 ? -1 : 0) : 0;
        int directionY = _verticalScrollEnabled ? (velocityY < 0 ? 1 : velocityY > 0 ? -1 : 0) : 0;
        // A one-pixel probe checks whether there is room to scroll in the fling direction.
        Vector2D probe = consumable(new Vector2D(directionX, directionY));
        if (probe.x == 0 && probe.y == 0) {
            // Nothing left to scroll that way: the fling belongs to the parent.
            return false;
        }
        if (!snap(directionX, directionY)) {
            // The scroller's velocity is the finger velocity negated, and its bounds keep the
            // fling within the content.
            _scroller.fling(getScrollX(), getScrollY(),
                    _horizontalScrollEnabled ? -Math.round(velocityX) : 0,
                    _verticalScrollEnabled ? -Math.round(velocityY) : 0,
                    0, maxScrollX(), 0, maxScrollY());
            _scrollerActive = true;
            _inMotion = true;
            postInvalidateOnAnimation();
        }
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        if (_scrollerActive) {
            // A fling started before the finger lifted keeps running, and its completion ends the
            // motion.
            return true;
        }
        // Otherwise the view snaps to the nearest chunk, or ends the motion at once where snapping
        // does not apply.
        if (snap(0, 0)) {
            return true;
        }
        endMotion();
        return false;
    }

    @Override
    public void onCancel() {
        // Same settling as onUp, without a return value.
        if (!_scrollerActive && !snap(0, 0)) {
            endMotion();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    //-------------------------------------------------------------------------------------------
    // Taps
    //-------------------------------------------------------------------------------------------

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Single taps are handled only by the listener.
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
    }

    /**
     * Zooms in twice around the tap, or back to the default zoom when already zoomed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The listener gets the first chance to take the double tap.
        if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
            return true;
        }
        // Equal limits leave no range to zoom in.
        if (!_doubletapEnabled || !_scalingEnabled || _minScale == _maxScale) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The raw screen coordinates minus this view's screen location give the focus in view
        // coordinates.
        float focusX = e.getRawX() - location[0];
        float focusY = e.getRawY() - location[1];
        // For example, a default zoom of 1 goes to 2, which animateScale clamps to the maximum.
        animateScale(isZoomed() ? _defaultScale : _defaultScale * 2f, focusX, focusY);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    //-------------------------------------------------------------------------------------------
    // Pinch
    //-------------------------------------------------------------------------------------------

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false makes ScaleGestureDetector ignore the rest of this pinch.
        if (!_scalingEnabled || _minScale == _maxScale) {
            return false;
        }
        // A running fling or zoom jumps to its end first, so the pinch starts from a settled
        // position.
        finishAnimation();
        _inMotion = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The detector's factor is relative to the previous event, so it multiplies the current
        // zoom.
        setScaleAround(_scale * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1]);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // A pinch ends without snapping.
        endMotion();
    }

    //-------------------------------------------------------------------------------------------
    // Listener accessors
    //-------------------------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        // This view itself serves as all three listeners.
        return this;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return this;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return this;
    }
}
