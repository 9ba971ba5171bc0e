package com.garnolor.xrdm.model.alterer;

import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;

import java.util.List;
import java.util.Map;

/**
 * Holds information about all input that is necessary for entity alteration
 */
public class EntityAlterationSetup<T> {
    private final Map<String, List<PhysicalDbTableInfo<T>>> targetTables;

    private final AlterHintsModel.EntityHintModel hint;
    private final String srcEntityName;
    private final String tgtEntityName;
    private final Map<String, List<PhysicalDbTableInfo<T>>> sourceTables;
    
    /**
     * The table maps are stored as given, not copied, so handles later set on their
     * PhysicalDbTableInfo entries are seen through this setup. The hint may be null when no hint
     * applies.
     */
    public EntityAlterationSetup(String srcEntity, Map<String, List<PhysicalDbTableInfo<T>>> sourceTables, String tgtEntity,
            Map<String, List<PhysicalDbTableInfo<T>>> targetTables, AlterHintsModel.EntityHintModel hint) {
        this.srcEntityName = srcEntity;
        this.sourceTables = sourceTables;
        this.tgtEntityName = tgtEntity;
        this.targetTables = targetTables;
        this.hint = hint;
    }

    public AlterHintsModel.EntityHintModel getHint() {
        return hint;
    }

    public Map<String, List<PhysicalDbTableInfo<T>>> getSourceTables() {
        return sourceTables;
    }
    
    public Map<String, List<PhysicalDbTableInfo<T>>> getTargetTables() {
        return targetTables;
    }

    /**
     * Get a name of source entity
     * @return a source entity name
     */
    public String getSrcEntityName() {
        return srcEntityName;
    }
    
    /**
     * Get a name of target entity
     * @return a target entity name
     */
    public String getTgtEntityName() {
        return tgtEntityName;
    }


}
