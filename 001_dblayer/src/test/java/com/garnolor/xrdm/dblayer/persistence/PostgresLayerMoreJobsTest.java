/*
 * Runs AbstractLayerMoreJobsTest on PostgreSQL in the schema more_jobs, which is made fresh before
 * all tests and dropped after them.
 */
package com.garnolor.xrdm.dblayer.persistence;

import java.sql.SQLException;
import javax.sql.DataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The layer's further jobs on PostgreSQL, in a schema of their own that is dropped afterwards.
 */
class PostgresLayerMoreJobsTest extends AbstractLayerMoreJobsTest {

    private static final String SCHEMA = "more_jobs";

    private static DataSource dataSource;

    @BeforeAll
    static void createSchema() throws SQLException {
        dataSource = TestDatabases.postgres(SCHEMA);
    }

    @AfterAll
    static void dropSchema() throws SQLException {
        // Plain drop without if exists, since createSchema has always made the schema by then.
        execute(dataSource, "drop schema " + SCHEMA + " cascade", false);
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected String expectedCompiledExpression() {
        // The exact text the compiled expression must equal on PostgreSQL, including its spacing.
        return " ( (length(concat(name,'-') )  > ?)  and  (created < CURRENT_TIMESTAMP) ) ";
    }
}
