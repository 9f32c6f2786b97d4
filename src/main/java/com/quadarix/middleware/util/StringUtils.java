package com.quadarix.middleware.util;

public class StringUtils {
    /**
     * Parses decimal text; throws NumberFormatException for anything else.
     */
    public static long StringToLong(String s) throws NumberFormatException {
        return Long.parseLong(s.trim());
    }

    /**
     * Gives 0 for text that is not a number, e.g. a buffering request without rate.
     */
    public static int StringToInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
