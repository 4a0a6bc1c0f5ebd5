/*
 * Stand-in: Sina Weibo SDK client checks. The intent for the client's SSO screen passes only
 * if some installed app answers it (none does here).
 */
package com.sina.weibo.sdk.utils;

import android.content.Context;
import android.content.Intent;

public final class SecurityHelper {
    private SecurityHelper() {
    }

    public static boolean validateAppSignatureForIntent(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Any non-null reply passes here, while the SDK also checks that the reply came from the Weibo
     * client and matches that client's signature.
     */
    public static boolean checkResponseAppLegal(Context context, Intent data) {
        return data != null;
    }
}
