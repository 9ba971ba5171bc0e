/*
 * Reports the database type and its name-length limits for tables and columns.
 */
package com.garnolor.xrdm.dblayer.persistence;

public interface IRdmDbInfo {

  public RdmDatabaseType getDatabaseType();

  public int getMaxTableNameLength();

  public int getMaxColumnNameLength();
}
