package com.pingan.frame.util;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * zlib 解压（jzlib）
 */
public class JZlibUtil {
	/**
	 * @param data 压缩数据
	 * @param ucLength 解压后的长度（服务器在 ucLength 头里给出）
	 */
	public static byte[] uncompressfile(byte[] data, int ucLength) throws Exception {
		byte[] out = new byte[ucLength];
		ZStream stream = new ZStream();
		stream.inflateInit();
		stream.next_in = data;
		stream.next_in_index = 0;
		stream.avail_in = data.length;
		stream.next_out = out;
		stream.next_out_index = 0;
		stream.avail_out = ucLength;
		int err = stream.inflate(JZlib.Z_FINISH);
		stream.inflateEnd();
		if (err != JZlib.Z_STREAM_END || stream.total_out != ucLength) {
			throw new Exception("uncompress error:" + err + " " + stream.msg);
		}
		return out;
	}
}
