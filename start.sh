#!/usr/bin/env bash
# Starts the replacement servers and the app under Robolectric; each argument is one step a user
# takes (see README). Prints the texts on screen after each step; screenshots go to target/screens/.
# Each argument stays one step, spaces and all: the steps reach the JVM joined by the unit
# separator (0x1f), which no step holds.
cd "$(dirname "$0")"
steps=$(IFS=$'\x1f'; echo "$*")
exec mvn -q -B test -DbuildDir="${BUILD_DIR:-$PWD/target}" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectOutput=false -Dsteps="$steps"
