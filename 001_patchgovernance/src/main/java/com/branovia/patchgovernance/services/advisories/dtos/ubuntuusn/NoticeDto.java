/*
 * Jackson binds one notice of the Ubuntu security notices JSON here and drops unknown properties.
 * The collections start empty, so a property absent from the JSON leaves an empty list or map
 * rather than null.
 */
package com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

// A notice of the Ubuntu security notices API.
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoticeDto {
    private String id;
    private String title;
    /** "USN" or "LSN". */
    private String type;
    private String published;
    @JsonProperty("cves_ids")
    private List<String> cveIds = new ArrayList<>();
    private List<CveDto> cves = new ArrayList<>();
    private List<ReleaseDto> releases = new ArrayList<>();
    /** Release codename to the fixed package versions in that release. */
    @JsonProperty("release_packages")
    private Map<String, List<PackageDto>> packages = new HashMap<>();

    /**
     * One entry of the release_packages lists.
     */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageDto {
        private String name;
        private String version;
        /**
         * A Boolean, so a package without is_visible reads as null rather than false.
         */
        @JsonProperty("is_visible")
        private Boolean isVisible;
    }
}
