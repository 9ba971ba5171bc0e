/*
 * Declares, without implementing, how a provider maps columns to other columns and writes a select
 * for one long key value into a caller's builder.
 */
package com.garnolor.xrdm.dblayer.persistence.compare;

import com.garnolor.xrdm.dblayer.persistence.IRdmStatements;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;

public interface IRdmSelectProvider {

    IRdmTableNaturalColumn getDataColumn(IRdmTableNaturalColumn column);

    IRdmTableNaturalColumn getColumn(IRdmTableNaturalColumn column);

    /**
     * Returns nothing, so any select text it produces is read back from the passed builder.
     */
    void appendSelect(IRdmStatements.IRdmSqlSelectBuilder builder, long keyValue);

    public RdmTableNaturalColumnDescription getKeyColumn(RdmTableNaturalColumnDescription description);

}
