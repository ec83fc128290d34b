#!/usr/bin/env bash
# Compiles the AARs' and the app's resources with Debian's aapt2 and links them against the
# framework-res.apk: R.java for the app and every library package, and the resource APK
# (with assets) that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
aars=$1 target=$2 framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aapt
mkdir -p "$out/libs" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
libs=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -f "$dir/classes.jar" ] || unzip -qo "$aar" -d "$dir"
done
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  if [ -d "$dir/res" ]; then
    [ -f "$out/libs/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$out/libs/$name.zip"
    libs+=(-R "$out/libs/$name.zip")
  fi
done
rm -f "$out/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$out/app.zip"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  -o "$out/app.apk" --java "$target/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" "$out/app.zip"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
