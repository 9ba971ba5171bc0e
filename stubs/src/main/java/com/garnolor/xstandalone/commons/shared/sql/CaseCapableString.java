/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.shared.sql;

/**
 * A string value that compares with or without regard to case; the value is kept as given and
 * case-insensitive filters compare it in upper case.
 */
public class CaseCapableString {
    private final String value;

    /**
     * @param caseInsensitive whether case is ignored; the SQL of the filters does that, the value
     *            is the same either way
     */
    public CaseCapableString(String value, boolean caseInsensitive) {
        this.value = value;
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

    @Override
    public String toString() {
        return value;
    }
}
