/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

/**
 * A column of a table's primary key.
 */
public interface IDmdPrimaryKey {
    String getColumnName();
}
