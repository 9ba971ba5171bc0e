/*
 * A bulk insert fed by rows that supply a value for any requested column.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public interface IRdmInsertFromSource {

  interface IRdmInsertRow {

    public Object getValue(IRdmTableNaturalColumn column);
  }

  public void execute(Iterable<IRdmInsertRow> rows);

}
