/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.resourcepool;

/**
 * A resource taken from a pool.
 */
public interface IResourceHandle<T> {
    T getResource();

    /**
     * Gives the resource back to the pool.
     */
    void dispose();
}
