package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.oracle.RdmOraclePersistenceLayer;

/**
 * The layer's jobs for Oracle, on H2 in MODE=Oracle.
 */
class OracleOnH2LayerJobsTest extends AbstractStandInLayerJobsTest {

    OracleOnH2LayerJobsTest() {
        super("Oracle", RdmOraclePersistenceLayer.class, RdmOraclePersistenceLayer::new);
    }
}
