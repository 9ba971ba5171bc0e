/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.sql.DriverMetadata;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * One JDBC connection from a data source, with the DDL of Table descriptions in the SQL of the
 * database's kind, read from the driver when opened. Closing commits what a transaction left
 * uncommitted; rollbackTransaction undoes it.
 */
public class Connector {
    /**
     * The database kinds, in the column order of TYPES.
     */
    public enum DbType {
        ORACLE, POSTGRESQL, DB2, H2, MSSQL, DERBY, TERADATA
    }

    /**
     * The column types of each Java class, per kind in DbType order; String is long text here.
     */
    private static final Map<Class<?>, String[]> TYPES = Map.of(
            String.class, new String[] {"clob", "text", "clob", "clob", "varchar(max)", "clob", "clob"},
            Integer.class, new String[] {"number(10)", "integer", "integer", "integer", "integer", "integer", "integer"},
            Long.class, new String[] {"number(19)", "bigint", "bigint", "bigint", "bigint", "bigint", "bigint"},
            BigInteger.class, new String[] {"number(38)", "numeric(38)", "decimal(31)", "numeric(38)", "numeric(38)", "decimal(31)", "decimal(38)"},
            BigDecimal.class, new String[] {"double precision", "double precision", "double", "double precision", "float", "double", "float"},
            Boolean.class, new String[] {"number(1)", "boolean", "smallint", "boolean", "bit", "smallint", "byteint"},
            Date.class, new String[] {"timestamp", "timestamp", "timestamp", "timestamp", "datetime2", "timestamp", "timestamp"},
            byte[].class, new String[] {"blob", "bytea", "blob", "binary large object", "varbinary(max)", "blob", "blob"});

    /**
     * The length of a VARCHAR column of no given size.
     */
    private static final int DEFAULT_VARCHAR_LENGTH = 2000;

    private final DataSource dataSource;
    private DbType type;
    private Connection connection;

    protected Connector(DataSource dataSource) {
        this(dataSource, null);
    }

    protected Connector(DataSource dataSource, DbType type) {
        this.dataSource = dataSource;
        this.type = type;
    }

    /**
     * @return a connector that is not open yet
     */
    public static Connector getConnector(DataSource ds) throws SQLException {
        return new Connector(ds);
    }

    /**
     * Takes a connection from the data source.
     *
     * @param transactional true for a transaction that commitTransaction or rollbackTransaction
     *            ends, false for autocommit
     */
    public void open(boolean transactional) throws SQLException {
        close();
        connection = dataSource.getConnection();
        connection.setAutoCommit(!transactional);
        if (type == null) {
            String kind = DriverMetadata.kindOf(connection.getMetaData().getDatabaseProductName());
            type = Arrays.stream(DbType.values()).filter(t -> t.name().equals(kind)).findFirst().orElse(null);
        }
    }

    /**
     * Commits what is left of a transaction and gives the connection back; does nothing when not
     * open.
     */
    public void close() {
        Connection c = connection;
        connection = null;
        if (c == null) {
            return;
        }
        try {
            if (!c.getAutoCommit()) {
                c.commit();
            }
            c.close();
        } catch (SQLException e) {
            try {
                c.rollback();
                c.close();
            } catch (SQLException again) {
                e.addSuppressed(again);
            }
            throw new IllegalStateException("Closing the connection failed.", e);
        }
    }

    public void commitTransaction() throws SQLException {
        connection().commit();
    }

    public void rollbackTransaction() throws SQLException {
        connection().rollback();
    }

    /**
     * @throws SQLException when the database is of no known kind
     */
    public DbType getType() throws SQLException {
        if (type == null) {
            throw new SQLException("Unknown database kind: " + connection().getMetaData().getDatabaseProductName());
        }
        return type;
    }

    public IDriverMetadata getMetaData() throws SQLException {
        return new DriverMetadata(connection());
    }

    /**
     * @return the table, or null when it does not exist
     */
    public IDmdTableInfo getTableInfo(String tableName) throws SQLException {
        return getMetaData().getTableInfo(tableName);
    }

    public boolean tableExists(String tableName) throws SQLException {
        return getTableInfo(tableName) != null;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection().prepareStatement(sql);
    }

    /**
     * Creates the table with its columns, primary key and indices.
     */
    public void createTable(Table t) throws SQLException {
        String columns = t.columns.stream().map(c -> c.name + " " + sqlType(c) + (c.required ? " not null" : "")).collect(Collectors.joining(", "));
        String key = t.primaryKey.isEmpty() ? "" : ", primary key (" + String.join(", ", t.primaryKey) + ")";
        execute("create table " + t.getName() + " (" + columns + key + ")");
        for (Table.Index index : t.indices) {
            String on = getType() == DbType.TERADATA ? " (%2$s) on %1$s" : " on %s (%s)";
            execute("create " + (index.unique ? "unique " : "") + "index " + index.name + String.format(on, t.getName(), String.join(", ", index.components)));
        }
    }

    public void deleteTable(String tableName) throws SQLException {
        execute("drop table " + tableName);
    }

    /**
     * Renames the table of oldTable's name in place.
     */
    public void renameTable(Table oldTable, String newName) throws SQLException {
        String old = oldTable.getName();
        switch (getType()) {
        case MSSQL:
            try (CallableStatement st = connection().prepareCall("{call sp_rename(?, ?)}")) {
                st.setString(1, old);
                st.setString(2, newName);
                st.execute();
            }
            break;
        case DERBY:
        case DB2:
        case TERADATA:
            execute("rename table " + old + " to " + newName);
            break;
        default:
            execute("alter table " + old + " rename to " + newName);
        }
    }

    /**
     * @return the column type of the database's kind for the column's Java class and size
     */
    protected String sqlType(Table.Column c) {
        Class<?> javaType = Date.class.isAssignableFrom(c.javaType) ? Date.class : c.javaType;
        if (javaType == String.class && c.size >= 0) {
            return (type == DbType.ORACLE ? "varchar2(" : "varchar(") + (c.size == 0 ? DEFAULT_VARCHAR_LENGTH : c.size) + ")";
        }
        String[] types = TYPES.get(javaType);
        if (types == null) {
            throw new IllegalArgumentException("No SQL type for " + c.javaType);
        }
        return types[type.ordinal()];
    }

    private void execute(String sql) throws SQLException {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        }
    }

    private Connection connection() throws SQLException {
        if (connection == null) {
            throw new SQLException("The connector is not open.");
        }
        return connection;
    }
}
