package com.garnolor.xrdm.model.alterer.setup;

import com.garnolor.xrdm.model.alterer.PhysicalDbTableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setup of alterer for an entity.
 * 
 * @param <T> table info class.
 */
public class EntityAlterConfig<T> {

    /**
     * Key used by addDefaultTableInfo and getDefaultTables.
     */
    public static final String KEY_DEFAULT = "_default";

    private final String name;
    /**
     * Maps a key to its tables in insertion order. A list is created only when a table is added,
     * so every key present has at least one table.
     */
    private final Map<String, List<PhysicalDbTableInfo<T>>> tables = new HashMap<String, List<PhysicalDbTableInfo<T>>>();

    /**
     * Creates a new alteration config.
     * 
     * @param name name of an entity
     */
    public EntityAlterConfig(String name) {
        this.name = name;
    }

    /**
     * Gets name of the entity.
     * 
     * @return name of the entity
     */
    public String getName() {
        return name;
    }

    /**
     * Returns all tables for the entity.
     * 
     * @return map of key to list of tables
     */
    public Map<String, List<PhysicalDbTableInfo<T>>> getTables() {
        // Returns the live map; changes to it change this config.
        return tables;
    }

    /**
     * Adds table info into alteration setup.
     * 
     * @param key key to which bind the table info
     * @param info table info to be added
     */
    public void addTableInfo(String key, PhysicalDbTableInfo<T> info) {
        List<PhysicalDbTableInfo<T>> list = ensureList(key);
        list.add(info);
    }

    /**
     * Creates and registers an empty list on first use of a key, so later adds append to the same
     * list.
     */
    private List<PhysicalDbTableInfo<T>> ensureList(String key) {
        List<PhysicalDbTableInfo<T>> list = tables.get(key);
        if (list == null) {
            list = new ArrayList<PhysicalDbTableInfo<T>>();
            tables.put(key, list);
        }
        return list;
    }

    /**
     * Adds table info into default key
     * 
     * @param info table information
     */
    public void addDefaultTableInfo(PhysicalDbTableInfo<T> info) {
        addTableInfo(KEY_DEFAULT, info);
    }

    /**
     * Returns default tables.
     * 
     * @return list of default tables, or null if no tables are defined.
     */
    public List<PhysicalDbTableInfo<T>> getDefaultTables() {
        // Null until addDefaultTableInfo has been called at least once.
        return tables.get(KEY_DEFAULT);
    }
}
