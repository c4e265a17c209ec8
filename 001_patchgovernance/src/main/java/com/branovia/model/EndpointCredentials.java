package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

// The account the platform uses to reach an endpoint.
@Embeddable
@Getter
@Setter
public class EndpointCredentials {

    @Column(name = "credentials_account_name")
    private String accountName;
}
