#!/usr/bin/env bash
# Run by Maven in generate-sources: build-android-res.sh <basedir> <builddir>. Takes the AARs copied to
# <builddir>/aar/{main,test}; unpacks their classes.jar (+libs/*.jar) into classes/ resp. test-classes/;
# runs aapt1 -> R.java (app + every library package) and resources.ap_; writes test_config.properties.
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}; FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
X=$OUT/aar/x; GEN=$OUT/generated-sources/aapt; APK=$OUT/aapt/resources.ap_
TCFG=$OUT/generated-test-resources/aapt/com/android/tools
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN" "$OUT/aapt" "$TCFG"
mkdir -p "$X" "$GEN" "$OUT/aapt" "$TCFG" "$OUT/classes" "$OUT/test-classes"

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$MANIFEST")
res_args=(); asset_args=(); pkgs=()   # first -S wins on conflicts
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")

unpack_scope() {   # $1 = main|test, $2 = class output dir
  local aar dir jar pkg
  for aar in "$OUT/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$X/$(basename "$aar" .aar); mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -f META-INF/MANIFEST.MF); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
    # a library whose R.txt is non-empty has code that references <its package>.R
    if [ -s "$dir/R.txt" ]; then pkg=$(pkg_of "$dir/AndroidManifest.xml"); [ "$pkg" = "$APP_PKG" ] || pkgs+=("$pkg"); fi
  done
}
unpack_scope main "$OUT/classes"
unpack_scope test "$OUT/test-classes"

extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK" -J "$GEN" -F "$APK" ${extra:+--extra-packages "$extra"}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$APK" "$APP_PKG" > "$TCFG/test_config.properties"
