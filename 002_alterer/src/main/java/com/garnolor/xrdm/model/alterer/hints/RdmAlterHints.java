package com.garnolor.xrdm.model.alterer.hints;

/**
 * main entry of alter-hints file.
 * 
 */
public class RdmAlterHints {
    /**
     * Entity hints in file order. loadHints iterates them and rejects duplicate source or target
     * names.
     */
    private RdmEntityAlterHint[] entities;

    /**
     * Gets all entities defined in the file.
     * 
     * @return all hints for particular entities.
     */
    public RdmEntityAlterHint[] getEntities() {
        return entities;
    }

    /**
     * Sets all hints for available entities.
     * 
     * @param entities all hints
     */
    public void setEntities(RdmEntityAlterHint[] entities) {
        this.entities = entities;
    }
}
