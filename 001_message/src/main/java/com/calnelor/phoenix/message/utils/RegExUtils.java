/*
 * Checks request fields against the email and mobile patterns; a null input is false.
 */
package com.calnelor.phoenix.message.utils;

import java.util.regex.Pattern;

public final class RegExUtils {

    /**
     * Local part of word characters, '.', '+' or '-', then a domain with at least one dot;
     * "ann.example.com" fails because it has no '@'.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    /** Mainland China mobile numbers: 11 digits starting 13 to 19. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private RegExUtils() {
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }
}
