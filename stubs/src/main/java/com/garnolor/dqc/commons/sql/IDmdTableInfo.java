/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

/**
 * A database table with its columns and primary key, read in full when made, so it stays readable
 * after the connection is closed.
 */
public interface IDmdTableInfo {
    /**
     * @return the table type, e.g. TABLE
     */
    String getType();

    String getSchema();

    String getCatalog();

    String getTableName();

    IDmdColumn[] getColumns();

    /**
     * @return the column of that name in any case, or null
     */
    IDmdColumn getColumnByName(String columnName);

    /**
     * @return the key's columns in key order, or null when the table has no primary key
     */
    IDmdPrimaryKey[] getPrimaryKey();
}
