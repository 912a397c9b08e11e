#!/bin/sh
# Makes the key material for stubs/push/PushServer.java (stand-in push-token servers).
# Usage: keys.sh TARGETDIR   (idempotent: does nothing if the outputs already exist,
# so the server key and the app's truststore always match). Nothing here is committed.
#   TARGETDIR/push-server.p12  server key + cert (PKCS12, password changeit)
#   TARGETDIR/push-trust.jks   truststore for the app JVM (password changeit)
#   TARGETDIR/hosts            for -Djdk.net.hosts.file
set -e
[ -n "$1" ] || { echo "usage: $0 TARGETDIR" >&2; exit 2; }
D=$1
mkdir -p "$D"
if [ ! -f "$D/push-server.p12" ] || [ ! -f "$D/push-trust.jks" ]; then
  rm -f "$D/push-server.p12" "$D/push-trust.jks" "$D/push-server.crt"
  keytool -genkeypair -alias push -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=push.example -ext SAN=dns:push.example,dns:www.cloudhost.example \
    -storetype PKCS12 -keystore "$D/push-server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias push -keystore "$D/push-server.p12" \
    -storepass changeit -file "$D/push-server.crt"
  keytool -importcert -noprompt -alias push -file "$D/push-server.crt" \
    -storetype JKS -keystore "$D/push-trust.jks" -storepass changeit
  rm -f "$D/push-server.crt"
fi
[ -f "$D/hosts" ] || echo "127.0.0.1 push.example www.cloudhost.example localhost" > "$D/hosts"
