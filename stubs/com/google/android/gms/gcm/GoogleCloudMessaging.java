// Stand-in for the push SDK's messaging constants: a plain stand-in, no push service.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
