#!/bin/sh
# Regenerates the test certificate authority of the stand-in server (stubs/server) with keytool:
#   ca.cer          the test CA's certificate (PEM)
#   truststore.jks  JKS trust store, password changeit, holding that CA as trusted; runs pass it
#                   as -Djavax.net.ssl.trustStore
#   server.p12      PKCS12 key store, password changeit, that StubServer loads: the server key
#                   and its certificate chain (server, CA); the certificate names every host in
#                   stubs/hosts plus 127.0.0.1
# Everything is valid for 20 years. The CA's key is thrown away, so adding a host name means
# rerunning this script, which replaces all three files.
set -eu
cd "$(dirname "$0")"
PW=changeit
DAYS=7305
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

SAN=$(grep -v '^#' hosts | awk 'NF { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')ip:127.0.0.1

keytool -genkeypair -keystore "$TMP/ca.p12" -storetype PKCS12 -storepass $PW -alias ca \
    -keyalg RSA -keysize 2048 -dname "CN=Stub Server Test CA, O=stand-in servers" \
    -ext bc:c -ext KeyUsage:c=keyCertSign,cRLSign -startdate -1d -validity $DAYS
keytool -exportcert -rfc -keystore "$TMP/ca.p12" -storepass $PW -alias ca -file ca.cer

rm -f truststore.jks server.p12
keytool -importcert -noprompt -keystore truststore.jks -storetype JKS -storepass $PW \
    -alias stub-ca -file ca.cer

keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass $PW -alias server \
    -keyalg RSA -keysize 2048 -dname "CN=stub server, O=stand-in servers" -validity $DAYS
keytool -certreq -keystore server.p12 -storepass $PW -alias server -file "$TMP/server.csr"
keytool -gencert -keystore "$TMP/ca.p12" -storepass $PW -alias ca -rfc \
    -infile "$TMP/server.csr" -outfile "$TMP/server.cer" -startdate -1d -validity $DAYS \
    -ext "SAN=$SAN" -ext KeyUsage:c=digitalSignature,keyEncipherment -ext ExtendedKeyUsage=serverAuth
cat "$TMP/server.cer" ca.cer > "$TMP/chain.pem"
keytool -importcert -noprompt -keystore server.p12 -storepass $PW -alias server -file "$TMP/chain.pem"
