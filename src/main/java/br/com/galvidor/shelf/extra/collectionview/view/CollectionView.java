/*
 * Acts as a listener that some gesture dispatcher feeds with OnGestureListener calls, and keeps
 * the current page index and per-gesture direction flags. onDown clears the flags. canScroll fixes
 * the direction on the first movement and clamps the horizontal scroll to the page range, and
 * doScroll applies it. onUp, onFling and onCancel then settle through snapTo, which clamps the
 * index using the page count, slides scrollX to that page and tells the listener when the page
 * changed. setPageCount must be kept up to date, because both the scroll limit and the snap clamp
 * depend on it.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;

/**
 * The pages of one collection, side by side: each entity view is placed one view width further
 * right by its controller, and this view scrolls horizontally from page to page. A horizontal
 * swipe or fling moves to the next or previous page when paging is enabled; vertical scrolling is
 * left to the pages.
 */
public class CollectionView extends FrameLayout implements OnGestureListener {

    /**
     * Told when the user settles on a page, when the visible area moves and when the page size
     * changes.
     */
    public interface PageListener {
        void onPageSelected(int pageIndex);

        void onPagesScrolled();

        void onPageSizeChanged();
    }

    /**
     * Length of the slide to a page, in milliseconds.
     */
    private static final int SNAP_DURATION = 250;

    private PageListener _pageListener = null;
    private int _pageCount = 0;
    private int _currentPage = 0;
    private boolean _isPagingEnabled = true;
    private ObjectAnimator _snapAnimator = null;

    private boolean _isScrollingHorizontally = false;
    private boolean _isScrollingVertically = false;
    /**
     * The platform's minimum fling speed in pixels per second, already scaled for screen density.
     */
    private final int _minFlingVelocity;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setPageListener(PageListener pageListener) {
        _pageListener = pageListener;
    }

    public void setPageCount(int pageCount) {
        _pageCount = pageCount;
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        _isPagingEnabled = isPagingEnabled;
    }

    public int getCurrentPage() {
        return _currentPage;
    }

    /**
     * Shows the page, sliding to it when animate is true.
     */
    public void setCurrentPage(int pageIndex, boolean animate) {
        // A slide already running to this page is left to finish.
        if (pageIndex == _currentPage && _snapAnimator != null && _snapAnimator.isRunning()) {
            return;
        }
        // A negative index becomes page 0.
        _currentPage = Math.max(0, pageIndex);
        scrollToPage(animate);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_pageListener != null) {
            _pageListener.onPageSizeChanged();
        }
        // Recomputes the scroll for the new width so the current page stays aligned: page 2 at
        // width 1080 sits at 2160, and after a resize to width 1920 it sits at 3840.
        scrollToPage(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_pageListener != null) {
            // This fires on every scroll change, including each frame of a snap animation.
            _pageListener.onPagesScrolled();
        }
    }

    private void scrollToPage(boolean animate) {
        // Any running slide is cancelled first so that two animators never drive scrollX at once.
        if (_snapAnimator != null) {
            _snapAnimator.cancel();
            _snapAnimator = null;
        }
        int target = _currentPage * getWidth();
        // Animates through the view's scrollX property. When no animation is asked for, or the
        // view is already at the target, it jumps straight there.
        if (animate && target != getScrollX()) {
            _snapAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), target);
            _snapAnimator.setDuration(SNAP_DURATION);
            _snapAnimator.start();
        } else {
            scrollTo(target, 0);
        }
    }

    private void snapTo(int pageIndex) {
        // Clamps the index: with 5 pages, 7 becomes 4 and -1 becomes 0. With 0 pages the inner min
        // gives -1 and the outer max gives 0.
        int page = Math.max(0, Math.min(_pageCount - 1, pageIndex));
        boolean changed = page != _currentPage;
        _currentPage = page;
        scrollToPage(true);
        // The listener is told only when the page actually changes, not when a swipe falls back to
        // the same page.
        if (changed && _pageListener != null) {
            _pageListener.onPageSelected(page);
        }
    }

    private int getNearestPage() {
        int width = getWidth();
        // Rounds to the closest page: at width 1000, a scrollX of 1499 gives page 1 and 1500 gives
        // page 2. A zero width keeps the current page.
        return width == 0 ? _currentPage : Math.round((float) getScrollX() / width);
    }

    /* OnGestureListener implementation */

    @Override
    public boolean onDown(MotionEvent e) {
        // Direction is decided anew for every gesture.
        _isScrollingHorizontally = false;
        _isScrollingVertically = false;
        return true;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D delta) {
        // Returning null declines the movement, so a gesture that has started vertically is never
        // taken over partway through.
        if (!_isPagingEnabled || _pageCount < 2 || _isScrollingVertically) {
            return null;
        }
        if (!_isScrollingHorizontally) {
            // The first movement decides the direction for the rest of the gesture.
            if (Math.abs(delta.x) > Math.abs(delta.y)) {
                _isScrollingHorizontally = true;
                // Stopping a running slide lets the finger take over from the current scroll
                // position.
                if (_snapAnimator != null) {
                    _snapAnimator.cancel();
                    _snapAnimator = null;
                }
            } else {
                _isScrollingVertically = true;
                return null;
            }
        }
        int maxScroll = (_pageCount - 1) * getWidth();
        // Example: 3 pages at width 1000 give a limit of 2000; from 1950 with a delta of 100 the
        // new scroll is 2000, so the descriptor moves 50 while reporting all 100 of the horizontal
        // delta as consumed and none of the vertical.
        int newScroll = Math.max(0, Math.min(maxScroll, getScrollX() + delta.x));
        ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta.x = newScroll - getScrollX();
        descriptor.consumed = new Vector2D(delta.x, 0);
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D delta) {
        return delta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        // Only the horizontal part is applied; the vertical part is left alone.
        scrollBy(delta.x, 0);
        return delta;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings from vertical or undecided gestures are left to the pages.
        if (!_isScrollingHorizontally) {
            return false;
        }
        int page = getNearestPage();
        // A negative velocity (finger moving left) goes to the next page and a positive one to the
        // previous page; a fling below the minimum speed settles on the nearest page.
        if (velocityX <= -_minFlingVelocity) {
            page = _currentPage + 1;
        } else if (velocityX >= _minFlingVelocity) {
            page = _currentPage - 1;
        }
        snapTo(page);
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        if (_isScrollingHorizontally) {
            // Returning true marks the release as handled by the paging.
            snapTo(getNearestPage());
            return true;
        }
        return false;
    }

    @Override
    public void onCancel() {
        if (_isScrollingHorizontally) {
            // A cancelled horizontal drag still settles on a whole page.
            snapTo(getNearestPage());
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are not consumed, so they pass on to the pages.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
