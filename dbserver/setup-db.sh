#!/usr/bin/env bash
# Installs Debian's MariaDB server when it is missing, starts it and creates
# the database and the user that src/main/resources/dbcp.properties names.
# It can run again without harm. Run it as root.
set -e
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS appletdb;
CREATE USER IF NOT EXISTS 'appletdb'@'localhost' IDENTIFIED BY 'appletdb';
GRANT ALL ON appletdb.* TO 'appletdb'@'localhost';"
