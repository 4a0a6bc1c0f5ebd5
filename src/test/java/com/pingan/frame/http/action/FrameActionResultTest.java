/*
 * Sends HttpActionRequests through HttpConnector to the local server's /frame/action, whose "form"
 * parameter picks the reply format. It checks how each result type turns the body into response
 * data: decrypted text, a parsed XML map, or raw text. The send helper blocks the test thread on a
 * one-slot queue that onHttpFinish fills, so each asynchronous request reads like a plain call.
 */
package com.pingan.frame.http.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.pingan.frame.datahandle.PADataHandler;
import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.util.PAHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.host.Host;
import standin.server.LocalServer;

/** The action's result forms, through the connector against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FrameActionResultTest {
    private static final String URL = LocalServer.BASE + "/frame/action";

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
    }

    /**
     * Both parameters are always sent, as empty strings when unused. For the des form, session
     * names the session whose key the server encrypts with, which may differ from the key the
     * request decrypts with.
     */
    private static HttpActionResponse send(HttpActionRequest request, String form, String session) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("form", form);
        params.put("session", session);
        request.setParamData(params);
        BlockingQueue<HttpResponse> done = new ArrayBlockingQueue<HttpResponse>(1);
        request.setHttpListener(new HttpProgressListener() {
            public void onHttpBegin(HttpRequest httpRequest) {
            }

            public void onProgress(HttpRequest httpRequest, float percent, long excuteLength, long sumLength) {
            }

            public void onHttpFinish(HttpResponse response) {
                done.add(response);
            }
        });
        HttpConnector.sendHttpRequest(request);
        // If no finish arrives within 5 seconds, poll gives null, and the method returns null.
        return (HttpActionResponse) done.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void compressed3DesResultIsUncompressedAndDecryptedWithTheSessionKey() throws Exception {
        HttpActionRequest request = new HttpActionRequest(URL, "GET");
        // The second argument is the friend session whose key decrypts the uncompressed body.
        request.setResultType(HttpActionRequest.RESULT_TYPE_UNCOMPRESS_STRING, "friend-session-1");
        HttpActionResponse response = send(request, "des", "friend-session-1");
        assertEquals(0, response.getStateCode());
        assertEquals("ok", new JSONObject((String) response.getResponseData()).getString("msg"));

        // another session's key cannot decrypt it: the raw bytes come back as text
        request = new HttpActionRequest(URL, "GET");
        // The reply is encrypted for session 1 but decrypted with session 2's key. The state is
        // still 0, but the data is the undecrypted text, without the JSON field.
        request.setResultType(HttpActionRequest.RESULT_TYPE_UNCOMPRESS_STRING, "friend-session-2");
        response = send(request, "des", "friend-session-1");
        assertEquals(0, response.getStateCode());
        assertFalse(((String) response.getResponseData()).contains("\"msg\""));

        // without a friendSession the request is not sent
        request = new HttpActionRequest(URL, "GET");
        // With no friend session given, the request ends with STATE_INCOMPLETE instead of being
        // sent.
        request.setResultType(HttpActionRequest.RESULT_TYPE_UNCOMPRESS_STRING);
        assertEquals(HttpResponse.STATE_INCOMPLETE, send(request, "des", "friend-session-1").getStateCode());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void xmlResultIsReadByPADataHandler() throws Exception {
        // With no result type set, the xml reply arrives as a PAHashMap keyed by element name.
        HttpActionResponse response = send(new HttpActionRequest(URL, "POST"), "xml", "");
        PAHashMap<String, Object> map = (PAHashMap<String, Object>) response.getResponseData();
        assertEquals("0", map.get("code"));
        assertEquals("/frame/action", map.get("path"));

        PADataHandler handler = new PADataHandler();
        // Nested elements become nested PAHashMaps, and a name repeated under one parent becomes a
        // list of its texts in document order.
        handler.parseData("<r><a>1</a><b><c>2</c></b><d>3</d><d>4</d></r>".getBytes("UTF-8"));
        map = handler.getObjectMap();
        assertEquals("1", map.get("a"));
        assertEquals("2", ((PAHashMap<String, Object>) map.get("b")).get("c"));
        assertEquals(Arrays.asList("3", "4"), map.get("d"));
    }

    @Test
    public void textResultAndServerError() throws Exception {
        HttpActionRequest request = new HttpActionRequest(URL, "GET");
        // RESULT_TYLE_STRING returns the body as-is, here the server's semicolon-separated text
        // form.
        request.setResultType(HttpActionRequest.RESULT_TYLE_STRING);
        assertEquals("code=0;msg=ok;path=/frame/action", send(request, "text", "").getResponseData());

        // A path with no file behind it gives STATE_NET_ERROR rather than empty data.
        request = new HttpActionRequest(LocalServer.BASE + "/frame/files/none.txt", "GET");
        assertEquals(HttpResponse.STATE_NET_ERROR, send(request, "json", "").getStateCode());
    }
}
