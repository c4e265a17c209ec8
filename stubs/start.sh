#!/usr/bin/env bash
# Starts the service with what it needs: PostgreSQL (installed from Debian's packages when absent),
# the SMTP stand-in (GreenMail standalone), the advisory/CVE web-sources proxy stand-in, then the
# application itself on http://localhost:8080 (HTTP Basic, user admin/admin). Run from anywhere, as
# root (PostgreSQL setup). Logs of the stand-ins go to stubs/run/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/run

stubs/postgres.sh patchgov
mvn -B -q install -DskipTests

port_open() { (echo > "/dev/tcp/127.0.0.1/$1") >/dev/null 2>&1; }

GREENMAIL=stubs/run/greenmail-standalone-2.1.8.jar
if [ ! -f "$GREENMAIL" ]; then
    mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.8 -DoutputDirectory=stubs/run
fi
if ! port_open 3025; then
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
        -Dgreenmail.api.port=8083 -jar "$GREENMAIL" > stubs/run/greenmail.log 2>&1 &
fi
if ! port_open 3128; then
    nohup stubs/advisory-proxy.sh > stubs/run/advisory-proxy.log 2>&1 &
    for _ in $(seq 1 30); do port_open 3128 && break; sleep 1; done
fi

exec java -Djavax.net.ssl.trustStore=stubs/advisory-proxy/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -jar 002_execution/target/002_execution-1.0.0-SNAPSHOT.jar "$@"
