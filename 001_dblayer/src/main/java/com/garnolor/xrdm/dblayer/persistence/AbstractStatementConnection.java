/*
 * Base for JDBC statement helpers that share one connection, either opened lazily from a
 * DataSource or supplied by the caller. In both modes the connection runs with auto-commit off, so
 * changes need an explicit commit. Closing a DataSource connection drops the reference, so the
 * next getConnection opens a fresh one; a supplied connection is kept even after it is closed.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

public abstract class AbstractStatementConnection {

  /**
   * Null until first use in DataSource mode, and set back to null on close only in that mode.
   */
  private Connection conn;
  private DataSource ds;
  private final ILogger logger;
  protected final IRdmStatementsInternal statements;

  protected AbstractStatementConnection(DataSource ds, ILogger logger, IRdmStatementsInternal statementsProvider) {
    this.ds = ds;
    this.logger = logger;
    this.statements = statementsProvider;
  }

  protected AbstractStatementConnection(Connection connection, ILogger logger, IRdmStatementsInternal statementsProvider) {
    this.conn = connection;
    this.logger = logger;
    this.statements = statementsProvider;
    try {
      // A caller-supplied connection is switched to manual commit at construction time, not on
      // first use.
      conn.setAutoCommit(false);
    } catch (SQLException e) {
      throw new RdmSqlException(e);
    }
  }

  /**
   * Opens a connection only on first use, or after the last one was closed, and only when built
   * from a DataSource. A supplied connection is returned as is.
   */
  protected Connection getConnection() {
    try {
      // && binds tighter than ||, so this reopens when conn is null, or when in DataSource mode
      // and conn is closed.
      if (conn == null || ds != null && conn.isClosed()) {
        conn = ds.getConnection();
        conn.setAutoCommit(false);
      }
      return conn;
    } catch (SQLException e) {
      throw new RdmSqlException(e);
    }
  }

  protected ILogger getLogger() {
    return logger;
  }

  protected IRdmSqlBuilder createSqlBuilder() {
    return statements.createSqlBuilder();
  }

  protected IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn c) {
    return statements.adaptColumn(c);
  }

  protected void closeConnection() {
    closeConnection(Optional.empty());
  }

  /**
   * The before-action runs first; the outer finally still closes the connection if it throws, and
   * the inner finally clears the reference in DataSource mode even if close fails. A SQLException
   * from close surfaces as RdmSqlException.
   */
  protected void closeConnection(Optional<Runnable> beforeRunnable) {
    try {
      try {
        beforeRunnable.ifPresent(r -> r.run());
      } finally {
        if (conn != null) {
          try {
            conn.close();
          } finally {
            if (ds != null) {
              conn = null;
            }
          }
        }
      }
    } catch (SQLException e) {
      throw new RdmSqlException(e);
    }
  }
}
