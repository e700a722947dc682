#!/usr/bin/env bash
# Stand-in for a real qualified-certificate PKI and the signer's smartcard token: makes a test CA,
# two qualified-looking user certificates ("user" valid, "revoked" revoked), a CRL, and a SoftHSM2
# PKCS#11 token holding both keys and certificates (label "test", user PIN 1234, SO PIN 5678).
#
# Usage: stubs/make-test-pki.sh DIR PORT
#   DIR  output folder (made if missing; files this script makes there are replaced on rerun)
#   PORT port of the local HTTP server that will serve DIR at /crl/ca.crl (the CRL distribution point)
# Needs: openssl, softhsm2 (softhsm2-util), opensc (pkcs11-tool).
# Output: ca.pem ca.key ca.b64 user.pem user.key revoked.pem revoked.key *.der crl/ca.crl (DER)
#         crl/ca.crl.pem softhsm2.conf tokens/ pkcs11-lib.txt ca/ (openssl ca database)
# Use the token with: export SOFTHSM2_CONF=DIR/softhsm2.conf; library = $(cat DIR/pkcs11-lib.txt)
set -euo pipefail

if [ $# -ne 2 ]; then echo "usage: $0 DIR PORT" >&2; exit 2; fi
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
PORT=$2
case "$PORT" in ''|*[!0-9]*) echo "PORT must be a number" >&2; exit 2;; esac

# Locate libsofthsm2.so for this architecture.
LIB=""
for ma in "$(dpkg-architecture -qDEB_HOST_MULTIARCH 2>/dev/null || true)" \
          "$(gcc -print-multiarch 2>/dev/null || true)"; do
  if [ -n "$ma" ] && [ -f "/usr/lib/$ma/softhsm/libsofthsm2.so" ]; then LIB="/usr/lib/$ma/softhsm/libsofthsm2.so"; break; fi
done
if [ -z "$LIB" ]; then
  for f in /usr/lib/*/softhsm/libsofthsm2.so /usr/lib/softhsm/libsofthsm2.so /usr/local/lib/softhsm/libsofthsm2.so; do
    if [ -f "$f" ]; then LIB="$f"; break; fi
  done
fi
if [ -z "$LIB" ]; then echo "libsofthsm2.so not found (apt-get install softhsm2)" >&2; exit 1; fi

# Remove only what an earlier run of this script made.
rm -rf "$DIR/ca" "$DIR/crl" "$DIR/tokens"
for n in ca user revoked; do rm -f "$DIR/$n.key" "$DIR/$n.pem" "$DIR/$n.der" "$DIR/$n.csr"; done
rm -f "$DIR/ca.b64" "$DIR/ca.cnf" "$DIR/softhsm2.conf" "$DIR/pkcs11-lib.txt"

mkdir -p "$DIR/ca/newcerts" "$DIR/crl" "$DIR/tokens"
: > "$DIR/ca/index.txt"
echo 1000 > "$DIR/ca/serial"
echo 01 > "$DIR/ca/crlnumber"

cat > "$DIR/ca.cnf" <<EOF
# openssl ca configuration of the test CA (made by make-test-pki.sh)
[ ca ]
default_ca = test_ca
[ test_ca ]
dir = $DIR/ca
database = \$dir/index.txt
new_certs_dir = \$dir/newcerts
serial = \$dir/serial
crlnumber = \$dir/crlnumber
certificate = $DIR/ca.pem
private_key = $DIR/ca.key
default_md = sha256
default_days = 365
default_crl_days = 30
policy = policy_any
unique_subject = no
copy_extensions = none
crl_extensions = crl_ext
[ policy_any ]
countryName = optional
organizationName = optional
commonName = supplied
[ req ]
distinguished_name = req_dn
prompt = no
[ req_dn ]
CN = unused
[ v3_ca ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid:always
[ usr_ext ]
basicConstraints = critical, CA:false
keyUsage = critical, nonRepudiation, digitalSignature
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid, issuer
qcStatements = DER:30143008060604008E4601013008060604008E460104
crlDistributionPoints = URI:http://127.0.0.1:$PORT/crl/ca.crl
[ crl_ext ]
authorityKeyIdentifier = keyid:always
EOF
CNF="$DIR/ca.cnf"

# CA: key + self-signed certificate (10 years).
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$DIR/ca.key" 2>/dev/null
openssl req -config "$CNF" -new -x509 -sha256 -days 3650 -key "$DIR/ca.key" \
  -subj "/C=RS/O=Test/CN=Test CA" -extensions v3_ca -out "$DIR/ca.pem"
openssl x509 -in "$DIR/ca.pem" -outform DER -out "$DIR/ca.der"
base64 -w0 "$DIR/ca.der" > "$DIR/ca.b64"

# Users: PKCS#8 key, CSR, certificate issued by the CA (valid from an hour ago, for a year).
START=$(date -u -d '-1 hour' +%Y%m%d%H%M%SZ)
issue() { # name CN
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$DIR/$1.key" 2>/dev/null
  openssl req -config "$CNF" -new -sha256 -key "$DIR/$1.key" -subj "/C=RS/O=Test/CN=$2" -out "$DIR/$1.csr"
  openssl ca -config "$CNF" -batch -notext -extensions usr_ext -startdate "$START" -days 365 \
    -in "$DIR/$1.csr" -out "$DIR/$1.pem" 2>/dev/null
  openssl x509 -in "$DIR/$1.pem" -outform DER -out "$DIR/$1.der"
  rm -f "$DIR/$1.csr"
}
issue user "Petar Petrovic 1234-0101990710008"
issue revoked "Marko Markovic 1234-0101990710008"

# Revoke one and publish the CRL (DER at crl/ca.crl, PEM copy beside it).
openssl ca -config "$CNF" -revoke "$DIR/revoked.pem" -crl_reason keyCompromise 2>/dev/null
openssl ca -config "$CNF" -gencrl -out "$DIR/crl/ca.crl.pem" 2>/dev/null
openssl crl -in "$DIR/crl/ca.crl.pem" -outform DER -out "$DIR/crl/ca.crl"

# SoftHSM2 token with both keys and certificates.
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
echo "$LIB" > "$DIR/pkcs11-lib.txt"
softhsm2-util --init-token --free --label test --pin 1234 --so-pin 5678 >/dev/null
softhsm2-util --import "$DIR/user.key" --token test --label user --id 01 --pin 1234 >/dev/null
softhsm2-util --import "$DIR/revoked.key" --token test --label revoked --id 02 --pin 1234 >/dev/null
pkcs11-tool --module "$LIB" --token-label test --login --pin 1234 \
  --write-object "$DIR/user.der" --type cert --id 01 --label user >/dev/null
pkcs11-tool --module "$LIB" --token-label test --login --pin 1234 \
  --write-object "$DIR/revoked.der" --type cert --id 02 --label revoked >/dev/null

echo "test PKI in $DIR (CRL DP http://127.0.0.1:$PORT/crl/ca.crl, PKCS#11 library $LIB)"
