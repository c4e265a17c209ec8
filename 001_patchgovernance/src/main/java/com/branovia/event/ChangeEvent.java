package com.branovia.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

/**
 * Objects (or their ids) that changed, for example the ids of changed maintenance windows. The
 * element type is taken from the content, so listeners of ChangeEvent&lt;Long&gt; get only events
 * holding Longs.
 */
public class ChangeEvent<T> extends ApplicationEvent implements ResolvableTypeProvider {

    private List<T> changed;

    public ChangeEvent(Object source) {
        super(source);
    }

    public List<T> getChanged() {
        return changed;
    }

    public ChangeEvent<T> setChanged(List<T> changed) {
        this.changed = changed;
        return this;
    }

    @Override
    public ResolvableType getResolvableType() {
        if (changed == null || changed.isEmpty() || changed.get(0) == null) {
            return null;
        }
        return getClass() == ChangeEvent.class
                ? ResolvableType.forClassWithGenerics(ChangeEvent.class, changed.get(0).getClass())
                : null;
    }

    @Override
    public String toString() {
        return "ChangeEvent[changed=" + changed + "]";
    }
}
