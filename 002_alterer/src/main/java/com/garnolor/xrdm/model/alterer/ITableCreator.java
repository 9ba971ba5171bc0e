package com.garnolor.xrdm.model.alterer;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Interface used to manipulate with the tables of an existing target system during the alteration.
 */
public interface ITableCreator<T> {
    /**
     * Interface that can be used to perform operations on the provided table
     */
    public interface ITableHandle {
        /**
         * Get name of the table that can be used when inserting data into the table
         * 
         * @return name of the table that can be used when inserting data into the table
         */
        String getName();
    }

    /**
     * Get table with the provided information
     * 
     * @param tableInfo table information to get table
     * @return table the given table name
     * @throws SQLException
     */
    ITableHandle getTable(PhysicalDbTableInfo<T> tableInfo) throws SQLException;

    /**
     * Create support table for data migrations
     * 
     * @param tableInfo table information
     * @return handle to the table
     * @throws SQLException in case the creation fails
     */
    ITableHandle createTmpTable(PhysicalDbTableInfo<T> tableInfo) throws SQLException;

    /**
     * Drop table from the DB
     * 
     * @param table handle to the table
     * @throws SQLException in case the drop fails
     */
    void dropTable(ITableHandle table) throws SQLException;

    /**
     * Rename given table with new name and new structure
     * 
     * @param handle handle to the table that should be migrated
     * @param targetTable new name with new structure
     * @throws SQLException in case the alter fails
     */
    void renameTable(ITableHandle handle, PhysicalDbTableInfo<T> targetTable) throws SQLException;

    /**
     * Insert the data from one table to the another
     * 
     * @param source name of the table to get the data from
     * @param target name of the table to process data into
     * @param sourceColumns names of the source columns
     * @param targetColumns names of the target columns
     * @return number of inserted rows
     * @throws SQLException in case the insert fails
     */
    long insertIntoTable(ITableHandle source, ITableHandle target, Collection<String> sourceColumns,
            Collection<String> targetColumns) throws SQLException;
}
