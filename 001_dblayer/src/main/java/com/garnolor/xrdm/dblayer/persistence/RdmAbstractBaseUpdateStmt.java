/*
 * Base for update statements that holds what they need to build SQL: the destination table, the
 * source part, the where part and the SET column pairs. The two constructors do the same field
 * setup and differ only in whether they hand a DataSource or an existing Connection to the parent.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

/**
 * auxiliary class for RDM update statements
 */
public abstract class RdmAbstractBaseUpdateStmt extends AbstractStatementConnection {
    protected final IRdmStatements.RdmUpdatePart srcSql;
    protected final IRdmPersistenceLayer.IRdmPhysicalTable dstTable;
    /**
     * Filled by copying the constructor's collection, so later changes to the caller's collection
     * are not seen here. Passing null fails with a NullPointerException from addAll.
     */
    protected final Collection<IRdmStatements.RdmUpdateColumnsPair> setPairs = new ArrayList<>();
    protected final IRdmStatements.RdmUpdatePart whereClause;

    protected RdmAbstractBaseUpdateStmt(DataSource ds, IRdmPersistenceLayer.IRdmPhysicalTable dstTable, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
                                        Collection<IRdmStatements.RdmUpdateColumnsPair> setPairColumns, ILogger logger, IRdmStatementsInternal statements) {
        super(ds, logger, statements);
        this.dstTable = dstTable;
        this.srcSql = srcSql;
        this.whereClause = whereClause;
        setPairs.addAll(setPairColumns);
    }

    protected RdmAbstractBaseUpdateStmt(Connection conn, IRdmPersistenceLayer.IRdmPhysicalTable dstTable, IRdmStatements.RdmUpdatePart srcSql, IRdmStatements.RdmUpdatePart whereClause,
                                        Collection<IRdmStatements.RdmUpdateColumnsPair> setPairColumns, ILogger logger, IRdmStatementsInternal statements) {
        super(conn, logger, statements);
        this.dstTable = dstTable;
        this.srcSql = srcSql;
        this.whereClause = whereClause;
        setPairs.addAll(setPairColumns);
    }
}
