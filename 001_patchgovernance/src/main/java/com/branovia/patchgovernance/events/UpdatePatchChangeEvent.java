/*
 * Batch change event for UpdatePatch entities; it passes its own class as BatchChangeEvent's
 * second type argument.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.UpdatePatch;

/** Updates (patches) added, changed or removed. */
public class UpdatePatchChangeEvent extends BatchChangeEvent<UpdatePatch, UpdatePatchChangeEvent> {

    public UpdatePatchChangeEvent(Object source) {
        super(source);
    }
}
