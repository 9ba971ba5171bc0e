/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

/**
 * A column of a database table, as the driver's metadata describes it.
 */
public interface IDmdColumn {
    /**
     * @return the 1-based position in the table
     */
    int getOrd();

    boolean isNullable();

    String getTypeName();

    /**
     * @return the java.sql.Types code
     */
    int getType();

    /**
     * @return the length or precision
     */
    int getSize();

    String getSchema();

    String getCatalog();

    /**
     * @return the scale, -1 when the driver gives none
     */
    int getDecimals();

    String getColumnName();
}
