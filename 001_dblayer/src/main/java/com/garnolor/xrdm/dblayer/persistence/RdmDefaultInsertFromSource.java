package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Default insert from source using {@link IRdmStatements#createInsert(IRdmPersistenceLayer.IRdmPhysicalTable, IRdmTableNaturalColumn[], int)}.
 */
public class RdmDefaultInsertFromSource extends AbstractRdmUpsertFromSource
{
    /**
     * Constructor.
     *
     * @param table                      table to insert rows to
     * @param columns                    columns to related rr rows from the source
     * @param defaultInsertStatementProvider provider of the insert statement
     * @param batchSize                  batch size of the batch insert statement
     */
    public RdmDefaultInsertFromSource(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, IRdmStatements defaultInsertStatementProvider, int batchSize)
    {
        // The insert statement is supplied lazily by this lambda, which captures the same table,
        // columns and batch size given to the parent.
        super(table, columns, defaultInsertStatementProvider, batchSize, () -> defaultInsertStatementProvider.createInsert(table, columns, batchSize));
    }
}
