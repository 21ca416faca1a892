#!/usr/bin/env bash
# Builds and runs every test against a throwaway PostgreSQL server: bash src/test/run.sh
set -eu
cd "$(dirname "$0")/../.."
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
dir=$(mktemp -d /tmp/jqueue-pg.XXXXXX)
port=${TEST_PGPORT:-55432}
as=""
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; as="runuser -u postgres --"; fi
$as "$bin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
$as "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -o "-p $port -k $dir -c listen_addresses=localhost" -w start >/dev/null
trap '$as "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null; rm -rf "$dir"' EXIT
PATH="$PWD/stubs:$PATH" PGPORT=$port TEST_PGPORT=$port mvn -B package "$@"
