/*
 * Converts between 16-bit linear PCM samples and 8-bit G.711 codes, one byte per sample, and
 * exposes both variants as Codec objects keyed by RTP payload type. get searches the
 * preference-ordered codecs array and returns null for an unsupported number. G711 dispatches per
 * sample to the mu-law routines when its number is 0 and to the A-law routines for any other
 * number.
 */
package com.garlero.voice.codec;

/**
 * 语音编解码：G.711 μ-law（PCMU，负载类型 0）与 A-law（PCMA，负载类型 8），
 * 8000 Hz 单声道，16 位线性 PCM 与 8 位编码一一对应。
 */
public class Codecs {

	public interface Codec {
		String name();

		/** RTP 负载类型 */
		int number();

		/** 编码 frames 个样本：lin[0..] -> enc[offset..] */
		void encode(short[] lin, byte[] enc, int offset, int frames);

		/** 解码 frames 个样本：enc[offset..] -> lin[0..] */
		void decode(byte[] enc, int offset, short[] lin, int frames);
	}

	/** 协商结果：负载类型与对应编解码 */
	public static class Map {
		public final int number;
		public final Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	public static final Codec PCMU = new G711(0, "PCMU");
	public static final Codec PCMA = new G711(8, "PCMA");

	/** 按优先顺序提供的编解码 */
	public static final Codec[] codecs = { PCMU, PCMA };

	public static Codec get(int number) {
		for (Codec c : codecs) {
			if (c.number() == number) {
				return c;
			}
		}
		return null;
	}

	public static byte linear2ulaw(int pcm) {
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0) {
			pcm = -pcm;
		}
		// The magnitude is clamped to 32635 so that adding the 0x84 bias below reaches at most
		// 32767 and stays within 15 bits.
		if (pcm > 32635) {
			pcm = 32635;
		}
		pcm += 0x84;
		int exponent = 7;
		// Scans down from bit 14 for the highest set bit, so exponent becomes that bit's position
		// minus 7. For pcm 1000, the biased value 1132 (0x46C) has bit 10 highest, giving exponent
		// 3 and mantissa (1132 >> 6) & 0xF = 1.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		// The bits are inverted for transmission, so the example above encodes as ~0x31 = 0xCE.
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	public static short ulaw2linear(byte u) {
		int v = ~u & 0xFF;
		// Rebuilds the biased magnitude from mantissa and exponent, then removes the bias. For
		// 0xCE, v is 0x31, giving ((1 << 3) + 132) << 3 = 1120, minus 132 = 988.
		int sample = (((v & 0x0F) << 3) + 0x84) << ((v >> 4) & 0x07);
		sample -= 0x84;
		return (short) ((v & 0x80) != 0 ? -sample : sample);
	}

	public static byte linear2alaw(int pcm) {
		int mask;
		// Works on the sample divided by 8. Negatives become -pcm - 1 so the magnitude is
		// non-negative, and mask supplies the sign bit together with the 0x55 toggling pattern.
		pcm >>= 3;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		// seg counts how many doublings of 32 the magnitude exceeds. A magnitude past the eighth
		// segment saturates to the largest code.
		while (seg < 8 && pcm > (0x20 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		// Segments 0 and 1 both take four mantissa bits after a single shift; higher segments
		// shift by seg. For pcm 1000, the scaled value 125 lands in seg 2, giving 0x20 | 15 =
		// 0x2F, and XOR with 0xD5 gives 0xFA.
		aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	public static short alaw2linear(byte a) {
		// Decoding 0xFA gives v = 0xAF, mantissa 15 and seg 2, so t = (240 + 264) << 1 = 1008. The
		// set sign bit keeps it positive.
		int v = (a & 0xFF) ^ 0x55;
		int t = (v & 0x0F) << 4;
		int seg = (v & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) ((v & 0x80) != 0 ? t : -t);
	}

	private static class G711 implements Codec {
		private final int number;
		private final String name;

		G711(int number, String name) {
			this.number = number;
			this.name = name;
		}

		public String name() {
			return name;
		}

		public int number() {
			return number;
		}

		public void encode(short[] lin, byte[] enc, int offset, int frames) {
			for (int i = 0; i < frames; i++) {
				enc[offset + i] = number == 0 ? linear2ulaw(lin[i]) : linear2alaw(lin[i]);
			}
		}

		public void decode(byte[] enc, int offset, short[] lin, int frames) {
			for (int i = 0; i < frames; i++) {
				lin[i] = number == 0 ? ulaw2linear(enc[offset + i]) : alaw2linear(enc[offset + i]);
			}
		}
	}
}
