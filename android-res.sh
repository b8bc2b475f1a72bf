#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths (main AARs into
# target/classes, test-only ones into target/test-classes), then lets Debian's aapt make R for the
# app and every library, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools
pkgs=()
res=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  d=$t/aar-x/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor API 31's android:lStar (framework-res is API 29).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$t/resources.ap_
android_custom_package=uk.draranex.app
PROPS
