/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.util.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs the items of two collections: first the identical ones (the matcher says so), then those of
 * equal, non-null keys (matched, but changed); the rest stand on one side only. Input order is kept.
 */
public class Synchronizer<L, R> {
    private final IIdentityMatcher<L, R> matcher;
    private final ISyncKey<L, R, ?> key;

    public <K> Synchronizer(IIdentityMatcher<L, R> matcher, ISyncKey<L, R, K> key) {
        this.matcher = matcher;
        this.key = key;
    }

    public SyncResult<L, R> synchronize(Collection<L> left, Collection<R> right) {
        SyncResult<L, R> result = new SyncResult<>();
        List<L> lefts = new ArrayList<>();
        List<R> rights = new ArrayList<>(right);
        for (L l : left) {
            R identical = take(rights, r -> matcher.matches(l, r));
            if (identical != null) {
                result.identical.put(l, identical);
            } else {
                lefts.add(l);
            }
        }
        for (L l : lefts) {
            Object k = key.getLeftKey(l);
            R matched = k == null ? null : take(rights, r -> k.equals(key.getRightKey(r)));
            if (matched != null) {
                result.matched.put(l, matched);
            } else {
                result.onlyLeft.add(l);
            }
        }
        result.onlyRight.addAll(rights);
        return result;
    }

    private static <R> R take(List<R> items, java.util.function.Predicate<R> test) {
        for (Iterator<R> it = items.iterator(); it.hasNext();) {
            R r = it.next();
            if (test.test(r)) {
                it.remove();
                return r;
            }
        }
        return null;
    }

    /**
     * Tells whether two items are the same, with nothing to change between them.
     */
    public interface IIdentityMatcher<L, R> {
        boolean matches(L left, R right);
    }

    /**
     * Gives the key by which items of the two sides pair; a null key never pairs.
     */
    public interface ISyncKey<L, R, K> {
        K getLeftKey(L left);

        K getRightKey(R right);
    }

    /**
     * The outcome of {@link Synchronizer#synchronize}.
     */
    public static class SyncResult<L, R> {
        private final Map<L, R> identical = new LinkedHashMap<>();
        private final Map<L, R> matched = new LinkedHashMap<>();
        private final List<L> onlyLeft = new ArrayList<>();
        private final List<R> onlyRight = new ArrayList<>();

        public Map<L, R> getIdentical() {
            return identical;
        }

        public Map<L, R> getMatched() {
            return matched;
        }

        public Collection<L> getOnlyLeft() {
            return onlyLeft;
        }

        public Collection<R> getOnlyRight() {
            return onlyRight;
        }
    }
}
