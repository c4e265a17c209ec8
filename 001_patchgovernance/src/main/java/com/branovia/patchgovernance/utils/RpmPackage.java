/*
 * Holds the parts of an RPM package name (epoch, name, version, release and architecture) and
 * rebuilds file names and version strings from them. The parts come either from the fluent setters
 * or from the String constructor, which splits a file name ending in .rpm. getRpmName and
 * getFullVersion prepend "epoch:" only when the epoch is non-empty.
 */
package com.branovia.patchgovernance.utils;

public class RpmPackage {

    /**
     * Its length of 4 is the count that splitFilename strips from the end.
     */
    private static final String EXT = ".rpm";

    private String name;

    /**
     * An empty epoch means none; the builders below test isEmpty, so this default keeps the
     * "epoch:" prefix out.
     */
    private String epoch = "";

    private String version;

    private String release;

    private String architecture;

    public RpmPackage() {
        // Nothing to do here
    }

    public RpmPackage(final String fileName) {
        splitFilename(fileName);
    }

    public String getName() {
        return name;
    }

    public RpmPackage setName(String name) {
        this.name = name;
        return this;
    }

    public String getEpoch() {
        return epoch;
    }

    public RpmPackage setEpoch(String epoch) {
        this.epoch = epoch;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RpmPackage setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getRelease() {
        return release;
    }

    public RpmPackage setRelease(String release) {
        this.release = release;
        return this;
    }

    public String getArchitecture() {
        return architecture;
    }

    public RpmPackage setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    /**
     * For example, epoch 1, name openssl, version 1.0.2k, release 8.el7 and architecture x86_64
     * give 1:openssl-1.0.2k-8.el7.x86_64.rpm. With an empty epoch the leading 1: is dropped.
     */
    public String getRpmName() {
        StringBuilder sb = new StringBuilder(getEpoch().isEmpty() ? "" : (getEpoch() + ":"))
            .append(getName())
            .append('-')
            .append(getVersion())
            .append('-')
            .append(getRelease())
            .append('.')
            .append(getArchitecture())
            .append(EXT);

        return sb.toString();
    }

    public String getFullVersion() {
        return (getEpoch().isEmpty() ? "" : (getEpoch() + ":")) + getVersion() + "-" + getRelease();
    }

    /**
     * Parses from the end so that names containing dashes stay whole. For
     * 1:openssl-1.0.2k-8.el7.x86_64.rpm, the last dot gives x86_64, the last dash before it gives
     * release 8.el7, and the dash before that gives version 1.0.2k. The colon then gives epoch 1,
     * and the rest is the name openssl.
     */
    private void splitFilename(String filename) {
        // openssh-server-6.6.1p1-25.el7_2.x86_64.rpm
        // pyOpenSSL-0.13.1-3.el7.noarch.rpm
        // 1:openssl-1.0.2k-8.el7.x86_64.rpm

        if (filename.endsWith(EXT)) {

            filename = filename.substring(0, filename.length() - 4);

            // start from the end
            int lastDot = filename.lastIndexOf('.');

            architecture = filename.substring(lastDot + 1);

            // dot now points to the previous '-'
            int dot = filename.substring(0, lastDot).lastIndexOf('-');
            release = filename.substring(dot + 1, lastDot);

            int releaseDash = dot;
            // dot now points to the previous '-'
            dot = filename.substring(0, dot).lastIndexOf('-');
            version = filename.substring(dot + 1, releaseDash);

            int versionDash = dot;
            dot = filename.indexOf(':');
            epoch = "";
            if (dot != -1) {
                epoch = filename.substring(0, dot);
            }

            // With no colon, dot is -1, so the name starts at index 0, for example openssh-server.
            name = filename.substring(dot + 1, versionDash);
        } else {
            // Any name not ending in .rpm is rejected before any field is set, so the other fields
            // keep their defaults.
            throw new IllegalArgumentException("The input file has to be an .rpm file");
        }

    }

}
