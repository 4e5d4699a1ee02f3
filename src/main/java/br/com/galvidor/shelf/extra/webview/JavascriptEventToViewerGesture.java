package br.com.galvidor.shelf.extra.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Bridges touch events reported by page JavaScript into the viewer's gesture handling, deciding
 * per gesture whether the WebView or the central detector owns it.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    @Inject DpsGestureDetector _centralGestureDetector;
    private final DpsSystemWebView _webView;

    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        super();
        // Injection runs before the WebView is stored, so _centralGestureDetector is set by the
        // time any JS event arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override public void onJSEvent(final String eventType,
                                    final int scrollX, final int scrollY,
                                    final int dX, final int dY,
                                    final boolean consumed) {

        // When viewer navigation is disabled every JS touch event is ignored and the page keeps
        // all gestures.
        if (_webView.isViewerNavigationEnabled()) {

            if ("touchstart".equals(eventType)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            /**
             * touchmove events decide which gesture target the following events are directed
             * to: the WebView if the move was consumed or the page can scroll, otherwise the
             * central gesture detector.
             */
            if ("touchmove".equals(eventType)) {

                DpsLog.d(DpsLogCategory.JS_BRIDGE,"Handling touchmove. consumed? %s", consumed);

                if (consumed || canScroll(scrollX, scrollY, dX, dY)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,"Setting target to WEBVIEW based on touchmove event from JS.");

                    /**
                     * If the page can scroll either on the x-axis or the y-axis (or has
                     * consumed the touch event), then direct all future move
                     * events toward the WebView.
                     */
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }

                /**
                 * If the touch event was not consumed, and the gesture target is
                 * unknown still, push the events toward the central gesture recognizer,
                 * so it can handle panning, swiping, etc.
                 */
                if (consumed == false && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    // The JS bridge calls in off the main thread; MotionEvents and the detector
                    // are touched only from the posted runnable.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                            // Checked again on the main thread because the detector may have
                            // stopped handling the pointer between the post and the run; then the
                            // move is dropped.
                            if (_centralGestureDetector.isDpsHandlingPointer()) {

                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                // The stored down event is handed over once; it is null if it was
                                // already consumed, and is recycled here after use.
                                if (down != null) {

                                    /**
                                     * Set the down event's x and y positions to their raw values
                                     * in order to use the DpsGestureDetector behavior as intended.
                                     */
                                    down.setLocation(down.getRawX(), down.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                             down.hashCode(),
                                             down.getAction(), down.getX(), down.getY(),
                                             down.getRawX(), down.getRawY());
                                    _centralGestureDetector.onTouchEvent(down);
                                    // The detector has finished with the event, so it is recycled
                                    // here; it must not be used afterwards.
                                    down.recycle();
                                }

                                /**
                                 * Create a new MotionEvent with coordinates corresponding to the
                                 * latest known touch location and send it to the central
                                 * gesture detector.
                                 */
                                MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                                                      _webView.getLatestX(), _webView.getLatestY(),
                                                                      0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                         move.hashCode(),
                                         move.getAction(), move.getX(), move.getY(),
                                         move.getRawX(), move.getRawY());
                                _centralGestureDetector.onTouchEvent(move);

                                /**
                                 * Create ACTION_CANCEL copy of move and then consume it as a touch
                                 * event so that the WebView cancels its current touch.
                                 */
                                MotionEvent cancelEvent = MotionEvent.obtain(move);
                                // The cancel is a copy so move stays a valid ACTION_MOVE until it
                                // too is recycled below.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                                // Both obtained events are recycled only after every consumer has
                                // finished with them.
                                move.recycle();

                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }

            } else if ("touchend".equals(eventType) ||
                       "touchcancel".equals(eventType) ||
                       "touchleave".equals(eventType)) {

                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

                // Posted so the end handling is queued on the main thread behind any move runnable
                // already posted.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // The WebView did not claim the gesture and the page did not consume it,
                        // so the central detector gets the full down/up pair, e.g. a tap.
                        if (consumed == false && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
                            // Second post puts the replay after anything else already queued on
                            // the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override public void run() {
                                    MotionEvent down = _webView.retrieveLatestDownEventForConsumption();
                                    if (down != null) {
                                        down.setLocation(down.getRawX(), down.getRawY());
                                        _centralGestureDetector.onTouchEvent(down);
                                        down.recycle();
                                    }

                                    MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                                    if (up != null) {
                                        up.setLocation(up.getRawX(), up.getRawY());
                                        _centralGestureDetector.onTouchEvent(up);
                                        up.recycle();
                                    }
                                }
                            });
                        } else { // Send the latest up event to the central detector as a cancel
                            MotionEvent up = _webView.retrieveLatestUpEventForConsumption();
                            if (up != null) {
                                up.setAction(MotionEvent.ACTION_CANCEL);

                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                         up.hashCode(),
                                         up.getAction(), up.getX(), up.getY(),
                                         up.getRawX(), up.getRawY());
                                _centralGestureDetector.onTouchEvent(up);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean canScroll(int scrollX, int scrollY, int dX, int dY) {

        boolean canscroll = false;
        // Integer division: dX=3, dY=2 gives slope 0 (horizontal); dX=2, dY=3 gives 1 (vertical).
        // dX=0 counts as vertical and avoids division by zero.
        int slope = (dX != 0) ? Math.abs(dY/dX) : Integer.MAX_VALUE;
        // Only a positive delta on the dominant axis with a positive scroll offset on that axis
        // counts as scrollable; negative deltas always yield false.
        if (
            (slope < 1 && _webView.isOffsetX() && scrollX > 0 && dX > 0) ||
            (slope >= 1 && _webView.isOffsetY() && scrollY > 0 && dY > 0)) {
            canscroll = true;
        }
        return canscroll;
    }
}
