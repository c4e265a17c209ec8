package com.branovia.event;

/** An endpoint gained (ADD) or lost PowerShell support (the object is the EndpointServer). */
public class PowerShellSupportEvent extends ObjectEvent {

    public PowerShellSupportEvent(Object source) {
        super(source);
    }
}
