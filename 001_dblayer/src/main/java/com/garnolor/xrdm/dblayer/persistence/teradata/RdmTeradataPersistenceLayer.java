/*
 * Adapts the default persistence layer to Teradata. Updates with a source are built as
 * RdmDefaultUpdateStmt with its flag set to true, both on the data source and inside transactions.
 * STRING and MNREFERENCES columns get a length of 2000 when none is given, and string literals and
 * string nulls are cast to varchar of that length. Null literals become "?" placeholders whenever
 * a parameter list is supplied, with a matching entry added to that list.
 */
package com.garnolor.xrdm.dblayer.persistence.teradata;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultUpdateStmt;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Optional;

/**
 * Teradata version of persistence layer.
 * 
 */
public class RdmTeradataPersistenceLayer extends RdmDefaultPersistenceLayer {
	private static final int DEFAULT_TYPE_LENGTH = 2000;
	private static final String DATE_FORMAT = "yyyy-mm-dd hh24:mi:ss";

	public RdmTeradataPersistenceLayer(IRdmDataSource ds, ILogger logger,
			Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
		super(ds, logger, new RdmTeradataFilterDefinitionSpi(), accessStrategyOverrider);
	}

	@Override
	public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql,
			IRdmStatements.RdmUpdatePart whereClause, Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
		// Teradata's update with a source is "update t from (src) n set ...", as in a transaction.
		return new RdmDefaultUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, true, this);
	}

	@Override
	public IRdmTransaction createTransaction() {
		// The transaction's own update binds to its connection conn rather than the data source,
		// passes the transaction itself as the last argument, and reaches the outer layer's logger
		// through RdmTeradataPersistenceLayer.this.
		return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {
			@Override
			public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst,
					IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
					Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
				return new RdmDefaultUpdateStmt(conn, dst, srcSql, whereClause, setColumns,
						RdmTeradataPersistenceLayer.this.logger, true, this);
			}
		};
	}

	@Override
	public IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType type, Integer dbSizeType) {
		// STRING and MNREFERENCES fall back to DEFAULT_TYPE_LENGTH when the size is null; every
		// other type keeps dbSizeType as given, null included.
		switch (type) {
		case STRING:
			// default length when no size is given
			if (dbSizeType == null)
				return new SharedColumn(name, type, DEFAULT_TYPE_LENGTH);
			else
				return new SharedColumn(name, type, dbSizeType);
		case MNREFERENCES:
			if (dbSizeType == null)
				return new SharedColumn(name, type, DEFAULT_TYPE_LENGTH);
			else
				return new SharedColumn(name, type, dbSizeType);
		}

		return new SharedColumn(name, type, dbSizeType);
	}

	/**
	 * Applies the same length defaulting as createNaturalColumn1 to an existing column, yielding
	 * an RdmTableNaturalColumn; the two must keep the same rule.
	 */
	protected IRdmTableNaturalColumn adaptToTableColumn(IRdmTableNaturalColumn c) {
		switch (c.getType()) {
		case STRING:
		//	default length when no size is given
			if (c.getDbSizeType() == null)
				return new RdmTableNaturalColumn(c.getName(), c.getType(), DEFAULT_TYPE_LENGTH);
			else
				return new RdmTableNaturalColumn(c.getName(), c.getType(), c.getDbSizeType());
		case MNREFERENCES:
			if (c.getDbSizeType() == null)
				return new RdmTableNaturalColumn(c.getName(), c.getType(), DEFAULT_TYPE_LENGTH);
			else
				return new RdmTableNaturalColumn(c.getName(), c.getType(), c.getDbSizeType());
		}
		return new RdmTableNaturalColumn(c.getName(), c.getType(), c.getDbSizeType());
	}

	@Override
	public void appendStringLiteral(IRdmSqlBuilder b, String value, IRdmTableNaturalColumn column) {
		// column must be non-null even for a null value, since its type and size are read to build
		// the cast; quotes are doubled as in O'Brien to 'O''Brien'.
		RdmSqlUtil.appendCastAs(b, value == null ? "null" : "'" + value.replace("'", "''") + "'", getVarcharType(column.getType(), column.getDbSizeType()));
	}

	private String getVarcharType(RdmColumnType type, Integer dbSizeType)
	{
		// A size of 50 gives "varchar(50)", a null size gives "varchar(2000)".
		return "varchar(" + ((dbSizeType == null) ?  Integer.toString(DEFAULT_TYPE_LENGTH) : dbSizeType )+ ")";
	}
	
	
	@Override
	public void appendNullLiteral(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes,
			RdmColumnType type, Integer dbSizeType) {
		AssertUtil.assertNotNull(type, "Internal error.");
		// The parameter is recorded before "?" is written, so entries in nullColumnTypes line up
		// with placeholders in SQL order; without a list the literal null is written instead.
		if (nullColumnTypes != null)
			nullColumnTypes.add(new IRdmSelect.RdmSelectParameter(type, null));

		String nullExpr;
		if (nullColumnTypes == null) {
			nullExpr = "null";
		} else {
			nullExpr = "?";
		}

		switch (type) {
		case STRING:
			// Only STRING nulls are cast, to varchar of the given or default length; other types
			// get the bare null or "?".
			RdmSqlUtil.appendCastAs(b, nullExpr, getVarcharType(type, dbSizeType));
			break;
		default:
			b.append(nullExpr);
			break;
		}

	}

	@Override
	public RdmExprDatabaseType getDatabaseType() {
		return RdmExprDatabaseType.TERADATA;
	}

	@Override
	protected void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int increment,
			RdmDateTimeUnit incrementUnit) {
		b.append(expr);
	}

	@Override
	protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		b.append(expr);
	}

	@Override
	protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		// DATE_FORMAT is a Teradata to_char template with a 24-hour clock.
		b.append("to_char(").append(expr).append(", '").append(DATE_FORMAT).append("')");
	}

}
