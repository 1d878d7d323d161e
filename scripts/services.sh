#!/bin/bash
# Starts / stops the services that runs and tests use, on 127.0.0.1 only:
#   ngircd (Debian) with ngircd/ngircd.conf on port 6667
#   the web-site stand-in stubs/site/site.py on port ${SITE_PORT:-8765} (data: ${SITE_DATA:-target/site-data})
# Usage: bash scripts/services.sh start|stop
set -u
cd "$(dirname "$0")/.."
ROOT=$PWD
RUN=${SERVICES_DIR:-/tmp/dratatro-services}
export SITE_PORT=${SITE_PORT:-8765}
export SITE_DATA=${SITE_DATA:-target/site-data}
IRC_PORT=6667

open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

start_one() { # name port command...
  local name=$1 port=$2; shift 2
  if alive "$name"; then echo "$name: already running (pid $(cat "$RUN/$name.pid"))"; return 0; fi
  if open "$port"; then echo "$name: port $port already in use, assuming it is running"; return 0; fi
  nohup "$@" >"$RUN/$name.log" 2>&1 </dev/null &
  echo $! >"$RUN/$name.pid"
  for _ in $(seq 1 100); do
    open "$port" && { echo "$name: listening on 127.0.0.1:$port (pid $(cat "$RUN/$name.pid"))"; return 0; }
    alive "$name" || break
    sleep 0.2
  done
  echo "$name: did not start on port $port; log $RUN/$name.log:" >&2
  tail -20 "$RUN/$name.log" >&2
  stop_one "$name"
  return 1
}

stop_one() { # name
  local pid
  [ -f "$RUN/$1.pid" ] || return 0
  pid=$(cat "$RUN/$1.pid")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null
    echo "$1: stopped"
  fi
  rm -f "$RUN/$1.pid"
}

case "${1:-}" in
  start)
    mkdir -p "$RUN"
    start_one ngircd "$IRC_PORT" ngircd -n -f "$ROOT/ngircd/ngircd.conf" || exit 1
    start_one site "$SITE_PORT" python3 "$ROOT/stubs/site/site.py" || { stop_one ngircd; exit 1; }
    ;;
  stop)
    stop_one site
    stop_one ngircd
    ;;
  *)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
