package com.branovia.patchgovernance.services.advisories.dtos.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// The MSRC CVRF API list of monthly update documents ({"value": [...]}).
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicrosoftCvrfUpdates {
    private List<MonthlyUpdate> value = new ArrayList<>();
}
