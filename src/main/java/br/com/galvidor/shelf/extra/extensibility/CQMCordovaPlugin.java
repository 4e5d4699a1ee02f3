/*
 * Base Cordova plugin that, on initialize, takes the DpsWebViewContext from the host web view when
 * that view is a DpsSystemWebView, so subclasses can reach collection state. For any other view
 * type it logs an error and leaves the field null.
 */
package br.com.galvidor.shelf.extra.extensibility;

import android.view.View;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;
import br.com.galvidor.shelf.extra.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * {@link CordovaPlugin} subclass with convenience members.
 */
public class CQMCordovaPlugin extends CordovaPlugin {
    /**
     * Stays null unless initialize found a DpsSystemWebView, so subclasses must check it before
     * use.
     */
    protected DpsWebViewContext _dpsWebViewContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        View view = webView.getView();
        if (view instanceof DpsSystemWebView) {
            _dpsWebViewContext = ((DpsSystemWebView)view).getDpsWebViewContext();
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN,
                    "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
        }
    }
}
