/*
 * Derby variant of the default select that overrides how a select's rows are copied into a
 * physical table. Both constructors only forward to RdmDefaultSelect, one with an open Connection
 * and one with a DataSource. insertIntoTable reads all rows into memory, then opens a connection
 * and prepares a single INSERT statement from createInsertInto. When key columns are set, it also
 * prepares a count query on those columns. Each row is first checked with the count query if
 * present, then bound and executed. The method commits once at the end and closes both statements
 * and the connection in nested finally blocks.
 */
package com.garnolor.xrdm.dblayer.persistence.derby;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmRow;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultSelect;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * An IRdmSelect implementation for derby database
 */
public class RdmDerbySelect extends RdmDefaultSelect {

    /**
     * Used when the caller already holds a Connection; all state handling is in RdmDefaultSelect.
     */
    public RdmDerbySelect(final String theSqlText, final IRdmTableNaturalColumn[] theColumns, final Connection theConn,
                          final ILogger theLogger, final IRdmFilterDefinitionSpi theFilterSpi,
                          final IRdmTableNaturalColumn[] theDefaultOrderColumns,
                          final Collection<IRdmSelect.RdmSelectParameter> theParameters,
                          final Map<IRdmSelect.RdmGeneratedColumnNames, IRdmTableNaturalColumn> theGeneratedColumns,
                          final IRdmStatementsInternal theStatements) {
        super(theSqlText, theColumns, theConn, theLogger, theFilterSpi, theDefaultOrderColumns, theParameters,
                theGeneratedColumns, theStatements);
    }

    /**
     * Used when connections are to be obtained from a DataSource; otherwise identical to the
     * Connection variant.
     */
    public RdmDerbySelect(final String theSqlText, final IRdmTableNaturalColumn[] theColumns, final DataSource theDs,
                          final ILogger theLogger, final IRdmFilterDefinitionSpi theFilterSpi,
                          final IRdmTableNaturalColumn[] theDefaultOrderColumns,
                          final Collection<IRdmSelect.RdmSelectParameter> theParameters,
                          final Map<IRdmSelect.RdmGeneratedColumnNames, IRdmTableNaturalColumn> theGeneratedColumns,
                          final IRdmStatementsInternal theStatements) {
        super(theSqlText, theColumns, theDs, theLogger, theFilterSpi, theDefaultOrderColumns, theParameters,
                theGeneratedColumns, theStatements);
    }

    /**
     * Copies every row of this select into the given table and returns the number of rows
     * inserted. When key columns are given, a row is inserted only if no
     * existing row has the same values in all of those columns.
     */
    @Override
    public int insertIntoTable(final IRdmPersistenceLayer.IRdmPhysicalTable theTable, final IRdmTableNaturalColumn[] theColumns,
                               final IRdmTableNaturalColumn[] theInsertColumns, final boolean theDistinct,
                               final Optional<IRdmTableNaturalColumn[]> theInsertKeyColumnsInsertOnlyNonExistingWhenSet) {
        // The rows are read first: select() commits and closes this select's connection.
        List<IRdmRow> rows = select(theDistinct);
        Connection conn = getConnection();
        try {
            int result;
            // The INSERT is prepared once and re-executed per row. Target column names come from
            // theInsertColumns, and values are bound from theColumns by the same index, so
            // theInsertColumns needs at least theColumns.length entries.
            PreparedStatement stmt = conn.prepareStatement(createInsertInto(theTable, theColumns, theInsertColumns).getText());
            try {
                // The existence query is also prepared once and reused for every row; it is null
                // when no key columns are given. SQLException is wrapped in RuntimeException
                // because the lambda cannot throw checked exceptions, so it escapes the
                // SQLException catch below unwrapped.
                PreparedStatement queryStmt = theInsertKeyColumnsInsertOnlyNonExistingWhenSet.map(insertKeyColumns -> {
                    try {
                        IRdmSqlBuilder b = createSqlBuilder();
                        // For key columns K1 and K2 the text becomes "select count(*) from <table>
                        // a where  a.K1 = ?  and  a.K2 = ? ", with one placeholder per key column
                        // in array order.
                        b.append("select count(*) from ").append(theTable).append(" a where ");
                        GwtIterableUtils.appendJoinArray(b, insertKeyColumns, " and ",
                                new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                                    @Override
                                    public void append(IRdmSqlBuilder bb, IRdmTableNaturalColumn i) {
                                        bb.append(" a.").append(i).append(" = ? ");
                                    }
                                });
                        return conn.prepareStatement(b.getText());
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }).orElse(null);
                try {
                    int count = 0;
                    for (IRdmRow r : rows) {
                        // orElse(true) means that without key columns every row is inserted and no
                        // query is run.
                        boolean insert = theInsertKeyColumnsInsertOnlyNonExistingWhenSet.map(insertKeyColumns -> {
                            boolean recordNotFound = true;
                            try {
                                // Example: theInsertColumns [ID, NAME], theColumns [SRC_ID,
                                // SRC_NAME], key [NAME]; indexOf gives 1, so the value of SRC_NAME
                                // is bound. A key column not in theInsertColumns gives -1 and an
                                // ArrayIndexOutOfBoundsException.
                                for (int i = 0; i < insertKeyColumns.length; i++) {
                                    // Parameters are 1-based and follow the order of
                                    // insertKeyColumns, matching the placeholders built above. The
                                    // value comes from the select column paired with the key column.
                                    statements.getAccessStrategy(insertKeyColumns[i].getType())
                                            .toSqlStatement(i + 1, r.getValue(theColumns[Arrays.asList(theInsertColumns).indexOf(insertKeyColumns[i])]), queryStmt);
                                }
                                // count(*) without grouping yields exactly one row, so the result
                                // of next() is not checked before reading column 1.
                                ResultSet rs = queryStmt.executeQuery();
                                rs.next();
                                // A count of 0 means no existing row matches all key values, so
                                // the row is inserted; any other count skips it.
                                recordNotFound = rs.getLong(1) == 0;
                                rs.close();
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                            return recordNotFound;
                        }).orElse(true);
                        if (insert) {
                            // Parameter i+1 matches the i-th placeholder of createInsertInto, so
                            // column order here and there must agree.
                            for (int colIndex = 0; colIndex < theColumns.length; colIndex++) {
                                statements.getAccessStrategy(theColumns[colIndex].getType())
                                        .toSqlStatement(colIndex + 1, r.getValue(theColumns[colIndex]), stmt);
                            }
                            // Rows are executed one by one, not batched; count only grows for rows
                            // actually inserted, so skipped rows are excluded from the result.
                            stmt.execute();
                            ++count;
                        }
                    }
                    result = count;
                    // A single commit covers all inserts of this call.
                    conn.commit();
                } finally {
                    // queryStmt is null here when no key columns were given.
                    RdmSqlUtil.safeClose(queryStmt, null, getLogger());
                }
            } finally {
                RdmSqlUtil.safeClose(stmt, null, getLogger());
            }
            return result;
        } catch (SQLException e) {
            // Only checked SQLExceptions become RdmSqlException; RuntimeExceptions thrown from the
            // lambdas propagate as they are.
            throw new RdmSqlException(e);
        } finally {
            // Runs after the inner finally blocks have closed both statements, so the connection
            // is closed last on every path.
            RdmSqlUtil.safeClose(null, conn, getLogger());
        }
    }

    /**
     * Example: two columns give "insert into <table>(ID,NAME) values(?,?)". The number of entries
     * is driven by theColumns.length, while names are taken from theInsertColumns.
     */
    private IRdmSqlBuilder createInsertInto(final IRdmPersistenceLayer.IRdmPhysicalTable theTable,
                                            final IRdmTableNaturalColumn[] theColumns,
                                            final IRdmTableNaturalColumn[] theInsertColumns) {
        IRdmSqlBuilder b = createSqlBuilder();
        b.append("insert into ").append(theTable).append("(");
        for (int i = 0; i < theColumns.length; ++i) {
            if (i > 0) {
                b.append(",");
            }
            b.append(theInsertColumns[i]);
        }
        b.append(") values(");
        for (int i = 0; i < theColumns.length; ++i) {
            if (i > 0) {
                b.append(",");
            }
            b.append("?");
        }
        b.append(")");

        return b;
    }
}
