package com.branovia.patchgovernance.services.advisories.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// Output of the AIX NIM fetch script: {"advisories": [{"updateId": "<category>-<uid>", "payload": "<dir>"}]}.
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AixAdvisoryListDto {
    private List<Advisory> advisories = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Advisory {
        private String updateId;
        /** Directory on the NIM server holding the update's files. */
        private String payload;
    }
}
