/*
 * Configures the SQL Server layer for MSSQL2005. Paging comes from
 * RdmMsSql2005FilterDefinitionSpi, which numbers rows with row_number() and keeps a between range
 * of row numbers.
 */
package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;

import java.util.Optional;

public class RdmMsSql2005PersistenceLayer extends RdmMsSqlPersistenceLayer {
    public RdmMsSql2005PersistenceLayer(IRdmDataSource dataSource, ILogger logger,
                                        Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        // All other SQL generation is inherited unchanged from RdmMsSqlPersistenceLayer.
        super(dataSource, logger, new RdmMsSql2005FilterDefinitionSpi(), accessStrategyOverrider);
    }

    @Override
    public RdmExprDatabaseType getDatabaseType() {
        return RdmExprDatabaseType.MSSQL2005;
    }
}
