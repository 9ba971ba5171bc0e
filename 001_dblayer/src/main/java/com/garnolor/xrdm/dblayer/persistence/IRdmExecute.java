/*
 * A statement whose parameters are set by index and type, then executed for a long result.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmExecute {

  public long execute();

  public void setValue(int index, Object value, RdmColumnType type);

}
