#!/usr/bin/env bash
# Stops the parse-server and the private PostgreSQL cluster that start.sh started (same env vars).
set -uo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${PARSE_STUB_DIR:-$HERE/../../target/parse-server}"
[ -d "$RUN_DIR" ] || { echo "parse-server stub: nothing to stop"; exit 0; }
RUN_DIR="$(cd "$RUN_DIR" && pwd)"
PG_DATA="$RUN_DIR/pg/data"

pidfile="$RUN_DIR/parse-server.pid"
if [ -f "$pidfile" ]; then
  pid="$(cat "$pidfile")"
  if grep -qa "server.js" "/proc/$pid/cmdline" 2>/dev/null; then
    echo "parse-server stub: stopping parse-server (pid $pid)"
    kill -TERM "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
  fi
  rm -f "$pidfile"
fi

if [ -f "$PG_DATA/postmaster.pid" ]; then
  PG_BIN="${PG_BIN:-$( [ -x /usr/lib/postgresql/15/bin/pg_ctl ] && echo /usr/lib/postgresql/15/bin \
    || ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)}"
  echo "parse-server stub: stopping PostgreSQL"
  if [ "$(id -u)" = 0 ]; then
    runuser -u "${PARSE_STUB_PG_USER:-postgres}" -- "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast -w stop >/dev/null
  else
    "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast -w stop >/dev/null
  fi
fi
rm -f "$RUN_DIR/postgres.pid"
exit 0
