#!/usr/bin/env bash
# Builds each C stand-in of stubs/native (libNAME.c -> libNAME.so) for this machine, into $1.
set -eu
out=$1; here=$(cd "$(dirname "$0")" && pwd)
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c"
done
