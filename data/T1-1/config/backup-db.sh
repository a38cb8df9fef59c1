#!/bin/sh
# The database backup of the mandant T1-1 (backupBatch in config.properties): run with the argument "backup" by
# "Datenbank sichern" on the backup page and, when backup.fullDB.enabled=true, by the daily backup. It copies the
# web program's H2 database file (./data/db/smclient.mv.db, the persistence unit's default) into the mandant's
# backup folder (backupDirectory), made when it is missing. Paths are relative to the folder the program runs in.
[ "$1" = "backup" ] || { echo "usage: $0 backup" >&2; exit 2; }
mkdir -p data/T1-1/backup && cp data/db/smclient.mv.db data/T1-1/backup/smclient.mv.db
