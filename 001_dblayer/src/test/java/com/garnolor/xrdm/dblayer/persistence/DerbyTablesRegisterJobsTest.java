/*
 * Runs the register jobs on embedded Derby. dataSource() is one database, created once in folder.
 * sameSchemaDataSource() is a new data source on that same folder. otherSchemaDataSource() is a
 * database in a second temporary folder, which serves as the other schema.
 */
package com.garnolor.xrdm.dblayer.persistence;

import java.nio.file.Path;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The register's jobs on an embedded Derby database in a temporary folder.
 */
class DerbyTablesRegisterJobsTest extends AbstractTablesRegisterJobsTest {

    @TempDir
    static Path folder;

    @TempDir
    static Path otherFolder;

    private static DataSource dataSource;

    @BeforeAll
    static void createDatabase() {
        dataSource = TestDatabases.derby(folder);
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected DataSource sameSchemaDataSource() {
        // Each call gives a new data source, but on the database in folder, so it shares the first
        // one's schema.
        return TestDatabases.derby(folder);
    }

    @Override
    protected DataSource otherSchemaDataSource() {
        return TestDatabases.derby(otherFolder);
    }
}
