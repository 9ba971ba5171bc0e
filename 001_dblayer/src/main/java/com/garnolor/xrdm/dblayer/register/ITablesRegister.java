/*
 * Declares the operations of a register that creates, renames, drops and looks up database tables,
 * handing out SQL names through setter callbacks. It also provides default helpers that turn
 * database metadata into the lightweight ISqlTable and ISqlColumn views. The helpers build on each
 * other: toSqlTables looks up each physical table's metadata and calls toSqlTable. toSqlTable
 * wraps the name and uses toSqlColumns for the columns.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdColumn;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public interface ITablesRegister {
    void reinitialize() throws SQLException;

    void createTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException;

    ISqlTable initTable(String tableName, ITableNameSetter setter, IColumnNameSetter columnNameSetter) throws SQLException;

    Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> getTables(Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
                                                                     Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> tableSetters,
                                                                     Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> columnNameSetters) throws SQLException;

    void renameTable(String oldTableName, String newTableName, ITableNameSetter tableNameSetter) throws SQLException;

    void dropTablesByPrefix(String prefix) throws SQLException;

    String createTmpTable(ITable table, ITableNameSetter tableNameSetter, IColumnNameSetter columnNameSetter) throws SQLException;

    String generateValidSqlName(String prefixName, Set<String> existingNames, Set<String> existingSqlNames) throws SQLException;

    boolean dropTable(String name) throws SQLException;

    void dropAllTempTables() throws SQLException;

    void dropAllTempTables(Collection<String> excludedNames) throws SQLException;

    /**
     * A null array gives null rather than an empty list. Each metadata column becomes an adapter
     * that reads type, size, name and decimals from that column on every call instead of copying
     * them.
     */
    default List<ISqlColumn> toSqlColumns(IDmdColumn[] columns) {
        if (columns == null) {
            return null;
        }
        return Arrays.stream(columns)
                .map(dmdColumn -> {
                    return new ISqlColumn() {
                        @Override
                        public int getType() {
                            return dmdColumn.getType();
                        }

                        @Override
                        public int getSize() {
                            return dmdColumn.getSize();
                        }

                        @Override
                        public String getName() {
                            return dmdColumn.getColumnName();
                        }

                        @Override
                        public int getDecimals() {
                            return dmdColumn.getDecimals();
                        }
                    };
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns null when no metadata is given, so callers of toSqlTables can receive null values
     * for tables missing from the metadata map.
     */
    default ISqlTable toSqlTable(String tableName, IDmdTableInfo tableInfo) {
        if (tableInfo == null) {
            return null;
        }
        // The columns are converted once here, so the returned table hands out the same list on
        // every getColumns call.
        Collection<ISqlColumn> sqlColumns = toSqlColumns(tableInfo.getColumns());
        return new ISqlTable() {
            @Override
            public Collection<ISqlColumn> getColumns() {
                return sqlColumns;
            }

            @Override
            public String getName() {
                return tableName;
            }
        };
    }

    /**
     * Every physical table in tables gets a key in the result, even without metadata. For example,
     * two tables with metadata only for the first give a map of two entries, with the second
     * mapped to null. Tables present only in table2tableInfo are ignored.
     */
    default Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> toSqlTables(Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables,
                                                                               Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> table2tableInfo) {
        Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> sqlTables = new HashMap<>(tables.size());
        tables.forEach(table -> {
            String tableName = table.getName();
            IDmdTableInfo tableInfo = table2tableInfo.get(table);
            sqlTables.put(table, toSqlTable(tableName, tableInfo));
        });
        return sqlTables;
    }
}
