package com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// One page of the Ubuntu security notices API (notices.json?offset=&limit=).
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {
    private List<NoticeDto> notices = new ArrayList<>();
}
