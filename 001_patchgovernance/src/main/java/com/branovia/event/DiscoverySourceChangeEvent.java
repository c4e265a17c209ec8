package com.branovia.event;

/** A discovery source was added, changed or deleted (the object is the DiscoverySource). */
public class DiscoverySourceChangeEvent extends ObjectEvent {

    public DiscoverySourceChangeEvent(Object source) {
        super(source);
    }
}
