/*
 * Hands out one shared table register per group of data sources that point at the same schema.
 * Each group owns a single TablesRegister built from the first data source seen, and keeps an
 * entry for each data source that joined it. getTablesRegister first looks for a group that
 * already holds the source, or whose comparer says the source shares a schema with one of its
 * members. It creates a new group only if none matches. Lookup is synchronized, so the list of
 * groups is only changed under the instance lock.
 */
package com.garnolor.xrdm.dblayer.register;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

public class DataSourcesTablesRegisters {

    private final IDataSourceSchemaComparer schemaComparer;
    private IRdmTableDefinitionValidator tableDefinitionValidator;
    private TablesRegister.IOperationPermittedProvider operationPermittedProvider;

    public DataSourcesTablesRegisters(IDataSourceSchemaComparer schemaComparer, IRdmTableDefinitionValidator tableDefinitionValidator, TablesRegister.IOperationPermittedProvider operationPermittedProvider) {
        this.schemaComparer = schemaComparer;
        this.tableDefinitionValidator = tableDefinitionValidator;
        this.operationPermittedProvider = operationPermittedProvider;
    }

    private Collection<DataSourcesTablesRegister> registers = new ArrayList<>();

    /**
     * Groups are tried in insertion order and the first that accepts the source wins. A source
     * that joins an existing group keeps that group's message reporter, because messageReporter is
     * only used when a new group is built.
     */
    public synchronized ITablesRegister getTablesRegister(DataSource dataSource, IFatalMessageReporter messageReporter) throws SQLException {
        for (DataSourcesTablesRegister register : registers) {
            if (register.containsDataSourceOrTryRegister(dataSource)) {
                return register.getTablesRegister(dataSource);
            }
        }
        DataSourcesTablesRegister tr = new DataSourcesTablesRegister(dataSource, messageReporter, tableDefinitionValidator);
        registers.add(tr);
        return tr.getTablesRegister(dataSource);
    }

    private class DataSourcesTablesRegister {
        private final Collection<TablesRegisterOnDataSource> dataSources = new ArrayList<>();
        private final TablesRegister tablesRegister;

        DataSourcesTablesRegister(DataSource dataSource, IFatalMessageReporter messageReporter, IRdmTableDefinitionValidator tableDefinitionValidator) throws SQLException {
            this.tablesRegister = new TablesRegister(dataSource, messageReporter, tableDefinitionValidator, operationPermittedProvider);
            this.dataSources.add(new TablesRegisterOnDataSource(dataSource, this.tablesRegister));
        }

        public boolean containsDataSourceOrTryRegister(DataSource dataSource) throws SQLException {
            if (contains(dataSource)) {
                return true;
            }
            // Runs the schema comparer against each member, which may query both databases. On a
            // match the source is recorded, so later calls find it by equals without comparing
            // again.
            if (dataSourceSameConnection(dataSource)) {
                this.dataSources.add(new TablesRegisterOnDataSource(dataSource, this.tablesRegister));
                return true;
            }
            return false;
        }

        private boolean dataSourceSameConnection(DataSource dataSource) throws SQLException {
            for(TablesRegisterOnDataSource register : dataSources) {
                if (schemaComparer.sameSchema(dataSource, register.getDataSource())) return true;
            }
            return false;
        }

        private boolean contains(DataSource dataSource) {
            for (TablesRegisterOnDataSource register : this.dataSources) {
                if(register.getDataSource().equals(dataSource)) {
                    return true;
                }
            }
            return false;
        }

        public TablesRegisterOnDataSource getTablesRegister(DataSource dataSource) {
            for (TablesRegisterOnDataSource register : this.dataSources) {
                if(register.getDataSource().equals(dataSource)) {
                    return register;
                }
            }
            // Reached only if the source was never recorded. Callers reach this only after
            // containsDataSourceOrTryRegister returned true or after the constructor added the
            // source.
            throw new IllegalStateException("Internal error.");
        }

    }
}
