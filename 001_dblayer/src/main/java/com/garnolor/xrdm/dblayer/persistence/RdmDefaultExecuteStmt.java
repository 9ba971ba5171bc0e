/*
 * Runs one SQL update through the inherited statement handling, commits it on the same connection,
 * and always closes the prepared statement after each call.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Default implementation of {@link IRdmExecute}.
 */
class RdmDefaultExecuteStmt extends RdmAbstractExecuteStmt implements IRdmExecute
{
    RdmDefaultExecuteStmt(DataSource ds, String sql, ILogger logger, IRdmStatementsInternal statements)
    {
        super(ds, sql, logger, statements);
    }


    RdmDefaultExecuteStmt(Connection conn, String sql, ILogger logger, IRdmStatementsInternal statements)
    {
        super(conn, sql, logger, statements);
    }


    /**
     * The finally block closes the statement whether super.execute() returns or throws, so every
     * call leaves no statement open.
     */
    @Override
    public long execute()
    {
        try
        {
            return super.execute();
        }
        finally
        {
            closeStatement();
        }
    }


    /**
     * The commit follows executeUpdate, so a failing update throws before anything is committed.
     * The returned value is the driver's affected-row count.
     */
    @Override
    protected int executeInjected(Connection conn) throws SQLException
    {
        int count = ps.executeUpdate();
        conn.commit();
        return count;
    }
}
