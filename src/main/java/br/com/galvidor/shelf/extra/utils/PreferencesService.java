package br.com.galvidor.shelf.extra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.galvidor.shelf.extra.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's and the app's own stored settings, kept in the app's default preference file, where
 * the settings screen's check boxes store theirs under the same keys.
 */
@Singleton
public class PreferencesService {

    public static final String ANALYTICS_USAGE_TRACKING_STATUS = "AnalyticsUsageTrackingStatus";
    public static final String PUSH_ENABLED_STATUS = "PushEnabledStatus";

    private final SharedPreferences _sharedPreferences;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        // "<package>_preferences" is the file PreferenceManager's default preferences use. This is
        // how values here meet those of the settings screen.
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences(
                MainApplication.getAppContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getString(String key) {
        return _sharedPreferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        if (value != null) {
            // apply saves to disk in the background. The new value can be read at once in this
            // process.
            _sharedPreferences.edit().putString(key, value).apply();
        } else {
            _sharedPreferences.edit().remove(key).apply();
        }
    }

    /**
     * Returns null when nothing is stored under the key, so callers can tell "never set" apart.
     */
    public Boolean getBoolean(String key) {
        // contains is needed because getBoolean alone cannot tell a stored false from a missing
        // key.
        return _sharedPreferences.contains(key) ? _sharedPreferences.getBoolean(key, false) : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        _sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
