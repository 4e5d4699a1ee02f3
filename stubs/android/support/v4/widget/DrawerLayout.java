// Stand-in replacement of the support library's android.support.v4.widget.DrawerLayout, written from its callers.
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays out a content child over the whole view and slides drawer children (those with a left,
 * right, start or end layout_gravity) in from their edge, dimming the content while a drawer shows.
 * A drawer opens and closes by call, by a drag from its edge or of the open drawer, and a tap on
 * the dimmed content closes it.
 */
public class DrawerLayout extends ViewGroup {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int[] LAYOUT_ATTRS = new int[] { android.R.attr.layout_gravity };
    private static final int SCRIM_COLOR = 0x99000000;
    private static final int MIN_DRAWER_MARGIN_DP = 64;
    private static final int EDGE_SIZE_DP = 20;
    private static final int MAX_SETTLE_DURATION_MS = 250;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener _listener = null;
    private final Paint _scrimPaint = new Paint();
    private final int _minDrawerMargin;
    private final int _edgeSize;
    private final int _touchSlop;
    private int _state = STATE_IDLE;

    // Touch tracking
    private View _dragView = null;
    private boolean _isDragging = false;
    private boolean _isTapOnScrim = false;
    private float _downX, _downY, _lastX;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        _minDrawerMargin = (int) (MIN_DRAWER_MARGIN_DP * density + 0.5f);
        _edgeSize = (int) (EDGE_SIZE_DP * density + 0.5f);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Takes focus like the support library's layout, so the window always has a focused view.
        setFocusableInTouchMode(true);
    }

    public void setDrawerListener(DrawerListener listener) {
        _listener = listener;
    }

    //====================================================================
    // Opening and closing
    //====================================================================

    public void openDrawer(View drawerView) {
        // This does not check that the view is a drawer, so any child is animated. The support
        // class throws IllegalArgumentException for a view without a drawer gravity.
        settle(drawerView, 1f);
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        settle(drawerView, 0f);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                closeDrawer(child);
            }
        }
    }

    /**
     * @return true if the drawer has settled fully open
     */
    public boolean isDrawerOpen(View drawer) {
        return ((LayoutParams) drawer.getLayoutParams()).knownOpen;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    /**
     * @return true if any part of the drawer is on screen
     */
    public boolean isDrawerVisible(View drawer) {
        return ((LayoutParams) drawer.getLayoutParams()).onScreen > 0f;
    }

    public boolean isDrawerVisible(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && isDrawerVisible(drawer);
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    View findDrawerWithGravity(int gravity) {
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child on an edge wins, so a second drawer on the same side is never found.
            // The support class instead throws IllegalStateException in onMeasure when two drawers
            // share an edge.
            if (isDrawerView(child) && drawerGravity(child) == absolute) {
                return child;
            }
        }
        return null;
    }

    private int drawerGravity(View child) {
        return Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    boolean isDrawerView(View child) {
        int gravity = drawerGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private View findVisibleDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && isDrawerVisible(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Animates the drawer to the given on-screen fraction. Before the first layout it is placed
     * there at once and no listener is told.
     */
    private void settle(final View drawer, float target) {
        final LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.animator != null) {
            lp.animator.cancel();
        }
        if (!isLaidOut()) {
            lp.onScreen = target;
            lp.knownOpen = target == 1f;
            requestLayout();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(lp.onScreen, target);
        animator.setDuration((long) (MAX_SETTLE_DURATION_MS * Math.abs(target - lp.onScreen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveDrawer(drawer, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean _canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                _canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lp.animator == animation) {
                    lp.animator = null;
                }
                if (!_canceled) {
                    onDrawerSettled(drawer);
                }
            }
        });
        lp.animator = animator;
        setState(STATE_SETTLING);
        animator.start();
    }

    private void onDrawerSettled(View drawer) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.onScreen == 1f && !lp.knownOpen) {
            lp.knownOpen = true;
            if (_listener != null) {
                _listener.onDrawerOpened(drawer);
            }
        } else if (lp.onScreen == 0f && lp.knownOpen) {
            lp.knownOpen = false;
            if (_listener != null) {
                _listener.onDrawerClosed(drawer);
            }
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (_state != state) {
            _state = state;
            if (_listener != null) {
                _listener.onDrawerStateChanged(state);
            }
        }
    }

    private void moveDrawer(View drawer, float onScreen) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        lp.onScreen = onScreen;
        drawer.offsetLeftAndRight(drawerLeft(drawer, onScreen) - drawer.getLeft());
        drawer.setVisibility(onScreen > 0f ? VISIBLE : INVISIBLE);
        invalidate();
        if (_listener != null) {
            _listener.onDrawerSlide(drawer, onScreen);
        }
    }

    private int drawerLeft(View drawer, float onScreen) {
        int width = drawer.getMeasuredWidth();
        return drawerGravity(drawer) == Gravity.LEFT
                ? -width + (int) (width * onScreen)
                : getWidth() - (int) (width * onScreen);
    }

    //====================================================================
    // Measure, layout and drawing
    //====================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any measure mode is taken as the exact size here. The support class throws
        // IllegalArgumentException unless both specs are EXACTLY, outside edit mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (isDrawerView(child)) {
                child.measure(getChildMeasureSpec(widthMeasureSpec, _minDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));
            } else {
                // Any child that is not a drawer becomes content and fills the view, even with a
                // top or bottom gravity. The support class accepts only NO_GRAVITY for content and
                // throws IllegalStateException for other gravities.
                child.measure(MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (isDrawerView(child)) {
                int left = drawerLeft(child, lp.onScreen);
                int top;
                switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.BOTTOM:
                        top = height - lp.bottomMargin - childHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        top = (height - childHeight) / 2;
                        break;
                    default:
                        top = lp.topMargin;
                        break;
                }
                child.layout(left, top, left + childWidth, top + childHeight);
                int visibility = lp.onScreen > 0f ? VISIBLE : INVISIBLE;
                if (child.getVisibility() != visibility) {
                    child.setVisibility(visibility);
                }
            } else {
                child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + childWidth, lp.topMargin + childHeight);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child)) {
            // Dim the content by how far the drawers are open
            float scrim = 0f;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (isDrawerView(view)) {
                    scrim = Math.max(scrim, ((LayoutParams) view.getLayoutParams()).onScreen);
                }
            }
            if (scrim > 0f) {
                int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * scrim);
                _scrimPaint.setColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), _scrimPaint);
            }
        }
        return result;
    }

    //====================================================================
    // Touch
    //====================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touch is handled. The support class also closes a visible drawer when Back is
        // released, and this stub does not.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }
        return _isDragging || _isTapOnScrim;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_isDragging) {
                    checkDragStart(ev);
                }
                if (_isDragging) {
                    LayoutParams lp = (LayoutParams) _dragView.getLayoutParams();
                    float dx = ev.getX() - _lastX;
                    _lastX = ev.getX();
                    float offset = lp.onScreen + (drawerGravity(_dragView) == Gravity.LEFT ? dx : -dx) / _dragView.getWidth();
                    moveDrawer(_dragView, Math.max(0f, Math.min(1f, offset)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_isDragging) {
                    // Only position decides here: 0.6 on screen opens and 0.5 closes. The support
                    // class also weighs release velocity, so a quick fling toward the edge closes
                    // the drawer there even past half.
                    settle(_dragView, ((LayoutParams) _dragView.getLayoutParams()).onScreen > 0.5f ? 1f : 0f);
                } else if (_isTapOnScrim) {
                    closeDrawers();
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (_isDragging) {
                    settle(_dragView, ((LayoutParams) _dragView.getLayoutParams()).onScreen > 0.5f ? 1f : 0f);
                }
                resetTouch();
                break;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        resetTouch();
        _downX = _lastX = ev.getX();
        _downY = ev.getY();
        View open = findVisibleDrawer();
        if (open != null) {
            // A drag moves the open drawer; a tap outside it lands on the dimmed content
            _dragView = open;
            _isTapOnScrim = _downX < open.getLeft() || _downX >= open.getRight();
        } else {
            View left = findDrawerWithGravity(Gravity.LEFT);
            View right = findDrawerWithGravity(Gravity.RIGHT);
            // A down inside the edge strip only arms a drag here. The support class also peeks the
            // drawer in after a short hold on the edge.
            if (left != null && _downX < _edgeSize) {
                _dragView = left;
            } else if (right != null && _downX > getWidth() - _edgeSize) {
                _dragView = right;
            }
        }
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - _downX;
        float dy = ev.getY() - _downY;
        if (_dragView != null && !_isDragging && Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(dy)) {
            LayoutParams lp = (LayoutParams) _dragView.getLayoutParams();
            if (lp.animator != null) {
                lp.animator.cancel();
            }
            _isDragging = true;
            _isTapOnScrim = false;
            _lastX = ev.getX();
            _dragView.setVisibility(VISIBLE);
            setState(STATE_DRAGGING);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void resetTouch() {
        _dragView = null;
        _isDragging = false;
        _isTapOnScrim = false;
    }

    //====================================================================
    // Layout params
    //====================================================================

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;
        float onScreen = 0f;
        boolean knownOpen = false;
        ValueAnimator animator = null;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
