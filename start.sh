#!/usr/bin/env bash
# Starts the replacement servers and the app under Robolectric; each argument is one step a user
# takes (see README). Prints the texts on screen after each step; screenshots go to target/screens/.
cd "$(dirname "$0")"
exec mvn -q -B test -DbuildDir="${BUILD_DIR:-$PWD/target}" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectOutput=false -Dsteps="$*"
