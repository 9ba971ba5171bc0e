/*
 * Generates H2 SQL fragments on top of RdmDefaultPersistenceLayer: string, null and date literals
 * are wrapped in casts to text or timestamp, date arithmetic uses interval literals, and number
 * and datetime conversions use to_char. Paging is handled by the RdmH2FilterDefinitionSpi handed
 * to the parent constructor. An update with a source query is built as an RdmOracleUpdateStmt,
 * both from the layer on its data source and from a transaction on its own connection. An update
 * without a source query falls back to the parent's version.
 */
package com.garnolor.xrdm.dblayer.persistence.h2;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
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
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.oracle.RdmOracleUpdateStmt;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.postgressql.RdmH2FilterDefinitionSpi;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * H2 specific implementation of {@linkplain RdmDefaultPersistenceLayer}.
 */
public class RdmH2PersistenceLayer extends RdmDefaultPersistenceLayer {

    /**
     * Mask for to_char when a datetime is turned into text, using a 24-hour clock; it is read only
     * by appendConvertDatetimeExpressionToVarchar.
     */
    private static final String DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";

    public RdmH2PersistenceLayer(final IRdmDataSource ds, final ILogger logger,
            final Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        super(ds, logger, new RdmH2FilterDefinitionSpi(), accessStrategyOverrider);
    }

    /**
     * A null value becomes the bare keyword null, which is still cast to text. For O'Neil the
     * literal built is 'O''Neil', and it goes to RdmSqlUtil.appendCastAs with the type name text.
     */
    @Override
    public void appendStringLiteral(final IRdmSqlBuilder b, final String value, final IRdmTableNaturalColumn column) {
        // single quotes are doubled so the value cannot terminate the literal
        RdmSqlUtil.appendCastAs(b, value == null ? "null" : "'" + value.replace("'", "''") + "'", "text");
    }

    @Override
    public void appendNullLiteral(final IRdmSqlBuilder b, final Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmColumnType type, Integer dbSizeType) {
        // Only DATETIME and STRING get a cast. The parent's null literal is first written into a
        // child builder, then appendCast joins it into the target with timestamp or text. Every
        // other type writes the parent's literal straight into the target.
        final String castToType;
        switch (type) {
        case DATETIME:
            castToType = "timestamp";
            break;
        case STRING:
            castToType = "text";
            break;
        default:
            castToType = null;
        }
        if (castToType != null) {
            IRdmSqlBuilder bi = b.createBuilder();
            super.appendNullLiteral(bi, nullColumnTypes, type, dbSizeType);
            appendCast(bi, b, castToType);
        } else {
            super.appendNullLiteral(b, nullColumnTypes, type, dbSizeType);
        }
    }

    @Override
    public void appendMaxAggregateFunction(IRdmSqlBuilder b, RdmColumnType type, String expr) {
        // BOOLEAN max goes to the four-argument overload with bool_or, which is true when any row
        // is true; other types keep the parent's max.
        switch (type) {
        case BOOLEAN:
            appendMaxAggregateFunction(b, type, expr, "bool_or");
            break;
        default:
            super.appendMaxAggregateFunction(b, type, expr);
        }
    }

    @Override
    public RdmExprDatabaseType getDatabaseType() {
        return RdmExprDatabaseType.H2;
    }

    @Override
    protected void appendDateIncrementNotZero(final IRdmSqlBuilder b, final String expr, final int inc,
            final RdmDateTimeUnit incrementUnit) {
        // For example, expr d, inc -2 and DAY produce d + interval '-2 days', so the sign stays
        // inside the quoted interval text.
        b.append(expr).append(" + interval '" + inc + " " + convertIncrementUnit(incrementUnit) + "'");
    }

    /**
     * Maps a unit to the word used inside the interval literal. Any unit outside the six cases
     * throws IllegalStateException, so a new RdmDateTimeUnit constant needs a case here.
     */
    private String convertIncrementUnit(final RdmDateTimeUnit incrementUnit) {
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
     * One formatter is shared by all instances. Its pattern yields fourteen digits, year to second
     * on a 24-hour clock, which match field for field the mask YYYYMMDDHH24MISS used in
     * appendDateLiteral.
     */
    private static ThreadSafeSimpleDateFormat timestampFormat = new ThreadSafeSimpleDateFormat("yyyyMMddHHmmss");

    @Override
    public void appendDateLiteral(IRdmSqlBuilder b, Date value, IRdmTableNaturalColumn column,
            Collection<IRdmSelect.RdmSelectParameter> parameters) {
        final IRdmSqlBuilder bi = b.createBuilder();
        // Both branches end in a cast to timestamp, so the expression type is the same for null
        // and non-null values. The null case uses the three-argument appendNullLiteral overload
        // keyed on column.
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
        // The number is rendered by to_char with a fixed mask of eleven 9 digits.
        b.append("to_char(").append(expr).append(", '99999999999')");
    }

    @Override
    protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        b.append("to_char(").append(expr).append(", '").append(DATE_FORMAT).append("')");
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql,
            IRdmStatements.RdmUpdatePart whereClause, Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns,
            IRdmTableNaturalColumn[] dstKeyColumns) {
        if (srcSql == null) {
            // No source query => use default update
            return super.createUpdate(dst, srcSql, whereClause, setColumns, dstKeyColumns);
        }
        // Outside a transaction the update runs on the layer's data source, with the layer itself
        // as the last argument.
        return new RdmOracleUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, this);
    }

    @Override
    public IRdmTransaction createTransaction() {
        // The anonymous transaction repeats the srcSql choice of createUpdate. It builds
        // RdmOracleUpdateStmt on the transaction's conn, with the transaction itself as this, so
        // the update shares that connection.
        return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {
            @Override
            public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst,
                    IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
                    Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
                if (srcSql == null) {
                    return super.createUpdate(dst, srcSql, whereClause, setColumns, dstKeyColumns);
                }
                return new RdmOracleUpdateStmt(conn, dst, srcSql, whereClause, setColumns, logger, this);
            }
        };
    }

    @Override
    protected void appendBooleanLiteralInternal(IRdmSqlBuilder sqlBuilder, Boolean value) {
        // Boolean literals are written as the keywords TRUE and FALSE.
        sqlBuilder.append(value ? "TRUE" : "FALSE");
    }

}
