#!/usr/bin/env bash
# Makes what the JVM needs to reach the API stand-in at the host the app names, by settings alone:
# a self-signed certificate for that host (PEM, for the stand-in), a trust store holding it, and a
# hosts file mapping the host to this machine. Usage: prepare.sh <output dir>   (kept once made)
set -euo pipefail
out=$1 host=api.service.example
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
  -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias api-stub -file "$out/cert.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$host" > "$out/hosts"
