package com.branovia.os;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Operating systems as a tree: ALL, then OS types (ALL_WINDOWS, ALL_LINUX, ...), distributions
// and their major versions. A name "is of" every type on its path up to ALL.
public enum OsName {
    ALL(null, "All", false),
    UNKNOWN(ALL, "Unknown", false),

    ALL_WINDOWS(ALL, "Windows"),

    ALL_LINUX(ALL, "Linux", false),
    LINUX_UBUNTU(ALL_LINUX, "Ubuntu"),
    LINUX_UBUNTU_16_04(LINUX_UBUNTU, "Ubuntu 16.04"),
    LINUX_UBUNTU_18_04(LINUX_UBUNTU, "Ubuntu 18.04"),
    LINUX_UBUNTU_20_04(LINUX_UBUNTU, "Ubuntu 20.04"),
    LINUX_UBUNTU_22_04(LINUX_UBUNTU, "Ubuntu 22.04"),
    LINUX_UBUNTU_24_04(LINUX_UBUNTU, "Ubuntu 24.04"),
    LINUX_DEBIAN(ALL_LINUX, "Debian"),
    LINUX_DEBIAN_10(LINUX_DEBIAN, "Debian 10"),
    LINUX_DEBIAN_11(LINUX_DEBIAN, "Debian 11"),
    LINUX_DEBIAN_12(LINUX_DEBIAN, "Debian 12"),
    LINUX_CENTOS(ALL_LINUX, "CentOS"),
    LINUX_CENTOS_7_X(LINUX_CENTOS, "CentOS 7"),
    LINUX_CENTOS_8_X(LINUX_CENTOS, "CentOS 8"),
    LINUX_RED_HAT_ENTERPRISE(ALL_LINUX, "Red Hat Enterprise Linux"),
    LINUX_RED_HAT_ENTERPRISE_7(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 7"),
    LINUX_RED_HAT_ENTERPRISE_8(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 8"),
    LINUX_RED_HAT_ENTERPRISE_9(LINUX_RED_HAT_ENTERPRISE, "Red Hat Enterprise Linux 9"),
    LINUX_ORACLE(ALL_LINUX, "Oracle Linux"),
    LINUX_ORACLE_7(LINUX_ORACLE, "Oracle Linux 7"),
    LINUX_ORACLE_8(LINUX_ORACLE, "Oracle Linux 8"),
    LINUX_ORACLE_9(LINUX_ORACLE, "Oracle Linux 9"),
    LINUX_ALMA(ALL_LINUX, "AlmaLinux"),
    LINUX_ALMA_8(LINUX_ALMA, "AlmaLinux 8"),
    LINUX_ALMA_9(LINUX_ALMA, "AlmaLinux 9"),
    LINUX_ROCKY(ALL_LINUX, "Rocky Linux"),
    LINUX_ROCKY_8(LINUX_ROCKY, "Rocky Linux 8"),
    LINUX_ROCKY_9(LINUX_ROCKY, "Rocky Linux 9"),
    LINUX_AMAZON(ALL_LINUX, "Amazon Linux"),
    LINUX_AMAZON_2(LINUX_AMAZON, "Amazon Linux 2"),
    LINUX_AMAZON_2023(LINUX_AMAZON, "Amazon Linux 2023"),
    LINUX_SUSE(ALL_LINUX, "SUSE Linux Enterprise"),
    LINUX_SUSE_11(LINUX_SUSE, "SUSE Linux Enterprise 11"),
    LINUX_SUSE_12(LINUX_SUSE, "SUSE Linux Enterprise 12"),
    LINUX_SUSE_15(LINUX_SUSE, "SUSE Linux Enterprise 15"),

    ALL_SOLARIS(ALL, "Solaris"),
    SOLARIS_10(ALL_SOLARIS, "Solaris 10"),
    SOLARIS_11(ALL_SOLARIS, "Solaris 11"),

    ALL_AIX(ALL, "AIX");

    private static final List<OsName> RPM_BASED_TYPES = List.of(LINUX_RED_HAT_ENTERPRISE, LINUX_CENTOS, LINUX_ORACLE,
            LINUX_ALMA, LINUX_ROCKY, LINUX_AMAZON, LINUX_SUSE);

    private final OsName parent;
    private final String name;
    private final boolean supported;

    OsName(OsName parent, String name) {
        this(parent, name, true);
    }

    OsName(OsName parent, String name, boolean supported) {
        this.parent = parent;
        this.name = name;
        this.supported = supported;
    }

    /** Display name, e.g. "Ubuntu 20.04". */
    public String getName() {
        return name;
    }

    /** The next type up; ALL is its own parent. */
    public OsName getParent() {
        return parent == null ? ALL : parent;
    }

    /** False for names no endpoint runs: ALL, ALL_LINUX and UNKNOWN. */
    public boolean isSupported() {
        return supported;
    }

    /** True when {@code osType} is this name or one of its ancestors. */
    public boolean isOfOsType(OsName osType) {
        for (OsName os = this; os != null; os = os.parent) {
            if (os == osType) {
                return true;
            }
        }
        return false;
    }

    /** This name and all names below it, parents before children. */
    public List<OsName> getHierarchyToChildren() {
        List<OsName> result = new ArrayList<>();
        for (OsName os : values()) {
            if (os.isOfOsType(this)) {
                result.add(os);
            }
        }
        return result;
    }

    /** This name, its parent and so on up to ALL. */
    public List<OsName> getHierarchyToRoot() {
        List<OsName> result = new ArrayList<>();
        for (OsName os = this; os != null; os = os.parent) {
            result.add(os);
        }
        return Collections.unmodifiableList(result);
    }

    /** Distributions that install RPM packages (Red Hat family, Amazon, SUSE); false for null. */
    public static boolean isRpmBased(OsName osName) {
        return osName != null && RPM_BASED_TYPES.stream().anyMatch(osName::isOfOsType);
    }

    /** The constant with this display name or constant name (case ignored); null when none. */
    public static OsName resolveByName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return Arrays.stream(values())
                .filter(os -> os.name.equalsIgnoreCase(trimmed) || os.name().equalsIgnoreCase(trimmed))
                .findFirst()
                .orElse(null);
    }
}
