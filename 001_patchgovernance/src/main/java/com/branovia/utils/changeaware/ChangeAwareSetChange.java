package com.branovia.utils.changeaware;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// Net change of a set-valued property since its changes were last cleared: elements added and
// elements removed (adding back a removed element cancels the removal, and the other way round).
public class ChangeAwareSetChange<T> {

    private final Set<T> added = new LinkedHashSet<>();
    private final Set<T> removed = new LinkedHashSet<>();

    public void onAdd(T element) {
        if (!removed.remove(element)) {
            added.add(element);
        }
    }

    public void onRemove(T element) {
        if (!added.remove(element)) {
            removed.add(element);
        }
    }

    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty();
    }

    public Set<T> getAdded() {
        return Collections.unmodifiableSet(added);
    }

    public Set<T> getRemoved() {
        return Collections.unmodifiableSet(removed);
    }
}
