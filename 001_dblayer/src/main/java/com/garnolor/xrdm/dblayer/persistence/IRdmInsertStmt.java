/*
 * Inserts one row, given as a map from each column to its value.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Map;

public interface IRdmInsertStmt {

  public void insert(Map<IRdmTableNaturalColumn, Object> columns);

}
