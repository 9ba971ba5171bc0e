/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the values of one column type over JDBC; SQL NULL is null.
 */
public interface IJdbcIOStrategy {
    /**
     * @return the java.sql.Types code of the values
     */
    int getSqlType();

    Object fromResultSet(int index, ResultSet rs) throws SQLException;

    void toSqlStatement(int index, Object value, PreparedStatement st) throws SQLException;

    Object fromSqlStatement(int index, CallableStatement st) throws SQLException;
}
