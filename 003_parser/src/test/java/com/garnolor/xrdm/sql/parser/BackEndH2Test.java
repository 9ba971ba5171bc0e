/*
 * Expects H2 to keep concat and length and to write now() as CURRENT_TIMESTAMP.
 */
package com.garnolor.xrdm.sql.parser;

class BackEndH2Test extends BackEndDialect {
    BackEndH2Test() {
        super(RdmExprDatabaseType.H2,
                " ( (length(concat(concat(T.NAME,'-') ,'!') )  > ?)  or  (T.CREATED_AT < CURRENT_TIMESTAMP) ) ");
    }
}
