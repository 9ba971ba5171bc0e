/*
 * Deletes single rows by row id, or all rows.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmDeleteStmt {

  public void delete(Long rid);

  public void deleteAll();

}
