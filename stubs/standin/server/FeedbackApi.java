/*
 * Stand-in: the feedback service (PAConfig "feebback_url", POST /feedback). It checks the
 * request's signature, the lower-case hex of HMAC-SHA1(timestamp + nonce) keyed by the app's
 * feedback key (as util.SignUtil makes it), and that feedBackinfo is not empty; it stores the
 * accepted feedback and replies with the JSON CommitFeedbackThread parses: resultCode "0"
 * stored, "1" refused.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public final class FeedbackApi {
    private static final String KEY = "YOUR_HMAC_KEY";
    private static final List<Map<String, String>> STORED = new ArrayList<Map<String, String>>();

    private FeedbackApi() {
    }

    /** The feedback stored so far, oldest first (each the request's parameters). */
    public static synchronized List<Map<String, String>> stored() {
        return new ArrayList<Map<String, String>>(STORED);
    }

    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = LocalServer.params(ex);
        String info = p.get("feedBackinfo");
        String code = "1";
        if (LocalServer.hmacSha1(p.get("timestamp") + p.get("nonce"), KEY).equals(p.get("signature"))
                && info != null && !info.trim().isEmpty()) {
            synchronized (FeedbackApi.class) {
                STORED.add(p);
            }
            code = "0";
        }
        LocalServer.reply(ex, 200, "application/json;charset=UTF-8",
                "{\"resultMessage\":{\"resultCode\":\"" + code + "\"}}");
    }}
