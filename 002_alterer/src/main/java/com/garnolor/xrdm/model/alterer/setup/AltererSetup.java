package com.garnolor.xrdm.model.alterer.setup;

import com.garnolor.xrdm.model.alterer.hints.AlterHintsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Physical database model alterer setup.
 * 
 * @param <V> model version class
 */
public class AltererSetup<V, T> {
    /**
     * Null means no model exists yet, for example a new database. The target version is expected
     * to be set.
     */
    private final V sourceVersion;
    private final V targetVersion;
    /**
     * Stays null until setAlterHints is called; callers must handle a setup without hints.
     */
    private AlterHintsModel alterHints;
    /**
     * These list instances are never replaced. The setters copy elements into them, so the lists
     * returned by the getters stay valid.
     */
    private List<EntityAlterConfig<T>> sourceEntities = new ArrayList<EntityAlterConfig<T>>();
    private List<EntityAlterConfig<T>> targetEntities = new ArrayList<EntityAlterConfig<T>>();

    /**
     * Create a new alteration setup.
     * 
     * @param sourceVersion source model version, null if model does not exist yet (eg. new database)
     * @param targetVersion target model version
     */
    public AltererSetup(V sourceVersion, V targetVersion) {
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
    }

    /**
     * Gets source model version. Null if source model does not exist yet.
     * 
     * @return source model version or null
     */
    public V getSourceVersion() {
        return sourceVersion;
    }

    /**
     * Gets target model version.
     * 
     * @return target model version
     */
    public V getTargetVersion() {
        return targetVersion;
    }

    /**
     * Gets alter-hints model.
     * 
     * @return alter-hints model or null
     */
    public AlterHintsModel getAlterHints() {
        return alterHints;
    }

    /**
     * Sets alterhint models.
     * 
     * @param alterHints new alterhints to use
     */
    public void setAlterHints(AlterHintsModel alterHints) {
        this.alterHints = alterHints;
    }

    /**
     * Gets all source model entities configs.
     * 
     * @return all source model entities.
     */
    public List<EntityAlterConfig<T>> getSourceEntities() {
        // Returns the live list, so changes to it change this setup.
        return sourceEntities;
    }

    /**
     * Sets new list of source configuration.
     * 
     * @param entities new source entities to migrate
     */
    public void setSourceEntities(List<EntityAlterConfig<T>> entities) {
        // Copies the elements, so later changes to the caller's list do not affect this setup.
        sourceEntities.clear();
        sourceEntities.addAll(entities);
    }

    /**
     * Gets all target entities.
     * 
     * @return all target entities
     */
    public List<EntityAlterConfig<T>> getTargetEntities() {
        return targetEntities;
    }

    /**
     * Sets new target entities.
     * 
     * @param entities new target entities
     */
    public void setTargetEntities(List<EntityAlterConfig<T>> entities) {
        // Same copy semantics as setSourceEntities.
        targetEntities.clear();
        targetEntities.addAll(entities);
    }

    /**
     * Adds new source entity.
     * 
     * @param config source entity to add.
     */
    public void addSourceEntity(EntityAlterConfig<T> config) {
        sourceEntities.add(config);
    }

    /**
     * Adds new target entity.
     * 
     * @param config target entity to add.
     */
    public void addTargetEntity(EntityAlterConfig<T> config) {
        targetEntities.add(config);
    }
}
