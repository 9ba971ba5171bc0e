package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition.RdmFilterOrderColumn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Database-specific paging. Parameters bound by setCounts, starting at currentParameterIndex, must line up
 * with the placeholders topSelect adds to the builder.
 */
public interface IRdmFilterDefinitionSpi {

  /**
   * Used to modify the count in select for paging
   */
  public IRdmSqlBuilder topSelect(String select, List<RdmFilterOrderColumn> orderBy, boolean pagingRequired, IRdmSqlBuilder builder);

  /**
   * Used to set variables to the count in select
   * 
   * @see #topSelect
   */
  public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex) throws SQLException;
}
