/*
 * Specializes the default persistence layer for DB2. It writes DB2 SQL fragments for date
 * arithmetic, timestamp literals and conversions to varchar, and gives string-like columns a
 * default size. It also routes updates that carry a source query to RdmOracleUpdateStmt, both
 * directly and inside transactions. The constructor wires in the DB2 filter SPI, so paged selects
 * use limit/offset.
 */
package com.garnolor.xrdm.dblayer.persistence.db2;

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
import com.garnolor.xrdm.dblayer.persistence.oracle.RdmOracleUpdateStmt;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumn;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class RdmDb2PersistenceLayer
        extends RdmDefaultPersistenceLayer {


    /**
     * This is a DB2 to_char pattern, not a Java one, and it is used only for datetime-to-varchar
     * conversion. Literals use timestampFormat instead.
     */
    private static final String DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";

    public RdmDb2PersistenceLayer(IRdmDataSource ds, ILogger logger, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        super(ds, logger, new RdmDb2FilterDefinitionSpi(), accessStrategyOverrider);
    }

    @Override
    protected void appendDateIncrementNotZero(IRdmSqlBuilder b, String expr, int inc, RdmDateTimeUnit incrementUnit) {
        // For expr "d", inc 3 and DAY this yields "(d) + 3 days". A negative inc yields "+ -3
        // days", which still subtracts.
        b.append("(").append(expr).append(") + " + inc + " " + convertIncrementUnit(incrementUnit));
    }


    /**
     * Maps a unit to a DB2 labeled-duration keyword. Any unit not handled by a case falls through
     * to the IllegalStateException, and a null unit fails in the switch itself.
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
                return "years";
        }
        throw new IllegalStateException("Internal error.");
    }


    /**
     * A single shared formatter serves all threads. Its output sits inside timestamp('...'), and
     * milliseconds are dropped.
     */
    private static ThreadSafeSimpleDateFormat timestampFormat = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * This size is applied to STRING and MNREFERENCES columns that come without a size.
     */
    private static final int DEFAULT_TYPE_LENGTH = 2000;


    @Override
    public void appendDateLiteral(IRdmSqlBuilder b, Date value, IRdmTableNaturalColumn column, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        // A null date becomes a typed null literal for the column instead of a timestamp call.
        if (value == null) {
            appendNullLiteral(b, parameters, column);
        } else {
            b.append("timestamp('");
            b.append(timestampFormat.format(value));
            b.append("')");
        }
    }

    @Override
    public RdmExprDatabaseType getDatabaseType() {
        return RdmExprDatabaseType.DB2;
    }

    /**
     * STRING and MNREFERENCES columns with a null size get 2000. Every other type keeps dbSizeType
     * as given, including null.
     */
    @Override
    public IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType type, Integer dbSizeType) {
        switch (type) {
            case STRING:
                if(dbSizeType == null) {
                    return new SharedColumn(name, type, DEFAULT_TYPE_LENGTH);
                }else{
                    return new SharedColumn(name, type, dbSizeType);
                }
            case MNREFERENCES:
                if(dbSizeType == null) {
                    return new SharedColumn(name, type, DEFAULT_TYPE_LENGTH);
                }else{
                    return new SharedColumn(name, type, dbSizeType);
                }
            default:
                return new SharedColumn(name, type, dbSizeType);
        }
    }

    /**
     * Applies the same sizing rule as createNaturalColumn1 when copying an existing column into an
     * RdmTableNaturalColumn. The two methods must be changed together to stay consistent.
     */
    protected IRdmTableNaturalColumn adaptToTableColumn(IRdmTableNaturalColumn c) {
        switch (c.getType()) {
            case STRING:
                if(c.getDbSizeType() == null) {
                    return new RdmTableNaturalColumn(c.getName(), c.getType(),  DEFAULT_TYPE_LENGTH);
                }else{
                    return new RdmTableNaturalColumn(c.getName(), c.getType(),  c.getDbSizeType());
                }
            case MNREFERENCES:
                if(c.getDbSizeType() == null) {
                    return new RdmTableNaturalColumn(c.getName(), c.getType(),  DEFAULT_TYPE_LENGTH);
                }else{
                    return new RdmTableNaturalColumn(c.getName(), c.getType(),  c.getDbSizeType());
                }
            default:
                return new RdmTableNaturalColumn(c.getName(), c.getType(), c.getDbSizeType());
        }
    }

    @Override
    protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        // Numbers are appended unchanged, with no explicit cast.
        b.append(expr);
    }

    @Override
    protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        // For expr e this yields to_char(e, 'YYYY-MM-DD HH24:MI:SS').
        b.append("to_char(").append(expr).append(", '").
                append(DATE_FORMAT).append("')");
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
            Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
        // DB2 has no update ... from: an update with a source is a merge, as in a transaction.
        return srcSql == null ? super.createUpdate(dst, srcSql, whereClause, setColumns, dstKeyColumns)
                : new RdmOracleUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, this);
    }

    @Override
    public IRdmTransaction createTransaction() {
        // Inside a transaction, updates with a source query run on the transaction's conn rather
        // than the data source. The transaction itself, not the layer, is passed as the last
        // argument.
        return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {


            @Override
            public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,   Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns,IRdmTableNaturalColumn[] dstKeyColumns ) {
                if(srcSql == null){
                    return super.createUpdate(dst, srcSql,whereClause, setColumns, dstKeyColumns);
                }else {
                    return new RdmOracleUpdateStmt(conn, dst, srcSql,whereClause, setColumns, RdmDb2PersistenceLayer.this.logger,this);
                }
            }
        };


    }

}
