/*
 * Runs an update whose new values come from a source query, written as one Oracle merge statement.
 * execute builds the SQL, binds every collected parameter, runs it, commits and closes the
 * statement. Bind positions are threaded through each fragment in text order, and an optional
 * optimizer hint can be set beforehand with hints.
 */
package com.garnolor.xrdm.dblayer.persistence.oracle;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlHints;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.xrdm.dblayer.persistence.RdmAbstractBaseUpdateStmt;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlParameterValues;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Statement for update or creating subset from a given id selection
 * 
 * PROVIDES Oracle specific update statements
 *
 */
public class RdmOracleUpdateStmt extends RdmAbstractBaseUpdateStmt implements IRdmBatchUpdate {

	/**
	 * Empty until hints is called, and then rendered right after the merge keyword.
	 */
	private Optional<IRdmSqlHints> hint = Optional.empty();

	public RdmOracleUpdateStmt(Connection conn, IRdmPersistenceLayer.IRdmPhysicalTable dstTable, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
			Collection<IRdmStatements.RdmUpdateColumnsPair> setPairColumns, ILogger logger, IRdmStatementsInternal statements) {
		super(conn, dstTable, srcSql, whereClause, setPairColumns, logger, statements);
	}

	public RdmOracleUpdateStmt(DataSource dataSource, IRdmPersistenceLayer.IRdmPhysicalTable dstTable, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
			Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, ILogger logger, IRdmStatementsInternal statements) {
		super(dataSource, dstTable, srcSql, whereClause, setColumns, logger, statements);
	}

	@Override
	public long execute() {
		PreparedStatement stmt = null;
		int count = 0;
		try {
			// A one-element array, so the anonymous appender below can update the running bind
			// position.
			final int[] index = new int[] { 1 };
			RdmSqlParameterValues allParameters = new RdmSqlParameterValues();
			IRdmSqlBuilder b = statements.createSqlBuilder();
			
			b.append("merge ");
			IRdmSqlHints.appendHint(hint, b);
			b.append(" into ").append(dstTable).append(" using ");

			// Each fragment returns the next free parameter index. Source, condition and set pairs
			// must be appended in this order, so the indexes match the positions of the
			// placeholders in the SQL text.
			index[0] = srcSql.append(b, allParameters, index[0]);
			// The source is aliased n; the same alias is passed to each set pair so its values are
			// read from the source rows.
			b.append(" n");
			b.append(" on (");		
			
			// The where clause becomes the merge's on condition. Only matched rows are updated,
			// because no when not matched branch is written.
			index[0] = whereClause.append(b, allParameters, index[0]);
			b.append(" ) when matched then update set ");

			GwtIterableUtils.appendJoinCollection(b, setPairs, ",", new GwtIterableUtils.IRdmItemAppender<IRdmStatements.RdmUpdateColumnsPair, IRdmSqlBuilder>() {
				@Override
				public void append(IRdmSqlBuilder b, IRdmStatements.RdmUpdateColumnsPair p) {
					index[0] = p.appendToStatement(b, allParameters, "n", index[0]);
				}
			});
			
			stmt = getConnection().prepareStatement(b.toString());
			allParameters.setParameters(stmt, statements);
			count = stmt.executeUpdate();
			// Commits right after the update on the connection returned by getConnection.
			getConnection().commit();
			return count;
		} catch (SQLException e) {
			// The checked SQLException is wrapped in RdmSqlException, so callers see an unchecked
			// exception.
			throw new RdmSqlException(e);
		} finally {
			// Runs on success and on failure, so the statement is closed either way.
			RdmSqlUtil.safeClose(stmt, getConnection(), getLogger());
		}
	}

	@Override
	public void setValue(int i, Object id, RdmColumnType type) {}	

	@Override
	public void hints(IRdmSqlHints hint) {
		// Optional.of throws NullPointerException for a null hint. A later call replaces the
		// earlier hint.
		this.hint = Optional.of(hint);
	}
}
