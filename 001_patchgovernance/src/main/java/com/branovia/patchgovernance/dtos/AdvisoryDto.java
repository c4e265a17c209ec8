package com.branovia.patchgovernance.dtos;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// One advisory as a supplier reads it, before it becomes an UpdatePatch.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AdvisoryDto {
    private String updateId;
    private String installId;
    private String title;
    /** Comma-separated OS names. */
    private String operationSystem;
    private List<String> product;
    private String category;
    private String severity;
    private String creationTime;
    private String payloadPath;
    private Boolean installed;
    private List<String> cveList;
    private Set<Package> packages;

    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Package implements Comparable<Package> {
        // Parsers keep packages in sorted sets: by name, version, epoch, then OS.
        private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.naturalOrder());
        private static final Comparator<Package> ORDER = Comparator.comparing(Package::getName, TEXT)
                .thenComparing(Package::getVersion, TEXT).thenComparing(Package::getEpoch, TEXT)
                .thenComparing(Package::getOs, TEXT);

        private String name;
        private String version;
        private String epoch;
        /** OS of this package when it differs from the advisory's; null otherwise. */
        private String os;

        @Override
        public int compareTo(Package other) {
            return ORDER.compare(this, other);
        }
    }
}
