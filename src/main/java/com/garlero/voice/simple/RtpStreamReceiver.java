/*
 * A thread that reads RTP datagrams from a socket it does not own and drops any whose version or
 * payload type differ from the negotiated Codecs.Map. It decodes the remaining payloads and
 * streams them to an AudioTrack at 8000 Hz mono. The loop ends when halt clears running or when
 * receive throws, for example after the owner closes the socket, and the track is stopped and
 * released either way.
 */
package com.garlero.voice.simple;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.garlero.voice.codec.Codecs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 接收 RTP 包，按协商的编解码解码后写入 AudioTrack 播放
 */
public class RtpStreamReceiver extends Thread {

	/** 当前音频模式（AudioManager.MODE_*），由 VoiceCore.setAudioMode 维护 */
	public static int audioMode = AudioManager.MODE_NORMAL;

	private final DatagramSocket socket;
	private final Codecs.Map cm;
	private volatile boolean running = true;

	public RtpStreamReceiver(DatagramSocket socket, Codecs.Map cm) {
		super("RtpStreamReceiver");
		this.socket = socket;
		this.cm = cm;
	}

	public void halt() {
		running = false;
	}

	@Override
	public void run() {
		int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200), AudioTrack.MODE_STREAM);
		track.play();
		byte[] buf = new byte[1500];
		short[] lin = new short[1500];
		byte[] pcm = new byte[3000];
		try {
			while (running) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (IOException e) {
					break;
				}
				// RTP 头：12 字节 + CSRC，负载类型须与协商一致
				int len = p.getLength();
				// The top two bits must carry version 2. The marker bit is masked off before the
				// payload type is compared.
				if (len < 12 || (buf[0] & 0xC0) != 0x80 || (buf[1] & 0x7F) != cm.number) {
					continue;
				}
				// The low four bits of byte 0 are the CSRC count, four bytes each. With G.711
				// every remaining byte is one sample, so a 172-byte packet without CSRCs yields
				// 160 frames.
				int header = 12 + 4 * (buf[0] & 0x0F);
				int frames = len - header;
				if (frames <= 0) {
					continue;
				}
				cm.codec.decode(buf, header, lin, frames);
				// 16 位小端 PCM
				for (int i = 0; i < frames; i++) {
					pcm[2 * i] = (byte) lin[i];
					pcm[2 * i + 1] = (byte) (lin[i] >> 8);
				}
				// Each decoded sample becomes two bytes, so the write length is frames * 2.
				track.write(pcm, 0, frames * 2);
			}
		} finally {
			track.stop();
			track.release();
		}
	}
}
