/*
 * Stand-in: Sina Weibo SDK utilities: the app's signature hash and the redirect URL's parameters.
 */
package com.sina.weibo.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.security.MessageDigest;

public final class Utility {
    private Utility() {
    }

    /** MD5 (hex) of the package's first signature; "" when it has none. */
    public static String getSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The query and fragment parameters of a URL. */
    public static Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    bundle.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        return bundle;
    }
}
