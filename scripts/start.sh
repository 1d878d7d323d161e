#!/bin/bash
# The start command: installs what is missing, starts ngircd and the site stand-in,
# launches MainActivity under Robolectric (test class StartExample), which writes a
# screenshot to target/screenshot.png, then stops the services.
set -u
cd "$(dirname "$0")/.."
bash scripts/install.sh || exit 1
bash scripts/services.sh start || { bash scripts/services.sh stop; exit 1; }
trap 'bash scripts/services.sh stop' EXIT
mvn -B test -Dtest=StartExample "$@"
status=$?
[ $status -eq 0 ] && [ -f target/screenshot.png ] && echo "Screenshot: $PWD/target/screenshot.png"
exit $status
