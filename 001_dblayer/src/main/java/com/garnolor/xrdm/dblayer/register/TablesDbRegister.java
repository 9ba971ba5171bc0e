/*
 * Answers table questions directly from database metadata, with no table list kept in memory; each
 * public operation builds a fresh Connector from the DataSource and closes it before returning.
 * initTable and getTables read metadata, wrap columns in RegisteredTableColumn and tables in
 * RegisteredTableInfo, call the optional name setters with each name mapped to itself, and convert
 * through toSqlTable or toSqlTables. createTable, createTmpTable and renameTable end their work
 * with commitTransaction when every step succeeded and rollbackTransaction otherwise. Temporary
 * names come from a per-instance counter, and createTmpTable, renameTable and generateValidSqlName
 * are synchronized on the instance.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdPrimaryKey;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Offers access to set of tables that are used in repository server.
 * The main advantage of this register is that it does not need memory for storing SQL tables, but get all information about it
 * directly from SQL.
 */
public class TablesDbRegister implements ITablesRegister {

    /**
     * Source of each Connector; no connection is kept between calls.
     */
    private final DataSource dataSource;

    /**
     * Temporary names are this prefix plus the counter value, such as "t1" or "t2".
     */
    private static final String TMP_TABLE_NAME_PREFIX = "t";

    /**
     * Counter used to generate names of temporary tables.
     */
    private int tmpTableCounter = 1;

    /**
     * Constructs an instance with the default setting.
     * @param dataSource datasource to be used
     */
    public TablesDbRegister(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Reinitializes the register.
     * This operation is no operation for this implementation of {@link ITablesRegister}.
     */
    @Override
    public void reinitialize() {
        // no-operation
    }

    @Override
    public ISqlTable initTable(final String name, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        // Passes null info to toSqlTable when the database has no such table; by then the name
        // setter has already been called.
        final IDmdTableInfo tableInfo = getTableInfo(name, tableNameSetter, columnNameSetter);
        return toSqlTable(name, tableInfo);
    }

    private IDmdTableInfo getTableInfo(final String name, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        if (tableNameSetter != null) {
            tableNameSetter.setName(name);
        }
        // Opened with false and closed in the finally, also on the early null return below.
        final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
        conn.open(false);
        try {
            final Collection<IDmdColumn> columns = new ArrayList<>();
            final IDmdTableInfo tableInfo = conn.getTableInfo(name);
            if (tableInfo == null) {
                return null;
            }
            for (final IDmdColumn c : tableInfo.getColumns()) {
                if (columnNameSetter != null) {
                    // Each column's database name is handed over as both names, so logical and
                    // database column names are equal here.
                    columnNameSetter.setName(c.getColumnName(), c.getColumnName());
                }
                columns.add(new RegisteredTableColumn(c, c.getColumnName(), name));
            }
            return new RegisteredTableInfo(name, tableInfo, columns);
        } finally {
            conn.close();
        }
    }

    @Override
    public Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> getTables(final Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException {
        // One metadata scan serves all requested tables; toSqlTables then converts the per-table
        // entries, null ones included.
        final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> table2tableInfo = getTablesInfo(tables, table2tableNameSetter, table2columnNameSetter);
        return toSqlTables(tables, table2tableInfo);
    }

    /**
     * Runs function only when map is non-null and holds a non-null value for key; otherwise
     * nothing happens, so callers may pass null setter maps.
     */
    private static <T> void doIfKeyInMap(final Map<?, T> map, final Object key, final Consumer<T> function) {
        Optional.ofNullable(map).map(values -> values.get(key)).ifPresent(function);
    }

    private Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> getTablesInfo(final Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException {
        // Database and requested names are both lowercased before lookup, so a database table
        // "ORDERS" matches a requested "Orders".
        final Function<String, String> toKey = String::toLowerCase;
        final Connector connector = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
        final Map<String, IDmdTableInfo> name2tableInfo;
        try {
            connector.open(false);
            final IDriverMetadata metaData = connector.getMetaData();

            // Lists all tables of type "TABLE" in the default catalog and schema in one call
            // rather than one lookup per requested table.
            final IDmdTableInfo[] tableInfo = metaData.searchTables(metaData.getDefaultCatalogName(), metaData.getDefaultSchemaName(), null, new String[]{"TABLE"});
            name2tableInfo = Arrays.stream(tableInfo).collect(Collectors.toMap(dmdTableInfo -> toKey.apply(dmdTableInfo.getTableName()), Function.identity()));
        } finally {
            connector.close();
        }


        // Each requested table gets an entry, null when the database lacks it; setters are called
        // only for tables that were found.
        final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> resultInfo = new HashMap<>(tables.size());

        for (IRdmPersistenceLayer.IRdmPhysicalTable table : tables) {
            final String nameKey = toKey.apply(table.getName());
            final IDmdTableInfo tableInfo = name2tableInfo.get(nameKey);
            if (tableInfo == null) {
                resultInfo.put(table, null);
                continue;
            }
            doIfKeyInMap(table2tableNameSetter, table, tableNameSetter -> tableNameSetter.setName(table.getName()));
            final IDmdColumn[] infoColumns = tableInfo.getColumns();
            final Collection<IDmdColumn> columns = new ArrayList<>(infoColumns.length);
            for (IDmdColumn column : infoColumns) {
                final String columnName = column.getColumnName();
                // The setter is fetched from the map again for each column and receives the
                // column's own name as both names.
                doIfKeyInMap(table2columnNameSetter, table, columnNameSetter -> columnNameSetter.setName(columnName, columnName));
                columns.add(new RegisteredTableColumn(column, columnName, table.getName()));
            }
            resultInfo.put(table, new RegisteredTableInfo(table.getName(), tableInfo, columns));
        }

        return resultInfo;
    }

    @Override
    public void createTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        // conn stays null if getConnector throws, and the null check below then skips close.
        Connector conn = null;
        try {
            conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
            conn.open(true);
            createTable(table, tableNameSetter, columnNameSetter, conn);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    private void createTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter, final Connector conn) throws SQLException {
        boolean commit = false;
        // The duplicate check runs before the try, so this SQLException leaves without a rollback;
        // any failure after it rolls back.
        if (tableExists(table.getName(), conn)) {
            throw new SQLException("Table '" + table.getName() + "' already exists.");
        }
        try {
            final Table registerTable = registerTable(table, tableNameSetter, columnNameSetter);
            conn.createTable(registerTable);
            commit = true;
        } finally {
            if (commit) {
                conn.commitTransaction();
            } else {
                conn.rollbackTransaction();
            }
        }
    }

    private boolean tableExists(final String name, final Connector conn) throws SQLException {
        // Existence here means getTableInfo returns non-null, whereas tableExist below asks
        // conn.tableExists.
        return conn.getTableInfo(name) != null;
    }

    /**
     * Builds the definition under the logical table name unchanged, with lowercased column names;
     * e.g. column "CustId" is created as "custid" while columnNameSetter still receives "CustId"
     * for both names.
     */
    private Table registerTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        final String sqlTableName = table.getName();
        final Table sqlTable = new Table(sqlTableName);


        final Collection<String> alreadyUsedNames = new CaseInsensitiveSet();
        if (columnNameSetter != null) {
            // collect SQL column names already in use
            for (IColumn c : table.getColumns()) {

                final String sqlName = columnNameSetter.getSqlName(c.getName());
                if (sqlName != null) {
                    alreadyUsedNames.add(sqlName);
                }
            }
        }

        for (final IColumn c : table.getColumns()) {
            String sqlColumnName = c.getName();
            sqlColumnName = sqlColumnName == null ? null : sqlColumnName.toLowerCase();
            // Size is optional; without one, the addColumn overload without a size is used.
            if (c.getSize() != null) {
                sqlTable.addColumn(sqlColumnName, c.getType(), c.getSize().intValue(), c.isRequired());
            } else {
                sqlTable.addColumn(sqlColumnName, c.getType(), c.isRequired());
            }
            if (c.isPk()) {
                sqlTable.setPrimaryKeyColumn(sqlColumnName);
            }
            if (columnNameSetter != null) {
                columnNameSetter.setName(c.getName(), c.getName());
            }
        }
        // process table indices
        for (IIndex index : table.getIndices()) {
            Table.Index tableIndex = sqlTable.addIndex(index.name(), index.isUnique());
            // Index components use column names as given, not lowercased like the columns above.
            index.columns().forEach(c -> tableIndex.addComponent(c.getName()));
        }

        if (tableNameSetter != null) {
            tableNameSetter.setName(sqlTableName);
        }

        return sqlTable;
    }

    /**
     * Commit or rollback runs first, then close in the finally, so the connection is closed even
     * when ending the transaction throws.
     */
    private void safeClose(final boolean commit, final Connector conn) throws SQLException {
        try {
            if (commit) {
                conn.commitTransaction();
            } else {
                conn.rollbackTransaction();
            }
        } finally {
            conn.close();
        }
    }

    @Override
    public synchronized void renameTable(final String tableToBeRenamedName, final String targetNameTableName, final ITableNameSetter tableNameSetter) throws SQLException {
        boolean commit = false;
        final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
        try {
            conn.open(true);

            // conn.renameTable takes a Table definition, so one is rebuilt from current metadata:
            // each column as String with its size, required when not nullable, plus any
            // primary-key columns.
            final Table sqlTableToBeRenamed = new Table(tableToBeRenamedName);
            final IDmdTableInfo tableInfo = conn.getTableInfo(sqlTableToBeRenamed.getName());
            if (tableInfo == null) {
                throw new SQLException("Table '" + tableToBeRenamedName + "' does not exist.");
            }
            for (final IDmdColumn c : tableInfo.getColumns()) {
                sqlTableToBeRenamed.addColumn(c.getColumnName(), String.class, c.getSize(), !c.isNullable());
            }
            if (tableInfo.getPrimaryKey() != null) {
                for (final IDmdPrimaryKey pkc : tableInfo.getPrimaryKey()) {
                    sqlTableToBeRenamed.setPrimaryKeyColumn(pkc.getColumnName());
                }
            }
            conn.renameTable(sqlTableToBeRenamed, targetNameTableName);
            commit = true;
        } finally {
            // commit stays false on any exception, including the missing-table SQLException, so
            // safeClose rolls back.
            safeClose(commit, conn);
        }
    }

    private String createTmpTableName(final Connector conn) throws SQLException {
        String tmpTableName;
        // The counter advances on every attempt, skipped names included; e.g. with t1 taken and
        // the counter at 1, "t2" is returned and the counter ends at 3. Names are not reused
        // within an instance, even after their tables are dropped.
        do {
            tmpTableName = TMP_TABLE_NAME_PREFIX + tmpTableCounter++;
        } while (tableExist(tmpTableName, conn));
        return tmpTableName;
    }

    private boolean tableExist(final String tmpTableName, final Connector conn) throws SQLException {
        return conn.tableExists(tmpTableName);
    }

    @Override
    public synchronized String createTmpTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        Connector conn = null;
        try {
            conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
            conn.open(true);

            // create tmp table name
            final String tmpTableName = createTmpTableName(conn);
            // The wrapper changes only the name; columns and indices come from the given table,
            // and createTable commits or rolls back on this same connection before it is closed.
            createTable(new ITable() {

                @Override
                public String getName() {
                    return tmpTableName;
                }

                @Override
                public Collection<IColumn> getColumns() {
                    return table.getColumns();
                }

                @Override
                public Iterable<IIndex> getIndices() {
                    return table.getIndices();
                }
            }, tableNameSetter, columnNameSetter, conn);

            return tmpTableName;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public synchronized String generateValidSqlName(final String prefixName, final Set<String> existingNames, final Set<String> existingSqlNames) {

        // A case-insensitive TreeSet merges both sets, so "Ka" in either one blocks the candidate
        // "ka".
        final Set<String> allExistingNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        allExistingNames.addAll(existingSqlNames);
        allExistingNames.addAll(existingNames);

        return generateNonExistentName(allExistingNames, prefixName);
    }

    /**
     * Tries prefix + "a" to "z", then prefix + "aa" to "zz", 26 + 676 = 702 candidates; e.g.
     * prefix "col" with "cola" to "colz" taken yields "colaa". When all are taken it throws
     * IllegalStateException.
     */
    private String generateNonExistentName(final Set<String> existingNames, final String prefixName) {
        for (char c = 'a'; c <= 'z'; c++) {
            final String generatedName = prefixName + c;
            if (!existingNames.contains(generatedName)) {
                return generatedName;
            }
        }
        for (char c = 'a'; c <= 'z'; c++) {
            for (char c1 = 'a'; c1 <= 'z'; c1++) {
                final String generatedName = prefixName + c + c1;
                if (!existingNames.contains(generatedName)) {
                    return generatedName;
                }
            }
        }
        throw new IllegalStateException("Internal error.");
    }

    @Override
    public void dropTablesByPrefix(final String prefix) throws SQLException {
        RdmSqlUtil.dropTablesByPrefix(dataSource, null, prefix);
    }

    @Override
    public boolean dropTable(final String name) throws SQLException {
        // Returns true when the table no longer exists at the time of the check; the drop itself
        // goes through RdmSqlUtil with the DataSource, while this connection serves the check and
        // is then ended through safeClose.
        boolean commit = false;
        final Connector conn = Connector.getConnector(DataSourceImpl.create(dataSource, null, null));
        try {
            conn.open(true);
            RdmSqlUtil.dropTable(dataSource, name);
            commit = true;
            return !conn.tableExists(name);
        } finally {
            safeClose(commit, conn);
        }
    }

    @Override
    public void dropAllTempTables() {
        throw new IllegalStateException("Not implemented.");
    }

    @Override
    public void dropAllTempTables(Collection<String> excludedNames) {
        dropAllTempTables();
    }

}
