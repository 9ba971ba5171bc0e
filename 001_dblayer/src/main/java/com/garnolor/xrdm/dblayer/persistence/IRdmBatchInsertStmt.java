/*
 * An insert statement that must be closed after its rows are inserted.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmBatchInsertStmt extends IRdmInsertStmt {

  void close();
}
