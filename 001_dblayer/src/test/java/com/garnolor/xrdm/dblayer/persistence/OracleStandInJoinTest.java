/*
 * Checks that the Oracle layer, built straight over an in-memory H2 database in Oracle mode, gives
 * the expected joined rows from the shared join helper for two flag settings.
 */
package com.garnolor.xrdm.dblayer.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.xrdm.dblayer.persistence.oracle.RdmOraclePersistenceLayer;
import com.garnolor.xrdm.dblayer.register.TablesDbRegister;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * The Oracle layer's join, through RdmAdditionalConditionSqlJoinSelectBuilder, on H2 in Oracle
 * mode, which stands in for Oracle.
 */
class OracleStandInJoinTest {

    @Test
    void joinsASecondTableWithAConditionThroughTheAdditionalConditionBuilder() throws SQLException {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so tables survive between the helper's connections.
        ds.setURL("jdbc:h2:mem:oracle_join;MODE=Oracle;DB_CLOSE_DELAY=-1");
        // The Oracle layer is made with its own constructor, so H2 runs the Oracle layer's SQL.
        IRdmPersistenceLayer layer = new RdmOraclePersistenceLayer(new RdmDataSource(ds, new TablesDbRegister(ds)), new StdOutLogger(), Optional.empty());
        // These expected rows keep persons with no matching order, shown with null, and give ann
        // one row per matching order.
        assertEquals(List.of("1 ann 50", "1 ann 70", "2 bob null", "3 cy null", "4 dan 60"), AbstractLayerMoreJobsTest.joinPersonsToTheirBigOrders(ds, layer, true, false));
        // With the other flags only dan's row remains.
        assertEquals(List.of("4 dan 60"), AbstractLayerMoreJobsTest.joinPersonsToTheirBigOrders(ds, layer, false, true));
    }
}
