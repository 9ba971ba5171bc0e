package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.mssql.RdmMsSql2005PersistenceLayer;

/**
 * The layer's jobs for SQL Server 2005, on H2 in MODE=MSSQLServer. The mode refuses
 * convert(varchar, d, 120) and update ... from, which the updates and upserts with a source use.
 */
class MsSql2005OnH2LayerJobsTest extends AbstractStandInLayerJobsTest {

    MsSql2005OnH2LayerJobsTest() {
        super("MSSQLServer", RdmMsSql2005PersistenceLayer.class, RdmMsSql2005PersistenceLayer::new,
                "selectsByADateLiteralAndWritesADateAsText", "updatesRowsByAConditionAndFromASourceSelect", "upsertsRowsByKeyColumnsAndFromASourceSelect",
                "aTransactionKeepsItsRowsOnCommitAndUndoesThemOnRollbackAndDisposesWhatItHolds");
    }
}
