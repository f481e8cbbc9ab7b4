#!/usr/bin/env bash
# The start: builds (its steps get no standard input), then launches the app under Robolectric against
# the stand-ins, with the console reading commands from this script's standard input.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile </dev/null
exec mvn -B -q exec:exec@start
