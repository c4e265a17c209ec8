package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.context.ApplicationEvent;

/** Updates (patches) added, changed or removed. Lists that nothing was appended to stay null. */
@Getter
@Setter
@Accessors(chain = true)
public class UpdatePatchChangeEvent extends ApplicationEvent {

    private List<UpdatePatch> added;
    private List<UpdatePatch> changed;
    private List<UpdatePatch> removed;

    public UpdatePatchChangeEvent(Object source) {
        super(source);
    }

    public UpdatePatchChangeEvent appendToAdded(UpdatePatch item) {
        added = append(added, item);
        return this;
    }

    public UpdatePatchChangeEvent appendToChanged(UpdatePatch item) {
        changed = append(changed, item);
        return this;
    }

    public UpdatePatchChangeEvent appendToRemoved(UpdatePatch item) {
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
