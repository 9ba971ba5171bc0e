/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.resourcepool;

/**
 * Makes, checks and destroys the resources of a pool.
 */
public interface IResourceCreator<T> {
    T createResource() throws Exception;

    void disposeResource(T resource);

    /**
     * @return false if an idle resource must be destroyed instead of handed out again
     */
    boolean isUsable(T resource);
}
