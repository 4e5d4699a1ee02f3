// Stand-in for the sign-in SDK's identity management service: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService _sharedInstance = new AdobeAuthIdentityManagementService();

    private volatile AdobeAuthIMSEnvironment _environment;

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return _sharedInstance;
    }

    public void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    /** The token issued at sign-in, or null when signed out. */
    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
