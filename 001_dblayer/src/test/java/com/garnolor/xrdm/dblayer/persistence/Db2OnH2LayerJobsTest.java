package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.db2.RdmDb2PersistenceLayer;

/**
 * The layer's jobs for DB2, on H2 in MODE=DB2. The mode knows neither timestamp('...') nor labeled
 * durations such as (d) + 1 days.
 */
class Db2OnH2LayerJobsTest extends AbstractStandInLayerJobsTest {

    Db2OnH2LayerJobsTest() {
        super("DB2", RdmDb2PersistenceLayer.class, RdmDb2PersistenceLayer::new,
                "selectsByADateLiteralAndWritesADateAsText", "selectsByDatesShiftedByIncrementsOfDaysAndMonths");
    }
}
