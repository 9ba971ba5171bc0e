/*
 * Runs one fixed SQL string as a reusable PreparedStatement. Values are staged by index through
 * setValue. execute prepares the statement on first use, binds the staged values, lets the
 * subclass run it through executeInjected, clears the values and reports the SQL for debugging.
 * The prepared statement stays open across calls until closeStatement releases it.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class RdmAbstractExecuteStmt extends AbstractStatementConnection {
    private final String sql;
    /**
     * Staged values, emptied only after a successful run; if execution throws, they stay staged.
     */
    private final RdmSqlParameterValues pars = new RdmSqlParameterValues();
    /**
     * Null until the first execute, and null again after closeStatement.
     */
    protected PreparedStatement ps = null;

    protected RdmAbstractExecuteStmt(DataSource ds, String sql, ILogger logger, IRdmStatementsInternal statements) {
        super(ds, logger, statements);
        this.sql = sql;
    }

    protected RdmAbstractExecuteStmt(Connection conn, String sql, ILogger logger, IRdmStatementsInternal statements) {
        super(conn, logger, statements);
        this.sql = sql;
    }

    /**
     * execute statement
     */
    protected long execute() {
        ensureStatement();
        int count = 0;
        try {
            // set parameters
            pars.setParameters(ps, statements);
            count = executeInjected(getConnection());
            clearParams();
            RdmSqlDebugger.safeReportSql("execute @" + hashCode(), ps, sql);
            // The int count from executeInjected is widened to the long result.
            return count;
        } catch (SQLException e) {
            // Wrapped in the unchecked RdmSqlException, so callers need no throws clause.
            throw new RdmSqlException(e);
        }
    }

    protected abstract int executeInjected(Connection conn) throws SQLException;

    private void clearParams() {
        pars.clear();
    }

    protected void closeStatement() {
        RdmSqlUtil.safeClose(ps, getConnection(), getLogger());
        // Resetting ps to null makes the next execute prepare a new statement.
        ps = null;
    }

    private void ensureStatement() {
        if (ps == null) {
            try {
                ps = getConnection().prepareStatement(sql);
            } catch (SQLException e) {
                throw new RdmSqlException(e);
            }
        }
    }

    /**
     * Only stages the value; it is bound to the statement at the next execute.
     */
    public void setValue(int idx, Object value, RdmColumnType type) {
        pars.setValue(idx, value, type);
    }
}
