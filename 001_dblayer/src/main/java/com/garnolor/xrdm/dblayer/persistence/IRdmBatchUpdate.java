/*
 * An executable statement that can also take SQL hints before it runs.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmBatchUpdate extends IRdmExecute {

  void hints(IRdmSqlHints hints);

}
