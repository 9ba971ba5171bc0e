/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.sql.date;

/**
 * The calendar unit of a date shift.
 */
public enum RdmDateTimeUnit {
    YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
}
