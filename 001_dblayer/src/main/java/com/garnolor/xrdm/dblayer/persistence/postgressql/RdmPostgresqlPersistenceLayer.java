/*
 * Specializes the default persistence layer for PostgreSQL by overriding how SQL fragments are
 * written: string, null, date and boolean literals, interval arithmetic on dates, number and
 * datetime conversion to text, max aggregation of booleans, and equality conditions between
 * columns. Text and timestamp literals are first built in a child builder, then handed to a cast
 * into the caller's builder. Inserts and upserts are all created as RdmPostgresqlInsertStmt over
 * the data source. Anything not overridden falls through to RdmDefaultPersistenceLayer.
 */
package com.garnolor.xrdm.dblayer.persistence.postgressql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchInsertStmt;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * Postgresql implementation of the persistence layer.
 * 
 */
public class RdmPostgresqlPersistenceLayer extends RdmDefaultPersistenceLayer {

	public RdmPostgresqlPersistenceLayer(IRdmDataSource ds, ILogger logger,
			Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
		super(ds, logger, new RdmPostgresFilterDefinitionSpi(), accessStrategyOverrider);
	}

	/**
	 * PostgreSQL to_char template used when a datetime expression is converted to text, distinct
	 * from the Java pattern of timestampFormat.
	 */
	private static final String DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";

	@Override
	public void appendStringLiteral(IRdmSqlBuilder b, String value, IRdmTableNaturalColumn column) {
		// Single quotes are doubled inside the literal, so O'Brien becomes 'O''Brien'; a null
		// value becomes the bare keyword null, and either form is passed to appendCastAs with type
		// text.
		RdmSqlUtil.appendCastAs(b, value == null ? "null" : "'" + value.replace("'", "''") + "'", "text");
	}

	@Override
	public void appendNullLiteral(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes,
			RdmColumnType type, Integer dbSizeType) {
		String castToType;
		// Only STRING and DATETIME get an explicit cast (text or timestamp); every other type
		// keeps the base null literal uncast.
		switch (type) {
		case STRING:
			castToType = "text";
			break;
		case DATETIME:
			castToType = "timestamp";
			break;
		default:
			castToType = null;
			break;
		}
		if (castToType != null) {
			// The base null literal goes into a child builder first so appendCast can take it as a
			// whole and write the cast into b.
			IRdmSqlBuilder bi = b.createBuilder();
			super.appendNullLiteral(bi, nullColumnTypes, type, dbSizeType);
			appendCast(bi, b, castToType);
		} else {
			super.appendNullLiteral(b, nullColumnTypes, type, dbSizeType);
		}
	}

	@Override
	public void appendMaxAggregateFunction(IRdmSqlBuilder b, RdmColumnType type, String expr) {
		switch (type) {
		case BOOLEAN:
			// Boolean columns aggregate with bool_or; all other types use the base
			// implementation.
			appendMaxAggregateFunction(b, type, expr, "bool_or");
			break;
		default:
			super.appendMaxAggregateFunction(b, type, expr);
		}
	}

	@Override
	public RdmExprDatabaseType getDatabaseType() {
		return RdmExprDatabaseType.POSTGRES;
	}

	@Override
	protected void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int inc, RdmDateTimeUnit incrementUnit) {
		// The signed increment and the plural unit word form one interval literal, e.g. inc 3 with
		// DAY gives expr + interval '3 days', and inc -2 with HOUR gives expr + interval '-2
		// hours'.
		b.append(expr).append(" + interval '" + inc + " " + convertIncrementUnit(incrementUnit) + "'");
	}

	/**
	 * Any unit outside the six listed cases throws IllegalStateException.
	 */
	private String convertIncrementUnit(RdmDateTimeUnit incrementUnit) {
		switch (incrementUnit) {
		case DAY:
			return "days";
		case HOUR:
			return "hours";
		case MINUTE:
			return "minutes";
		case MONTH:
			return "months";
		case SECOND:
			return "seconds";
		case YEAR:
			return "year";
		default:
			throw new IllegalStateException("Internal error.");
		}
	}

	/**
	 * Produces 14 digits that the 'YYYYMMDDHH24MISS' template in appendDateLiteral parses back, so
	 * the two patterns must change together.
	 */
	private static ThreadSafeSimpleDateFormat timestampFormat = new ThreadSafeSimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public void appendDateLiteral(IRdmSqlBuilder b, Date value, IRdmTableNaturalColumn column,
			Collection<IRdmSelect.RdmSelectParameter> parameters) {
		// Both branches write into a child builder so the final timestamp cast covers either the
		// null literal or the to_timestamp call.
		IRdmSqlBuilder bi = b.createBuilder();
		if (value == null) {
			appendNullLiteral(bi, parameters, column);
		} else {
			bi.append("to_timestamp('");
			bi.append(timestampFormat.format(value));
			bi.append("', 'YYYYMMDDHH24MISS')");
		}
		appendCast(bi, b, "timestamp");
	}

	@Override
	protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		// The template has eleven digit positions and no decimal point, so to_char renders the
		// value as a whole number.
		b.append("to_char(").append(expr).append(", '99999999999')");
	}

	@Override
	protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
		b.append("to_char(").append(expr).append(", '").append(DATE_FORMAT).append("')");
	}

	@Override
	public IRdmBatchInsertStmt createUpsert(IRdmPersistenceLayer.IRdmPhysicalTable table,
			IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] keyColumns, int batchSize) {
		// Only upsert hands keyColumns to the statement; both createInsert variants pass null, and
		// the single-row variant passes batch size 0.
		return new RdmPostgresqlInsertStmt(table, columns, dataSource.getDataSource(), logger, batchSize, this,
				keyColumns);
	}

	@Override
	public IRdmBatchInsertStmt createInsert(IRdmPersistenceLayer.IRdmPhysicalTable table,
			IRdmTableNaturalColumn[] columns, int batchSize) {
		return new RdmPostgresqlInsertStmt(table, columns, dataSource.getDataSource(), logger, batchSize, this, null);
	}

	@Override
	public IRdmInsertStmt createInsert(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
		return new RdmPostgresqlInsertStmt(table, columns, dataSource.getDataSource(), logger, 0, this, null);
	}

	@Override
	protected void appendEqualsCondNoColumnsComparer(IRdmSqlBuilder b,
			IRdmPersistenceLayer.IRdmSqlFragmentAppender alias1, IRdmPersistenceLayer.IRdmSqlFragmentAppender alias2,
			final IRdmTableNaturalColumn column1, final IRdmTableNaturalColumn column2,
			Collection<IRdmSelect.RdmSelectParameter> parameters, boolean considerNulls) {

		// Columns of different types: use the standard comparison instead.
		if (!column1.getType().equals(column2.getType())) {
			super.appendEqualsCondNoColumnsComparer(b, alias1, alias2, column1, column2, parameters, considerNulls);
			return;
		}
		// The condition is built in a scratch builder because appendUniqueKey reports per side
		// whether it wrote a key; only when both did is "key1 = key2" copied into b, otherwise the
		// scratch text is dropped and the base comparison runs, which alone uses considerNulls.
		IRdmSqlBuilder equalCondBuilder = b.createBuilder();

		boolean uniqueKeyColumn1Appended = appendUniqueKey(equalCondBuilder, alias1, column1, parameters);
		equalCondBuilder.append(" = ");
		boolean uniqueKeyColumn2Appended = appendUniqueKey(equalCondBuilder, alias2, column2, parameters);
		if (uniqueKeyColumn1Appended && uniqueKeyColumn2Appended)
			b.append(equalCondBuilder);
		else {
			super.appendEqualsCondNoColumnsComparer(b, alias1, alias2, column1, column2, parameters, considerNulls);
		}
	}

	@Override
	protected void appendBooleanLiteralInternal(IRdmSqlBuilder sqlBuilder, Boolean value) {
		// value must not be null, since the ternary unboxes it and a null Boolean throws
		// NullPointerException.
		sqlBuilder.append(value ? "TRUE" : "FALSE");
	}

}
