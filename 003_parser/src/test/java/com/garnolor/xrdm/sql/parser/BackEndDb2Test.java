/*
 * Expects DB2 to keep concat and length and to write now() as CURRENT TIMESTAMP.
 */
package com.garnolor.xrdm.sql.parser;

class BackEndDb2Test extends BackEndDialect {
    BackEndDb2Test() {
        super(RdmExprDatabaseType.DB2,
                " ( (length(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < CURRENT TIMESTAMP) ) ");
    }
}
