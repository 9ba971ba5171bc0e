/*
 * Runs AbstractTablesRegisterJobsTest on PostgreSQL and supplies three data sources: the main one,
 * a second on the same schema and one on another schema.
 */
package com.garnolor.xrdm.dblayer.persistence;

import java.sql.SQLException;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeAll;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The register's jobs on PostgreSQL, in a schema of this class's own.
 */
class PostgresTablesRegisterJobsTest extends AbstractTablesRegisterJobsTest {

    private static PGSimpleDataSource dataSource;

    @BeforeAll
    static void createSchema() throws SQLException {
        // The cast holds because TestDatabases.postgres builds a PGSimpleDataSource, and the
        // concrete type keeps getURL within reach.
        dataSource = (PGSimpleDataSource) TestDatabases.postgres("register_jobs");
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected DataSource sameSchemaDataSource() {
        // A separate data source object, set up from the main source's URL.
        PGSimpleDataSource same = new PGSimpleDataSource();
        same.setURL(dataSource.getURL());
        return same;
    }

    @Override
    protected DataSource otherSchemaDataSource() throws SQLException {
        // Each call drops and re-creates register_jobs_other, empty.
        return TestDatabases.postgres("register_jobs_other");
    }
}
