/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The IDriverMetadata of an open JDBC connection, read from java.sql.DatabaseMetaData.
 */
public class DriverMetadata implements IDriverMetadata {
    private static final String[] KINDS = {"ORACLE", "POSTGRESQL", "DB2", "H2", "DERBY", "TERADATA"};

    private final Connection connection;
    private final String type;

    public DriverMetadata(Connection connection) throws SQLException {
        this.connection = connection;
        this.type = kindOf(connection.getMetaData().getDatabaseProductName());
    }

    /**
     * @return the database kind of a product name, e.g. DERBY for "Apache Derby" and MSSQL for
     *         "Microsoft SQL Server"; an unknown product's name as it is
     */
    public static String kindOf(String productName) {
        String name = productName.toUpperCase(Locale.ROOT);
        if (name.contains("SQL SERVER")) {
            return "MSSQL";
        }
        return Arrays.stream(KINDS).filter(name::contains).findFirst().orElse(productName);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        int max = getMetaData().getMaxTableNameLength();
        return max == 0 ? Integer.MAX_VALUE : max;
    }

    @Override
    public String getDefaultCatalogName() throws SQLException {
        return connection.getCatalog();
    }

    /**
     * @return the connection's schema, or the user's name where the driver tells no schema
     */
    @Override
    public String getDefaultSchemaName() throws SQLException {
        try {
            String schema = connection.getSchema();
            if (schema != null) {
                return schema;
            }
        } catch (SQLException e) {
            // the user's name is the default schema then
        }
        return getMetaData().getUserName();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public IDmdTableInfo getTableInfo(String tableName) throws SQLException {
        for (IDmdTableInfo t : tables(null, getDefaultSchemaName(), null, null, false)) {
            if (t.getTableName().equalsIgnoreCase(tableName)) {
                return load(t);
            }
        }
        return null;
    }

    @Override
    public IDmdTableInfo[] searchTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<IDmdTableInfo> found = new ArrayList<>();
        for (IDmdTableInfo t : tables(catalog, schemaPattern, tableNamePattern, types, true)) {
            found.add(load(t));
        }
        return found.toArray(new IDmdTableInfo[0]);
    }

    @Override
    public Map<String, Collection<IDmdColumn>> getColumnsForTables(String catalog, String schema, Collection<String> tableNames) throws SQLException {
        Map<String, IDmdTableInfo> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDmdTableInfo t : tables(catalog, schema, null, null, false)) {
            byName.putIfAbsent(t.getTableName(), t);
        }
        Map<String, Collection<IDmdColumn>> columns = new LinkedHashMap<>();
        for (String name : tableNames) {
            IDmdTableInfo t = byName.get(name);
            if (t != null) {
                columns.put(name, Arrays.asList(load(t).getColumns()));
            }
        }
        return columns;
    }

    /**
     * The tables (of the given types, or of type TABLE when types is null and all is false) as
     * name records without columns. H2's BASE TABLE counts as TABLE.
     */
    private List<IDmdTableInfo> tables(String catalog, String schemaPattern, String namePattern, String[] types, boolean all) throws SQLException {
        List<String> wanted = types == null ? (all ? null : List.of("TABLE")) : Arrays.asList(types);
        List<IDmdTableInfo> tables = new ArrayList<>();
        try (ResultSet rs = getMetaData().getTables(catalog, schemaPattern, namePattern, null)) {
            while (rs.next()) {
                String tableType = rs.getString("TABLE_TYPE");
                if (wanted == null || wanted.contains(tableType) || "BASE TABLE".equals(tableType) && wanted.contains("TABLE")) {
                    tables.add(new TableInfo(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), tableType,
                            null, null));
                }
            }
        }
        return tables;
    }

    private IDmdTableInfo load(IDmdTableInfo t) throws SQLException {
        List<IDmdColumn> columns = new ArrayList<>();
        try (ResultSet rs = getMetaData().getColumns(t.getCatalog(), t.getSchema(), t.getTableName(), null)) {
            while (rs.next()) {
                if (t.getTableName().equals(rs.getString("TABLE_NAME"))) {
                    int decimals = rs.getInt("DECIMAL_DIGITS");
                    decimals = rs.wasNull() ? -1 : decimals;
                    columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"), rs.getInt("DATA_TYPE"),
                            rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), decimals,
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, t.getSchema(), t.getCatalog()));
                }
            }
        }
        Map<Short, IDmdPrimaryKey> key = new TreeMap<>();
        try (ResultSet rs = getMetaData().getPrimaryKeys(t.getCatalog(), t.getSchema(), t.getTableName())) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                key.put(rs.getShort("KEY_SEQ"), () -> column);
            }
        }
        return new TableInfo(t.getCatalog(), t.getSchema(), t.getTableName(), t.getType(), columns.toArray(new IDmdColumn[0]),
                key.isEmpty() ? null : key.values().toArray(new IDmdPrimaryKey[0]));
    }

    private record TableInfo(String getCatalog, String getSchema, String getTableName, String getType, IDmdColumn[] columns,
            IDmdPrimaryKey[] getPrimaryKey) implements IDmdTableInfo {
        @Override
        public IDmdColumn[] getColumns() {
            return columns.clone();
        }

        @Override
        public IDmdColumn getColumnByName(String columnName) {
            return Arrays.stream(columns).filter(c -> c.getColumnName().equalsIgnoreCase(columnName)).findFirst().orElse(null);
        }
    }

    private record Column(String getColumnName, int getOrd, int getType, String getTypeName, int getSize, int getDecimals, boolean isNullable,
            String getSchema, String getCatalog) implements IDmdColumn {
    }
}
