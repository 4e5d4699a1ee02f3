// Stand-in for the monitoring agent's foreground tracker: a small replacement, no monitoring service.
package com.newrelic.agent.android.background;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts started screens; the app is in the foreground while the count is above zero. */
public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor _instance = new ApplicationStateMonitor();

    private final AtomicInteger _startedCount = new AtomicInteger();

    public static ApplicationStateMonitor getInstance() {
        return _instance;
    }

    public void activityStarted() {
        _startedCount.incrementAndGet();
    }

    public void activityStopped() {
        _startedCount.decrementAndGet();
    }
}
