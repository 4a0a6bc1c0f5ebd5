/*
 * Keeps process-wide voice settings in static fields, plus a singleton created on first use that
 * holds the Android Context. VoiceCore reads that context once, in its constructor, so setContext
 * must be called before VoiceCore.getInstance first runs.
 */
package com.garlero.voice;

import android.content.Context;

public class VoiceConfig {

    //docked、headset、bluetooth变量值表示连接的外围设备
    //不为-1的值都表示相应设备处于已连接状态
    public static int docked = -1;
    public static int headset = -1;
    public static int bluetooth = -1;

    //前端电话程序相关配置
    public static final boolean DEFAULT_BLUETOOTH=false;
    public static final float DEFAULT_MICGAIN = 1.0f;
    public static final float DEFAULT_EARGAIN = 1.0f;
    public static final boolean DEFAULT_NODATA = false;
    public static final float DEFAULT_HMICGAIN = 1;
    public static final float DEFAULT_HEARGAIN = 1;
    public static final String DEFAULT_SIPRINGTONE= "";
    public static final boolean DEFAULT_IMPROVE = false;
    public static final boolean DEFAULT_SELECTWIFI = false;

    /**
     * These are setting keys whose names match the DEFAULT_ values above by suffix.
     */
    public static final String CONFIG_EARGAIN = "eargain";
    public static final String CONFIG_BLUETOOTH = "bluetooth";
    public static final String CONFIG_NODATA = "nodata";
    public static final String CONFIG_HMICGAIN = "hmicgain";
    public static final String CONFIG_HEARGAIN = "heargain";
    public static final String CONFIG_RINGTONE = "ringtone";
    public static final String CONFIG_MICGAIN = "micgain";
    public static final String CONFIG_IMPROVE = "improve";
    public static final String CONFIG_SELECTWIFI = "selectwifi";

    /**
     * Gates the debug logging in VoiceCore and GIPSVoice; because it is false by default, those
     * Log calls are skipped.
     */
    public static boolean LOG_ENABLE = false;

    private Context mContext;

    private static VoiceConfig voiceConfig = null;

    /**
     * Created on the first call and shared after that; the instance's only state is the context.
     */
    public static VoiceConfig getInstance() {
        if(voiceConfig == null) {
            voiceConfig = new VoiceConfig();
        }
        return voiceConfig;
    }

    /**
     * Both gain getters return a fixed 1 and read no stored setting or default.
     */
    public static float getMicGain() {
        return 1;
    }

    public static float getEarGain() {
        return 1;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

}
