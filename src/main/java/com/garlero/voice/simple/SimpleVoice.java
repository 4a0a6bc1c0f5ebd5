/*
 * Runs a two-way G.711 call over one UDP socket bound to the local port. startMedia creates the
 * socket, hands it to an RtpStreamReceiver for playback and starts a sender thread that records,
 * encodes and sends 20 ms RTP packets to the remote address. stopMedia clears running, halts the
 * receiver and closes the shared socket, which also unblocks both threads. Mute sends silence
 * rather than stopping packets. Speaker and mode changes go straight to the AudioManager reached
 * through VoiceConfig's context.
 */
package com.garlero.voice.simple;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garlero.voice.VoiceConfig;
import com.garlero.voice.codec.Codecs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * 无原生引擎时的语音：AudioRecord 采集 -> G.711 编码 -> RTP 发送；RTP 接收 -> 解码 -> AudioTrack 播放。
 * 每包 20 ms（160 个样本）。
 */
public class SimpleVoice {

	/**
	 * 160 samples at 8000 Hz is 20 ms, and with one G.711 byte per sample it is also the payload
	 * size.
	 */
	private static final int FRAME = 160;

	private final int port;
	private final String remoteAddr;
	private final int remotePort;
	private final Codecs.Map cm;

	private DatagramSocket socket;
	private RtpStreamReceiver receiver;
	private Thread sender;
	private volatile boolean running = false;
	private volatile boolean mute = false;

	public SimpleVoice(int port, String remoteAddr, int remotePort, Codecs.Map cm) {
		this.port = port;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.cm = cm;
	}

	public synchronized void startMedia() {
		// A repeated start while running is ignored. If binding fails nothing starts and running
		// stays false, so a later start can retry.
		if (running) {
			return;
		}
		try {
			socket = new DatagramSocket(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		running = true;
		receiver = new RtpStreamReceiver(socket, cm);
		receiver.start();
		sender = new Thread("RtpStreamSender") {
			@Override
			public void run() {
				send();
			}
		};
		sender.start();
	}

	public synchronized void stopMedia() {
		running = false;
		if (receiver != null) {
			receiver.halt();
			receiver = null;
		}
		if (socket != null) {
			// Closing the socket makes a blocked receive or send throw, which is how both threads
			// end.
			socket.close();
			socket = null;
		}
		sender = null;
	}

	public void muteMedia(boolean isMute) {
		mute = isMute;
	}

	public void setSpeaker(boolean isSpeakerOn) {
		AudioManager am = audioManager();
		if (am != null) {
			am.setSpeakerphoneOn(isSpeakerOn);
		}
	}

	/** inCall 为 true 时 MODE_IN_CALL，否则 MODE_NORMAL */
	public void setMode(boolean inCall) {
		AudioManager am = audioManager();
		if (am != null) {
			am.setMode(inCall ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
		}
	}

	private AudioManager audioManager() {
		Context ctx = VoiceConfig.getInstance().getContext();
		// Returns null when no context has been set, in which case setSpeaker and setMode do
		// nothing.
		return ctx == null ? null : (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	private void send() {
		// The socket is copied to a local so that stopMedia nulling the field cannot break this
		// loop; the loop still ends once that socket is closed.
		DatagramSocket s = socket;
		int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 2 * 10));
		short[] lin = new short[FRAME];
		byte[] packet = new byte[12 + FRAME];
		Random random = new Random();
		// Sequence number, SSRC and a 31-bit timestamp all start at random values.
		int seq = random.nextInt(0xFFFF);
		int ssrc = random.nextInt();
		long timestamp = random.nextInt() & 0x7FFFFFFFL;
		try {
			InetSocketAddress dest = new InetSocketAddress(InetAddress.getByName(remoteAddr), remotePort);
			record.startRecording();
			long start = System.currentTimeMillis();
			for (long n = 1; running && s != null && !s.isClosed(); n++) {
				int got = 0;
				while (got < FRAME && running) {
					int r = record.read(lin, got, FRAME - got);
					// On a zero or error read the frame is still sent, using whatever samples lin
					// already holds.
					if (r <= 0) {
						break;
					}
					got += r;
				}
				if (mute) {
					java.util.Arrays.fill(lin, (short) 0);
				}
				// 0x80 means version 2 with no padding, extension or CSRC, and the marker bit is
				// clear.
				packet[0] = (byte) 0x80;
				packet[1] = (byte) cm.number;
				packet[2] = (byte) (seq >> 8);
				packet[3] = (byte) seq;
				for (int i = 0; i < 4; i++) {
					packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
					packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
				}
				cm.codec.encode(lin, packet, 12, FRAME);
				s.send(new DatagramPacket(packet, packet.length, dest));
				// The sequence number wraps at 16 bits. The timestamp advances by the 160 samples
				// each packet carries.
				seq = (seq + 1) & 0xFFFF;
				timestamp += FRAME;
				// 采集不阻塞时按 20 ms 一包的节奏发送
				long wait = start + n * 20 - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (IOException e) {
			// socket closed by stopMedia
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				record.stop();
			} catch (IllegalStateException e) {
			}
			record.release();
		}
	}
}
