/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * The metadata of the database behind a connection. Table names match in any case.
 */
public interface IDriverMetadata {
    /**
     * @return the database kind: ORACLE, POSTGRESQL, DB2, H2, MSSQL, DERBY or TERADATA, else the
     *         driver's product name
     */
    String getType();

    /**
     * @return the longest table name allowed, Integer.MAX_VALUE when there is no limit
     */
    int getMaxTableNameLength() throws SQLException;

    String getDefaultCatalogName() throws SQLException;

    String getDefaultSchemaName() throws SQLException;

    DatabaseMetaData getMetaData() throws SQLException;

    /**
     * @return the table of the default schema, or null when there is none
     */
    IDmdTableInfo getTableInfo(String tableName) throws SQLException;

    /**
     * Like DatabaseMetaData.getTables; a null name pattern or types takes all.
     */
    IDmdTableInfo[] searchTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException;

    /**
     * @return the columns of each table found, under the name as given
     */
    Map<String, Collection<IDmdColumn>> getColumnsForTables(String catalog, String schema, Collection<String> tableNames) throws SQLException;
}
