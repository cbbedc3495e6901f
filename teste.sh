#!/bin/sh
# Builds the project and runs all tests, the database ones against a throwaway PostgreSQL
# (stubs/postgres.sh), which is stopped at the end.
set -e
cd "$(dirname "$0")"
start=$(stubs/postgres.sh start)
eval "$start"
trap 'stubs/postgres.sh stop' EXIT
mvn -B test -Df4103.test.url="$URL"
