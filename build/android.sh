#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class folders, res for aapt),
# makes R with Debian's aapt and tells Robolectric where the resources are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
for kind in main test; do
  [ "$kind" = main ] && classes="$target/classes" || classes="$target/test-classes"
  for aar in "$target/aar/$kind"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alrolin.rose
PROPS
