/*
 * Pairs a logical name with its SQL name, both lowercased on construction.
 */
package com.garnolor.xrdm.dblayer.register;

public abstract class RenamedItem {
    protected String name;
    protected String sqlName;

    public String getName() {
        return this.name;
    }

    public String getSqlName() {
        return this.sqlName;
    }

    RenamedItem(String name, String sqlName) {
        this.name = name.toLowerCase();
        this.sqlName = sqlName.toLowerCase();
    }


    @Override
    public String toString() {
        return name + ':' + sqlName;
    }

    /**
     * Null never matches, and the comparison ignores case.
     */
    boolean hasName(String name) {
        return name != null && name.equalsIgnoreCase(this.name);
    }

    /**
     * Only the prefix is lowercased here, because the stored name already is; so 'Ab' matches the
     * name 'abc'.
     */
    boolean hasPrefix(String prefix) {
        return prefix != null && this.name.startsWith(prefix.toLowerCase());
    }


}
