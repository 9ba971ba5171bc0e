/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.sql.DataSource;

/**
 * Data sources that log in with given credentials.
 */
public final class DataSourceImpl {
    private DataSourceImpl() {
    }

    /**
     * @return ds itself when user and password are both null, else a data source whose
     *         getConnection() logs in to ds with them
     */
    public static DataSource create(DataSource ds, String user, String password) {
        if (user == null && password == null) {
            return ds;
        }
        return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] {DataSource.class}, (p, m, args) -> {
            if (m.getName().equals("getConnection") && m.getParameterCount() == 0) {
                return ds.getConnection(user, password);
            }
            try {
                return m.invoke(ds, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
