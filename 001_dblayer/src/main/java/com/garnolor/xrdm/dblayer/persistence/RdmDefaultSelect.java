/*
 * Runs a SQL select over a fixed, non-empty column list, with a lazily created filter definition
 * that turns the base SQL into count, row, or insert-from-select statements. Each result row is
 * read column by column through per-type access strategies into a map-backed row object. The eager
 * path can run a count query first to size progress reporting, then collects all rows into a list
 * and commits. The streaming path keeps the statement open with a fetch size of 1000 and hands out
 * rows one at a time until close commits and closes the connection. The filter field is shared
 * state: whichever create method ran last decides the SQL of later calls, and if none ran, a
 * default filter is created on first use.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmMNReferencesType;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.sql.IRdmProgressMonitor;
import com.garnolor.xstandalone.commons.sql.RdmNullMonitoring;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

public class RdmDefaultSelect extends AbstractStatementConnection implements IRdmSelect {

    /**
     * The array order fixes the JDBC column positions: index i is read from result set column i +
     * 1 for every row.
     */
    protected final IRdmTableNaturalColumn[] columns;
    protected final String sql;
    protected final IRdmFilterDefinitionSpi filterSpi;
    private final IRdmTableNaturalColumn[] defaultOrderColumns;
    /**
     * Stays null until a create method or ensureFilter assigns it. Each create call replaces the
     * earlier filter, so settings made on a previously returned filter object no longer affect the
     * generated SQL.
     */
    private RdmFilterDefinition filter = null;
    private final Collection<RdmSelectParameter> parameters;
    /**
     * The select keeps its own copy, so later changes to the caller's map do not affect lookups.
     * With a null argument the map stays empty and getGeneratedColumn returns null.
     */
    private final Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns = new HashMap<RdmGeneratedColumnNames, IRdmTableNaturalColumn>();

    /**
     * This constructor hands a DataSource to the base class, while the next one takes an existing
     * Connection. The rest of the setup is the same in both.
     */
    public RdmDefaultSelect(String sql, IRdmTableNaturalColumn[] columns, DataSource dataSource,
            ILogger logger, IRdmFilterDefinitionSpi filterSpi,
            IRdmTableNaturalColumn[] defaultOrderColumns, Collection<RdmSelectParameter> parameters,
            Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns, IRdmStatementsInternal statements) {
        super(dataSource, logger, statements);
        this.parameters = parameters;
        // Null or empty column arrays are rejected here, after the base class and parameters are
        // already set.
        AssertUtil.assertTrue(columns != null && columns.length > 0, "Internal error.");
        this.sql = sql;
        this.columns = columns;
        this.filterSpi = filterSpi;
        this.defaultOrderColumns = defaultOrderColumns;
        if (generatedColumns != null) {
            this.generatedColumns.putAll(generatedColumns);
        }
    }

    public RdmDefaultSelect(String sql, IRdmTableNaturalColumn[] columns, Connection conn,
            ILogger logger, IRdmFilterDefinitionSpi filterSpi,
            IRdmTableNaturalColumn[] defaultOrderColumns, Collection<RdmSelectParameter> parameters,
            Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns, IRdmStatementsInternal statements) {
        super(conn, logger, statements);
        this.parameters = parameters;
        AssertUtil.assertTrue(columns != null && columns.length > 0, "Internal error.");
        this.sql = sql;
        this.columns = columns;
        this.filterSpi = filterSpi;
        this.defaultOrderColumns = defaultOrderColumns;
        if (generatedColumns != null) {
            this.generatedColumns.putAll(generatedColumns);
        }
    }

    @Override
    public RdmFilterDefinition createFilter() {
        // The assignment expression both stores the new filter for later selects and returns it to
        // the caller for configuration.
        return filter = new RdmFilterDefinition(filterSpi, columns, defaultOrderColumns, parameters, statements);
    }

    @Override
    public RdmFilterDefinition createFilter(int offset, int count) {
        // The offset and count are only handed to the filter; how they limit rows is decided by
        // RdmFilterDefinition.
        return filter = new RdmFilterDefinition(offset, count,
                filterSpi, columns, defaultOrderColumns, parameters, statements);
    }

    /**
     * Holds one row's values keyed by column object. The select reference is used only to resolve
     * generated column names.
     */
    private static class RdmRowImpl implements IRdmRow {
        
        private final IRdmSelect select;

        RdmRowImpl(IRdmTableNaturalColumn[] columns, IRdmSelect select) {
            this.columns = columns;
            this.select = select;
        }

        private Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<IRdmTableNaturalColumn, Object>();
        private IRdmTableNaturalColumn[] columns;

        public void addValue(IRdmTableNaturalColumn columnName, Object value) {
            col2values.put(columnName, value);
        }

        @Override
        public Map<IRdmTableNaturalColumn, Object> getValues() {
            // Returns a copy, so a caller that changes the map does not alter the row.
            return new HashMap<IRdmTableNaturalColumn, Object>(col2values);
        }

        @Override
        public Map<String, String> getSerializedValues(RdmSerializerType type) {
            Map<String, String> serializedCol2Values = new HashMap<String, String>();
            // Iterates the row's column array rather than the value map, so a column without a
            // stored value is still serialized, from null. Map keys are the escaped column names.
            for (IRdmTableNaturalColumn c : columns) {
                serializedCol2Values.put(type.escapeName(c.getName()),
                        c.createSerializer(type, null).serialize(col2values.get(c)));
            }
            return serializedCol2Values;
        }

        @Override
        public Object getValue(IRdmTableNaturalColumn c) {
            return col2values.get(c);
        }

        @Override
        public Long getLong(IRdmTableNaturalColumn column) {
            // The typed getters below do plain casts: a value of another type throws
            // ClassCastException, and an absent column yields null.
            return (Long) getValue(column);
        }

        @Override
        public Integer getInteger(IRdmTableNaturalColumn column) {
            return (Integer) getValue(column);
        }

        @Override
        public Date getDate(IRdmTableNaturalColumn column) {
            return (Date) getValue(column);
        }

        @Override
        public String getString(IRdmTableNaturalColumn column) {
            return (String) getValue(column);
        }

        @Override
        public Number getNumber(IRdmTableNaturalColumn column) {
            return (Number) getValue(column);
        }

        @Override
        public Double getDouble(IRdmTableNaturalColumn column) {
            // Conversion is delegated to the column type, so numeric values not stored as Double
            // can still be read as one.
            return column.getType().convertToDouble(getValue(column));
        }

        @Override
        public Boolean getBoolean(IRdmTableNaturalColumn c) {
            // Only BOOLEAN columns may be read this way; any other type fails before the cast.
            if (!RdmColumnType.BOOLEAN.equals(c.getType())) {
                throw new IllegalStateException("Internal error.");
            }
            return (Boolean) getValue(c);
        }

        @Override
        public RdmMNReferencesType getMNValue(IRdmTableNaturalColumn c) {
            return (RdmMNReferencesType) getValue(c);
        }

        @Override
        public Object getValue(RdmGeneratedColumnNames gcn) {
            // A name that was not registered gives a null column, and the lookup then returns
            // null.
            IRdmTableNaturalColumn generatedColumn = select.getGeneratedColumn(gcn);
            return getValue(generatedColumn);
        }

        @Override
        public CaseCapableString getCaseCapableString(IRdmTableNaturalColumn column) {
            return (CaseCapableString)getValue(column);
        }
    }

    @Override
    public List<IRdmRow> select() {
        return select(false);
    }

    public List<IRdmRow> select(boolean distinct) {
        // Takes the no-count path with a no-op progress monitor.
        return select(null, new RdmNullMonitoring(), distinct);

    }

    @Override
    public List<IRdmRow> select(long[] outCount, IRdmProgressMonitor monitoring) {
        return select(outCount, monitoring, false);
    }

    public List<IRdmRow> select(long[] outCount, IRdmProgressMonitor monitoring, boolean distinct) {
        return select(outCount, false, monitoring.createSubProgress("select"), distinct);
    }

    /**
     * outCount is an out-parameter whose slot 0 receives the total row count. With onlyCount set,
     * the method stops after counting.
     */
    private List<IRdmRow> select(long[] outCount, boolean onlyCount, IRdmProgressMonitor monitoring, boolean distinct) {
        ensureFilter();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Progress steps are 2 when both the count and the row query run, otherwise 1. For
            // example, select(outCount, m) gives 2, while select() and count() each give 1.
            monitoring.start(outCount != null && !onlyCount ? 2 : 1);
            if (outCount != null) {
                try {
                    // The count statement and result set are closed in the inner finally so that
                    // stmt and rs can be reused for the row query.
                    stmt = filter.toCountSql(sql, columns, getConnection(), distinct);
                    rs = stmt.executeQuery();
                    // Expects the count query to yield a row, and reads column 1 as the total.
                    rs.next();
                    monitoring.inc();
                    outCount[0] = rs.getLong(1);
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException e) {
                        }
                    }
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                        }
                    }
                }
            }

            // The count-only path commits and returns null rather than a list; count() is the only
            // caller that uses it.
            if (onlyCount) {
                getConnection().commit();
                return null;
            }

            List<IRdmRow> rows = new ArrayList<IRdmRow>();

            // The count just read, or null if no count was requested, is passed into the row SQL
            // builder.
            stmt = filter.toSql(sql, columns, getConnection(), outCount, distinct);
            rs = stmt.executeQuery();

            IRdmProgressMonitor rowsMonitoring = monitoring.createSubProgress("rows");
            // The row progress monitor is sized by the count when one was fetched, otherwise 0.
            rowsMonitoring.start(outCount != null ? outCount[0] : 0);
            try {
                while (rs.next()) {
                    RdmRowImpl row = new RdmRowImpl(columns, this);
                    for (int i = 0; i < columns.length; i++) {
                        IRdmTableNaturalColumn c = columns[i];
                        // JDBC columns are 1-based, hence i + 1. The conversion comes from the
                        // access strategy registered for the column's type.
                        row.addValue(c, statements.getAccessStrategy(c.getType()).fromResultSet(i + 1, rs));
                    }
                    rows.add(row);
                    rowsMonitoring.inc();
                }
            } finally {
                // Runs in finally so row progress is closed even when reading a row throws.
                rowsMonitoring.done();
            }

            monitoring.inc();
            getConnection().commit();

            return rows;
        } catch (SQLException e) {
            // Only SQLException is wrapped in the unchecked RdmSqlException; other exceptions
            // propagate unchanged.
            throw new RdmSqlException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            // Closing the statement is delegated to RdmSqlUtil.safeClose, which also receives the
            // connection and logger.
            RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
            monitoring.done();
        }
    }

    @Override
    public IRdmResultSet selectBig() {
        // An identity adapter lets the untyped variant reuse the generic streaming path.
        final IRdmGenericResultSet<IRdmRow> rs = selectBig(new IRdmResultSetRowAdapter<IRdmRow>() {
            @Override
            public IRdmRow adapt(IRdmRow r) {
                return r;
            }
        });
        return new IRdmResultSet() {
            @Override
            public IRdmRow next() {
                return rs.next();
            }

            @Override
            public void close() {
                rs.close();
            }
        };
    }

    @Override
    public <T> IRdmGenericResultSet<T> selectBig(IRdmSelect.IRdmResultSetRowAdapter<T> adapter) {
        PreparedStatement stmt = null;
        try {
            ensureFilter();
            stmt = filter.toSql(sql, columns, getConnection(), null, false);
            // Fetch size 1000 asks the driver to transfer up to that many rows per round trip
            // instead of loading everything at once.
            stmt.setFetchSize(1000);
            return new MyResultSet<T>(stmt, adapter);
        } catch (Throwable e) {
            RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
            throw new RdmSqlException(e);
        }
    }

    /**
     * A non-static inner class, so it reads the outer select's columns, access strategies and
     * connection.
     */
    private class MyResultSet<T> implements IRdmGenericResultSet<T> {

        private ResultSet rs;
        private PreparedStatement stmt;
        private final IRdmSelect.IRdmResultSetRowAdapter<T> adapter;

        MyResultSet(PreparedStatement stmt, IRdmSelect.IRdmResultSetRowAdapter<T> adapter) throws SQLException {
            this.adapter = adapter;
            this.rs = stmt.executeQuery();
            this.stmt = stmt;
        }

        /**
         * The nested finally blocks ensure that a failed result set close still closes the
         * statement, and that commit and close of the connection follow. Both fields are nulled
         * afterwards, so next returns null and a repeated close does nothing.
         */
        @Override
        public void close() {
            try {
                try {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException e) {
                            throw new RdmSqlException(e);
                        } finally {
                            try {
                                if (stmt != null) {
                                    stmt.close();
                                }
                            } catch (SQLException e) {
                                throw new RdmSqlException(e);
                            } finally {
                                if (getConnection() != null) {
                                    try {
                                        getConnection().commit();
                                        getConnection().close();
                                    } catch (SQLException e) {
                                        throw new RdmSqlException(e);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    rs = null;
                }
            } finally {
                stmt = null;
            }
        }

        @Override
        public T next() {
            // After close, rs is null, so further calls return null instead of touching a closed
            // result set.
            if (rs == null) {
                return null;
            }
            try {
                if (rs.next()) {
                    RdmRowImpl row = new RdmRowImpl(columns, RdmDefaultSelect.this);
                    for (int i = 0; i < columns.length; i++) {
                        IRdmTableNaturalColumn c = columns[i];
                        row.addValue(c, statements.getAccessStrategy(c.getType()).fromResultSet(i + 1, rs));
                    }
                    return adapter.adapt(row);
                } else {
                    // A null return marks the end of the rows.
                    return null;
                }
            } catch (SQLException e) {
                throw new RdmSqlException(e);
            }
        }

    }

    @Override
    public int insertIntoTable(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] selectColumns,
            IRdmTableNaturalColumn[] insertColumns, boolean distinct, Optional<IRdmTableNaturalColumn[]> insertKeyColumnsInsertOnlyNonExistingWhenSet) {
        PreparedStatement stmt = null;
        try {
            ensureFilter();
            stmt = filter.toInsertSql(sql, selectColumns, insertColumns, getConnection(), table, distinct, insertKeyColumnsInsertOnlyNonExistingWhenSet);
            int count = stmt.executeUpdate();
            getConnection().commit();
            return count;
        } catch (SQLException e) {
            RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
            throw new RdmSqlException(e);
        } finally {
            // Runs after both success and failure, so the statement is always passed to safeClose.
            RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
        }
    }

    /**
     * Supplies a default filter when none was created, so every query path has one to build SQL
     * from.
     */
    private void ensureFilter() {
        if (filter == null) {
            createFilter();
        }
    }

    @Override
    public RdmFilterDefinition createDirectSqlFilter() {
        // Unlike the other create methods, this one passes offset 0, count -1 and an extra true
        // flag.
        return filter = new RdmFilterDefinition(0, -1, filterSpi,
                columns, true, defaultOrderColumns, parameters, statements);
    }

    @Override
    public long count() {
        // The single-element array serves as the out-parameter filled by the count query.
        long[] outCount = new long[1];
        select(outCount, true, new RdmNullMonitoring(), false);
        return outCount[0];
    }

    @Override
    public RdmFilterDefinition getFilter() {
        // Creates the default filter if needed, so the returned object is the one later queries
        // will use.
        ensureFilter();
        return filter;
    }

    @Override
    public void selectBig(IRdmSelectRowProcessor processor) {
        // Stops at the end of the rows or as soon as the processor returns false. The finally
        // block closes the result set either way, committing and closing the connection.
        IRdmResultSet rs = selectBig();
        try {
            IRdmRow r;
            while (true) {
                if ((r = rs.next()) == null) {
                    return;
                }
                if (!processor.process(r)) {
                    return;
                }
            }
        } finally {
            rs.close();
        }
    }

    @Override
    public IRdmTableNaturalColumn getGeneratedColumn(RdmGeneratedColumnNames columnName) {
        // Returns null for any name not supplied at construction.
        return generatedColumns.get(columnName);
    }
}
