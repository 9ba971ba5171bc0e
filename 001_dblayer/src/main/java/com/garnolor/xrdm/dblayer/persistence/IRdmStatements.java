/*
 * Declares a factory for database statements over physical tables and their natural columns:
 * single and batched inserts, upserts, deletes, updates, selects, joins and plain executes, along
 * with SQL builders, column generation and expression compiling. Nested value classes describe
 * update parts, SET pairs, join pairs and column subsets that are handed to those factory methods.
 * RdmUpdatePart and RdmUpdateColumnsPair both write SQL text into a builder and bind their values
 * into a shared RdmSqlParameterValues. Each takes the next free parameter index and returns the
 * index after its last binding, so several parts can be chained into one statement.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public interface IRdmStatements {
    IRdmInsertStmt createInsert(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns);

    IRdmInsertFromSource createInsertFromSource(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize);

    /**
     * Both the source subset Supplier and the two-column Boolean comparator are Optional, so
     * callers pass Optional.empty() to omit either one.
     */
    IRdmInsertFromSource createUpsertFromSource(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
                                                Optional<Supplier<RdmPhysicalTableColumnsSubset>> sourceSubset,
                                                IRdmTableNaturalColumn[] keyColumns, int batchSize,
                                                Optional<BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean>> comparator);

    IRdmBatchInsertStmt createInsert(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, int batchSize);

    /**
     * Overloaded with the createUpsert below: this one works on column arrays with a batch size
     * and returns a batch insert statement. The other takes an update source part and column pairs
     * and returns a batch update.
     */
    IRdmBatchInsertStmt createUpsert(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, IRdmTableNaturalColumn[] keyColumns,
                                     int batchSize);

    IRdmDeleteStmt createDelete(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn column);

    /**
     * The where part carries its own bound parameters beside the source part. Both are
     * RdmUpdatePart values, whose append method binds parameters in list order.
     */
    IRdmBatchUpdate createUpdate(IRdmPersistenceLayer.IRdmPhysicalTable table, RdmUpdatePart sourcePart, RdmUpdatePart wherePart,
                                 Collection<RdmUpdateColumnsPair> setPairs, IRdmTableNaturalColumn[] keyColumns);

    IRdmBatchUpdate createUpsert(IRdmPersistenceLayer.IRdmPhysicalTable table, RdmUpdatePart sourcePart, Collection<RdmUpdateColumnsPair> setPairs,
                                 Collection<RdmUpdateColumnsPair> keyPairs);

    IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] resultNaturalColumns, IRdmTableNaturalColumn[] orderNaturalColumns);

    IRdmSelect createSelect(IRdmSqlBuilder sql, IRdmTableNaturalColumn[] resultNaturalColumns, IRdmTableNaturalColumn[] orderNaturalColumns,
                            Collection<IRdmSelect.RdmSelectParameter> params);

    IRdmSelect createSelect(IRdmSqlSelectBuilder sql);

    IRdmSqlJoinSelectBuilder createSqlJoinBuilder(IRdmSqlBuilder mainSql, Collection<IRdmTableNaturalColumn> resultSetColumns,
                                                  Collection<IRdmSelect.RdmSelectParameter> params);

    IRdmExecute createExecute(IRdmSqlBuilder sql);

    IRdmPreparedExecute createPreparedExecute(IRdmSqlBuilder builder, int batchSize);

    String debugSelect(String sql, int columnsCount);

    IRdmSqlBuilder createSqlBuilder();

    IRdmSqlBuilder createSqlBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider templateVariablesProvider);

    IRdmSqlSelectBuilder createSqlSelectBuilder();

    IRdmSqlSelectBuilder createSqlSelectBuilder(IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider templateVariablesProvider);

    IRdmTableNaturalColumn[] generateNonExistingColumns(IRdmTableNaturalColumn[] existing, Object... names);

    IRdmTableNaturalColumn[] generateColumns(Object... names);

    /**
     * updates the given natural columns to be generated columns
     *
     * @param orderColumnNaturals
     */
    void updateGeneratedColumns(IRdmTableNaturalColumn[] orderColumnNaturals);

    String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames);

    String compile(String expression, IRdmTableNaturalColumn[] columns, boolean booleanExpression, boolean checkFunctionNames,
                   IRdmColumnAliasProvider columnAliasProvider);

    IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPersistenceLayer.IRdmPhysicalTable physical);

    IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column);

    interface IRdmSqlJoinSelectBuilder {
        IRdmSqlJoin appendJoin(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> params, Collection<RdmJoinColumnPair> aliasColumns,
                               Collection<IRdmTableNaturalColumn> selectColumns, IRdmAdditionalCondition additionalCondition, boolean leftJoin, boolean returnOnlyWithNoJoinedRows);

        IRdmSqlJoin getMainJoin();

        void appendTo(IRdmSqlSelectBuilder sql);

        interface IRdmAdditionalCondition {
            boolean append(IRdmSqlBuilder sql, IRdmSqlJoin join);
        }
    }

    interface IRdmSqlJoin {
        void appendColumn(IRdmSqlBuilder sql, IRdmTableNaturalColumn naturalColumn, IRdmSqlJoin upToJoin);

        IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn parentNaturalColumn);
    }

    interface IRdmColumnAliasProvider {
        IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column);
    }

    /**
     * Immutable triple tying a join to one of its alias columns and the matching column. Note that
     * the constructor takes the join first, then the alias column, then the column, which differs
     * from the field order.
     */
    class RdmJoinColumnPair {
        private final IRdmTableNaturalColumn aliasColumn;
        private final IRdmTableNaturalColumn column;
        private final IRdmSqlJoin alias;

        public IRdmTableNaturalColumn getAliasColumn() {
            return aliasColumn;
        }

        public IRdmTableNaturalColumn getColumn() {
            return column;
        }

        public RdmJoinColumnPair(IRdmSqlJoin alias, IRdmTableNaturalColumn aliasColumn, IRdmTableNaturalColumn column) {
            this.alias = alias;
            this.aliasColumn = aliasColumn;
            this.column = column;
        }

        public IRdmSqlJoin getAlias() {
            return alias;
        }
    }

    interface IRdmSqlSelectBuilder extends IRdmSqlBuilder {
        IRdmTableNaturalColumn getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames name);

        Collection<IRdmSelect.RdmSelectParameter> getParameters();

        IRdmSqlSelectBuilder createSqlBuilder(boolean registerColumns);

        IRdmSqlSelectBuilder createSqlBuilder(IRdmSqlTemplateVariablesProvider templateVariablesProvider);

        IRdmTableNaturalColumn[] generateNonExistingColumns(Object... names);

        void registerParameter(RdmColumnType type, Object parameter);

        IRdmTableNaturalColumn registerOrderColumn(IRdmTableNaturalColumn naturalColumn);

        IRdmSqlSelectBuilder append(IRdmSqlSelectBuilder sql);

        @Override
        IRdmSqlSelectBuilder append(String sql);

        IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn naturalColumn);

        IRdmSqlSelectBuilder append(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> sqlParameters);
    }

    /**
     * update part SQL, bound to parameters
     */
    class RdmUpdatePart {
        /**
         * Returns the internal list itself, so additions made through it change what append binds.
         */
        public List<IRdmSelect.RdmSelectParameter> getParameters() {
            return parameters;
        }

        private final IRdmSqlBuilder sql;
        /**
         * Owned list of bound parameters, never null and empty when none were given; its order
         * fixes the binding order in append.
         */
        private final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<>();

        public RdmUpdatePart(IRdmSqlBuilder sql) {
            // A null collection here means the part has no parameters.
            this(sql, null);
        }

        public RdmUpdatePart(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> parameters) {
            this.sql = sql;
            if (parameters != null) {
                // Elements are copied into the part's own list, so later changes to the caller's
                // collection are not seen here.
                this.parameters.addAll(parameters);
            }
        }

        /**
         * Appends the stored SQL unchanged, then binds each parameter at consecutive indices
         * starting at paramIndex and returns the next free index. No '?' is added here, so the
         * stored SQL is expected to carry its own placeholders in list order. For example,
         * paramIndex 3 with two parameters sets indices 3 and 4 and returns 5; with no parameters
         * it returns 3.
         */
        public int append(IRdmSqlBuilder b, RdmSqlParameterValues params, int paramIndex) {
            b.append(sql);
            for (IRdmSelect.RdmSelectParameter p : this.parameters) {
                params.setValue(paramIndex++, p.getValue(), p.getType());
            }
            return paramIndex;
        }
    }

    /**
     * One assignment in an update's SET list: a target column that takes its value either from a
     * source column or from a bound parameter. Each public constructor fills one source and passes
     * null for the other, and appendToStatement picks its branch by checking whether the source
     * column is null.
     */
    class RdmUpdateColumnsPair {
        private final IRdmTableNaturalColumn to;
        private final IRdmTableNaturalColumn from;
        private final IRdmSelect.RdmSelectParameter fromParameter;

        public IRdmTableNaturalColumn getTo() {
            return to;
        }

        public IRdmTableNaturalColumn getFrom() {
            return from;
        }

        public RdmUpdateColumnsPair(IRdmTableNaturalColumn to, IRdmSelect.RdmSelectParameter fromParameter) {
            this(to, null, fromParameter);
        }

        public RdmUpdateColumnsPair(IRdmTableNaturalColumn to, IRdmTableNaturalColumn from) {
            this(to, from, null);
        }

        private RdmUpdateColumnsPair(IRdmTableNaturalColumn to, IRdmTableNaturalColumn from, IRdmSelect.RdmSelectParameter fromParameter) {
            this.to = to;
            this.from = from;
            this.fromParameter = fromParameter;
        }

        /**
         * Reports the target column's type, even when the value comes from a parameter that
         * carries its own type.
         */
        public RdmColumnType getType() {
            return to.getType();
        }

        public IRdmSelect.RdmSelectParameter getFromParameter() {
            return fromParameter;
        }

        /**
         * Writes "to = alias.from" for a column source and leaves paramIndex unchanged, or writes
         * "to = ?" for a parameter source, binds it at paramIndex and returns paramIndex + 1. For
         * example, with paramIndex 4 a parameter pair binds index 4 and returns 5, while a column
         * pair returns 4; callers chain the result into the next pair.
         */
        public int appendToStatement(IRdmSqlBuilder b, RdmSqlParameterValues params, String nestedAlias, int paramIndex) {
            b.append(to).append(" = ");
            if (from != null) {
                b.append(nestedAlias).append('.').append(from);
            } else {
                b.append('?');
                params.setValue(paramIndex++, fromParameter.getValue(), fromParameter.getType());
            }
            return paramIndex;
        }
    }

    /**
     * Pairs a physical table with a chosen array of natural columns, storing the array as given
     * rather than copying it. createUpsertFromSource receives one through an optional Supplier.
     */
    class RdmPhysicalTableColumnsSubset {
        public IRdmPersistenceLayer.IRdmPhysicalTable getTable() {
            return table;
        }

        public IRdmTableNaturalColumn[] getColumns() {
            return columns;
        }

        private final IRdmPersistenceLayer.IRdmPhysicalTable table;
        private final IRdmTableNaturalColumn[] columns;

        public RdmPhysicalTableColumnsSubset(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns) {
            this.table = table;
            this.columns = columns;
        }
    }

}
