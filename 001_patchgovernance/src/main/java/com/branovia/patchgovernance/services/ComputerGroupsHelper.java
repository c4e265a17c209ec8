/*
 * Declares a comparison of two collections of computer groups that yields their differences.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;
import java.util.Collection;

public interface ComputerGroupsHelper {

    GroupDifferences calculateOperations(Collection<ComputerGroup> older, Collection<ComputerGroup> newer);

    /** Groups added to and removed from a collection of groups. */
    @lombok.Getter
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    class GroupDifferences {
        /**
         * Both fields stay null until set. The Lombok setters return the instance, so they can be
         * chained.
         */
        private java.util.Collection<ComputerGroup> added;
        private java.util.Collection<ComputerGroup> removed;
    }

}
