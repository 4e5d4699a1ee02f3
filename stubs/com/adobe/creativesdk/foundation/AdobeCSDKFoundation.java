// Stand-in for the sign-in SDK's foundation entry point: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public class AdobeCSDKFoundation {

    /** Keeps the application context; sign-in reads the client credentials from it. */
    public static void initializeCSDKFoundation(Context context) {
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder()
                .setApplicationContext(context.getApplicationContext());
    }
}
