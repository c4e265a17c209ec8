#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when absent, starts it and creates the role
# patchgov (password patchgov) and the databases named as arguments. Run as root.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    apt-get install -y postgresql
fi
if ! pg_lsclusters -h | grep -q online; then
    cluster=$(pg_lsclusters -h | head -1)
    if [ -z "$cluster" ]; then
        version=$(ls /usr/lib/postgresql | sort -V | tail -1)
        pg_createcluster "$version" main
        cluster=$(pg_lsclusters -h | head -1)
    fi
    pg_ctlcluster $(echo "$cluster" | awk '{print $1, $2}') start
fi
as_postgres() { su postgres -c "$1" </dev/null; }
if [ "$(as_postgres "psql -tAc \"select 1 from pg_roles where rolname='patchgov'\"")" != "1" ]; then
    as_postgres "psql -c \"create role patchgov login password 'patchgov'\""
fi
for db in "$@"; do
    if [ "$(as_postgres "psql -tAc \"select 1 from pg_database where datname='$db'\"")" != "1" ]; then
        as_postgres "createdb -O patchgov $db"
    fi
done
