package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.derby.RdmDerbyPersistenceLayer;
import java.nio.file.Path;
import javax.sql.DataSource;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layer's jobs on an embedded Derby database in a temporary folder.
 */
class DerbyLayerJobsTest extends AbstractLayerJobsTest {

    @TempDir
    static Path folder;

    private static EmbeddedDataSource dataSource;

    @BeforeAll
    static void createDatabase() {
        System.setProperty("derby.stream.error.file", folder.resolve("derby.log").toString());
        dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName(folder.resolve("db").toString());
        dataSource.setCreateDatabase("create");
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
