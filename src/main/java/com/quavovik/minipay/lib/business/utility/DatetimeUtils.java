package com.quavovik.minipay.lib.business.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatetimeUtils {

    /**
     * The current local time in the given SimpleDateFormat pattern.
     */
    public static String getDateTime(String pattern) {
        // Locale.US keeps the digits ASCII on any device language. A new formatter is made on
        // every call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
