/*
 * Specializes the default persistence layer for Derby. Queries go through RdmDerbySelect, and
 * updates with a source query go through RdmCursorUpdateStmt together with the destination key
 * columns. It builds Derby SQL by casting literals and conversions to varchar, and it types null
 * literals by asking a Derby connector for the type name. Date increments use the JDBC
 * TIMESTAMPADD escape, and row or rank numbers use row_number() over (). The transaction it
 * creates repeats the select and update choices on the transaction's own connection.
 */
package com.garnolor.xrdm.dblayer.persistence.derby;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.io.jdbc.DerbyConnector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmCursorUpdateStmt;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.RdmSqlException;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RdmDerbyPersistenceLayer extends RdmDefaultPersistenceLayer {

    /**
     * This length is used by getVarcharType whenever a column has no size.
     */
    private static final int DEFAULT_TYPE_LENGTH = 1000;


    public RdmDerbyPersistenceLayer(IRdmDataSource dataSource, ILogger logger, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        super(dataSource, logger, new RdmDerbyFilterDefinitionSpi(), accessStrategyOverrider);
    }

    @Override
    public IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // Outside a transaction, no generated columns are passed; the transaction variant forwards
        // them.
        return new RdmDerbySelect(sql.getText(), columns, dataSource.getDataSource(), logger, filterSpi, defaultOrderColumns, parameters, null, this);
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst,IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause, Collection<IRdmStatements.RdmUpdateColumnsPair>  setColumns,IRdmTableNaturalColumn[] dstKeyColumns) {
        if(srcSql == null){
            return super.createUpdate(dst,srcSql, whereClause,setColumns, dstKeyColumns);
        }else {
            // A source query leads to a cursor-based update that also receives dstKeyColumns,
            // which the DB2 path does not pass.
            return new RdmCursorUpdateStmt(dataSource.getDataSource(), dst, srcSql,whereClause, setColumns, logger,dstKeyColumns, this);
        }
    }

    @Override
    public IRdmTransaction createTransaction() {
        // Both overrides bind to the transaction's conn. The layer's logger and filter SPI are
        // reached through RdmDerbyPersistenceLayer.this.
        return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {
            @Override
            protected IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] defaultOrderColumns, Collection<IRdmSelect.RdmSelectParameter> parameters, Map<IRdmSelect.RdmGeneratedColumnNames, IRdmTableNaturalColumn> generatedColumns) {
                return new RdmDerbySelect(sql.getText(), columns, conn, RdmDerbyPersistenceLayer.this.logger, RdmDerbyPersistenceLayer.this.filterSpi, defaultOrderColumns, parameters, generatedColumns, RdmDerbyPersistenceLayer.this);
            }
            @Override
            public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,   Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns,IRdmTableNaturalColumn[] dstKeyColumns ) {
                if(srcSql == null){
                    return super.createUpdate(dst, srcSql,whereClause, setColumns, dstKeyColumns);
                }else {
                    return new RdmCursorUpdateStmt(conn, dst, srcSql,whereClause, setColumns, RdmDerbyPersistenceLayer.this.logger,dstKeyColumns, this);
                }
            }
        };
    }

    @Override
    public void appendNullLiteral(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmColumnType type, Integer dbSizeType) {

        // A type is required because the cast type is derived from its persistence class.
        AssertUtil.assertNotNull(type, "Internal error.");
        // A fresh connector is opened for each null literal and is closed in finally even if the
        // lookup fails. An SQLException is rethrown as RdmSqlException.
        ConnectorForGettingType notInitializedConnector = new ConnectorForGettingType();
        try {
            notInitializedConnector.open(false);
            String castType = notInitializedConnector.getSqlTypePublic(dbSizeType, type.getPersistenceType());
            RdmSqlUtil.appendCastAs(b, "null", castType);
        } catch (SQLException e) {
            throw new RdmSqlException(e);
        } finally {
            notInitializedConnector.close();
        }
    }

    /**
     * Wraps this layer's data source in a DerbyConnector only to reuse its mapping from Java class
     * to SQL type. It is an inner class, so it can read the outer dataSource.
     */
    private class ConnectorForGettingType extends DerbyConnector {

        ConnectorForGettingType() {
            super(DataSourceImpl.create(RdmDerbyPersistenceLayer.this.dataSource.getDataSource(), null, null));
        }

        public String getSqlTypePublic(Integer size, Class<?> clazz) {
            Table t = new Table();
            // A throwaway table with one column named "a" feeds sqlType. A null size becomes 0.
            Table.Column tc = t.addColumn("a", clazz, size == null ? 0 : size);
            return sqlType(tc);
        }
    }

    @Override
    public void appendStringLiteral(IRdmSqlBuilder b, String value, IRdmTableNaturalColumn column) {
        // Single quotes are doubled, so O'Hara becomes 'O''Hara', and the result is cast to
        // varchar of the column size or 1000. A null value becomes a cast null.
        RdmSqlUtil.appendCastAs(b, value == null ? "null" : "'" + value.replace("'", "''") + "'", getVarcharType(column));
    }

    private String getVarcharType(IRdmTableNaturalColumn column) {
        return "varchar(" + (column.getDbSizeType() == null ? Integer.toString(DEFAULT_TYPE_LENGTH) : column.getDbSizeType()) + ")";
    }

    @Override
    public void appendToTextConvertedExpression(IRdmSqlBuilder b, List<IRdmSelect.RdmSelectParameter>parameters, IRdmTableNaturalColumn column, IRdmSqlBuilder exp) {
        IRdmSqlBuilder preConverted = null;

        switch(column.getType()){
            case INTEGER :
            case BIG_INTEGER :
            case LONG_INTEGER :
                // Integer types are cast to char(100) first and only then to varchar.
                preConverted = b.createBuilder();
                RdmSqlUtil.appendCastAs(preConverted, exp == null ? "null" : exp.getText(), "char(100)");
                break;
            default :
                preConverted = exp;
                break;
        }
        // When exp is null, preConverted may also be null, but it is not read, because the exp ==
        // null check comes first and yields a cast null.
        RdmSqlUtil.appendCastAs(b, exp == null ? "null" : preConverted.getText(), getVarcharType(column));
    }


    @Override
    public RdmExprDatabaseType getDatabaseType() {
        return RdmExprDatabaseType.DERBY;
    }

    @Override
    protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder exp) {
        // Converts in two steps: the expression is cast to char(100), and that result is then cast
        // to varchar(100).
        IRdmSqlBuilder preConverted = b.createBuilder();

        RdmSqlUtil.appendCastAs(preConverted, exp == null ? "null" : exp.getText(), "char(100)");
        RdmSqlUtil.appendCastAs(b, exp == null ? "null" : preConverted.getText(), "varchar(100)");
    }

    @Override
    protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        // Datetimes are cast straight to varchar(100), with no format pattern.
        RdmSqlUtil.appendCastAs(b, expr == null ? "null" : expr.getText(), "varchar(100)");
    }

    @Override
    public void appendIncrementInResultSet(String defaultIncrementExpr, IRdmSqlBuilder b) {
        // defaultIncrementExpr is ignored, and numbering comes from row_number() alone.
        b.append("row_number() over()");
    }

    /**
     * The pattern has no separators, so a literal holds 14 digits inside timestamp('...').
     */
    private static ThreadSafeSimpleDateFormat timestampFormat = new ThreadSafeSimpleDateFormat("yyyyMMddHHmmss");


    @Override
    public void appendDateLiteral(IRdmSqlBuilder b, Date value, IRdmTableNaturalColumn column, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        if (value == null) {
            appendNullLiteral(b, parameters, column);
        } else {
            b.append("timestamp('");
            b.append(timestampFormat.format(value));
            b.append("')");
        }
    }

    @Override
    protected void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int increment, RdmDateTimeUnit incrementUnit) {
        // For expr d, increment 2 and MONTH this yields {fn TIMESTAMPADD(SQL_TSI_MONTH, 2, d)}.
        b.append("{fn TIMESTAMPADD(").
                append(convertTimeUnit(incrementUnit)).
                append(", ").
                append(increment).
                append(", ").
                append(expr).
                append(")}");

    }

    /**
     * Maps a unit to a JDBC SQL_TSI_ interval name. Any unit not handled by a case throws
     * IllegalStateException.
     */
    private String convertTimeUnit(RdmDateTimeUnit unit) {
        switch (unit) {
            case DAY:
                return "SQL_TSI_DAY";
            case HOUR:
                return "SQL_TSI_HOUR";
            case MINUTE:
                return "SQL_TSI_MINUTE";
            case MONTH:
                return "SQL_TSI_MONTH";
            case SECOND:
                return "SQL_TSI_SECOND";
            case YEAR:
                return "SQL_TSI_YEAR";
        }
        throw new IllegalStateException("Internal error.");
    }

    @Override
    public void appendRowNumber(IRdmSqlBuilder b, String alias, IRdmTableNaturalColumn[] keyColumns) {
        // alias and keyColumns are ignored, so numbering follows whatever order the query
        // produces.
        b.append(" row_number() over () ");
    }

    @Override
    public void appendRankNumber(IRdmSqlBuilder b, String alias, IRdmTableNaturalColumn[] keyColumns) {
        // This is the same expression as appendRowNumber, so rows that tie still receive distinct
        // numbers.
        b.append(" row_number() over () ");
    }

    @Override
    public void appendLiteral(IRdmSqlBuilder b, Object value, IRdmTableNaturalColumn column, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        switch (column.getType()) {
            case LONG_INTEGER: {
                // LONG_INTEGER values are written inline as plain digits, and the value must be a
                // Long for the cast to succeed. Every other type goes to the superclass.
                b.append(" ").append(value == null ? "null" : ((Long) value).toString()).append(" ");
                break;
            }
            default:
                super.appendLiteral(b, value, column, parameters);
                break;
        }
    }

    @Override
    public void appendStringConcatantion(IRdmSqlBuilder b, IRdmSqlBuilder... exprs) {
        // The superclass builds the concatenation in a separate builder. The whole result is then
        // cast once to varchar(32672).
        IRdmSqlBuilder innerB = b.createBuilder();
        super.appendStringConcatantion(innerB, exprs);
        RdmSqlUtil.appendCastAs(b, innerB, "varchar(" + 32672 + ")");
    }


}
