/*
 * Runs all of a transaction's statements on one JDBC connection that is opened with autocommit off
 * when the object is built. Statements get a proxy of that connection, `conn`, on which `close`
 * and `commit` do nothing, so nothing a statement does can end the transaction early. `finish` (or
 * `run`, which calls it) commits or rolls back, disposes the registered resources and closes the
 * real connection. After that, the transaction counts as finished and later `finish` calls return
 * at once. Builder, compile and column-helper calls pass straight through to the layer or to
 * `internals`, with no connection involved.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlBuilderNamedItem;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * A transaction: every statement it makes runs on one connection with autocommit off. The
 * statements commit and close the connection they are given, so they get a view of it whose
 * commit and close do nothing; only finish ends the transaction. Builders, compiling and column
 * helpers are the layer's.
 */
public class RdmDefaultTransaction implements IRdmTransaction, IRdmStatementsInternal {

    /**
     * The transaction's connection as the statements see it.
     */
    protected final Connection conn;

    /**
     * The real connection, which only `finish` commits, rolls back and closes. `finish` sets it to
     * null, and null is how a finished transaction is recognised.
     */
    private Connection connection;
    private final ILogger logger;
    private final IRdmFilterDefinitionSpi filterSpi;
    private final IRdmStatementsInternal internals;
    private final IRdmPersistenceLayer layer;
    /**
     * Resources to dispose at `finish`. Each one removes itself through the listener that
     * `registerDisposable` gives it, so this list holds only those not yet disposed.
     */
    private final List<IRdmDisposable> disposables = new ArrayList<>();

    /**
     * Takes a connection from the data source at once.
     */
    public RdmDefaultTransaction(IRdmDataSource dataSource, IRdmFilterDefinitionSpi filterSpi, ILogger logger,
            IRdmStatementsInternal internals, IRdmPersistenceLayer layer) {
        this.filterSpi = filterSpi;
        this.logger = logger;
        this.internals = internals;
        this.layer = layer;
        try {
            // A failure to get the connection or to switch autocommit off is rethrown unchecked,
            // and no transaction object is made.
            connection = dataSource.getDataSource().getConnection();
            // With autocommit off, every write through `conn` stays uncommitted and visible only
            // on this connection until `finish` commits it.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        }
        // The proxy captures this local copy because the lambda needs an effectively final value,
        // and the `connection` field is later set to null by `finish`.
        Connection target = connection;
        conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, method, args) -> {
            // Only `close` and `commit` are swallowed; `rollback` and every other call reach the
            // real connection, so a statement that rolls back undoes the whole transaction's work
            // so far.
            if (method.getName().equals("close") || method.getName().equals("commit")) {
                return null;
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause gives callers the driver's own `SQLException` instead of
                // the reflection wrapper that `Method.invoke` puts round it.
                throw e.getCause();
            }
        });
    }

    @Override
    public void finish() {
        finish(true);
    }

    /**
     * Commits or rolls back, disposes what was registered and closes the connection. A finished
     * transaction is not finished again.
     */
    @Override
    public void finish(boolean commit) {
        Connection c = connection;
        if (c == null) {
            return;
        }
        // The field is cleared before committing, so a second call, or one made from a disposer,
        // finds null and returns instead of committing or closing twice.
        connection = null;
        try {
            try {
                if (commit) {
                    c.commit();
                } else {
                    c.rollback();
                }
            } finally {
                // Disposal runs even when commit or rollback throws. It iterates a copy because a
                // disposed resource may call its listener, which removes it from `disposables`
                // while the loop is still running.
                List<IRdmDisposable> registered = new ArrayList<>(disposables);
                disposables.clear();
                registered.forEach(IRdmDisposable::dispose);
            }
        } catch (SQLException e) {
            // When commit, rollback or a dispose throws `SQLException`, a rollback is tried once
            // more; if that also fails, its error is kept as suppressed on the first one.
            try {
                c.rollback();
            } catch (SQLException again) {
                e.addSuppressed(again);
            }
            throw new RdmSqlException(e);
        } finally {
            // The real connection is handed to `safeClose` on every path, success or failure, so
            // it never outlives the transaction.
            RdmSqlUtil.safeClose(null, c, logger);
        }
    }

    /**
     * Finishes with a commit when the runner returns, with a rollback when it throws.
     */
    @Override
    public <T> T run(IRdmTransactionRunner<T> runner) {
        T result;
        try {
            // A `RuntimeException` or `Error` from the runner triggers a rollback and is then
            // rethrown unchanged. For example, an `IllegalStateException` thrown by the runner
            // reaches the caller after `finish(false)`.
            result = runner.run(this);
        } catch (RuntimeException | Error e) {
            finish(false);
            throw e;
        }
        // The commit sits outside the try, so a commit failure is not followed by `finish(false)`;
        // that call would in any case return at once, since the connection field is already null.
        finish(true);
        return result;
    }

    /**
     * The resource is disposed when the transaction finishes, unless it is disposed before.
     */
    @Override
    public <T extends IRdmDisposable> T registerDisposable(T resource) {
        // Registering the same resource twice adds it twice; each call to its listener removes one
        // occurrence.
        disposables.add(resource);
        resource.register(() -> disposables.remove(resource));
        return resource;
    }

    @Override
    public IRdmInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
        // Batch size 0 and no key columns (null) make a plain insert that runs row by row; the
        // upsert overloads pass key columns instead.
        return new RdmDefaultInsertStmt(table, columns, conn, logger, 0, this, null);
    }

    @Override
    public IRdmBatchInsertStmt createInsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, conn, logger, batchSize, this, null);
    }

    @Override
    public IRdmBatchInsertStmt createUpsert(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] keyColumns, int batchSize) {
        return new RdmDefaultInsertStmt(table, columns, conn, logger, batchSize, this, keyColumns);
    }

    @Override
    public IRdmInsertFromSource createInsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize) {
        return new RdmDefaultInsertFromSource(table, columns, this, batchSize);
    }

    @Override
    public IRdmInsertFromSource createUpsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
            Optional<Supplier<RdmPhysicalTableColumnsSubset>> temporaryTableSupplier, IRdmTableNaturalColumn[] keyColumns, int batchSize,
            Optional<BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>> columnToTempColumnComparer) {
        return RdmDefaultPersistenceLayer.createUpsertFromSource(table, columns, temporaryTableSupplier, keyColumns, batchSize,
                columnToTempColumnComparer, logger, this);
    }

    @Override
    public IRdmDeleteStmt createDelete(IRdmPhysicalTable table, IRdmTableNaturalColumn column) {
        return new RdmDefaultDeleteStmt(table, column, conn, logger, this);
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPhysicalTable dst, RdmUpdatePart srcSql, RdmUpdatePart whereClause,
            Collection<RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
        return new RdmDefaultUpdateStmt(conn, dst, srcSql, whereClause, setColumns, logger, this);
    }

    @Override
    public IRdmBatchUpdate createUpsert(IRdmPhysicalTable dst, RdmUpdatePart srcSql, Collection<RdmUpdateColumnsPair> setColumns,
            Collection<RdmUpdateColumnsPair> keyColumns) {
        return new RdmDefaultUpsertStmt(this, dst, srcSql, setColumns, keyColumns);
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns) {
        // The shorter `createSelect` overloads fill in null for parameters and generated columns
        // and end in the protected method below.
        return createSelect(sql, columns, defaultOrderColumns, null);
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns,
            Collection<RdmSelectParameter> parameters) {
        return createSelect(sql, columns, defaultOrderColumns, parameters, null);
    }

    @Override
    public IRdmSelect createSelect(IRdmStatements.IRdmSqlSelectBuilder sqlB) {
        // The builder must come from this layer's `createSqlSelectBuilder`; any other
        // implementation fails this cast with a `ClassCastException`.
        IRdmSqlSelectBuilderInternals b = (IRdmSqlSelectBuilderInternals) sqlB;
        return createSelect(sqlB, b.getColumns(), b.getOrderColumns(), b.getParameters(), b.getGeneratedColumns());
    }

    /**
     * Every select of the transaction is made here.
     */
    protected IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns,
            Collection<RdmSelectParameter> parameters, Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns) {
        // Selects read through `conn`, so they see rows this transaction has written but not yet
        // committed.
        return new RdmDefaultSelect(sql.getText(), columns, conn, logger, filterSpi, defaultOrderColumns, parameters, generatedColumns, this);
    }

    @Override
    public IRdmExecute createExecute(IRdmSqlBuilder sql) {
        return new RdmDefaultExecuteStmt(conn, sql.getText(), logger, this);
    }

    @Override
    public IRdmPreparedExecute createPreparedExecute(IRdmSqlBuilder sql, int batchSize) {
        return new RdmDefaultPreparedExecuteStmt(conn, sql.getText(), logger, batchSize, this);
    }

    /**
     * Sees what the transaction has written so far.
     */
    @Override
    public String debugSelect(String sql, int columnsCount) {
        // Running on `conn` rather than a fresh connection lets the debug output include this
        // transaction's uncommitted rows.
        return RdmSqlUtil.debugSelect(conn, sql, columnsCount, logger);
    }

    @Override
    public IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlBuilder mainSql, Collection<IRdmTableNaturalColumn> resultSetColumns,
            Collection<RdmSelectParameter> params) {
        // From here on, builders, column generation and compiling are the layer's, and table and
        // column adapters, operators and access strategies are `internals`', so they behave the
        // same inside and outside a transaction.
        return layer.createSqlJoinBuilder(mainSql, resultSetColumns, params);
    }

    @Override
    public IRdmSqlBuilder createSqlBuilder() {
        return layer.createSqlBuilder();
    }

    @Override
    public IRdmSqlBuilder createSqlBuilder(IRdmSqlTemplateVariablesProvider templateVariablesProvider) {
        return layer.createSqlBuilder(templateVariablesProvider);
    }

    @Override
    public IRdmSqlSelectBuilder createSqlSelectBuilder() {
        return layer.createSqlSelectBuilder();
    }

    @Override
    public IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlTemplateVariablesProvider templateVariablesProvider) {
        return layer.createSqlSelectBuilder(templateVariablesProvider);
    }

    @Override
    public IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existing, Object... names) {
        return layer.generateNonExistingColumns(existing, names);
    }

    @Override
    public IRdmTableNaturalColumn[] generateColumns(Object... names) {
        return layer.generateColumns(names);
    }

    @Override
    public void updateGeneratedColumns(IRdmTableNaturalColumn[] columns) {
        layer.updateGeneratedColumns(columns);
    }

    @Override
    public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames) {
        return layer.compile(expression, columns, booleanExpression, checkFunctionNames);
    }

    @Override
    public String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames,
            IRdmColumnAliasProvider columnAliasProvider) {
        return layer.compile(expression, columns, booleanExpression, checkFunctionNames, columnAliasProvider);
    }

    @Override
    public IRdmSqlBuilderNamedItem adaptTable(IRdmPhysicalTable table) {
        return internals.adaptTable(table);
    }

    @Override
    public IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column) {
        return internals.adaptColumn(column);
    }

    @Override
    public ISqlColumn adaptColumnToSqlColumn(IRdmPhysicalTable table, IRdmTableNaturalColumn column) {
        return internals.adaptColumnToSqlColumn(table, column);
    }

    @Override
    public RdmSqlOperatorFactory getRdmSqlOperatorFactory() {
        return internals.getRdmSqlOperatorFactory();
    }

    @Override
    public IJdbcIOStrategy getAccessStrategy(RdmColumnType columnType) {
        return internals.getAccessStrategy(columnType);
    }
}
