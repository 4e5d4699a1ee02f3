// Stand-in for the analytics SDK's visitor id service: a small replacement, no analytics service.
package com.adobe.mobile;

public class Visitor {

    public static String getMarketingCloudId() {
        return Config.storedId("marketingCloudId");
    }
}
