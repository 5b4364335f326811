// Stand-in for the vendor SDK's com.veltetec.xj.app.resource.GBMap (not served), written from the
// rename dialog of SensorControlActivity: it turns a sensor name into the ASCII text of the 0xD4
// rename frame, or into a "#..." code the dialog reports.
package com.veltetec.xj.app.resource;

public class GBMap {

    /**
     * The Chinese characters the simulated sensor can show. Each is sent as one ASCII code: the
     * character at the same index of CODES.
     */
    private static final String HANZI = "一二三四五六七八九十号泵电机风轴承东西南北左右前后上下主副甲乙丙丁进出";
    private static final String CODES = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Upper-case letters and these four signs are sent as themselves.
     */
    private static final String SIGNS = "#@()";

    /**
     * The sensor's display holds 15 letters or 9 Chinese characters: a letter takes 3 units, a
     * Chinese character 5, out of 45. The encoded text is then at most 15 bytes.
     */
    private static final int LETTER_WIDTH = 3;
    private static final int HANZI_WIDTH = 5;
    private static final int DISPLAY_WIDTH = 45;

    private static GBMap _instance;

    private GBMap() {
    }

    public static synchronized GBMap getInstance() {
        if (_instance == null) {
            _instance = new GBMap();
        }
        return _instance;
    }

    /**
     * Returns "#ContentEmpty" for an empty or blank name, "#UnsupportChar" when a character is
     * neither an upper-case letter, one of #@() nor in the character table, and "#ContentTooLong"
     * when the name is wider than the display. Otherwise the encoded text.
     */
    public String encoding(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#ContentEmpty";
        }
        StringBuilder encoded = new StringBuilder();
        int width = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int index = HANZI.indexOf(c);
            if ((c >= 'A' && c <= 'Z') || SIGNS.indexOf(c) >= 0) {
                encoded.append(c);
                width += LETTER_WIDTH;
            } else if (index >= 0) {
                encoded.append(CODES.charAt(index));
                width += HANZI_WIDTH;
            } else {
                return "#UnsupportChar";
            }
        }
        if (width > DISPLAY_WIDTH) {
            return "#ContentTooLong";
        }
        return encoded.toString();
    }
}
