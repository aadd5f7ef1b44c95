package com.garnolia.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ParseDateHelper {

    private ParseDateHelper() {
    }

    /**
     * Server time in seconds as a yyyy-MM-dd date of this device's time zone.
     */
    public static String parseDate(long seconds) {
        return new SimpleDateFormat(Constants.MAIN_TIME_FORMAT, Locale.ROOT).format(Utils.getDateFromTimestamp(seconds));
    }
}
