// Stand-in for the analytics SDK's configuration: a small replacement, no analytics service; it keeps the privacy status and logs lifecycle calls.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the privacy status it is given, stored in the application's preferences once setContext
 * has run, so it lasts across starts.
 */
public class Config {

    static final String TAG = "MobileAnalytics";
    private static final String PREFERENCES = "MobileAnalytics";
    private static final String PRIVACY_STATUS = "privacyStatus";

    private static Context _context;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static boolean _debugLogging;

    public static synchronized void setContext(Context context) {
        _context = context.getApplicationContext();
        // An application whose storage holds no status (a new install) starts from the default
        String stored = preferences().getString(PRIVACY_STATUS, null);
        _privacyStatus = stored != null ? MobilePrivacyStatus.valueOf(stored) : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    }

    /**
     * The id is ignored here; the analytics SDK uses it as the small icon of notifications it
     * shows.
     */
    public static void setSmallIconResourceId(int resourceId) {
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
        if (_context != null) {
            preferences().edit().putString(PRIVACY_STATUS, status.name()).apply();
        }
    }

    public static void setDebugLogging(boolean debugLogging) {
        _debugLogging = debugLogging;
    }

    public static void setPushIdentifier(String pushIdentifier) {
        log("push identifier: " + pushIdentifier);
    }

    /** No user identifier is ever set in this replacement. */
    public static String getUserIdentifier() {
        return null;
    }

    public static void collectLifecycleData(Activity activity) {
        log("lifecycle start: " + (activity != null ? activity.getClass().getSimpleName() : null));
    }

    public static void pauseCollectingLifecycleData() {
        log("lifecycle pause");
    }

    /** Logs unless the user opted out. */
    static void log(String message) {
        if (getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            if (_debugLogging) {
                Log.d(TAG, message);
            } else {
                Log.v(TAG, message);
            }
        }
    }

    /** A random id made once per app and kept in the preferences; null before setContext. */
    static synchronized String storedId(String key) {
        if (_context == null) {
            return null;
        }
        String id = preferences().getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString(key, id).apply();
        }
        return id;
    }

    private static SharedPreferences preferences() {
        return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
