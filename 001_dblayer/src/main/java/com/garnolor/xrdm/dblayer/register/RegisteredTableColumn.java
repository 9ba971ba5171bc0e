package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;

/**
 * Wraps a physical column but reports the registered column and table names. All other metadata
 * comes from the wrapped column.
 */
public class RegisteredTableColumn implements IDmdColumn {
    private final String columnName;
    private final String tableName;
    private final IDmdColumn c;

    RegisteredTableColumn(IDmdColumn c, String columnName, String tableName) {
        this.c = c;
        this.columnName = columnName;
        this.tableName = tableName;
    }

    /**
     * Returns column ordinal position.
     *
     * @return ordinal position of the column
     */
    public int getOrd() {
        return c.getOrd();
    }

    /**
     * Returns if the column is nullable.
     *
     * @return true if this column is nullable, false otherwise
     */
    public boolean isNullable() {
        return c.isNullable();
    }

    /**
     * Returns type name.
     *
     * @return Java SQL type name
     */
    public String getTypeName() {
        return c.getTypeName();
    }

    /**
     * Returns type code.
     *
     * @return column value type code
     */
    public int getType() {
        return c.getType();
    }

    public String getTableName() {
        return tableName;
    }

    public int getSize() {
        return c.getSize();
    }

    @Override
    public String getSchema() {
        return c.getSchema();
    }

    public int getDecimals() {
        return c.getDecimals();
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public String getCatalog() {
        return c.getCatalog();
    }

    /**
     * Always null; the wrapped column's comment is not passed through.
     */
    public String getComment() {
        return null;
    }
}
