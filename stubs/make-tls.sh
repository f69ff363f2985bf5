#!/usr/bin/env bash
# Makes the TLS material of the server stand-in (stubs/KankanStub.java) once, into the folder given:
# server.p12 (its key and certificate for the example host names the app uses) and trust.p12 (that
# certificate alone, for -Djavax.net.ssl.trustStore). Nothing here is committed.
set -euo pipefail
dir=${1:-target/stub-tls}
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$dir/server.p12" -storepass changeit -keypass changeit -dname "CN=media.example" \
    -ext "SAN=dns:media.example,dns:updates.example,dns:media-portal.example,dns:media-host.example,dns:media-api.example,dns:server.example,dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/stub.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1
