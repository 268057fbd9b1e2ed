#!/usr/bin/env bash
# Android build step for plain Maven (run by exec-maven-plugin in generate-sources).
#   $1 = project base dir, $2 = build dir (target), $3 = jar tool of the JDK running Maven
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-main and target/aar-test,
# puts their classes into target/classes and target/test-classes, and runs Debian's aapt:
# R.java of the app and of every AAR package into target/generated-sources/aapt,
# the compiled resources into target/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
base=$1
out=$2
jar=${3:-jar}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

command -v "$aapt" >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }
shopt -s nullglob

# $1 = folder of .aar files, $2 = folder their classes go to; fills the array unpacked
unpack() {
  unpacked=()
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    local d
    d=$out/aar/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$jar" xf "$j"); fi
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    unpacked+=("$d")
  done
}
unpack "$out/aar-test" "$out/test-classes"
unpack "$out/aar-main" "$out/classes"
main_aars=("${unpacked[@]}")

gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml"
      -I "$fw"
      -J "$gen"
      -F "$out/resources.ap_"
      -S "$base/src/main/res")
pkgs=()
for d in "${main_aars[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
"$aapt" "${args[@]}"
