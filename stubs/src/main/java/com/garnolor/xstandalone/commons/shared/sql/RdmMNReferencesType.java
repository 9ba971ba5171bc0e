/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.shared.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The ids of the records an M:N reference points to, in the order given.
 */
public class RdmMNReferencesType {
    private final Collection<Long> ids;

    public RdmMNReferencesType(Collection<Long> ids) {
        this.ids = new ArrayList<>(ids);
    }

    public Collection<Long> getIds() {
        return ids;
    }

    /**
     * @return the ids joined by ';', e.g. "3;15;7"
     */
    @Override
    public String toString() {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(";"));
    }
}
