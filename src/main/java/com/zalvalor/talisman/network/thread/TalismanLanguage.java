/*
 * Maps the one-byte language ids used on the wire to language tags; for example, id 9 gives
 * "zh-Hant". Both valueOf overloads scan values() and fall back to English for any id without a
 * match. The int overload compares the widened byte id, so a value such as 256 matches nothing and
 * yields English.
 */
package com.zalvalor.talisman.network.thread;

public enum TalismanLanguage {
    English((byte) 0, "en"),
    French((byte) 1, "fr"),
    Spanish((byte) 2, "es"),
    Russian((byte) 3, "ru"),
    Portuguese((byte) 4, "pt"),
    Japanese((byte) 5, "ja"),
    Italian((byte) 6, "it"),
    German((byte) 7, "de"),
    Czech((byte) 8, "cs"),
    ChineseBig5((byte) 9, "zh-Hant"),
    ChineseSimplified((byte) 10, "zh-Hans");

    private final byte id;
    private final String code;

    TalismanLanguage(byte id, String code) {
        this.id = id;
        this.code = code;
    }

    public static TalismanLanguage valueOf(byte id) {
        for (TalismanLanguage lang : values())
            if (lang.id == id)
                return lang;

        return English;
    }

    public static TalismanLanguage valueOf(int id) {
        for (TalismanLanguage lang : values())
            if (lang.id == id)
                return lang;

        return English;
    }

    public String getCode() {
        return code;
    }
}
