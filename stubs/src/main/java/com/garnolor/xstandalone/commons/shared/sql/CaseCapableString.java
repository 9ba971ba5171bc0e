/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.shared.sql;

import java.util.Locale;
import java.util.Objects;

/**
 * A string value that compares with or without regard to case. The value is kept as given.
 */
public class CaseCapableString {
    private final String value;
    private final boolean caseInsensitive;

    public CaseCapableString(String value, boolean caseInsensitive) {
        this.value = value;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * @return the value as stored in the database
     */
    public String getCanonicalValue() {
        return value;
    }

    /**
     * @return the canonical value, or null for null
     */
    public static String toSqlValue(CaseCapableString s) {
        return s == null ? null : s.getCanonicalValue();
    }

    private String key() {
        return caseInsensitive && value != null ? value.toUpperCase(Locale.ROOT) : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CaseCapableString && ((CaseCapableString) o).caseInsensitive == caseInsensitive
                && Objects.equals(((CaseCapableString) o).key(), key());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key());
    }

    @Override
    public String toString() {
        return value;
    }
}
