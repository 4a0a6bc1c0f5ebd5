/*
 * Stand-in: NetworkBench's HTTP instrumentation. It hands each request on to the client's own
 * execute, unmeasured.
 */
package com.networkbench.agent.impl.instrumentation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class NBSInstrumentation {
    public static HttpResponse execute(HttpClient client, HttpUriRequest request)
            throws IOException, ClientProtocolException {
        return client.execute(request);
    }
}
