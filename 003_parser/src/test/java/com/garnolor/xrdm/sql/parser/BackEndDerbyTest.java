package com.garnolor.xrdm.sql.parser;

/**
 * concat is written with ||; a nested concat keeps its own operands.
 */
class BackEndDerbyTest extends BackEndDialect {
    BackEndDerbyTest() {
        super(RdmExprDatabaseType.DERBY,
                " ( (length( ( (T.NAME || '-')  || '!') )  > ?)  or  (T.CREATED_AT < CURRENT_TIMESTAMP) ) ");
    }
}
