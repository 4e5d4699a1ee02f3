// Stand-in for the push SDK's connection result codes: a plain stand-in, no push service.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
