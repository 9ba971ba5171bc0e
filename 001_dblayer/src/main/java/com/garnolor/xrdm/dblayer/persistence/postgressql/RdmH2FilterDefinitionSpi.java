/*
 * Builds a paged select in the "limit ? offset ?" form. The select text comes first, then its
 * order clause, then the two placeholders, which are added only when paging is required. setCounts
 * binds those placeholders from 1-based, inclusive row bounds.
 */
package com.garnolor.xrdm.dblayer.persistence.postgressql;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class RdmH2FilterDefinitionSpi implements IRdmFilterDefinitionSpi {

	@Override
	public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders, boolean pagingRequired, IRdmSqlBuilder pb) {
		IRdmSqlBuilder topSql=pb.createBuilder();
		topSql.append(select);
		RdmSqlUtil.appendOrderClause(topSql, computedOrders);
		if(pagingRequired){
			topSql.append(" limit ? offset ? ");
		}		
		return topSql;
	}

	@Override
	public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex) throws SQLException {		
		// The row count comes first to match the clause order, starting at the index after any
		// earlier parameters. For example, rows 11..20 give limit 20-11+1 = 10 and offset 11-1 =
		// 10.
		stmt.setInt(currentParameterIndex++, endRowIndex - startRowIndex + 1);
		stmt.setInt(currentParameterIndex++, startRowIndex - 1);		
	}

}
