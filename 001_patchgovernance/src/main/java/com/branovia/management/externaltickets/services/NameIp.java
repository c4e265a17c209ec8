package com.branovia.management.externaltickets.services;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** A host name with its IP addresses, as matched against configuration items. */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class NameIp {
    private final String name;
    private final List<String> ip;
}
