package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.context.ApplicationEvent;

/** Computer update statuses added, changed or removed; removed ones trigger a compliance recalculation only when asked. Lists that nothing was appended to stay null. */
@Getter
@Setter
@Accessors(chain = true)
public class ComputerUpdateStatusesChangeEvent extends ApplicationEvent {

    private boolean recalculateComplianceForRemoved;

    private List<ComputerUpdateStatus> added;
    private List<ComputerUpdateStatus> changed;
    private List<ComputerUpdateStatus> removed;

    public ComputerUpdateStatusesChangeEvent(Object source) {
        super(source);
    }

    public ComputerUpdateStatusesChangeEvent appendToAdded(ComputerUpdateStatus item) {
        added = append(added, item);
        return this;
    }

    public ComputerUpdateStatusesChangeEvent appendToChanged(ComputerUpdateStatus item) {
        changed = append(changed, item);
        return this;
    }

    public ComputerUpdateStatusesChangeEvent appendToRemoved(ComputerUpdateStatus item) {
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
