// Stand-in for the sign-in SDK's error type: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {

    public AdobeAuthException(String message) {
        super(message);
    }
}
