#!/usr/bin/env bash
# Starts the local Parse server for tests, CI and the app: a private PostgreSQL cluster
# (127.0.0.1:$PARSE_STUB_PG_PORT, data under the run dir) and parse-server on
# http://127.0.0.1:$PARSE_PORT/parse, both in the background with pid files in the run dir.
# Waits until /parse/health answers ok. Does nothing if both already run. Stop with stop.sh.
#
# Environment (defaults):
#   PARSE_STUB_DIR      run dir: data, logs, pid files, mails.jsonl (<repo>/target/parse-server)
#   PARSE_STUB_PG_PORT  PostgreSQL port (54329)
#   PARSE_PORT          parse-server port (1337)
#   PARSE_APP_ID        (smartcontrol)   PARSE_MASTER_KEY (smartcontrol-master)
#   PARSE_CLIENT_KEY    (smartcontrol-client; empty: no client key required)
#   PARSE_APP_NAME      (Smart Control)  PARSE_PUBLIC_SERVER_URL (http://127.0.0.1:$PARSE_PORT/parse)
#   PARSE_STUB_TIMEOUT  seconds to wait for the server (90)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${PARSE_STUB_DIR:-$HERE/../../target/parse-server}"
mkdir -p "$RUN_DIR"
RUN_DIR="$(cd "$RUN_DIR" && pwd)"
touch "$RUN_DIR/mails.jsonl"   # tests read it before the first mail is sent
PG_PORT="${PARSE_STUB_PG_PORT:-54329}"
export PARSE_PORT="${PARSE_PORT:-1337}"
TIMEOUT="${PARSE_STUB_TIMEOUT:-90}"
HEALTH_URL="http://127.0.0.1:$PARSE_PORT/parse/health"
PG_DIR="$RUN_DIR/pg"
PG_DATA="$PG_DIR/data"

log() { echo "parse-server stub: $*"; }

# --- PostgreSQL binaries (Debian's; 15 preferred) ---------------------------------------------
find_pg_bin() {
  if [ -x /usr/lib/postgresql/15/bin/pg_ctl ]; then echo /usr/lib/postgresql/15/bin; return; fi
  ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}
PG_BIN="${PG_BIN:-$(find_pg_bin)}"
if [ -z "$PG_BIN" ] || [ ! -x "$PG_BIN/pg_ctl" ]; then
  if [ "$(id -u)" = 0 ]; then
    log "PostgreSQL server missing: apt-get update && apt-get install -y postgresql"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    PG_BIN="$(find_pg_bin)"
  else
    log "PostgreSQL server missing: install it with 'sudo apt-get install -y postgresql'" >&2
    exit 1
  fi
fi

# PostgreSQL refuses to run as root: then run it as the 'postgres' user, which owns $PG_DIR.
if [ "$(id -u)" = 0 ]; then
  PG_USER="${PARSE_STUB_PG_USER:-postgres}"
  as_pg() { runuser -u "$PG_USER" -- "$@"; }
else
  as_pg() { "$@"; }
fi

# --- node modules ------------------------------------------------------------------------------
if [ ! -d "$HERE/node_modules/parse-server" ]; then
  log "installing node modules (npm ci)"
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

parse_running() {  # the pid file names a live node process of server.js
  [ -f "$RUN_DIR/parse-server.pid" ] && grep -qa "server.js" "/proc/$(cat "$RUN_DIR/parse-server.pid")/cmdline" 2>/dev/null
}

# --- PostgreSQL cluster --------------------------------------------------------------------------
mkdir -p "$PG_DIR"
if [ "$(id -u)" = 0 ]; then chown "$PG_USER" "$PG_DIR"; fi
chmod 700 "$PG_DIR"
if [ ! -f "$PG_DATA/PG_VERSION" ]; then
  log "initdb $PG_DATA"
  as_pg "$PG_BIN/initdb" -D "$PG_DATA" -U parse --auth=trust -E UTF8 --no-locale >"$PG_DIR/initdb.log"
  cat >>"$PG_DATA/postgresql.conf" <<CONF
# stubs/parse-server: a private cluster, TCP on 127.0.0.1 only (port given by pg_ctl -o -p)
listen_addresses = '127.0.0.1'
unix_socket_directories = ''
fsync = off
CONF
fi
if as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" status >/dev/null 2>&1; then
  log "PostgreSQL already running"
else
  log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
  as_pg "$PG_BIN/pg_ctl" -D "$PG_DATA" -l "$PG_DIR/postgres.log" -o "-p $PG_PORT" -w -t 60 start >/dev/null \
    || { tail -n 20 "$PG_DIR/postgres.log" >&2; exit 1; }
fi
head -n 1 "$PG_DATA/postmaster.pid" >"$RUN_DIR/postgres.pid"
if ! "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U parse -d postgres -tAc \
    "select 1 from pg_database where datname = 'parse'" | grep -q 1; then
  "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U parse parse
fi

# --- parse-server --------------------------------------------------------------------------------
if parse_running && curl -fsS "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'; then
  log "already running on http://127.0.0.1:$PARSE_PORT/parse"
  exit 0
fi
STARTED=0
start_parse() {
  if curl -fsS -o /dev/null "$HEALTH_URL" 2>/dev/null; then
    log "port $PARSE_PORT is taken by a server this script did not start" >&2
    exit 1
  fi
  export PARSE_DATABASE_URI="postgres://parse@127.0.0.1:$PG_PORT/parse"
  log "starting parse-server on http://127.0.0.1:$PARSE_PORT/parse (log: $RUN_DIR/parse-server.log)"
  (cd "$RUN_DIR" && exec nohup node "$HERE/server.js" >"$RUN_DIR/parse-server.log" 2>&1 </dev/null) &
  echo $! >"$RUN_DIR/parse-server.pid"
  STARTED=1
}
if parse_running; then
  log "waiting for the running parse-server (pid $(cat "$RUN_DIR/parse-server.pid"))"
else
  start_parse
fi

for _ in $(seq 1 $((TIMEOUT * 4))); do
  if curl -fsS "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'; then
    log "ready: http://127.0.0.1:$PARSE_PORT/parse, mails in $RUN_DIR/mails.jsonl"
    exit 0
  fi
  if ! parse_running; then
    rm -f "$RUN_DIR/parse-server.pid"
    if [ "$STARTED" = 0 ]; then start_parse; continue; fi  # the one found was shutting down
    log "parse-server exited; last lines of $RUN_DIR/parse-server.log:" >&2
    grep -v DeprecationWarning "$RUN_DIR/parse-server.log" | tail -n 30 >&2
    exit 1
  fi
  sleep 0.25
done
log "parse-server did not answer $HEALTH_URL within ${TIMEOUT}s" >&2
exit 1
