package br.com.galvidor.shelf.extra.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The viewer's central gesture detector. The activity, and web views that hand a gesture over,
 * feed it their touch events; it recognises taps, scrolls, flings, long presses, double taps and
 * pinches and passes them to the {@link DpsGestureListener}, which routes them to the views.
 */
@Singleton
public class DpsGestureDetector {

    private final DpsGestureListener _listener;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleDetector;

    /**
     * Set while a web view holds a pointer of the current gesture.
     */
    private volatile boolean _isDpsHandlingPointer = false;

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) {
        _listener = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        _gestureDetector = new GestureDetector(context, listener, handler);
        _gestureDetector.setOnDoubleTapListener(listener);
        _scaleDetector = new ScaleGestureDetector(context, listener, handler);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = _scaleDetector.onTouchEvent(event);
        handled |= _gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            handled |= _listener.onUp(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _listener.onCancel();
        }
        return handled;
    }

    public boolean isScaling() {
        return _scaleDetector.isInProgress();
    }

    public boolean isDpsHandlingPointer() {
        return _isDpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean isDpsHandlingPointer) {
        _isDpsHandlingPointer = isDpsHandlingPointer;
    }

    /**
     * Drops any gesture in progress, for example one left over from an activity that went away.
     */
    public void reset() {
        _isDpsHandlingPointer = false;
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        _gestureDetector.onTouchEvent(cancel);
        _scaleDetector.onTouchEvent(cancel);
        cancel.recycle();
        _listener.onCancel();
    }
}
