#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and the apklib that Maven copied
# to target/aar-files, puts their classes on the class path (target/classes), and runs Debian's
# aapt over the app's res/ and theirs. aapt writes one R for every package the code imports and
# the resource package that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=${BUILD_DIR:-$top/target}
mkdir -p "$t/aars" "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/apklib-src"
res=() pkgs=(pl.renririo.neokartka pl.mivelio.efaktury pl.cyvarix.common pl.cyrelor.addressbook com.futuremind.calculator com.futuremind.payments)
for f in "${AAR_FILES:-$t/aar-files}"/*; do
  d=$t/aars/$(basename "${f%.*}")
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ "${f##*.}" = aar ] || continue
      [ -f "$j" ] && { unzip -qo "$j" -d "$t/classes" -x "META-INF/*" || [ $? -eq 11 ]; }
    done
    [ -d "$d/src" ] && cp -r "$d/src/." "$t/apklib-src/"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=pl.renririo.cyvarix
PROPS
