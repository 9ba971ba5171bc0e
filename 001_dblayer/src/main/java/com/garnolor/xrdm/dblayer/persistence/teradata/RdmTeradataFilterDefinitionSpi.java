/*
 * Wraps a select for Teradata, either appending the order clause or, when paging is needed,
 * numbering rows by that order and keeping one inclusive range of row numbers. setCounts binds the
 * range bounds into the two placeholders topSelect writes.
 */
package com.garnolor.xrdm.dblayer.persistence.teradata;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class RdmTeradataFilterDefinitionSpi implements IRdmFilterDefinitionSpi {

	@Override
	public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders,
			boolean pagingRequired, IRdmSqlBuilder pb) {
		IRdmSqlBuilder topSql = pb.createBuilder();
		// With paging, rows are numbered by the order clause and filtered with QUALIFY on two
		// placeholders, in r_rownum order; without paging, the order clause simply follows the select.
		if (pagingRequired) {
			topSql.append("select a.*, row_number() over (");
			RdmSqlUtil.appendOrderClause(topSql, computedOrders);
			topSql.append(") as r_rownum from (");
		}
		topSql.append(select);
		if (pagingRequired) {
			// Both bounds are inclusive, so start 11 and end 20 return ten rows, ordered by
			// r_rownum.
			topSql.append(") a qualify r_rownum between ? and ? order by r_rownum");
		} else {
			RdmSqlUtil.appendOrderClause(topSql, computedOrders);
		}
		return topSql;
	}

	

	@Override
	public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex)
			throws SQLException {
		// Start must fill the first placeholder and end the second, matching "between ? and ?" in
		// topSelect.
		stmt.setInt(currentParameterIndex++, startRowIndex);
		stmt.setInt(currentParameterIndex++, endRowIndex);
	}

}
