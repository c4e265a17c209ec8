package com.branovia.rest.dtos;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A pg computer's id with the id of its endpoint server (null when it has none).
 */
@Getter
@AllArgsConstructor
public class PgComputerBaseDto {
    private final Long id;
    private final Long endpointServerId;
}
