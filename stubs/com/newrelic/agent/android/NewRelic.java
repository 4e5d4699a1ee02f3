// Stand-in for the monitoring agent's entry point: a small replacement, no monitoring service; start only logs the settings.
package com.newrelic.agent.android;

import android.content.Context;
import android.util.Log;

public class NewRelic {

    private final String _applicationToken;
    private String _applicationVersion;
    private boolean _interactionTracing = true;
    private boolean _loggingEnabled = true;

    private NewRelic(String applicationToken) {
        _applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public NewRelic withApplicationVersion(String applicationVersion) {
        _applicationVersion = applicationVersion;
        return this;
    }

    public NewRelic withInteractionTracing(boolean interactionTracing) {
        _interactionTracing = interactionTracing;
        return this;
    }

    public NewRelic withLoggingEnabled(boolean loggingEnabled) {
        _loggingEnabled = loggingEnabled;
        return this;
    }

    public void start(Context context) {
        if (_loggingEnabled) {
            Log.i("NewRelic", "Monitoring started for version " + _applicationVersion
                    + ", interaction tracing " + _interactionTracing);
        }
    }
}
