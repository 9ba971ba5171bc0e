/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one interface type, called all at once through a proxy.
 */
public class ListenerCollection<L> {
    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private final L proxy;

    public ListenerCollection(Class<L> listenerType) {
        proxy = listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            for (L l : listeners) {
                try {
                    method.invoke(l, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        }));
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    /**
     * @return an object whose every call goes to each listener in turn
     */
    public L getProxy() {
        return proxy;
    }
}
