/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map holding a list of values for each key, in the order they were put.
 */
public class MultiHashMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    /**
     * Appends a value to the key's list.
     */
    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * @return the key's values, or null when the key has none
     */
    public List<V> get(Object key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }
}
