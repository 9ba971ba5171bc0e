package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;
import javax.sql.DataSource;

/**
 * The layer's jobs for a database that has no server here: embedded H2 in the compatibility mode
 * that stands in for it, worked on through the dialect's own layer (detection would choose H2's).
 * Jobs whose dialect SQL the mode refuses are skipped.
 */
abstract class AbstractStandInLayerJobsTest extends AbstractLayerJobsTest {

    /**
     * A dialect layer's public constructor.
     */
    interface LayerConstructor {
        IRdmPersistenceLayer create(IRdmDataSource ds, ILogger logger, Optional<IRdmDataSource.IRdmAccessStrategyOverrider> overrider);
    }

    private final DataSource dataSource;
    private final Class<? extends IRdmPersistenceLayer> layerClass;
    private final LayerConstructor constructor;
    private final Set<String> unsupportedJobs;

    AbstractStandInLayerJobsTest(String mode, Class<? extends IRdmPersistenceLayer> layerClass, LayerConstructor constructor, String... unsupportedJobs) {
        this.dataSource = TestDatabases.h2("jobs_" + layerClass.getSimpleName(), mode);
        this.layerClass = layerClass;
        this.constructor = constructor;
        this.unsupportedJobs = Set.of(unsupportedJobs);
    }

    @Override
    protected DataSource dataSource() {
        return dataSource;
    }

    @Override
    protected RdmDatabaseType expectedType() {
        return RdmDatabaseType.H2;
    }

    @Override
    protected Class<? extends IRdmPersistenceLayer> expectedLayer() {
        return layerClass;
    }

    @Override
    protected IRdmPersistenceLayer layer() throws SQLException {
        return constructor.create(new RdmDataSource(dataSource, new TablesDbRegister(dataSource)), new StdOutLogger(), Optional.empty());
    }

    @Override
    protected Set<String> unsupportedJobs() {
        return unsupportedJobs;
    }
}
