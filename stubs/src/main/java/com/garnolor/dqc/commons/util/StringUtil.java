/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * @return the trimmed string, or null when it is null or blank
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    public static String toUpperCaseSafe(String s) {
        return s == null ? null : s.toUpperCase();
    }

    /**
     * Splits at each separator; "3;15;7" gives 3, 15, 7.
     */
    public static String[] split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from)) {
            parts.add(s.substring(from, i));
            from = i + 1;
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /**
     * Joins the items' texts with the separator between them.
     */
    public static String join(Collection<?> items, String sep) {
        StringBuilder b = new StringBuilder();
        for (Object item : items) {
            if (b.length() > 0) {
                b.append(sep);
            }
            b.append(item);
        }
        return b.toString();
    }
}
