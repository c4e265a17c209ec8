package com.branovia.patchgovernance.services;

import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.UpdateOrigin;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A WSUS server's endpoint together with the update origin its updates are recorded under. */
@Getter
@Setter
@Accessors(chain = true)
public class WsusServer {

    private EndpointServer endpoint;
    private UpdateOrigin origin;
}
