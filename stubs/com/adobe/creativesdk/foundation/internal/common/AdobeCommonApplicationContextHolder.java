// Stand-in for the sign-in SDK's application context holder: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public class AdobeCommonApplicationContextHolder {

    private static final AdobeCommonApplicationContextHolder _sharedHolder = new AdobeCommonApplicationContextHolder();

    private volatile Context _applicationContext;

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return _sharedHolder;
    }

    public void setApplicationContext(Context context) {
        _applicationContext = context;
    }

    public Context getApplicationContext() {
        return _applicationContext;
    }
}
