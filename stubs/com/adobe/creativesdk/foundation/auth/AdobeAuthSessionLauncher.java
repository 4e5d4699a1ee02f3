// Stand-in for the sign-in SDK's login launcher: a plain stand-in, no real sign-in service.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/** Says which activity asked for the sign-in and under which request code. */
public class AdobeAuthSessionLauncher {

    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    public static class Builder {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
