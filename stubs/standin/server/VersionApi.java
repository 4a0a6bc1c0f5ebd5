/*
 * Stand-in: the update server. GET /version.xml (PAConfig "versionFileUrl") serves the version
 * file that update.VersionInfoParser reads (VersionCode, VersionName, ForceUpdate as "value"
 * attributes, VersionAddress and VersionLog as text). VersionAddress points back here, at
 * /version.xml/PAVoipPhoneTrunk-<code>.apk, which serves a placeholder APK file for the download.
 * The published version starts as the app's own (1, "1.0"); setVersion publishes another.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class VersionApi {
    private static int code = 1;
    private static String name = "1.0";
    private static boolean force;
    private static boolean apkServed = true;

    private VersionApi() {
    }

    /** Publishes this version; the APK file is served again. */
    public static synchronized void setVersion(int versionCode, String versionName, boolean forceUpdate) {
        code = versionCode;
        name = versionName;
        force = forceUpdate;
        apkServed = true;
    }

    /** Whether the published version's APK file can be downloaded (404 when not). */
    public static synchronized void setApkServed(boolean served) {
        apkServed = served;
    }

    public static synchronized String apkPath() {
        return "/version.xml/PAVoipPhoneTrunk-" + code + ".apk";
    }

    /** The placeholder APK's bytes. */
    public static synchronized byte[] apk() {
        return ("stand-in APK of version " + name + " (" + code + ")").getBytes(StandardCharsets.UTF_8);
    }

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (VersionApi.class) {
            if (path.equals("/version.xml")) {
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Version>\n"
                        + "  <VersionCode value=\"" + code + "\"/>\n"
                        + "  <VersionName value=\"" + name + "\"/>\n"
                        + "  <ForceUpdate value=\"" + force + "\"/>\n"
                        + "  <VersionAddress>" + LocalServer.BASE + apkPath() + "</VersionAddress>\n"
                        + "  <VersionLog>" + name + "：修复了一些问题，提升了通话质量。</VersionLog>\n"
                        + "</Version>\n";
                LocalServer.reply(ex, 200, "text/xml;charset=UTF-8", xml);
            } else if (apkServed && path.equals(apkPath())) {
                LocalServer.reply(ex, 200, "application/vnd.android.package-archive", apk());
            } else {
                LocalServer.reply(ex, 404, "text/plain", "");
            }
        }
    }
}
