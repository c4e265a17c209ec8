package com.branovia.core.filters.services.dto;

import com.branovia.model.SavedFilterType;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** A saved filter (smart group) with the ids of its computer groups. */
@Data
@Accessors(chain = true)
public class SavedFilterForSmartGroupDto {

    private Long id;

    private String name;

    private SavedFilterType type;

    private List<Long> computerGroupIds;
}
