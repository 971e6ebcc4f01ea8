#!/bin/bash
# 1. explodes target/aar-files/*.aar -> target/aars/<name>/ and target/test-aar-files/*.aar -> target/test-aars/<name>/
# 2. compiles app + AAR resources with Debian's aapt (v1) into
#      target/resources.ap_        (resources.arsc + compiled manifest + res/, loaded by Robolectric)
#      target/generated-sources/r/...    (R.java for the app package and for every AAR package)
# Usage: aapt.sh <project.basedir> <project.build.directory> <path to JDK 'jar' tool>
set -euo pipefail
BASE="$1"; OUT="$2"; JAR="${3:-jar}"
AAPT="${AAPT:-aapt}"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

explode() {  # <dir with *.aar> <dest root>
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
  done
}
explode "$OUT/aar-files" "$OUT/aars"
explode "$OUT/test-aar-files" "$OUT/test-aars"

res_args=(-S "$BASE/src/main/res")      # app resources first = highest priority
pkgs=()
for aar in "$OUT"/aars/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)   # R.java for every AAR package

rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
