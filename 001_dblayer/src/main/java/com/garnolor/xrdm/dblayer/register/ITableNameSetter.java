/*
 * Callback that receives the name assigned to a table.
 */
package com.garnolor.xrdm.dblayer.register;

public interface ITableNameSetter {
    void setName(String name);
}
