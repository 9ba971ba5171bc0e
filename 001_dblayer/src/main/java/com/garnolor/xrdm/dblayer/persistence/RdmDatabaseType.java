/*
 * Enumerates the database kinds, one constant per supported product.
 */
package com.garnolor.xrdm.dblayer.persistence;

public enum RdmDatabaseType {
    ORACLE, MSSQL2012, MSSQL2005, DERBY, POSTGRES, TERADATA, DB2, H2
}
