/*
 * True for null, empty or whitespace-only text; "  " gives true.
 */
package com.garvetec.filechooser.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
