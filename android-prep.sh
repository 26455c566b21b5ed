#!/usr/bin/env bash
# Maven runs this in generate-sources (cwd = project dir), after maven-dependency-plugin has copied
# every AAR to target/aar/{main,test}/<artifact>-<version>.aar
set -euo pipefail
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # API 29, from Debian
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

# 0. unzip each AAR next to itself: target/aar/<scope>/<name>/{classes.jar,R.txt,AndroidManifest.xml,res/}
for a in "$T"/aar/*/*.aar; do
  rm -rf "${a%.aar}"; unzip -qo "$a" 'classes.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "${a%.aar}" 2>/dev/null || [ $? -eq 11 ]
done
# aapt (v1) predates the <id name="x"/> shorthand that aapt2-built AARs use, and Debian's framework-res.apk
# is API 29, so styleables may not name android: attrs added later (android:lStar, API 31)
find "$T"/aar/*/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +

# 1. AAR classes -> target/classes (main AARs) and target/test-classes (test-only AARs):
#    both dirs are on every class path Maven builds (kotlinc, javac, surefire, dependency:build-classpath users).
for pair in main:classes test:test-classes; do
  mkdir -p "$T/${pair#*:}"
  for j in "$T"/aar/"${pair%%:*}"/*/classes.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' '*module-info.class' -d "$T/${pair#*:}" 2>/dev/null || [ $? -eq 11 ]
  done
done

# 2. One aapt run over the app's res + every AAR's res: one set of 0x7f ids, an R.java for the app package
#    and for every library package that has resources (--extra-packages), and a resources .ap_ for Robolectric.
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
res=(); pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for d in "$T"/aar/main/* "$T"/aar/test/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# Debian's aapt knows the API 29 foreground service types only, so it gets the manifest without it.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FW" "${res[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)" \
  -F "$T/resources.ap_"

# 3. Tell Robolectric where the manifest and the compiled resources are (what AGP's unit-test support writes).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
