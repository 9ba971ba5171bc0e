/*
 * Runs a prepared SQL statement repeatedly as a JDBC batch. Each execute call queues the bound
 * parameters and runs the batch whenever batchSize calls have piled up, without committing. finish
 * runs any remaining queued rows, commits once and closes the statement, and safeFinish does the
 * same while ignoring failures. The statement stays open across execute calls until finish.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Default implementation of {@link IRdmPreparedExecute}.
 */
public class RdmDefaultPreparedExecuteStmt extends RdmAbstractExecuteStmt implements IRdmPreparedExecute
{
    private final ExecuteStrategy executeStrategy;


    /**
     * Constructor.
     */
    public RdmDefaultPreparedExecuteStmt(DataSource ds, String sql, ILogger logger, int batchSize, IRdmStatementsInternal statements)
    {
        super(ds, sql, logger, statements);
        executeStrategy = new ExecuteStrategy(batchSize);
    }


    /**
     * Constructor.
     */
    public RdmDefaultPreparedExecuteStmt(Connection conn, String sql, ILogger logger, int batchSize, IRdmStatementsInternal statements)
    {
        super(conn, sql, logger, statements);
        executeStrategy = new ExecuteStrategy(batchSize);
    }


    /**
     * Nothing is closed here, unlike the single update statement, so the same statement keeps
     * collecting rows for further calls.
     */
    @Override
    public long execute()
    {
        return super.execute();
    }


    @Override
    public void finish()
    {
        try
        {
            executeStrategy.flush(ps, getConnection());
        }
        catch (SQLException e)
        {
            throw new RdmSqlException(e);
        }
        super.closeStatement();
    }


    @Override
    public void safeFinish()
    {
        // Any Throwable from flushing, committing or closing is swallowed.
        try
        {
            finish();
        }
        catch (Throwable e)
        {
            // errors are ignored
        }
    }


    private static class ExecuteStrategy
    {
        private final int batchSize;
        private int count = 0;


        ExecuteStrategy(int batchSize)
        {
            this.batchSize = batchSize;
        }


        /**
         * With batchSize 2, the first call only queues its row and the second runs the batch. With
         * batchSize 0 or less, the check is always true, so every call runs at once.
         */
        public int execute(PreparedStatement ps, Connection conn) throws SQLException
        {
            ps.addBatch();
            count++;
            if (count >= batchSize)
            {
                ps.executeBatch();
                count = 0;

                // Both branches return 0, so the caller never gets driver update counts from this
                // strategy.
                return 0;
            }
            return 0;
        }


        public void flush(PreparedStatement ps, Connection conn) throws SQLException
        {
            if (count > 0)
            {
                ps.executeBatch();
                ps.clearBatch();
            }
            // The commit runs even when nothing was queued since the last batch, committing
            // batches already executed by execute.
            conn.commit();
        }
    }


    @Override
    protected int executeInjected(Connection conn) throws SQLException
    {
        return executeStrategy.execute(ps, conn);
    }
}
