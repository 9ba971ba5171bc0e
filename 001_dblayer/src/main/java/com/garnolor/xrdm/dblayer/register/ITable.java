package com.garnolor.xrdm.dblayer.register;

import java.util.Collection;

/**
 * Logical table definition passed to createTable and createTmpTable.
 */
public interface ITable {
    /**
     * Returns name of the table.
     *
     * @return name of the table
     */
    String getName();

    Collection<IColumn> getColumns();

    Iterable<IIndex> getIndices();
}
