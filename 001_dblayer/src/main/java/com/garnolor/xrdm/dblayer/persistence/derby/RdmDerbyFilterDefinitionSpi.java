/*
 * Builds the Derby paging tail for a select and binds its placeholders. topSelect appends the
 * order clause and, when paging, " offset ? rows fetch next ? rows only". setCounts binds in that
 * order: offset first, then row count. Paging is only allowed when at least one order column
 * exists.
 */
package com.garnolor.xrdm.dblayer.persistence.derby;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class RdmDerbyFilterDefinitionSpi implements IRdmFilterDefinitionSpi {

    @Override
    public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex) throws SQLException {
        // Rows 1 to 25 give offset 0 and 25 rows. The ordering here is the reverse of DB2 because
        // the SQL tail is reversed.
        stmt.setInt(currentParameterIndex++, startRowIndex - 1); // offset
        stmt.setInt(currentParameterIndex++, endRowIndex - startRowIndex + 1); // number of rows
    }


    @Override
    public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders, boolean pagingRequired, IRdmSqlBuilder pb) {
        // When pagingRequired is true, an empty order list fails this assertion with "Internal
        // error.". Without paging, the list size is never checked.
        AssertUtil.assertTrue(!pagingRequired  || computedOrders.size() > 0, "Internal error.");

        IRdmSqlBuilder topSql = pb.createBuilder();
        topSql.append(select);

        RdmSqlUtil.appendOrderClause(topSql, computedOrders);

        if(pagingRequired){
            topSql.append(" offset ? rows fetch next ? rows only");
        }
        return topSql;
    }
}
