package com.evtania.app.utils;

public class StringUtils {

    /**
     * True when the text holds more than blanks.
     */
    public static boolean validString(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * True when every text is valid; see validString.
     */
    public static boolean valid(String... values) {
        for (String value : values) {
            if (!validString(value)) {
                return false;
            }
        }
        return true;
    }
}
