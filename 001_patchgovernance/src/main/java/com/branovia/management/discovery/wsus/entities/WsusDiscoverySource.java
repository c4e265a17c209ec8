package com.branovia.management.discovery.wsus.entities;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A WSUS server as a discovery source; its endpoint server is the WSUS machine (its agent runs the WSUS scripts). */
@Entity
@DiscriminatorValue("WSUS")
@Getter
@Setter
@Accessors(chain = true)
public class WsusDiscoverySource extends DiscoverySource {

    @ManyToOne
    private EndpointServer endpointServer;
}
