/*
 * Shared SQL Server SQL generation and base class of the 2005 and 2012 layers, which supply the
 * filter SPI. Construction runs the parent constructor and then probes once, by reflection, for a
 * driver-dependent insert provider; the result fixes how createInsertFromSource behaves for the
 * instance's life. Every update, with or without a source query, is an RdmMsSqlUpdateStmt, built
 * either on the data source or on a transaction's connection. The other overrides adapt boolean
 * max, date increments, null ordering, string concatenation, varchar conversion and multi-column
 * equality to SQL Server syntax.
 */
package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertFromSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmColumnType;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.util.Collection;
import java.util.Optional;

abstract class RdmMsSqlPersistenceLayer extends RdmDefaultPersistenceLayer {
    /**
     * Style argument passed as the third parameter of convert in
     * appendConvertDatetimeExpressionToVarchar.
     */
    private static final String DATE_FORMAT = "120";

    /**
     * Optionally loaded impls of IRdmMsSqlJdbcDependantInsertFromSourceImlProvider
     * -this impl is JDBC driver version dependant so it's loaded dynamically.
     */
    private Optional<IRdmMsSqlJdbcDependantInsertFromSourceImlProvider> sqlJdbcImplProviderOpt;

    protected RdmMsSqlPersistenceLayer(final IRdmDataSource dataSource, final ILogger logger,
                           final IRdmFilterDefinitionSpi filterSpi, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        super(dataSource, logger, filterSpi, accessStrategyOverrider);
        // This runs after super, so the provider field is still unset while the parent constructor
        // executes.
        loadMsSqlJdbcDependentImpl(dataSource);
    }

    /**
     * Loads optional sql jdbc dependent implementation and refreshes sqlJdbcImplProviderOpt.
     */
    private void loadMsSqlJdbcDependentImpl(IRdmDataSource dataSource) {
        try {
            // The class is looked up by name through this class's loader, so the layer still works
            // when that class is absent. A missing class, or one that cannot be instantiated,
            // leaves the field empty. Other exceptions, such as a ClassCastException from the cast
            // below, leave the constructor.
            final Class<?> sqlJdbcImplsProviderClass = getClass().getClassLoader()
                    .loadClass("com.garnolor.rdm.dblayer.persistence.mssql.RdmMsSqlJdbcImplProvider");
            IRdmMsSqlJdbcDependantInsertFromSourceImlProvider sqlJdbcImplProvider =
                    (IRdmMsSqlJdbcDependantInsertFromSourceImlProvider) sqlJdbcImplsProviderClass.newInstance();
            // A provider that loads but reports it does not fit this data source is dropped, so
            // later inserts use the parent's implementation.
            if (sqlJdbcImplProvider.isApplicable(dataSource)) {
                sqlJdbcImplProviderOpt = Optional.of(sqlJdbcImplProvider);
            } else {
                sqlJdbcImplProviderOpt = Optional.empty();
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            sqlJdbcImplProviderOpt = Optional.empty();
        }
    }

    @Override
    public void appendMaxAggregateFunction(IRdmSqlBuilder b, RdmColumnType type, String expr) {
        // For BOOLEAN, max is taken over integers and the result is cast back to bit. For true,
        // false, false the integers 1, 0, 0 give max 1, so the result is true when any row is
        // true.
        switch (type) {
            case BOOLEAN:
                b.append("cast(max(cast(")
                        .append(expr)
                        .append(" as integer");
                b.append(")) as bit)");
                break;
            default:
                super.appendMaxAggregateFunction(b, type, expr);
        }
    }

    @Override
    protected void appendDateIncrementNotZero(final IRdmSqlBuilder b, final String expr, final int inc,
                                              final RdmDateTimeUnit incrementUnit) {
        // For example, MONTH, -1 and expr d produce dateadd(month,-1,d): the unit keyword comes
        // first, then the increment, then the expression.
        b.append("dateadd(");
        b.append(convertToOracleUnit(incrementUnit)).append(",").append(inc).append(",").append(expr);
        b.append(")");
    }

    /**
     * Any unit outside the six cases throws IllegalStateException with no message.
     */
    private String convertToOracleUnit(final RdmDateTimeUnit incrementUnit) {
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
                throw new IllegalStateException();
        }
    }

    @Override
    public void appendOrderByColumn(final IRdmSqlBuilder b, final IRdmSqlBuilder expr, final boolean asc,
                                    final Boolean nullsFirst) {
        // When nullsFirst is set, an extra ascending key of 0 and 1 is written before the column
        // itself, because the output has no NULLS FIRST or LAST clause. With nullsFirst true, expr
        // x and descending order, the result is roughly case when x is null then 0 else 1 end
        // asc,x desc, so nulls come first whatever asc is. A null nullsFirst leaves the database's
        // own null ordering.
        if (nullsFirst != null) {
            if (nullsFirst) {
                appendTranslateNullsNotNullsToValues(b, expr, "0", "1");
                b.append(" asc,");
            } else {
                appendTranslateNullsNotNullsToValues(b, expr, "1", "0");
                b.append(" asc,");
            }
        }
        b.append(expr);
        if (asc) {
            b.append(" asc ");
        } else {
            b.append(" desc ");
        }
    }

    /**
     * Writes a case expression that maps null to nullExpr and anything else to notNullExpr; both
     * are inserted as raw SQL text.
     */
    private void appendTranslateNullsNotNullsToValues(final IRdmSqlBuilder b, final IRdmSqlBuilder expr,
                                                      final String nullExpr, final String notNullExpr) {
        b.append(" case when ").append(expr).append(" is null then ");
        b.append(nullExpr);
        b.append(" else ").append(notNullExpr).append(" end ");
    }

    @Override
    protected String getConcatStringOperator() {
        // String concatenation uses the + operator.
        return "+";
    }

    /**
     * Both conversions use convert to varchar; only datetimes add the DATE_FORMAT style argument.
     */
    @Override
    protected void appendConvertNumberExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        b.append("convert(varchar,").append(expr).append(")");
    }

    @Override
    protected void appendConvertDatetimeExpressionToVarchar(IRdmSqlBuilder b, IRdmSqlBuilder expr) {
        b.append("convert(varchar,").append(expr).append(",").append(DATE_FORMAT).append(")");
    }

    @Override
    public IRdmTransaction createTransaction() {
        // Inside the transaction, the update uses the transaction's conn and the transaction
        // itself, so it takes part in that transaction. Unlike the H2 layer, there is no fallback
        // to the parent when srcSql is null.
        return new RdmDefaultTransaction(dataSource, filterSpi, logger, this, this) {
            @Override
            public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql,
                                                IRdmStatements.RdmUpdatePart whereClause,
                                                Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
                return new RdmMsSqlUpdateStmt(conn, dst, srcSql, whereClause, setColumns, logger, this);
            }
        };
    }

    @Override
    public IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql,
                                        IRdmStatements.RdmUpdatePart whereClause,
                                        Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, IRdmTableNaturalColumn[] dstKeyColumns) {
        // Outside a transaction, the update gets its connection from the data source, with the
        // layer as the last argument.
        return new RdmMsSqlUpdateStmt(dataSource.getDataSource(), dst, srcSql, whereClause, setColumns, logger, this);
    }

    @Override
    public IRdmInsertFromSource createInsertFromSource(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
                                                       int batchSize) {
        // If a provider was found at construction, it takes over entirely and receives the layer
        // as its persistence layer; otherwise the parent's insert is used.
        if (sqlJdbcImplProviderOpt.isPresent()) {
            return sqlJdbcImplProviderOpt.get()
                    .createInsertFromSource(dataSource.getDataSource(), table, columns, logger, this, batchSize);
        }

        return super.createInsertFromSource(table, columns, batchSize);
    }

    @Override
    protected void appendEqualsCondNoColumnsComparer(IRdmSqlBuilder b, IRdmPersistenceLayer.IRdmSqlFragmentAppender alias1, IRdmPersistenceLayer.IRdmSqlFragmentAppender alias2, IRdmTableNaturalColumn[] columns1, IRdmTableNaturalColumn[] columns2, Collection<IRdmSelect.RdmSelectParameter> parameters, boolean considerNulls) {
        // Builds exists (select columns1 on alias1 intersect select columns2 on alias2), which is
        // true when the two column tuples are equal. INTERSECT treats nulls as equal, so two rows
        // that are both null in a column still match. Columns pair up by position: for A,B on each
        // side the output is roughly exists (select a1.A,a1.B intersect select a2.A,a2.B).
        b.append(" exists (select ");
        int counter = 0;
        for (IRdmTableNaturalColumn col : columns1) {
            // counter puts a comma before every column except the first, and it is reset before
            // the second list.
            b.append((counter++ > 0) ? "," : "");
            appendColumn(b, alias1, col, parameters);
        }
        b.append(" intersect select ");
        counter = 0;
        for (IRdmTableNaturalColumn col : columns2) {
            b.append((counter++ > 0) ? "," : "");
            appendColumn(b, alias2, col, parameters);
        }
        b.append(")");
    }
}
