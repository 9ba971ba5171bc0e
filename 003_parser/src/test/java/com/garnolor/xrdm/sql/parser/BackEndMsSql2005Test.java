/*
 * Expects SQL Server 2005 to write length as LEN and now() as GETDATE().
 */
package com.garnolor.xrdm.sql.parser;

class BackEndMsSql2005Test extends BackEndDialect {
    BackEndMsSql2005Test() {
        super(RdmExprDatabaseType.MSSQL2005,
                " ( (LEN(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < GETDATE() ) ) ");
    }
}
