/*
 * Expects Teradata to keep concat and length but to write now() as CURRENT_DATE.
 */
package com.garnolor.xrdm.sql.parser;

class BackEndTeradataTest extends BackEndDialect {
    BackEndTeradataTest() {
        super(RdmExprDatabaseType.TERADATA,
                " ( (length(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < CURRENT_DATE) ) ");
    }
}
