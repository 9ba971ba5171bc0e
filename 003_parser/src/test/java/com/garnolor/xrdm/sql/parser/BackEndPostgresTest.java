/*
 * Expects PostgreSQL to keep concat and length and to write now() as CURRENT_TIMESTAMP.
 */
package com.garnolor.xrdm.sql.parser;

class BackEndPostgresTest extends BackEndDialect {
    BackEndPostgresTest() {
        super(RdmExprDatabaseType.POSTGRES,
                " ( (length(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < CURRENT_TIMESTAMP) ) ");
    }
}
