package com.branovia.utils.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

// Resolves host names to IP addresses through the system resolver.
@Component
public class DnsResolverUtil {

    private static final Logger logger = LoggerFactory.getLogger(DnsResolverUtil.class);

    /**
     * All addresses of all given names, in order of first appearance; blank names are skipped and
     * names that do not resolve add nothing.
     */
    public Set<String> resolveAllIps(String... hostNames) {
        Set<String> ips = new LinkedHashSet<>();
        if (hostNames == null) {
            return ips;
        }
        for (String name : hostNames) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            try {
                for (InetAddress address : InetAddress.getAllByName(name.trim())) {
                    ips.add(address.getHostAddress());
                }
            } catch (UnknownHostException e) {
                logger.debug("Cannot resolve host name {}", name);
            }
        }
        return ips;
    }
}
