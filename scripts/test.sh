#!/bin/bash
# The test command: installs what is missing, starts ngircd and the site stand-in,
# runs the Maven tests, stops the services. Exits with Maven's status.
set -u
cd "$(dirname "$0")/.."
bash scripts/install.sh || exit 1
bash scripts/services.sh start || { bash scripts/services.sh stop; exit 1; }
trap 'bash scripts/services.sh stop' EXIT
mvn -B test "$@"
status=$?
exit $status
