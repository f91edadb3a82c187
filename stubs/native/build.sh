#!/bin/sh
# Builds libh264codec.so, the off-device stand-in for the camera maker's native library.
# Usage: build.sh <outdir>   (needs gcc, a JDK, libavcodec-dev and libswscale-dev)
set -e
[ $# -eq 1 ] || { echo "usage: $0 <outdir>" >&2; exit 1; }
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$1/libh264codec.so" "$src/h264codec.c" "$src/adpcm.c" "$src/lcsocket.c" \
    -lavcodec -lavutil -lswscale -lpthread
