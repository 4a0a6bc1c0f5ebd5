/*
 * Stand-in: the app's account API (/api), the server that HTTPInterface talks to. It keeps real
 * state: users (phone, uid, SIP number, password, free and paid minutes) and the SMS codes it has
 * "sent". It answers the sdk* commands in the XML that com.garlero.http.parse reads, checks each
 * request's signature and decodes passwords the way HTTPUtil and EncryptUtil make them. A code
 * "sent by SMS" is printed to the log (System.out), as an SMS gateway would deliver it. Like the
 * real account server, it provisions each user's XMPP account (SIP number, password as the app
 * sends it) on the XMPP server, Debian's prosody, through host/prosody.sh.
 *
 * Result codes: 1 OK, 301 already registered, 303/304 not registered, 402 wrong password,
 * 502 wrong code, 503 too many codes, 101 missing parameter, 102 bad signature, 103 unknown
 * command, 201 password not decodable.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class AccountApi {
    /** The keys that the app holds (HTTPInterface's sign key, HTTPUtil's DES key). */
    static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    static final String DES_KEY = "DESKEY_PLACEHOLDER";
    /** Minutes a new user gets. */
    public static final int NEW_USER_MINUTES = 60;
    /** Codes one phone may be sent. */
    public static final int MAX_CODES = 5;

    private static final class User {
        String phone;
        String uid;
        String number;
        String pwdMd5; // upper-case MD5 of the password, as the app sends it
        int free;
        int paid;
    }

    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, String> codes = new LinkedHashMap<String, String>();
    private static final Map<String, Integer> codeCounts = new LinkedHashMap<String, Integer>();
    private static int nextUid = 100001;
    private static final SecureRandom random = new SecureRandom();

    private AccountApi() {
    }

    // ---- state that the start, the tests and the other stand-ins use ----

    /** Adds a user with this password and the new-user minutes; returns the uid. */
    public static String addUser(String phone, String password) {
        return addUser(phone, password, null, NEW_USER_MINUTES);
    }

    /** Adds (or replaces) a user; uid null picks the next one. Returns the uid. */
    public static synchronized String addUser(String phone, String password, String uid, int minutes) {
        User u = new User();
        u.phone = phone;
        u.uid = uid != null ? uid : String.valueOf(nextUid++);
        u.number = "95013" + u.uid;
        u.pwdMd5 = password == null ? null : md5(password);
        u.free = minutes;
        users.put(phone, u);
        xmppAccount(u);
        return u.uid;
    }

    /** Runs host/prosody.sh, the XMPP server on loopback: "start", or "register", NUMBER, PASSWORD. */
    public static void prosody(String... args) {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = "host/prosody.sh";
        System.arraycopy(args, 0, cmd, 2, args.length);
        try {
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("prosody.sh failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's XMPP account, registered (or re-set) with the password that it signs in with. */
    private static void xmppAccount(User u) {
        if (u.pwdMd5 != null) {
            prosody("register", u.number, u.pwdMd5);
        }
    }

    public static synchronized boolean exists(String phone) {
        return users.containsKey(phone);
    }

    /** The user by phone, SIP number or uid. */
    private static User user(String key) {
        if (key == null) {
            return null;
        }
        User u = users.get(key);
        if (u == null) {
            for (User v : users.values()) {
                if (key.equals(v.number) || key.equals(v.uid)) {
                    return v;
                }
            }
        }
        return u;
    }

    public static synchronized String uid(String phoneOrNumber) {
        User u = user(phoneOrNumber);
        return u == null ? null : u.uid;
    }

    /** The SIP number that sdkgetuserinfo gives ("95013" + uid). */
    public static synchronized String number(String phoneOrUid) {
        User u = user(phoneOrUid);
        return u == null ? null : u.number;
    }

    /** The password as the app signs in to SIP/XMPP with it: MD5 of the password, upper case. */
    public static synchronized String password(String phoneOrNumber) {
        User u = user(phoneOrNumber);
        return u == null ? null : u.pwdMd5;
    }

    /** Free plus paid minutes left. */
    public static synchronized int minutes(String phoneOrNumber) {
        User u = user(phoneOrNumber);
        return u == null ? 0 : u.free + u.paid;
    }

    /** Adds n free minutes; a negative n spends, free minutes first, then paid ones. */
    public static synchronized void addMinutes(String phoneOrNumber, int n) {
        User u = user(phoneOrNumber);
        if (u == null) {
            return;
        }
        if (n >= 0) {
            u.free += n;
        } else {
            int spend = Math.min(-n, u.free + u.paid);
            int fromFree = Math.min(spend, u.free);
            u.free -= fromFree;
            u.paid -= spend - fromFree;
        }
    }

    public static synchronized void addPaidMinutes(String phoneOrNumber, int n) {
        User u = user(phoneOrNumber);
        if (u != null) {
            u.paid += n;
        }
    }

    /** The last code sent to this phone, or null. */
    public static synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    // ---- the HTTP side ----

    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = LocalServer.params(ex);
        String xml;
        synchronized (AccountApi.class) {
            xml = answer(p);
        }
        LocalServer.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + xml + "</response>");
    }

    private static String result(int code) {
        return "<result>" + code + "</result>";
    }

    private static String answer(Map<String, String> p) {
        if (!signed(p)) {
            return result(102);
        }
        String cmd = p.get("cmd");
        if ("sdkgetcode".equals(cmd)) {
            return getCode(p.get("phone"), p.get("type"));
        } else if ("sdkcheckcode".equals(cmd)) {
            return checkCode(p.get("phone"), p.get("type"), p.get("code"));
        } else if ("sdkregorlogin".equals(cmd)) {
            return regOrLogin(p.get("name"), p.get("code"));
        } else if ("sdksetpwd".equals(cmd)) {
            return setPwd(p.get("phone"), p.get("newpwd"));
        } else if ("sdkgetuserinfo".equals(cmd)) {
            return userInfo(p);
        } else if ("sdkgetusablebizdetail".equals(cmd)) {
            return bizDetail(p.get("uid"));
        }
        return result(103);
    }

    /** sign = MD5(params but sign, sorted by name, "k=v&" each, then "key=" + sign key), upper case. */
    private static boolean signed(Map<String, String> p) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(p);
        String sign = sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(SIGN_KEY);
        return sign != null && sign.equals(md5(sb.toString()));
    }

    private static String getCode(String phone, String type) {
        if (phone == null || !("1".equals(type) || "2".equals(type))) {
            return result(101);
        }
        boolean registered = users.containsKey(phone);
        if ("2".equals(type) && !registered) {
            return result(304);
        }
        int count = codeCounts.containsKey(phone) ? codeCounts.get(phone) : 0;
        if (count >= MAX_CODES) {
            return result(503);
        }
        codeCounts.put(phone, count + 1);
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        System.out.println("[SMS to " + phone + "] 您的验证码是 " + code);
        // A registered number still gets its code (it can sign in with it), and is told so.
        return result("1".equals(type) && registered ? 301 : 1);
    }

    private static String checkCode(String phone, String type, String code) {
        if (phone == null || code == null) {
            return result(101);
        }
        if (!code.equals(codes.get(phone))) {
            return result(502);
        }
        if ("2".equals(type) && !users.containsKey(phone)) {
            return result(303);
        }
        return result(1);
    }

    private static String regOrLogin(String phone, String code) {
        if (phone == null || code == null) {
            return result(101);
        }
        if (!code.equals(codes.get(phone))) {
            return result(502);
        }
        codes.remove(phone);
        User u = users.get(phone);
        if (u == null) {
            addUser(phone, null);
            u = users.get(phone);
        }
        return result(1) + "<uid>" + u.uid + "</uid><number>" + u.number + "</number>";
    }

    private static String setPwd(String phone, String newpwd) {
        if (phone == null || newpwd == null) {
            return result(101);
        }
        User u = users.get(phone);
        if (u == null) {
            return result(304);
        }
        String pwd = desDecode(newpwd);
        if (pwd == null) {
            return result(201);
        }
        u.pwdMd5 = pwd;
        xmppAccount(u);
        return result(1);
    }

    private static String userInfo(Map<String, String> p) {
        User u = p.containsKey("uid") ? user(p.get("uid")) : p.containsKey("name") ? users.get(p.get("name")) : user(p.get("number"));
        if (p.get("password") == null) {
            return result(101);
        }
        if (u == null) {
            return result(303);
        }
        String pwd = desDecode(p.get("password"));
        if (pwd == null) {
            return result(201);
        }
        if (!pwd.equals(u.pwdMd5)) {
            return result(402);
        }
        return result(1) + "<uid>" + u.uid + "</uid><number>" + u.number + "</number>";
    }

    private static String bizDetail(String uid) {
        User u = user(uid);
        if (uid == null || uid.isEmpty()) {
            return result(101);
        }
        if (u == null) {
            return result(304);
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        String expire = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        StringBuilder sb = new StringBuilder(result(1));
        sb.append("<freeduration>").append(u.free).append("</freeduration>");
        sb.append("<payduration>").append(u.paid).append("</payduration>");
        sb.append("<freewares>");
        if (u.free > 0) {
            sb.append(ware("赠送时长", u.free, expire));
        }
        sb.append("</freewares><paywares>");
        if (u.paid > 0) {
            sb.append(ware("充值时长", u.paid, expire));
        }
        return sb.append("</paywares>").toString();
    }

    private static String ware(String name, int minutes, String expire) {
        return "<ware><name>" + name + "</name><duration>" + minutes + "</duration><expiredate>" + expire + "</expiredate></ware>";
    }

    // ---- the app's encodings, mirrored ----

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES/ECB/PKCS5 with the first 8 bytes of the key, from Base64; null when it does not decode. */
    private static String desDecode(String data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
