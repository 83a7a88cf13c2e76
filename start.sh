#!/usr/bin/env bash
# Starts the POS: Firebird and the store's database where they are missing (as root), then the program,
# under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -e /var/lib/firebird/3.0/data/jpos.fdb ]; then
  bash db/setup.sh
elif ! pidof fbguard >/dev/null; then
  /etc/init.d/firebird3.0 start
fi
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath
CP="target/classes:$(cat target/classpath)"
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y xvfb; }
  exec xvfb-run -a java -cp "$CP" jpos.Main
fi
exec java -cp "$CP" jpos.Main
