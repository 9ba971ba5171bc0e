/*
 * Expects SQL Server 2012 to write length as LEN and now() as GETDATE().
 */
package com.garnolor.xrdm.sql.parser;

class BackEndMsSql2012Test extends BackEndDialect {
    BackEndMsSql2012Test() {
        super(RdmExprDatabaseType.MSSQL2012,
                " ( (LEN(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < GETDATE() ) ) ");
    }
}
