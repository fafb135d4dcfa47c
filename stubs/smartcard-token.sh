#!/usr/bin/env bash
# Stand-in for the user's signing smart card on its PKCS#11 side: a SoftHSM2 token "ElcoCNS" (PIN 12345678)
# holding an RSA key pair and a certificate as an Italian signing card has (SERIALNUMBER with the fiscal
# code, key usage nonRepudiation, valid now). Writes the SunPKCS11 configuration that provider_path names:
# /etc/elco/pkcs11.cfg. Run as root after softhsm2 is installed; running it again makes a new token.
set -e
PIN=12345678
LIB=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -1)
softhsm2-util --delete-token --token ElcoCNS >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label ElcoCNS --pin $PIN --so-pin 87654321 >/dev/null
SLOT=$(softhsm2-util --show-slots | awk '/^Slot [0-9]+/{slot=$2} /Label:.*ElcoCNS/{print slot; exit}')
mkdir -p /etc/elco
gcc -shared -fPIC -O2 -DSOFTHSM="\"$LIB\"" -o /etc/elco/card-pkcs11.so "$(dirname "$0")/card-pkcs11.c" -ldl
printf 'name = ElcoCNS\nlibrary = /etc/elco/card-pkcs11.so\nslot = %s\n' "$SLOT" > /etc/elco/pkcs11.cfg
keytool -genkeypair -keystore NONE -storetype PKCS11 -providerclass sun.security.pkcs11.SunPKCS11 \
	-providerarg /etc/elco/pkcs11.cfg -storepass $PIN -alias firma -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
	-validity 730 -dname "CN=ROSSI MARIO, SURNAME=ROSSI, GIVENNAME=MARIO, SERIALNUMBER=TINIT-RSSMRA80A01H501U, O=ASL Test, C=IT" \
	-ext KeyUsage:critical=nonRepudiation,digitalSignature
echo "token ElcoCNS in slot $SLOT, provider_path=/etc/elco/pkcs11.cfg"
