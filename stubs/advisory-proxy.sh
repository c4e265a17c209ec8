#!/usr/bin/env bash
# Starts the stand-in for the advisory and CVE web sources: an HTTP(S) proxy on 127.0.0.1 that
# answers each URL from a file (stubs/hosts/src/main/java/stubs/advisoryproxy/AdvisoryProxy.java
# describes the file layout). On first use it creates, with keytool:
#   $ADVISORY_PROXY_HOME/proxy-keystore.p12  key and certificate of the proxy (names the hosts below)
#   $ADVISORY_PROXY_HOME/truststore.p12      the JDK's trusted CAs plus that certificate
# Start the application with
#   -Djavax.net.ssl.trustStore=$ADVISORY_PROXY_HOME/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# and proxy.advisories-announce-lists.enabled=true, proxy.host=127.0.0.1, proxy.port=$ADVISORY_PROXY_PORT.
#
# Environment: ADVISORY_PROXY_HOME (default stubs/advisory-proxy), ADVISORY_PROXY_DATA (default
# $ADVISORY_PROXY_HOME/data), ADVISORY_PROXY_PORT (default 3128), ADVISORY_PROXY_EXTRA_HOSTS
# (more host names for the certificate, comma-separated; delete the two .p12 files to re-create).
# "advisory-proxy.sh path-for URL" prints the data file a URL is answered from.
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
HOME_DIR="${ADVISORY_PROXY_HOME:-$STUBS_DIR/advisory-proxy}"
DATA_DIR="${ADVISORY_PROXY_DATA:-$HOME_DIR/data}"
PORT="${ADVISORY_PROXY_PORT:-3128}"
PASS=changeit
KEYSTORE="$HOME_DIR/proxy-keystore.p12"
TRUSTSTORE="$HOME_DIR/truststore.p12"
SOURCE="$STUBS_DIR/hosts/src/main/java/stubs/advisoryproxy/AdvisoryProxy.java"

# Hosts of the URL constants in the advisory and cvefetch code.
HOSTS="lists.centos.org,lists.debian.org,lists.ubuntu.com,lists.suse.com,ubuntu.com,api.access.redhat.com,access.redhat.com,wiki.centos.org,api.msrc.microsoft.com,www.suse.com,advisories.example"
if [ -n "${ADVISORY_PROXY_EXTRA_HOSTS:-}" ]; then
    HOSTS="$HOSTS,$ADVISORY_PROXY_EXTRA_HOSTS"
fi

if [ "${1:-}" = "path-for" ]; then
    exec java "$SOURCE" --data "$DATA_DIR" --path-for "$2"
fi

mkdir -p "$HOME_DIR" "$DATA_DIR"

if [ ! -f "$KEYSTORE" ]; then
    SAN="$(echo "$HOSTS" | sed 's/\([^,]*\)/dns:\1/g')"
    keytool -genkeypair -alias advisory-proxy -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=advisory-proxy stand-in" -ext "SAN=$SAN" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PASS" -keypass "$PASS"
    rm -f "$TRUSTSTORE"
fi

if [ ! -f "$TRUSTSTORE" ]; then
    JAVA_HOME_DIR="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')"
    keytool -importkeystore -srckeystore "$JAVA_HOME_DIR/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$TRUSTSTORE" -deststoretype PKCS12 -deststorepass "$PASS" -noprompt >/dev/null
    CERT="$HOME_DIR/advisory-proxy.crt"
    keytool -exportcert -alias advisory-proxy -keystore "$KEYSTORE" -storepass "$PASS" -rfc -file "$CERT"
    keytool -importcert -alias advisory-proxy -file "$CERT" -keystore "$TRUSTSTORE" -storepass "$PASS" -noprompt
fi

exec java "$SOURCE" --data "$DATA_DIR" --keystore "$KEYSTORE" --storepass "$PASS" --port "$PORT"
