/*
 * Walks the string one char at a time. A char in the basic CJK range takes pinyin4j's first
 * reading, or PinyinUtil's reading when it is the first char and a polyphone. Every other char is
 * appended unchanged, so the output has one entry per input char.
 */
package com.pingan.pavoipphone.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，每个音节首字母大写："张三" 得 "ZhangSan"。姓氏多音字取 PinyinUtil 的读音，
 * 非汉字原样保留。联系人的分类字母、首字母和 T9 数字都由它得出。
 */
public class ToPinYin {

	public static String getPinYin(String src) throws BadHanyuPinyinOutputFormatCombination {
		if (src == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so that vowel also comes out as a plain ASCII letter.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			String py = null;
			// 0x4E00-0x9FA5 is the CJK Unified Ideographs block up to U+9FA5; letters, digits and
			// ideographs outside it get no pinyin.
			if (c >= 0x4E00 && c <= 0x9FA5) {
				// Only index 0 goes through PinyinUtil; later characters always take pinyin4j's
				// first reading, even when they have several.
				if (i == 0 && PinyinUtil.isPolyphone(String.valueOf(c))) {
					py = PinyinUtil.getPolyphone(String.valueOf(c));
				} else {
					String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
					if (all != null && all.length > 0) {
						py = all[0];
					}
				}
			}
			// With no reading, or for a non-ideograph, the char itself is appended; otherwise a
			// reading such as "zhang" becomes "Zhang".
			if (py == null || py.length() == 0) {
				sb.append(c);
			} else {
				sb.append(Character.toUpperCase(py.charAt(0))).append(py.substring(1));
			}
		}
		return sb.toString();
	}
}
