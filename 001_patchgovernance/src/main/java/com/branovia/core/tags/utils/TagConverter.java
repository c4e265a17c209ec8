/*
 * Spring bean mapping Tag entities to the TagDto the REST API returns, usable directly in stream
 * map calls.
 */
package com.branovia.core.tags.utils;

import com.branovia.core.tags.dtos.TagDto;
import com.branovia.model.Tag;

import java.util.function.Function;

import org.springframework.stereotype.Component;

/** Tag entity to TagDto. */
@Component
public class TagConverter implements Function<Tag, TagDto> {

    @Override
    public TagDto apply(Tag tag) {
        // Copies only id, name and source, and a null tag throws NullPointerException.
        return new TagDto().setId(tag.getId()).setName(tag.getName()).setSource(tag.getSource());
    }
}
