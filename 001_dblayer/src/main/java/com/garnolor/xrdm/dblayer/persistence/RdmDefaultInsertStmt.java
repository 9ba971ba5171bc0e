/*
 * Writes rows, each given as a map from column to value, into one table using one of three
 * strategies chosen at construction. The first executes and commits each row on its own. The
 * second is a JDBC batch that is executed and committed every batchSize rows. The third is an
 * upsert that counts rows matching key columns and then updates or inserts. Each insert call
 * prepares the strategy's statements if needed, binds the values, hands the row to the strategy
 * and then lets it release per-row resources. The order of the column arrays decides both the
 * placeholder order in the generated SQL and the binding order.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Default implementation of {@link IRdmBatchInsertStmt}.
 */
public class RdmDefaultInsertStmt extends AbstractStatementConnection implements IRdmBatchInsertStmt
{
    /**
     * Inserted columns.
     */
    protected final IRdmTableNaturalColumn[] columns;
    /**
     * Insert batch.
     */
    private final IBatch batch;
    /**
     * Key columns used to match existing rows for an upsert. When null, createBatch picks a plain
     * insert strategy.
     */
    protected final IRdmTableNaturalColumn[] updateKeyColumns;

    /**
     * Members of columns that are not in updateKeyColumns, kept in their original order. They form
     * the SET part of the upsert's update and take its first parameters.
     */
    protected final Collection<IRdmTableNaturalColumn> notKeyColumns;


    /**
     * Constructor.
     *
     * @param table      table to insert rr rows to
     * @param columns    columns to related rr rows from the source
     * @param dataSource datasoure for JDBC connections
     * @param logger     logger
     * @param batchSize  batch size of this batch inset statement
     */
    public RdmDefaultInsertStmt(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, DataSource dataSource, ILogger logger, int batchSize,
                                IRdmStatementsInternal statements, IRdmTableNaturalColumn[] updateKeyColumns)
    {
        // The order matters: notKeyColumns() reads columns and updateKeyColumns, and createBatch
        // reads updateKeyColumns. Moving these assignments below those calls would make them see
        // null.
        super(dataSource, logger, statements);
        this.columns = columns;
        this.updateKeyColumns = updateKeyColumns;
        notKeyColumns = notKeyColumns();
        this.batch = createBatch(batchSize, logger, table);
    }


    /**
     * Non-null key columns always win and give an upsert. Otherwise, for example, batchSize 0
     * gives ImmediateExecBatch, and batchSize 500 gives a JDBC Batch that flushes every 500 rows.
     */
    private IBatch createBatch(int batchSize, ILogger logger, IRdmPersistenceLayer.IRdmPhysicalTable table)
    {
        try
        {
            IBatch batch;
            if (this.updateKeyColumns != null)
            {
                batch = createUpsertBatch(table, batchSize);
            }
            else if (batchSize <= 0)
            {
                batch = new ImmediateExecBatch(table, getConnection());
            }
            else
            {
                batch = new Batch(table, getConnection(), batchSize);
            }
            return batch;
        }
        catch (SQLException e)
        {
            // The checked SQLException from getConnection is wrapped in the unchecked
            // RdmSqlException, so the constructors need not declare it.
            throw new RdmSqlException(e);
        }
    }


    /**
     * The default upsert strategy ignores batchSize: every row is counted, written and committed
     * at once.
     */
    protected IBatch createUpsertBatch(IRdmPersistenceLayer.IRdmPhysicalTable table, int batchSize) throws SQLException
    {
        return new UpsertBatch(table, getConnection());
    }


    /**
     * Constructor.
     *
     * @param table     table to insert rr rows to
     * @param columns   columns to related rr rows from the source
     * @param conn      existing connection
     * @param logger    logger
     * @param batchSize batch size of the batch insert statement
     */
    public RdmDefaultInsertStmt(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, Connection conn, ILogger logger, int batchSize,
                                IRdmStatementsInternal statements, IRdmTableNaturalColumn[] updateKeyColumns)
    {
        super(conn, logger, statements);
        this.columns = columns;
        this.updateKeyColumns = updateKeyColumns;
        this.notKeyColumns = notKeyColumns();
        this.batch = createBatch(batchSize, logger, table);
    }


    @Override
    public void insert(Map<IRdmTableNaturalColumn, Object> col2values)
    {
        try
        {
            // Statements are prepared lazily because the immediate and upsert strategies drop them
            // in closeLocal after each row. Batch prepares its statement once and keeps it.
            batch.ensureStatement();
            batch.setInsertParameters(col2values);
            batch.add(col2values);
        }
        catch (SQLException e)
        {
            throw new RdmSqlException(e);
        }
        finally
        {
            // closeLocal runs even when binding or execution fails, so per-row statements are
            // released on errors too. For Batch it does nothing, which keeps queued rows on the
            // statement.
            batch.closeLocal();
        }
    }


    /**
     * Batch flushes any rows still queued and commits before closing. The other strategies use
     * AbstractBatch.close.
     */
    @Override
    public void close()
    {
        batch.close();
    }


    /**
     * Basic batch statement logic
     */
    protected interface IBatch
    {
        void add(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException;


        void setInsertParameters(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException;


        void closeLocal();


        /**
         * Must run before setInsertParameters and add, which use the statements it prepares.
         */
        void ensureStatement() throws SQLException;


        void close();
    }


    /**
     * Abstract implementation of {@link IBatch} providing connection closing.
     */
    protected abstract class AbstractBatch implements IBatch
    {
        /**
         * Full insert sql.
         */
        protected String createSql(IRdmPersistenceLayer.IRdmPhysicalTable table)
        {
            // The same builder text is used for the plain insert statement and for the upsert's
            // insert statement.
            IRdmSqlBuilder b = statements.createSqlBuilder();
            appendInsertSql(table, b);
            return b.getText();
        }


        protected void appendInsertSql(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmSqlBuilder b)
        {
            appendInsertSql(table, b, null);
        }


        /**
         * For columns A and B with no alias this yields "insert into <table>(A,B) values(?,?)".
         * The placeholders follow the columns array, which setStatementValues binds in the same
         * order.
         */
        protected void appendInsertSql(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmSqlBuilder b, String alias)
        {
            b.append("insert into ");
            b.append(table);
            // With alias x the text becomes "insert into <table> as x (A,B) ...".
            if (alias != null)
                b.append(" as ").append(alias).append(" ");
            b.append("(");
            for (int i = 0; i < columns.length; i++)
            {
                IRdmTableNaturalColumn c = columns[i];
                if (i > 0)
                    b.append(',');
                b.append(c);
            }

            b.append(") values(");
            for (int i = 0; i < columns.length; i++)
            {
                if (i > 0)
                    b.append(',');
                b.append('?');
            }

            b.append(")");
        }


        @Override
        public void close()
        {
            closeConnection();
        }
    }


    /**
     * Set sql parameters from row values.
     *
     * @param col2values values
     * @param columns    columns to set
     * @param statements statements providing access strategies
     * @param stmt       statement
     * @return new parameter index
     * @throws SQLException if a parameter cannot be set
     */
    protected static int setStatementValues(Map<IRdmTableNaturalColumn, Object> col2values, IRdmTableNaturalColumn[] columns, IRdmStatementsInternal statements, PreparedStatement stmt) throws SQLException
    {
        // Binding starts at index 1 because JDBC parameter indices are 1-based.
        return setStatementValues(col2values, columns, statements, stmt, 1);
    }


    /**
     * Binds each column to startIndex plus its array position and returns the next free index. For
     * example, startIndex 1 with three columns binds 1, 2 and 3 and returns 4. That lets a caller
     * continue binding further columns on the same statement.
     */
    protected static int setStatementValues(Map<IRdmTableNaturalColumn, Object> col2values, IRdmTableNaturalColumn[] columns, IRdmStatementsInternal statements, PreparedStatement stmt, int startIndex) throws SQLException
    {
        for (int i = 0; i < columns.length; i++)
        {
            IRdmTableNaturalColumn c = columns[i];
            Object val;
            // A column absent from the map is bound as null rather than rejected.
            if (!col2values.containsKey(c))
                val = null;
            else
                val = col2values.get(c);
            // The access strategy for the column's type converts the value and sets it on the
            // statement at that index.
            statements.getAccessStrategy(c.getType()).toSqlStatement(startIndex + i, val, stmt);
        }
        return startIndex + columns.length;
    }


    /**
     * Abstract implementation of {@link IBatch}.
     */
    private abstract class AbstractInsertBatch extends AbstractBatch
    {
        /**
         * Insert statement.
         */
        protected PreparedStatement stmt;
        /**
         * Insert sql string.
         */
        protected String sql;


        /**
         * Constructor.
         */
        protected AbstractInsertBatch(Connection conn, IRdmPersistenceLayer.IRdmPhysicalTable table) throws SQLException
        {
            // The SQL text is built once per batch object and reused whenever stmt is prepared
            // again.
            this.sql = createSql(table);

            RdmSqlDebugger.reportSql("insert statement created @" + hashCode(), sql);
        }


        @Override
        public void setInsertParameters(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException
        {
            setStatementValues(col2values, columns, statements, stmt);
        }


        @Override
        public void ensureStatement() throws SQLException
        {
            // stmt is null on first use, and for ImmediateExecBatch also after every closeLocal,
            // so a new statement is prepared from the same SQL.
            if (stmt == null)
                stmt = getConnection().prepareStatement(sql);
        }
    }


    private class ImmediateExecBatch extends AbstractInsertBatch
    {
        /**
         * Constructor.
         */
        ImmediateExecBatch(IRdmPersistenceLayer.IRdmPhysicalTable table, Connection conn) throws SQLException
        {
            super(conn, table);
        }


        @Override
        public void add(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException
        {
            // The row bound by setInsertParameters is executed alone and committed, so each insert
            // call is its own transaction.
            stmt.execute();
            getConnection().commit();
            RdmSqlDebugger.reportSql("insert statement @" + hashCode(), "executed");
        }


        @Override
        public void closeLocal()
        {
            // The callback closes stmt and logs a close failure at info level instead of throwing.
            // Its finally resets stmt to null so the next insert prepares a fresh statement.
            closeConnection(Optional.of(() ->
            {
                try
                {
                    if (stmt != null)
                    {
                        try
                        {
                            stmt.close();
                        }
                        catch (SQLException e)
                        {
                            getLogger().info("Closing connection", e);
                        }
                    }
                }
                finally
                {
                    stmt = null;
                }
            }));
        }
    }


    /**
     * JDBC batch execution implementation.
     */
    protected class Batch extends AbstractInsertBatch
    {
        /**
         * Maximum size of one batch.
         */
        private final int batchSize;
        /**
         * Count of items in current batch.
         */
        private int currentCount = 0;


        /**
         * Constructor.
         */
        public Batch(IRdmPersistenceLayer.IRdmPhysicalTable table, Connection conn, int batchSize) throws SQLException
        {
            super(conn, table);
            this.batchSize = batchSize;
        }


        @Override
        public void add(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException
        {
            // Queues the row already bound on stmt. With batchSize 3, the third add reaches the
            // limit and triggers executeBatch, which resets currentCount to 0.
            stmt.addBatch();
            currentCount++;

            if (currentCount >= batchSize)
            {
                executeBatch();

                RdmSqlDebugger.reportSql("insert statement @" + hashCode(), "executed");
            }
        }


        /**
         * Execute batch.
         */
        private void executeBatch() throws SQLException
        {
            // Clearing the batch and resetting the counter before committing means each flushed
            // group of rows is committed as one unit.
            stmt.executeBatch();
            stmt.clearBatch();
            currentCount = 0;
            getConnection().commit();
            RdmSqlDebugger.reportSql("insert statement @" + hashCode(), "executed");
        }


        /**
         * With batchSize 100 and 250 inserted rows, two batches ran during add. The remaining 50
         * run here, followed by a commit. Statement and connection are closed in finally even if
         * that fails.
         */
        @Override
        public void close()
        {
            try
            {
                if (currentCount > 0)
                {
                    executeBatch();
                }

                getConnection().commit();
            }
            catch (SQLException e)
            {
                throw new RdmSqlException(e);
            }
            finally
            {
                RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
                stmt = null;
            }
        }


        /**
         * Left empty so stmt stays open between insert calls and rows queued with addBatch
         * accumulate until the batch fills or close runs.
         */
        @Override
        public void closeLocal()
        {
        }
    }


    /**
     * Upsert implementation: updates the row matching the key columns, or inserts a new one.
     */
    private class UpsertBatch extends AbstractBatch
    {
        /**
         * The table is kept because the three statements are only prepared later, in
         * ensureStatement.
         */
        private final IRdmPersistenceLayer.IRdmPhysicalTable table;
        private PreparedStatement insertStatement;
        private PreparedStatement updateStatement;
        private PreparedStatement countStatement;


        /**
         * Constructor.
         */
        UpsertBatch(IRdmPersistenceLayer.IRdmPhysicalTable table, Connection connection) throws SQLException
        {
            this.table = table;
        }


        /**
         * For each row, the count query on the key columns decides the path. A count of 0 inserts
         * all columns. Any other count updates the non-key columns of the rows matching the keys.
         */
        @Override
        public void add(Map<IRdmTableNaturalColumn, Object> col2values) throws SQLException
        {
            //counting how many rows already exists

            setStatementValues(col2values, updateKeyColumns, statements, countStatement);
            // The single count(*) value is read from the first result column.
            ResultSet countRs = countStatement.executeQuery();
            try
            {
                countRs.next();
                long count = countRs.getLong(1);

                if (count == 0)
                {
                    //no such record, insert new one

                    setStatementValues(col2values, columns, statements, insertStatement);
                    insertStatement.execute();
                }
                else
                {
                    //such record already exists, update the one matching key columns

                    int i = setStatementValues(col2values, notKeyColumns.toArray(new IRdmTableNaturalColumn[0]), statements, updateStatement);
                    setStatementValues(col2values, updateKeyColumns, statements, updateStatement, i);
                    updateStatement.execute();
                }
            }
            finally
            {
                try
                {
                    countRs.close();
                }
                finally
                {
                    // The commit sits in a finally block, so it runs after the result set is
                    // closed even when the insert or update throws.
                    getConnection().commit();
                }
            }
        }


        /**
         * add binds the count, insert and update statements itself from the same map, so nothing
         * is bound here.
         */
        @Override
        public void setInsertParameters(Map<IRdmTableNaturalColumn, Object> col2values)
        {
            // all parameters are resolved in upsert
        }


        @Override
        public void closeLocal()
        {
            // All three statements are closed and reset to null, so the next insert prepares them
            // again.
            closeConnection(Optional.of(() ->
            {
                RdmSqlUtil.safeClose(insertStatement, null, getLogger());
                RdmSqlUtil.safeClose(updateStatement, null, getLogger());
                RdmSqlUtil.safeClose(countStatement, null, getLogger());
                insertStatement = null;
                updateStatement = null;
                countStatement = null;
            }));
        }




        private String createCountSql(IRdmPersistenceLayer.IRdmPhysicalTable table)
        {
            IRdmSqlBuilder b = statements.createSqlBuilder();
            b.append("select count(*) as c from ").append(table);
            b.append(" a where ");
            // For key columns K1 and K2 this gives "select count(*) as c from <table> a where K1 =
            // ?  and K2 = ? ".
            GwtIterableUtils.appendJoinArray(b, updateKeyColumns, " and ", (sqlBuilder, column) -> sqlBuilder.append(column).append(" = ? "));
            return b.getText();
        }

        private String createUpdateSql(IRdmPersistenceLayer.IRdmPhysicalTable table)
        {
            IRdmSqlBuilder b = statements.createSqlBuilder();
            b.append("update ").append(table);
            b.append(" set ");
            // For non-key A, B and key K this gives "update <table> set A = ? ,B = ?  where K = ?
            // ". The SET placeholders come before the key placeholders.
            GwtIterableUtils.appendJoinCollection(b, notKeyColumns, ",", (sqlBuilder, column) -> sqlBuilder.append(column).append(" = ? "));
            b.append(" where ");
            GwtIterableUtils.appendJoinArray(b, updateKeyColumns, " and ", (sqlBuilder, column) -> sqlBuilder.append(column).append(" = ? "));
            return b.getText();
        }


        @Override
        public void ensureStatement() throws SQLException
        {
            // The three statements are always prepared and cleared together, so checking
            // insertStatement alone covers all of them.
            if (insertStatement == null)
            {
                insertStatement = getConnection().prepareStatement(createSql(table));
                updateStatement = getConnection().prepareStatement(createUpdateSql(table));
                countStatement = getConnection().prepareStatement(createCountSql(table));
            }
        }
    }


    /**
     * The result keeps the order of columns, which both the update SQL and its parameter binding
     * rely on.
     */
    private Collection<IRdmTableNaturalColumn> notKeyColumns()
    {
        Collection<IRdmTableNaturalColumn> notKeyColumns = new ArrayList<>();
        for (IRdmTableNaturalColumn column : columns)
        {
            if (!GwtIterableUtils.contains(updateKeyColumns, column, IRdmTableNaturalColumn.class))
                notKeyColumns.add(column);

        }
        return notKeyColumns;
    }
}
