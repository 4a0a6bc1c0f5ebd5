/*
 * Stand-in: the GIPS voice engine's Java audio-device glue class (a device library that ships
 * with the native engine). Only the member GIPSVoice sets; the native engine does not load here,
 * so VoiceCore falls back to SimpleVoice.
 */
package com.garlero.voice.gips;

import android.content.Context;

public class AudioDeviceAndroid {
    public static Context _context;
}
