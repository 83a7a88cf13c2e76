#!/bin/bash
# Creates the store's Firebird 3 database (alias jpos, user BASSPOS) from the SQL files beside this script.
# Run as root on Debian 12:  sudo bash db/setup.sh
# It installs and starts firebird3.0-server when needed; an existing jpos database is dropped and made anew.
set -euo pipefail
cd "$(dirname "$0")"

if ! dpkg -s firebird3.0-server >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server
fi

# no systemd needed: the init script starts the guardian, which starts the server
pidof fbguard >/dev/null || /etc/init.d/firebird3.0 start
for i in $(seq 30); do
  (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break
  sleep 1
done

# the SYSDBA password that the Debian package set
set -a
. /etc/firebird/3.0/SYSDBA.password
set +a

DBFILE=/var/lib/firebird/3.0/data/jpos.fdb
if ! grep -qE '^\s*jpos\s*=' /etc/firebird/3.0/databases.conf; then
  echo "jpos = $DBFILE" >> /etc/firebird/3.0/databases.conf
fi

isql() { isql-fb -q -b "$@"; }

if [ -e "$DBFILE" ]; then
  echo 'DROP DATABASE;' | isql localhost:jpos
fi
echo "CREATE DATABASE 'localhost:jpos' DEFAULT CHARACTER SET UTF8;" | isql
echo "CREATE OR ALTER USER BASSPOS PASSWORD 'basspos';" | isql localhost:jpos

isql localhost:jpos -i schema.sql
for f in *.sql; do
  case "$f" in schema.sql|seed.sql) ;; *) isql localhost:jpos -i "$f" ;; esac
done
isql localhost:jpos -i seed.sql

# BASSPOS may use every table, view, procedure, function and generator
isql localhost:jpos <<'SQL' | isql localhost:jpos
SET HEADING OFF;
SELECT 'GRANT ALL ON "' || TRIM(RDB$RELATION_NAME) || '" TO USER BASSPOS;'
  FROM RDB$RELATIONS WHERE COALESCE(RDB$SYSTEM_FLAG, 0) = 0;
SELECT 'GRANT EXECUTE ON PROCEDURE "' || TRIM(RDB$PROCEDURE_NAME) || '" TO USER BASSPOS;'
  FROM RDB$PROCEDURES WHERE COALESCE(RDB$SYSTEM_FLAG, 0) = 0 AND RDB$PACKAGE_NAME IS NULL;
SELECT 'GRANT EXECUTE ON FUNCTION "' || TRIM(RDB$FUNCTION_NAME) || '" TO USER BASSPOS;'
  FROM RDB$FUNCTIONS WHERE COALESCE(RDB$SYSTEM_FLAG, 0) = 0 AND RDB$PACKAGE_NAME IS NULL;
SELECT 'GRANT EXECUTE ON PACKAGE "' || TRIM(RDB$PACKAGE_NAME) || '" TO USER BASSPOS;'
  FROM RDB$PACKAGES WHERE COALESCE(RDB$SYSTEM_FLAG, 0) = 0;
SELECT 'GRANT USAGE ON SEQUENCE "' || TRIM(RDB$GENERATOR_NAME) || '" TO USER BASSPOS;'
  FROM RDB$GENERATORS WHERE COALESCE(RDB$SYSTEM_FLAG, 0) = 0;
SELECT 'COMMIT;' FROM RDB$DATABASE;
SQL
echo "Database jpos created in $DBFILE"
