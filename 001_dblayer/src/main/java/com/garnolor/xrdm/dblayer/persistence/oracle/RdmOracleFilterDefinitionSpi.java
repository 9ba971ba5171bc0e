/*
 * Wraps a built select in Oracle rownum paging and binds the page bounds. topSelect puts the order
 * clause inside the innermost subquery, so rownum numbers rows that are already sorted, and the
 * outer query filters on that number. setCounts then fills the two placeholders that topSelect
 * leaves.
 */
package com.garnolor.xrdm.dblayer.persistence.oracle;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Oracle implementation of {@link IRdmFilterDefinitionSpi}. 
 *
 */
public class RdmOracleFilterDefinitionSpi implements IRdmFilterDefinitionSpi {

	@Override
	public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders, boolean pagingRequired, IRdmSqlBuilder pb) {
		IRdmSqlBuilder topSql = pb.createBuilder();
		
		if (pagingRequired) {
			topSql.append("select * from (select a.*, rownum r_rownum from (");
			topSql.append(select);
			RdmSqlUtil.appendOrderClause(topSql, computedOrders);
			// The filter is on the alias r_rownum from the middle query, not on rownum directly.
			// Rownum starts at 1 and between is inclusive, so binding 11 and 20 returns ten rows,
			// the 11th through the 20th.
			topSql.append(") a) where r_rownum between ? and ?");
		} else {
			topSql.append(select);
			RdmSqlUtil.appendOrderClause(topSql, computedOrders);			
		}
		
		return topSql;
	}

	@Override
	public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex) throws SQLException {
		stmt.setInt(currentParameterIndex++, startRowIndex);
		stmt.setInt(currentParameterIndex++, endRowIndex);
	}
}
