package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.context.ApplicationEvent;

/** Pg computers added, changed or removed, published in one batch. Lists that nothing was appended to stay null. */
@Getter
@Setter
@Accessors(chain = true)
public class PgComputerChangeEvent extends ApplicationEvent {

    private List<PgComputer> added;
    private List<PgComputer> changed;
    private List<PgComputer> removed;

    public PgComputerChangeEvent(Object source) {
        super(source);
    }

    public PgComputerChangeEvent appendToAdded(PgComputer item) {
        added = append(added, item);
        return this;
    }

    public PgComputerChangeEvent appendToChanged(PgComputer item) {
        changed = append(changed, item);
        return this;
    }

    public PgComputerChangeEvent appendToRemoved(PgComputer item) {
        removed = append(removed, item);
        return this;
    }

    public boolean hasChanges() {
        return !(isEmpty(added) && isEmpty(changed) && isEmpty(removed));
    }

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
