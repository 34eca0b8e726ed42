#!/usr/bin/env bash
# Builds libelvetia_auth.so, the SDK's native library (Speex and FaceNativeEngine), into $1.
set -e
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
mkdir -p "$1"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$1/libelvetia_auth.so" "$(dirname "$0")"/*.c -lspeex -ljpeg
