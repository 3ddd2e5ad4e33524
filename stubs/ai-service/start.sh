#!/bin/sh
# Starts the AI service stand-in (server.mjs) on https://127.0.0.1:${AI_STANDIN_PORT:-8443}/v1.
# On first start it makes a self-signed certificate for 127.0.0.1 (target/ai-service/server.p12)
# and a trust store holding the JDK's CA certificates plus that one (target/ai-service/truststore.p12),
# which the player's JVM is pointed at with -Djavax.net.ssl.trustStore.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/ai-service"
pass=changeit
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/server.p12" "$out/server.cer"
  keytool -genkeypair -alias ai-service -keyalg EC -groupname secp256r1 -validity 825 \
    -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass $pass -keypass $pass
  keytool -exportcert -alias ai-service -keystore "$out/server.p12" -storepass $pass -file "$out/server.cer" >/dev/null 2>&1
  java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
  keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass $pass \
    -destkeystore "$out/truststore.p12.tmp" -deststoretype PKCS12 -deststorepass $pass >/dev/null 2>&1
  keytool -importcert -noprompt -alias resonance-ai-service -file "$out/server.cer" \
    -keystore "$out/truststore.p12.tmp" -storepass $pass >/dev/null 2>&1
  mv "$out/truststore.p12.tmp" "$out/truststore.p12"
fi
exec node "$here/server.mjs" "$out/server.p12" "${AI_STANDIN_PORT:-8443}" $pass
