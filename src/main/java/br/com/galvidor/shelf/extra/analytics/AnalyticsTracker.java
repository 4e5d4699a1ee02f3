package br.com.galvidor.shelf.extra.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.parser.OverlayType;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.AlertUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AnalyticsTracker exposes methods to report different events to Adobe Analytics
 */
@Singleton
public class AnalyticsTracker {

    @Inject
    PreferencesService _preferencesService;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;

    /** Alert that asks the user to consent before sharing their data with Analytics */
    private AlertDialog _alertDialog;

    /**
     *  Remembers the Activity currently used to check status of multiple triggers of the alert
     */
    private Activity _cachedActivity = null;

    /** Handler for the AnalyticsTracker Thread */
    private AnalyticsEventHandler _analyticsHandler;

    /** Remembers the opt-in status (what is set in the library currently) */
    private boolean _optInStatus = false;

    /** Remembers whether the handler is initialized or not, and makes sure we only do it once */
    private boolean _isHandlerInitialized = false;

    /** A lock object which is used for handler initialization */
    private final Object _handlerLock = new Object();

    /** Constructor for dagger injection */
    @Inject
    public AnalyticsTracker() {}

    /**
     * Decides whether the consent dialog should be shown to the user.
     */
    public boolean isOptInDialogRequired() {
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // All three must hold: settings enable the dialog, not preview, and no stored choice yet.
        return confStatus != null && confStatus && ! _settingsService.isPreview() && _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null;
        // first condition is false when the settings don't enable the opt-in dialog
        // second condition is false in preview mode
        // third condition is false when preference already stores whether user has opted-in or not
    }

    /** Function to set the opt-in status of the library.
     * Uses local preferences and app settings to determine if optIn status is already persisted. If not, then default value of optIn is used.
     * Also updates the libraries privacy status.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn) {

        // Null means no choice from the user: use the stored choice, else false in preview and
        // true otherwise.
        if (userHasOptedIn == null) {
            // If the user has not chosen any preference, and the preferences doesn't contain it, we use the default value
            Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            if (savedOptInStatus == null) {
                if (_settingsService.isPreview()) {
                    // privacy sensitive; user should manually specify that they want to share their analytics info:
                    _optInStatus = false;
                } else {
                    _optInStatus = true;
                }
            } else {
                _optInStatus = savedOptInStatus;
            }
        } else if (userHasOptedIn) {
            _optInStatus = true;
        } else {
            _optInStatus = false;
        }

        // Pass the status on to the library
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        // The library is always updated, even when the status did not change.
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    /**
     * @return The opt-in status - whether usage tracking is enabled or not
     * Boolean is true means usage tracking is enabled. Else false;
     */
    public boolean isOptedIn() {
        // Reflects only the last value set in this process; it starts as false until
        // setPrivacyStatus runs.
        return _optInStatus;
    }

    /**
     * Function to show an alert dialog asking the user to allow usage tracking.
     * @param activity An activity used for visualizing alert dialog to user
     * Uses _cachedActivity to remember which Activity is associated with already existing dialog,
     * so that the dialog is reused when called again from the same Activity.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {

        // A new dialog is built on first use or for a different activity; the old one is dismissed
        // so it doesn't outlive its activity.
        if ( _alertDialog == null || activity != _cachedActivity ) {
            // if the alert dialog was not called before or from different activity
            if (_alertDialog != null) {
                _alertDialog.dismiss();
                _alertDialog = null;
            }
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update local status of the tracker
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                    // The choice is stored before updating the library so a later null call to
                    // setPrivacyStatus reads it back.
                    setPrivacyStatus(true);
                }
            });

            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Update local status of the tracker
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                    setPrivacyStatus(false);
                }
            });
            // Not cancelable, so the user must pick one of the two buttons.
            builder.setCancelable(false);
            _alertDialog = builder.show();
            _cachedActivity = activity;
        } else {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        }

    }

    /**
     * Prefers the analytics tracking id, then the marketing cloud id; may still return null.
     */
    public static String getTrackingIdentifier() {
        String trackingIdentifier = Analytics.getTrackingIdentifier();
        if (trackingIdentifier == null) {
            trackingIdentifier = Visitor.getMarketingCloudId();
        }
        return trackingIdentifier;
    }


    /**
     * Gets device ID(MarketingCloudId/AndroidId) to uniquely identify a user
     * PRIVACY SENSITIVE
     * @return Unique Id of the device
     */
    public String getDeviceId() {
        // Preflight builds never query the analytics library and use ANDROID_ID directly.
        if (MainApplication.isPreflight()) {
            // No tracking calls on preflight build!
            return Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            // If no tracking identifier is available, fall back to android ID.
            String tid = getTrackingIdentifier();
            if ( tid == null ) {
                return Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                return tid;
            }
        }
    }

    /**
     * Forwarded on the handler thread, in order with other events.
     */
    public void setPushIdentifier(String token) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = token;
        sendMessageToLibrary(event);
    }

    // ********************************* Analytics Reporter methods ************************************

    /**
     * Reports an 'Action' event to Adobe Analytics
     * @param eventName           Name of the action to report.
     * @param eventData        The passed data that may affect the reported activity.
     */
    public void trackAction(final String eventName, Map<String, Object>... eventData) {
        // With no maps the array is empty, not null, so an empty map is produced.
        Map<String, Object> data = combineMetrics(eventData);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, eventName, data));
    }

    /**
     * Reports a screen 'State' event to Adobe Analytics
     * @param stateName           The name of the state to report
     * @param pageName           The name of the page to report
     * @param eventData        The passed data that may affect the reported activity.
     */
    public void trackState(final String stateName, final String pageName, Map<String, Object>... eventData) {
        Map<String, Object> data = combineMetrics(eventData);
        // Both keys carry the state name.
        data.put("dps.state", stateName);
        data.put("dps.event", stateName);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, data, pageName));
    }

    /**
     * Reports a 'Media' event to Adobe Analytics
     * @param eventName           Name of the media event.
     * @param eventData        The passed data that may affect the reported activity.
     */
    public void trackMedia(final String eventName, Map<String, Object>... eventData) {
        Map<String, Object> data = combineMetrics(eventData);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, data));
    }

    /** Initializes the analytics library with the given context */
    public void trackApplicationLaunched(Context context) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        sendMessageToLibrary(event);
    }

    /**
     * @param activity Called when an activity has been "resumed".  The resumed activity will run
     * immediately after this call and so comprises the origin of the action.
     */
    public void onActivityResume(Activity activity) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }

    /** Specifies that the current activity has either been minimized or backgrounded */
    public void onActivityPause() {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    /**
     * toString gives the value reported as dps.rich.destination.
     */
    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;
        UrlDestination(String destination) {
            _destination = destination;
        }

        @Override
        public String toString() {
            return _destination;
        }
    }

    /**
     * Tracks tap on detected URL.
     * eventData will be updated with the URL and its destination; if no eventData is given,
     * the rich type is set to OverlayType.APPLICATION.
     * @param url URL that gets tracked.
     * @param urlDestination Enum value indicating whether in browser or in app viewer.
     * @param eventData Other values to track.
     */
    public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... eventData) {
        // Only a null array gives null here; calling with no maps still gives a non-null empty
        // map.
        Map<String, Object> data = combineMetrics(eventData);
        if (data == null || eventData.length == 0) {
            data = new ConcurrentHashMap<>();
            data.put("dps.rich.type", OverlayType.APPLICATION);
        }

        // A null url or destination makes ConcurrentHashMap throw here.
        data.put("dps.rich.url", url);
        data.put("dps.rich.destination", urlDestination);

        trackAction("URLClick", data);
    }

    /** Pass the reported data to a handler thread to report the event
     * @param event - The event to report
     */
    private void sendMessageToLibrary(AnalyticsEvent event) {
        // Start the thread lazily only when sending first message.
        synchronized (_handlerLock) {
            // The handler thread is created once, lazily, under the lock so concurrent first calls
            // don't start two threads.
            if (!_isHandlerInitialized) {
                _analyticsHandler = new AnalyticsEventHandler();
                _isHandlerInitialized = true;
            }
        }
        // Network and orientation are captured on the calling thread at send time, not when the
        // event is processed.
        event.addNetwork(_networkUtils.isOnline());
        event.addOrientation(_deviceUtils.getCurrentOrientation());
        if (event.eventData != null) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
                    event.type, event.eventName, event.eventData.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data",
                    event.type, event.eventName);
        }
        Message msg = new Message();
        msg.what = 1; // what to tell the thread what to do in handleMessage
        msg.obj = event;
        // Read outside the lock; that is fine only because it is assigned once and never reset.
        _analyticsHandler.sendMessage(msg);
    }

    /**
     * Merges all the given map objects.
     * @param maps - any number of maps.
     * @return A map that merges all the given maps.
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... maps) {
        Map<String, Object> combinedMap = null;

        if (maps != null) {
            combinedMap = new ConcurrentHashMap<>();
            for (Map<String, Object> map : maps) {
                // Later maps override earlier ones on duplicate keys; a null map, key or value
                // throws.
                combinedMap.putAll(map);
            }
        }

        return combinedMap;
    }

}
