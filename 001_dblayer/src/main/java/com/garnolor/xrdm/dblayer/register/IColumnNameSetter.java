/*
 * Records a column name per table and returns its SQL name.
 */
package com.garnolor.xrdm.dblayer.register;

public interface IColumnNameSetter {
    void setName(String tableName, String columnName);
    String getSqlName(String tableName);
}
