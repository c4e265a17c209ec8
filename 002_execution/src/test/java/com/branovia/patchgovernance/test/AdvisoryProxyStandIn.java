/*
 * Starts the advisory proxy once per JVM. keytool generates a throwaway self-signed key pair whose
 * certificate names every host in HOSTS. AdvisoryProxy.main then runs on a daemon thread with the
 * data folder, the keystore and a free port. Finally proxy.port and the JVM trust store are
 * pointed at them. These properties only take effect if start() runs before anything reads them;
 * afterwards the started flag makes every call return at once.
 */
package com.branovia.patchgovernance.test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.advisoryproxy.AdvisoryProxy;

/**
 * Starts, once per test JVM and before the application context, the advisory proxy stand-in on a
 * free port with the data of src/test/resources/updates/proxy, and points the program at it
 * (system properties proxy.port and the trust store of its certificate).
 */
final class AdvisoryProxyStandIn {

    /**
     * Becomes the certificate's subject alternative names: each comma gains a dns: prefix, so
     * "a,b" turns into "dns:a,dns:b".
     */
    private static final String HOSTS = "lists.centos.org,lists.debian.org,lists.ubuntu.com,lists.suse.com,"
            + "ubuntu.com,api.access.redhat.com,access.redhat.com,wiki.centos.org,api.msrc.microsoft.com,"
            + "www.suse.com,advisories.example";
    /**
     * Read and written only inside the synchronized start().
     */
    private static boolean started;

    private AdvisoryProxyStandIn() {
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        // Set before the work, so after a failed start later calls return without trying again.
        started = true;
        try {
            Path data = Paths.get(AdvisoryProxyStandIn.class.getResource("/updates/proxy").toURI());
            Path keystore = Files.createTempDirectory("advisory-proxy").resolve("proxy.p12");
            keystore.toFile().deleteOnExit();
            // keytool of the running JDK, found under java.home.
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            // RSA 2048, valid 30 days, one password for store and key; keytool's normal output is
            // discarded and its errors go to the test log.
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "advisory-proxy", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=advisory-proxy stand-in",
                    "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"), "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Blocks until keytool exits; a non-zero exit means no keystore, so startup stops.
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            int port;
            // Opened only to learn a free port number, then closed so the proxy can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String[] args = {"--data", data.toString(), "--keystore", keystore.toString(), "--storepass", "changeit",
                    "--port", String.valueOf(port)};
            Thread proxy = new Thread(() -> {
                try {
                    AdvisoryProxy.main(args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "advisory-proxy");
            proxy.setDaemon(true);
            proxy.start();
            // The certificate is self-signed, so the keystore that holds it also serves as the
            // trust store.
            System.setProperty("proxy.port", String.valueOf(port));
            System.setProperty("javax.net.ssl.trustStore", keystore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is rethrown unchecked with its cause.
            throw new IllegalStateException("Cannot start the advisory proxy stand-in", e);
        }
    }
}
