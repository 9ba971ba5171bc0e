/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.util.Date;

/**
 * Dates in the US form month/day/year with a 24-hour time.
 */
public final class DateUtil {
    private static final ThreadSafeSimpleDateFormat US_FORMAT = new ThreadSafeSimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    private DateUtil() {
    }

    public static String formatUsDate(Date date) {
        return date == null ? null : US_FORMAT.format(date);
    }

    /**
     * @return the date, or null for a null or blank text
     * @throws IllegalArgumentException when the text is no US date
     */
    public static Date parseUsDate(String text) {
        if (StringUtil.trimToNull(text) == null) {
            return null;
        }
        try {
            return US_FORMAT.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
