/*
 * Holds the outcome of comparing a configured table with its database counterpart. One constructor
 * is for a table absent from the database and lists every configured column as a column diff. The
 * other, for an existing table, creates a column diff for each missing, redundant and mismatched
 * column and also keeps these inputs in three categorized collections. All state is filled only in
 * the constructors, and getters return unmodifiable views. changed() reports true only for an
 * existing table with at least one column diff.
 */
package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RdmTableDiff implements IRdmTableDiff {

    private final String tableName;
    private final boolean tableExists;

    private final Collection<IRdmColumnDiff> columnDiffs = new ArrayList<IRdmColumnDiff>();

    private final Collection<IRdmTableNaturalColumn> missingColumns = new ArrayList<IRdmTableNaturalColumn>();
    private final Collection<ISqlColumn> redundantColumns = new ArrayList<ISqlColumn>();
    private final Map<IRdmTableNaturalColumn, ISqlColumn> mismatchColumns = new HashMap<IRdmTableNaturalColumn, ISqlColumn>();

    /**
     * Absent-table case: every diff has a null database column, so each reports MISSING_IN_DB. The
     * missing, redundant and mismatch collections stay empty.
     */
    public RdmTableDiff(final String theTableName, final Collection<IRdmTableNaturalColumn> theColumns) {
        tableName = theTableName;
        tableExists = false;
        for (IRdmTableNaturalColumn col : theColumns) {
            columnDiffs.add(new RdmColumnDiff(col.getName(), col, null));
        }
    }

    public RdmTableDiff(final String theTableName, final Collection<IRdmTableNaturalColumn> theMissingColumns,
                        final Collection<ISqlColumn> theRedundantColumns,
                        final Map<IRdmTableNaturalColumn, ISqlColumn> theMismatchedColumns) {
        tableName = theTableName;
        tableExists = true;
        // Missing columns have no database side and redundant columns have no config side;
        // getDiffType derives the kind from which side is null.
        for (IRdmTableNaturalColumn col : theMissingColumns) {
            columnDiffs.add(new RdmColumnDiff(col.getName(), col, null));
        }
        for (ISqlColumn col : theRedundantColumns) {
            columnDiffs.add(new RdmColumnDiff(col.getName(), null, col));
        }
        // Mismatch entries carry both sides, so their diff type is TYPE_MISMATCH.
        for (Map.Entry<IRdmTableNaturalColumn, ISqlColumn> entry : theMismatchedColumns.entrySet()) {
            IRdmTableNaturalColumn col = entry.getKey();
            columnDiffs.add(new RdmColumnDiff(col.getName(), col, entry.getValue()));
        }

        // The categorized collections are filled with copies of the arguments, so later changes to
        // the caller's collections do not affect this object.
        missingColumns.addAll(theMissingColumns);
        redundantColumns.addAll(theRedundantColumns);
        mismatchColumns.putAll(theMismatchedColumns);
    }

    @Override
    public Collection<IRdmColumnDiff> getColumnDiffs() {
        return Collections.unmodifiableCollection(columnDiffs);
    }

    @Override
    public boolean tableExists() {
        return tableExists;
    }

    @Override
    public Collection<IRdmTableNaturalColumn> getMissingColumns() {
        return Collections.unmodifiableCollection(missingColumns);
    }

    @Override
    public Collection<ISqlColumn> getRedundantColumns() {
        return Collections.unmodifiableCollection(redundantColumns);
    }

    @Override
    public Map<IRdmTableNaturalColumn, ISqlColumn> getMismatchedColumns() {
        return Collections.unmodifiableMap(mismatchColumns);
    }

    public String getTableName() {
        return tableName;
    }

    private static class RdmColumnDiff implements IRdmColumnDiff {

        private final String name;
        private final IRdmTableNaturalColumn configColumn;
        private final ISqlColumn dbColumn;

        private RdmColumnDiff(final String name, final IRdmTableNaturalColumn col, final ISqlColumn dbColumn) {
            this.name = name;
            this.configColumn = col;
            this.dbColumn = dbColumn;
        }

        @Override
        public String getColumnName() {
            return name;
        }

        @Override
        public ColumnDiffType getDiffType() {
            // A null config column means the column exists only in the database
            // (MISSING_IN_CONFIG). A null database column means it is only configured
            // (MISSING_IN_DB). With both set it is TYPE_MISMATCH.
            return configColumn == null ? ColumnDiffType.MISSING_IN_CONFIG : dbColumn == null ? ColumnDiffType.MISSING_IN_DB : ColumnDiffType.TYPE_MISMATCH;
        }

        @Override
        public ISqlColumn getDbColumn() {
            return this.dbColumn;
        }
    }

    @Override
    public boolean changed() {
        // A missing table yields false even though all its columns appear in getColumnDiffs, so
        // callers must check tableExists separately.
        return tableExists() && !getColumnDiffs().isEmpty();
    }
}
