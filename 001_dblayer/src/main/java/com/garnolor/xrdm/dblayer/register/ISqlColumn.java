/*
 * Describes a SQL column by name, type code, size and decimals.
 */
package com.garnolor.xrdm.dblayer.register;

public interface ISqlColumn {
    String getName();

    int getType();

    int getSize();

    int getDecimals();
}
