#!/bin/sh
# Makes the TLS key of the stand-in server (StandInServer.kt) for every host name of the hosts file
# beside this script: <dir>/server.p12 (the server's key, -Djavax.net.ssl.keyStore) and
# <dir>/trust.p12 (its certificate alone, -Djavax.net.ssl.trustStore); password "standin".
# Usage: sh stubs/server/make-keystore.sh [dir]   (dir defaults to target/stand-in)
set -e
dir=${1:-target/stand-in}
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | paste -sd, -)
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.cer" "$dir/trust.p12"
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias stand-in -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -file "$dir/server.cer"
keytool -importcert -noprompt -alias stand-in -file "$dir/server.cer" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standin
