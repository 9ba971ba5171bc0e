package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;

import java.util.Collection;
import java.util.Map;

public interface IRdmTableDiff {

    public boolean tableExists();

    /**
     * Holds the missing, redundant and mismatched columns together as one list.
     */
    public Collection<IRdmColumnDiff> getColumnDiffs();

    // columns are configured but not present in the db
    public Collection<IRdmTableNaturalColumn> getMissingColumns();

    // columns present in db are not part of the data model
    public Collection<ISqlColumn> getRedundantColumns();

    // columns are present in the data model and db but data types are not compatible
    public Map<IRdmTableNaturalColumn, ISqlColumn> getMismatchedColumns();

    /**
     * The implementation returns false for a table that does not exist, even when column diffs are
     * present.
     */
    public boolean changed();

}
