/*
 * Describes a SQL table by its name and its columns.
 */
package com.garnolor.xrdm.dblayer.register;

import java.util.Collection;

public interface ISqlTable {
    String getName();

    Collection<ISqlColumn> getColumns();
}
