/*
 * Configures an upsert from a source by giving the base class a supplier that asks the statements
 * provider for an upsert over the given columns and key columns, using the same batch size.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public class RdmDefaultUpsertFromSource extends AbstractRdmUpsertFromSource {

  public RdmDefaultUpsertFromSource(final IRdmPhysicalTable table, final IRdmTableNaturalColumn[] columns,
                                    final IRdmTableNaturalColumn[] keyColumns, final IRdmStatements defaultInsertStatementProvider, final int batchSize) {
    super(table, columns, defaultInsertStatementProvider, batchSize, () -> {
      return defaultInsertStatementProvider.createUpsert(table, columns, keyColumns, batchSize);
    });
  }
}
