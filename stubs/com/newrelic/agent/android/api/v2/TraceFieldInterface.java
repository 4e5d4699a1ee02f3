// Stand-in for the monitoring agent's trace field interface: a small replacement, no monitoring service.
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {

    void _nr_setTrace(Trace trace);
}
