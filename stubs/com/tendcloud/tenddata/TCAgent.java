/*
 * Stand-in: TalkingData's analytics SDK. The app reports events here; this stand-in only keeps
 * them in the log, and sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    /**
     * Ignored here; TalkingData's SDK then reports the app's uncaught exceptions.
     */
    public static void setReportUncaughtExceptions(boolean report) {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, Object> map) {
        Log.d(TAG, eventId + " " + label + " " + map);
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
