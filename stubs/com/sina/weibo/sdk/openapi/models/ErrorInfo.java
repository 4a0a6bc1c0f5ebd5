/*
 * Stand-in: Sina Weibo SDK error reply ({"error": ..., "error_code": ...}); null if not JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    public String error;
    public String error_code;

    public static ErrorInfo parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            ErrorInfo info = new ErrorInfo();
            // Unlike the SDK's ErrorInfo, this stub keeps no request field.
            info.error = o.optString("error");
            info.error_code = o.optString("error_code");
            return info;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
