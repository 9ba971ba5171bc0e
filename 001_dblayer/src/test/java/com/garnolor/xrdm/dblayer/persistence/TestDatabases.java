package com.garnolor.xrdm.dblayer.persistence;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.DataSource;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.h2.jdbcx.JdbcDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The databases the tests run on. PostgreSQL is reached at the URL of the system property
 * backend.postgres.url (default: this machine's server), as user backend.postgres.user.
 */
final class TestDatabases {
    private TestDatabases() {
    }

    /**
     * An embedded Derby database in the folder, made when first connected to.
     */
    static DataSource derby(Path folder) {
        System.setProperty("derby.stream.error.file", folder.resolve("derby.log").toString());
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(folder.resolve("db").toString());
        ds.setCreateDatabase("create");
        return ds;
    }

    /**
     * An embedded H2 database in memory, kept while the tests run, in the compatibility mode given
     * (e.g. PostgreSQL, Oracle, DB2, MSSQLServer; REGULAR for none).
     */
    static DataSource h2(String name, String mode) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1");
        return ds;
    }

    /**
     * A PostgreSQL schema of the test's own, made anew and empty, that connections work in.
     */
    static DataSource postgres(String schema) throws SQLException {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL(System.getProperty("backend.postgres.url", "jdbc:postgresql://localhost:5432/test"));
        ds.setUser(System.getProperty("backend.postgres.user", "postgres"));
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("drop schema if exists " + schema + " cascade");
            st.execute("create schema " + schema);
        }
        ds.setCurrentSchema(schema);
        return ds;
    }
}
