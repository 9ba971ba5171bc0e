/*
 * Fixed set of database product identifiers, with SQL Server listed per version.
 */
package com.garnolor.xrdm.sql.parser;

public enum RdmExprDatabaseType {

    ORACLE,
    MSSQL2012,
    MSSQL2005,
    DB2,
    DERBY,
    POSTGRES,
    H2,
    TERADATA

}
