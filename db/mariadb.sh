#!/usr/bin/env bash
# Runs a command with the project's MariaDB up: the stand-in for the Sybase server.
#   bash db/mariadb.sh mvn -B test
# Installs mariadb-server when mariadbd is missing, starts a private server (own data directory
# under target/, bound to 127.0.0.1 on the port of src/main/resources/db.properties), creates the
# database DBA and the user of the settings, loads src/main/resources/schema.sql, runs the command
# and stops the server on exit, whatever the command returned.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
props="$root/src/main/resources/db.properties"
setting() { sed -n "s/^$1=//p" "$props" | tr -d '\r'; }
port=$(setting url | sed -n 's#^jdbc:mariadb://[^:/]*:\([0-9]*\)/.*#\1#p')
user=$(setting user)
password=$(setting password)

export PATH="$PATH:/usr/sbin:/usr/bin"
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

data="$root/target/mariadb"
sock="$data/mariadb.sock"
[ -f "$data/mariadb.pid" ] && kill "$(cat "$data/mariadb.pid")" 2>/dev/null && sleep 2
rm -rf "$data"
mkdir -p "$data"
opts=(--no-defaults --datadir="$data/data" --lower-case-table-names=1)
mariadb-install-db "${opts[@]}" --user="$(id -un)" --auth-root-authentication-method=socket >"$data/install.log" 2>&1
mariadbd "${opts[@]}" --user="$(id -un)" --socket="$sock" --port="$port" --bind-address=127.0.0.1 \
  --pid-file="$data/mariadb.pid" --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
  --log-error="$data/error.log" 2>"$data/stderr.log" &
server=$!
stop() { kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true; }
trap stop EXIT

for _ in $(seq 1 60); do
  mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
  sleep 1
done
sql() { mariadb --no-defaults --socket="$sock" -uroot --default-character-set=utf8mb4 "$@"; }
sql -e "CREATE DATABASE DBA; CREATE USER '$user'@'127.0.0.1' IDENTIFIED BY '$password';
        CREATE USER '$user'@'localhost' IDENTIFIED BY '$password';
        GRANT ALL ON *.* TO '$user'@'127.0.0.1'; GRANT ALL ON *.* TO '$user'@'localhost';"
sql DBA < "$root/src/main/resources/schema.sql"

cd "$root"
"$@"
