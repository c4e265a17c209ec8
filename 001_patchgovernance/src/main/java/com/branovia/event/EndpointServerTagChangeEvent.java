package com.branovia.event;

import com.branovia.model.Tag;

import java.util.Set;

/** Tags were added to (ADD) or removed from (DELETE) an endpoint server (the object). */
public class EndpointServerTagChangeEvent extends ObjectEvent {

    private Set<Tag> tags;

    public EndpointServerTagChangeEvent(Object source) {
        super(source);
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public EndpointServerTagChangeEvent setTags(Set<Tag> tags) {
        this.tags = tags;
        return this;
    }
}
