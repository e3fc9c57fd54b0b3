#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes.jar onto the class path, res/ to aapt), then
# compiles the app's resources with Debian's aapt: R.java for the app package and, through
# --extra-packages, for the SDK packages and each AAR package with resources; the resource
# package; and the test_config.properties that Robolectric reads.
# Usage: bash aapt.sh <maven target dir>
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for file in "$target/aar-files/$scope"/*.aar; do
    dir=$target/aar/$(basename "$file" .aar)
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  done
done
packages=com.galratix.asdk:com.galratix.android.lib.coresdk:com.galratix.games.android.sdk.store.internal
res=(-S "$top/src/main/res")
for file in "$target"/aar-files/main/*.aar; do
  aar=$target/aar/$(basename "$file" .aar)
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  res+=(-S "$aar/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
# Robolectric reads the assets from the resource package: the tests get a copy with their own added
cp "$target/resources.ap_" "$target/test-resources.ap_"
(cd "$top/src/test" && aapt add "$target/test-resources.ap_" assets/* >/dev/null)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/test-resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=jp.co.galratix.fanzagames.monmusutdx
PROPS
