package com.branovia.core.tags.dtos;

import com.branovia.model.shared.TagSource;

import lombok.Data;
import lombok.experimental.Accessors;

/** A tag of an endpoint as the REST API shows it. */
@Data
@Accessors(chain = true)
public class TagDto {

    private Long id;

    private String name;

    private TagSource source;
}
