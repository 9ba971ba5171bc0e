package com.garnolor.xrdm.dblayer.register;

/**
 * Describes a column's size, Java type, name, and key and required flags.
 */
public interface IColumn {
    Integer getSize();

    Class<?> getType();

    String getName();

    boolean isPk();

    boolean isRequired();
}
