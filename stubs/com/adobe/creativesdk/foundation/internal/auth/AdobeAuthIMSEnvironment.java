// Stand-in for the sign-in SDK's identity service environments: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentStageUS
}
