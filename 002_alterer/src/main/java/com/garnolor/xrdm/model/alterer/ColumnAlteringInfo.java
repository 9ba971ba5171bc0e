/*
 * Immutable record of how one column changes between source and target: names, types, sizes, the
 * alter type and an optional column hint. hasNameAlter uses these fields to decide whether the
 * column counts as renamed.
 */
package com.garnolor.xrdm.model.alterer;

import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;

/**
 * Information about the alteration of columns in entities
 */
public class ColumnAlteringInfo<T> {
    private final String sourceName;
    private final String targetName;
    private final T sourceType;
    private final T targetType;
    private final Integer sourceSize;
    private final Integer targetSize;
    private final AlterType alterType;
    private final AlterHintsModel.ColumnHintModel hintModel;

    /**
     * Delegates with a null hint, so hasNameAlter then depends only on comparing the two names.
     */
    public ColumnAlteringInfo(String sourceName, T sourceType, Integer sourceSize, String targetColumnName,
            T targetType, Integer targetSize, AlterType convertType) {
        this(sourceName, sourceType, sourceSize, targetColumnName, targetType, targetSize, convertType, null);
    }

    public ColumnAlteringInfo(String sourceName, T sourceType, Integer sourceSize, String targetColumnName,
            T targetType, Integer targetSize, AlterType convertType, AlterHintsModel.ColumnHintModel hint) {
        this.sourceName = sourceName;
        this.targetName = targetColumnName;
        this.sourceType = sourceType;
        this.sourceSize = sourceSize;
        this.targetType = targetType;
        this.targetSize = targetSize;
        this.alterType = convertType;
        this.hintModel = hint;
    }

    public String getSourceColumnName() {
        return sourceName;
    }

    public T getSourceColumnType() {
        return sourceType;
    }

    public String getTargetColumnName() {
        return targetName;
    }

    public T getTargetColumnType() {
        return targetType;
    }

    public AlterType getAlterType() {
        return alterType;
    }

    public AlterHintsModel.ColumnHintModel getHintModel() {
        return hintModel;
    }

    public Integer getSourceColumnTypeSize() {
        return sourceSize;
    }

    public Integer getTargetColumnTypeSize() {
        return targetSize;
    }
    
    /**
     * Dos the alter task alters name of the column?
     * @return true when the column was renamed
     */
    public boolean hasNameAlter() {
        // Any hint counts as a rename. Without one, names are compared ignoring case: "Name" and
        // "NAME" give false, "a" and "b" give true. A null source name gives false. A non-null
        // source with a null target gives true.
        return hintModel != null || (sourceName != null && !sourceName.equalsIgnoreCase(targetName));
    }

}
