package br.com.galvidor.shelf.extra.webview;

import android.view.MotionEvent;

/**
 * Callback from {@link DpsWebView} to the parent view.
 */
public interface IDpsWebViewCallback {

    /**
     * page is ready
     */
    void onPageFinished();

    /**
     * scroll changed, trigger when we scroll webview.
     *
     * @param scrollX    the scroll x position in pixel
     * @param scrollY    the scroll y position in pixel
     * @param oldScrollX the previous scroll x position in pixel
     * @param oldScrollY the previous scroll y position in pixel
     */
    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    /**
     * Indicates whether the touch event should be rejected.
     *
     * @param event the motion event
     * @return {@code true} if the event should be rejected, {@code false} otherwise.
     */
    boolean rejectOnTouchEvent(MotionEvent event);

}
