#!/usr/bin/env bash
# Installs what the build, the tests and the start need on a Debian machine (run as root):
# the JDK and Maven, Xvfb for the windows, IcedTea-Web for javax.jnlp (javaws.jar).
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q openjdk-17-jdk-headless maven xvfb xauth icedtea-netx
