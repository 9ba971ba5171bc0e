package com.garnolor.xrdm.dblayer.persistence.mssql;

import com.garnolor.xrdm.dblayer.persistence.IRdmFilterDefinitionSpi;
import com.garnolor.xrdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.xrdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Top/offset set implementation for MsSql 2005
 */
public class RdmMsSql2005FilterDefinitionSpi implements IRdmFilterDefinitionSpi {
    /**
     * With paging, the select is numbered by row_number() over the computed order, and rows are
     * kept by "r_rownum between ? and ?", in r_rownum order. Without paging, the select is only ordered and has no
     * placeholders.
     */
    @Override
    public IRdmSqlBuilder topSelect(String select, List<RdmFilterDefinition.RdmFilterOrderColumn> computedOrders, boolean pagingRequired, IRdmSqlBuilder pb) {
        final IRdmSqlBuilder topSql = pb.createBuilder();
        if (pagingRequired) {
            topSql.append("select * from (select a.*, row_number() over (");
            RdmSqlUtil.appendOrderClause(topSql, computedOrders);
            topSql.append(") r_rownum from (");
            topSql.append(select).append(") a) a where r_rownum between ? and ? order by r_rownum");
        } else {
            topSql.append(select);
            RdmSqlUtil.appendOrderClause(topSql, computedOrders);
        }
        return topSql;
    }

    /**
     * Binds start and then end to the two placeholders from topSelect, in that order. between is
     * inclusive, so start 1 and end 10 yields ten rows.
     */
    @Override
    public void setCounts(PreparedStatement stmt, int startRowIndex, int endRowIndex, int currentParameterIndex)
            throws SQLException {
        stmt.setInt(currentParameterIndex++, startRowIndex);
        stmt.setInt(currentParameterIndex++, endRowIndex);
    }
}
