package com.branovia.patchgovernance.repositories.dto;

/** Projection of a native query row: a computer's group status and ids (aliases match the getters). */
public interface PgComputerGroupInfoRepositoryDto {

    String getGroupStatus();

    Long getComputerId();

    Long getEndpointServerId();
}
