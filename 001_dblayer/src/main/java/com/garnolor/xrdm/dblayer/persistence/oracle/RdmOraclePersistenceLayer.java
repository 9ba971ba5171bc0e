/*
 * Oracle dialect of the default persistence layer. It renders Oracle syntax: rownum for row
 * numbers, interval arithmetic, to_char conversions, nvl and optimizer hints. It also builds
 * updates that read from a source query as merge statements through RdmOracleUpdateStmt. Paging
 * goes through RdmOracleFilterDefinitionSpi, which is passed to the parent.
 */
package com.garnolor.xrdm.dblayer.persistence.oracle;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmAdditionalConditionSqlJoinSelectBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Optional;

/**
 * Physical layer implementation for Oracle db. 
 *
 */
public class RdmOraclePersistenceLayer extends RdmDefaultPersistenceLayer {

	/**
	 * Oracle datetime mask used by to_char. It gives 24-hour time, for example 2020-01-31
	 * 13:05:09.
	 */
	private static final String DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
	
	public RdmOraclePersistenceLayer(IRdmDataSource dataSource, ILogger logger, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
		super(dataSource, logger, new RdmOracleFilterDefinitionSpi(), accessStrategyOverrider);
	}

	@Override
	public void appendIncrementInResultSet(String defaultIncrementExpr, IRdmSqlBuilder b) {
		// The default increment expression is ignored, and Oracle's rownum pseudo-column is used
		// instead.
		b.append("rownum");
	}

	@Override
	protected void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int inc, RdmDateTimeUnit incrementUnit) {
		// For expr d, inc 3 and unit DAY this appends d + interval '3' day. The amount is written
		// as a quoted literal, not as a bind parameter.
		b.append(expr).append(" + interval '" + inc +  "' " + convertIncrementUnit(incrementUnit));
	}

	private String convertIncrementUnit(RdmDateTimeUnit incrementUnit) {
		switch (incrementUnit) {
			case DAY:
				return "day";
			case HOUR:
				return "hour";
			case MINUTE:
				return "minute";
			case MONTH:
				return "month";
			case SECOND:
				return "second";
			case YEAR:
				return "year";
			default:
				// Thrown for any unit constant not listed above.
				throw new IllegalStateException("Internal error.");
		}
	}

	@Override
	public void appendRowNumber(IRdmSqlBuilder b, String alias, IRdmTableNaturalColumn[] keyColumns) {
		// The alias and key columns are ignored, so the numbering follows fetch order rather than
		// the keys.
		b.append(" rownum ");
	}

	@Override
	public IRdmTransaction createTransaction() {
		// Creates a transaction whose updates use the transaction's own connection (conn). This
		// keeps merge statements inside that transaction, while the layer-level createUpdate below
		// uses the data source.
		return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {
			@Override
			public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
					Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
				// Without a source query there is nothing to merge from, so the parent's plain
				// update is used.
				if (srcSql == null) {
					//if src is empty do normal update
					return super.createUpdate(dst, srcSql, whereClause, setColumns, dstKeyColumns);
				} else {
					return new RdmOracleUpdateStmt(conn, dst, srcSql, whereClause, setColumns, RdmOraclePersistenceLayer.this.logger, this);
				}
			}
		};
	}
	
	@Override
	public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
			Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
		if (srcSql == null) {
			//if src is empty do normal update
			return super.createUpdate(dst, srcSql, whereClause, setColumns, dstKeyColumns);
		} else {
			// Outside a transaction the merge is given the data source rather than a connection.
			return new RdmOracleUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, this);
		}
	}

	@Override
	public void appendSelectUseHashHint(IRdmSqlBuilder b, String... tableAliases) {
		if (tableAliases == null || tableAliases.length < 2) {
			return;
		}
		
		b.append("/*+ ");		
		for (String alias: tableAliases) {
			b.append(" use_hash(").append(alias).append(") ");
		}			
		b.append(" */");
	}

	@Override
	public void appendSelectNoMergeHint(IRdmSqlBuilder b) {
		b.append("/*+ no_merge */");
	}

	@Override
	public RdmExprDatabaseType getDatabaseType() {
		return RdmExprDatabaseType.ORACLE;
	}

	@Override
	protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		b.append("to_char(").append(expr).append(")");
	}

	@Override
	protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		b.append("to_char(").append(expr).append(", '").append(RdmOraclePersistenceLayer.DATE_FORMAT).append("')");		
	}

	/**
	 * Appends nothing, so a function with no arguments gets no parameter list.
	 */
	protected void renderZeroParametersFunctionNodeParametersPart(StringBuilder b) {}
	
	@Override
	public IRdmStatements.IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlBuilder mainTableExpr,
			Collection<IRdmTableNaturalColumn> resultSetColumns, Collection<IRdmSelect.RdmSelectParameter> parameters) {
		return new RdmAdditionalConditionSqlJoinSelectBuilder(mainTableExpr, resultSetColumns, this, parameters);
	}
	
	@Override
	public IRdmPersistenceLayer.IRdmSqlFragmentAppender appendNvl(IRdmPersistenceLayer.IRdmSqlFragmentAppender valueCreator, IRdmPersistenceLayer.IRdmSqlExpressionAppender defaultValueCreator) {
		
		// The returned appender renders lazily: it writes nvl(value,default) only when append is
		// called. Both parts get the same parameter collection, value first, so parameters are
		// collected in the order they appear in the SQL.
		return new IRdmPersistenceLayer.IRdmSqlFragmentAppender() {
			
			@Override
			public void append(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters) {
				b.append("nvl(");
				valueCreator.append(b, parameters);
				b.append(",");
				defaultValueCreator.append(b, parameters);	
				b.append(")");				
			}
		};
	}
}
