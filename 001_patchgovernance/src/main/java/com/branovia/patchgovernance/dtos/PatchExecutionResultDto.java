/*
 * Holds the per-update install outcomes of one endpoint. Keys that this class does not declare are
 * ignored.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// The install results of one endpoint ({"Installations": [...]}).
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatchExecutionResultDto {
    /**
     * Filled from either "installations" or the field's own name. Unlike the endpoint DTOs, this
     * class sets no case-insensitive format.
     */
    @JsonAlias("installations")
    private List<PatchInstallationDto> installationDtos;
}
