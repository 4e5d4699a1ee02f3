/*
 * Cordova plugin that answers JavaScript requests for application details. During initialize it
 * reads the package info of the collection's activity once and caches it. execute then builds a
 * JSON object from that cache plus the viewer version. A watch request only opens a persistent
 * callback, and since that callback is not stored, nothing further is sent on it from here.
 */
package br.com.galvidor.shelf.extra.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin {
    private PackageInfo _packageInfo = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The base class leaves this null when the web view is not a DpsSystemWebView, and then no
        // package info is cached.
        if (_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity collectionActivity = collectionContext.getActivity();
            try {
                // Flags 0 requests only the basic PackageInfo; if this fails, _packageInfo stays
                // null.
                _packageInfo = collectionActivity.getPackageManager().getPackageInfo(collectionActivity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // When package info could not be read, getApplicationInfo falls through to the last branch
        // and is reported as unsupported by returning false.
        if ("getApplicationInfo".equals(action) && _packageInfo != null)
        {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");
            JSONObject ret = new JSONObject();
            ret.put("id", _packageInfo.applicationInfo.packageName);
            ret.put("version", _packageInfo.versionName);
            ret.put("runtimeVersion", MainApplication.getViewerVersion());
            callbackContext.success(ret);
        } else if ("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
            // NO_RESULT with keepCallback tells Cordova to keep the JavaScript callback registered
            // instead of completing it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
            return false;
        }

        return true;
    }
}
