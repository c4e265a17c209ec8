package com.branovia.management.externaltickets.services;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** A configuration item of the ticketing system: host name, IP addresses and its sys id. */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class NameIpSysId extends NameIp {
    private final String sysId;

    public NameIpSysId(String name, List<String> ip, String sysId) {
        super(name, ip);
        this.sysId = sysId;
    }
}
