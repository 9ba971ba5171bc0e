/*
 * Implements the database-neutral part of a persistence layer. It creates statement objects
 * (inserts, upserts, selects, updates, deletes, executes and transactions) bound to the wrapped
 * data source, makes sure physical tables exist and match their definitions, and writes SQL
 * fragments into builders. Tables and columns are modeled by inner classes whose SQL names are
 * assigned later, by generateSqlNamesToColumns or updateGeneratedColumns, and the fragment writers
 * read those names through adaptColumn and adaptTable. A table must be bound to its database
 * metadata by ensureTable, ensureExistingTable or ensureTmpTable before adaptColumnToSqlColumn and
 * the comparability checks can resolve its columns. Subclasses supply date arithmetic and
 * conversions to text, and can override the boolean literal, the max function and the
 * concatenation operator.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlBuilderNamedItem;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.xrdm.dblayer.persistence.sequence.RdmSequence;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;
import com.garnolor.xrdm.dblayer.register.ISqlTable;
import com.garnolor.xrdm.model.alterer.ITableColumn;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.xrdm.sql.parser.RdmCompilerColumnReplacer;
import com.garnolor.xrdm.sql.parser.RdmCompilerColumnReplacer.RdmCompilerColumnReplacerResult;
import com.garnolor.xrdm.sql.parser.RdmExprType;
import com.garnolor.xrdm.sql.parser.RdmSqlCompiler;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.xstandalone.commons.server.messages.ISimpleServerMessageReporter;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.shared.sql.SerializerFormat;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Concrete subclasses must supply appendDateIncrementNotZero,
 * appendConvertNumberExpressionToVarchar and appendConvertDatetimeExpressionToVarchar; everything
 * else has a generic SQL form that a subclass may override.
 */
public abstract class RdmDefaultPersistenceLayer implements IRdmPersistenceLayer, IRdmStatementsInternal {

    /**
     * Shared by every statement this layer creates, through getDataSource, and used for creating,
     * looking up, initializing and dropping tables and for generating valid SQL names.
     */
    protected final IRdmDataSource dataSource;
    protected final ILogger logger;
    protected final IRdmFilterDefinitionSpi filterSpi;
    /**
     * Compares table definitions with the database and produces the diffs that ensureTable,
     * ensureExistingTable and ensureTables act on.
     */
    protected final DbTablesChecker tablesChecker;

    /**
     * When present, it replaces the per-type JDBC access strategy, and it decides whether booleans
     * are written as integer literals.
     */
    private final Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider;
    private final RdmSqlOperatorFactory rdmSqlOperatorFactory;
    /**
     * Holds every sequence made by createSequence so that reinitialize can refresh each one.
     * Nothing in this class removes entries, so the list lives as long as the layer does.
     */
    private final List<IRdmSequence> sequences = new ArrayList<>();

    protected RdmDefaultPersistenceLayer(IRdmDataSource dataSource,
            ILogger logger, IRdmFilterDefinitionSpi filterSpi, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        this.dataSource = dataSource;
        this.logger = logger;
        this.filterSpi = filterSpi;
        // A null Optional argument is turned into Optional.empty(), so the rest of the class can
        // call isPresent without a null check.
        this.accessStrategyOverrider = Optional.ofNullable(accessStrategyOverrider).orElse(Optional.empty());
        this.tablesChecker = new DbTablesChecker(dataSource);
        this.rdmSqlOperatorFactory = new RdmSqlOperatorFactory();
    }

    @Override
    public RdmSqlOperatorFactory getRdmSqlOperatorFactory() {
        return rdmSqlOperatorFactory;
    }

    /**
     * The key columns go in as the last constructor argument. createInsert passes null in that
     * place, so the same statement class handles both plain inserts and upserts.
     */
    @Override
    public IRdmBatchInsertStmt createUpsert(IRdmPhysicalTable table, IRdmTableNaturalColumn columns[], IRdmTableNaturalColumn keyColumns[], int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, dataSource.getDataSource(), logger, batchSize, this, keyColumns);
    }

    @Override
    public IRdmBatchInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, dataSource.getDataSource(), logger, batchSize, this, null);
    }

    @Override
    public IRdmInsertFromSource createInsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
        // Rows are read from a source and written in batches of batchSize through this layer's
        // statements.
        return new RdmDefaultInsertFromSource(table, columns, this, batchSize);
    }

    @Override
    public IRdmInsertFromSource createUpsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
            Optional<Supplier<RdmPhysicalTableColumnsSubset>> temporaryTableSupplier,
            IRdmTableNaturalColumn[] keyColumns,
            int batchSize,
            Optional<BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>> columnToTempColumnComparer) {
        return createUpsertFromSource(table, columns, temporaryTableSupplier, keyColumns, batchSize, columnToTempColumnComparer, logger, this);
    }

    /**
     * Static so that it can be used with any IRdmStatements, not only this layer. The temp-table
     * strategy is chosen only when both the temp table supplier and the column comparer are
     * present. If either one is missing, the default upsert is used and the other one is ignored.
     */
    public static IRdmInsertFromSource createUpsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
            Optional<Supplier<RdmPhysicalTableColumnsSubset>> temporaryTableSupplier, IRdmTableNaturalColumn[] keyColumns, int batchSize,
            Optional<BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>> columnToTempColumnComparer, ILogger logger, IRdmStatements rdmStatements) {
        if (temporaryTableSupplier.isPresent() && columnToTempColumnComparer.isPresent()) {
            return new RdmUpsertFromSourceUsingTempTable(logger, rdmStatements, table, columns, keyColumns, temporaryTableSupplier.get(), batchSize,
                    columnToTempColumnComparer.get());
        } else {
            return new RdmDefaultUpsertFromSource(table, columns, keyColumns, rdmStatements, batchSize);
        }
    }

    @Override
    public IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
        // A batch size of 0 is used for the single-row insert interface.
        return new RdmDefaultInsertStmt(table, columns, dataSource.getDataSource(), logger, 0, this, null);
    }

    /**
     * Same insert as above, but runs against the given data source instead of the layer's own one.
     */
    public IRdmBatchInsertStmt createInsert(DataSource dataSource, IRdmPhysicalTable table, IRdmTableNaturalColumn columns[], int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, dataSource, logger, batchSize, this, null);
    }

    /**
     * Runs against an already open connection supplied by the caller instead of taking connections
     * from a data source.
     */
    public IRdmBatchInsertStmt createInsert(Connection cn, IRdmPhysicalTable table, IRdmTableNaturalColumn columns[], int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, cn, logger, batchSize, this, null);
    }

    @Override
    public IRdmDeleteStmt createDelete(IRdmPhysicalTable table, IRdmTableNaturalColumn pkColumn) {
        return new RdmDefaultDeleteStmt(table, pkColumn, dataSource.getDataSource(), logger, this);
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns) {
        // Forwards with null parameters; the next overload then forwards with null generated
        // columns as well.
        return createSelect(sql, columns, defaultOrderColumns, null);
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns,
            Collection<RdmSelectParameter> parameters) {
        return createSelect(sql, columns, defaultOrderColumns, parameters, null);
    }

    /**
     * The SQL text is read from the builder at this moment as an immutable string, so anything
     * appended to the builder afterwards does not reach the select.
     */
    protected IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns,
            Collection<RdmSelectParameter> parameters, Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns) {
        return new RdmDefaultSelect(sql.getText(), columns, dataSource.getDataSource(), logger, filterSpi, defaultOrderColumns, parameters,
                generatedColumns, this);
    }

    @Override
    public IRdmSelect createSelect(IRdmStatements.IRdmSqlSelectBuilder sqlB) {
        // Only builders that also implement IRdmSqlSelectBuilderInternals are accepted, for
        // example those made by createSqlSelectBuilder; any other implementation fails with a
        // ClassCastException. Columns, order columns, parameters and generated columns all come
        // from the builder.
        IRdmSqlSelectBuilderInternals b = (IRdmSqlSelectBuilderInternals) sqlB;
        return createSelect(sqlB, b.getColumns(), b.getOrderColumns(), b.getParameters(), b.getGeneratedColumns());
    }

    @Override
    public IRdmExecute createExecute(IRdmSqlBuilder sql) {
        return new RdmDefaultExecuteStmt(dataSource.getDataSource(), sql.getText(), logger, this);
    }

    @Override
    public IRdmPreparedExecute createPreparedExecute(IRdmSqlBuilder sql, int batchSize) {
        return new RdmDefaultPreparedExecuteStmt(dataSource.getDataSource(), sql.getText(), logger, batchSize, this);
    }

    @Override
    public IRdmTransaction createTransaction() {
        return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this);
    }

    @Override
    public void ensureTmpTable(IRdmPhysicalTable table, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException {
        // A temporary copy is created in the database, and the given table, not the copy, is then
        // bound to the copy's SQL metadata. Later SQL that resolves columns through this table
        // therefore reads the temporary table. No persistence runner is passed here, only the
        // after-create runner.
        IRdmPhysicalTable tmpTable = dataSource.createTmpTable(table);
        ISqlTable sqlTable = dataSource.getTable(tmpTable.getName());
        PhysicalTable physicalTable = (PhysicalTable) table;
        physicalTable.setSqlTable(sqlTable);
        runAfterTableCreationRunners(table, null, null, afterTableCreateSqlRunner);
    }

    @Override
    public IRdmTableDiff ensureTable(IRdmPhysicalTable table,
            IRdmAfterTableCreateSqlRunner persistenceRunner,
            IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner)
            throws SQLException {
        // Column names are checked for uniqueness before the database is compared with the
        // definition.
        String tableName = table.getName();
        IRdmTableDiff diff = createTableDiff(table, tableName);
        // An existing table whose columns differ is returned untouched: it is neither altered nor
        // bound, and the caller is expected to report the diff.
        if (diff != null && diff.tableExists() && diff.getColumnDiffs().size() > 0) {
            return diff;
        }
        // Reached when the table is missing or matches. Only a missing table is created, and only
        // then do the runners execute, persistence runner first.
        if (!diff.tableExists()) {
            dataSource.createTable(table);
            runAfterTableCreationRunners(table, null, persistenceRunner, afterTableCreateSqlRunner);
        }
        // The table is read back from the database after a possible creation; a null result means
        // creation did not take effect.
        ISqlTable sqlTable = dataSource.getTable(tableName);
        if (sqlTable == null) {
            throw new SQLException("Creation of table '" + tableName + "' failed.");
        }
        // Binding at the end lets later calls such as adaptColumnToSqlColumn resolve the table's
        // columns.
        dataSource.initTable(table);
        PhysicalTable physicalTable = (PhysicalTable) table;
        physicalTable.setSqlTable(sqlTable);
        return diff;
    }

    /**
     * Throws on the first repeated column name, for example two columns named ID, before asking
     * the checker for the diff.
     */
    private IRdmTableDiff createTableDiff(IRdmPhysicalTable table, String tableName) throws SQLException {
        Set<String> columnNames = new HashSet<String>();
        for (IRdmTableNaturalColumn c : table.getColumns()) {
            if (columnNames.contains(c.getName())) {
                throw new SQLException("Column '" + c.getName() + "' in table '" + tableName + "' is not unique.");
            }
            columnNames.add(c.getName());
        }
        return tablesChecker.checkTable(table);
    }

    @Override
    public IRdmTableDiff ensureExistingTable(IRdmPhysicalTable table) throws SQLException {
        String tableName = table.getName();
        IRdmTableDiff diff = createTableDiff(table, tableName);
        // Unlike ensureTable, nothing is created here. Missing or mismatched columns return the
        // diff unbound, while a missing table ends in the SQLException below because getTable
        // returns null.
        if (diff != null && diff.tableExists()) {
            if (diff.getMismatchedColumns().size() > 0 || diff.getMissingColumns().size() > 0) {
                return diff;
            }
        }
        ISqlTable sqlTable = dataSource.getTable(tableName);
        if (sqlTable == null) {
            throw new SQLException("Creation of table '" + tableName + "' failed.");
        }
        // Passing false to initTable selects a different form of initialization from the one used
        // by ensureTable; the table is then bound.
        dataSource.initTable(table, false);
        PhysicalTable physicalTable = (PhysicalTable) table;
        physicalTable.setSqlTable(sqlTable);
        return diff;
    }

    @Override
    public Map<IRdmPhysicalTable, IRdmTableDiff> ensureTables(Collection<IRdmPhysicalTable> tables,
            IRdmAfterTableCreateSqlRunner persistenceAfterRunner,
            IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner)
            throws SQLException {
        // All tables are looked up and checked in one round, rather than one table at a time.
        Map<IRdmPhysicalTable, ISqlTable> table2sqlTable = dataSource.getTables(tables);
        Map<IRdmPhysicalTable, IRdmTableDiff> table2diff = tablesChecker.checkTables(table2sqlTable);
        Map<IRdmPhysicalTable, IRdmTableDiff> resultDiff = new HashMap<>(tables.size());
        Collection<IRdmPhysicalTable> newTables = new ArrayList<>();

        for (IRdmPhysicalTable table : tables) {
            IRdmTableNaturalColumn[] columns = table.getColumns();
            Collection<String> columnNames = new HashSet<>(columns.length);
            for (IRdmTableNaturalColumn column : columns) {
                // Set.add returns false for a repeated name, and the first repeat aborts the whole
                // call, even if earlier tables were already created.
                if (!columnNames.add(column.getName())) {
                    throw new SQLException("Column '" + column.getName() + "' in table '" + table.getName() + "' is not unique.");
                }
            }
            IRdmTableDiff diff = table2diff.get(table);
            // Tables that exist but whose columns differ are only recorded in the result. Tables
            // that are missing or that match are created only if the lookup found no SQL table for
            // them.
            if (!diff.tableExists() || diff.getColumnDiffs().isEmpty()) {
                ISqlTable sqlTable = table2sqlTable.get(table);
                if (sqlTable == null) {
                    // table does not exist => create new table in the DB
                    dataSource.createTable(table);
                    runAfterTableCreationRunners(table, null, persistenceAfterRunner, afterTableCreateSqlRunner);
                    newTables.add(table);
                }
                resultDiff.put(table, diff);
            } else {
                resultDiff.put(table, diff);
            }
        }
        // process all tables that were created in the DB and make sure they exist now in the db
        String notCreatedTables = dataSource.getTables(newTables).entrySet().stream()
                .filter(pair -> pair.getValue() == null)
                .map(pair -> pair.getKey().getName())
                .sorted()
                .map(name -> '\'' + name + '\'')
                .collect(Collectors.joining(", "));
        // Created tables are looked up again, and those still absent are listed sorted and quoted.
        // For example, if B and A were both not created, the message is "Failed creation of
        // table(s): 'A', 'B'". The tables are not bound here.
        if (notCreatedTables != null && !notCreatedTables.isEmpty()) {
            throw new SQLException("Failed creation of table(s): " + notCreatedTables);
        }
        return resultDiff;
    }

    private void runAfterTableCreationRunners(IRdmPhysicalTable table, IRdmPhysicalTable tempTable,
            IRdmAfterTableCreateSqlRunner persistenceRunner,
            IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner)
            throws SQLException {

        // With no runners there is nothing to do, so no connection is opened.
        if (persistenceRunner == null && afterTableCreateSqlRunner == null) {
            return;
        }

        // A separate connector is opened on the layer's data source just for the runners, and it
        // is closed in finally even if a runner throws.
        Connector c = Connector.getConnector(DataSourceImpl.create(dataSource.getDataSource(), null, null));
        c.open(false);

        try {
            // Runners receive the logical name of the table and the SQL name of the physical
            // table. When a temporary copy exists, that SQL name is the copy's, so the runners act
            // on the copy.
            IRdmPhysicalTable t = tempTable != null ? tempTable : table;
            IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable = adaptTable(t);
            String sqlName = adaptTable.getSqlName();

            if (persistenceRunner != null) {
                persistenceRunner.run(table.getName(), sqlName, c);
            }

            if (afterTableCreateSqlRunner != null) {
                afterTableCreateSqlRunner.run(table.getName(), sqlName, c);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Builds an alterer-style table description from natural columns, marking as key every column
     * whose name matches one in pkColumns.
     */
    public static Table setupTable(String tableName,
            List<IRdmTableNaturalColumn> columns,
            Collection<IRdmTableNaturalColumn> pkColumns) {
        // alterer style table
        Table t = new Table(tableName);
        for (IRdmTableNaturalColumn col : columns) {
            RdmColumnType colType = col.getType();
            // The column's own database size takes precedence over the type's default size. If
            // both are null, the column is added without a size.
            Integer typeSize = col.getDbSizeType() != null ? col.getDbSizeType() : colType.getTypeSize();
            if (typeSize != null) {
                t.addColumn(col.getName(), col.getType().getPersistenceType(), typeSize, contains(pkColumns, col));
            } else {
                t.addColumn(col.getName(), col.getType().getPersistenceType(), contains(pkColumns, col));
            }
        }
        // A null pkColumns gives a table without a primary key, and contains then also returns
        // false.
        if (pkColumns != null) {
            for (IRdmTableNaturalColumn pkc : pkColumns) {
                t.setPrimaryKeyColumn(pkc.getName());
            }
        }
        return t;
    }

    /**
     * Matching is by name only, so a key column from another table instance with the same name
     * counts as contained.
     */
    private static boolean contains(Collection<IRdmTableNaturalColumn> pkColumns, IRdmTableNaturalColumn col) {
        if (pkColumns == null) {
            return false;
        }
        for (IRdmTableNaturalColumn c : pkColumns) {
            if (col != null && col.getName().equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String debugSelect(String sql, int columnsCount) {
        // The connection is taken only for this debug query and is released in finally. A
        // SQLException is rethrown unchecked.
        Connection conn = null;
        try {
            conn = dataSource.getDataSource().getConnection();
            return RdmSqlUtil.debugSelect(conn, sql, columnsCount, logger);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            RdmSqlUtil.safeClose(null, conn, logger);
        }
    }

    @Override
    public void dropTables(String regexTableFilter) {
        try {
            // Tables are chosen by the regular expression filter. Checked SQL errors are wrapped
            // in the unchecked RdmSqlException.
            dataSource.dropTables(null, regexTableFilter);
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        }
    }

    @Override
    public void dropTable(IRdmPhysicalTable table) throws SQLException {
        // The register knows a table by its name, and one made by ensureTmpTable by its SQL table's.
        ISqlTable sqlTable = ((PhysicalTable) table).sqlTable;
        dataSource.dropTable(sqlTable != null ? sqlTable.getName() : table.getName());
    }

    @Override
    public void maybeReportDiff(String tableName, IRdmTableDiff diff, ISimpleServerMessageReporter reporter) {
        // The checker builds a report only when the diff has something to say, and only a non-null
        // report is sent as an error.
        String msg = DbTablesChecker.createDiffReport(tableName, diff);
        if (msg != null) {
            reporter.error(msg);
        }
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPhysicalTable dst, RdmUpdatePart srcSql, RdmUpdatePart whereClause,
            Collection<RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
        return new RdmDefaultUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, this);
    }

    @Override
    public IRdmBatchUpdate createUpsert(IRdmPhysicalTable dst, RdmUpdatePart srcSql, Collection<RdmUpdateColumnsPair> setColumns,
            Collection<RdmUpdateColumnsPair> keyColumns) {
        return new RdmDefaultUpsertStmt(this, dst, srcSql, setColumns, keyColumns);
    }

    @Override
    public IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType type, Integer dbSizeType) {
        // The returned column's SQL name is always its logical name and cannot be changed.
        return new SharedColumn(name, type, dbSizeType);
    }

    /**
     * A column whose SQL name is fixed to its logical name. updateGeneratedColumns uses it as the
     * delegate that gives a generated column its name.
     */
    protected static class SharedColumn implements IRdmTableNaturalColumn, IRdmSqlBuilderNamedItem {
        private final String name;
        private final RdmColumnType type;
        private final Integer dbSize;

        public SharedColumn(String name, RdmColumnType type, Integer dbSize) {
            this.name = name;
            this.type = type;
            this.dbSize = dbSize;
        }

        @Override
        public RdmColumnType getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Integer getDbSizeType() {
            return dbSize;
        }

        /**
         * Equality is by name against any IRdmTableNaturalColumn, so a SharedColumn equals a
         * column of another class that has the same name. A null name is never equal to anything.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof IRdmTableNaturalColumn)) {
                return false;
            }
            IRdmTableNaturalColumn tc = (IRdmTableNaturalColumn) obj;
            return getName() != null && getName().equals(tc.getName());
        }

        @Override
        public int hashCode() {
            return getName().hashCode();
        }

        @Override
        public String getSqlName() {
            return name;
        }

        @Override
        public void setSqlName(String sqlName) {
            // The SQL name is the logical name, so renaming is refused outright.
            throw new IllegalStateException();
        }

        @Override
        public IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format) {
            return this.type.getSerializer(type, format);
        }

        @Override
        public RdmColumnValue createValue(Object value) {
            return new RdmColumnValue(this, value, null);
        }

        @Override
        public String toString() {
            return "n:'" + name + "':type:" + type;
        }

    }

    @Override
    public void appendStringLiteral(IRdmSqlBuilder b, CaseCapableString value, IRdmTableNaturalColumn column) {
        appendStringLiteral(b, CaseCapableString.toSqlValue(value), column);
    }

    private String getBooleanLiteral(Boolean value) {
        // The value must not be null: unboxing a null Boolean throws NullPointerException.
        return value ? "1" : "0";
    }

    @Override
    public void appendBooleanLiteral(IRdmSqlBuilder sqlBuilder, Boolean value) {
        // When the overrider maps BOOLEAN to an INTEGER JDBC type, 1 or 0 is written directly and
        // the subclass hook is skipped. In every other case the hook decides.
        if (accessStrategyOverrider.isPresent()) {
            IJdbcIOStrategy accessStrategy = accessStrategyOverrider.get().getAccessStrategy(RdmColumnType.BOOLEAN);
            if (accessStrategy.getSqlType() == Types.INTEGER) {
                sqlBuilder.append(getBooleanLiteral(value));
                return;
            }
        }
        appendBooleanLiteralInternal(sqlBuilder, value);
    }

    /**
     * Subclasses override this to write booleans in their dialect's form; the default writes 1 or
     * 0.
     */
    protected void appendBooleanLiteralInternal(IRdmSqlBuilder b, Boolean value) {
        b.append(getBooleanLiteral(value));
    }

    @Override
    public void appendStringLiteral(IRdmSqlBuilder b, String value, IRdmTableNaturalColumn column) {
        // The literal is padded with a space on both sides, so it cannot run into a neighbouring
        // token. For example, null gives " null " and O'Brien gives " 'O''Brien' ".
        b.append(' ');
        if (value == null) {
            b.append("null");
        } else {
            // quotes inside the value are doubled to keep the literal intact
            b.append('\'').append(value.replace("'", "''")).append('\'');
        }
        b.append(' ');
    }

    @Override
    public void appendNullLiteral(IRdmSqlBuilder b, Collection<RdmSelectParameter> nullColumnTypes, IRdmTableNaturalColumn column) {
        appendNullLiteral(b, nullColumnTypes, column.getType(), column.getDbSizeType());
    }

    @Override
    public void appendNullLiteral(IRdmSqlBuilder b, Collection<RdmSelectParameter> nullColumnTypes, RdmColumnType type, Integer dbSizeType) {
        AssertUtil.assertNotNull(type, "Internal error.");
        // With a parameter collection, a typed null parameter is added and a placeholder is
        // written, so the type of the null travels with the bind. Without one, a bare null keyword
        // is written.
        if (nullColumnTypes != null) {
            nullColumnTypes.add(new RdmSelectParameter(type, null));
        }

        // this is null
        if (nullColumnTypes == null) {
            b.append("null");
        } else {
            b.append("?");
        }
    }

    /**
     * With no shifts and equals true, this writes (((c1 is not null) and (c2 is not null) and
     * (c1>=c2))). A null shift unit or a zero shift leaves an operand unshifted.
     */
    @Override
    public void appendGreaterDate(IRdmSqlBuilder b, String c1, String c2,
            boolean c1FromColumn, Date c1Infinity, boolean c2FromColumn, Date c2Infinity,
            boolean equals, int c1Shift, int c2Shift, RdmDateTimeUnit shiftUnit) {
        b.append('(');
        b.append("((").append(c1).append(" is not null) and ");
        b.append("(").append(c2).append(" is not null) and ");
        b.append('(');
        appendShiftedColumn(b, c1, c1Shift, shiftUnit);
        b.append(">" + (equals ? "=" : ""));
        appendShiftedColumn(b, c2, c2Shift, shiftUnit);
        b.append("))");
        // A null c1 also passes when c1 has no infinity date and is not from a column. A null c2
        // passes when c2 has no infinity date and is from a column.
        if (c1Infinity == null && !c1FromColumn) {
            b.append(" or (").append(c1).append(" is null) ");
        }
        if (c2Infinity == null && c2FromColumn) {
            b.append(" or (").append(c2).append(" is null)");
        }
        b.append(')');
    }

    @Override
    public void appendLessDate(IRdmSqlBuilder b, String c1, String c2,
            boolean c1FromColumn, Date c1Infinity, boolean c2FromColumn, Date c2Infinity,
            boolean equals, int c1Shift, int c2Shift, RdmDateTimeUnit shiftUnit) {
        // Mirrors appendGreaterDate with < or <=. Here a null c1 passes when it has no infinity
        // date and is from a column, and a null c2 passes when it has no infinity date and is not
        // from a column.
        b.append('(');
        b.append("((").append(c1).append(" is not null) and ");
        b.append("(").append(c2).append(" is not null) and ");
        b.append('(');
        appendShiftedColumn(b, c1, c1Shift, shiftUnit);
        b.append("<" + (equals ? "=" : ""));
        appendShiftedColumn(b, c2, c2Shift, shiftUnit);
        b.append("))");
        if (c1Infinity == null && c1FromColumn) {
            b.append(" or (").append(c1).append(" is null) ");
        }
        if (c2Infinity == null && !c2FromColumn) {
            b.append(" or (").append(c2).append(" is null)");
        }
        b.append(')');
    }

    /**
     * Repeats the null-or-zero test of appendDateIncrement, which would write the bare expression
     * in that case anyway.
     */
    private void appendShiftedColumn(IRdmSqlBuilder b, String c, int shift, RdmDateTimeUnit shiftUnit) {
        if (shiftUnit == null || shift == 0) {
            b.append(c);
        } else {
            appendDateIncrement(b, c, shift, shiftUnit);
        }
    }

    @Override
    public void appendMaxAggregateFunction(IRdmSqlBuilder b, RdmColumnType type, String expr) {
        appendMaxAggregateFunction(b, type, expr, "max");
    }

    /**
     * The function name is a parameter so that subclasses can pass a dialect-specific aggregate.
     * The type argument is not used here.
     */
    protected void appendMaxAggregateFunction(IRdmSqlBuilder b, RdmColumnType type, String expr,
            String maxFunction) {
        // TODO decide what it means to use case insensitive type here
        b.append(maxFunction).append("(").append(expr).append(")");
    }

    public boolean appendEqualsCond(IRdmSqlBuilder b, IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2, Collection<RdmSelectParameter> parameters,
                Optional<BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>> columnsCompareAllowedProviderOpt,
                boolean considerNulls) {
        // Without a provider, comparison is always allowed. When the provider rejects the pair,
        // nothing is written, and false tells the caller that no condition was added.
        if (columnsCompareAllowedProviderOpt.map(columnsCompareAllowedProvider -> columnsCompareAllowedProvider.apply(column1, column2)).orElse(true)) {
            appendEqualsCondNoColumnsComparer(b, alias1, alias2, column1, column2, parameters, considerNulls);
            return true;
        }
        return false;
    }

    protected boolean appendUniqueKey(IRdmSqlBuilder b, final IRdmSqlFragmentAppender alias,
            final IRdmTableNaturalColumn column, Collection<RdmSelectParameter> parameters) {
        // Writes an expression that keeps nulls distinguishable from every real value, and returns
        // whether anything was written. FLOAT and unlisted types write nothing and return false.
        switch (column.getType()) {
            case BIG_INTEGER:
            case INTEGER:
            case LONG_INTEGER: {
                // For example, this gives case when t.x is null then 0.1 else t.x end. Because 0.1
                // is not an integer, a null key never equals any non-null integer key.
                b.append("case when ");
                appendColumn(b, alias, column, parameters);
                b.append(" is null then ");
                b.append("0.1");
                b.append(" else ");
                appendColumn(b, alias, column, parameters);
                b.append(" end ");
                return true;
            }
            case FLOAT:
                return false;
            case IDS_MNREFERENCES:
            case LONGTEXT:
            case MNREFERENCES:
            case CASE_INSENSITIVE_STRING:
            case CASE_SENSITIVE_STRING:
            // Non-null values get an 'a' prefix and null becomes 'b'. For example, x yields 'ax'
            // and null yields 'b'; every non-null result starts with a, so none equals 'b'.
            case STRING:
                b.append(" case when ");
                appendColumn(b, alias, column, parameters);
                b.append(" is not null then ");
                appendColumnValueWithPrefix("a", b, alias, column, parameters);
                b.append(" else ");
                appendStringLiteral(b, "b", column);
                b.append(" end ");
                return true;
            default:
                return false;
        }
    }

    /**
     * The column and the prefix literal are built in separate builders and then joined with the
     * dialect's concatenation operator, giving prefix || alias.column.
     */
    private void appendColumnValueWithPrefix(final String prefix, final IRdmSqlBuilder b, final IRdmSqlFragmentAppender alias,
            IRdmTableNaturalColumn column, Collection<RdmSelectParameter> parameters) {
        IRdmSqlBuilder columnWithAlias = b.createBuilder();
        appendColumn(columnWithAlias, alias, column, parameters);
        IRdmSqlBuilder prefixValue = b.createBuilder();
        appendStringLiteral(prefixValue, prefix, column);
        appendStringConcatantion(b, prefixValue, columnWithAlias);
    }

    protected void appendColumn(IRdmSqlBuilder b, IRdmSqlFragmentAppender alias, IRdmTableNaturalColumn column,
            Collection<RdmSelectParameter> parameters) {
        // The alias appender may add bind parameters, so it is written before the column with the
        // same parameter list.
        alias.append(b, parameters);
        b.append(".").append(column);
    }

    protected void appendEqualsCondNoColumnsComparer(IRdmSqlBuilder b,
            IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn column1,
            IRdmTableNaturalColumn column2,
            Collection<RdmSelectParameter> parameters,
            boolean considerNulls) {
        // With considerNulls, two nulls count as equal. For example, it writes ((t.a is null and
        // s.b is null)  or (t.a is not null and s.b is not null and (t.a = s.b))); without it,
        // ((t.a = s.b)).
        b.append("(");
        if (considerNulls) {
            b.append("(");
            appendColumn(b, alias1, column1, parameters);
            b.append(" is null and ");
            alias2.append(b, parameters);
            b.append(".").append(column2).append(" is null) ");
            b.append(" or (");
            alias1.append(b, parameters);
            b.append(".").append(column1).append(" is not null and ");
            alias2.append(b, parameters);
            b.append(".").append(column2).append(" is not null and ");
            appendValueComparison(b, alias1, alias2, column1, column2, parameters);
            b.append(")");
        } else {
            appendValueComparison(b, alias1, alias2, column1, column2, parameters);
        }
        b.append(")");
    }

    protected void appendEqualsCondNoColumnsComparer(IRdmSqlBuilder b,
            IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn[] columns1,
            IRdmTableNaturalColumn[] columns2,
            Collection<RdmSelectParameter> parameters,
            boolean considerNulls) {
        // Columns are paired by position and joined with and. columns2 must be at least as long as
        // columns1; an empty columns1 writes nothing.
        for (int i = 0; i < columns1.length; i++) {
            if (i > 0) {
                b.append(" and ");
            }
            appendEqualsCondNoColumnsComparer(b, alias1, alias2, columns1[i], columns2[i], parameters, considerNulls);
        }
    }

    private void appendValueComparison(IRdmSqlBuilder b,
            IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2,
            Collection<RdmSelectParameter> parameters) {
        // Writes (alias1.column1 = alias2.column2); a null on either side makes SQL equality
        // unknown, which is why the caller adds null tests when asked.
        b.append("(");
        alias1.append(b, parameters);
        b.append(".").append(column1).append(" = ");
        alias2.append(b, parameters);
        b.append(".").append(column2).append(")");
    }

    @Override
    public boolean appendEqualsCond(IRdmSqlBuilder b, IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn column1,
            IRdmTableNaturalColumn column2,
            Collection<RdmSelectParameter> parameters,
            boolean considerNulls) {
        // Forwards without a comparer, so the condition is always written and true is returned.
        return appendEqualsCond(b, alias1, alias2, column1, column2, parameters, Optional.empty(), considerNulls);
    }

    @Override
    public boolean appendEqualsCond(IRdmSqlBuilder b, IRdmSqlFragmentAppender alias1, IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn column1,
            IRdmTableNaturalColumn column2,
            Collection<RdmSelectParameter> parameters,
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnsCompareAllowedProvider, boolean considerNulls) {
        // Every pair is checked by the given provider before anything is written.
        return appendEqualsCond(b, alias1, alias2, column1, column2, parameters, Optional.of(columnsCompareAllowedProvider), considerNulls);
    }

    @Override
    public boolean appendEqualsCond(IRdmSqlBuilder b,
            IRdmSqlFragmentAppender alias1,
            IRdmSqlFragmentAppender alias2,
            IRdmTableNaturalColumn[] columns,
            IRdmTableNaturalColumn[] columns2,
            Collection<RdmSelectParameter> parameters,
            boolean considerNullValues) {
        // The array form has no comparer and always reports that it wrote the condition.
        appendEqualsCondNoColumnsComparer(b, alias1, alias2, columns, columns2, parameters, considerNullValues);
        return true;
    }

    private void appendNvl(IRdmSqlBuilder b, final String alias,
            final IRdmTableNaturalColumn column, final Object nvlValue, final Collection<RdmSelectParameter> parameters) {
        // Wraps alias.column as the value and the literal as the default. The default takes the
        // column's type, with no database size.
        appendNvl(new IRdmSqlFragmentAppender() {

            @Override
            public void append(IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
                b.append(alias).append('.').append(column);

            }
        }, new IRdmSqlExpressionAppender() {

            @Override
            public void append(IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
                appendLiteral(b, nvlValue, column, parameters);
            }

            @Override
            public RdmColumnType getType() {
                return column.getType();
            }

            @Override
            public Integer getDbSizeType() {
                return null;
            }
        }).append(b, parameters);
    }

    @Override
    public void appendEqualsCondWithNvl(IRdmSqlBuilder b, String alias1,
            String alias2, IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2,
            Object nvlValue, Collection<RdmSelectParameter> parameters) {
        // Both sides are replaced by nvlValue when null, so two nulls compare equal. The
        // parameters appear in the list in the order the placeholders are written.
        appendNvl(b, alias1, column1, nvlValue, parameters);
        b.append(" = ");
        appendNvl(b, alias2, column2, nvlValue, parameters);
    }

    @Override
    public void appendIncrementInResultSet(String defaultIncrementExpr, IRdmSqlBuilder b) {
        b.append(defaultIncrementExpr);
    }

    @Override
    public void appendEqualColumnToParameterIncludingNulls(IRdmSqlBuilder b, String c, RdmSelectParameter p,
            List<RdmSelectParameter> parameters, int shiftC, RdmDateTimeUnit shiftUnit) {
        // A null value is tested with is null and binds nothing. Otherwise the column, shifted by
        // shiftC in shiftUnit, is compared with one placeholder, and p is added to the parameters.
        if (p.getValue() == null) {
            b.append("(").append(c).append(" is null)");
        } else {
            b.append("(").append(c).append(" is not null and ");
            appendDateIncrement(b, c, shiftC, shiftUnit);
            b.append(" = ?)");
            parameters.add(p);
        }
    }

    @Override
    public void appendDateLiteral(IRdmSqlBuilder b, Date value, IRdmTableNaturalColumn column, Collection<RdmSelectParameter> parameters) {
        // Dates are always bound as DATETIME parameters and never inlined, whatever the column's
        // own type.
        b.append("?");
        parameters.add(new RdmSelectParameter(RdmColumnType.DATETIME, value));
    }

    @Override
    public void appendLiteral(IRdmSqlBuilder b, Object value, IRdmTableNaturalColumn column, Collection<RdmSelectParameter> parameters) {
        // Numbers, booleans, floats and dates are bound as parameters of the column's type;
        // strings are inlined as quoted literals. Any other column type throws. The value is cast
        // to the type the column expects, so a mismatch fails with a ClassCastException.
        switch (column.getType()) {
            case BIG_INTEGER:
                b.append("?");
                parameters.add(new RdmSelectParameter(RdmColumnType.BIG_INTEGER, value));
                break;
            case INTEGER:
                b.append("?");
                parameters.add(new RdmSelectParameter(RdmColumnType.INTEGER, value));
                break;
            case LONG_INTEGER:
                b.append("?");
                parameters.add(new RdmSelectParameter(RdmColumnType.LONG_INTEGER, value));
                break;
            case BOOLEAN:
                b.append("?");
                parameters.add(new RdmSelectParameter(RdmColumnType.BOOLEAN, value));
                break;
            case DATETIME:
                appendDateLiteral(b, (Date) value, column, parameters);
                break;
            case FLOAT:
                b.append("?");
                parameters.add(new RdmSelectParameter(RdmColumnType.FLOAT, value));
                break;
            case CASE_INSENSITIVE_STRING:
            case CASE_SENSITIVE_STRING:
                // case capable strings are put directly into the query
                appendStringLiteral(b, CaseCapableString.toSqlValue((CaseCapableString) value), column);
                break;
            case STRING:
                appendStringLiteral(b, (String) value, column);
                break;
            default:
                throw new IllegalStateException("Internal error.");

        }
    }

    @Override
    public IRdmSequence createSequence(RdmSequenceCreatorParameters pars) {
        // Builds one query that returns the largest value across all the given table columns, and
        // wraps it in a sequence.
        IRdmStatements.IRdmSqlSelectBuilder maxSelectStr = createSqlSelectBuilder();
        // the following method call creates the column, in the builder, too
        final IRdmTableNaturalColumn maxColumn = maxSelectStr.generateNonExistingColumns("a", RdmColumnType.LONG_INTEGER)[0];

        // For tables T1 and T2 with id columns, and with X standing for the generated column's SQL
        // name, this yields select max(a.X) as X from ( select max(id) as X from T1 union all
        // select max(id) as X from T2) a.
        maxSelectStr.append("select max(a.").append(maxColumn).append(") as ").append(maxColumn).append(" from (");
        GwtIterableUtils.appendJoinArray(maxSelectStr, pars.getTableColumns(),
                " union all ", new GwtIterableUtils.IRdmItemAppender<RdmTableColumn, IRdmSqlBuilder>() {

                    @Override
                    public void append(IRdmSqlBuilder b, RdmTableColumn c) {
                        b.append(" select max(").append(c.getColumn()).append(") as ").
                        append(maxColumn).append(" from ").append(c.getTableName());
                    }
                });
        maxSelectStr.append(") a");
        IRdmSequence sequence = new RdmSequence(this, maxSelectStr, maxColumn);
        // The sequence is remembered so that reinitialize can update it after the table register
        // is reloaded.
        sequences.add(sequence);
        return sequence;
    }

    @Override
    public void reinitialize() {
        try {
            // The table register is reloaded first so that the sequences query the current tables.
            dataSource.reinitializeTableRegister();
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        }
        IRdmTransaction t = createTransaction();
        try {
            // All sequences update within one transaction, and the transaction is finished even
            // when an update throws.
            sequences.forEach(sequence -> sequence.update(t));
        } finally {
            t.finish();
        }
    }

    /**
     * A null unit or a zero increment writes the expression unchanged. Otherwise the dialect writes
     * the increment.
     */
    @Override
    public void appendDateIncrement(IRdmSqlBuilder b, String expr, int increment, RdmDateTimeUnit incrementUnit) {
        if (incrementUnit == null || increment == 0) {
            b.append(expr);
            return;
        }
        appendDateIncrementNotZero(b, expr, increment, incrementUnit);
    }

    protected abstract void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int increment, RdmDateTimeUnit incrementUnit);

    @Override
    public void appendRowNumber(IRdmSqlBuilder b, final String alias, final IRdmTableNaturalColumn[] keyColumns) {
        // Writes row_number() over (order by t.a,t.b) , with each key column prefixed by the
        // alias; rows with equal keys still get distinct numbers.
        b.append("row_number() over (order by ");
        GwtIterableUtils.appendJoinArray(b, keyColumns, ",", new IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn kc) {
                b.append(alias).append(".").append(kc);
            }
        });
        b.append(") ");
    }

    @Override
    public void appendRankNumber(IRdmSqlBuilder b, final String alias, final IRdmTableNaturalColumn[] keyColumns) {
        // Same layout as appendRowNumber, but rank() gives rows with equal keys the same number.
        b.append("rank() over (order by ");
        GwtIterableUtils.appendJoinArray(b, keyColumns, ",", new IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn kc) {
                b.append(alias).append(".").append(kc);
            }
        });
        b.append(") ");
    }

    @Override
    public IRdmSqlFragmentAppender appendNvl(final IRdmSqlFragmentAppender valueCreator, final IRdmSqlExpressionAppender defaultValueCreator) {
        return new IRdmSqlFragmentAppender() {

            @Override
            public void append(IRdmSqlBuilder b, Collection<RdmSelectParameter> parameters) {
                // Writes case when (v) is not null then (v) else d end. The value is written
                // twice, so any parameters it adds appear twice in the list, in the same order as
                // their placeholders.
                b.append("case when (");
                valueCreator.append(b, parameters);
                b.append(") is not null then (");
                valueCreator.append(b, parameters);
                b.append(") else ");
                defaultValueCreator.append(b, parameters);
                b.append(" end ");
            }
        };
    }

    @Override
    public IRdmSqlBuilder createSqlBuilder(IRdmSqlTemplateVariablesProvider variablesProvider) {
        return new RdmDefaultSqlBuilder(variablesProvider, this);
    }

    @Override
    public IRdmSqlBuilder createSqlBuilder() {
        return new RdmDefaultSqlBuilder(this);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder() {
        return new RdmDefaultSqlSelectBuilder(this);
    }

    @Override
    public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlTemplateVariablesProvider sqlTemplateVariablesProvider) {
        return new RdmDefaultSqlSelectBuilder(sqlTemplateVariablesProvider, this);
    }

    @Override
    public IRdmPhysicalTable createTable(String name) {
        // The new table has no columns and no SQL name yet, so getSqlName falls back to the
        // logical name.
        return new PhysicalTable(name);
    }

    /**
     * Holds a table definition and, once bound by ensureTable and its siblings, the database
     * metadata that column lookups need.
     */
    private class PhysicalTable implements IRdmPersistenceLayer.IRdmPhysicalTable, IRdmSqlBuilderNamedItem {

        private final String name;

        /**
         * Null until set; getSqlName then falls back to the logical name.
         */
        private String sqlName;

        private Collection<IRdmPhysicalIndex> indices = new ArrayList<>();

        /**
         * Null until the table is bound. adaptColumnToSqlColumn and dropTable read it directly.
         */
        private ISqlTable sqlTable;

        PhysicalTable(String name) {
            this.name = name;
        }

        public void setSqlTable(ISqlTable sqlTable) {
            this.sqlTable = sqlTable;
        }

        /**
         * PhysicalTablesSet appends common columns straight into this list, so a single column
         * instance can belong to several tables.
         */
        private final Collection<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();

        private final Collection<IRdmTableNaturalColumn> pkColumns = new ArrayList<IRdmTableNaturalColumn>();

        @Override
        public IRdmTableNaturalColumn registerColumn(String name, RdmColumnType type, Integer dbSizeType) {
            IRdmTableNaturalColumn nc = new RdmTableNaturalColumn(name, type, dbSizeType);
            columns.add(nc);
            return nc;
        }

        @Override
        public IRdmTableNaturalColumn registerColumn(String name, RdmColumnType type, Integer dbSizeType, boolean notNull, boolean pk) {
            // Marks the column as key when pk is true; the key order is the order of registration.
            IRdmTableNaturalColumn nc = new RdmTableNaturalColumn(name, type, dbSizeType);
            columns.add(nc);
            if (pk) {
                pkColumns.add(nc);
            }
            return nc;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IRdmTableNaturalColumn[] getColumns() {
            return columns.toArray(new IRdmTableNaturalColumn[0]);
        }

        @Override
        public IRdmTableNaturalColumn[] getPkColumns() {
            return pkColumns.toArray(new IRdmTableNaturalColumn[0]);
        }

        @Override
        public void setColumnPk(boolean pk, IRdmTableNaturalColumn column) {
            // The column must already be registered. It is added to the key only once, however
            // often this is called.
            if (!columns.contains(column)) {
                throw new IllegalStateException("Column '" + column.getName() + "' does not exist.");
            }
            if (!pkColumns.contains(column)) {
                pkColumns.add(column);
            }
        }

        @Override
        public IRdmTableNaturalColumn getColumn(String name) {
            for (IRdmTableNaturalColumn c : columns) {
                // Matching is exact and case-sensitive. A null name, or a name that is not
                // registered, returns null.
                if (name != null && name.equals(c.getName())) {
                    return c;
                }
            }
            return null;
        }

        @Override
        public String getSqlName() {
            // Once set, the SQL name is used in builders; otherwise the logical name is used.
            return sqlName != null ? sqlName : name;
        }

        @Override
        public void setSqlName(String sqlName) {
            this.sqlName = sqlName;
        }

        @Override
        public void generateSqlNamesToColumns() {
            // Columns that already have an SQL name keep it. The others get one from the data
            // source that avoids the other columns' names.
            try {
                for (IRdmTableNaturalColumn col : columns) {
                    IRdmSqlBuilderNamedItem sqlColumn = adaptColumn(col);
                    if (sqlColumn.getSqlName() == null) {
                        // Names assigned earlier in this loop are already visible to
                        // getExistingSqlNames, so two columns added in one pass do not receive the
                        // same SQL name.
                        sqlColumn.setSqlName(dataSource.generateValidSqlName(col.getName(), getExistingNames(col), getExistingSqlNames(col)));
                    }
                }
            } catch (SQLException e) {
                throw new RdmSqlException(e);
            }
        }

        /**
         * Compares by identity, so only the column being named is skipped, even if another column
         * has an equal name.
         */
        private Set<String> getExistingSqlNames(IRdmTableNaturalColumn exceptCol) {
            Set<String> existingSqlNames = new HashSet<>();
            for (IRdmTableNaturalColumn col : columns) {
                if (col == exceptCol) {
                    continue;
                }
                IRdmSqlBuilderNamedItem sqlColumn = adaptColumn(col);
                if (sqlColumn.getSqlName() != null) {
                    existingSqlNames.add(sqlColumn.getSqlName());
                }
            }
            return existingSqlNames;
        }

        private Set<String> getExistingNames(IRdmTableNaturalColumn exceptCol) {
            Set<String> existingNames = new HashSet<>();
            for (IRdmTableNaturalColumn col : columns) {
                if (col == exceptCol) {
                    continue;
                }
                existingNames.add(col.getName());
            }
            return existingNames;
        }

        @Override
        public String toString() {
            return "n:'" + name + "':s:'" + sqlName + "'";
        }

        @Override
        public void createIndex(final String name, final Collection<IRdmTableNaturalColumn> columns, final boolean unique) {
            // The index keeps the given column collection itself, not a copy, and is stored only
            // in memory on this table.
            indices.add(new IRdmPhysicalIndex() {

                @Override
                public String name() {
                    return name;
                }

                @Override
                public boolean isUnique() {
                    return unique;
                }

                @Override
                public Collection<IRdmTableNaturalColumn> columns() {
                    return columns;
                }
            });
        }

        @Override
        public Collection<IRdmPhysicalIndex> getIndices() {
            // Returns the table's own collection, not a copy.
            return indices;
        }

        @Override
        public boolean hasPrimaryKeyOn(IRdmTableNaturalColumn[] updateKeyColumns) {
            // True only for the same number of columns, each already in the key; order does not
            // matter. For example, keys (A,B) match [B,A] but not [A].
            if (updateKeyColumns.length != pkColumns.size()) {
                return false;
            }
            for (IRdmTableNaturalColumn updateKeyColumn : updateKeyColumns) {
                if (!pkColumns.contains(updateKeyColumn)) {
                    return false;
                }
            }
            return true;
        }

    }

    @Override
    public IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existingColumns, Object... prefixes) {
        // Generated columns come first in the combined array, so updateGeneratedColumns sees every
        // existing name before it names them. Only the generated columns are returned.
        IRdmTableNaturalColumn[] generatedColumns = generateColumns(prefixes);
        IRdmTableNaturalColumn[] columns = new IRdmTableNaturalColumn[existingColumns.length + generatedColumns.length];
        System.arraycopy(generatedColumns, 0, columns, 0, generatedColumns.length);
        System.arraycopy(existingColumns, 0, columns, generatedColumns.length, existingColumns.length);

        updateGeneratedColumns(columns);
        return generatedColumns;
    }

    @Override
    public IRdmTableNaturalColumn[] generateColumns(Object... prefixes) {
        // Arguments come in pairs of (name hint, type). The hint is a String or an
        // RdmGeneratedColumnNames value; anything else throws. A trailing unpaired argument is
        // dropped by the integer division. For example, ("a", LONG_INTEGER) gives one column.
        IRdmTableNaturalColumn[] generatedColumns = new IRdmTableNaturalColumn[prefixes.length / 2];
        for (int i = 0; i < generatedColumns.length; i++) {
            Object prefixObject = prefixes[i * 2];
            RdmColumnType prefixType = (RdmColumnType) prefixes[i * 2 + 1];
            if (prefixObject instanceof String) {
                generatedColumns[i] = new GeneratedNaturalColumn((String) prefixObject, prefixType);
            } else if (prefixObject instanceof RdmGeneratedColumnNames) {
                generatedColumns[i] = new GeneratedNaturalColumn((RdmGeneratedColumnNames) prefixObject, prefixType);
            } else {
                throw new IllegalStateException("Internal error.");
            }
        }
        return generatedColumns;
    }

    /**
     * Mirrors another column while keeping its own identity. It reads and writes the SQL name
     * through the wrapped column, so copies in several tables share one SQL name.
     */
    private class CommonNaturalColumn implements IRdmTableNaturalColumn, IRdmSqlBuilderNamedItem {

        private final IRdmTableNaturalColumn delegate;

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public RdmColumnType getType() {
            return delegate.getType();
        }

        @Override
        public Integer getDbSizeType() {
            return delegate.getDbSizeType();
        }

        @Override
        public IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format) {
            return delegate.createSerializer(type, format);
        }

        @Override
        public RdmColumnValue createValue(Object value) {
            return delegate.createValue(value);
        }

        CommonNaturalColumn(IRdmTableNaturalColumn delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setSqlName(String sqlName) {
            // The SQL name is stored on the wrapped column, so every copy of that column sees the
            // change.
            adaptColumn(delegate).setSqlName(sqlName);
        }

        @Override
        public String getSqlName() {
            return adaptColumn(delegate).getSqlName();
        }

        /**
         * Equality is by name against any IRdmTableNaturalColumn, just like SharedColumn.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof IRdmTableNaturalColumn)) {
                return false;
            }
            IRdmTableNaturalColumn tc = (IRdmTableNaturalColumn) obj;
            return getName() != null && getName().equals(tc.getName());
        }

        @Override
        public int hashCode() {
            return getName().hashCode();
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

    }

    /**
     * A named group of tables that can share common columns and a pool of generated columns whose
     * names must not clash with any table in the group.
     */
    private class PhysicalTablesSet implements IRdmPhysicalTablesSet {

        private final Map<String, IRdmPhysicalTable> name2Tables = new HashMap<>();
        private final Map<IRdmPhysicalTable, String> table2Name = new HashMap<>();
        // columns generated through this set, shared with its subsets
        private final Collection<IRdmTableNaturalColumn> generatedColumns;

        PhysicalTablesSet(Map<String, IRdmPhysicalTable> name2Tables) {
            this(name2Tables, new ArrayList<IRdmTableNaturalColumn>());
        }

        private PhysicalTablesSet(Map<String, IRdmPhysicalTable> name2Tables, Collection<IRdmTableNaturalColumn> generatedColumns) {
            // Both directions are stored, so get can map a table back to its name.
            for (Entry<String, IRdmPhysicalTable> nt : name2Tables.entrySet()) {
                this.name2Tables.put(nt.getKey(), nt.getValue());
                table2Name.put(nt.getValue(), nt.getKey());
            }
            this.generatedColumns = generatedColumns;
        }

        private IRdmTableNaturalColumn registerCommonColumn(IRdmTableNaturalColumn c) {
            // One instance is added to every table in this set, so all of them refer to the same
            // column object.
            for (IRdmPhysicalTable t : name2Tables.values()) {
                ((PhysicalTable) t).columns.add(c);
            }
            return c;
        }

        @Override
        public IRdmTableNaturalColumn registerCommonColumn(String name, RdmColumnType type, Integer dbSizeType) {
            return registerCommonColumn(new RdmTableNaturalColumn(name, type, dbSizeType));
        }

        @Override
        public IRdmTableNaturalColumn registerCopyCommonColumn(IRdmTableNaturalColumn c) {
            // The copy shares its SQL name with the source column, which lets a table built from
            // alterer metadata reuse the source's names.
            return registerCommonColumn(new CommonNaturalColumn(c));
        }

        @Override
        public IRdmPhysicalTablesSubset get(IRdmPhysicalTable... physicalTables) {
            Map<String, IRdmPhysicalTable> subName2Tables = new HashMap<>();
            for (IRdmPhysicalTable t : physicalTables) {
                // Each table must belong to this set, otherwise the assertion fails. Because the
                // subset uses the same generated-columns list, columns generated through it are
                // also named when the parent set's updateGeneratedColumns runs.
                String key = table2Name.get(t);
                AssertUtil.assertNotNull(key, "Internal error.");// table is not in the set
                subName2Tables.put(key, t);
            }
            return new PhysicalTablesSet(subName2Tables, generatedColumns);
        }

        @Override
        public IRdmPhysicalTable getTable(String name) {
            return name2Tables.get(name);
        }

        @Override
        public IRdmTableNaturalColumn generateNonExistingColumns(String name, RdmColumnType type) {
            // The column is unnamed until updateGeneratedColumns runs. Reading its name or SQL
            // name before then fails, because the delegate is still null.
            IRdmTableNaturalColumn generatedColumn = RdmDefaultPersistenceLayer.this.generateColumns(name, type)[0];
            generatedColumns.add(generatedColumn);
            return generatedColumn;
        }

        @Override
        public void updateGeneratedColumns() {
            // Names are chosen against every column of every member table plus the other generated
            // columns, so none of them clash.
            List<IRdmTableNaturalColumn> allColumns = new ArrayList<>();
            for (IRdmPhysicalTable t : name2Tables.values()) {
                allColumns.addAll(((PhysicalTable) t).columns);
            }
            allColumns.addAll(generatedColumns);
            RdmDefaultPersistenceLayer.this.updateGeneratedColumns(allColumns.toArray(new IRdmTableNaturalColumn[0]));
        }

    }

    @Override
    public IRdmPhysicalTablesSet createTablesSet(String... tables) {
        Map<String, IRdmPhysicalTable> name2Tables = new HashMap<>();
        // Repeated names collapse into one table, because the map keeps only the last one.
        for (String tn : tables) {
            name2Tables.put(tn, new PhysicalTable(tn));
        }
        return new PhysicalTablesSet(name2Tables);
    }

    @Override
    public void appendOrderByColumn(IRdmSqlBuilder b, IRdmSqlBuilder expr, boolean asc, Boolean nullsFirst) {
        // A null nullsFirst adds no nulls clause, so the database's default null ordering applies.
        b.append(expr);
        if (asc) {
            b.append(" asc ");
        } else {
            b.append(" desc ");
        }
        if (nullsFirst != null) {
            if (nullsFirst) {
                b.append(" nulls first ");
            } else {
                b.append(" nulls last ");
            }
        }
    }

    /**
     * Subclasses write the dialect's conversion of a number expression to text.
     */
    protected abstract void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr);

    protected abstract void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr);

    @Override
    public void appendToString(IRdmSqlBuilder b, RdmColumnType t, IRdmSqlBuilder expr) {
        // Numbers and dates are converted through the dialect hooks and strings pass unchanged.
        // Every other type becomes the empty string literal '', so the expression's value is
        // dropped.
        switch (t) {
        case BIG_INTEGER:
        case INTEGER:
        case LONG_INTEGER:
            appendConvertNumberExpressionToVarchar(b, expr);
            break;
        case DATETIME:
            appendConvertDatetimeExpressionToVarchar(b, expr);
            break;
        case STRING: {
            b.append(expr);
            break;
        }
        default: {
            b.append("''");
            break;
        }
        }

    }

    @Override
    public void appendToTextConvertedExpression(IRdmSqlBuilder b,
            List<RdmSelectParameter> parameters, IRdmTableNaturalColumn column, IRdmSqlBuilder exp) {
        // The generic version writes the expression unchanged; the parameters and column are not
        // used here.
        b.append(exp);
    }

    /**
     * Kept private; subclasses change the operator by overriding getConcatStringOperator.
     */
    private final String CONCAT_STRING_OPERATOR = "||";

    protected String getConcatStringOperator() {
        return CONCAT_STRING_OPERATOR;
    }

    @Override
    public void appendStringConcatantion(IRdmSqlBuilder b, IRdmSqlBuilder... exprs) {
        // Writes the expressions separated by the operator, for example a||b||c. A single
        // expression is written without an operator.
        GwtIterableUtils.appendJoinArray(b, exprs, getConcatStringOperator(),
                new GwtIterableUtils.IRdmItemAppender<IRdmSqlBuilder, IRdmSqlBuilder>() {

            @Override
            public void append(IRdmSqlBuilder b, IRdmSqlBuilder i) {
                b.append(i);
            }
        });
    }

    @Override
    public IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn c) {
        // Works only for columns that also implement IRdmSqlBuilderNamedItem, as the inner column
        // classes do; any other class fails with a ClassCastException.
        return (IRdmSqlBuilderNamedItem) c;
    }

    @Override
    public IRdmSqlBuilderNamedItem adaptTable(IRdmPhysicalTable c) {
        return (IRdmSqlBuilderNamedItem) c;
    }

    @Override
    public ISqlColumn adaptColumnToSqlColumn(IRdmPhysicalTable t, IRdmTableNaturalColumn c) {
        // Needs a bound table, one whose sqlTable was set by an ensure method. The database column
        // is found by a case-insensitive match on the SQL name, and a missing one throws with
        // table:column as the message.
        ISqlTable sqlTable = ((PhysicalTable) t).sqlTable;
        IRdmSqlBuilderNamedItem columnAdaptedToSqlNamedItem = adaptColumn(c);
        return sqlTable.getColumns()
                .stream()
                .filter(columnInner -> columnInner.getName().equalsIgnoreCase(columnAdaptedToSqlNamedItem.getSqlName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(t.getName() + ":" + c.getName()));
    }

    /**
     * A column reserved by a name hint whose real name is chosen later. Until
     * updateGeneratedColumns sets its delegate, getName and getSqlName cannot be used.
     */
    private class GeneratedNaturalColumn implements IRdmTableNaturalColumn, IRdmSqlBuilderNamedItem {

        private IRdmTableNaturalColumn delegate = null;

        private final RdmGeneratedColumnNames constantColumnName;

        private final RdmColumnType type;

        /**
         * Exactly one of columnName and constantColumnName is set, depending on the constructor;
         * getHintName reads whichever one it is.
         */
        private final String columnName;

        GeneratedNaturalColumn(String columnName, RdmColumnType type) {
            this.columnName = columnName;
            this.constantColumnName = null;
            this.type = type;
        }

        GeneratedNaturalColumn(RdmGeneratedColumnNames constantColumnName, RdmColumnType type) {
            this.columnName = null;
            this.constantColumnName = constantColumnName;
            this.type = type;
        }

        public void setDelegate(IRdmTableNaturalColumn delegate) {
            this.delegate = delegate;
        }

        /**
         * Both the name and the SQL name come from the delegate, a SharedColumn whose name and SQL
         * name are the same generated value.
         */
        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public RdmColumnType getType() {
            return type;
        }

        @Override
        public Integer getDbSizeType() {
            return null;
        }

        @Override
        public IStringSerializer createSerializer(RdmSerializerType type, SerializerFormat format) {
            return this.type.getSerializer(type, format);
        }

        @Override
        public RdmColumnValue createValue(Object value) {
            return new RdmColumnValue(this, value, null);
        }

        /**
         * A String hint is used as it is; an enum hint is used through its toString.
         */
        public String getHintName() {
            return columnName != null ? columnName : constantColumnName.toString();
        }

        @Override
        public String getSqlName() {
            return adaptColumn(delegate).getSqlName();
        }

        @Override
        public void setSqlName(String sqlName) {
            // The name is fixed when the delegate is set, so it cannot be renamed afterwards.
            throw new IllegalStateException("Internal error.");
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by hint only, so two generated columns with the same hint but different
            // types are equal. This is why updateGeneratedColumns wraps them to compare by
            // identity.
            if (!(obj instanceof GeneratedNaturalColumn)) {
                return false;
            }
            GeneratedNaturalColumn tc = (GeneratedNaturalColumn) obj;
            return getHintName().equals(tc.getHintName());
        }

        @Override
        public int hashCode() {
            return getHintName().hashCode();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("generated hint name:'").append(getHintName()).append("'");
            if (delegate != null) {
                b.append(" delegate '").append(delegate).append("'");
            }
            return b.toString();
        }

    }

    @Override
    public void updateGeneratedColumns(IRdmTableNaturalColumn columns[]) {
        try {
            // Both sets ignore case, so for example Name and NAME count as one name when new names
            // are chosen.
            Set<String> existingNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            Set<String> existingSqlNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            // it is possible for more instances of GeneratedNaturalColumns to have the same hint
            // but different types, so must be mapped by identity not equals
            Collection<ColumnIgnoringEqualsWrapper> generatedColumns = new HashSet<>();
            for (IRdmTableNaturalColumn c : columns) {
                // Ordinary and shared columns contribute their names. A generated column that
                // already has a delegate contributes its name too. Any other column class throws.
                if (c instanceof RdmTableNaturalColumn || c instanceof SharedColumn || c instanceof CommonNaturalColumn) {
                    existingNames.add(c.getName());
                    String sqlName = adaptColumn(c).getSqlName();
                    if (sqlName != null) {
                        existingSqlNames.add(sqlName);
                    }
                } else if (c instanceof GeneratedNaturalColumn) {
                    GeneratedNaturalColumn gc = (GeneratedNaturalColumn) c;
                    // A generated column without a delegate still needs a name, and is collected
                    // to be named in the next loop.
                    if (gc.delegate == null) {
                        generatedColumns.add(new ColumnIgnoringEqualsWrapper(gc));
                    } else {
                        existingNames.add(c.getName());
                        String sqlName = adaptColumn(gc.delegate).getSqlName();
                        existingSqlNames.add(sqlName);
                    }
                } else {
                    throw new IllegalStateException("Internal error.");
                }
            }

            // Iteration order over a HashSet is not specified, so when two pending columns share a
            // hint, it is not fixed which one receives which name.
            for (ColumnIgnoringEqualsWrapper gcw : generatedColumns) {
                GeneratedNaturalColumn gc = gcw.c;
                RdmColumnType prefixType = gc.type;
                // Each new name avoids every name collected so far. It is then added to both sets,
                // so a second column with hint a gets a different name from the first.
                String generatedValidSqlName = dataSource.generateValidSqlName(gc.getHintName(), existingNames, existingSqlNames);
                gc.setDelegate(new SharedColumn(generatedValidSqlName, prefixType, null));
                // add that name to existing names to prevent duplicate name in future generation
                existingSqlNames.add(generatedValidSqlName);
                existingNames.add(generatedValidSqlName);
            }
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        }
    }

    /**
     * Lets a HashSet hold two generated columns that are equal by hint but are different objects.
     */
    private static class ColumnIgnoringEqualsWrapper {
        private final GeneratedNaturalColumn c;

        ColumnIgnoringEqualsWrapper(GeneratedNaturalColumn c) {
            this.c = c;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ColumnIgnoringEqualsWrapper)) {
                return false;
            }
            ColumnIgnoringEqualsWrapper cw = (ColumnIgnoringEqualsWrapper) obj;
            // Equal only for the very same column object. hashCode uses the hint, which identical
            // objects share, so equal wrappers always hash alike.
            return c == cw.c;
        }

        @Override
        public int hashCode() {
            return c.hashCode();
        }

    }

    @Override
    public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames) {
        return compile(expression, columns, booleanExpression, checkFunctionNames, null);
    }

    @Override
    public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression,
            boolean checkFunctionNames, IRdmColumnAliasProvider columnAliasProvider) {
        // Without an alias provider, each column stands for itself when its SQL name is looked up.
        IRdmColumnAliasProvider ensuredColumnAliasProvider = columnAliasProvider == null ? (column -> column) : columnAliasProvider;

        @SuppressWarnings("unchecked")
        RdmCompilerColumnReplacer<IRdmTableNaturalColumn> compilerColumnReplacer =
                new RdmCompilerColumnReplacer<IRdmTableNaturalColumn>(true, checkFunctionNames,
                        new RdmCompilerColumnReplacer.IRdmCompilerColumnAdapter<IRdmTableNaturalColumn>() {

                            @Override
                            public boolean hasName(IRdmTableNaturalColumn column, String name) {
                                return column.getName().equals(name);
                            }

                            @Override
                            public String getSqlName(IRdmTableNaturalColumn column) {
                                return adaptColumn(ensuredColumnAliasProvider.getAlias(column)).getSqlName();
                            }

                            @Override
                            public RdmExprType getType(IRdmTableNaturalColumn column) {
                                return convert(column.getType());
                            }

                            @Override
                            public String getName(IRdmTableNaturalColumn c) {
                                return c.getName();
                            }
                        });
        // Column references in the expression are matched to columns by exact, case-sensitive name
        // and replaced by the SQL name of the alias column. The expression type comes from
        // convert.
        RdmCompilerColumnReplacerResult compileResult = compilerColumnReplacer.compile(expression, columns, booleanExpression, getDatabaseType());
        if (compileResult.getCompiledExpression() != null) {
            return compileResult.getCompiledExpression();
        }
        // When there is no compiled expression, all parser errors are joined with line breaks,
        // each one quoted, into one exception; if there are no errors either, a generic parsing
        // error is thrown.
        if (compileResult.getErrors() != null) {
            StringBuilder error = new StringBuilder();
            GwtIterableUtils.appendJoinCollection(error, compileResult.getErrors(), "\n",
                    new GwtIterableUtils.IRdmItemToString<RdmSqlCompiler.RdmParserError>() {

                        @Override
                        public void append(StringBuilder b, RdmSqlCompiler.RdmParserError i) {
                            b.append("\"").append(i).append("\"");
                        }
                    });
            throw new RdmSqlException("Error '" + error + "' when parsing '" + expression + "'.");
        }
        throw new RdmSqlException("Error when parsing '" + expression + "'.");
    }

    private RdmExprType convert(RdmColumnType type) {
        // IDS_MNREFERENCES, LONGTEXT and every type not listed map to null, which gives the
        // compiler no expression type for that column.
        switch (type) {
        case BIG_INTEGER:
            return RdmExprType.BIG_INTEGER;
        case INTEGER:
            return RdmExprType.INTEGER;
        case LONG_INTEGER:
            return RdmExprType.LONG_INTEGER;
        case BOOLEAN:
            return RdmExprType.BOOLEAN;
        case DATETIME:
            return RdmExprType.DATETIME;
        case FLOAT:
            return RdmExprType.FLOAT;
        case IDS_MNREFERENCES:
            return null;
        case LONGTEXT:
            return null;
        case MNREFERENCES:
            return RdmExprType.MNREFERENCES;
        case STRING:
            return RdmExprType.STRING;

        default:
            return null;
        }
    }

    @Override
    public void appendSelectUseHashHint(IRdmSqlBuilder b, String... tableAliases) {
        // hint is not needed in the generic version
    }

    @Override
    public void appendSelectNoMergeHint(IRdmSqlBuilder b) {
        // not supported in the generic version
    }

    /**
     * Returns false, so a caller that stores the result as its next first flag writes " where "
     * once and then " and ".
     */
    @Override
    public boolean appendAndOp(IRdmSqlBuilder b, boolean first) {
        if (first) {
            b.append(" where ");
        } else {
            b.append(" and ");
        }
        return false;
    }

    @Override
    public ITableCreator<RdmColumnType> createTableCreator(final IRdmAfterTableCreateSqlRunner persistenceRunner,
            final IRdmAfterTableCreateSqlRunner runner) {
        return new ITableCreator<RdmColumnType>() {

            // Turns alterer metadata into a one-table set. Each column is added as a copy that
            // shares its SQL name with the source column, and marked as key when its name matches
            // a key column.
            private IRdmPhysicalTable convert(IRdmPersistenceLayer persistenceLayer, PhysicalDbTableInfo<RdmColumnType> table) {
                IRdmPhysicalTablesSet tablesSet = createTablesSet(table.getName());
                IRdmPhysicalTable physicalTable = tablesSet.getTable(table.getName());
                for (ITableColumn<RdmColumnType> c : table.getColumns()) {
                    IRdmTableNaturalColumn registeredColumn = tablesSet.registerCopyCommonColumn((IRdmTableNaturalColumn) c);
                    if (isPk(c, table.getPkColumns())) {
                        physicalTable.setColumnPk(true, registeredColumn);
                    }
                }
                return physicalTable;
            }

            private boolean isPk(ITableColumn<RdmColumnType> c, Collection<ITableColumn<RdmColumnType>> pkColumns) {
                for (ITableColumn<RdmColumnType> pkC : pkColumns) {
                    if (c.getName().equals(pkC.getName())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public ITableHandle createTmpTable(PhysicalDbTableInfo<RdmColumnType> table) throws SQLException {
                IRdmPhysicalTable physicalTable = convert(RdmDefaultPersistenceLayer.this, table);
                IRdmPhysicalTable tmpTable = dataSource.createTmpTable(physicalTable);
                runAfterTableCreationRunners(physicalTable, tmpTable, persistenceRunner, runner);
                return new CreatorTableHandle(tmpTable);
            }

            @Override
            public void dropTable(ITableHandle table) throws SQLException {
                dataSource.dropTable(table.getName());
            }

            @Override
            public void renameTable(ITableHandle tableToBeRenamed, PhysicalDbTableInfo<RdmColumnType> targetNameTable) throws SQLException {
                dataSource.renameTable(getPhysicalTable(tableToBeRenamed), targetNameTable);
            }

            private IRdmPhysicalTable getPhysicalTable(ITableHandle tableHandle) {
                return ((CreatorTableHandle) tableHandle).physicalTable;
            }

            @Override
            public long insertIntoTable(ITableHandle srcTableHandle, ITableHandle tgtTableHandle, Collection<String> srcColumnExpressions,
                    Collection<String> tgtColumnsNames)
                    throws SQLException {
                try {
                    // Both handles must have been created by this creator; any other handle fails
                    // with a ClassCastException.
                    IRdmPhysicalTable srcTable = getPhysicalTable(srcTableHandle);
                    IRdmPhysicalTable tgtTable = getPhysicalTable(tgtTableHandle);
                    IRdmSqlSelectBuilder b = createSqlSelectBuilder();
                    IRdmSqlBuilder[] srcExpressions = translateExpressions(srcColumnExpressions, srcTable);
                    IRdmTableNaturalColumn[] tgtColumns = getColumns(tgtColumnsNames, tgtTable);

                    class ExpressionTargetColumn {
                        private final IRdmSqlBuilder expression;
                        private final IRdmTableNaturalColumn column;

                        ExpressionTargetColumn(IRdmSqlBuilder expression, IRdmTableNaturalColumn column) {
                            this.expression = expression;
                            this.column = column;
                        }
                    }

                    // Expressions are paired with target columns by position, so both collections
                    // should have the same size.
                    ExpressionTargetColumn[] srcExpressionsToTargetColumns = new ExpressionTargetColumn[tgtColumns.length];
                    for (int i = 0; i < srcExpressions.length; i++) {
                        srcExpressionsToTargetColumns[i] = new ExpressionTargetColumn(srcExpressions[i], tgtColumns[i]);
                    }

                    // Builds select expr1 as col1, expr2 as col2 from source. Each target column
                    // is also registered on the builder, so the select knows its result columns.
                    b.append("select ");
                    GwtIterableUtils.appendJoinArray(b, srcExpressionsToTargetColumns, ",",
                            new IRdmItemAppender<ExpressionTargetColumn, IRdmSqlSelectBuilder>() {
                                @Override
                                public void append(IRdmSqlSelectBuilder b, ExpressionTargetColumn c) {
                                    b.registerColumn(c.column);
                                    b.append(c.expression).append(" as ").append(c.column);
                                }
                            });
                    b.append(" from ").append(srcTable);
                    IRdmSelect select = createSelect(b);
                    // An RdmSqlException raised while building or running the insert is rethrown
                    // as a SQLException, as the creator interface declares.
                    return select.insertIntoTable(tgtTable, tgtColumns, tgtColumns, false, Optional.empty());
                } catch (RdmSqlException e) {
                    throw new SQLException(e);
                }
            }

            private IRdmSqlBuilder[] translateExpressions(Collection<String> expressions, IRdmPhysicalTable table) {
                ArrayList<IRdmSqlBuilder> columns = new ArrayList<>();
                for (String expr : expressions) {
                    // Each expression is compiled against the source table's columns.
                    columns.add(createSqlBuilder().appendExpression(expr, table.getColumns(), false, false));
                }
                return columns.toArray(new IRdmSqlBuilder[0]);
            }

            private IRdmTableNaturalColumn[] getColumns(Collection<String> columnNames, IRdmPhysicalTable table) {
                ArrayList<IRdmTableNaturalColumn> columns = new ArrayList<>();
                for (String cn : columnNames) {
                    columns.add(table.getColumn(cn));
                }
                return columns.toArray(new IRdmTableNaturalColumn[0]);
            }

            @Override
            public ITableHandle getTable(PhysicalDbTableInfo<RdmColumnType> table) throws SQLException {
                // Returns null when the table is not in the database, instead of throwing.
                ISqlTable sqlTable = dataSource.getTable(table.getName());
                if (sqlTable == null) {
                    return null;
                }
                IRdmPhysicalTable physicalTable = createTable(table.getName());
                for (ITableColumn<RdmColumnType> column : table.getColumns()) {
                    ISqlColumn sqlColumn = getSqlColumn(sqlTable, column);
                    // Every column is registered as STRING, whatever its declared type, using the
                    // size of the matching database column found by a case-insensitive name match.
                    physicalTable.registerColumn(column.getName(), RdmColumnType.STRING, sqlColumn.getSize());
                }
                dataSource.initTable(physicalTable);
                return new CreatorTableHandle(physicalTable);
            }

            private ISqlColumn getSqlColumn(ISqlTable sqlTable, ITableColumn<RdmColumnType> column) {
                for (ISqlColumn sqlColumn : sqlTable.getColumns()) {
                    if (sqlColumn.getName().equalsIgnoreCase(column.getName())) {
                        return sqlColumn;
                    }
                }
                return null;
            }

        };
    }

    /**
     * Wraps the physical table behind a creator handle, so that the creator can recover the table
     * from the handle later.
     */
    private static class CreatorTableHandle implements ITableCreator.ITableHandle {

        private final IRdmPhysicalTable physicalTable;

        CreatorTableHandle(IRdmPhysicalTable physicalTable) {
            this.physicalTable = physicalTable;
        }

        @Override
        public String getName() {
            return physicalTable.getName();
        }

    }

    @Override
    public IRdmSqlBuilder appendCast(IRdmSqlBuilder value, IRdmSqlBuilder b, String type) {
        // Returns b so that calls can be chained, and ends with a space so the next token is kept
        // separate.
        return b.append("cast(").append(value).append(" as ").append(type).append(") ");
    }

    @Override
    public IRdmStatements.IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlBuilder mainTableExpr,
            Collection<IRdmTableNaturalColumn> resultSetColumns, Collection<RdmSelectParameter> parameters) {
        return new RdmDefaultSqlJoinSelectBuilder(mainTableExpr, resultSetColumns, this, parameters);
    }

    @Override
    public void appendAllHistoryFromTables(IRdmSqlBuilder b, IRdmPhysicalTable historyTable,
            IRdmTableNaturalColumn toHistoryConfirmNumber, IRdmTableNaturalColumn historyConfirmNumber, final IRdmTableNaturalColumn[] keyColumns) {
        // The current history row c is left-joined to row n, which has the same key, a
        // historyConfirmNumber equal to c's toHistoryConfirmNumber, and a different
        // historyConfirmNumber of its own.
        b.append(" from ").append(historyTable).append(" c ").append(" left join ").append(historyTable).append(" n on ");
        GwtIterableUtils.appendJoinArray(b, keyColumns, " and ", new IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn keyColumn) {
                b.append(" n.").append(keyColumn).append(" = c.").append(keyColumn);
            }
        });
        b.append(" and c.").append(toHistoryConfirmNumber).append(" = n.").append(historyConfirmNumber)
                .append(" and n.").append(historyConfirmNumber)
                .append(" <> c.").append(historyConfirmNumber);
        // Row p is left-joined where p's toHistoryConfirmNumber equals c's historyConfirmNumber,
        // the keys match, and the confirm numbers differ. Rows without a match keep nulls for p.
        b.append(" left join ").append(historyTable).append(" p on c.").append(historyConfirmNumber).append(" = p.")
                .append(toHistoryConfirmNumber);
        b.append(" and ");
        GwtIterableUtils.appendJoinArray(b, keyColumns, " and ", new IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn keyColumn) {
                b.append("p.").append(keyColumn).append(" = c.").append(keyColumn);
            }
        });
        b.append(" ").append(" and p.").append(historyConfirmNumber).append(" <> c.").append(historyConfirmNumber).append(" ");
    }

    @Override
    public IJdbcIOStrategy getAccessStrategy(RdmColumnType type) {
        // If the overrider returns null for a type, map yields an empty Optional and the type's
        // own strategy is used instead.
        if (accessStrategyOverrider.isPresent()) {
            return accessStrategyOverrider.map(o -> o.getAccessStrategy(type)).orElse(type.getAccessStrategy());
        }
        return type.getAccessStrategy();
    }

    @Override
    public BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>
            getColumnsCompareAllowedProvider(IRdmPersistenceLayer.IRdmPhysicalTable... physicalTables) {
        // Both columns must belong, by identity, to one of the given tables, and both must be
        // filterable there. A column found in none of the tables makes the result false.
        return new BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>() {
            @Override
            public Boolean apply(IRdmTableNaturalColumn column1, IRdmTableNaturalColumn column2) {
                Optional<IRdmPersistenceLayer.IRdmPhysicalTable> tableOpt1 = getTable(column1);
                Optional<IRdmPersistenceLayer.IRdmPhysicalTable> tableOpt2 = getTable(column2);
                boolean column1CanBeCompared = tableOpt1.map(table -> canColumnBeFiltered(column1, table)).orElse(false);
                boolean column2CanBeCompared = tableOpt2.map(table -> canColumnBeFiltered(column2, table)).orElse(false);
                return column1CanBeCompared && column2CanBeCompared;
            }

            private Optional<IRdmPersistenceLayer.IRdmPhysicalTable> getTable(IRdmTableNaturalColumn column) {
                // columns are compared by identity, a lookup by name alone would match columns of other tables
                return Arrays.stream(physicalTables).filter(table -> table.getColumn(column.getName()) == column).findFirst();
            }
        };
    }

    @Override
    public boolean canColumnBeFiltered(IRdmTableNaturalColumn column, IRdmPersistenceLayer.IRdmPhysicalTable table) {
        try {
            // Any failure, including a column not present in the bound table, is rethrown with the
            // table and column names attached.
            return canBeCompared(adaptColumnToSqlColumn(table, column).getType());
        } catch (Exception e) {
            throw new RuntimeException("Table: " + table.getName() + " Column: " + column.getName(), e);
        }
    }

    private boolean canBeCompared(int sqlType) {
        IRdmDbInfo dbInfo;
        try {
            // If the database information cannot be read, every type counts as not comparable, so
            // conditions guarded by getColumnsCompareAllowedProvider are left out rather than
            // failing.
            dbInfo = dataSource.getDbInfo();
        } catch (Exception e) {
            return false;
        }
        RdmDatabaseType databaseType = dbInfo.getDatabaseType();
        // Oracle excludes only CLOB and SQL Server only long text types, while Postgres accepts
        // every type. Other databases exclude the large text and binary types listed.
        switch (databaseType) {
        case ORACLE:
            switch (sqlType) {
            case Types.CLOB:
                return false;
            default:
                return true;
            }
        case MSSQL2012:
            switch (sqlType) {
            case Types.LONGNVARCHAR:  // ntext
            case Types.LONGVARCHAR:   // text
                return false;
            default:
                return true;
            }
        case POSTGRES:
            return true;
        default:
            switch (sqlType) {
            case Types.CLOB:
            case Types.LONGNVARCHAR:
            case Types.BLOB:
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
                return false;
            default:
                return true;
            }
        }
    }

}
