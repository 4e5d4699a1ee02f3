// Stand-in for the sign-in SDK's logout observer: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {

    void onSuccess();

    void onError(AdobeAuthException authError);
}
