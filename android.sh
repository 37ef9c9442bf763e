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
    # META-INF comes along: its *.kotlin_module files let kotlinc find top-level functions.
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
done

[ -e src/main/AndroidManifest.xml ] || exit 0
# R classes: aapt over the module's res and every AAR's res. Debian's aapt (API 29) rejects
# `<id name=...>` in values files and the API 31 attribute android:lStar, so the unzipped copies
# are patched (never the repository).
res="-S src/main/res"
packages=""
for dir in target/aar/x/*; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' -e '/android:lStar/d' {} +
    res="$res -S $dir/res"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
# The manifest gets ${applicationId} as a host app's manifest merger would give it.
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
sed "s/\${applicationId}/$package/g" src/main/AndroidManifest.xml > target/AndroidManifest.xml
rm -rf target/generated-r && mkdir -p target/generated-r
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-r -F target/resources.apk \
  --extra-packages "${packages#:}"
javac -nowarn -d target/classes $(find target/generated-r -name R.java)
# Robolectric's binary resource mode finds the module's resources through this file.
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/target/AndroidManifest.xml
android_custom_package=$package
PROPERTIES
