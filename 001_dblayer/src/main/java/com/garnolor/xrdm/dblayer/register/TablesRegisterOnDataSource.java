/*
 * Implements ITablesRegister by forwarding each call to a wrapped TablesRegister, adding only the
 * conversion of raw metadata into ISqlTable results through toSqlTable and toSqlTables. The
 * DataSource is not used by any of these operations and is only handed back through getDataSource.
 */
package com.garnolor.xrdm.dblayer.register;

import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Offers access to set of tables.
 * Delegates the operations to the given register.
 */
public class TablesRegisterOnDataSource implements ITablesRegister {

    /**
     * Set once in the constructor; every ITablesRegister method here calls into it.
     */
    private TablesRegister register;
    /**
     * Kept only for getDataSource.
     */
    private DataSource dataSource;

    /**
     * Offers access to set of tables.
     * @param dataSource data source of the tables
     * @param register register the operations are delegated to
     */
    public TablesRegisterOnDataSource(final DataSource dataSource, final TablesRegister register) {
        this.dataSource = dataSource;
        this.register = register;
    }

    @Override
    public void createTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        register.createTable(table, tableNameSetter, columnNameSetter);
    }

    @Override
    public ISqlTable initTable(final String name, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        // The register returns raw metadata and toSqlTable builds the ISqlTable here, so
        // conversion happens in this class rather than in the register.
        final IDmdTableInfo tableInfo = register.getTableInfo(name, tableNameSetter, columnNameSetter);
        return toSqlTable(name, tableInfo);
    }

    @Override
    public Map<IRdmPersistenceLayer.IRdmPhysicalTable, ISqlTable> getTables(final Collection<IRdmPersistenceLayer.IRdmPhysicalTable> tables, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter, final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter) throws SQLException {
        // As in initTable: the register collects per-table metadata and toSqlTables converts the
        // whole map here.
        final Map<IRdmPersistenceLayer.IRdmPhysicalTable, IDmdTableInfo> table2tableInfo = register.getTablesInfo(tables, table2tableNameSetter, table2columnNameSetter);
        return toSqlTables(tables, table2tableInfo);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void dropTablesByPrefix(final String prefix) throws SQLException {
        register.dropTablesByPrefix(prefix);
    }

    @Override
    public boolean dropTable(final String name) throws SQLException {
        return register.dropTable(name);
    }

    @Override
    public void renameTable(final String tableToBeRenamed, final String targetNameTable, final ITableNameSetter tableNameSetter) throws SQLException {
        register.renameTable(tableToBeRenamed, targetNameTable, tableNameSetter);
    }

    @Override
    public String createTmpTable(final ITable table, final ITableNameSetter tableNameSetter, final IColumnNameSetter columnNameSetter) throws SQLException {
        return register.createTmpTable(table, tableNameSetter, columnNameSetter);
    }

    @Override
    public String generateValidSqlName(final String prefixName, final Set<String> existingNames, final Set<String> existingSqlNames) throws SQLException {
        // Passed through unchanged; any SQLException comes from the register.
        return register.generateValidSqlName(prefixName, existingNames, existingSqlNames);
    }

    @Override
    public void dropAllTempTables() throws SQLException {
        // An empty exclusion set means no table is spared; which tables count as temporary is
        // decided by the register's dropTempTables.
        dropAllTempTables(Collections.emptySet());
    }

    @Override
    public void dropAllTempTables(Collection<String> excludedNames) throws SQLException {
        // The exclusions are handed on as given, without copying or changing their case.
        register.dropTempTables(excludedNames);
    }

    @Override
    public void reinitialize() throws SQLException {
        register.reinitialize();
    }
}
