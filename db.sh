#!/bin/sh
# Starts a local PostgreSQL 15 (as the postgres user, data in /tmp/am-pgdata), creates the database amdb
# and loads the schema; does nothing where the server is already up.
set -e
B=/usr/lib/postgresql/15/bin D=/tmp/am-pgdata
pg_isready -q -h localhost && exit 0
[ -d $D ] || { mkdir -p $D; chown postgres $D; su postgres -c "$B/initdb -A trust -U postgres -D $D" >/dev/null; }
su postgres -c "$B/pg_ctl -D $D -l $D/log -o '-k /tmp' -w start" >/dev/null
psql -h localhost -U postgres -tc "SELECT 1 FROM pg_database WHERE datname='amdb'" | grep -q 1 || createdb -h localhost -U postgres amdb
psql -q -h localhost -U postgres -d amdb -f "$(dirname "$0")/src/main/resources/schema.sql"
