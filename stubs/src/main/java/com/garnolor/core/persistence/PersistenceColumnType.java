/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.core.persistence;

import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * The column types of persisted values, each with its Java class and its JDBC strategy.
 */
public enum PersistenceColumnType {
    STRING(String.class, Types.VARCHAR),
    INTEGER(Integer.class, Types.INTEGER),
    LONG_INTEGER(Long.class, Types.BIGINT),
    DATETIME(Date.class, Types.TIMESTAMP),
    BOOLEAN(Boolean.class, Types.BOOLEAN),
    BIG_INTEGER(BigInteger.class, Types.DECIMAL),
    FLOAT(BigDecimal.class, Types.DOUBLE),
    BLOB(byte[].class, Types.BLOB);

    private final Class<?> typeClass;
    private final IJdbcIOStrategy strategy;

    PersistenceColumnType(Class<?> typeClass, int sqlType) {
        this.typeClass = typeClass;
        this.strategy = typeClass == String.class ? JdbcStringStrategy.INSTANCE : new Strategy(typeClass, sqlType);
    }

    /**
     * @return the class of the values: String, Integer, Long, Date (read as Timestamp), Boolean,
     *         BigInteger, BigDecimal or byte[]
     */
    public Class<?> getTypeClass() {
        return typeClass;
    }

    public IJdbcIOStrategy getAccessStrategy() {
        return strategy;
    }

    /**
     * Reads a column's value and turns it into the type's class, whatever number or large object
     * class the driver gives.
     */
    private static final class Strategy implements IJdbcIOStrategy {
        private final Class<?> type;
        private final int sqlType;

        Strategy(Class<?> type, int sqlType) {
            this.type = type;
            this.sqlType = sqlType;
        }

        @Override
        public int getSqlType() {
            return sqlType;
        }

        @Override
        public Object fromResultSet(int index, ResultSet rs) throws SQLException {
            return convert(type == Date.class ? rs.getTimestamp(index) : rs.getObject(index));
        }

        @Override
        public Object fromSqlStatement(int index, CallableStatement st) throws SQLException {
            return convert(type == Date.class ? st.getTimestamp(index) : st.getObject(index));
        }

        private Object convert(Object o) throws SQLException {
            if (o == null || type.isInstance(o)) {
                return o;
            } else if (type == Integer.class) {
                return ((Number) o).intValue();
            } else if (type == Long.class) {
                return ((Number) o).longValue();
            } else if (type == Boolean.class) {
                return ((Number) o).intValue() != 0;
            } else if (type == BigInteger.class) {
                return new BigDecimal(o.toString()).toBigInteger();
            } else if (type == BigDecimal.class) {
                return new BigDecimal(o.toString());
            }
            Blob blob = (Blob) o;
            return blob.getBytes(1, (int) blob.length());
        }

        @Override
        public void toSqlStatement(int index, Object value, PreparedStatement st) throws SQLException {
            if (type == byte[].class) {
                // a null through setNull(BLOB) fails on binary columns of other types (bytea)
                st.setBytes(index, (byte[]) value);
            } else if (value == null) {
                st.setNull(index, sqlType);
            } else if (type == Integer.class) {
                st.setInt(index, ((Number) value).intValue());
            } else if (type == Long.class) {
                st.setLong(index, ((Number) value).longValue());
            } else if (type == Boolean.class) {
                st.setBoolean(index, (Boolean) value);
            } else if (type == BigInteger.class) {
                st.setBigDecimal(index, new BigDecimal((BigInteger) value));
            } else if (type == BigDecimal.class) {
                st.setBigDecimal(index, (BigDecimal) value);
            } else {
                st.setTimestamp(index, new Timestamp(((Date) value).getTime()));
            }
        }
    }
}
