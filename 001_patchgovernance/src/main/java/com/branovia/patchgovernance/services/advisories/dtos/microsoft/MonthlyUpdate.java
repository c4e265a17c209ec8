package com.branovia.patchgovernance.services.advisories.dtos.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

// One monthly CVRF document entry of the MSRC API, e.g. "2023-Apr".
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonthlyUpdate {
    @JsonProperty("CurrentReleaseDate")
    private String currentReleaseDate;
    @JsonProperty("CvrfUrl")
    private String cvrfUrl;
}
