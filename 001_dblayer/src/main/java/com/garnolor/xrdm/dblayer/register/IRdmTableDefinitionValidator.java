/*
 * Rates table and column names; RegisterTools treats a null answer as undecided.
 */
package com.garnolor.xrdm.dblayer.register;

public interface IRdmTableDefinitionValidator {
    Boolean checkColumnName(String columnName);
    Boolean checkTableName(String tableName);
}
