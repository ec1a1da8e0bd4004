#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: explodes the AARs that maven-dependency-plugin copied to aar/<scope>/,
# puts their classes on the main or test class path, makes R and the resource APK with aapt, and tells Robolectric
# where the manifest and the resources are.
set -e
base=$1
rm -rf aar/x generated-sources/r
mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
for a in aar/*/*.aar; do
  d=aar/x/$(basename "$(dirname "$a")")/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
done
for j in aar/x/*/*/classes.jar aar/x/*/*/libs/*.jar; do
  [ -f "$j" ] || continue
  case $j in aar/x/test/*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$j" -d $out -x 'META-INF/*'
done
res=() pkgs=()
for d in aar/x/compile/* aar/x/runtime/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -J generated-sources/r \
  -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
