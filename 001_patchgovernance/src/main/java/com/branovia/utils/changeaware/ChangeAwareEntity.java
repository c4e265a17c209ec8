package com.branovia.utils.changeaware;

import com.branovia.model.BaseEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

// Entity that records, per property name, the value a property had before its first change.
@MappedSuperclass
public abstract class ChangeAwareEntity extends BaseEntity {

    @Transient
    private transient Map<String, Object> changes;

    public Map<String, Object> getChanges() {
        if (changes == null) {
            changes = new HashMap<>();
        }
        return changes;
    }

    public boolean hasChanges() {
        return changes != null && !changes.isEmpty();
    }

    public boolean propertyChanged(String property) {
        return changes != null && changes.containsKey(property);
    }

    /**
     * Marks the property as changed; a value already recorded for it (the older one) is kept.
     */
    public void setChange(String property, Object previousValue) {
        getChanges().putIfAbsent(property, previousValue);
    }

    public void clearChange(String property) {
        if (changes != null) {
            changes.remove(property);
        }
    }

    public void clearChanges() {
        if (changes != null) {
            changes.clear();
        }
    }

    /**
     * Records a change of the property when the new value differs from the current one and
     * returns the new value, for use in setters: {@code this.x = change("x", this.x, x);}
     */
    protected <T> T change(String property, T currentValue, T newValue) {
        if (!Objects.equals(currentValue, newValue)) {
            setChange(property, currentValue);
        }
        return newValue;
    }
}
