/*
 * Wraps a native voice engine reached through JNI and tracks its current channel in voiceChannel,
 * where -1 means none. initLib must succeed first: it loads three shared libraries, runs
 * NativeInit, then Create and Init. start builds a channel and configures it step by step, stop
 * takes it down in reverse order, and terminate stops the channel and shuts the engine down. The
 * code treats a native result of 0 as success; other codes are only logged, so a failed step never
 * halts the sequence.
 */
package com.garlero.voice.gips;

import android.content.Context;
import android.util.Log;

import com.garlero.voice.VoiceConfig;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class GIPSVoice {

    private static final String LOG_TAG = "GIPS Voice";

    /**
     * Channel id from CreateChannel. The tone, mute and volume calls pass it through as it is,
     * even when it is -1.
     */
    private int voiceChannel = -1;

    /**
     * True from a start that created a channel until the next stop.
     */
    private boolean voERunning = false;
    /**
     * Whether the current channel plays received audio. stop uses it to choose between StopPlayout
     * and StopPlayingFileAsMicrophone, then resets it to true.
     */
    private boolean isPlayout = true;

    public GIPSVoice(Context ctx) {
        // The context goes into AudioDeviceAndroid's static field before initLib loads any native
        // code.
        AudioDeviceAndroid._context = ctx;
    }

    /**
     * Returns true only when all three libraries load, NativeInit returns true and setup returns 0
     * or more. A load failure is an Error such as UnsatisfiedLinkError and is caught below, so the
     * caller just sees false.
     */
    public boolean initLib() {
        boolean initialized = false;
        if(VoiceConfig.LOG_ENABLE) {
            Log.d(LOG_TAG, "Loading GIPS Voice...");
        }
        try {
            // Loaded in this fixed order; a failure skips the later loads and the native init.
            System.loadLibrary("stlport_shared");
            System.loadLibrary("audio_preprocessing");
            System.loadLibrary("gipsvoice");
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(LOG_TAG, "Calling NativeInit()...");
            }
            if (!NativeInit()) {
                if (VoiceConfig.LOG_ENABLE) {
                    Log.e(LOG_TAG, "Native init failed");
                }
            } else {
                if(VoiceConfig.LOG_ENABLE) {
                    Log.d(LOG_TAG, "Native init successful");
                }
                if (setup() < 0) {
                    if (VoiceConfig.LOG_ENABLE) {
                        Log.e("GIPSVoiceEngineAPI", "can't init VoiceEngine");
                    }
                } else {
                    initialized = true;
                }
            }
        } catch(Error e) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.e("GIPS Voice Error:", "WARNING: Could not load libvoiceengine.so");
            }
            e.printStackTrace();
        }catch (Exception e) {
            if (VoiceConfig.LOG_ENABLE) {
                Log.e("GIPS Voice Exception:", "WARNING: Could not load libvoiceengine.so");
            }
            e.printStackTrace();
        }
        return initialized;
    }

    private static final String TAG = "WEBRTC";

    /**
     * The result of Create is ignored and only Init decides: 0 maps to 0 and anything else to -1.
     */
    private int setup()
    {
        Create(null);

        int res = -1;
        res = this.Init();
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE init failed");
            }
            return -1;
        }
        return 0;
    }

    /**
     * Synchronized; VoiceCore.stop calls it from a separate thread. For a live channel it works on
     * a copy of voiceChannel and stops listening, then stops playout or file playback depending on
     * isPlayout, then stops sending, and finally deletes the channel after setting voiceChannel to
     * -1. Any Error or Exception is logged and swallowed, and isPlayout and voERunning are reset
     * either way.
     */
    public synchronized void stop() {
        try {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE StopVoiceEngine");
            }
            int tempChannel = this.voiceChannel;
            if (tempChannel != -1) {
                int res = this.StopListen(tempChannel);
                if (res != 0) {
                    if(VoiceConfig.LOG_ENABLE) {
                        Log.d(TAG, "VoE stop listen failed");
                    }
                }else{
                    if(VoiceConfig.LOG_ENABLE) {
                        Log.d(TAG, "VoE stop listen success");
                    }
                }
                if (this.isPlayout) {
                    res = this.StopPlayout(tempChannel);
                    if (res != 0) {
                        if(VoiceConfig.LOG_ENABLE) {
                            Log.d(TAG, "VoE stop playout failed");
                        }
                    }else{
                        if(VoiceConfig.LOG_ENABLE) {
                            Log.d(TAG, "VoE stop playout success");
                        }
                    }
                } else {
                    res = this.StopPlayingFileAsMicrophone(tempChannel);
                }
                res = this.StopSend(tempChannel);
                if (res != 0) {
                    if(VoiceConfig.LOG_ENABLE) {
                        Log.d(TAG, "VoE stop send failed");
                    }
                }else{
                    if(VoiceConfig.LOG_ENABLE) {
                        Log.d(TAG, "VoE stop send success!");
                    }
                }
                // A failed CreateChannel in start stores its negative result in voiceChannel; an
                // id like that is not deleted here and stays where it is.
                if (tempChannel >= 0) {
                    this.voiceChannel = -1;
                    res = this.DeleteChannel(tempChannel);
                    if (res != 0) {
                        if(VoiceConfig.LOG_ENABLE) {
                            Log.d(TAG, "VoE delete channel failed!");
                        }
                    }else{
                        if(VoiceConfig.LOG_ENABLE) {
                            Log.d(TAG, "VoE delete channel success!");
                        }
                    }
                }
            }
        }catch(Error e) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.e("GIPS Voice Error:", "WARNING: stop error!");
            }
            e.printStackTrace();
        }catch (Exception e) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.e("GIPS Voice Exception:", "WARNING: stop failed!");
            }
            e.printStackTrace();
        }
        this.isPlayout = true;
        this.voERunning = false;
    }

    public int start(int localPort, String remoteAddr, int remotePort, int payloadType) {
        return start(localPort, remoteAddr, remotePort, payloadType, true);
    }

    /**
     * Records playout first so stop knows what to undo. Returns -1 only when CreateChannel gives a
     * negative id, which is still stored in voiceChannel. Each later step logs a nonzero result
     * and carries on, and the method then returns 0.
     */
    public int start(int localPort, String remoteAddr, int remotePort, int payloadType, boolean playout) {
        int res;
        this.isPlayout = playout;

        this.voiceChannel = this.CreateChannel();

        if(VoiceConfig.LOG_ENABLE) {
            Log.d(TAG, "VoE Create Channel:" + this.voiceChannel);
        }
        if (this.voiceChannel < 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE create channel failed");
            }
            return -1;
        }

        if(VoiceConfig.LOG_ENABLE) {
            Log.e(TAG, "VoE StartVoiceEngine" + this.voiceChannel +"V"+localPort+"V"+ remoteAddr +"V"+remotePort+"V"+ payloadType);
        }

        // Echo control, gain control and noise suppression are switched by the three flags at the
        // end of the class, all set to true.
        res = this.SetECStatus(enableAECM);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set EC Status failed");
            }
        }

        res = this.SetAGCStatus(enableAGC);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set AGC Status failed");
            }
        }

        res = this.SetNSStatus(enableNS);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set NS Status failed");
            }
        }
        // Without playout the channel still listens and sends; startPlayout can turn playout on
        // later.
        if(playout) {
            res = this.StartPlayout(this.voiceChannel);
            if (res != 0) {
                if(VoiceConfig.LOG_ENABLE) {
                    Log.d(TAG, "VoE start playout failed");
                }
            }
        }

        // The receive port is bound before listening starts, and the destination and send codec
        // are set before sending starts.
        res = this.SetLocalReceiver(this.voiceChannel, localPort);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set local receiver failed");
            }
        }

        res = this.StartListen(this.voiceChannel);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE start listen failed");
            }
        }
        if(VoiceConfig.LOG_ENABLE) {
            Log.d(TAG, "VoE start listen end");
        }
        res = this.SetSendDestination(this.voiceChannel, remotePort, remoteAddr);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set send  destination failed");
            }
        }

        res = this.SetSendCodec(this.voiceChannel, payloadType);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE set send codec failed");
            }
        }

        res = this.StartSend(this.voiceChannel);
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE start send failed");
            }
        }
        if(VoiceConfig.LOG_ENABLE) {
            Log.d(TAG, "VoE start send end");
            Log.d(TAG, "VoE start end");
        }

        this.voERunning = true;
        return 0;
    }

    /**
     * Does nothing if playout is already on. The flag is set before the channel check, so with no
     * channel only the flag changes.
     */
    public void startPlayout() {
        if(!this.isPlayout) {
            this.isPlayout = true;
            int res;
            if(this.voiceChannel != -1) {
                res = this.StartPlayout(this.voiceChannel);
                if (res != 0) {
                    if(VoiceConfig.LOG_ENABLE) {
                        Log.d(TAG, "VoE start playout failed");
                    }
                }
            }
        }
    }

    /**
     * Applies to the current channel; VoiceCore passes 8.0 for the loudspeaker and 1.0 for the
     * earpiece.
     */
    public void setVolumeRaise(double val) {
        this.SetVolumeRaise(this.voiceChannel, val);
    }

    private void RouteAudio(boolean enableSpeaker) {



    }

    /**
     * Runs stop on the caller's thread first, then deletes any remaining non-negative channel and
     * calls Terminate; failures are only logged.
     */
    public void terminate() {
        if(VoiceConfig.LOG_ENABLE) {
            Log.d(TAG, "StopAll");
        }
        this.stop();

        int res;
        if(this.voiceChannel >= 0) {
            res = this.DeleteChannel(this.voiceChannel);
            if (res != 0) {
                if (VoiceConfig.LOG_ENABLE) {
                    Log.d(TAG, "VoE delete channel failed");
                }
            }
            this.voiceChannel = -1;
        }
        res = this.Terminate();
        if (res != 0) {
            if(VoiceConfig.LOG_ENABLE) {
                Log.d(TAG, "VoE terminate failed");
            }
        }

    }

    /**
     * Binds a UDP socket on the local host address at each port from port up to 65534, closes it
     * at once, and returns the first port that binds. For example, if 5000 is taken and 5001 is
     * free, it returns 5001. Returns -1 if no port binds, including when port is 65535 or more.
     */
    public int checkPortAvailable(int port){
        int i=port;
        while (i < 65535) {
            try {
                DatagramSocket testSocket = new DatagramSocket(i, InetAddress
                        .getLocalHost());
                testSocket.close();
                return i;
            } catch (IOException e) {
                i++;
            }
        }
        return -1;
    }

    public void playTone(String file) {
        // A null or empty path plays nothing; otherwise the file loops until stopPlayTone.
        if(file != null && !file.equals("")) {
            this.StartPlayingFileAsMicrophone(this.voiceChannel, file, true);
        }
    }

    public void stopPlayTone() {
        this.StopPlayingFileAsMicrophone(this.voiceChannel);
    }

    public void muteMic(boolean isMute) {
        this.SetInputMute(this.voiceChannel, isMute);
    }

    //jni api

    private native boolean NativeInit();

    /**
     * JNI bindings; the Java code above treats an int result of 0 as success.
     */
    public native boolean Create(Context context);

    public native int Init();

    public native boolean Delete();

    public native int Terminate();

    public native int CreateChannel();

    public native int DeleteChannel(int channel);

    public native int NumOfCodecs();

    public native String[] GetCodecs();

    public native int StartPlayingFileLocally(int channel, String fileName, boolean loop);

    public native int StopPlayingFileLocally(int channel);

    public native int StartPlayingFileAsMicrophone(int channel, String fileName, boolean loop);

    public native int SetSpeakerVolume(int volume);

    public native int GetSpeakerVolume();

    public native int SetVolumeRaise(int channel,double raise);

    public native int SetMicrophoneVolume(int volume);

    public native int GetMicrophoneVolume();

    public native int StopPlayingFileAsMicrophone(int channel);

    public native int SetLocalReceiver(int channel, int port);

    public native int StartListen(int channel);

    public native int StartPlayout(int channel);

    public native int SetSendCodec(int channel, int payloadType);

    public native int SetSendDestination(int channel, int port, String address);

    public native int StartSend(int channel);

    public native int StopListen(int channel);

    public native int StopPlayout(int channel);

    public native int StopSend(int channel);

    public native int SetLoudspeakerStatus(boolean enable);

    public native boolean GetInputMute(int channel);

    public native int SetInputMute(int channel, boolean mute);

    public native int SetECStatus(boolean enable);

    public native int SetAGCStatus(boolean enable);

    public native int SetNSStatus(boolean enable);

    /**
     * start reads these flags to switch gain control, echo control and noise suppression.
     */
    private boolean enableAGC = true;
    private boolean enableAECM = true;
    private boolean enableNS = true;
    private int volumeLevel = 255;
    private static final int INIT_BITRATE = 500;

    private static final int SEND_CODEC_FRAMERATE = 15;
    private static final int RECEIVE_CODEC_FRAMERATE = 15;
}
