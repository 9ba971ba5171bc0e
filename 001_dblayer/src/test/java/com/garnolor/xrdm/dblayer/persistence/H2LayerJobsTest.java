package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.xrdm.dblayer.persistence.h2.RdmH2PersistenceLayer;
import com.garnolor.xrdm.dblayer.register.IDataSourceSchemaComparer;
import java.sql.SQLException;
import java.util.Set;
import javax.sql.DataSource;
import org.junit.jupiter.api.Test;

/**
 * The layer's jobs on embedded H2 in its PostgreSQL mode, the only one besides Oracle's where the
 * H2 layer's to_timestamp runs. Its date increment, "+ interval '1 days'", runs in no mode of any
 * served H2 version.
 */
class H2LayerJobsTest extends AbstractLayerJobsTest {

    private static final DataSource DATA_SOURCE = TestDatabases.h2("jobs_h2", "PostgreSQL");

    @Override
    protected DataSource dataSource() {
        return DATA_SOURCE;
    }

    @Override
    protected RdmDatabaseType expectedType() {
        return RdmDatabaseType.H2;
    }

    @Override
    protected Class<? extends IRdmPersistenceLayer> expectedLayer() {
        return RdmH2PersistenceLayer.class;
    }

    @Override
    protected Set<String> unsupportedJobs() {
        return Set.of("selectsByDatesShiftedByIncrementsOfDaysAndMonths");
    }

    @Test
    void theSchemaComparerTellsDataSourcesOnOneDatabaseFromThoseOnTwo() throws SQLException {
        IDataSourceSchemaComparer comparer = RdmDataSource.createSchemaComparer(DATA_SOURCE);
        assertTrue(comparer.sameSchema(DATA_SOURCE, TestDatabases.h2("jobs_h2", "PostgreSQL")));
        assertFalse(comparer.sameSchema(DATA_SOURCE, TestDatabases.h2("jobs_h2_other", "PostgreSQL")));
    }
}
