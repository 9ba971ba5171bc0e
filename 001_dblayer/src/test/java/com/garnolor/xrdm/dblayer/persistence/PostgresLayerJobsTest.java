/*
 * Runs the shared jobs of AbstractLayerJobsTest against a live PostgreSQL server and expects the
 * POSTGRES type and the PostgreSQL layer. It adds a schema-comparer check. The jobs schema is made
 * once before all tests, and after all tests it is dropped together with the comparer's two
 * schemas.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.xrdm.dblayer.persistence.postgressql.RdmPostgresqlPersistenceLayer;
import com.garnolor.xrdm.dblayer.register.IDataSourceSchemaComparer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.DataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layer's jobs on PostgreSQL, in schemas of this class's own that it drops at the end.
 */
class PostgresLayerJobsTest extends AbstractLayerJobsTest {

    private static DataSource dataSource;

    @BeforeAll
    static void createSchema() throws SQLException {
        dataSource = TestDatabases.postgres("jobs_pg");
    }

    @AfterAll
    static void dropSchemas() throws SQLException {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // Names every schema this class creates; if exists keeps the drop from failing when
            // one was never made, and cascade removes the tables inside.
            st.execute("drop schema if exists jobs_pg, jobs_pg_same, jobs_pg_other cascade");
        }
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected RdmDatabaseType expectedType() {
        return RdmDatabaseType.POSTGRES;
    }

    @Override
    protected Class<? extends IRdmPersistenceLayer> expectedLayer() {
        return RdmPostgresqlPersistenceLayer.class;
    }

    @Test
    void theSchemaComparerTellsDataSourcesOnOneSchemaFromThoseOnTwo() throws SQLException {
        DataSource same = TestDatabases.postgres("jobs_pg_same");
        // Each call drops and re-creates jobs_pg_same, so both sources lead to the same, empty
        // schema by name.
        DataSource sameAgain = TestDatabases.postgres("jobs_pg_same");
        IDataSourceSchemaComparer comparer = RdmDataSource.createSchemaComparer(same);
        assertTrue(comparer.sameSchema(same, sameAgain));
        // A schema made under another name must count as different.
        assertFalse(comparer.sameSchema(same, TestDatabases.postgres("jobs_pg_other")));
    }
}
