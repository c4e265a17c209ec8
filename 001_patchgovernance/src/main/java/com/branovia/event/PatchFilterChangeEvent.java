package com.branovia.event;

/** A patch filter was changed or deleted (the object is the PatchFilter). */
public class PatchFilterChangeEvent extends ObjectEvent {

    public PatchFilterChangeEvent(Object source) {
        super(source);
    }
}
