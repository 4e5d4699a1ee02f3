// Stand-in for the sign-in SDK's auth manager: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the signed-in session in memory. Sign-in always succeeds once the application gives client
 * credentials: it issues a random access token and a profile whose fields come from the system
 * properties signin.adobeId, signin.displayName and signin.email, else from the client id.
 */
public class AdobeAuthManager {

    private static final AdobeAuthManager _sharedAuthManager = new AdobeAuthManager();

    private final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> _statusCallbacks = new CopyOnWriteArrayList<>();
    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<>();
    private volatile String _accessToken;
    private volatile AdobeAuthUserProfile _userProfile;

    public static AdobeAuthManager sharedAuthManager() {
        return _sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return _accessToken != null;
    }

    public AdobeAuthUserProfile getUserProfile() {
        return _userProfile;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver observer) {
        if (observer != null && !_logoutClients.contains(observer)) {
            _logoutClients.add(observer);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver observer) {
        _logoutClients.remove(observer);
    }

    public void addStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        if (callback != null && !_statusCallbacks.contains(callback)) {
            _statusCallbacks.add(callback);
        }
    }

    public void removeStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        _statusCallbacks.remove(callback);
    }

    public void login() {
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        if (!(context instanceof IAdobeAuthClientCredentials)) {
            notifyStatus(AdobeAuthStatus.AdobeAuthLoginAttemptFailed, new AdobeAuthException("No client credentials"));
            return;
        }
        String clientId = ((IAdobeAuthClientCredentials) context).getClientID();
        String adobeId = System.getProperty("signin.adobeId", clientId);
        _userProfile = new AdobeAuthUserProfile(adobeId,
                System.getProperty("signin.displayName", adobeId),
                System.getProperty("signin.email", adobeId + "@localhost"));
        _accessToken = UUID.randomUUID().toString();
        notifyStatus(AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    public void logout() {
        if (!isAuthenticated()) {
            AdobeAuthException error = new AdobeAuthException("Not signed in");
            notifyStatus(AdobeAuthStatus.AdobeAuthLogoutAttemptFailed, error);
            for (IAdobeAuthLogoutObserver observer : _logoutClients) {
                observer.onError(error);
            }
            return;
        }
        _accessToken = null;
        _userProfile = null;
        notifyStatus(AdobeAuthStatus.AdobeAuthLoggedOut, null);
        for (IAdobeAuthLogoutObserver observer : _logoutClients) {
            observer.onSuccess();
        }
    }

    private void notifyStatus(AdobeAuthStatus status, AdobeAuthException e) {
        for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : _statusCallbacks) {
            callback.call(status, e);
        }
    }
}
