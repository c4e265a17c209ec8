package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.Impact;
import com.branovia.patchgovernance.entities.RebootBehavior;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

// An update as the WSUS fetch script reports it; enums by constant name, times as epoch ms.
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusUpdateDto {
    private String updateId;
    private String title;
    private String category;
    private UpdateSeverity severity;
    private Date creationTime;
    private Date arrivalTime;
    private List<String> product;
    private List<String> productFamily;
    @Getter(AccessLevel.NONE)
    @JsonProperty("kBArticles")
    private List<String> kBArticles;
    private Boolean installationIsSupported;
    private Impact installationImpact;
    private Boolean installationCanRequestInput;
    private RebootBehavior installationRebootBehavior;
    private Boolean removalIsSupported;
    private Impact removalImpact;
    private Boolean removalCanRequestInput;
    private RebootBehavior removalRebootBehavior;
    private Boolean declined;
    /** Uids of the updates superseding this one. */
    private List<String> supersededBy;
    /** Uids of the updates this one needs. */
    private List<String> dependsOn;

    public List<String> getkBArticles() {
        return kBArticles;
    }
}
