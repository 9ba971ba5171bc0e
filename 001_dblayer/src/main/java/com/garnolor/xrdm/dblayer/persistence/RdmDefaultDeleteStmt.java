/*
 * Deletes rows from one table, either the single row whose key column equals a given id or every
 * row. It builds the SQL text and hands it to an execute object from the shared statements.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.sql.Connection;

import javax.sql.DataSource;

class RdmDefaultDeleteStmt extends AbstractStatementConnection implements IRdmDeleteStmt {

    /**
     * Column compared against the id in delete(Long).
     */
    private final IRdmTableNaturalColumn pkColumn;
    private final IRdmPhysicalTable table;

    RdmDefaultDeleteStmt(final IRdmPhysicalTable table, final IRdmTableNaturalColumn pkColumn, final DataSource dataSource, final ILogger logger,
            final IRdmStatementsInternal statements) {
        super(dataSource, logger, statements);
        this.table = table;
        this.pkColumn = pkColumn;
    }

    RdmDefaultDeleteStmt(final IRdmPhysicalTable table, final IRdmTableNaturalColumn pkColumn, final Connection conn, final ILogger logger,
            final IRdmStatementsInternal statements) {
        super(conn, logger, statements);
        this.pkColumn = pkColumn;
        this.table = table;
    }

    @Override
    public void delete(final Long id) {
        // The id binds at position 1, the only placeholder, and the key column's type selects the
        // conversion.
        final IRdmExecute execute = statements.createExecute(statements.createSqlBuilder().append("delete from ").append(table)
                .append(" where ").append(pkColumn).append(" = ? "));
        execute.setValue(1, id, pkColumn.getType());

        execute.execute();
    }

    @Override
    public void deleteAll() {
        // There is no where clause, so every row of the table is removed.
        final IRdmExecute execute = statements.createExecute(statements.createSqlBuilder().append("delete from ").append(table));

        execute.execute();
    }

}
