#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path (target/classes, and
# target/test-classes for test-only AARs), then links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.apk and the libraries' R classes.
# Usage: android-res.sh CAPACITOR_SRC_MAIN (run from the project folder).
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar/x $t/generated-sources/r && mkdir -p $t/aar/x $t/native $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$name
  if [ -e "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows <item type="id"> only.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.apk
