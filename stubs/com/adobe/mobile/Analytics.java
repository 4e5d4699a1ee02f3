// Stand-in for the analytics SDK's tracking calls: a small replacement, no analytics service; calls go to the log.
package com.adobe.mobile;

import java.util.Map;

public class Analytics {

    public static void trackState(String state, Map<String, Object> contextData) {
        Config.log("trackState " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        Config.log("trackAction " + action + " " + contextData);
    }

    public static String getTrackingIdentifier() {
        return Config.storedId("trackingIdentifier");
    }
}
