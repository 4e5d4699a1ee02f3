/*
 * Cordova plugin whose only action, getDeviceInfo, replies with a JSON class of Tablet or Phone
 * from MainApplication.isTablet(). Every other action returns false, so Cordova treats it as
 * unhandled.
 */
package br.com.galvidor.shelf.extra.extensibility.device;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if ("getDeviceInfo".equals(action))
        {
            JSONObject ret = new JSONObject();
            ret.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
            callbackContext.success(ret);
            return true;
        }

        return false;
    }
}
