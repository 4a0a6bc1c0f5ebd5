/*
 * Stand-in: the recharge service (PAConfig "rechrageUrl", POST /recharge) that grants free
 * minutes for the daily login, the first setup and the four shares. It checks the request's
 * HMAC-SHA1 signature (hex of HMAC-SHA1(timestamp + nonce) keyed by the channel's token key, as
 * util.SignUtil makes it), grants the daily login once per account and day and every other channel
 * once per account, adds the minutes through AccountApi, and replies with the JSON RechargeThread
 * parses: status "1" granted, "2" already granted, "3" refused, plus the account's four share flags
 * ("1" = granted).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;


public final class RechargeApi {
    /** channel code -> token key the app signs with, and minutes granted. */
    private static final Map<String, String> KEYS = new HashMap<String, String>();
    private static final Map<String, Integer> MINUTES = new HashMap<String, Integer>();

    static {
        channel("android_login", "vplgn52731406", 20);
        channel("android_firstSetup", "vpfst83164529", 60);
        channel("android_share_sms_friends", "clywm68152148", 10);
        channel("android_share_wenbo", "toyjx32750572", 10);
        channel("android_share_wenxin_friends", "rxwnp12249303", 10);
        channel("android_share_wenxin_moments", "segab68432181", 10);
    }

    /** phone -> grants made: the channel, and for the daily login the channel and day. */
    private static final Map<String, Set<String>> GRANTED = new HashMap<String, Set<String>>();

    private RechargeApi() {
    }

    private static void channel(String code, String key, int minutes) {
        KEYS.put(code, key);
        MINUTES.put(code, minutes);
    }

    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = LocalServer.params(ex);
        String phone = p.get("phoneNumber");
        String channel = p.get("channelCode");
        String key = channel == null ? null : KEYS.get(channel);
        String status;
        Set<String> granted;
        synchronized (GRANTED) {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            granted = GRANTED.computeIfAbsent(phone, k -> new HashSet<String>());
            if (key == null || phone == null || !AccountApi.exists(phone)
                    || !LocalServer.hmacSha1(p.get("timestamp") + p.get("nonce"), key).equals(p.get("signature"))) {
                status = "3";
            } else if (!granted.add("android_login".equals(channel) ? channel + "|" + day : channel)) {
                status = "2";
            } else {
                AccountApi.addMinutes(phone, MINUTES.get(channel));
                status = "1";
            }
        }
        String json = "{\"resultMessage\":{\"status\":\"" + status + "\""
                + ",\"shareWenbo\":\"" + flag(granted, "android_share_wenbo") + "\""
                + ",\"shareWenxinMoments\":\"" + flag(granted, "android_share_wenxin_moments") + "\""
                + ",\"shareWenxinFriends\":\"" + flag(granted, "android_share_wenxin_friends") + "\""
                + ",\"shareSMSFriends\":\"" + flag(granted, "android_share_sms_friends") + "\"}}";
        LocalServer.reply(ex, 200, "application/json;charset=UTF-8", json);
    }

    private static String flag(Set<String> granted, String channel) {
        return granted.contains(channel) ? "1" : "0";
    }
}
