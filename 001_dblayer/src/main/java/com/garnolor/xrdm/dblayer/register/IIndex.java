/*
 * Describes an index by its name, uniqueness flag and columns.
 */
package com.garnolor.xrdm.dblayer.register;

public interface IIndex {
    boolean isUnique();

    Iterable<IColumn> columns();

    String name();
}
