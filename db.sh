#!/bin/sh
# Starts a local PostgreSQL 15 (as the postgres user, in a new folder /tmp/am-pgdata.*, its socket there too, so that
# the lock files of another or a killed server can't stop it), creates the database amdb and loads the schema;
# does nothing where the server is already up.
set -e
B=/usr/lib/postgresql/15/bin
pg_isready -q -h localhost && exit 0
D=$(mktemp -d /tmp/am-pgdata.XXXXXX); chown postgres $D
su postgres -c "$B/initdb -A trust -U postgres -D $D" >/dev/null
su postgres -c "$B/pg_ctl -D $D -l $D/log -o '-k $D' -w start" >/dev/null
createdb -h localhost -U postgres amdb
psql -q -h localhost -U postgres -d amdb -f "$(dirname "$0")/src/main/resources/schema.sql"
