package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.db2.RdmDb2PersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.derby.RdmDerbyPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.h2.RdmH2PersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.mssql.RdmMsSql2005PersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.mssql.RdmMsSql2012PersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.oracle.RdmOraclePersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.postgressql.RdmPostgresqlPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.teradata.RdmTeradataPersistenceLayer;
import com.garnolor.xrdm.dblayer.register.IColumn;
import com.garnolor.xrdm.dblayer.register.IColumnNameSetter;
import com.garnolor.xrdm.dblayer.register.IDataSourceSchemaComparer;
import com.garnolor.xrdm.dblayer.register.IIndex;
import com.garnolor.xrdm.dblayer.register.ISqlTable;
import com.garnolor.xrdm.dblayer.register.ITable;
import com.garnolor.xrdm.dblayer.register.ITableNameSetter;
import com.garnolor.xrdm.dblayer.register.ITablesRegister;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class RdmDataSource implements IRdmDataSource {

    private DataSource dataSource;
    private ITablesRegister tablesRegister;
    private IRdmPersistenceLayer persistenceLayer;

    public RdmDataSource(final DataSource dataSource, final ITablesRegister tablesRegister) throws SQLException {
        this.dataSource = dataSource;
        this.tablesRegister = tablesRegister;

        this.persistenceLayer = createPersistenceLayer(new StdOutLogger(), null);
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void createTable(final IRdmPhysicalTable table) throws SQLException {
        tablesRegister.createTable(convert(table), createTableNameSetter(table), createColumnNameSetter(table, true));
    }

    private IColumnNameSetter createColumnNameSetter(final IRdmPhysicalTable table, final boolean strict) {
        return new IColumnNameSetter() {

            @Override
            public void setName(final String name, final String sqlName) {
                for (final IRdmTableNaturalColumn c : table.getColumns()) {
                    if (c.getName().equalsIgnoreCase(name)) {
                        persistenceLayer.adaptColumn(c).setSqlName(sqlName);
                        return;
                    }
                }

                if (strict) {
                    throw new IllegalStateException("Internal error.");
                }
            }

            @Override
            public String getSqlName(final String name) {
                for (final IRdmTableNaturalColumn c : table.getColumns()) {
                    if (c.getName().equalsIgnoreCase(name)) {
                        return persistenceLayer.adaptColumn(c).getSqlName();
                    }
                }

                throw new IllegalStateException("Internal error.");
            }
        };
    }

    private ITableNameSetter createTableNameSetter(final IRdmPhysicalTable table) {
        return new ITableNameSetter() {

            @Override
            public void setName(final String name) {
                persistenceLayer.adaptTable(table).setSqlName(name);
            }
        };
    }

    private ITable convert(final IRdmPhysicalTable table) {
        return new ITable() {

            @Override
            public String getName() {
                return table.getName();
            }

            @Override
            public Collection<IColumn> getColumns() {
                final Collection<IColumn> converted = new ArrayList<IColumn>();
                for (final IRdmTableNaturalColumn c : table.getColumns()) {
                    converted.add(convertColumn(table, c));
                }

                return converted;
            }

            @Override
            public Iterable<IIndex> getIndices() {
                return table.getIndices()
                        .stream()
                        .map((rdmIndex) -> convertIndex(rdmIndex, table))
                        .collect(Collectors.toList());
            }
        };
    }

    private IColumn convertColumn(final IRdmPhysicalTable table, final IRdmTableNaturalColumn c) {
        return new IColumn() {

            @Override
            public Integer getSize() {
                return c.getDbSizeType() != null ? c.getDbSizeType() : c.getType().getTypeSize();
            }

            @Override
            public Class<?> getType() {
                return c.getType().getPersistenceType();
            }

            @Override
            public String getName() {
                return c.getName();
            }

            @Override
            public boolean isPk() {
                for (final IRdmTableNaturalColumn pkc : table.getPkColumns()) {
                    if (pkc.equals(c)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public boolean isRequired() {
                return isPk();
            }
        };
    }

    private IIndex convertIndex(final IRdmPersistenceLayer.IRdmPhysicalIndex index, final IRdmPersistenceLayer.IRdmPhysicalTable table) {
        return new IIndex() {

            @Override
            public boolean isUnique() {
                return index.isUnique();
            }

            @Override
            public Iterable<IColumn> columns() {
                return index.columns()
                        .stream()
                        .map((column) -> convertColumn(table, column))
                        .collect(Collectors.toList());
            }

            @Override
            public String name() {
                return index.name();
            }
        };
    }

    @Override
    public ISqlTable getTable(final String name) throws SQLException {
        return tablesRegister.initTable(name, null, null);
    }

    @Override
    public Map<IRdmPhysicalTable, ISqlTable> getTables(final Collection<IRdmPhysicalTable> tables) throws SQLException {
        final Map<IRdmPhysicalTable, ITableNameSetter> table2tableNameSetter = new HashMap<IRdmPhysicalTable, ITableNameSetter>(tables.size());
        final Map<IRdmPhysicalTable, IColumnNameSetter> table2columnNameSetter = new HashMap<IRdmPhysicalTable, IColumnNameSetter>(tables.size());
        for (final IRdmPhysicalTable table : tables) {
            table2tableNameSetter.put(table, createTableNameSetter(table));
            table2columnNameSetter.put(table, createColumnNameSetter(table, true));
        }

        return tablesRegister.getTables(tables, table2tableNameSetter, table2columnNameSetter);
    }

    @Override
    public void dropTables(final String username, final String regexTableFilter) throws SQLException {
        tablesRegister.dropTablesByPrefix(regexTableFilter);
    }

    @Override
    public boolean dropTable(final String tableName) throws SQLException {
        return tablesRegister.dropTable(tableName);
    }

    @Override
    public IRdmPhysicalTable createTmpTable(final IRdmPhysicalTable table) throws SQLException {
        final String tmpTableName = tablesRegister.createTmpTable(convert(table), createTableNameSetter(table), createColumnNameSetter(table, true));

        final IRdmPhysicalTable tmpTable = persistenceLayer.createTable(tmpTableName);
        for (final IRdmTableNaturalColumn c : table.getColumns()) {
            tmpTable.registerColumn(c.getName(), c.getType(), c.getDbSizeType());
        }
        tablesRegister.initTable(tmpTableName, createTableNameSetter(tmpTable), createColumnNameSetter(tmpTable, true));
        return tmpTable;
    }

    @Override
    public IRdmPersistenceLayer createPersistenceLayer(final ILogger logger, final Optional<IRdmAccessStrategyOverrider> accessStrategyOverrider)
            throws SQLException {
        final IRdmDbInfo dbInfo = getDbInfo();
        switch (dbInfo.getDatabaseType()) {
            case DERBY:
                return new RdmDerbyPersistenceLayer(this, logger, accessStrategyOverrider);
            case POSTGRES:
                return new RdmPostgresqlPersistenceLayer(this, logger, accessStrategyOverrider);
            case TERADATA:
                return new RdmTeradataPersistenceLayer(this, logger, accessStrategyOverrider);
            case ORACLE:
                return new RdmOraclePersistenceLayer(this, logger, accessStrategyOverrider);
            case MSSQL2005:
                return new RdmMsSql2005PersistenceLayer(this, logger, accessStrategyOverrider);
            case MSSQL2012:
                return new RdmMsSql2012PersistenceLayer(this, logger, accessStrategyOverrider);
            case DB2:
                return new RdmDb2PersistenceLayer(this, logger, accessStrategyOverrider);
            case H2:
                return new RdmH2PersistenceLayer(this, logger, accessStrategyOverrider);
            default:
                throw new IllegalStateException("Internal error.");
        }
    }

    @Override
    public IRdmDbInfo getDbInfo() throws SQLException {
        return RdmSqlUtil.getDbInfo(dataSource);
    }

    @Override
    public void renameTable(final IRdmPhysicalTable tableToBeRenamed, final PhysicalDbTableInfo<RdmColumnType> targetNameTable)
            throws SQLException {
        tablesRegister.renameTable(tableToBeRenamed.getName(), targetNameTable.getName(), createTableNameSetter(tableToBeRenamed));
    }

    @Override
    public void initTable(final IRdmPhysicalTable t) throws SQLException {
        tablesRegister.initTable(t.getName(), createTableNameSetter(t), createColumnNameSetter(t, true));
    }

    @Override
    public void initTable(final IRdmPhysicalTable t, final boolean strict) throws SQLException {
        tablesRegister.initTable(t.getName(), createTableNameSetter(t), createColumnNameSetter(t, strict));
    }

    @Override
    public String generateValidSqlName(final String prefixName, final Set<String> existingNames, final Set<String> existingSqlNames)
            throws SQLException {
        return tablesRegister.generateValidSqlName(prefixName, existingNames, existingSqlNames);
    }

    public static IDataSourceSchemaComparer createSchemaComparer(final DataSource ds) throws SQLException {
        final IRdmDbInfo dbInfo = RdmSqlUtil.getDbInfo(ds);

        switch (dbInfo.getDatabaseType()) {
            case DERBY:
                return new IDataSourceSchemaComparer() {

                    @Override
                    public boolean sameSchema(final DataSource ds1, final DataSource ds2) throws SQLException {
                        return ds1.equals(ds2);
                    }
                };
            case POSTGRES:
                return new SchemaComparator() {

                    @Override
                    protected PreparedStatement prepareStatement(final Connection c) throws SQLException {
                        return c.prepareStatement("select current_schema() as cs, current_database()");
                    }

                    @Override
                    protected String createId(final ResultSet rs) throws SQLException {
                        return rs.getString(1) + "\u0000" + rs.getString(2);
                    }
                };
            case TERADATA:
                return new IDataSourceSchemaComparer() {

                    @Override
                    public boolean sameSchema(final DataSource ds1, final DataSource ds2) throws SQLException {
                        return ds1.equals(ds2);
                    }
                };
            case ORACLE:
                return new SchemaComparator() {

                    @Override
                    protected PreparedStatement prepareStatement(final Connection c) throws SQLException {
                        return c.prepareStatement("select sys_context('USERENV', 'CURRENT_SCHEMA') as cs from dual");
                    }

                    @Override
                    protected String createId(final ResultSet rs) throws SQLException {
                        return rs.getString(1);
                    }
                };
            case MSSQL2005:
            case MSSQL2012:
                return new SchemaComparator() {

                    @Override
                    protected PreparedStatement prepareStatement(final Connection c) throws SQLException {
                        return c.prepareStatement("select schema_name() as sn, db_name() as dbn");
                    }

                    @Override
                    protected String createId(final ResultSet rs) throws SQLException {
                        return rs.getString(1) + '\u0000' + rs.getString(2);
                    }
                };
            case DB2:
                return new SchemaComparator() {

                    @Override
                    protected PreparedStatement prepareStatement(final Connection c) throws SQLException {
                        return c.prepareStatement("select CURRENT SCHEMA from sysibm.sysdummy1");
                    }

                    @Override
                    protected String createId(final ResultSet rs) throws SQLException {
                        return rs.getString(1);
                    }
                };
            case H2:
                return new SchemaComparator() {

                    @Override
                    protected PreparedStatement prepareStatement(final Connection c) throws SQLException {
                        return c.prepareStatement("select current_schema as cs, current_catalog as cc");
                    }

                    @Override
                    protected String createId(final ResultSet rs) throws SQLException {
                        return rs.getString(1) + "\u0000" + rs.getString(2);
                    }
                };
            default:
                throw new IllegalStateException("Internal error.");
        }
    }

    private static abstract class SchemaComparator implements IDataSourceSchemaComparer {

        @Override
        public boolean sameSchema(final DataSource ds1, final DataSource ds2) throws SQLException {
            return getId(ds1).equals(getId(ds2));
        }

        private String getId(final DataSource ds) throws SQLException {
            try (final Connection c = ds.getConnection();
                    final PreparedStatement ps = prepareStatement(c);
                    final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return createId(rs);
                } else {
                    throw new IllegalStateException("Internal error.");
                }
            }
        }

        protected abstract PreparedStatement prepareStatement(final Connection c) throws SQLException;

        protected abstract String createId(final ResultSet rs) throws SQLException;
    }

    @Override
    public void dropAllTempTables(final Collection<String> excludedNames) throws SQLException {

        tablesRegister.dropAllTempTables(excludedNames);
    }

    @Override
    public void reinitializeTableRegister() throws SQLException {
        tablesRegister.reinitialize();
    }

}
