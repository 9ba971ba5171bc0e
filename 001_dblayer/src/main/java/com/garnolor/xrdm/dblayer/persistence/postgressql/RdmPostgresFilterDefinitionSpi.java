package com.garnolor.xrdm.dblayer.persistence.postgressql;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Builds a paged select in PostgreSQL's "offset ? limit ?" form. The order clause follows the
 * select, and the placeholders are appended only when paging is required. setCounts binds them
 * from 1-based, inclusive row bounds in that same order.
 */
public class RdmPostgresFilterDefinitionSpi implements IRdmFilterDefinitionSpi {

	@Override
	public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders, boolean pagingRequired, IRdmSqlBuilder pb) {
		IRdmSqlBuilder topSql=pb.createBuilder();
		topSql.append(select);
		RdmSqlUtil.appendOrderClause(topSql, computedOrders);
		if(pagingRequired){
			topSql.append(" offset ? limit ? ");
		}		
		return topSql;
	}

	@Override
	public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex)  throws SQLException {		
		// The offset comes first to match the clause. For example, rows 1..25 give offset 1-1 = 0
		// and limit 25-1+1 = 25.
		stmt.setInt(currentParameterIndex++, startRowIndex - 1);
		stmt.setInt(currentParameterIndex++, endRowIndex - startRowIndex + 1);
	}

}
