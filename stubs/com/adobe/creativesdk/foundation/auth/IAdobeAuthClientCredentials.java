// Stand-in for the sign-in SDK's client credentials interface: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();
}
