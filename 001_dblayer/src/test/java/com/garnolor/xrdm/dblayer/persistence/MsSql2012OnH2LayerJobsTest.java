package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.mssql.RdmMsSql2012PersistenceLayer;

/**
 * The layer's jobs for SQL Server 2012, on H2 in MODE=MSSQLServer. The mode refuses
 * convert(varchar, d, 120) and update ... from, which the updates and upserts with a source use.
 */
class MsSql2012OnH2LayerJobsTest extends AbstractStandInLayerJobsTest {

    MsSql2012OnH2LayerJobsTest() {
        super("MSSQLServer", RdmMsSql2012PersistenceLayer.class, RdmMsSql2012PersistenceLayer::new,
                "selectsByADateLiteralAndWritesADateAsText", "updatesRowsByAConditionAndFromASourceSelect", "upsertsRowsByKeyColumnsAndFromASourceSelect",
                "aTransactionKeepsItsRowsOnCommitAndUndoesThemOnRollbackAndDisposesWhatItHolds");
    }
}
