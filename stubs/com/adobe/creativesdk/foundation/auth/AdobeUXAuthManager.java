// Stand-in for the sign-in SDK's UI auth manager: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager _sharedAuthManager = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return _sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    /** Signs in at once; no sign-in screen is shown. */
    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login();
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
