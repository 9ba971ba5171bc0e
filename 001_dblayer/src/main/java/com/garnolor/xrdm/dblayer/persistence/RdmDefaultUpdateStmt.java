/*
 * Builds and runs one SQL update of a destination table, optionally reading from a source
 * expression aliased n and filtered by a where clause. execute passes a JDBC parameter index
 * through the set, from and where parts in turn. Each part appends its SQL and adds its values to
 * one shared RdmSqlParameterValues, so the order of the parts decides the placeholder order. The
 * teradata flag only swaps the order of the from and set parts. After the update the connection is
 * committed, and the statement and connection are passed to RdmSqlUtil.safeClose.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Defaultni implementace {@link IRdmUpdate}
 *
 *
 */

public class RdmDefaultUpdateStmt extends RdmAbstractBaseUpdateStmt implements IRdmBatchUpdate {

  /**
   * When true the statement is written as "update t from src n set ... where ...", otherwise as
   * "update t set ... from src n where ...".
   */
  private final boolean teradataStyleUpdate;
  protected Optional<IRdmSqlHints> hints = Optional.empty();

  public RdmDefaultUpdateStmt(final DataSource ds, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql,
                              final RdmUpdatePart whereClause, final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
                              final IRdmStatementsInternal statements) {
    // Constructors without the flag use the set-before-from order.
    this(ds, dstTable, srcSql, whereClause, setPairColumns, logger, false, statements);
  }

  public RdmDefaultUpdateStmt(final DataSource ds, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql,
                              final RdmUpdatePart whereClause, final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
                              final boolean teradataStyleUpdate, final IRdmStatementsInternal statements) {
    super(ds, dstTable, srcSql, whereClause, setPairColumns, logger, statements);
    this.teradataStyleUpdate = teradataStyleUpdate;
  }

  public RdmDefaultUpdateStmt(final Connection conn, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql,
                              final RdmUpdatePart whereClause, final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
                              final IRdmStatementsInternal statements) {
    this(conn, dstTable, srcSql, whereClause, setPairColumns, logger, false, statements);
  }

  public RdmDefaultUpdateStmt(final Connection conn, final IRdmPhysicalTable dstTable, final RdmUpdatePart srcSql,
                              final RdmUpdatePart whereClause, final Collection<RdmUpdateColumnsPair> setPairColumns, final ILogger logger,
                              final boolean teradataStyleUpdate, final IRdmStatementsInternal statements) {
    super(conn, dstTable, srcSql, whereClause, setPairColumns, logger, statements);
    this.teradataStyleUpdate = teradataStyleUpdate;
  }

  @Override
  public long execute() {
    PreparedStatement stmt = null;
    int i;
    int count = 0;
    try {
      // JDBC parameter indexes start at 1, and each append helper returns the next free index.
      i = 1;

      final RdmSqlParameterValues allParameters = new RdmSqlParameterValues();
      final IRdmSqlBuilder b = statements.createSqlBuilder();

      b.append("update ");
      b.append(dstTable);

      if (teradataStyleUpdate) {
        i = appendSrc(i, allParameters, b);
        i = appendSetColumns(i, allParameters, b);
      } else {
        i = appendSetColumns(i, allParameters, b);
        i = appendSrc(i, allParameters, b);
      }
      i = appendWhere(i, allParameters, b);
      // Hook for subclasses to add SQL after the where clause; by default it adds nothing.
      appendAfterStatement(b);

      stmt = getConnection().prepareStatement(b.toString());
      // Binds every value gathered by the helpers, in the order of their placeholders.
      allParameters.setParameters(stmt, statements);
      count = stmt.executeUpdate();
      getConnection().commit();
      return count;
    } catch (final SQLException e) {
      // The SQLException is rethrown wrapped in RdmSqlException, and the finally block still
      // closes the resources.
      throw new RdmSqlException(e);
    } finally {
      RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
    }

  }

  protected void appendAfterStatement(IRdmSqlBuilder b) {

  }

  private int appendWhere(int i, final RdmSqlParameterValues allParameters, final IRdmSqlBuilder b) {
    if (whereClause != null) {
      b.append(" where ");
      i = whereClause.append(b, allParameters, i);
    }
    return i;
  }

  private int appendSrc(int i, final RdmSqlParameterValues allParameters, final IRdmSqlBuilder b) {
    if (srcSql != null) {
      b.append(" from ");
      i = srcSql.append(b, allParameters, i);
      // The source gets alias n, which appendSetColumns passes to each pair so that set
      // expressions can refer to source columns.
      b.append(" n ");
    }
    return i;
  }

  private int appendSetColumns(int i, final RdmSqlParameterValues allParameters, final IRdmSqlBuilder b) {
    boolean first;
    // The set keyword is always written, even when there are no set pairs.
    b.append(" set ");
    first = true;
    for (final RdmUpdateColumnsPair p : setPairs) {
      if (first) {
        first = false;
      } else {
        b.append(",");
      }
      i = p.appendToStatement(b, allParameters, "n", i);
    }
    return i;
  }

  @Override
  public void setValue(final int i, final Object id, final RdmColumnType type) {

  }

  @Override
  public void hints(final IRdmSqlHints hints) {
    // Optional.of throws NullPointerException for a null argument.
    this.hints = Optional.of(hints);
  }

}
