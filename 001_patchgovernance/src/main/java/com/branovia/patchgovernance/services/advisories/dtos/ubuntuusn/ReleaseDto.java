package com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

// An Ubuntu release a notice applies to, e.g. codename "jammy", version "22.04", tag "LTS".
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReleaseDto {
    private String codename;
    private String version;
    @JsonProperty("support_tag")
    private String tag;
}
