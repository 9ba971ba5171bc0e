/*
 * Contract for a pluggable insert-from-source factory tied to the SQL Server JDBC driver.
 * RdmMsSqlPersistenceLayer loads an implementation by reflection and asks isApplicable once, at
 * construction. If the answer is true, every createInsertFromSource call goes through it, with the
 * layer itself passed as persistenceLayer.
 */
package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmDataSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmInsertFromSource;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatementsInternal;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import javax.sql.DataSource;

public interface IRdmMsSqlJdbcDependantInsertFromSourceImlProvider {
    /**
     * Return true if this implementation is applicable for given setup.
     */
    boolean isApplicable(IRdmDataSource dataSource);

    /**
     * Create insert from source for specific setup.
     */
    IRdmInsertFromSource createInsertFromSource(DataSource dataSource, IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn[] columns, ILogger logger,
            IRdmStatementsInternal persistenceLayer, int batchSize);
}
