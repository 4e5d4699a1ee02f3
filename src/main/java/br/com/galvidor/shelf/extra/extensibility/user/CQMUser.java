/*
 * Cordova plugin that exposes the user's sign-in state to JavaScript and lets it start sign-in,
 * sign out, refresh the token or supply a token. Dependencies are injected in the constructor.
 * initialize subscribes a handler to the entitlement service's change signal, and onDestroy
 * removes it. The handler pushes state changes to the one stored watch callback and completes a
 * pending sign-out when authentication ends. Token refresh and token sign-in share one limit of
 * ten accepted calls per sliding minute.
 */
package br.com.galvidor.shelf.extra.extensibility.user;

import android.app.Activity;
import android.support.v4.util.CircularArray;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;
import br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment;
import br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementException;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMUser extends CQMCordovaPlugin {

    /**
     * These integers are what callbackContext.error hands to the JavaScript side.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;

    /**
     * Together these allow at most QUOTA_COUNT accepted refreshSignIn or setAuthToken calls within
     * any 60000 ms window.
     */
    private static final int QUOTA_MS = 60 * 1000;
    private static final int QUOTA_COUNT = 10;
    /**
     * New timestamps go in at the front and the oldest is read from the back; it is created on the
     * first quota check and never holds more than QUOTA_COUNT entries.
     */
    private CircularArray<Long> _timestampStorage = null;

    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Only the most recent watchUserInfo callback is kept, so a later watch call replaces the
     * earlier one.
     */
    private CallbackContext _watchCallbackContext;

    public CQMUser() {
        // Fills the @Inject fields from the application graph; this must run before initialize,
        // which reads _entitlementService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The same handler instance is removed in onDestroy, so this field must keep pointing at
        // the same object.
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if ("getUserInfo".equals(action))
        {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
            JSONObject ret = new JSONObject();
            // The token is included only when authenticated; otherwise the object carries just
            // isAuthenticated false.
            if (_entitlementService.isAuthenticated()) {
                ret.put("isAuthenticated", true);
                ret.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                ret.put("isAuthenticated", false);
            }
            callbackContext.success(ret);
        } else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            // Stored so the change handler can send later results here; the NO_RESULT reply with
            // keepCallback keeps the JavaScript callback open.
            _watchCallbackContext = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if ("launchSignInUX".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            if (_networkUtils.isOnline()) {

                // Success is reported as soon as the dialog is shown, before the user signs in; an
                // already signed-in user gets INVALID_AUTHENTICATION_STATE.
                if (!_authenticationModel.isSignedIn()) {

                    Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // Only one sign-out can be pending, because the callback is held until the change
            // handler sees isAuthenticated turn false. A second call while one is pending, or a
            // call when not signed in, gets INVALID_AUTHENTICATION_STATE.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
        } else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            // The network is checked before the quota, so offline calls take no quota slot; an
            // IOException from the refresh is also reported as NETWORK_ERROR.
            if (_networkUtils.isOnline()) {
                try {
                    if (!isQuotaExceeded()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
            // Checks run as empty token, then network, then quota, so only a call that passes the
            // first two records a timestamp; that slot stays used even if authentication then
            // fails.
            String authToken = args.getString(0);
            if (Strings.isNullOrEmpty(authToken)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);

            } else if (!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);

            } else if (isQuotaExceeded()) {
                callbackContext.error(QUOTA_EXCEEDED_ERROR);

            } else {
                try {
                    _entitlementService.authenticateWithToken(authToken);
                    callbackContext.success();

                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);

                } catch (EntitlementException entEx) {
                    // Viewer error codes map to plugin codes: UNAUTHORIZED to 43, BAD_RESPONSE to
                    // AUTHENTICATION_SUPPORT_ERROR, UNKNOWN_ERROR to 0 and NETWORK_UNAVAILABLE to
                    // NETWORK_ERROR.
                    if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                        callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                        callbackContext.error(NETWORK_ERROR);
                    }
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Set by signOut and cleared by the change handler once authentication is lost, so it also
     * serves as the pending-sign-out flag.
     */
    private CallbackContext _signOutCallbackContext = null;

    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>()
    {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> propertyChange)
        {
            try {
                boolean dispatch = false;
                JSONObject ret = new JSONObject();

                // Only isAuthenticated and authTokenChanged changes produce a result; any other
                // property name leaves dispatch false and nothing is sent.
                if (propertyChange.getPropertyName().equals("isAuthenticated")) {
                    boolean isAuthenticated = (Boolean)propertyChange.getNewValue();
                    if (isAuthenticated) {
                        // In this branch isAuthenticated is written as the string "true" or
                        // "false", while getUserInfo and the authTokenChanged branch put a
                        // boolean.
                        ret.put("isAuthenticated", "true");
                        ret.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        ret.put("isAuthenticated", "false");
                        ret.put("authToken", "");
                        // Completing the pending callback here is what finishes a signOut action,
                        // and clearing the field lets the next signOut through.
                        if (_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                    dispatch = true;
                } else if (propertyChange.getPropertyName().equals("authTokenChanged")) {
                    ret.put("isAuthenticated", _entitlementService.isAuthenticated());
                    ret.put("authToken", propertyChange.getNewValue());
                    dispatch = true;
                }

                if (dispatch) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ret);
                    // keepCallback keeps the watch callback usable for later changes; if no watch
                    // was registered, the result is dropped.
                    pluginResult.setKeepCallback(true);

                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(pluginResult);
                    }
                }

            } catch (JSONException ex) {
                // Should never be thrown because put only throws JSONException for infinity
                // and NaN.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };

    /**
     * Returns true without recording the call when QUOTA_COUNT timestamps are stored and the
     * oldest is less than QUOTA_MS old; otherwise it records the current time. With calls at 0 s
     * through 9 s, a call at 30 s is 30000 ms after the oldest and is refused. A call at 61 s is
     * 61000 ms after it, so the 0 s entry is dropped and 61 s is added, leaving ten entries.
     */
    private boolean isQuotaExceeded() {
        Date currentTime = new Date();
        long timestamp = currentTime.getTime();

        if (_timestampStorage == null) {
            _timestampStorage = new CircularArray<>();
        } else if (_timestampStorage.size() >= QUOTA_COUNT) {
            long oldestTimestamp = _timestampStorage.getLast();

            if (timestamp - oldestTimestamp < QUOTA_MS) {
                return true;
            } else {
                _timestampStorage.popLast();
            }
        }

        _timestampStorage.addFirst(timestamp);
        return false;
    }
}
