package com.garnolor.xrdm.model.alterer.hints;

/**
 * Alter hint of one target column: it is filled either from a source column (sourceName) or from an
 * SQL expression over the source columns (expression); permissionsFrom optionally names the column
 * whose permissions the target column takes.
 */
public class RdmColumnAlterHint {
    private String sourceName;
    private String expression;
    private String targetName;
    private String permissionsFrom;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getPermissionsFrom() {
        return permissionsFrom;
    }

    public void setPermissionsFrom(String permissionsFrom) {
        this.permissionsFrom = permissionsFrom;
    }
}
