package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chunk of the WSUS fetch script's output, with the cursors (epoch ms) to ask for the next
 * chunk from; lastFetch is set only on the last chunk.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusUpdateResponseDto {
    private List<WsusUpdateDto> updates = new ArrayList<>();
    private Long lastArrived;
    private Long lastCreated;
    private Long lastFetch;
}
