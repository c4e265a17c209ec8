/*
 * Reduces lists of approval statuses to the ones whose patches still apply. The single-patch
 * variant keeps only the status with the highest update UID. The package variant sets aside
 * statuses whose patch has no packages. It then orders the rest newest patch first and lets the
 * newest status that lists a package name claim it. Older statuses whose names are all claimed are
 * dropped. The package variant modifies its input list.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.execution.dtos.ApprovalStatusWithTransaction;
import com.branovia.utils.Pair;
import com.shevalab.utils.string.TextNumberComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class PatchOverrideResolver {

    /**
     * Update UIDs are compared with TextNumberComparator rather than plain string order. The
     * result is empty or a single-element immutable list.
     */
    public List<ApprovalStatusWithTransaction> resolveVersionOverridesForSinglePatch(
            List<ApprovalStatusWithTransaction> approvalStatuses) {
        // A null input gives an empty immutable list instead of throwing.
        if (approvalStatuses == null) {
            return Collections.emptyList();
        }
        // keep only the status whose patch has the highest update UID
        Optional<ApprovalStatusWithTransaction> approvalStatusOpt = approvalStatuses.stream().max((as1, as2) -> {
            return new TextNumberComparator().compare( //
                    as1.getPatch().getUpdateUid(), //
                    as2.getPatch().getUpdateUid() //
            );
        });
        return approvalStatusOpt.map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * Statuses whose patches have no packages are removed from the caller's list and appended to
     * the result. Each remaining status is kept only if at least one of its package names is not
     * listed by a newer status.
     */
    public List<ApprovalStatusWithTransaction> resolvePackageOverrides(List<ApprovalStatusWithTransaction> approvalStatuses) {
        if (approvalStatuses == null) {
            return Collections.emptyList();
        }
        // CollectionUtils.isEmpty treats a null package list as empty, so those statuses also
        // count as package-less. This keeps getPackageNames from seeing null.
        List<ApprovalStatusWithTransaction> patchApprovalStatuses = approvalStatuses.stream()
                .filter(approvalStatus -> CollectionUtils.isEmpty(approvalStatus.getPatch().getPackages()))
                .collect(Collectors.toList());
        // remove eliminates directly in the list
        approvalStatuses.removeAll(patchApprovalStatuses);

        // Each pair holds a status and its own fresh list of package names. The loop below edits
        // those lists, not the patches.
        List<Pair<ApprovalStatusWithTransaction, List<String>>> packageNamesPerStatus = new LinkedList<>();

        // A missing creation time maps to 0, so after the reverse sort such statuses come last and
        // never claim a name ahead of a dated one.
        ToLongFunction<ApprovalStatusWithTransaction> asCreationTime = as -> {
            Date creationTime = as.getPatch().getCreationTime();
            if (creationTime == null) {
                return 0;
            }
            return creationTime.getTime();
        };
        // Newest first; statuses with equal times keep their order from the input list.
        approvalStatuses.stream().sorted(Comparator.comparingLong(asCreationTime).reversed())
                .forEach(as -> packageNamesPerStatus.add(new Pair<>(as, getPackageNames(as))));

        // a package of a newer status overrides the same package in all older statuses
        for (int outerIndex = 0; outerIndex < packageNamesPerStatus.size(); outerIndex++) {
            // For example, with A (newest: x, y), B (x) and C (y, z): A removes x from B and y
            // from C. B is left empty and dropped, and C keeps z. The result is A, C, then the
            // package-less statuses.
            List<String> pkgNames = packageNamesPerStatus.get(outerIndex).getSec();
            for (String pkgName : pkgNames) {
                // Only statuses after the current one are edited, so a name is claimed by the
                // first, newest, status that still lists it.
                for (int innerIndex = outerIndex + 1; innerIndex < packageNamesPerStatus.size(); innerIndex++) {
                    packageNamesPerStatus.get(innerIndex).getSec().remove(pkgName);
                }
            }

        }
        // Kept statuses stay in newest-first order.
        List<ApprovalStatusWithTransaction> result = packageNamesPerStatus.stream() //
                .filter(statusAndPkgs -> !statusAndPkgs.getSec().isEmpty()) //
                .map(Pair::getFirst) //
                .collect(Collectors.toList());
        // Package-less statuses follow the package ones, in their original input order.
        result.addAll(patchApprovalStatuses);
        return result;
    }

    /**
     * Called only for statuses whose package list is non-empty; a null list would throw here.
     */
    private List<String> getPackageNames(ApprovalStatusWithTransaction as) {
        return as.getPatch().getPackages().stream() //
                .map(ComputerPackage::getName) //
                .collect(Collectors.toList());
    }
}
