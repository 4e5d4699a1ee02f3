// Stand-in for the monitoring agent's OkHttp wrapper: a small replacement that calls OkHttp directly.
package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public class OkHttp2Instrumentation {

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    /**
     * Returns OkHttp's own call, unlike the agent's wrapper, which records the request for
     * monitoring.
     */
    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
