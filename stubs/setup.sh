#!/usr/bin/env bash
# Installs what the build, the tests and the start need on a Debian machine (run as root):
# the JDK and Maven, Xvfb for the windows, IcedTea-Web for javax.jnlp (javaws.jar), the desktop opener
# (xdg-open, GTK for java.awt.Desktop) and fonts for the PDF viewer.
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q openjdk-17-jdk-headless maven xvfb xauth icedtea-netx xdg-utils libgtk-3-0 shared-mime-info fonts-liberation

# The printer: CUPS with the queue "ElcoPrinter" (stubs/elco-printer.ppd: PostScript, two trays), whose
# backend (stubs/cups-folder) keeps each job as a file in /var/spool/elco-printer; it is the default printer.
apt-get install -y -q cups cups-client cups-bsd cups-filters
install -m 0700 "$(dirname "$0")/cups-folder" /usr/lib/cups/backend/folder
mkdir -p /var/spool/elco-printer
lpstat -r 2>/dev/null | grep -q "is running" || cupsd
for i in $(seq 1 20); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.5; done
lpadmin -p ElcoPrinter -E -v folder:/var/spool/elco-printer -P "$(dirname "$0")/elco-printer.ppd"
lpadmin -d ElcoPrinter

# The signing card's PKCS#11 side: a SoftHSM2 token with a key and certificate (stubs/smartcard-token.sh),
# provider_path=/etc/elco/pkcs11.cfg, PIN 12345678.
apt-get install -y -q softhsm2 gcc libc6-dev
bash "$(dirname "$0")/smartcard-token.sh"
