package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdImportedKeyInfo;
import com.garnolor.dqc.commons.sql.IDmdIndexInfo;
import com.garnolor.dqc.commons.sql.IDmdPrimaryKey;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Table info under a registered name with its own column list. Type, schema and catalog come from
 * the physical info. Key, index and by-name lookups throw.
 */
public class RegisteredTableInfo implements IDmdTableInfo {

    protected final static IDmdColumn[] EMPTY_COLUMNS = new IDmdColumn[0];

    private final String name;
    private final IDmdTableInfo tableInfo;
    private final List<IDmdColumn> columns;

    /**
     * physicalInfo backs getType, getSchema and getCatalog, so those need it non-null.
     */
    public RegisteredTableInfo(String name, IDmdTableInfo physicalInfo, Collection<IDmdColumn> columns) {
        this.name = name;
        this.tableInfo = physicalInfo;
        // Copies the given columns; null stays null and reads as empty.
        if (columns != null) {
            this.columns = new ArrayList<>();
            this.columns.addAll(columns);
        } else {
            this.columns = null;
        }
    }

    /**
     * Returns type of the table.
     *
     * @return the type of table
     */
    public String getType() {
        return tableInfo.getType();
    }

    /**
     * Returns table name.
     *
     * @return table name
     */
    public String getTableName() {
        return name;
    }

    /**
     * Returns table schema
     *
     * @return table schema
     */
    public String getSchema() {
        return tableInfo.getSchema();
    }

    /**
     * Returns table's catalog.
     *
     * @return table's catalog
     */
    public String getCatalog() {
        return tableInfo.getCatalog();
    }

    // Not supported for registered tables.
    public String getPrimaryKeyName() {
        throw new IllegalStateException("Internal error.");
    }

    // Not supported for registered tables.
    @Override
    public IDmdPrimaryKey[] getPrimaryKey() {
        throw new IllegalStateException("Internal error.");
    }

    // Not supported for registered tables.
    public IDmdIndexInfo[] getIndices() {
        throw new IllegalStateException("Internal error.");
    }

    // Not supported for registered tables.
    public IDmdIndexInfo getIndexByName(String indexName) {
        throw new IllegalStateException("Internal error.");
    }

    // Not supported for registered tables.
    public IDmdImportedKeyInfo[] getImportedKeys() {
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Returns an array of columns in this table.
     *
     * @return an array of columns
     */
    @Override
    public IDmdColumn[] getColumns() {
        // Never returns null: a null list gives the shared empty array, otherwise a new array each
        // call.
        return this.columns != null ? this.columns.toArray(EMPTY_COLUMNS) : EMPTY_COLUMNS;
    }

    // Not supported for registered tables.
    public IDmdColumn getColumnByName(String columnName) {
        throw new IllegalStateException("Internal error.");
    }

    /**
     * Returns a comment for this table or null.
     *
     * @return the comment or null
     */
    public String getComment() {
        return null;
    }


}
