package com.branovia.model;

import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

// One address of an endpoint in the form the CIDR search matches.
@Embeddable
@Getter
@Setter
@EqualsAndHashCode
public class EndpointBinIp {

    private String binIp;
}
