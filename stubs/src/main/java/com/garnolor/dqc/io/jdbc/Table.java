/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a database table, which a Connector creates: columns, primary key and
 * indices, in the order added.
 */
public class Table {
    private final String name;
    final List<Column> columns = new ArrayList<>();
    final List<String> primaryKey = new ArrayList<>();
    final List<Index> indices = new ArrayList<>();

    /**
     * A column: its name, the Java class of its values, its size (0: the default, -1: long text)
     * and whether it is NOT NULL.
     */
    public static class Column {
        final String name;
        final Class<?> javaType;
        final int size;
        final boolean required;

        Column(String name, Class<?> javaType, int size, boolean required) {
            this.name = name;
            this.javaType = javaType;
            this.size = size;
            this.required = required;
        }
    }

    /**
     * An index on columns, in the order added.
     */
    public static class Index {
        final String name;
        final boolean unique;
        final List<String> components = new ArrayList<>();

        Index(String name, boolean unique) {
            this.name = name;
            this.unique = unique;
        }

        public Index addComponent(String columnName) {
            components.add(columnName);
            return this;
        }
    }

    public Table() {
        this(null);
    }

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Column addColumn(String name, Class<?> javaType) {
        return addColumn(name, javaType, 0, false);
    }

    public Column addColumn(String name, Class<?> javaType, int size) {
        return addColumn(name, javaType, size, false);
    }

    public Column addColumn(String name, Class<?> javaType, boolean required) {
        return addColumn(name, javaType, 0, required);
    }

    public Column addColumn(String name, Class<?> javaType, int size, boolean required) {
        Column c = new Column(name, javaType, size, required);
        columns.add(c);
        return c;
    }

    /**
     * Adds a column to the primary key.
     */
    public void setPrimaryKeyColumn(String column) {
        primaryKey.add(column);
    }

    public Index addIndex(String name, boolean unique) {
        Index index = new Index(name, unique);
        indices.add(index);
        return index;
    }
}
