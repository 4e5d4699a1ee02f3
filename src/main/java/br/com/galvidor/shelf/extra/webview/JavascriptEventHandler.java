/*
 * Receives page touch events and scroll queries forwarded by the JavaScript bridge.
 */
package br.com.galvidor.shelf.extra.webview;

public interface JavascriptEventHandler {
    void onJSEvent(String eventType, int scrollX, int scrollY, int dX, int dY, boolean consumed);

    boolean canScroll(int scrollX, int scrollY, int dX, int dY);
}
