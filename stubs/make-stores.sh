#!/usr/bin/env bash
# Stand-in key material for trying the proxy here: makes, with the JDK's keytool, the JKS stores
# that the controlling program hands to the proxy and that the back-end host stand-in (SodHost)
# serves with. Store and key passwords are both PASSWORD, as KeystoreUtil needs.
#   proxy-keystore.jks    the proxy's client key and certificate (CN=update-proxy)
#   proxy-truststore.jks  the host's certificate, which the proxy trusts
#   host-keystore.jks     the host's key for CN=localhost (SAN DNS localhost, IP 127.0.0.1)
#   host-truststore.jks   the proxy's certificate, which the host trusts
# Usage: bash stubs/make-stores.sh DIR PASSWORD
set -eu
[ $# -eq 2 ] || { echo "usage: $0 DIR PASSWORD" >&2; exit 2; }
dir=$1; pw=$2
mkdir -p "$dir"
rm -f "$dir"/proxy-keystore.jks "$dir"/proxy-truststore.jks "$dir"/host-keystore.jks \
  "$dir"/host-truststore.jks "$dir"/proxy.cer "$dir"/host.cer
kt() { local out; out=$(keytool -noprompt -storetype JKS -storepass "$pw" "$@" 2>&1) || { echo "$out" >&2; return 1; }; }
kt -genkeypair -alias proxy -keyalg RSA -keysize 2048 -validity 3650 -keypass "$pw" \
  -dname CN=update-proxy -keystore "$dir/proxy-keystore.jks"
kt -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -keypass "$pw" \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$dir/host-keystore.jks"
kt -exportcert -alias proxy -keystore "$dir/proxy-keystore.jks" -file "$dir/proxy.cer"
kt -exportcert -alias host -keystore "$dir/host-keystore.jks" -file "$dir/host.cer"
kt -importcert -alias proxy -file "$dir/proxy.cer" -keystore "$dir/host-truststore.jks"
kt -importcert -alias host -file "$dir/host.cer" -keystore "$dir/proxy-truststore.jks"
rm -f "$dir/proxy.cer" "$dir/host.cer"
ls "$dir"/*.jks
