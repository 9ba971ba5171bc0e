/*
 * Read access to what a select builder has gathered: the selected and ordering columns, its
 * RdmSelectParameter values, and the generated columns keyed by RdmGeneratedColumnNames.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmGeneratedColumnNames;
import com.garnolor.xrdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Collection;
import java.util.Map;

public interface IRdmSqlSelectBuilderInternals {

    public IRdmTableNaturalColumn[] getColumns();

    public IRdmTableNaturalColumn[] getOrderColumns();

    public Collection<RdmSelectParameter> getParameters();

    public Map<RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns();

}
