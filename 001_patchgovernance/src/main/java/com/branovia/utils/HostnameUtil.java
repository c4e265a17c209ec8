package com.branovia.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

// Host name helpers: short name of a fully qualified name, and matching of short and full names.
public final class HostnameUtil {

    private HostnameUtil() {
    }

    /**
     * The part before the first dot ("srv1.corp.local" gives "srv1"); an IP address is returned
     * whole; null for a null or blank name.
     */
    public static String getHostNamePrefix(String hostName) {
        if (StringUtils.isBlank(hostName)) {
            return null;
        }
        String name = hostName.trim();
        if (InetAddressValidator.getInstance().isValid(name)) {
            return name;
        }
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Case-insensitive match. When one of the names is short (no domain), only the short names
     * are compared, so "srv1" matches "SRV1.corp.local"; two fully qualified names or IP
     * addresses must be equal.
     */
    public static boolean matchHostName(String first, String second) {
        if (StringUtils.isBlank(first) || StringUtils.isBlank(second)) {
            return false;
        }
        String a = first.trim();
        String b = second.trim();
        if (a.equalsIgnoreCase(b)) {
            return true;
        }
        InetAddressValidator ipValidator = InetAddressValidator.getInstance();
        if (ipValidator.isValid(a) || ipValidator.isValid(b)) {
            return false;
        }
        if (a.indexOf('.') >= 0 && b.indexOf('.') >= 0) {
            return false;
        }
        return getHostNamePrefix(a).equalsIgnoreCase(getHostNamePrefix(b));
    }
}
