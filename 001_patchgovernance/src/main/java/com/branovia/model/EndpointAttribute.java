package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

// A name/value attribute of an endpoint (for example the "group" attribute naming a smart group).
@Embeddable
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class EndpointAttribute {

    public static final String GROUP = "group";

    @Column(name = "attr_name")
    private String name;

    @Column(name = "attr_value")
    private String value;

    /** A "group" attribute; the caller sets the group name as value. */
    public static EndpointAttribute groupAttr() {
        return new EndpointAttribute().setName(GROUP);
    }
}
