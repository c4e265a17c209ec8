package com.branovia.patchgovernance.dtos;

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
    public static class Package {
        private String name;
        private String version;
        private String epoch;
        /** OS of this package when it differs from the advisory's; null otherwise. */
        private String os;
    }
}
