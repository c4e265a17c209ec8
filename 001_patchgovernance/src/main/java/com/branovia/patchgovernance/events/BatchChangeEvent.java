/*
 * Gives Spring application events a shared way to carry a batch of items. Subclasses bind E to
 * their own class, as ComputerUpdateStatusesChangeEvent and PgComputerChangeEvent do, and
 * hasChanges lets a caller check for an empty batch.
 */
package com.branovia.patchgovernance.events;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Items of one kind added, changed or removed, published in one batch. Lists that nothing was
 * appended to stay null. The setters return the event's own type, so callers can chain them.
 */
@Getter
public abstract class BatchChangeEvent<T, E extends BatchChangeEvent<T, E>> extends ApplicationEvent {

    private List<T> added;
    private List<T> changed;
    private List<T> removed;

    protected BatchChangeEvent(Object source) {
        super(source);
    }

    /**
     * Stores the caller's list itself, not a copy, so later appends go into that same list.
     */
    public E setAdded(List<T> added) {
        this.added = added;
        return self();
    }

    public E setChanged(List<T> changed) {
        this.changed = changed;
        return self();
    }

    public E setRemoved(List<T> removed) {
        this.removed = removed;
        return self();
    }

    public E appendToAdded(T item) {
        return setAdded(append(added, item));
    }

    public E appendToChanged(T item) {
        return setChanged(append(changed, item));
    }

    public E appendToRemoved(T item) {
        return setRemoved(append(removed, item));
    }

    /**
     * True when at least one of the three lists holds an item.
     */
    public boolean hasChanges() {
        return !(isEmpty(added) && isEmpty(changed) && isEmpty(removed));
    }

    /**
     * The unchecked cast holds only because each subclass passes itself as E.
     */
    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    /**
     * Reuses the given list, so a list passed to setAdded and then appended to must be mutable, as
     * the item is added to it in place.
     */
    private static <T> List<T> append(List<T> list, T item) {
        List<T> result = list == null ? new ArrayList<>() : list;
        result.add(item);
        return result;
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[added=" + size(added) + ", changed=" + size(changed) + ", removed=" + size(removed) + "]";
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
