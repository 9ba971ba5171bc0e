/*
 * Records a new version of a table's content in a history table. For a change number hcn, the code
 * compares the rows of the select supplied by currentSelectProvider with the history rows valid at
 * hcn and writes the differences. execute first inserts a row for every key whose data is new or
 * changed; these rows are left open, with toHcn and to null. It also inserts an already closed row
 * for every key that has vanished from the current data. It then closes the previous open version
 * of each such key. Every statement is built by appending SQL text and its bind parameters to
 * builders taken from the transaction.
 */
package com.garnolor.xrdm.dblayer.persistence.compare;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class RdmHistoryCompareProducer {
    private final IRdmPersistenceLayer.IRdmPhysicalTable historyTable;
    private final IRdmSelectProvider currentSelectProvider;
    private final IRdmTableNaturalColumn fromColumn;
    private final IRdmTableNaturalColumn toColumn;
    private final IRdmTableNaturalColumn toHcnColumn;
    private final IRdmTableNaturalColumn hcnColumn;
    private final IRdmPersistenceLayer persistenceLayer;
    /**
     * Key columns of the history table in a fixed order; several methods pair them by index with
     * the matching columns of the current select.
     */
    private final RdmTableNaturalColumnDescription[] keyColumns;
    private final IRdmTableNaturalColumn usernameColumn;

    /**
     * Note the argument order: hcnColumn comes before toHcnColumn here, the reverse of the field
     * order.
     */
    public RdmHistoryCompareProducer(IRdmPersistenceLayer.IRdmPhysicalTable historyTable, IRdmTableNaturalColumn fromColumn, IRdmTableNaturalColumn toColumn, IRdmTableNaturalColumn hcnColumn, IRdmTableNaturalColumn toHcnColumn, IRdmTableNaturalColumn usernameColumn, RdmTableNaturalColumnDescription[] keyColumns, IRdmSelectProvider currentSelectProvider, IRdmPersistenceLayer persistenceLayer) {
        this.historyTable = historyTable;
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
        this.hcnColumn = hcnColumn;
        this.toHcnColumn = toHcnColumn;
        this.usernameColumn = usernameColumn;
        this.keyColumns = keyColumns;
        this.currentSelectProvider = currentSelectProvider;
        this.persistenceLayer = persistenceLayer;
    }

    /**
     * Insert must come first: updateFinishedRows finds the keys to close through the rows just
     * written at hcn. It also only looks at rows whose toHcn is still null, so that value must not
     * be set before the insert runs.
     */
    public void execute(IRdmTransaction tran, long hcn, Date from, IRdmPersistenceLayer persistenceLayer, CaseCapableString username) {
        insertChangedRows(tran, hcn, from, username);
        updateFinishedRows(tran, hcn, from);

    }

    /**
     * Closes superseded versions. Example: key 42 has an open version at hcn 5, and its data
     * changes at hcn 9. The insert adds a row (42, hcn 9). Here p finds the hcn 5 row and c finds
     * the hcn 9 row, so the source row carries toHcn 5. The update then sets the toHcn of row (42,
     * hcn 5) to 9 and its to to the given date.
     */
    private void updateFinishedRows(IRdmTransaction tran, final long hcn, final Date from) {
        final IRdmStatements.IRdmSqlSelectBuilder bs = tran.createSqlSelectBuilder();
        bs.append(" (select c.").append(hcnColumn).append(", c.").append(toColumn);
        for (RdmTableNaturalColumnDescription keyColumn : keyColumns) {
            bs.append(", c.").append(keyColumn.getColumn());
        }
        // The previous version's hcn is exposed under the toHcn name; the where clause below
        // matches it against the target row's hcn.
        bs.append(", p.").append(hcnColumn).append(" as ").append(toHcnColumn);
        bs.append(" from ");

        // p holds the open versions older than hcn. The comparison is strict, so rows inserted at
        // hcn itself are never closed here.
        bs.append("(select * from ").append(historyTable).append(" where ").append(hcnColumn).append(" < ? and ").append(toHcnColumn).append(" is null )");
        // Parameters are collected in the order their placeholders appear in the text: the two hcn
        // values first, then any from the p/c join, then those the current select registered on
        // bs, then any from the curr join.
        final Collection<IRdmSelect.RdmSelectParameter> srcSqlParameters = new ArrayList<>(IRdmSelect.RdmSelectParameter.parameters(hcn, hcnColumn.getType()));
        bs.append(" p left join ");
        // c holds only the rows written at hcn by insertChangedRows, one per changed, new or
        // vanished key.
        bs.append("(select * from ").append(historyTable).append(" where ").append(hcnColumn).append(" = ?) ");
        srcSqlParameters.addAll(IRdmSelect.RdmSelectParameter.parameters(hcn, hcnColumn.getType()));
        bs.append(" c on ");
        GwtIterableUtils.appendJoinArray(bs, keyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription,IRdmSqlBuilder>() {
            @Override
            public void append(final IRdmSqlBuilder b, RdmTableNaturalColumnDescription keyColumn) {
                appendEqualsCond(b, "p", keyColumn, "c", keyColumn, srcSqlParameters);
            }
        });
        bs.append(" left join ");
        appendCurrentSelect(hcn, bs);
        srcSqlParameters.addAll(bs.getParameters());
        bs.append(" on ");
        GwtIterableUtils.appendJoinArray(bs, keyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription,IRdmSqlBuilder>() {
            @Override
            public void append(final IRdmSqlBuilder b, RdmTableNaturalColumnDescription keyColumn) {
                appendEqualsCond(b, "p", keyColumn, "curr", currentSelectProvider.getKeyColumn(keyColumn), srcSqlParameters);
            }
        });
        // A row is kept when the key has a new version at hcn, or when curr has no row for it; an
        // unmatched left join leaves every curr column null.
        bs.append(" where c.").append(hcnColumn).append(" is not null or (");
        GwtIterableUtils.appendJoinArray(bs, keyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription,IRdmSqlBuilder>() {
            @Override
            public void append(final IRdmSqlBuilder b, RdmTableNaturalColumnDescription keyColumn) {
                b.append("curr.").append(currentSelectProvider.getKeyColumn(keyColumn).getColumn()).append(" is null");
            }
        });
        bs.append(")");
        bs.append(") ");


        final IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(bs, srcSqlParameters);

        final IRdmSqlBuilder b = tran.createSqlBuilder();
        final Collection<IRdmSelect.RdmSelectParameter> whereClauseParameters = new ArrayList<>();
        b.append(" (");
        GwtIterableUtils.appendJoinArray(b, keyColumns, " and ", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription,IRdmSqlBuilder>() {
            @Override
            public void append(final IRdmSqlBuilder b, RdmTableNaturalColumnDescription keyColumn) {
                // The update target has no alias, so the table is rendered through a fresh builder
                // and used as its own qualifier.
                String historyTableAlias = b.createBuilder().append(historyTable).getText();
                appendEqualsCond(b, historyTableAlias, keyColumn, "n", keyColumn, whereClauseParameters);
            }
        });
        // n names the source rows; the target row is the one whose hcn equals the previous version
        // number that the source carried as toHcn.
        b.append(" and ").append(historyTable).append(".").append(hcnColumn).append(" = n.").append(toHcnColumn);
        b.append(")");
        IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b, whereClauseParameters);

        List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<>();
        setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(toHcnColumn, new IRdmSelect.RdmSelectParameter(toHcnColumn.getType(), hcn)));
        setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(toColumn, new IRdmSelect.RdmSelectParameter(toColumn.getType(), from)));
        // One slot more than the key count, for hcnColumn: a key value alone can match several
        // versions, and key plus hcn picks out one row.
        IRdmTableNaturalColumn[] dstKeyColumns = new IRdmTableNaturalColumn[keyColumns.length + 1];
        int dstKeyColumnIndex = 0;
        for (RdmTableNaturalColumnDescription keyColumn : keyColumns) {
            dstKeyColumns[dstKeyColumnIndex] = keyColumn.getColumn();
            dstKeyColumnIndex++;
        }
        dstKeyColumns[dstKeyColumnIndex] = hcnColumn;
        tran.createUpdate(historyTable, srcSql, whereClause, setColumns, dstKeyColumns).execute();
    }

    /**
     * Pairs a history table column with its name in the current select. Both union branches use
     * these pairs, so their data columns come out in the same order.
     */
    private static class SelectAndTableColumn {
        private final IRdmTableNaturalColumn column;
        private final IRdmTableNaturalColumn selectColumn;

        SelectAndTableColumn(IRdmTableNaturalColumn column, IRdmTableNaturalColumn selectColumn) {
            this.column = column;
            this.selectColumn = selectColumn;
        }
    }

    /**
     * Builds a single insert ... select. Its inner union a has two branches: current rows that are
     * new or differ from the version valid at hcn, with toHcn and to null; and open versions whose
     * key is absent from curr, with toHcn set to hcn and to set to the given date. The outer
     * select adds username, hcn and from as literals.
     */
    private void insertChangedRows(IRdmTransaction tran, long hcn, Date from, CaseCapableString username) {
        final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
        // selectColumns and insertColumns grow in step, so index i of one is written into index i
        // of the other. The order also matches the column order of the select text: username, hcn,
        // toHcn, from, to, keys, data.
        Collection<IRdmTableNaturalColumn> selectColumns = new ArrayList<>();
        Collection<IRdmTableNaturalColumn> insertColumns = new ArrayList<>();
        Collection<SelectAndTableColumn> selectDataColumnsWithoutKeyColumns = new ArrayList<>();
        b.append("select ");

        // username literal
        IRdmTableNaturalColumn selectUsernameColumn = b.generateNonExistingColumns((usernameColumn.getName()), usernameColumn.getType())[0];
        persistenceLayer.appendLiteral(b, username, b.registerColumn(selectUsernameColumn), b.getParameters());
        b.append(" as ").append(selectUsernameColumn).append(",");
        selectColumns.add(selectUsernameColumn);
        insertColumns.add(usernameColumn);

        // hcn literal
        IRdmTableNaturalColumn selectHcnColumn = currentSelectProvider.getColumn(hcnColumn);
        selectColumns.add(selectHcnColumn);
        insertColumns.add(hcnColumn);
        persistenceLayer.appendLiteral(b, hcn, b.registerColumn(selectHcnColumn), b.getParameters());
        b.append(" as ").append(selectHcnColumn).append(",");

        // to hcn taken from the inner select
        IRdmTableNaturalColumn selectToHcnColumn = currentSelectProvider.getColumn(toHcnColumn);
        selectColumns.add(selectToHcnColumn);
        insertColumns.add(toHcnColumn);
        // toHcn and to are read from a rather than given as literals, because the two union
        // branches set them differently.
        b.append(b.registerColumn(selectToHcnColumn));
        b.append(" as ").append(selectToHcnColumn).append(",");

        // from literal
        IRdmTableNaturalColumn selectFromColumn = currentSelectProvider.getColumn(fromColumn);
        selectColumns.add(selectFromColumn);
        insertColumns.add(fromColumn);
        persistenceLayer.appendLiteral(b, from, b.registerColumn(selectFromColumn), b.getParameters());
        b.append(" as ").append(selectFromColumn).append(",");

        // to taken from the inner select
        IRdmTableNaturalColumn selectToColumn = currentSelectProvider.getColumn(toColumn);
        selectColumns.add(selectToColumn);
        insertColumns.add(toColumn);
        b.append(b.registerColumn(selectToColumn));
        b.append(" as ").append(selectToColumn);

        // Built in keyColumns order so that appendJoinPrevAndCurrent can pair both arrays by
        // index.
        final RdmTableNaturalColumnDescription[] selectKeyColumns = new RdmTableNaturalColumnDescription[keyColumns.length];
        int selectKeyColumnIndex = 0;
        for (RdmTableNaturalColumnDescription keyColumn : keyColumns) {
            RdmTableNaturalColumnDescription selectKeyColumn = currentSelectProvider.getKeyColumn(keyColumn);

            selectColumns.add(selectKeyColumn.getColumn());
            insertColumns.add(keyColumn.getColumn());

            b.append(",a.").append(b.registerColumn(selectKeyColumn.getColumn()));

            selectKeyColumns[selectKeyColumnIndex] = selectKeyColumn;
            selectKeyColumnIndex++;
        }

        // data columns
        for (IRdmTableNaturalColumn column : historyTable.getColumns()) {
            // History columns with no counterpart in the current select give null and are skipped.
            IRdmTableNaturalColumn selectColumn = currentSelectProvider.getDataColumn(column);
            if (selectColumn != null) {
                // Key columns were already added above; adding them again would insert into the
                // same column twice.
                if (isNotKeyColumn(column)) {
                    selectDataColumnsWithoutKeyColumns.add(new SelectAndTableColumn(column, selectColumn));
                    b.append(",a.").append(b.registerColumn(selectColumn));
                    selectColumns.add(selectColumn);
                    insertColumns.add(column);
                }
            }
        }
        b.append(" from (");
        b.append(" select ");
        GwtIterableUtils.appendJoinArray(b, selectKeyColumns, ",", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, RdmTableNaturalColumnDescription selectKeyColumn) {
                b.append("curr.").append(selectKeyColumn.getColumn());
            }
        });

        for (SelectAndTableColumn column : selectDataColumnsWithoutKeyColumns) {
            b.append(",").append("curr.").append(column.selectColumn);
        }

        b.append(",");
        persistenceLayer.appendNullLiteral(b, b.getParameters(), selectToHcnColumn);
        b.append(" as ").append(selectToHcnColumn).append(",");
        persistenceLayer.appendNullLiteral(b, b.getParameters(), selectToColumn);
        b.append(" as ").append(selectToColumn);

        b.append(" from ");

        appendCurrentSelect(hcn, b);

        b.append("  left join ");
        appendPreviousSelect(hcn, b);

        appendJoinPrevAndCurrent(b, selectKeyColumns);

        // A current row is kept when no previous version is valid at hcn (the first key is null
        // after the unmatched left join), or when the equality over all mapped columns fails.
        b.append(" where prev.").append(keyColumns[0].getColumn()).append(" is null or (");
        b.append(" not (");

        // All mapped columns are compared here, key columns included, unlike
        // selectDataColumnsWithoutKeyColumns.
        List<IRdmTableNaturalColumn> cols = new ArrayList<>();
        List<IRdmTableNaturalColumn> selectCols = new ArrayList<>();
        for (IRdmTableNaturalColumn column : historyTable.getColumns()) {
            IRdmTableNaturalColumn selectColumn = currentSelectProvider.getDataColumn(column);
            if (selectColumn != null) {
                cols.add(column);
                selectCols.add(selectColumn);
            }
        }
        persistenceLayer.appendEqualsCond(b, (bExpr, parameters) -> bExpr.append("prev"), (bExpr, parameters) -> bExpr.append("curr"), cols.toArray(new IRdmTableNaturalColumn[0]), selectCols.toArray(new IRdmTableNaturalColumn[0]), null, true);
        b.append("))");
        b.append(" union all select ");

        // rows from prev which do not exist in curr
        GwtIterableUtils.appendJoinArray(b, keyColumns, ",", new GwtIterableUtils.IRdmItemAppender<RdmTableNaturalColumnDescription, IRdmSqlBuilder>() {
            @Override
            public void append(IRdmSqlBuilder b, RdmTableNaturalColumnDescription keyColumn) {
                b.append("prev.").append(keyColumn.getColumn()).append(" as ").append(currentSelectProvider.getKeyColumn(keyColumn).getColumn());
            }
        });
        for (SelectAndTableColumn column : selectDataColumnsWithoutKeyColumns) {
            b.append(",").append("prev.").append(column.column).append(" as ").append(column.selectColumn);
        }
        b.append(",");
        persistenceLayer.appendLiteral(b, hcn, b.registerColumn(selectToHcnColumn), b.getParameters());
        b.append(" as ").append(selectToHcnColumn).append(",");
        persistenceLayer.appendLiteral(b, from, selectToColumn, b.getParameters());
        b.append(" as ").append(selectToColumn);
        b.append(" from ");

        appendPreviousSelect(hcn, b);

        b.append("  left join ");
        appendCurrentSelect(hcn, b);

        appendJoinPrevAndCurrent(b, selectKeyColumns);

        // Only open previous versions are closed; a version that already carries a toHcn is not
        // written again.
        b.append(" where curr.").append(selectKeyColumns[0].getColumn()).append(" is null and prev.").append(toHcnColumn).append(" is null");
        b.append(") a");

        IRdmSelect insertSelect = tran.createSelect(b);
        insertSelect.insertIntoTable(historyTable, selectColumns.toArray(new IRdmTableNaturalColumn[0]), insertColumns.toArray(new IRdmTableNaturalColumn[0]), false, Optional.empty());
    }

    /**
     * Compares by name against the key column names of the current select, not of the history
     * table. A history column is treated as a key when its name equals one of them.
     */
    private boolean isNotKeyColumn(IRdmTableNaturalColumn historyTableColumn) {
        for (RdmTableNaturalColumnDescription kc : keyColumns) {
            RdmTableNaturalColumnDescription selectKeyColumn = currentSelectProvider.getKeyColumn(kc);
            if (selectKeyColumn.getName().equals(historyTableColumn.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the prev and curr subqueries key by key; keyColumns[i] is paired with
     * selectKeyColumns[i], so both arrays must have the same length and order.
     */
    private void appendJoinPrevAndCurrent(IRdmStatements.IRdmSqlSelectBuilder b, RdmTableNaturalColumnDescription[] selectKeyColumns) {
        b.append(" on ");
        boolean first = true;
        for (int i = 0; i < keyColumns.length; i++) {
            if (first) {
                first = false;
            } else {
                b.append(" and ");
            }
            RdmTableNaturalColumnDescription keyColumn = keyColumns[i];
            RdmTableNaturalColumnDescription selectKeyColumn = selectKeyColumns[i];
            appendEqualsCond(b, "prev", keyColumn, "curr", selectKeyColumn, b.getParameters());
        }
    }

    /**
     * In SQL a null never equals a null, so nullable keys, of any type, are compared so that two
     * null keys match. Only column1's nullability decides which form is used.
     */
    private void appendEqualsCond(IRdmSqlBuilder b, String alias1, RdmTableNaturalColumnDescription column1, String alias2, RdmTableNaturalColumnDescription column2, Collection<IRdmSelect.RdmSelectParameter> parameters) {
        if (column1.isNullable()) {
            persistenceLayer.appendEqualsCond(b, (e, p) -> e.append(alias1), (e, p) -> e.append(alias2), column1.getColumn(), column2.getColumn(), parameters, true);
        } else {
            // Non-nullable form, for example "prev.ID = curr.ID"; it adds no parameters.
            b.append(alias1).append(".").append(column1.getColumn()).append(" = ").append(alias2).append(".").append(column2.getColumn());
        }
    }

    /**
     * Wraps the provider's select in parentheses and aliases it curr. Every query here refers to
     * the current data through that alias.
     */
    private void appendCurrentSelect(long hcn, IRdmStatements.IRdmSqlSelectBuilder b) {
        b.append("(");
        IRdmStatements.IRdmSqlSelectBuilder bSelect = b.createSqlBuilder(false);
        currentSelectProvider.appendSelect(bSelect, hcn);
        b.append(bSelect);
        b.append(") curr ");
    }

    /**
     * Selects the history rows valid at hcn: those with hcn at or below the given value and with
     * toHcn either null or above it. Example: a row with hcn 3 and toHcn 7 is seen for hcn 3 to 6,
     * but not for 7.
     */
    private void appendPreviousSelect(long hcn, IRdmStatements.IRdmSqlSelectBuilder b) {
        b.append("(select h.* from ").append(historyTable).append(" h where ");
        b.append(hcnColumn).append(" <= ");
        persistenceLayer.appendLiteral(b, hcn, hcnColumn, b.getParameters());
        b.append(" and (").append(toHcnColumn).append(" is null or ");
        persistenceLayer.appendLiteral(b, hcn, toHcnColumn, b.getParameters());
        b.append(" < ").append(toHcnColumn).append(")) prev ");
    }
}
