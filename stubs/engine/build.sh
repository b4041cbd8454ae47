#!/usr/bin/env bash
# Builds the engine stand-ins from libmain.c for both ABIs (gcc for x86_64, Debian's
# gcc-aarch64-linux-gnu for arm64-v8a): build 1 into the sample client, build 2 into the app's
# raid-restore assets, and writes their pin, assets/reborn/raid-restore.json.
set -euo pipefail
cd "$(dirname "$0")/../.."
pin="{\"schema\": 1, \"abis\": {"
separator=""
for abi in x86_64 arm64-v8a; do
    cc=gcc; [ "$abi" = arm64-v8a ] && cc=aarch64-linux-gnu-gcc
    mkdir -p "stubs/client/$abi" "src/main/assets/reborn/raid-restore/$abi"
    $cc -shared -fPIC -O2 -s -DENGINE_BUILD=1 -o "stubs/client/$abi/libmain.so" stubs/engine/libmain.c
    target="src/main/assets/reborn/raid-restore/$abi/libmain.so"
    $cc -shared -fPIC -O2 -s -DENGINE_BUILD=2 -o "$target" stubs/engine/libmain.c
    # The file offset of the r-x segment, as /proc/self/maps shows its mapping (4 KiB pages).
    offset=$(( $(readelf -lW "$target" | awk '$1 == "LOAD" && / E / { print $2; exit }') / 4096 * 4096 ))
    pin+="$separator\"$abi\": {\"targetSha256\": \"$(sha256sum "$target" | cut -d' ' -f1)\", \"size\": $(stat -c %s "$target"),"
    pin+=" \"sourceSha256\": [\"$(sha256sum "stubs/client/$abi/libmain.so" | cut -d' ' -f1)\"], \"restoredSegmentOffset\": $offset}"
    separator=", "
done
echo "$pin}}" > src/main/assets/reborn/raid-restore.json
