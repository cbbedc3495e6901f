#!/bin/sh
# Stand-in for the tax database: a throwaway PostgreSQL on localhost:${PGPORT:-55432} with the
# f4103_loader schema loaded, for both connections. "start" installs Debian's postgresql when it is
# missing, starts the server and prints "export URL=<JDBC URL>"; "stop" stops it and drops its data.
set -e
cd "$(dirname "$0")"
port=${PGPORT:-55432}
dir=/tmp/f4103-pg-$port
# serverul (initdb), nu doar clientul psql
server() { ls /usr/lib/postgresql/*/bin/initdb 2>/dev/null | sort -V | tail -n 1 | sed 's,/initdb$,,'; }
bin=$(server)
# initdb si postgres nu ruleaza ca root
ca() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
case "$1" in
start)
    if [ -z "$bin" ]; then
        (apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql) >&2
        bin=$(server)
    fi
    rm -rf "$dir"
    mkdir -p "$dir"
    [ "$(id -u)" != 0 ] || chown postgres "$dir"
    ca "$bin/initdb" -D "$dir/data" -A trust -U postgres >/dev/null
    ca "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -o "-p $port -k $dir -c listen_addresses=localhost" -w start >&2
    "$bin/psql" -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U postgres -f f4103_loader.sql >&2
    echo "export URL='jdbc:postgresql://localhost:$port/postgres?user=postgres'" ;;
stop)
    ca "$bin/pg_ctl" -D "$dir/data" -m fast stop >&2
    rm -rf "$dir" ;;
esac
