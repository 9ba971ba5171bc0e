package com.garnolor.xrdm.model.alterer.hints;

/**
 * Alter hint of one entity in the alter-hints file: it pairs a source entity with a renamed target
 * entity and holds the hints of its columns.
 */
public class RdmEntityAlterHint {
    private String sourceName;
    private String targetName;
    private RdmColumnAlterHint[] columns;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * @return hints for the entity's target columns, or null when there are none
     */
    public RdmColumnAlterHint[] getColumns() {
        return columns;
    }

    public void setColumns(RdmColumnAlterHint[] columns) {
        this.columns = columns;
    }
}
