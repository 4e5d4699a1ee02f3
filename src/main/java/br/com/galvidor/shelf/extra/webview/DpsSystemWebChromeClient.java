/*
 * Customises Cordova's Chrome client to send page console output to the app log at a matching
 * level, and to handle JavaScript alerts itself while alerts are off.
 */
package br.com.galvidor.shelf.extra.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient {

    private boolean _jsAlertsEnabled = false;

    public DpsSystemWebChromeClient(final DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final String LOG_MESSAGE_TEMPLATE = "%s\n    at %s:%s";
        // Errors, plain logs and warnings map to error, info and warning; every other level is
        // logged at debug. Each entry gives the message, then the source and line.
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, LOG_MESSAGE_TEMPLATE, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, LOG_MESSAGE_TEMPLATE, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, LOG_MESSAGE_TEMPLATE, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, LOG_MESSAGE_TEMPLATE, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // With alerts off, confirming the result and returning true means no dialog appears and
        // the page's alert call returns; returning false leaves the alert to the default handling.
        if (!_jsAlertsEnabled) {
            result.confirm();
            return true;
        } else {
            return false;
        }
    }
}
