/*
 * Decides whether two data sources reach the same database schema, possibly by querying them.
 */
package com.garnolor.xrdm.dblayer.register;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface IDataSourceSchemaComparer {
    boolean sameSchema(DataSource dataSource, DataSource dataSource2) throws SQLException;
}
