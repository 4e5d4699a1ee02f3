// Stand-in replacement of the support library's android.support.v4.widget.SwipeRefreshLayout, written from its callers.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one content child. A downward pull while the child cannot scroll up draws a spinner down
 * from the top; released past the trigger distance it starts refreshing and tells the
 * {@link OnRefreshListener}. The spinner stays until {@link #setRefreshing(boolean)} turns it off.
 */
public class SwipeRefreshLayout extends ViewGroup {
    private static final float DRAG_RATE = .5f;
    private static final int SPINNER_SIZE_DP = 40;
    private static final int TRIGGER_DISTANCE_DP = 64;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener _listener = null;
    private boolean _refreshing = false;
    private boolean _isBeingDragged = false;
    private View _target = null;
    private final ProgressBar _spinner;
    private final int _spinnerSize;
    private final float _triggerDistance;
    private final int _touchSlop;
    private int _spinnerTop;
    private float _initialDownY, _initialMotionY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        _spinnerSize = (int) (SPINNER_SIZE_DP * density);
        _triggerDistance = TRIGGER_DISTANCE_DP * density;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _spinnerTop = -_spinnerSize;
        // A plain indeterminate ProgressBar is used here. The support class draws its spinner in a
        // circular view with its own progress drawable and scales it in and out.
        _spinner = new ProgressBar(context);
        _spinner.setIndeterminate(true);
        _spinner.setVisibility(GONE);
        addView(_spinner);
        // The spinner is drawn over the content
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        _listener = listener;
    }

    public boolean isRefreshing() {
        return _refreshing;
    }

    /**
     * Shows or hides the refreshing spinner; the listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        if (_refreshing == refreshing) {
            return;
        }
        _refreshing = refreshing;
        if (refreshing) {
            moveSpinner((int) _triggerDistance);
            if (notify && _listener != null) {
                _listener.onRefresh();
            }
        } else {
            hideSpinner();
        }
    }

    /**
     * @return whether the content child can scroll further up
     */
    public boolean canChildScrollUp() {
        ensureTarget();
        return _target != null && _target.canScrollVertically(-1);
    }

    private void ensureTarget() {
        if (_target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != _spinner) {
                    _target = child;
                    break;
                }
            }
        }
    }

    private void moveSpinner(int pullDistance) {
        _spinnerTop = pullDistance - _spinnerSize;
        if (_spinner.getVisibility() != VISIBLE) {
            _spinner.setVisibility(VISIBLE);
        } else {
            _spinner.offsetTopAndBottom(_spinnerTop - _spinner.getTop());
            invalidate();
        }
    }

    private void hideSpinner() {
        _spinnerTop = -_spinnerSize;
        _spinner.setVisibility(GONE);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int spinnerIndex = indexOfChild(_spinner);
        if (spinnerIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return spinnerIndex;
        }
        return i >= spinnerIndex ? i + 1 : i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        if (_target != null) {
            _target.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        _spinner.measure(MeasureSpec.makeMeasureSpec(_spinnerSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(_spinnerSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        if (_target != null) {
            _target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + _target.getMeasuredWidth(),
                    getPaddingTop() + _target.getMeasuredHeight());
        }
        int left = (getMeasuredWidth() - _spinnerSize) / 2;
        _spinner.layout(left, _spinnerTop, left + _spinnerSize, _spinnerTop + _spinnerSize);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || canChildScrollUp() || _refreshing) {
            return false;
        }
        // Only the first pointer's Y is read. The support class tracks the active pointer id
        // across POINTER_DOWN and POINTER_UP, and this stub has no nested scrolling either.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _isBeingDragged = false;
                _initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _isBeingDragged = false;
                break;
        }
        return _isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || canChildScrollUp() || _refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _isBeingDragged = false;
                _initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                startDragging(ev.getY());
                if (_isBeingDragged) {
                    float overscroll = (ev.getY() - _initialMotionY) * DRAG_RATE;
                    if (overscroll <= 0) {
                        return false;
                    }
                    moveSpinner((int) Math.min(overscroll, _triggerDistance * 2));
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (_isBeingDragged) {
                    float overscroll = (ev.getY() - _initialMotionY) * DRAG_RATE;
                    _isBeingDragged = false;
                    if (overscroll > _triggerDistance) {
                        setRefreshing(true, true);
                    } else {
                        // The spinner vanishes at once here, while the support class animates it
                        // back up. setRefreshing(false) likewise hides it with no shrink
                        // animation.
                        hideSpinner();
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                if (_isBeingDragged) {
                    _isBeingDragged = false;
                    hideSpinner();
                }
                return false;
        }
        return true;
    }

    private void startDragging(float y) {
        if (!_isBeingDragged && y - _initialDownY > _touchSlop) {
            _initialMotionY = _initialDownY + _touchSlop;
            _isBeingDragged = true;
        }
    }
}
