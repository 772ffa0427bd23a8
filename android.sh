#!/usr/bin/env bash
# The Android steps Maven has no plugin for here.
#   android.sh unpack <aar files dir> <aars dir> <classes dir>
#     unpacks each AAR into <aars dir>/<name> (res/, AndroidManifest.xml for aapt) and its classes into
#     <classes dir>, keeping META-INF/*.kotlin_module and dropping module-info.class.
#   android.sh aapt <repo root> <aars dir> <app target dir>
#     links src/main/res with the libraries' res/ through Debian's aapt: writes R.java (the app's and one
#     per library package), the resource apk Robolectric reads, and Robolectric's test_config.properties.
set -euo pipefail
case $1 in
unpack)
  for f in "$2"/*.aar; do
    d=$3/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$4"; fi
    done
  done
  rm -rf "$4/module-info.class" "$4/META-INF/versions" ;;
aapt)
  root=$2; aars=$3; out=$4; gen=$out/generated-sources/r
  mkdir -p "$gen" "$out/test-classes/com/android/tools"
  res=(); pkgs=()
  for d in "$aars"/*/; do
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
  aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.apk" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
  printf '%s\n' "android_resource_apk=$out/resources.apk" "android_merged_manifest=$root/src/main/AndroidManifest.xml" \
    "android_custom_package=com.solnetor" > "$out/test-classes/com/android/tools/test_config.properties" ;;
esac
