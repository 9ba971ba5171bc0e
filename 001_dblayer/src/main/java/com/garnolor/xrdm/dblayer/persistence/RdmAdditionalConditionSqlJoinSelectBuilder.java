/*
 * Builds one nested SQL select that joins a main table expression with an ordered chain of further
 * table expressions, each join optionally narrowed by an extra condition. Callers register joins
 * with appendJoin and then call appendTo, which renders the main expression as a subquery and
 * wraps it once per join. Each join step reads the step before it under the alias c and the joined
 * expression under the alias p. Each step renames its output columns, and JoinAppenderContainer
 * records those renamings so a column of an earlier step can be traced to the name it carries at a
 * later step. Parameters are gathered step by step in text order and registered on the target
 * builder after the text is written.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Joins render in the order they were registered. The alias maps are filled only while appendTo
 * runs, so any alias lookup made before then throws IllegalStateException.
 */
public class RdmAdditionalConditionSqlJoinSelectBuilder implements IRdmStatements.IRdmSqlJoinSelectBuilder {
    /**
     * Registration order of the joins. A join's column pairs may only point at the main join or at
     * joins added before it, because those steps must already have registered their mappings when
     * it renders; otherwise the lookup throws IllegalStateException.
     */
    private final Collection<Join> joins = new ArrayList<Join>();
    private final MainJoin mainJoin;
    private final IRdmPersistenceLayer persistenceLayer;

    /**
     * Shared by all steps of one render: each step registers its renamings here, and later steps
     * read them back.
     */
    private final JoinAppenderContainer joinAppenderContainer = new JoinAppenderContainer();

    private static final String childAlias = "c"; // must not be equal to parentAlias
    private static final String parentAlias = "p"; // must not be equal to childAlias
    /**
     * Alias of the wrapper subquery emitted around a join step that has a non-empty additional
     * condition.
     */
    private static final String JOIN_ALIAS = "j";

    /**
     * Columns computed inside that wrapper: rc numbers the rows of a group sharing the join key, c
     * is the per-row condition flag, and cs is the largest flag in the group, so cs is 1 when any
     * row of the group meets the condition.
     */
    private static final String RC_COLUMN = "rc";
    private static final String CONDITION_COLUMN = "c";
    private static final String CONDITION_SUM_COLUMN = "cs";

    /**
     * Written into the SQL as the two flag values and compared with = in the wrapper's case
     * expressions and where clause.
     */
    private static final String CONDITION_TRUE_LITERAL = "1";
    private static final String CONDITION_FALSE_LITERAL = "0";

    public RdmAdditionalConditionSqlJoinSelectBuilder(IRdmSqlBuilder mainTableExpr,
                                                      Collection<IRdmTableNaturalColumn> resultSetColumns,
                                                      IRdmPersistenceLayer persistenceLayer,
                                                      Collection<IRdmSelect.RdmSelectParameter> parameters) {
        this.persistenceLayer = persistenceLayer;
        // The main join keeps its own copies of the column and parameter collections, so later
        // changes to the caller's collections do not reach it.
        mainJoin = new MainJoin(mainTableExpr, resultSetColumns, parameters);
    }

    /**
     * Renders the whole statement into b. The main step and every registered join are built as
     * nested expressions: the first builder is created from b and each later one from the builder
     * before it. b then receives a select over the last step.
     */
    public void appendTo(final IRdmStatements.IRdmSqlSelectBuilder b) {
        // This seed result only supplies b for createBuilder; MainJoin.appendTo does not read its
        // parameters and returns its own list.
        final ICreateJoinResult appendJoinBuilder = appendJoin(new ICreateJoinResult() {
            public IRdmSqlBuilder getTableExpression() {
                return b;
            }

            public Collection<IRdmSelect.RdmSelectParameter> getParameters() {
                return mainJoin.parameters;
            }
        }, mainJoin, joins);

        // a.* takes every column of the last step. With no joins these are the main columns under
        // their own names; otherwise they are the renamed columns of the last join.
        b.append("select a.* from ").append(appendJoinBuilder.getTableExpression()).append(" a ");

        // Registration happens only after the text is complete, in collected order: the main
        // join's parameters first, then each join's own. This matches the order in which their
        // expressions appear in the text.
        for (IRdmSelect.RdmSelectParameter p : appendJoinBuilder.getParameters()) {
            b.registerParameter(p.getType(), p.getValue());
        }
    }

    /**
     * Applies joinAppender to b and then, when joinsPar is given, applies each join in turn to the
     * running result. Every join therefore wraps the expression built so far, and the last result
     * is returned.
     */
    private ICreateJoinResult appendJoin(ICreateJoinResult b, IJoin joinAppender, Collection<Join> joinsPar) {
        ICreateJoinResult firstTableExprBuilder = b;
        firstTableExprBuilder = joinAppender.appendTo(firstTableExprBuilder);

        if (joinsPar != null) {
            for (Join join : joinsPar) {
                // Passing null stops the recursion after one level, so each join is applied
                // exactly once.
                firstTableExprBuilder = appendJoin(firstTableExprBuilder, join, null);
            }
        }

        return firstTableExprBuilder;
    }

    /**
     * Holds the column renamings of one render: mainJoinColumnMappings for the main step and one
     * ColumnToAliasMapping per rendered join. Together they let a column be followed from the step
     * that introduces it to its name after any later join.
     */
    private class JoinAppenderContainer {
        /**
         * Main columns map to themselves because the main subquery keeps their names.
         */
        private Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> mainJoinColumnMappings = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();
        private Map<IJoin, ColumnToAliasMapping> joinColumnMappings = new HashMap<IJoin, ColumnToAliasMapping>();

        public void registerMainJoinColumn(IRdmTableNaturalColumn column, IRdmTableNaturalColumn aliasColumn) {
            mainJoinColumnMappings.put(column, aliasColumn);
        }

        public void register(IJoin join, ColumnToAliasMapping columnsMapping) {
            joinColumnMappings.put(join, columnsMapping);
        }

        public IRdmTableNaturalColumn getAliasColumn(IJoin join, IRdmTableNaturalColumn column) {
            return getAliasColumn(join, null, column);
        }

        /**
         * Gives the name that column has once the steps before upToJoin have run; a null upToJoin
         * follows it through every registered join.
         */
        public IRdmTableNaturalColumn getAliasColumn(IJoin join, IJoin upToJoin, IRdmTableNaturalColumn column) {
            return getAliasColumn(join, upToJoin, column, new boolean[1]);
        }

        private IRdmTableNaturalColumn getAliasColumn(IJoin join, IJoin upToJoin, IRdmTableNaturalColumn column, boolean[] outFoundInJoin) {
            // The flag starts true and is cleared as soon as the column passes through a following
            // join, so it stays true only when the name comes straight from the output of join
            // itself.
            outFoundInJoin[0] = true;
            IRdmTableNaturalColumn firstExprColumn;
            Collection<Join> followingJoins;
            // A main column starts under its own name and passes through every join before
            // upToJoin. A joined column starts under the t-prefixed name its own join gave it and
            // passes only through the joins after that join.
            if (join == mainJoin) {
                firstExprColumn = mainJoinColumnMappings.get(column);
                // A column the main step did not render has no mapping and is reported as an
                // internal error.
                if (firstExprColumn == null) {
                    throw new IllegalStateException("Internal error.");
                }
                followingJoins = createJoinsSubCollection(null, upToJoin);
            } else {
                ColumnToAliasMapping columnsMapping = joinColumnMappings.get(join);
                // A join that has not rendered yet has no mapping, so lookups for it fail here.
                if (columnsMapping == null) {
                    throw new IllegalStateException("Internal error.");
                }
                firstExprColumn = columnsMapping.getAliasFirstColumn(column);
                followingJoins = createJoinsSubCollection(join, upToJoin);
            }

            return getAliasColumn(firstExprColumn, followingJoins, outFoundInJoin);
        }

        /**
         * Each following join renamed every column it read from the previous step, so the name is
         * looked up once per join in that join's t1-side map. Example: main column id, joins J1
         * then J2, asked up to J2. id starts as id, J1 maps it to, say, c0, and c0 is the name J2
         * sees.
         */
        private IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn firstExprColumn, Collection<Join> followingJoins, boolean[] outFoundInJoin) {
            IRdmTableNaturalColumn aliasColumn = firstExprColumn;
            for (IJoin join : followingJoins) {
                ColumnToAliasMapping columnToAliasMapping = joinColumnMappings.get(join);
                if (columnToAliasMapping == null) {
                    throw new IllegalStateException("Internal error.");
                }
                aliasColumn = columnToAliasMapping.getAliasColumn(aliasColumn);
                outFoundInJoin[0] = false;
            }
            return aliasColumn;
        }

        /**
         * Columns a join reads from the step before it. With no join before it these are the main
         * columns; otherwise they are all renamed columns of the nearest preceding join, both the
         * joined-side names and the carried-over names.
         */
        public Collection<IRdmTableNaturalColumn> getPrevJoinColumns(Join join) {
            Collection<Join> followingJoins = createJoinsSubCollection(null, join);

            if (followingJoins.size() == 0) {
                return mainJoinColumnMappings.values();
            }
            // Walks to the last element because the collection gives no direct access to it.
            Iterator<Join> joinIt = followingJoins.iterator();
            Join lastJoin = joinIt.next();
            while (joinIt.hasNext()) {
                lastJoin = joinIt.next();
            }
            return joinColumnMappings.get(lastJoin).getColumns();
        }
    }

    /**
     * Answer can contain join object not yet added to this sql join select builder
     *
     * @param followedJoin join after which joins in the answer are followed (could be not included in the answer)
     * @param upToJoin     joins in the answer are followed by this join (this join is not included in the answer)
     * @return create sublist of joins that are surrounded by `followedJoin` and `upToJoin`
     *         (both joins bounds are exclusive)
     */
    private Collection<Join> createJoinsSubCollection(IJoin followedJoin, IJoin upToJoin) {
        // With no bounds, the registered list itself is returned rather than a copy.
        if ((followedJoin == null) && (upToJoin == null)) {
            return joins;
        }

        // The list is first cut at upToJoin, and only what follows followedJoin is kept; if
        // followedJoin does not occur before upToJoin, the result is empty. Example: joins J1, J2,
        // J3 with followedJoin J1 and upToJoin J3 give [J2].
        Collection<Join> upToJoins = createUpToJoins(upToJoin);

        Collection<Join> followingJoins = new ArrayList<Join>();
        boolean addJoin = followedJoin == null;
        for (Join join : upToJoins) {
            if (addJoin) {
                followingJoins.add(join);
            }
            // The flag is raised after the add check, so followedJoin itself is left out.
            if (join == followedJoin) {
                addJoin = true;
            }
        }
        return followingJoins;
    }

    /**
     * @param upToJoin join which follows joins in the answer
     * @return list of joins that precede `upToJoin` (the upToJoin parameter value is exclusive bound)
     */
    private Collection<Join> createUpToJoins(IJoin upToJoin) {
        // Nothing precedes the main join, and a null bound means every registered join.
        if (upToJoin == mainJoin) {
            return Collections.emptySet();
        } else if (upToJoin == null) {
            return joins;
        } else {
            // A bound that is not in the list yields every join.
            Collection<Join> upToJoins = new ArrayList<Join>();
            for (Join join : joins) {
                if (join == upToJoin) {
                    break;
                }
                upToJoins.add(join);
            }

            return upToJoins;
        }
    }

    /**
     * Registers a join that will render after all joins added before it; nothing is rendered until
     * appendTo. Column pair aliases and appendColumn bounds are cast back to this builder's join
     * types, so they must be objects returned here or by getMainJoin.
     */
    public IRdmStatements.IRdmSqlJoin appendJoin(IRdmSqlBuilder joinedTableExpr, Collection<IRdmSelect.RdmSelectParameter> parameters, Collection<IRdmStatements.RdmJoinColumnPair> joinedColumns,
                                  Collection<IRdmTableNaturalColumn> joinedResultSetColumn, IRdmStatements.IRdmSqlJoinSelectBuilder.IRdmAdditionalCondition additionalCondition,
                                  final boolean leftJoin, final boolean returnOnlyWithNoJoinedRows) {
        final Join join = new Join(joinedTableExpr, parameters, joinedColumns, joinedResultSetColumn, additionalCondition, leftJoin, returnOnlyWithNoJoinedRows);
        joins.add(join);
        return join;
    }

    public IRdmStatements.IRdmSqlJoin getMainJoin() {
        return mainJoin;
    }

    /**
     * Result of one rendered step: the expression text built so far and the parameters it needs,
     * in text order.
     */
    private interface ICreateJoinResult {
        IRdmSqlBuilder getTableExpression();

        Collection<IRdmSelect.RdmSelectParameter> getParameters();
    }

    /**
     * Common shape of the main step and the join steps, so that appendJoin can apply them
     * uniformly.
     */
    private interface IJoin {
        Collection<IRdmTableNaturalColumn> getColumns();

        /**
         * @param firstTableExpr appended columns are added to given builder
         * @return resulting expression restricted to those rows that satisfies join constraint
         */
        ICreateJoinResult appendTo(ICreateJoinResult firstTableExpr);
    }

    /**
     * The first step: wraps the main table expression in a subquery that selects the result
     * columns under their own names.
     */
    private class MainJoin implements IRdmStatements.IRdmSqlJoin, IJoin {

        private final Collection<IRdmTableNaturalColumn> resultSetColumns;
        private final IRdmSqlBuilder mainTableExpr;

        private final Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

        MainJoin(IRdmSqlBuilder mainTableExpr, Collection<IRdmTableNaturalColumn> resultSetColumns, Collection<IRdmSelect.RdmSelectParameter> parameters) {
            super();
            this.mainTableExpr = mainTableExpr;
            // Stored as a set, so duplicate columns collapse to one, and the select order follows
            // the set's iteration rather than the caller's order.
            this.resultSetColumns = new HashSet<IRdmTableNaturalColumn>();
            this.resultSetColumns.addAll(resultSetColumns);
            if (parameters != null) {
                this.parameters.addAll(parameters);
            }
        }

        public Collection<IRdmTableNaturalColumn> getColumns() {
            return resultSetColumns;
        }

        /**
         * No upToJoin bound is passed, so the result is the column's name after every registered
         * join.
         */
        public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
            return joinAppenderContainer.getAliasColumn(this, column);
        }

        /**
         * Writes a reference to column as seen inside the step of upToJoin. When this join is that
         * step, the column goes out with its own name under parentAlias, the alias createJoin
         * gives the joined expression. Otherwise it goes out under childAlias, the alias of the
         * previous step, with the name it has after the joins preceding upToJoin.
         */
        public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmStatements.IRdmSqlJoin upToJoin) {
            final boolean[] outFoundInJoin = new boolean[1];
            final IRdmTableNaturalColumn aliasColumn;

            aliasColumn = (this == upToJoin ? column : joinAppenderContainer.getAliasColumn(this, (IJoin) upToJoin, column, outFoundInJoin));

            b.append(this == upToJoin ? parentAlias : childAlias);
            b.append('.').append(aliasColumn);
        }

        public ICreateJoinResult appendTo(ICreateJoinResult b) {
            // A fresh builder, created from the incoming expression, holds the main subquery; the
            // incoming expression itself is not written into it.
            final IRdmSqlBuilder wrapBuilder = b.getTableExpression().createBuilder();
            wrapBuilder.append("(");
            wrapBuilder.append("select ");
            // Registering each column as it is written is what makes main-join alias lookups
            // succeed; before this runs they throw.
            GwtIterableUtils.appendJoinCollection(wrapBuilder, mainJoin.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                    b.append("a.").append(c);
                    joinAppenderContainer.registerMainJoinColumn(c, c);
                }
            });
            mainJoin.getColumns();
            // The result reads (select a.col1,a.col2 from <main> a), so the columns keep their
            // names and later steps reference them directly.
            wrapBuilder.append(" from ").append(mainJoin.mainTableExpr).append(" a");
            wrapBuilder.append(")");
            wrapBuilder.append(" ");

            return new ICreateJoinResult() {
                public IRdmSqlBuilder getTableExpression() {
                    return wrapBuilder;
                }

                public Collection<IRdmSelect.RdmSelectParameter> getParameters() {
                    return MainJoin.this.parameters;
                }
            };
        }
    }

    /**
     * Renders a join's extra condition into a builder and tells whether anything was written;
     * false makes createJoin emit a plain join.
     */
    private interface IAdditionalCondition {
        boolean append(IRdmSqlBuilder b, String childAlias, String parentAlias);
    }

    /**
     * A join step that combines the previous step (t1) with joinedTableExpr (t2) on the key column
     * pairs, as a left or inner join. It is optionally restricted by additionalCondition or
     * limited to rows without joined rows.
     */
    private class Join implements IRdmStatements.IRdmSqlJoin, IJoin {

        private final Collection<IRdmTableNaturalColumn> joinedResultSetColumns;
        private final IRdmSqlBuilder joinedTableExpr;
        private final Collection<IRdmStatements.RdmJoinColumnPair> joinedColumns;
        private final IRdmStatements.IRdmSqlJoinSelectBuilder.IRdmAdditionalCondition additionalCondition;

        private final boolean returnOnlyWithNoJoinedRows;
        private final boolean leftJoin;

        private final Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

        Join(IRdmSqlBuilder joinedTableExpr, Collection<IRdmSelect.RdmSelectParameter> parameters, Collection<IRdmStatements.RdmJoinColumnPair> joinedColumns,
             Collection<IRdmTableNaturalColumn> joinedResultSetColumn, IRdmStatements.IRdmSqlJoinSelectBuilder.IRdmAdditionalCondition additionalCondition, final boolean leftJoin,
             final boolean returnOnlyWithNoJoinedRows) {
            if (parameters != null) {
                this.parameters.addAll(parameters);
            }

            this.returnOnlyWithNoJoinedRows = returnOnlyWithNoJoinedRows;
            this.leftJoin = leftJoin;
            this.joinedTableExpr = joinedTableExpr;
            this.joinedColumns = joinedColumns;
            this.joinedResultSetColumns = joinedResultSetColumn;
            this.additionalCondition = additionalCondition;
        }

        /**
         * Builds this join's step on top of firstTableJoin. It reads the mappings of all earlier
         * steps for its input columns and keys, so those steps must already be rendered and
         * registered.
         */
        public ICreateJoinResult createJoin(ICreateJoinResult firstTableJoin) {
            final IRdmSqlBuilder firstTableExpr = firstTableJoin.getTableExpression();
            final Collection<IRdmSelect.RdmSelectParameter> firstTableExprParameters = firstTableJoin.getParameters();

            final IRdmSqlBuilder joinBuilder = firstTableJoin.getTableExpression().createBuilder();

            final Collection<IRdmTableNaturalColumn> t1Columns = joinAppenderContainer.getPrevJoinColumns(this);
            final Collection<IRdmTableNaturalColumn> t1KeyColumns = new ArrayList<IRdmTableNaturalColumn>();
            final Collection<IRdmTableNaturalColumn> t2KeyColumns = new ArrayList<IRdmTableNaturalColumn>();
            // Each pair names a column of some earlier join, resolved to its name just before this
            // join, and a column of the joined expression. Both key lists are built in one loop,
            // so their positions pair up.
            for (IRdmStatements.RdmJoinColumnPair columnPair : joinedColumns) {
                t1KeyColumns.add(joinAppenderContainer.getAliasColumn((IJoin) columnPair.getAlias(), this, columnPair.getAliasColumn()));
                t2KeyColumns.add(columnPair.getColumn());
            }

            // The parentheses make the whole step a subquery that the next step uses as its t1.
            joinBuilder.append("(");
            final CreateJoinResult createJoinResult = RdmAdditionalConditionSqlJoinSelectBuilder.this.createJoin(joinBuilder, firstTableExpr, firstTableExprParameters, joinedTableExpr, parameters,
                    t1Columns, joinedResultSetColumns, t1KeyColumns, t2KeyColumns, leftJoin, returnOnlyWithNoJoinedRows, new IAdditionalCondition() {
                        public boolean append(IRdmSqlBuilder b, String childAlias, String parentAlias) {
                            return appendOnlyWithNoJoinedRowsCondition(b);
                        }
                    });
            joinBuilder.append(")");

            // Registered only after rendering, so lookups for this join made while its own step
            // renders throw; later steps find its names here.
            joinAppenderContainer.register(this, createJoinResult.getResultColumnsToAliases());

            return new ICreateJoinResult() {
                public IRdmSqlBuilder getTableExpression() {
                    return createJoinResult.getB();
                }

                public Collection<IRdmSelect.RdmSelectParameter> getParameters() {
                    return createJoinResult.getParameters();
                }
            };
        }

        /**
         * With no condition the result is false, which makes createJoin emit the plain join.
         */
        private boolean appendOnlyWithNoJoinedRowsCondition(IRdmSqlBuilder b) {
            if (additionalCondition != null) {
                return additionalCondition.append(b, this);
            }
            return false;
        }

        public Collection<IRdmTableNaturalColumn> getColumns() {
            return joinedResultSetColumns;
        }

        public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
            return joinAppenderContainer.getAliasColumn(this, column);
        }

        public ICreateJoinResult appendTo(ICreateJoinResult firstTableExpr) {
            return createJoin(firstTableExpr);
        }

        /**
         * Follows the same rule as MainJoin.appendColumn. Example: asked with upToJoin set to this
         * join, column k is written as p.k; asked for a later join, it is written as c followed by
         * its renamed name such as t2.
         */
        public void appendColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn column, IRdmStatements.IRdmSqlJoin upToJoin) {
            final boolean[] outFoundInJoin = new boolean[1];

            final IRdmTableNaturalColumn aliasColumn = (this == upToJoin ? column : joinAppenderContainer.getAliasColumn(this, (IJoin) upToJoin, column, outFoundInJoin));

            b.append(this == upToJoin ? parentAlias : childAlias);
            b.append('.').append(aliasColumn);
        }
    }

    /**
     * Writes one join step into b: a select of t1 columns renamed with prefix c and t2 columns
     * renamed with prefix t, joined on the key lists. A non-empty additional condition wraps this
     * select so that each group of t1 rows sharing a key keeps only qualifying joined rows.
     * Returns b, the combined parameters and the renamings.
     */
    private CreateJoinResult createJoin(IRdmSqlBuilder b, IRdmSqlBuilder t1, Collection<IRdmSelect.RdmSelectParameter> parameters1,
                                        IRdmSqlBuilder t2, Collection<IRdmSelect.RdmSelectParameter> parameters2,
                                        Collection<IRdmTableNaturalColumn> t1Columns, Collection<IRdmTableNaturalColumn> t2Columns,
                                        Collection<IRdmTableNaturalColumn> t1KeyColumns, Collection<IRdmTableNaturalColumn> t2KeyColumns,
                                        boolean leftJoin, boolean returnOnlyWithNoJoinedRows, final IAdditionalCondition additionCondtion) {
        // One shared counter numbers both sides. With t1Columns iterated as id, name and t2Columns
        // as x, the names are c0, c1 and t2, all unique within the step.
        final ColumnToAliasMapping resultColumnsToAliases = new ColumnToAliasMapping();
        for (IRdmTableNaturalColumn t1Column : t1Columns) {
            resultColumnsToAliases.registerResultColumn1(t1Column);
        }
        for (IRdmTableNaturalColumn t2Column : t2Columns) {
            resultColumnsToAliases.registerResultColumn2(t2Column);
        }

        final IRdmSqlBuilder addCondB = b.createBuilder();
        // The condition is rendered into its own builder first because whether it is empty decides
        // the shape of the statement, and its text is inserted twice below. When it returns false,
        // only the plain join is emitted, with no wrapper.
        final boolean additionConditionNotEmpty = additionCondtion.append(addCondB, childAlias, parentAlias);


        // The wrapper re-selects the carried-over columns from j unchanged and gates the joined
        // columns on the condition flag.
        if (additionConditionNotEmpty) {
            b.append(" select ");
            for (IRdmTableNaturalColumn t1Column : t1Columns) {
                b.append(JOIN_ALIAS).append(".").append(resultColumnsToAliases.getAliasColumn(t1Column)).append(",");
            }

            GwtIterableUtils.appendJoinCollection(b, t2Columns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn t2Column) {
                    // A joined column keeps its value only on rows where the condition held. On
                    // the one row kept for a group with no qualifying row, it becomes null, so
                    // that row looks unmatched.
                    b.append("case when ").append(JOIN_ALIAS).append('.').append(CONDITION_COLUMN).append(" = ").append(CONDITION_TRUE_LITERAL);
                    b.append(" then ").append(JOIN_ALIAS).append('.').append(resultColumnsToAliases.getAliasFirstColumn(t2Column)).append(" else null end as ");
                    b.append(resultColumnsToAliases.getAliasFirstColumn(t2Column));
                }
            });


            b.append(" from (");
        }


        // Inner select: t1 columns are read under childAlias and t2 columns under parentAlias,
        // each renamed so names from the two sides cannot clash.
        b.append("select ");
        for (IRdmTableNaturalColumn t1Column : t1Columns) {
            b.append(childAlias).append(".").append(t1Column).append(" as ").append(resultColumnsToAliases.getAliasColumn(t1Column)).append(",");
        }

        GwtIterableUtils.appendJoinCollection(b, t2Columns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn t2Column) {
                b.append(parentAlias).append(".").append(t2Column).append(" as ").append(resultColumnsToAliases.getAliasFirstColumn(t2Column));
            }
        });

        if (additionConditionNotEmpty) {
            // Numbering the rows of each key group lets the wrapper keep exactly one row for a
            // group where nothing qualifies. Because the order keys equal the partition keys, all
            // rows of a group tie, and which row gets 1 is not determined.
            b.append(",").append("row_number() over (partition by ");
            GwtIterableUtils.appendJoinCollection(b, t1KeyColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                    b.append(childAlias).append('.').append(c);
                }
            });
            b.append(" order by ");
            GwtIterableUtils.appendJoinCollection(b, t1KeyColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                    b.append(childAlias).append('.').append(c);
                }
            });
            b.append(") as ").append(RC_COLUMN).append(",");

            // Ordering by the partition keys makes every row of a group a peer, so the default
            // window frame spans the whole group. The max is then 1 when any row of the group
            // meets the condition, else 0. The condition text is inserted here and again below, so
            // it must be valid twice in one select.
            b.append("max(case when (").append(addCondB).append(") then ").append(CONDITION_TRUE_LITERAL).append(" else ").append(CONDITION_FALSE_LITERAL);
            b.append(" end) over (partition by ");
            GwtIterableUtils.appendJoinCollection(b, t1KeyColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                    b.append(childAlias).append('.').append(c);
                }
            });
            b.append(" order by ");
            GwtIterableUtils.appendJoinCollection(b, t1KeyColumns, ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
                public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
                    b.append(childAlias).append('.').append(c);
                }
            });
            b.append(") as ").append(CONDITION_SUM_COLUMN).append(",");


            // Per-row flag: 1 where this row meets the condition.
            b.append(" case when (").append(addCondB).append(") then ").append(CONDITION_TRUE_LITERAL).append(" else ").append(CONDITION_FALSE_LITERAL).append(" end as ").append(CONDITION_COLUMN);
        }

        // t1 gets childAlias and t2 gets parentAlias, matching the aliases appendColumn writes for
        // the previous step and the joined expression.
        b.append(" from ").append(t1).append(" ").append(childAlias);
        b.append(leftJoin ? " left join " : " inner join ").append(t2).append(" ").append(parentAlias).append(" on ");
        final Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
        // parameters1 comes before parameters2 because t1 is written before t2 in the text.
        parameters.addAll(parameters1);
        parameters.addAll(parameters2);
        // Each t1 key is paired with the next t2 key, so both key lists need the same length and
        // order. The on clause is the and of these equalities, e.g. c.c0 = p.k.
        final Iterator<IRdmTableNaturalColumn> t2KeyColumnsIterator = t2KeyColumns.iterator();
        GwtIterableUtils.appendJoinCollection(b, t1KeyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {
            public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn t1KeyColumn) {
                final IRdmTableNaturalColumn t2KeyColumn = t2KeyColumnsIterator.next();
                b.append(childAlias).append(".").append(t1KeyColumn).append(" = ").append(parentAlias).append(".").append(t2KeyColumn);
            }
        });

        // Per group of previous rows sharing the key, the wrapper keeps rows whose first key is
        // null, the rows where the condition holds if any row of the group satisfies it (cs = 1),
        // and otherwise only the row numbered 1. Example: key k with three joined rows of which
        // one satisfies the condition keeps that one row; with none satisfying, it keeps one row
        // whose joined columns the outer case sets to null. An inner join keeps no such row, and a
        // join asking only for rows with no joined rows keeps only those rows.
        if (additionConditionNotEmpty) {
            b.append(") ").append(JOIN_ALIAS).append(" where ").append(JOIN_ALIAS).append('.');
            // The null test uses the wrapper name of the first key column, looked up among the
            // t1-side renamings.
            final IRdmTableNaturalColumn t1KeyColumn = t1KeyColumns.iterator().next();
            b.append(resultColumnsToAliases.getAliasColumn(t1KeyColumn)).append(" is null ");
            if (!returnOnlyWithNoJoinedRows) {
                b.append(" or (").append(JOIN_ALIAS).append('.').append(CONDITION_COLUMN).append(" = ").append(CONDITION_TRUE_LITERAL);
                b.append(" and ").append(JOIN_ALIAS).append('.').append(CONDITION_SUM_COLUMN).append(" = ").append(CONDITION_TRUE_LITERAL).append(")");
            }
            if (leftJoin) {
                b.append(" or (").append(JOIN_ALIAS).append('.').append(CONDITION_SUM_COLUMN).append(" = ").append(CONDITION_FALSE_LITERAL);
                b.append(" and ").append(JOIN_ALIAS).append('.').append(RC_COLUMN).append(" = ").append("1").append(")");
            }
        } else if (returnOnlyWithNoJoinedRows) {
            // Without a condition, rows that found no joined row are recognised by a null first t2
            // key column.
            b.append(" where ").append(parentAlias).append('.').append(t2KeyColumns.iterator().next()).append(" is null");
        }

        // b is returned without its closing parenthesis; Join.createJoin appends it.
        return new CreateJoinResult(b, parameters, resultColumnsToAliases);
    }

    /**
     * Bundles the rendered text, its parameters in text order, and the renamings of one join step.
     */
    private static class CreateJoinResult {
        private final Collection<IRdmSelect.RdmSelectParameter> parameters;
        private final IRdmSqlBuilder b;
        private final ColumnToAliasMapping resultColumnsToAliases;

        public Collection<IRdmSelect.RdmSelectParameter> getParameters() {
            return parameters;
        }

        public IRdmSqlBuilder getB() {
            return b;
        }

        CreateJoinResult(IRdmSqlBuilder b, Collection<IRdmSelect.RdmSelectParameter> parameters, ColumnToAliasMapping resultColumnsToAliases) {
            super();
            this.b = b;
            this.parameters = parameters;
            this.resultColumnsToAliases = resultColumnsToAliases;
        }

        public ColumnToAliasMapping getResultColumnsToAliases() {
            return resultColumnsToAliases;
        }

    }

    /**
     * Renamings produced by one join step, with the t1 side and the t2 side in separate maps, so
     * the same column object on both sides keeps two distinct names.
     */
    private class ColumnToAliasMapping {
        /**
         * Shared by both prefixes and never reset, so every name in one mapping gets a distinct
         * number.
         */
        private int aliasCounter = 0;
        /**
         * firstColumnToAliasColumn holds the joined (t2) columns; otherColumnToAliasColumn holds
         * the columns carried over from the previous step (t1).
         */
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> firstColumnToAliasColumn = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();
        private final Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> otherColumnToAliasColumn = new HashMap<IRdmTableNaturalColumn, IRdmTableNaturalColumn>();

        public IRdmTableNaturalColumn registerResultColumn2(IRdmTableNaturalColumn column) {
            return registerResultColumn("t", column, firstColumnToAliasColumn);
        }

        public IRdmTableNaturalColumn registerResultColumn1(IRdmTableNaturalColumn column) {
            return registerResultColumn(childAlias, column, otherColumnToAliasColumn);
        }

        private IRdmTableNaturalColumn registerResultColumn(String prefix, IRdmTableNaturalColumn column, Map<IRdmTableNaturalColumn, IRdmTableNaturalColumn> columnToAliasColumn) {
            // The alias keeps the type and size type of the source column, and only the name
            // changes; e.g. prefix t with counter 2 gives t2.
            final IRdmTableNaturalColumn aliasColumn = persistenceLayer.createNaturalColumn1(prefix + aliasCounter++, column.getType(), column.getDbSizeType());
            columnToAliasColumn.put(column, aliasColumn);
            return aliasColumn;
        }

        /**
         * Returns null for a column this step did not carry over.
         */
        public IRdmTableNaturalColumn getAliasColumn(IRdmTableNaturalColumn column) {
            return otherColumnToAliasColumn.get(column);
        }

        public IRdmTableNaturalColumn getAliasFirstColumn(IRdmTableNaturalColumn column) {
            return firstColumnToAliasColumn.get(column);
        }

        /**
         * Builds a new list on each call, joined-side names first; within each side the order
         * follows the map.
         */
        public Collection<IRdmTableNaturalColumn> getColumns() {
            final Collection<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
            columns.addAll(firstColumnToAliasColumn.values());
            columns.addAll(otherColumnToAliasColumn.values());

            return columns;
        }
    }
}
