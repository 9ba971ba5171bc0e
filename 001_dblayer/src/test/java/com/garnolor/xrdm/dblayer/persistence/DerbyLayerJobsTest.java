/*
 * Runs the jobs of AbstractLayerJobsTest on an embedded Derby database. It expects that database
 * to be detected as Derby and served by the Derby persistence layer. folder and dataSource are
 * static, so every test of the class shares one database, created once.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.derby.RdmDerbyPersistenceLayer;
import java.nio.file.Path;
import javax.sql.DataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layer's jobs on an embedded Derby database in a temporary folder.
 */
class DerbyLayerJobsTest extends AbstractLayerJobsTest {

    @TempDir
    static Path folder;

    private static DataSource dataSource;

    /**
     * Runs once before any test, after JUnit has filled the static folder.
     */
    @BeforeAll
    static void createDatabase() {
        dataSource = TestDatabases.derby(folder);
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected RdmDatabaseType expectedType() {
        return RdmDatabaseType.DERBY;
    }

    @Override
    protected Class<? extends IRdmPersistenceLayer> expectedLayer() {
        return RdmDerbyPersistenceLayer.class;
    }
}
