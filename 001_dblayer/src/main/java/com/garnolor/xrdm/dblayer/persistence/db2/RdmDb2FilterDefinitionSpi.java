/*
 * Builds the DB2 paging tail for a select and binds its two placeholders. topSelect appends the
 * order clause and, when paging is needed, " limit ? offset ? ". setCounts must then be called
 * with currentParameterIndex pointing at the first of these placeholders, because it binds the row
 * count before the offset.
 */
package com.garnolor.xrdm.dblayer.persistence.db2;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class RdmDb2FilterDefinitionSpi
        implements IRdmFilterDefinitionSpi {
    @Override
    public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders,
                                    boolean pagingRequired,
                                    IRdmSqlBuilder pb) {
        IRdmSqlBuilder topSql = pb.createBuilder();
        topSql.append(select);
        RdmSqlUtil.appendOrderClause(topSql, computedOrders);

        if (pagingRequired) {
            topSql.append(" limit ? offset ? ");
        }
        return topSql;
    }

    @Override
    public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex)
            throws SQLException {
        // Rows 11 to 20 give limit 10 and offset 10. The increments change only the local copy, so
        // the caller's index does not move.
        stmt.setInt(currentParameterIndex++, endRowIndex - startRowIndex + 1); // number of rows
        stmt.setInt(currentParameterIndex++, startRowIndex - 1); // offset
    }
}
