/*
 * Converts Chinese text to toneless lowercase pinyin with pinyin4j, taking the first character's
 * reading from a fixed table of polyphonic characters instead of the library's.
 * getPinyinWithPolyphone checks the first character with isPolyphone, appends the capitalized
 * table reading from getPolyphone, and converts the rest with getPinyinAll. Non-CJK characters
 * pass through unchanged, e.g. "重ab" becomes "Chongab".
 */
package com.pingan.pavoipphone.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {
    private static final String TAG = "Im";

    // 这里是多音字，第一个是多音字，第二个是多音字对应的读音
    protected static String[][] polyphone = { { "阿", "A"}, { "艾", "Ai"},
        { "秘", "Bi"}, { "薄", "Bo"}, { "重", "Chong"}, { "褚", "Chu"}, { "种", "Chong"},
        { "长", "Chang"}, { "乘", "Cheng"},
        { "传", "Chuan"},
        { "车", "Che"}, { "晁", "Chao"}, { "丁", "Ding"}, { "冯", "Feng"},
        { "盖", "Ge"}, { "句", "Gou"},
        { "郇", "Xun"},
        { "和", "He"}, { "乜", "Nie"},
        { "区", "Ou"}, { "繁", "Po"},
        { "仇", "Qiu"}, { "覃", "Qin"}, { "折", "She"},
        { "色", "Shai"}, { "谌", "Shen"}, { "单", "Shan"}, { "莘", "Shen"},
        { "眭", "Sui"}, { "宿", "Su"},
        { "盛", "Sheng"}, { "解", "Xie"}, { "夏", "Xia"}, { "尉", "Yu"},
        { "乐", "Yue"}, { "於", "Yu"},  { "查", "Zha"}, { "曾", "Zeng"},
        { "翟", "Zhai"}, { "藏", "Zang"}, { "祭", "Zhai"},
        { "卒","Zu"},
        { "宓", "Mi"}
        };

    /**
     * 判断首个汉字是否为多音字
     *
     * @param hanzi
     * @return
     */
    public static boolean isPolyphone(String hanzi){
        boolean isPolyphone=false;
        if(!TextUtils.isEmpty(hanzi)){

            // Only the first character is compared with the table; a null or empty input gives
            // false.
            if (hanzi.trim().length() > 1)
                hanzi = hanzi.substring(0, 1);
            int index = -1;
            for (int i = 0; i < polyphone.length; i++) {
                if (polyphone[i][0].equals(hanzi)) {
                    index = i;
                    break;
                }
            }
            if(index!=-1)
                isPolyphone=true;
        }
        return isPolyphone;
    }
    /**
     * 获取首个汉字在多音字表中的读音
     *
     * @param hanzi
     * @return
     */
    public static String getPolyphone(String hanzi) {
        if(!TextUtils.isEmpty(hanzi)){

            if (hanzi.trim().length() > 1)
                hanzi = hanzi.substring(0, 1);
            // The table is searched linearly; getPinyinWithPolyphone calls this only after
            // isPolyphone has returned true for the same character.
            int index = 0;
            for (int i = 0; i < polyphone.length; i++) {
                if (polyphone[i][0].equals(hanzi)) {
                    index = i;
                    break;
                }
            }

            return polyphone[index][1];
        }
        // Null or empty input returns "#".
        return "#";
    }

    /**
     * 汉字转换为汉语拼音，首字为多音字时使用多音字表中的读音
     *
     * @param hanzi
     * @return
     */
    public static String getPinyinWithPolyphone(String hanzi) {
        if (hanzi == null || hanzi.equals("")) {
            // 中文为空
            return "";
        }

        StringBuilder pyBuilder = new StringBuilder();
        // 判断第一个字是否有多音字
        if (isPolyphone(String.valueOf(hanzi.charAt(0)))) {
            // 获得多音字的读音
            pyBuilder.append(getPolyphone(String.valueOf(hanzi.charAt(0))));
            // 获取剩余的汉字的全拼
            pyBuilder.append(getPinyinAll(hanzi.substring(1)));
        } else {
            pyBuilder.append(getPinyinAll(hanzi));
        }

        return pyBuilder.toString();
    }

    /**
     * 汉字转换为汉语拼音
     *
     * @param inputString
     * @return
     */
    public static String getPinyinAll(String inputString) {
        if (inputString == null || inputString.equals("")) {
            // 中文为空
            return "";
        }

        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE); // 输出小写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE); // 不带音调
        // 设置返回拼音的（v带出ü）
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // The input is trimmed, so leading or trailing spaces are dropped from the output.
        char[] input = inputString.trim().toCharArray();
        StringBuilder output = new StringBuilder();

        try {
            for (int i = 0; i < input.length; i++) {
                // Only characters from U+4E00 to U+9FA5 are converted; letters, digits and spaces
                // are appended as they are.
                if (input[i] >= 0x4E00 && input[i] <= 0x9FA5) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                            input[i], format);
                    if (temp != null && temp.length > 0) {
                        // Takes the first reading pinyin4j returns, so other polyphonic characters
                        // get that reading; a character with no reading adds nothing.
                        output.append(temp[0]);
                    }
                } else {
                    output.append(input[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        return output.toString();
    }
}
