/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.resourcepool;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of resources that a creator makes: idle ones are handed out again while usable and not
 * older than the maximal age (0: no limit), new ones are made while fewer than the maximal size
 * exist.
 */
public class ResourcesPool<T> {
    private final IResourceCreator<T> creator;
    private final ILogger logger;
    private final Deque<Idle> idle = new ArrayDeque<>();
    private int maxSize = Integer.MAX_VALUE;
    private int minSize;
    private long maxAge;
    private int running;
    private boolean started;

    private class Idle {
        final T resource;
        final long created;

        Idle(T resource, long created) {
            this.resource = resource;
            this.created = created;
        }
    }

    public ResourcesPool(IResourceCreator<T> creator, ILogger logger) {
        this.creator = creator;
        this.logger = logger;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    /**
     * @param maxAge milliseconds a resource may live; 0 for no limit
     */
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Makes the minimal number of resources.
     */
    public synchronized void start() throws PoolException {
        started = true;
        while (idle.size() < minSize) {
            idle.add(create());
        }
    }

    /**
     * @throws PoolException when the pool is stopped or all maxSize resources are handed out
     */
    public synchronized IResourceHandle<T> getResource() throws PoolException {
        if (!started) {
            throw new PoolException("The pool is not started.");
        }
        Idle taken = idle.poll();
        while (taken != null && (maxAge > 0 && System.currentTimeMillis() - taken.created > maxAge || !creator.isUsable(taken.resource))) {
            destroy(taken.resource);
            taken = idle.poll();
        }
        if (taken == null) {
            if (running + idle.size() >= maxSize) {
                throw new PoolException("All " + maxSize + " resources are in use.");
            }
            taken = create();
        }
        running++;
        Idle resource = taken;
        return new IResourceHandle<T>() {
            private boolean disposed;

            @Override
            public T getResource() {
                return resource.resource;
            }

            @Override
            public void dispose() {
                synchronized (ResourcesPool.this) {
                    if (!disposed) {
                        disposed = true;
                        running--;
                        if (started) {
                            idle.push(resource);
                        } else {
                            destroy(resource.resource);
                        }
                    }
                }
            }
        };
    }

    /**
     * @return the number of resources handed out and not yet given back
     */
    public synchronized int getRunningSize() {
        return running;
    }

    /**
     * Destroys the idle resources; those still handed out are destroyed when given back.
     */
    public synchronized void stop() {
        started = false;
        while (!idle.isEmpty()) {
            destroy(idle.poll().resource);
        }
    }

    private Idle create() throws PoolException {
        try {
            return new Idle(creator.createResource(), System.currentTimeMillis());
        } catch (Exception e) {
            throw new PoolException("Creating a resource failed.", e);
        }
    }

    private void destroy(T resource) {
        try {
            creator.disposeResource(resource);
        } catch (RuntimeException e) {
            logger.fatal("Disposing a resource failed.", e);
        }
    }
}
