/*
 * Updates a destination table row by row from a cursor. One select pairs the rows of the source
 * query (alias n) with the destination table, filters the pairs with the optional where clause,
 * and returns the source columns plus each destination key column under a generated alias. For
 * every fetched row it builds and runs an update that sets the target columns and matches that
 * row's key values. It adds up the affected-row counts and commits once after the last row.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.IRdmSqlSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils.IRdmItemAppender;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class RdmCursorUpdateStmt extends RdmAbstractBaseUpdateStmt implements IRdmBatchUpdate {

    /**
     * Key columns that identify the destination row to update; the DataSource constructor requires
     * at least one of them and no null entries.
     */
    private final IRdmTableNaturalColumn[] dstKeyColumns;

    public RdmCursorUpdateStmt(final DataSource ds, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql, final RdmUpdatePart whereClause,
            final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
            final IRdmTableNaturalColumn[] dstKeyColumns, final IRdmStatementsInternal statements) {
        super(ds, dstTable, srcSql, whereClause, setPairColumns, logger, statements);
        AssertUtil.assertNotNull(dstKeyColumns, "Internal error.");
        AssertUtil.assertNoNullInArray(dstKeyColumns, "Internal error.");
        AssertUtil.assertTrue(dstKeyColumns.length > 0, "Internal error.");
        this.dstKeyColumns = dstKeyColumns;
    }

    public RdmCursorUpdateStmt(final Connection conn, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql, final RdmUpdatePart whereClause,
            final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
            final IRdmTableNaturalColumn[] dstKeyColumns, final IRdmStatementsInternal statements) {
        super(conn, dstTable, srcSql, whereClause, setPairColumns, logger, statements);
        this.dstKeyColumns = dstKeyColumns;
    }

    @Override
    public long execute() {

        PreparedStatement updateStmt = null;
        PreparedStatement selectStmt = null;
        ResultSet rs = null;

        // Running sum of the executeUpdate results over all rows, returned as a long.
        int count = 0;
        try {

            // Next JDBC parameter position; srcSql and the where clause each return the position
            // after their own placeholders, so both sets of values are collected in order in
            // allParameters.
            int index = 1;

            final RdmSqlParameterValues allParameters = new RdmSqlParameterValues();

            // select source rows together with aliased destination key columns, then update row by row
            IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
            // Maps each destination key column to its generated alias, so its value can be found
            // again by label in each fetched row.
            final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> keyColumnsAliases = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();

            b.append("select ").append("n.*");
            for (final IRdmTableNaturalColumn c : dstKeyColumns) {
                // The alias is requested from the builder as a column named after d_<column>_d
                // that does not already exist, which keeps it apart from any source column that
                // n.* brings in.
                final IRdmTableNaturalColumn alias = b.generateNonExistingColumns(b.createBuilder().append("d_").append(c).append("_d").getText(),
                        c.getType())[0];
                keyColumnsAliases.put(c, alias);
                b.append(", ").append(dstTable).append(".").append(c).append(" as ").append(alias);
            }
            b.append(" from ");
            index = srcSql.append(b, allParameters, index);
            // The cross join pairs every source row with every destination row; only the where
            // clause narrows these pairs, and each pair that remains drives one update.
            b.append(" n cross join ").append(dstTable).append(" ");
            if (whereClause != null) {
                b.append(" where ");
                index = whereClause.append(b, allParameters, index);
            }

            selectStmt = getConnection().prepareStatement(b.getText());
            allParameters.setParameters(selectStmt, statements);
            rs = selectStmt.executeQuery();

            b = statements.createSqlSelectBuilder();
            b.append("update ").append(dstTable).append(" set ");
            GwtIterableUtils.appendJoinCollection(b, setPairs, ",", new IRdmItemAppender<RdmUpdateColumnsPair, IRdmSqlBuilder>() {
                @Override
                public void append(final IRdmSqlBuilder b, final RdmUpdateColumnsPair p) {
                    b.append(p.getTo()).append(" = ? ");
                }
            });
            b.append(" where ");
            // Only the shared prefix ending in where is kept; the key conditions depend on which
            // keys are null in each row, so they are appended per row.
            final String updateSql = b.getText();

            while (rs.next()) {
                // The key match is written per row: a null key value matches a null key with
                // "is null" and binds nothing, any other value is matched with "= ?".
                final Object[] keyValues = new Object[dstKeyColumns.length];
                final IRdmSqlBuilder ub = statements.createSqlBuilder();
                ub.append(updateSql);
                for (int k = 0; k < dstKeyColumns.length; k++) {
                    final IRdmTableNaturalColumn aliasColumn = keyColumnsAliases.get(dstKeyColumns[k]);
                    keyValues[k] = statements.getAccessStrategy(aliasColumn.getType()).fromResultSet(getColumnIndex(rs, aliasColumn), rs);
                    ub.append(k > 0 ? " and " : "").append(dstKeyColumns[k]).append(keyValues[k] == null ? " is null " : " = ? ");
                }
                // The previous row's statement is closed before a new one is prepared, because the
                // SQL text can differ from row to row; the last statement is closed in finally.
                RdmSqlUtil.safeClose(updateStmt, null, getLogger());
                updateStmt = getConnection().prepareStatement(ub.getText());

                // Positions restart for each row. Set values come first, then non-null keys. With
                // 2 set pairs and 1 key, the values bind at 1 and 2 and the key at 3.
                index = 1;
                for (final RdmUpdateColumnsPair p : setPairs) {
                    final Object value;
                    // A set pair takes either its fixed parameter value or the current row's value
                    // of its source column.
                    if (p.getFromParameter() != null) {
                        value = p.getFromParameter().getValue();
                    } else {
                        value = statements.getAccessStrategy(p.getFrom().getType()).fromResultSet(getColumnIndex(rs, p.getFrom()), rs);
                    }
                    statements.getAccessStrategy(p.getType()).toSqlStatement(index++, value, updateStmt);
                }

                for (int k = 0; k < dstKeyColumns.length; k++) {
                    if (keyValues[k] != null) {
                        statements.getAccessStrategy(dstKeyColumns[k].getType()).toSqlStatement(index++, keyValues[k], updateStmt);
                    }
                }
                count += updateStmt.executeUpdate();
            }

            // The commit happens once, after all rows; an SQLException thrown earlier is wrapped
            // in RdmSqlException and skips the commit.
            getConnection().commit();
            return count;
        } catch (final SQLException e) {
            throw new RdmSqlException(e);
        } finally {
            // Errors while closing the result set are ignored, so the statements below are still
            // closed.
            if (rs != null) {
                try {
                    rs.close();
                } catch (final SQLException e) {
                }
            }
            RdmSqlUtil.safeClose(selectStmt, getConnection(), getLogger());
            RdmSqlUtil.safeClose(updateStmt, getConnection(), getLogger());

        }

    }

    /**
     * Finds a column's position by rendering it through the SQL builder and comparing the result,
     * ignoring case, with each column label. Metadata is read on every call, and a column missing
     * from the select throws IllegalStateException.
     */
    private int getColumnIndex(final ResultSet rs, final IRdmTableNaturalColumn from) throws SQLException {
        final String sqlName = statements.createSqlBuilder().append(from).getText();

        final ResultSetMetaData metadata = rs.getMetaData();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            if (sqlName.equalsIgnoreCase(metadata.getColumnLabel(i))) {
                return i;
            }
        }

        throw new IllegalStateException("Internal error.");
    }

    @Override
    public void setValue(final int i, final Object id, final RdmColumnType type) {

    }

    @Override
    public void hints(final IRdmSqlHints text) {
        throw new IllegalStateException("Not implemented.");

    }

}
