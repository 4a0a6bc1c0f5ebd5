/*
 * Runs the audio side of a call through one singleton. It picks the native GIPS engine when the
 * platform SDK is above 6 and that engine's libraries initialize, and the Java SimpleVoice path
 * otherwise, then sends start, stop, mute and speaker calls to whichever engine was chosen.
 * voiceMode is a static shared flag, so the choice made in the constructor steers every later
 * call. Around a GIPS session it raises the voice-call volume and puts it back afterwards, and
 * each start and stop takes and drops the CPU and Wi-Fi locks. Stopping GIPS runs on a background
 * thread that the next start joins.
 */
package com.garlero.voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.common.Util;
import com.garlero.sip.SIPConfig;
import com.garlero.voice.codec.Codecs;
import com.garlero.voice.gips.GIPSVoice;
import com.garlero.voice.simple.RtpStreamReceiver;
import com.garlero.voice.simple.SimpleVoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VoiceCore{
    public final static int VOICE_SIMPLE = 0;
    public final static int VOICE_GIPS = 1;
    public final static int VOICE_SPEEX = 2;
    /**
     * Starts as simple; the constructor overwrites it with the engine it chose.
     */
    public static int voiceMode = VOICE_SIMPLE;

    private static VoiceCore core = null;

    private GIPSVoice gipsVoice = null;
    private SimpleVoice simpleVoice = null;

    private MediaPlayer ringPlayer;

    private boolean isPlayout = true;
    private boolean adjustVolume = false;

    private VoiceConfig voiceConfig = null;
    private Context voiceContext = null;

    /**
     * Voice-call volume saved by maximizeVolume; -1 means there is nothing saved to restore.
     */
    private int curVolume;
    /**
     * True between a start and the next stop; while it is set, start returns early.
     */
    private boolean isStart = false;

    private WifiManager.WifiLock wwLock;
    private PowerManager.WakeLock pwLock;

    /**
     * Thread that runs gipsVoice.stop for the last session; start joins it before a new channel is
     * opened.
     */
    private Thread gipsStop;

    private AudioManager audioManager;
    private int sdkVer;


    /**
     * The constructor calls getSystemService on VoiceConfig's context, so that context must be set
     * before the first call here.
     */
    public static VoiceCore getInstance() {
        if(core == null) {
            core = new VoiceCore();
        }
        return core;
    }

    private VoiceCore() {
        voiceConfig = VoiceConfig.getInstance();
        voiceContext = voiceConfig.getContext();
        // Build.VERSION.SDK holds the API level as text; for example "7" parses to 7, which passes
        // the check below and tries GIPS.
        sdkVer = Integer.parseInt(android.os.Build.VERSION.SDK);
        if (sdkVer > 6) {
            //2.1及以上
            if (gipsVoice == null) {
                gipsVoice = new GIPSVoice(voiceContext);
            }
            // initLib loads the native libraries and initializes the engine; if it returns false,
            // the simple path is used even on newer devices.
            if (gipsVoice.initLib()) {
                voiceMode = VOICE_GIPS;
            } else {
                voiceMode = VOICE_SIMPLE;
            }
        } else {
            //2.0.1及以下
            voiceMode = VOICE_SIMPLE;
        }

        audioManager = (AudioManager) voiceContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean init() {
        return true;
    }

    public boolean start(int port, String remoteAddr, int remotePort, Codecs.Map cm) {
        return start(port, remoteAddr, remotePort, cm, true);
    }

    /**
     * Always returns true, even when the engine fails to start. A second start while running
     * ignores the new address, port and codec; it only turns playout on if the first start had it
     * off. For example, start(..., false) followed by start(..., true) begins GIPS playout without
     * rebuilding the channel.
     */
    public boolean start(int port, String remoteAddr, int remotePort, Codecs.Map cm, boolean playout) {
        // The lock is taken before the early return as well; wakeLock acquires only when no lock
        // is held, so repeated starts take it once.
        wakeLock(true);
        if (playout) {
            Log.v("VoiceCore", "start(playout=true)");
        } else {
            Log.v("VoiceCore", "start(playout=false)");
        }

        if (isStart) {
            if (!isPlayout && playout) {
                if (voiceMode == VOICE_GIPS) {
                    Log.v("VoiceCore", "start:startPlayout");
                    if (gipsVoice != null) {
                        gipsVoice.startPlayout();
                    }
                }
                isPlayout = true;
            }
            return true;
        }
        isPlayout = playout;

        if (voiceMode == VOICE_GIPS) {
            // Saves the current voice-call volume before raising it to the maximum; stop restores
            // it unless adjustVolume was used in between.
            maximizeVolume();
            // Waits for the previous session's stop so that its channel teardown finishes before a
            // new channel is created.
            if (gipsStop != null) {
                try {
                    gipsStop.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // cm.codec.number() is passed as the payload type for the send codec.
            gipsVoice.start(port, remoteAddr, remotePort, cm.codec.number(), playout);
        } else {
            // An existing instance is reused; stop clears it, so each session after a stop builds
            // a fresh instance with the new endpoints.
            if (simpleVoice == null) {
                simpleVoice = new SimpleVoice(port, remoteAddr, remotePort, cm);
            }
            simpleVoice.startMedia();
        }

        if (VoiceConfig.LOG_ENABLE) {
            Log.d("VoiceCore", "start end");
        }
        isStart = true;
        return true;
    }

    public void stop() {
        // The locks are dropped whether or not a session is running.
        wakeLock(false);
        if (VoiceConfig.LOG_ENABLE) {
            Log.d("VoiceCore", "stop...");
        }
        if (isStart) {
            if (VoiceConfig.LOG_ENABLE) {
                Log.d("VoiceCore", "isStart,so stop! ");
            }
            if (voiceMode == VOICE_GIPS) {
                // gipsVoice.stop runs on its own thread, so it may still be running when this
                // method returns. The next start waits for it.
                gipsStop = new Thread() {
                    @Override
                    public void run() {
                        gipsVoice.stop();
                    }
                };
                gipsStop.start();

                // Runs without waiting for the stop thread; it only touches the system stream
                // volume.
                restoreVolume();
            } else {
                if (simpleVoice != null) {
                    simpleVoice.stopMedia();
                    simpleVoice = null;
                }
            }
        }
        // Cleared on every path, so a later start sets up a new session and the next restore
        // starts from no manual adjustment.
        isStart = false;
        adjustVolume = false;
    }

    public void destroy() {
        wakeLock(false);
        // In this class voiceMode becomes VOICE_GIPS only after gipsVoice was created, so
        // terminate stops any session and shuts the native engine down.
        if(voiceMode == VOICE_GIPS){
            gipsVoice.terminate();
        }
    }

    /**
     * Returns the call controls to their defaults for the next call: earpiece, microphone unmuted,
     * and the saved volume restored at the next stop.
     */
    public void reset() {
        adjustVolume = false;
        setSpeaker(false);
        setMute(false);
    }

    public void setSpeaker(boolean isSpeakerOn) {
        if(voiceMode == VOICE_SIMPLE) {
            if (simpleVoice != null) {
                simpleVoice.setSpeaker(isSpeakerOn);
            }
            // On devices whose SIPConfig.devMode starts with "ZTE" the audio mode changes as well:
            // speaker on gives MODE_NORMAL and speaker off gives MODE_IN_CALL.
            if (SIPConfig.devMode.startsWith("ZTE")) {
                setAudioMode(!isSpeakerOn);
            }
        }
        else{
            //gips
            SetPlayoutSpeaker(isSpeakerOn);
        }
    }

    /**
     * Sets the GIPS output gain to 8.0 for the loudspeaker and 1.0 for the earpiece, then routes
     * audio by platform: API 3 and 4 by audio mode alone, Samsung by speakerphone (with the mode
     * as well on API 5 to 7), and all others by speakerphone only. Always returns 0.
     */
    private int SetPlayoutSpeaker(boolean loudspeakerOn) {

        if (loudspeakerOn) {
            gipsVoice.setVolumeRaise(8.0);
        } else {
            gipsVoice.setVolumeRaise(1.0);
        }
        if ((3 == sdkVer) || (4 == sdkVer)) {
            if (loudspeakerOn) {
                // route audio to back speaker
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                // route audio to earpiece
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        } else if (android.os.Build.BRAND.equals("Samsung")
                || android.os.Build.BRAND.equals("samsung")) {
            // samsung android 2.0 - android 2.1
            if ((5 == sdkVer) || (6 == sdkVer) || (7 == sdkVer)) {
                // On Samsung API 5 to 7, MODE_IN_CALL is set before speakerphone is turned on, and
                // speakerphone is turned off before the mode goes back to MODE_NORMAL.
                if (loudspeakerOn) {
                    // route audio to back speaker
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(loudspeakerOn);
                } else {
                    // route audio to earpiece
                    audioManager.setSpeakerphoneOn(loudspeakerOn);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } else {
                audioManager.setSpeakerphoneOn(loudspeakerOn);
            }
        } else {
            // route audio to back speaker or earpiece
            audioManager.setSpeakerphoneOn(loudspeakerOn);
        }
        return 0;
    }

    /**
     * ringback.wav is copied from assets into the cache dir only when absent, and an existing file
     * is reused. On IOException the partial copy is deleted and it returns "", which playTone treats
     * as nothing to play.
     */
    public String  getToneFileName() {
        File f = voiceContext.getCacheDir();
        String path = f.getAbsolutePath();
        String file = path + "/ringback.wav";
        f = new File(file);

        if(!f.exists()) {
            AssetManager assm = voiceContext.getAssets();
            try (InputStream is = assm.open("ringback.wav")) {
                f.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    // Reads the whole asset into memory and writes it in one call;
                    // try-with-resources closes both streams even when the copy fails.
                    byte[] buffer = Util.InputStreamToByte(is);
                    fos.write(buffer);
                }
            } catch(IOException e) {
                f.delete();
                return "";
            }
        }

        return file;
    }

    public void sendRingTone() {
        // Only the GIPS engine plays the tone; in simple mode nothing happens. GIPS feeds the file
        // in as microphone input and loops it until stopSendRingTone.
        if(voiceMode == VOICE_GIPS) {
            String file = getToneFileName();
            if(gipsVoice != null) {
                gipsVoice.playTone(file);
            }
        }
    }

    public void stopSendRingTone() {
        if(voiceMode == VOICE_GIPS)  {
            if(gipsVoice != null) {
                gipsVoice.stopPlayTone();
            }
        }
    }

    public void setMute(boolean isMute) {

        // GIPS mutes the microphone on its current channel and simple mode mutes its media; if
        // neither engine object exists, nothing happens.
        if(voiceMode == VOICE_GIPS) {
            if(gipsVoice != null) {
                gipsVoice.muteMic(isMute);
            }
        } else {
            if(simpleVoice != null) {
                simpleVoice.muteMedia(isMute);
            }
        }
    }


    /**
     * inCall true means MODE_IN_CALL. This acts only in simple mode, and does nothing when
     * RtpStreamReceiver.audioMode already holds the requested mode.
     */
    public void setAudioMode(boolean inCall) {
        if (voiceMode == VOICE_SIMPLE) {
            int n = inCall ? AudioManager.MODE_IN_CALL: AudioManager.MODE_NORMAL;
            if (RtpStreamReceiver.audioMode != n) {
                RtpStreamReceiver.audioMode = n;
                if (simpleVoice != null) {
                    simpleVoice.setMode(inCall);
                }
            }
        }
    }

    public synchronized void ringback(boolean start) {
        //留空
    }

    public void startRing() {
        // A ringer volume of 0 skips ringing entirely, and ringPlayer stays as it was.
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            String sUriSipRingtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
            if (!TextUtils.isEmpty(sUriSipRingtone)) {
                ringPlayer = new MediaPlayer();
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                try {
                    ringPlayer.setDataSource(voiceContext, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringPlayer.setLooping(true);
                try {
                    ringPlayer.prepare();
                    ringPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopRing() {
        // The null check makes repeated stops harmless; the player is released and dropped so that
        // the next startRing builds a new one.
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Only GIPS mode changes the voice-call stream, one step up when vol is true and one step down
     * otherwise, showing the volume UI with a click. The flag set here stops restoreVolume from
     * undoing the user's choice at stop. Returns false in simple mode.
     */
    public boolean adjustVolume(boolean vol) {
        boolean isChange = false;
        if (voiceMode == VoiceCore.VOICE_GIPS) {
            adjustVolume = true;
            if (vol) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            isChange = true;
        }

        return isChange;
    }

    private void maximizeVolume() {
        // Flags 0 means no UI is shown. For example, a current volume of 3 with a maximum of 5
        // saves 3 and sets 5, and stop puts 3 back.
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
    }

    private void restoreVolume() {
        // After a manual adjustment this does nothing and curVolume keeps its value; otherwise
        // curVolume resets to -1 so a second restore does nothing.
        if(!adjustVolume) {
            if (curVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, curVolume, 0);
            }
            curVolume = -1;
        }
    }

    /**
     * Synchronized on this object. The CPU wake lock reference serves as the flag for both locks:
     * a second true call while it is held does nothing, and false releases the Wi-Fi lock only if
     * the CPU lock was taken.
     */
    public synchronized void wakeLock(boolean wakeLock) {
        if(wakeLock) {
            if(pwLock == null) {
                PowerManager pm = (PowerManager) SIPConfig.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
                WifiManager wm = (WifiManager) SIPConfig.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);


                // lock pwLock
                pwLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uCalling.VoiceCore");
                pwLock.acquire();

                //lock wifimanager
                wwLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "uCalling.VoiceCore");
                // Because it is not reference counted, one release frees it however often acquire
                // was called.
                wwLock.setReferenceCounted(false);
                wwLock.acquire();
            }
        } else {
            if(pwLock != null) {
                if (pwLock.isHeld()){
                    pwLock.release();
                }
                pwLock = null;

                if ((wwLock != null) && wwLock.isHeld()){
                    wwLock.release();
                }
                wwLock = null;
            }
        }
    }
}
