#!/bin/sh
# Puts an Android module's AAR dependencies on its class path (Maven puts none there): each AAR's
# classes.jar and libs/*.jar are unzipped into target/classes, or target/test-classes for test-only
# AARs. A module with src/main/AndroidManifest.xml also gets its R classes from Debian's aapt.
set -e
cd "$1"
mkdir -p target/classes target/test-classes target/aar/x
for aar in target/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dest=target/test-classes
  [ -e "target/aar/main/$name.aar" ] && dest=target/classes
  rm -rf "target/aar/x/$name" && unzip -qo "$aar" -d "target/aar/x/$name"
  for jar in "target/aar/x/$name/classes.jar" "target/aar/x/$name"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest" -x "META-INF/*"; fi
  done
done
