/*
 * Adapts columns and tables into IRdmSqlBuilderNamedItem objects, whose SQL name can be read and
 * set, and generates columns from a mixed array of columns or tables.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

public interface IRdmSqlBuilderNamedItemAdapter {

    public IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptColumn(IRdmTableNaturalColumn column);

    public IRdmSqlBuilder.IRdmSqlBuilderNamedItem adaptTable(IRdmPhysicalTable table);

    public IRdmTableNaturalColumn[] generateNonExistingColumns(Object[] columnsOrTables);
}
