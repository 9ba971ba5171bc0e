/*
 * Narrow internal view of the statement factory that extends the data source's access-strategy
 * overrider. It creates plain and select SQL builders and executes, adapts tables and columns into
 * builder items or into an ISqlColumn for a given table, and exposes the SQL operator factory.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.register.ISqlColumn;

public interface IRdmStatementsInternal extends IRdmDataSource.IRdmAccessStrategyOverrider {

    IRdmSqlBuilder createSqlBuilder();

    IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column);

    IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPersistenceLayer.IRdmPhysicalTable table);

    ISqlColumn adaptColumnToSqlColumn(IRdmPersistenceLayer.IRdmPhysicalTable table, IRdmTableNaturalColumn column);

    RdmSqlOperatorFactory getRdmSqlOperatorFactory();

    IRdmExecute createExecute(final IRdmSqlBuilder sql);

    IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder();
}
