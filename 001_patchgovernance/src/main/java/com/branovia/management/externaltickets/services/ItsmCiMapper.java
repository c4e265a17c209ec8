package com.branovia.management.externaltickets.services;

import java.io.IOException;
import java.util.Set;
import java.util.function.BiPredicate;

/** Maps endpoints to the configuration items (CIs) the ticketing system knows. */
public interface ItsmCiMapper {

    /**
     * The comma-separated sys ids of the configuration items that {@code matcher} pairs with any
     * of the given hosts; empty when none matches.
     */
    String mapNamesToSysId(Set<NameIp> hosts, BiPredicate<NameIpSysId, NameIp> matcher) throws IOException;
}
