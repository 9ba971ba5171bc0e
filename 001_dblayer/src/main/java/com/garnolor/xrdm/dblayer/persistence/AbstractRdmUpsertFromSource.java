/*
 * Writes a sequence of rows into a table through a batch insert statement that a subclass-supplied
 * provider creates. For each row, execute builds a map from every configured column to that row's
 * value and passes it to the statement, then closes the statement whether or not the inserts
 * succeed.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractRdmUpsertFromSource implements IRdmInsertFromSource {

  protected final IRdmPhysicalTable table;
  protected final IRdmTableNaturalColumn[] columns;
  protected final IRdmStatements defaultInsertStatementProvider;
  protected final int batchSize;

  private final InsertStmtProvider stmtProvider;

  protected AbstractRdmUpsertFromSource(IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns,
      IRdmStatements defaultInsertStatementProvider, int batchSize, InsertStmtProvider stmtProvider) {
    this.table = table;
    this.columns = columns;
    this.defaultInsertStatementProvider = defaultInsertStatementProvider;
    this.batchSize = batchSize;
    this.stmtProvider = stmtProvider;
  }

  @Override
  public void execute(Iterable<IRdmInsertRow> rows) {
    // A new statement is taken on each execute call, and the finally block closes it even when a
    // row's insert throws, so no statement outlives the call.
    IRdmBatchInsertStmt insertStmt = stmtProvider.provide();
    try {
      for (IRdmInsertRow row : rows) {
        insertStmt.insert(createValues(row));
      }
    } finally {
      insertStmt.close();
    }
  }

  /**
   * Holds one entry per configured column, including those for which the row returns null; the
   * same column listed twice in the array produces a single entry.
   */
  private Map<IRdmTableNaturalColumn, Object> createValues(IRdmInsertRow row) {
    Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
    for (IRdmTableNaturalColumn column : columns) {
      col2values.put(column, row.getValue(column));
    }
    return col2values;
  }

  protected static interface InsertStmtProvider {
    public IRdmBatchInsertStmt provide();
  }
}
