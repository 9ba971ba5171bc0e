/*
 * SQL Server update statement that takes all statement building from RdmDefaultUpdateStmt and adds
 * only a trailing hints suffix. One constructor binds it to a transaction's connection and the
 * other to a data source used outside a transaction; RdmMsSqlPersistenceLayer uses both.
 */
package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlHints;
import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultTransaction;
import com.garnolor.xrdm.dblayer.persistence.RdmDefaultUpdateStmt;

import java.sql.Connection;
import java.util.Collection;

import javax.sql.DataSource;

public class RdmMsSqlUpdateStmt extends RdmDefaultUpdateStmt implements IRdmBatchUpdate {

    /**
     * Update running on the connection of the given transaction.
     */
    public RdmMsSqlUpdateStmt(final Connection conn, final IRdmPersistenceLayer.IRdmPhysicalTable dst, final IRdmStatements.RdmUpdatePart srcSql,
            final IRdmStatements.RdmUpdatePart whereClause, final Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, final ILogger logger,
            final RdmDefaultTransaction rdmDefaultTransaction) {
        super(conn, dst, srcSql, whereClause, setColumns, logger, rdmDefaultTransaction);
    }

    /**
     * Update running on a connection from the given data source.
     */
    public RdmMsSqlUpdateStmt(final DataSource dataSource, final IRdmPersistenceLayer.IRdmPhysicalTable dst, final IRdmStatements.RdmUpdatePart srcSql,
            final IRdmStatements.RdmUpdatePart whereClause, final Collection<IRdmStatements.RdmUpdateColumnsPair> setColumns, final ILogger logger,
            final RdmMsSqlPersistenceLayer persistenceLayer) {
        super(dataSource, dst, srcSql, whereClause, setColumns, logger, persistenceLayer);
    }

    /**
     * Append hint
     */
    @Override
    protected void appendAfterStatement(final IRdmSqlBuilder b) {
        // The inherited hints field goes to IRdmSqlHints.appendHint once the main statement text
        // has been written, so any hint trails the update.
        IRdmSqlHints.appendHint(hints, b);
    }
}
