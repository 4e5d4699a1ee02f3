// Stand-in for the sign-in SDK's session helper: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * Reports sign-in and sign-out results to its callback from onCreate until onDestroy. The stand-in
 * reports them directly, so no result comes back through onActivityResult.
 */
public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException e);
    }

    private final IAdobeAuthStatusCallback _statusCallback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback statusCallback) {
        _statusCallback = statusCallback;
    }

    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager.sharedAuthManager().addStatusCallback(_statusCallback);
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().removeStatusCallback(_statusCallback);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
