#!/usr/bin/env bash
# Stand-in set-up: a self-signed certificate for the TV account service's name, a trust store that
# holds it, and a hosts file that points the name at this machine. The JVM that runs the app reads
# the last two through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (see pom.xml).
set -euo pipefail
dir=${1:-target/stub}
mkdir -p "$dir"
printf '127.0.0.1 admin.tvpairing.example\n127.0.0.1 localhost\n' > "$dir/hosts"
[ -f "$dir/trust.p12" ] && exit 0
keytool -genkeypair -noprompt -alias service -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=admin.tvpairing.example -ext SAN=dns:admin.tvpairing.example \
  -keystore "$dir/service.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias service -keystore "$dir/service.p12" -storepass changeit -file "$dir/service.pem"
keytool -importcert -noprompt -alias service -file "$dir/service.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit
