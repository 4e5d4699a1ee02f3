package br.com.galvidor.shelf.extra.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.metrics.AppMetrics;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

/**
 * Handler for the Thread that sends events to Adobe Analytics
 */
public class AnalyticsEventHandler extends HandlerThread {

    /** Handler for the AnalyticsEventHandler Thread */
    private final Handler _handler;

    /** Whether tracking events are forwarded to the library */
    private boolean _isAnalyticsEnabled = false;

    /** Remembers whether or not PrivacyStatus of the library has been updated or not */
    private boolean _isPrivacyStatusUpdated = false;

    /**
     * Boolean that is used to enable/disable debug logs in library.
     */
    private boolean _isDebugLogging = false;

    /** Instantiates the Thread */
    public AnalyticsEventHandler() {
        //create a HandlerThread to handle the analytics calls separate from the UI thread
        super("AnalyticsEventHandler"); // constructor parameter is thread name
        // The looper only exists once the thread is running; getLooper() blocks until it is ready,
        // so start() has to come first.
        start(); // must be called before creating a Handler below
        // This handler runs all the time during the app life
        _handler = new AnalyticsHandler(getLooper()); // Create an instance of the Handler
    }

    /** Posts a message to the handler of this thread */
    public void sendMessage(Message message) {
        // Messages run one at a time on this thread in the order posted, so launch, privacy and
        // tracking calls are applied in sequence.
        _handler.sendMessage(message);
    }

    // Subclass of a Handler
    private class AnalyticsHandler extends Handler {
        public AnalyticsHandler(Looper looper) { // a looper will need to be provided to this constructor
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // processing of a message
            if (msg.what != 1) {
                // Only what == 1 is accepted; AnalyticsTracker.sendMessageToLibrary always sets
                // that value.
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }
            // No tracking calls on preflight build!
            if (MainApplication.isPreflight()) {
                // Do nothing here.
            } else {
                // The message object must be an AnalyticsEvent; anything else fails the cast on
                // this thread.
                AnalyticsEvent event = (AnalyticsEvent) msg.obj;
                AnalyticsEvent.EventType eventType = event.getEventType();
                switch (eventType) {
                    case ACTION:
                        trackAction(event);
                        break;

                    case STATE:
                        trackState(event);
                        break;

                    case APP_LAUNCH:
                        // APP_LAUNCH must be handled before tracking calls do anything, because
                        // only initAnalytics or a privacy update enables forwarding.
                        initAnalytics(event);
                        break;

                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;

                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;

                    case MEDIA:
                        trackMedia(event);
                        break;

                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;

                    case SET_PUSH_IDENTIFIER:
                        setPushIdentifier(event);
                        break;

                    default:
                        throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                }
            }
        }

        // ACTION Event Sub-type

        // ********************************* Analytics Reporter methods ************************************

        private boolean isStartupEvent(String eventName) {
            // Exact, case-sensitive match; a null name throws here.
            return ((eventName.compareTo("AppStartup") == 0) || (eventName.compareTo("AppInstall") == 0));
        }

        /** Initializes the Adobe library with the given context */
        private void initAnalytics(AnalyticsEvent event) {
            Context context = event.getContextForAnalytics();

            Config.setContext(context);
            Config.setSmallIconResourceId(R.drawable.ic_announcement_white);

            // Enabled by default on launch unless an explicit choice or a stored opt-out below
            // says otherwise.
            _isAnalyticsEnabled = !_isPrivacyStatusUpdated || _isAnalyticsEnabled;

            // An explicit choice from SET_PRIVACY wins, so a later launch never resets it to
            // unknown.
            if (!_isPrivacyStatusUpdated) {
                // A stored opt-out is kept and tracking stays off; any other status is reset to
                // unknown.
                if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                } else {
                    _isAnalyticsEnabled = false;
                }
            }
            Config.setDebugLogging(_isDebugLogging);
        }

        private void setPushIdentifier(AnalyticsEvent event) {
            // Passed through as given, including null.
            Config.setPushIdentifier(event.pushIdentifier);
        }

        /** Logs Adobe's Analytics 'trackState' call */
        private void trackState(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        /** Logs Adobe's Analytics 'trackAction' call */
        private void trackAction(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                // Startup events get the visitor and user ids added to the same map that is sent
                // below.
                if (isStartupEvent(eventName)) {
                    // Adds necessary data for startup event
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", AnalyticsTracker.getTrackingIdentifier());
                    String userID = Config.getUserIdentifier();
                    // The user id key is left out rather than sent as null.
                    if (userID != null) { // adds it only if it exists
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }

                    // For Debugging only
                    DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        // APP_RESUME Event Sub-type

        private void trackResumeLifecycle(AnalyticsEvent event) {
            Activity activity = event.getActivityForAnalytics();
            // Runs even when analytics is disabled, because lifecycle calls are not gated by
            // _isAnalyticsEnabled.
            Config.collectLifecycleData(activity);
        }

        // APP_PAUSE Event Sub-type

        /**
         * Specifies that the current activity has either been minimized or backgrounded
         */
        private void trackPauseLifecycle() {
            Config.pauseCollectingLifecycleData();
        }

        // MEDIA Event Sub-type

        private void trackMedia(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                // MEDIA events must carry videoName, mediaSettings and progress; a missing
                // progress throws when unboxed.
                String videoName = (String)eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings)eventData.get("mediaSettings");
                double progress = (double)((Double)eventData.get("progress"));
                // Unknown media event names are silently ignored.
                if ("VideoStart".equals(eventName)) {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                } else if ("VideoPause".equals(eventName)) {
                    Media.stop(videoName, progress);
                } else if ("VideoResume".equals(eventName)) {
                    Media.play(videoName, progress);
                } else if ("VideoStop".equals(eventName)) {
                    Media.stop(videoName, progress);
                    // Stop is sent before close so the final position is reported for the open
                    // session.
                    Media.close(videoName);
                }
            }
        }

        // SET_PRIVACY Event Sub-type

        private void updatePrivacySettings(AnalyticsEvent event) {
            Boolean optInStatus = event.getEventConfigValue();
            // A null config value throws on unboxing here.
            if (optInStatus) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                _isAnalyticsEnabled = true;
            } else {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                _isAnalyticsEnabled = false;
            }
            // Marks the choice as explicit so initAnalytics leaves the library status alone
            // afterwards.
            _isPrivacyStatusUpdated = true;
        }

    }

}
