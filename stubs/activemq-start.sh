#!/usr/bin/env bash
# Installs and starts Debian's ActiveMQ broker (tcp://localhost:61616, the brokerUrl of elcoNoApplet.properties)
# for the README's start command; the tests start their own broker (activemq-broker).
set -e
apt-get install -y -q activemq
ln -sf /etc/activemq/instances-available/main /etc/activemq/instances-enabled/main
/etc/init.d/activemq start
