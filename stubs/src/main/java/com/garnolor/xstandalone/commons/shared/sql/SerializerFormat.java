/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.shared.sql;

/**
 * Options of the text serialization of values.
 */
public interface SerializerFormat {
    /**
     * @return a SimpleDateFormat pattern for dates, or null or blank for the default US form
     */
    String getDateFormat();
}
