// Stand-in for the monitoring agent's trace: a small replacement, no monitoring service.
package com.newrelic.agent.android.tracing;

/**
 * Holds nothing in this stub, unlike the agent's Trace, which records a traced method's timing.
 */
public class Trace {
}
