#!/usr/bin/env bash
# Builds the app and runs all tests on a clean checkout; installs Debian's aapt and framework
# resources first when they are absent.
set -eu
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B -ntp clean test
