/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.core.sql.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Strings as VARCHAR.
 */
public class JdbcStringStrategy implements IJdbcIOStrategy {
    public static final JdbcStringStrategy INSTANCE = new JdbcStringStrategy();

    @Override
    public int getSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public Object fromResultSet(int index, ResultSet rs) throws SQLException {
        return rs.getString(index);
    }

    @Override
    public void toSqlStatement(int index, Object value, PreparedStatement st) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, (String) value);
        }
    }

    @Override
    public Object fromSqlStatement(int index, CallableStatement st) throws SQLException {
        return st.getString(index);
    }
}
