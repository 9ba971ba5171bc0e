/*
 * Describes one column that differs between the configured model and the database, with its kind
 * of difference.
 */
package com.garnolor.xrdm.dblayer.persistence.diff;

import com.garnolor.xrdm.dblayer.register.ISqlColumn;

public interface IRdmColumnDiff {

    public String getColumnName();

    public ColumnDiffType getDiffType();

    public ISqlColumn getDbColumn();

    public enum ColumnDiffType {
        MISSING_IN_CONFIG, MISSING_IN_DB, TYPE_MISMATCH;
    }
}
