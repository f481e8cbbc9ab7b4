#!/usr/bin/env bash
# Makes the stand-in portal's self-signed certificate for portal.example, a trust store that holds it,
# and a hosts file that maps portal.example (and localhost) to this machine. Usage: tools/tls.sh DIR
set -eu
dir=$1
[ -f "$dir/truststore.p12" ] && [ -f "$dir/hosts" ] && exit 0
mkdir -p "$dir"; rm -f "$dir"/server.p12 "$dir"/portal.pem "$dir"/truststore.p12
keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
  -ext SAN=dns:portal.example -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias portal -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/portal.pem"
keytool -importcert -noprompt -alias portal -file "$dir/portal.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
printf '127.0.0.1 portal.example\n127.0.0.1 localhost\n' > "$dir/hosts"
