#!/bin/bash
# Runs in generate-sources (after dependency:copy-dependencies put the .aar/.apklib files in target/aar/{main,all}).
# Needs: apt-get install aapt android-framework-res
# 1) unzips each AAR/apklib into target/aar/main/<name>/ ; puts classes.jar (+ libs/*.jar) of every AAR on the
#    class path by extracting it into target/classes (runtime AARs) or target/test-classes (test-only AARs,
#    e.g. androidx.test:monitor); apklib src/ is added as a source root by build-helper in the pom
# 2) aapt: src/main/res + library res as overlays -> target/resources.ap_ and R.java for the app package
#    and every library package (--extra-packages)
# 3) writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# 4) fetches Cordova (cordova-android 8.1.0 framework/src and cordova.js) and ExifHelper (cordova-plugin-camera) from the
#    npm registry
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unjar() { # unjar <unpacked aar dir> <dest>
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
  done; return 0
}
for f in "$T"/aar/main/*.aar "$T"/aar/main/*.apklib; do
  d=${f%.*}; rm -rf "$d"; unzip -qq -o "$f" -d "$d"
  case $f in
    *.aar) unjar "$d" "$T/classes" ;;
    *.apklib) rm -rf "$d/libs" ;;   # viewpagerindicator ships an old android-support-v4.jar: drop it
  esac
done
# android-all (unlike the SDK's android.jar stubs) has LinearLayout's hidden protected hasDividerBeforeChildAt(int):
# the private method of the same name in viewpagerindicator's IcsLinearLayout no longer compiles -> rename it
ICS=$(ls "$T"/aar/main/com.viewpagerindicator.library-*/src/com/viewpagerindicator/IcsLinearLayout.java 2>/dev/null || true)
[ -n "$ICS" ] && sed -i 's/\bhasDividerBeforeChildAt\b/icsHasDividerBeforeChildAt/g' $ICS
for f in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$f")" ] && continue
  d=${f%.*}; rm -rf "$d"; unzip -q -o "$f" -d "$d"; unjar "$d" "$T/test-classes"
done

# Cordova sources and ExifHelper from npm, once per target/
if [ ! -d "$T/cordova/framework-src" ]; then
  mkdir -p "$T/cordova/npm" && (cd "$T/cordova/npm" && npm pack -q cordova-android@8.1.0 cordova-plugin-camera@4.1.0 >/dev/null)
  (cd "$T/cordova/npm" && for t in *.tgz; do mkdir -p "${t%.tgz}" && tar xzf "$t" -C "${t%.tgz}"; done)
  mkdir -p "$T/cordova/exif/org/apache/cordova/camera"
  cp "$T"/cordova/npm/cordova-plugin-camera-*/package/src/android/ExifHelper.java "$T/cordova/exif/org/apache/cordova/camera/"
  cp -r "$T"/cordova/npm/cordova-android-*/package/framework/src "$T/cordova/framework-src"
fi

RES=(-S "$B/src/main/res")
PKGS=()
for f in "$T"/aar/main/*.aar "$T"/aar/main/*.apklib; do
  d=${f%.*}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
# the project's own library packages share the app's resources
PKGS+=(com.garvetec.filechooser com.evtania.app net.pelvonia.switchbutton)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
# the app's assets with Cordova's cordova.js beside its pages (www/), as a Cordova platform build places it
rm -rf "$T/assets" && cp -r "$B/src/main/assets" "$T/assets"
cp "$T"/cordova/npm/cordova-android-*/package/bin/templates/project/assets/www/cordova.js "$T/assets/www/"
ASSETS=(-A "$T/assets")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
set +x

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
