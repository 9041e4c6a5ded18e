package com.miriren.visitor.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 排序字母: the first letter of a name's pinyin (A-Z), or "#" when it has none.
 */
public class SortLetterParser {

    private static final SortLetterParser instance = new SortLetterParser();

    /** Surnames whose first pinyin reading is another one: 曾 Zeng, 单 Shan, 仇 Qiu, 解 Xie, 区 Ou, 查 Zha, 覃 Qin. */
    private static final String SURNAMES = "曾单仇解区查覃", SURNAME_LETTERS = "ZSQXOZQ";

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private SortLetterParser() {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static SortLetterParser getInstance() {
        return instance;
    }

    /** "张三" gives "Z", "anna" gives "A", "9号" and "" give "#". */
    public String getSortLetter(String name) {
        if (name == null || name.trim().isEmpty()) return "#";
        char c = name.trim().charAt(0);
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        if (SURNAMES.indexOf(c) >= 0) return String.valueOf(SURNAME_LETTERS.charAt(SURNAMES.indexOf(c)));
        try {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                char letter = pinyin[0].charAt(0);
                if (letter >= 'A' && letter <= 'Z') return String.valueOf(letter);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // the format above is a valid combination
        }
        return "#";
    }
}
