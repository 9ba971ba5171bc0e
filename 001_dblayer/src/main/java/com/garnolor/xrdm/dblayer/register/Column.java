/*
 * Names a column by a logical name and its SQL name.
 */
package com.garnolor.xrdm.dblayer.register;

public class Column extends RenamedItem {
    Column(String name, String sqlName) {
        super(name, sqlName);
    }
}
