/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.io.jdbc;

import javax.sql.DataSource;

/**
 * A Connector to an Apache Derby database, whose SQL types it knows before it is open.
 */
public class DerbyConnector extends Connector {
    public DerbyConnector(DataSource ds) {
        super(ds, DbType.DERBY);
    }
}
