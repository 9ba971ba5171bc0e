/*
 * Declares the persistence layer's contract toward the database. It covers transactions, creating
 * or checking tables and sequences, and a large family of append methods that write SQL fragments
 * into an IRdmSqlBuilder for the database type reported by getDatabaseType. Table structure is
 * described through nested interfaces: an IRdmPhysicalTable holds registered natural columns,
 * primary-key flags and indices, and an IRdmPhysicalTablesSet groups tables created by name so
 * columns can be registered across several of them at once. Most append methods take, alongside
 * the builder, the collection of RdmSelectParameter objects that travels with the SQL being built.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.diff.IRdmTableDiff;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.xrdm.model.alterer.ITableCreator;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.xstandalone.commons.server.messages.ISimpleServerMessageReporter;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.sql.date.RdmDateTimeUnit;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public interface IRdmPersistenceLayer extends IRdmStatements {

    /**
     * Pairs a natural column with the physical table it belongs to. Despite its name, getTableName
     * returns the IRdmPhysicalTable object itself, the same one given to the constructor.
     */
    public static class RdmTableColumn {
        private final IRdmTableNaturalColumn column;
        private final IRdmPhysicalTable table;

        public IRdmTableNaturalColumn getColumn() {
            return column;
        }

        public IRdmPhysicalTable getTableName() {
            return table;
        }

        public RdmTableColumn(final IRdmTableNaturalColumn column, final IRdmPhysicalTable table) {
            this.column = column;
            this.table = table;
        }
    }

    /**
     * Bundles the input for createSequence: one target table plus any number of table-column
     * pairs. The varargs array is stored as given, not copied, so getTableColumns hands back that
     * same array; a call with only the table yields an empty array, while an explicit null array
     * stays null.
     */
    public static class RdmSequenceCreatorParameters {
        private final RdmTableColumn[] tableColumns;
        private final IRdmPhysicalTable table;

        public RdmTableColumn[] getTableColumns() {
            return tableColumns;
        }

        public IRdmPhysicalTable getPhysicalTable() {
            return table;
        }

        public RdmSequenceCreatorParameters(final IRdmPhysicalTable table, final RdmTableColumn... tableColumns) {
            this.tableColumns = tableColumns;
            this.table = table;
        }
    }

    public IRdmTransaction createTransaction();

    public void reinitialize();

    public void ensureTmpTable(final IRdmPhysicalTable tmpTable, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;

    /**
     * Passes null as persistenceRunner, so every implementation of the three-argument overload has
     * to accept a null there.
     */
    public default IRdmTableDiff ensureTable(final IRdmPhysicalTable table, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException {
        return ensureTable(table, null, afterTableCreateSqlRunner);
    }

    /**
     * Both runner arguments share one type, so only their position tells them apart.
     */
    public IRdmTableDiff ensureTable(final IRdmPhysicalTable table, IRdmAfterTableCreateSqlRunner persistenceRunner, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;

    public IRdmTableDiff ensureExistingTable(IRdmPhysicalTable physicalTable) throws SQLException;

    /**
     * Unlike the single-table ensureTable, this returns its diffs in a map keyed by
     * IRdmPhysicalTable.
     */
    public Map<IRdmPhysicalTable, IRdmTableDiff> ensureTables(final Collection<IRdmPhysicalTable> tables, IRdmAfterTableCreateSqlRunner persistenceRunner, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) throws SQLException;

    public void maybeReportDiff(String table, IRdmTableDiff diff, ISimpleServerMessageReporter msgMonitor);

    public IRdmTableNaturalColumn createNaturalColumn1(String name, RdmColumnType ct, Integer size);

    public IRdmPhysicalTable createTable(String name);

    public IRdmPhysicalTablesSet createTablesSet(String... tables);

    /**
     * General literal entry point taking an untyped value; the overloads that follow cover string,
     * boolean, CaseCapableString, date and null values with narrower signatures.
     */
    public void appendLiteral(IRdmSqlBuilder res, Object value, IRdmTableNaturalColumn column, Collection<IRdmSelect.RdmSelectParameter> parameters);

    public void appendStringLiteral(final IRdmSqlBuilder res, final String value, final IRdmTableNaturalColumn column);

    public void appendBooleanLiteral(final IRdmSqlBuilder res, final Boolean value);

    public void appendStringLiteral(final IRdmSqlBuilder res, final CaseCapableString caseCapableString, final IRdmTableNaturalColumn column);

    public void appendDateLiteral(final IRdmSqlBuilder res, final Date value, final IRdmTableNaturalColumn column, Collection<IRdmSelect.RdmSelectParameter> parameters);

    /**
     * This null-literal overload takes the column type and size directly, for use where no
     * IRdmTableNaturalColumn is at hand; the next overload takes a column instead.
     */
    public void appendNullLiteral(final IRdmSqlBuilder res, final Collection<RdmSelectParameter> parameters, final RdmColumnType ct, final Integer dbSize);

    public void appendNullLiteral(final IRdmSqlBuilder res, final Collection<RdmSelectParameter> parameters, final IRdmTableNaturalColumn c);

    /**
     * Both date comparisons take, for each operand, its SQL text, whether it comes from a column,
     * a Date standing for infinity and a shift counted in the shared shiftUnit; equals is the one
     * flag that concerns the comparison itself.
     */
    public void appendLessDate(IRdmSqlBuilder expr, String c1, String c2, boolean c1FromColumn, Date c1Infinity, boolean c2FromColumn, Date c2Infinity, boolean equals,
        final int c1Shift, final int c2Shift, final RdmDateTimeUnit shiftUnit);

    public void appendGreaterDate(IRdmSqlBuilder expr, String c1, String c2, boolean c1FromColumn, Date c1Infinity, boolean c2FromColumn, Date c2Infinity, boolean equals,
        final int c1Shift, final int c2Shift, final RdmDateTimeUnit shiftUnit);

    public void appendMaxAggregateFunction(IRdmSqlBuilder s, RdmColumnType type, String expr);

    public void appendEqualColumnToParameterIncludingNulls(final IRdmSqlBuilder result, final String columnExpr, final RdmSelectParameter p, List<RdmSelectParameter> addedParams,
        final int shift, final RdmDateTimeUnit shiftUnit);

    public void appendIncrementInResultSet(String defaultIncrementExpr, IRdmSqlBuilder res);

    public void appendDateIncrement(final IRdmSqlBuilder s, final String expr, final int delta, final RdmDateTimeUnit unit);

    public void appendStringConcatantion(final IRdmSqlBuilder where, final IRdmSqlBuilder... subBuilders);

    public IRdmSequence createSequence(final RdmSequenceCreatorParameters parameters);

    public void dropTables(String regexTableFilter);

    public void appendRowNumber(IRdmSqlBuilder res, String alias, IRdmTableNaturalColumn[] keyColumns);

    public void appendRankNumber(IRdmSqlBuilder res, String alias, IRdmTableNaturalColumn[] keyColumns);

    /**
     * Extends a plain fragment with a column type and database size. appendNvl requires this
     * richer form only for its default expression, while the main expression can be any fragment.
     */
    public static interface IRdmSqlExpressionAppender extends IRdmSqlFragmentAppender {
        RdmColumnType getType();

        Integer getDbSizeType();
    }

    public static interface IRdmSqlFragmentAppender {
        void append(IRdmSqlBuilder builder, Collection<RdmSelectParameter> parameters);
    }

    /**
     * Returns an appender rather than writing at once, so the resulting NVL fragment can be nested
     * or appended later into any builder with its own parameter collection.
     */
    public IRdmSqlFragmentAppender appendNvl(final IRdmSqlFragmentAppender expression, final IRdmSqlExpressionAppender defaultExpression);

    public void appendOrderByColumn(IRdmSqlBuilder s, IRdmSqlBuilder expr, boolean ascending, Boolean nullsFirst);

    public void appendToString(IRdmSqlBuilder builder, RdmColumnType ct, IRdmSqlBuilder columnExpr);

    public void appendToTextConvertedExpression(IRdmSqlBuilder builder, List<RdmSelectParameter> parametersRes, IRdmTableNaturalColumn column,
            IRdmSqlBuilder columnExpr);

    public void appendSelectUseHashHint(IRdmSqlBuilder res, String... tableAliases);

    public void appendSelectNoMergeHint(IRdmSqlBuilder result);

    public void appendEqualsCondWithNvl(IRdmSqlBuilder sql, String alias1, String alias2, IRdmTableNaturalColumn c1, IRdmTableNaturalColumn c2, Object nullValue,
        Collection<RdmSelectParameter> params);

    /**
     * Deprecated. The other two appendEqualsCond overloads take either a columnsCompareAllowedProvider
     * function or column arrays.
     */
    @Deprecated
    public boolean appendEqualsCond(IRdmSqlBuilder sql, IRdmSqlFragmentAppender appender, IRdmSqlFragmentAppender appender2,
        IRdmTableNaturalColumn ntc, IRdmTableNaturalColumn ntc2, Collection<RdmSelectParameter> params, boolean considerNulls);

    /**
     * Works like the deprecated overload but takes a per-column-pair function, so the function
     * returned by getColumnsCompareAllowedProvider can be passed here unchanged.
     */
    public boolean appendEqualsCond(IRdmSqlBuilder sql, IRdmSqlFragmentAppender appender, IRdmSqlFragmentAppender appender2, IRdmTableNaturalColumn ntc,
        IRdmTableNaturalColumn ntc2, Collection<RdmSelectParameter> params, BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnsCompareAllowedProvider,
        boolean considerNulls);

    /**
     * This overload compares whole column arrays for the two sides instead of a single column per
     * side.
     */
    public boolean appendEqualsCond(IRdmSqlBuilder sql, IRdmSqlFragmentAppender appender, IRdmSqlFragmentAppender appender2,
        IRdmTableNaturalColumn[] ntc, IRdmTableNaturalColumn[] ntc2, Collection<RdmSelectParameter> params, boolean considerNulls);

    public RdmExprDatabaseType getDatabaseType();

    public IRdmSqlBuilder appendCast(IRdmSqlBuilder value, IRdmSqlBuilder b, String type);

    public void appendAllHistoryFromTables(final IRdmSqlBuilder builder, final IRdmPhysicalTable mainHistoryTable,
        final IRdmTableNaturalColumn mainHistoryTableFromColumn, final IRdmTableNaturalColumn mainHistoryTableToColumn, final IRdmTableNaturalColumn[] pk);

    public void dropTable(IRdmPhysicalTable table) throws SQLException;

    /**
     * The returned function has the same type as columnsCompareAllowedProvider in appendEqualsCond, so it can
     * be passed there directly.
     */
    public BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> getColumnsCompareAllowedProvider(
        IRdmPhysicalTable... tables);

    public boolean canColumnBeFiltered(IRdmTableNaturalColumn column, IRdmPhysicalTable table);

    public ITableCreator<RdmColumnType> createTableCreator(IRdmAfterTableCreateSqlRunner createTableSql, IRdmAfterTableCreateSqlRunner afterCreationSql);

    /**
     * Takes a boolean and returns a boolean, so a caller can pass the returned value into its next
     * call while building a chain of conditions.
     */
    boolean appendAndOp(IRdmSqlBuilder result, boolean first);

    /**
     * A set of tables, as returned by createTablesSet from table names. get narrows it to a subset
     * of chosen tables, and getTable looks up one member by name.
     */
    public static interface IRdmPhysicalTablesSet extends IRdmPhysicalTablesSubset {
        IRdmPhysicalTablesSubset get(IRdmPhysicalTable... physicalTables);

        IRdmPhysicalTable getTable(String name);
    }

    /**
     * Column operations that apply across every table of a set or subset; registerCopyCommonColumn
     * takes an existing column rather than a name and type.
     */
    public static interface IRdmPhysicalTablesSubset {
        IRdmTableNaturalColumn registerCommonColumn(String name, RdmColumnType columnType, Integer dbSizeType);

        IRdmTableNaturalColumn registerCopyCommonColumn(IRdmTableNaturalColumn column);

        IRdmTableNaturalColumn generateNonExistingColumns(String name, RdmColumnType columnType);

        void updateGeneratedColumns();
    }

    public static interface IRdmPhysicalIndex {
        Collection<IRdmTableNaturalColumn> columns();

        boolean isUnique();

        String name();
    }

    /**
     * A table definition in which getName and getSqlName are separate values, and
     * generateSqlNamesToColumns fills in SQL names for the registered columns.
     */
    public static interface IRdmPhysicalTable {
        String getName();

        String getSqlName();

        public IRdmTableNaturalColumn registerColumn(final String name, RdmColumnType ct, Integer size, boolean unique, boolean primaryKey);

        /**
         * The short registerColumn form has no unique or primary-key flags; setColumnPk can change
         * the primary-key flag after registration.
         */
        public IRdmTableNaturalColumn registerColumn(String name, RdmColumnType ct, Integer size);

        void setColumnPk(boolean primaryKey, IRdmTableNaturalColumn column);

        public IRdmTableNaturalColumn[] getColumns();

        public IRdmTableNaturalColumn[] getPkColumns();

        public IRdmTableNaturalColumn getColumn(String cName);

        void generateSqlNamesToColumns();

        void createIndex(String indexName, Collection<IRdmTableNaturalColumn> columns, boolean unique);

        Collection<IRdmPhysicalIndex> getIndices();

        /**
         * Takes an array of columns, so a multi-column key is checked as one unit.
         */
        boolean hasPrimaryKeyOn(IRdmTableNaturalColumn[] columns);
    }
}
