package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.xrdm.dblayer.persistence.derby.RdmDerbyFilterDefinitionSpi;

/**
 * Top/offset implementation for MsSql 2012, reusing the Derby syntax for
 * offset/fetch.
 */
public class RdmMsSql2012FilterDefinitionSpi extends RdmDerbyFilterDefinitionSpi {
}
