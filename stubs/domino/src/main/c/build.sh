#!/bin/sh
# Builds the Domino host's JNI library stand-ins with gcc: libnotes.so (the plain file work) and
# libdomino.so (the natives of com.zentatec.domino.DominoNative, finds libnotes.so beside itself).
# Usage: build.sh <output directory>   (the pom and host-setup.sh call it)
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-"$here/../../../target/native"}
mkdir -p "$out"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -o "$out/libnotes.so" "$here/standin_notes.c"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libdomino.so" \
    "$here/standin_domino.c" -L"$out" -lnotes -Wl,-rpath,'$ORIGIN'
