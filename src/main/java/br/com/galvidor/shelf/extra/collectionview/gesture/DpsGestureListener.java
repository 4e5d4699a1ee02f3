package br.com.galvidor.shelf.extra.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes the gestures found by {@link DpsGestureDetector} to the views under the pointer. On
 * down it walks from the root view to the topmost visible view under the pointer; every view on
 * that path that is (or has) an {@link OnGestureListener} and claims the down takes part in the
 * gesture, deepest first. A scroll delta is offered to them in that order, each one taking its
 * share and leaving the rest to the views above it. Taps and flings stop at the first view that
 * handles them. Double-tap and scale callbacks go to the views on the path that listen for them.
 * The external listener hears every down, and the single and double taps no view handled.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private View _root = null;
    private OnGestureListener _externalListener = null;

    private final List<OnGestureListener> _targets = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapTargets = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private boolean _isScaling = false;
    private boolean _hasFlung = false;

    private final OnGestureListener.Vector2D _totalScroll = new OnGestureListener.Vector2D(0, 0);
    private float _scrollRemainderX = 0f;
    private float _scrollRemainderY = 0f;
    private float _rawOffsetX = 0f;
    private float _rawOffsetY = 0f;

    @Inject
    public DpsGestureListener() {
    }

    public void setRoot(View root) {
        _root = root;
    }

    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _targets.clear();
        _doubleTapTargets.clear();
        _hasFlung = false;
        _totalScroll.set(0, 0);
        _scrollRemainderX = 0f;
        _scrollRemainderY = 0f;

        boolean handled = false;
        if (_externalListener != null) {
            handled = _externalListener.onDown(e);
        }

        _rawOffsetX = e.getRawX() - e.getX();
        _rawOffsetY = e.getRawY() - e.getY();
        List<View> path = getPathAt(e.getRawX(), e.getRawY());
        for (int i = path.size() - 1; i >= 0; i--) {
            View view = path.get(i);
            OnGestureListener listener = getGestureListener(view);
            if (listener != null && listener.onDown(e)) {
                _targets.add(listener);
                handled = true;
            }
            GestureDetector.OnDoubleTapListener doubleTapListener = getDoubleTapListener(view);
            if (doubleTapListener != null && !_doubleTapTargets.contains(doubleTapListener)) {
                _doubleTapTargets.add(doubleTapListener);
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown: %d gesture targets", _targets.size());
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
            target.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
            if (target.onSingleTapUp(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (_isScaling) {
            return false;
        }
        // Whole pixels are handed out; the fractions are kept for the next step.
        _scrollRemainderX += distanceX;
        _scrollRemainderY += distanceY;
        int dx = (int) _scrollRemainderX;
        int dy = (int) _scrollRemainderY;
        _scrollRemainderX -= dx;
        _scrollRemainderY -= dy;
        if (dx == 0 && dy == 0) {
            return true;
        }
        _totalScroll.offset(dx, dy);

        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(dx, dy);
        boolean handled = false;
        for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
            OnGestureListener.Vector2D allowed = target.allowScroll(new OnGestureListener.Vector2D(remaining));
            if (allowed == null) {
                allowed = remaining;
            }
            OnGestureListener.ScrollDescriptor descriptor = target.canScroll(allowed);
            if (descriptor != null) {
                target.doScroll(descriptor.delta, new OnGestureListener.Vector2D(_totalScroll), descriptor);
                remaining = new OnGestureListener.Vector2D(remaining.x - descriptor.consumed.x, remaining.y - descriptor.consumed.y);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
            target.onLongPress(e);
        }
    }

    /**
     * The first view that takes the fling ends the gesture with it; the others get their up.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_isScaling) {
            return false;
        }
        _hasFlung = true;
        OnGestureListener handler = null;
        List<OnGestureListener> targets = new ArrayList<OnGestureListener>(_targets);
        for (OnGestureListener target : targets) {
            if (target.onFling(e1, e2, velocityX, velocityY)) {
                handler = target;
                break;
            }
        }
        for (OnGestureListener target : targets) {
            if (target != handler) {
                target.onUp(e2);
            }
        }
        return handler != null;
    }

    /**
     * Ends a gesture that did not end in a fling.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        if (!_hasFlung) {
            for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
                handled |= target.onUp(e);
            }
        }
        return handled;
    }

    public void onCancel() {
        for (OnGestureListener target : new ArrayList<OnGestureListener>(_targets)) {
            target.onCancel();
        }
        _targets.clear();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapTargets)) {
            if (target.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return _externalListener instanceof GestureDetector.OnDoubleTapListener
                && ((GestureDetector.OnDoubleTapListener) _externalListener).onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapTargets)) {
            if (target.onDoubleTap(e)) {
                return true;
            }
        }
        return _externalListener instanceof GestureDetector.OnDoubleTapListener
                && ((GestureDetector.OnDoubleTapListener) _externalListener).onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapTargets)) {
            if (target.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pinch ends the scrolling of the current gesture and goes to the deepest view under its
     * focus that accepts it.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _isScaling = true;
        onCancel();
        _scaleTarget = null;
        List<View> path = getPathAt(detector.getFocusX() + _rawOffsetX, detector.getFocusY() + _rawOffsetY);
        for (int i = path.size() - 1; i >= 0 && _scaleTarget == null; i--) {
            ScaleGestureDetector.OnScaleGestureListener listener = getScaleListener(path.get(i));
            if (listener != null && listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
            }
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
        _isScaling = false;
    }

    /**
     * The views from the root down to the topmost visible view containing the screen point.
     */
    private List<View> getPathAt(float x, float y) {
        List<View> path = new ArrayList<View>();
        View view = _root;
        while (view != null) {
            path.add(view);
            View next = null;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (child != null && UiUtils.childViewVisibilityTest(child) && UiUtils.childViewHitTest(child, x, y)) {
                        next = child;
                        break;
                    }
                }
            }
            view = next;
        }
        return path;
    }

    private static OnGestureListener getGestureListener(View view) {
        if (view instanceof OnGestureListener) {
            return (OnGestureListener) view;
        }
        return view instanceof HasOnGestureListener ? ((HasOnGestureListener) view).getOnGestureListener() : null;
    }

    private static GestureDetector.OnDoubleTapListener getDoubleTapListener(View view) {
        if (view instanceof HasOnDoubleTapListener) {
            return ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
        }
        return view instanceof GestureDetector.OnDoubleTapListener ? (GestureDetector.OnDoubleTapListener) view : null;
    }

    private static ScaleGestureDetector.OnScaleGestureListener getScaleListener(View view) {
        if (view instanceof HasOnScaleGestureListener) {
            return ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
        }
        return view instanceof ScaleGestureDetector.OnScaleGestureListener ? (ScaleGestureDetector.OnScaleGestureListener) view : null;
    }
}
