// Stand-in for the vendor SDK's com.veltetec.xj.app.util.StringUtil (not served), written from the
// app's calls: concat and isNullOrWhiteSpace.
package com.veltetec.xj.app.util;

public class StringUtil {

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static boolean isNullOrWhiteSpace(String text) {
        return text == null || text.trim().isEmpty();
    }
}
