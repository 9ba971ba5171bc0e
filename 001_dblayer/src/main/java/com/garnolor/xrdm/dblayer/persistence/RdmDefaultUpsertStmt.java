/*
 * Upserts rows from a source SQL fragment into a destination table in two statements. The first is
 * an insert fed by a select over the source. The second is an update of the non-key set columns on
 * rows matched through the key pairs. createColumns lines up source and destination columns index
 * by index, and execute builds the select text together with the parameters the source fragment
 * collects. The key pairs supply both the destination key columns given to the insert and the join
 * condition of the update.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class RdmDefaultUpsertStmt implements IRdmBatchUpdate {

    private final IRdmStatements statements;
    private final IRdmPersistenceLayer.IRdmPhysicalTable dst;
    /**
     * Pairs of a source column (getFrom) and a destination column (getTo); destinations are
     * compared with equals when set pairs are filtered and when the column lists are merged.
     */
    private final Collection<IRdmStatements.RdmUpdateColumnsPair> keyColumns;
    /**
     * Source-to-destination pairs to write; a pair whose destination is also a key destination
     * goes into the insert but is left out of the update.
     */
    private final Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns;
    /**
     * Source fragment that is appended after from in the insert's select, aliased a, and also
     * passed to the update as its source.
     */
    private final IRdmStatements.RdmUpdatePart srcSql;

    /**
     * Stores the collections as given, without copying, and reads them again on each call to
     * execute.
     */
    public RdmDefaultUpsertStmt(IRdmStatements statements, IRdmPersistenceLayer.IRdmPhysicalTable dst, IRdmStatements.RdmUpdatePart srcSql,
            Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, Collection<IRdmStatements.RdmUpdateColumnsPair> keyColumns) {
        this.statements = statements;
        this.dst = dst;
        this.srcSql = srcSql;
        this.setColumns = setColumns;
        this.keyColumns = keyColumns;
    }

    @Override
    public long execute() {
        // The two arrays are index-aligned: dstColumns[i] is filled from srcColumns[i], and the
        // loop below may replace entries of srcColumns.
        CreateColumnsMessenger createdColumns = createColumns();
        IRdmTableNaturalColumn[] dstColumns = createdColumns.dstColumns;
        IRdmTableNaturalColumn[] srcColumns = createdColumns.srcColumns;
        IRdmStatements.IRdmSqlSelectBuilder b = statements.createSqlSelectBuilder();
        b.append("select ");
        for (int i = 0; i < srcColumns.length; i++) {
            IRdmTableNaturalColumn srcColumn = srcColumns[i];
            b.append(i > 0 ? "," : "");
            // A source column selected a second time, for another destination column, is selected
            // under a generated name, so that the insert can tell the two apart.
            if (Arrays.asList(srcColumns).subList(0, i).contains(srcColumn)) {
                srcColumns[i] = b.generateNonExistingColumns("u", srcColumn.getType())[0];
                b.append(srcColumn).append(" as ");
            }
            b.append(b.registerColumn(srcColumns[i]));
        }
        b.append(" from ");
        // Parameter numbering starts at 1; srcSql writes its text and gathers its parameters into
        // allParameters, which are registered on the builder only after the text is complete.
        int index = 1;
        RdmSqlParameterValues allParameters = new RdmSqlParameterValues();
        index = srcSql.append(b, allParameters, index);
        b.append(" a ");
        allParameters.registerParameters(b);
        IRdmSelect select = statements.createSelect(b);
        // Destination key columns in keyColumns iteration order; the same array is given to both
        // the insert and the update.
        IRdmTableNaturalColumn[] keyColumnsForInsertingOnlyNonExistingColumns = createDstKeyColumns();
        select.insertIntoTable(dst, srcColumns, dstColumns, false, Optional.of(keyColumnsForInsertingOnlyNonExistingColumns));

        IRdmStatements.RdmUpdatePart whereClause = createWhereClause();
        // The update writes only set pairs whose destination is not a key destination, on rows
        // that satisfy the key join clause.
        statements.createUpdate(dst, srcSql, whereClause, setColumnsWithoutKeyColumns(), keyColumnsForInsertingOnlyNonExistingColumns).execute();
        return 0;
    }

    private Collection<IRdmStatements.RdmUpdateColumnsPair> setColumnsWithoutKeyColumns() {
        return setColumns.stream().filter(this::noKeyColumn).collect(Collectors.toList());
    }

    private boolean noKeyColumn(IRdmStatements.RdmUpdateColumnsPair setColumnPair) {
        // For example, set pairs {x->X, z->K} with key pairs {y->K} keep only x->X, because K is a
        // key destination.
        return !keyColumns.stream().anyMatch(p -> p.getTo().equals(setColumnPair.getTo()));
    }

    private IRdmStatements.RdmUpdatePart createWhereClause() {
        IRdmSqlBuilder b = statements.createSqlBuilder();
        // One equality per key pair, joined with and: keys {x->K, y->Y} give n.x = <dst>.K and n.y
        // = <dst>.Y.
        GwtIterableUtils.appendJoinCollection(b, keyColumns, " and ", (t, pair) -> {
            b.append("n.").append(pair.getFrom()).append(" = ").append(dst).append(".").append(pair.getTo());
        });
        return new IRdmStatements.RdmUpdatePart(b);
    }

    private IRdmTableNaturalColumn[] createDstKeyColumns() {
        // Sized from keyColumns and filled in its iteration order, keeping only the destination
        // side of each pair.
        IRdmTableNaturalColumn[] dstSetColumns = new IRdmTableNaturalColumn[keyColumns.size()];
        int i=0;
        for (IRdmStatements.RdmUpdateColumnsPair keyColumsPair : keyColumns) {
            dstSetColumns[i] = keyColumsPair.getTo();
            i++;
        }
        return dstSetColumns;
    }

    /**
     * Set pairs come first, then key pairs whose destination column is not already written. For
     * example, set {x->X} with keys {x->K, y->Y} gives src [x, x, y] and dst [X, K, Y].
     */
    private CreateColumnsMessenger createColumns() {
        Collection<IRdmTableNaturalColumn> dstColumns = new ArrayList<>();
        Collection<IRdmTableNaturalColumn> srcColumns = new ArrayList<>();
        for (IRdmStatements.RdmUpdateColumnsPair setColumnsPair : setColumns) {
            dstColumns.add(setColumnsPair.getTo());
            srcColumns.add(setColumnsPair.getFrom());
        }
        for (IRdmStatements.RdmUpdateColumnsPair setColumnsPair : keyColumns) {
            // contains relies on equals of the column objects; a key destination that a set pair
            // already fills is not listed a second time.
            if (!dstColumns.contains(setColumnsPair.getTo())) {
                dstColumns.add(setColumnsPair.getTo());
                srcColumns.add(setColumnsPair.getFrom());
            }
        }
        return new CreateColumnsMessenger(dstColumns.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY), srcColumns.toArray(IRdmTableNaturalColumn.EMPTY_ARRAY));
    }

    @Override
    public void setValue(int i, Object id, RdmColumnType type) {
    }

    @Override
    public void hints(IRdmSqlHints text) {
    }

    /**
     * Carries the two index-aligned arrays from createColumns back to execute.
     */
    private static class CreateColumnsMessenger {
        final IRdmTableNaturalColumn[] dstColumns;
        final IRdmTableNaturalColumn[] srcColumns;

        CreateColumnsMessenger(IRdmTableNaturalColumn[] dstColumns, IRdmTableNaturalColumn[] srcColumns) {
            this.dstColumns = dstColumns;
            this.srcColumns = srcColumns;
        }
    }
}
