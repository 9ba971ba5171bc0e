/*
 * Configures the SQL Server layer for MSSQL2012, using the Derby offset/fetch paging through
 * RdmMsSql2012FilterDefinitionSpi.
 */
package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.sql.parser.RdmExprDatabaseType;

import java.util.Optional;

public class RdmMsSql2012PersistenceLayer extends RdmMsSqlPersistenceLayer {
    public RdmMsSql2012PersistenceLayer(IRdmDataSource dataSource, ILogger logger,
                                        Optional<IRdmDataSource.IRdmAccessStrategyOverrider> accessStrategyOverrider) {
        // Apart from this filter SPI and the database type, it behaves exactly like the 2005
        // layer.
        super(dataSource, logger, new RdmMsSql2012FilterDefinitionSpi(), accessStrategyOverrider);
    }

    @Override
    public RdmExprDatabaseType getDatabaseType() {
        return RdmExprDatabaseType.MSSQL2012;
    }
}
