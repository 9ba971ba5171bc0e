/*
 * Expects Oracle to keep concat and length and to write now() as SYSDATE.
 */
package com.garnolor.xrdm.sql.parser;

class BackEndOracleTest extends BackEndDialect {
    BackEndOracleTest() {
        super(RdmExprDatabaseType.ORACLE,
                " ( (length(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < SYSDATE) ) ");
    }
}
