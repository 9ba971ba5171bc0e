/*
 * An IRdmSqlValueAdapter that also renders its own text and, given both operand nodes, appends a
 * suffix to a builder.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

public interface IRdmSqlOperator extends IRdmSqlValueAdapter {

    public String render();

    public IRdmSqlBuilder renderSuffix(RdmFilterDefinition.IRdmExpressionNode left, RdmFilterDefinition.IRdmExpressionNode right, IRdmSqlBuilder sql);
}
