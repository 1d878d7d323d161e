#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs
# (classes into target/classes, test AARs into target/test-classes) and generates
# R.java plus the resource package (target/resources.ap_) with Debian's aapt.
# Usage: bash scripts/gen-r.sh [target-dir]   (run from the project folder)
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}"
EX="$T/aar-unpacked"

unpack() { # $1 = folder of .aar files, $2 = classes output
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$EX/$(basename "$aar" .aar)"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      touch "$d"
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] || continue
      if zipinfo -1 "$jar" | grep '^META-INF/' >/dev/null; then
        unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
      else
        unzip -q -o "$jar" -d "$2"
      fi
    done
  done
  return 0
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

args=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  d="$EX/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
[ -d src/main/assets ] && args+=(-A src/main/assets)

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
