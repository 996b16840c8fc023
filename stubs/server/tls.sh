#!/usr/bin/env bash
# Replacement servers (stubs/server): the real servers' certificates cannot be had here. This makes,
# with keytool only, DIR/server.p12 (a self-signed key pair whose CN and SAN DNS entries name every
# host in stubs/hosts) and DIR/truststore.p12 holding its certificate, both with password changeit.
# Usage: stubs/server/tls.sh DIR   (default target/tls). Does nothing when both exist for the same
# host list; makes them anew when stubs/hosts names other hosts.
set -euo pipefail
DIR=${1:-target/tls}
HOSTS_FILE="$(cd "$(dirname "$0")/.." && pwd)/hosts"
PASS=changeit

names=$(sed -e 's/#.*//' "$HOSTS_FILE" | awk '{ for (i = 2; i <= NF; i++) print $i }' | sort -u)
[ -n "$names" ] || { echo "tls.sh: no host names in $HOSTS_FILE" >&2; exit 1; }
san="IP:127.0.0.1"
for n in $names; do san="$san,DNS:$n"; done

mkdir -p "$DIR"
if [ -f "$DIR/server.p12" ] && [ -f "$DIR/truststore.p12" ] && [ "$(cat "$DIR/hosts.txt" 2>/dev/null)" = "$san" ]; then
  exit 0
fi
rm -f "$DIR/server.p12" "$DIR/truststore.p12" "$DIR/server.pem" "$DIR/hosts.txt"

keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=policy-release-server.example, OU=Replacement servers, O=stubs" \
  -ext "SAN=$san" -ext "EKU=serverAuth" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
keytool -exportcert -rfc -alias stubs -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS" \
  -file "$DIR/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$DIR/server.pem" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
echo "$san" > "$DIR/hosts.txt"
echo "tls.sh: made $DIR/server.p12 and $DIR/truststore.p12 for: $(echo $names)"
