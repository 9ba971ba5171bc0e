package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xstandalone.commons.gwt.util.GwtIterableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Insert/update values from temporary to real table. This information is stored first into temporary table and
 * after that it put from temporary table into the real one
 */
public class RdmUpsertFromSourceUsingTempTable implements IRdmInsertFromSource {
    /**
     * Used only for inserting rows into the temp table.
     */
    private final int batchSize;
    private final IRdmPersistenceLayer.IRdmPhysicalTable dstTable;
    private final IRdmTableNaturalColumn[] keyColumns;
    /**
     * Each pair has the destination column as "from" and the temp column as "to", in destination
     * column order.
     */
    private final Collection<IRdmStatements.RdmUpdateColumnsPair> setFromTempToColumnPairs;
    /**
     * Built with the same lookup as the data columns, so a key column missing from the temp table
     * also fails construction.
     */
    private final Collection<IRdmStatements.RdmUpdateColumnsPair> keyColumnsColumnToTempColumn;
    private final IRdmStatements statements;
    private final IRdmStatements.RdmPhysicalTableColumnsSubset tempTableColumnsSubset;

    /**
     * Field order matters: the temp table, the key columns and the statements must be set before
     * the pair lists are built, because the helpers read them.
     */
    public RdmUpsertFromSourceUsingTempTable(
            ILogger logger, IRdmStatements statements,
            IRdmPersistenceLayer.IRdmPhysicalTable dstTable, IRdmTableNaturalColumn[] dstColumns, IRdmTableNaturalColumn[] keyColumns,
            Supplier<IRdmStatements.RdmPhysicalTableColumnsSubset> temporaryTableProvider, int batchSize,
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnToTempColumnComparer
    ) {
        // obtain the temporary table and its columns
        this.tempTableColumnsSubset = temporaryTableProvider.get();
        this.statements = statements;
        this.dstTable = dstTable;
        this.keyColumns = keyColumns;
        this.batchSize = batchSize;

        // prepare set from temp table to real table
        this.setFromTempToColumnPairs = createSetFromTempToColumnPairs(dstColumns, columnToTempColumnComparer);

        // prepare set from temp table to real table for key columns
        this.keyColumnsColumnToTempColumn = createKeyColumnsSet(columnToTempColumnComparer);
    }


    private Collection<IRdmStatements.RdmUpdateColumnsPair> createKeyColumnsSet(
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnToTempColumnComparer
    ) {
        return createSetFromTempToColumnPairs(this.tempTableColumnsSubset, this.keyColumns, columnToTempColumnComparer);

    }

    private Collection<IRdmStatements.RdmUpdateColumnsPair> createSetFromTempToColumnPairs(
            IRdmTableNaturalColumn[] dstColumns,
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnToTempColumnComparer
    ) {
        return createSetFromTempToColumnPairs(this.tempTableColumnsSubset, dstColumns, columnToTempColumnComparer);
    }

    /**
     * Gives one pair per destination column, and an empty array gives an empty collection.
     */
    private static Collection<IRdmStatements.RdmUpdateColumnsPair> createSetFromTempToColumnPairs(
            IRdmStatements.RdmPhysicalTableColumnsSubset tempTableColumnsSubset,
            IRdmTableNaturalColumn[] dstColumns,
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnToTempColumnComparer
    ) {
        Collection<IRdmStatements.RdmUpdateColumnsPair> result = new ArrayList<>();
        for (IRdmTableNaturalColumn dstColumn : dstColumns) {
            result.add(
                    new IRdmStatements.RdmUpdateColumnsPair(
                            dstColumn,
                            getTemporaryColumn(tempTableColumnsSubset, dstColumn, columnToTempColumnComparer)
                    )
            );
        }
        return result;
    }

    /**
     * Find temp table column corresponding to a real table column
     *
     * @param tempTableColumnsSubset                  information about temporary tables
     * @param dstColumn               column in real table
     * @param columnToTempColumnComparer comparer for comparing columns in real table to columns in temporary table in order to find corresponding columns
     * @return column in temporary table wich is related to passed column in real table
     */

    private static IRdmTableNaturalColumn getTemporaryColumn(
            IRdmStatements.RdmPhysicalTableColumnsSubset tempTableColumnsSubset,
            IRdmTableNaturalColumn dstColumn,
            BiFunction<IRdmTableNaturalColumn, IRdmTableNaturalColumn, Boolean> columnToTempColumnComparer) {

        // The first temp column the comparer accepts wins, so the order of getColumns decides
        // ties.
        for (IRdmTableNaturalColumn tempColumn : tempTableColumnsSubset.getColumns()) {
            // A null result from the comparer throws NullPointerException when unboxed.
            if (columnToTempColumnComparer.apply(dstColumn, tempColumn)) {
                return tempColumn;
            }
        }
        // Every destination and key column needs a temp counterpart, or construction throws here.
        throw new IllegalStateException();
    }

    /**
     * This runs in two steps: load all rows into the temp table in batches, then upsert them from
     * there into the destination, matching on the key pairs.
     */
    @Override
    public void execute(Iterable<IRdmInsertRow> newData) {
        // insert temp data from source
        this.statements.createInsertFromSource(
                this.tempTableColumnsSubset.getTable(),
                this.tempTableColumnsSubset.getColumns(),
                this.batchSize
        ).execute(newData);

        // prepare part of statement from source - this will be temp table
        IRdmSqlBuilder srcSqlB = this.statements.createSqlBuilder();
        srcSqlB.append(this.tempTableColumnsSubset.getTable());

        // prepare filter part joining key columns of old (o.) and new (n.) records
        IRdmSqlBuilder whereSql = this.statements.createSqlBuilder();
        GwtIterableUtils.appendJoinCollection(
                whereSql,
                this.keyColumnsColumnToTempColumn,
                " and ",
                (builder, columnPair) -> builder.append("o.")
                                                .append(columnPair.getFrom())
                                                .append(" = n.")
                                                .append(columnPair.getTo())
        );
        // The upsert source is only the temp table name.
        IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(
                srcSqlB
        );

        // insert or update data into real table
        this.statements.createUpsert(
                this.dstTable,
                srcSql,
                this.setFromTempToColumnPairs,
                this.keyColumnsColumnToTempColumn
        )
                       .execute();
    }
}
