/*
 * Holds one registered table's logical name, database name and columns, and mirrors them into the
 * ts and cs meta tables through a Connector: writeToDataSource inserts one ts row plus one cs row
 * per column, renamedTo rewrites their keys, and drop deletes them. Both meta tables are keyed by
 * the logical name passed through RegisterConstants' escapeTableName.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

public class RenamedTable extends RenamedItem {
    /**
     * Kept in insertion order; getColumns returns this same collection, so columns added through
     * it or through addColumn are the ones writeToDataSource stores.
     */
    private final Collection<Column> columns = new ArrayList<>();
    /**
     * Used only by renamedTo, to derive the database name for a new logical name.
     */
    private final RegisterTools tools;

    /** Creates table object.
     * @param name Table name.
     * @param sqlName Table name in database.
     * @param tools used tools
     */
    RenamedTable(String name, String sqlName, RegisterTools tools) {
        super(name, sqlName);
        this.tools = tools;
    }

    /**
     * Exact, case-sensitive match on the logical name; returns the first match's database name, or
     * empty when none matches.
     */
    Optional<String> getColumnSqlName(String name) {
        return columns.stream().filter(c -> c.name.equals(name)).map(c -> c.sqlName).findFirst();
    }

    void writeToDataSource(Connector conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("insert into ts(tn,rtn) values(?,?)");
        try {
            int parameterIndex = 1;
            // The key is the escaped logical name, while the database name is stored as is;
            // renamedTo and drop find rows by the same escaped form.
            ps.setString(parameterIndex++, RegisterConstants.get().escapeTableName(getName()));
            ps.setString(parameterIndex, getSqlName());
            ps.execute();
        } finally {
            ps.close();
        }
        ps = conn.prepareStatement("insert into cs(tn,cn,rcn) values(?,?,?)");
        try {
            // One statement is reused, with one execute per column; a table without columns gets
            // only its ts row.
            for (Column c : getColumns()) {
                int parameterIndex = 1;
                ps.setString(parameterIndex++, RegisterConstants.get().escapeTableName(getName()));
                ps.setString(parameterIndex++, c.getName());
                ps.setString(parameterIndex, c.getSqlName());
                ps.execute();
            }
        } finally {
            ps.close();
        }
    }

    /** Creates new column. */
    public void addColumn(String name, String sqlColumnName) {
        getColumns().add(new Column(name, sqlColumnName));
    }

    /**
     * Database names match ignoring case, so "CODE" finds "code"; a null argument matches nothing
     * and ends in the IllegalStateException.
     */
    public Column getColumnBySqlName(String sqlName) {
        for (Column c : getColumns()) {
            if (sqlName != null && sqlName.equalsIgnoreCase(c.getSqlName())) { return c; }
        }
        throw new IllegalStateException("Column '" + sqlName + "' not found in table :'" + this + "'.");
    }

    /** Registered table columns. */
    public Collection<Column> getColumns() {
        return columns;
    }

    /** Changes table name to targetNameTableName and updates meta table too.
     * @param targetNameTableName new name
     */
    void renamedTo(String targetNameTableName, Connector conn) throws SQLException {
        // Rows in ts and cs stay keyed by the old escaped name until both updates below have run.
        final String oldName = name;
        // The new name is lowercased ("Orders" becomes "orders") and assigned before
        // createTableName, which receives it.
        name = targetNameTableName.toLowerCase();
        // Create SQL name for the new table name
        sqlName = tools.createTableName(name, conn);

        PreparedStatement ps = conn.prepareStatement("update ts set tn = ? , rtn = ? where tn = ?");
        try {
            int i = 1;
            ps.setString(i++, RegisterConstants.get().escapeTableName(name));
            ps.setString(i++, sqlName);
            ps.setString(i, RegisterConstants.get().escapeTableName(oldName));
            ps.executeUpdate();
        } finally {
            ps.close();
        }

        // Column rows only move to the new key; their own logical and database names stay.
        ps = conn.prepareStatement("update cs set tn = ?  where tn = ?");
        try {
            int i = 1;

            ps.setString(i++, RegisterConstants.get().escapeTableName(name));
            ps.setString(i, RegisterConstants.get().escapeTableName(oldName));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Deletes the table from the register.
     */
    public void drop(Connector conn) throws SQLException {
        // Column rows are deleted before the table row; the in-memory columns are left as they
        // are.
        PreparedStatement ps = conn.prepareStatement("delete from cs where tn = ?");
        try {
            ps.setString(1, RegisterConstants.get().escapeTableName(name));
            ps.executeUpdate();
        } finally {
            ps.close();
        }

        ps = conn.prepareStatement("delete from ts where tn = ?");
        try {
            ps.setString(1, RegisterConstants.get().escapeTableName(name));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
