#!/bin/bash
# Called by exec-maven-plugin (cwd = project dir, $1 = build directory) after dependency:copy-dependencies copied the AARs
# to target/aars (compile/runtime scope) and target/test-aars (test scope).
set -euo pipefail; shopt -s nullglob
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk  # API 29; aapt 10 cannot parse android-all's API 35 resources.arsc
command -v aapt >/dev/null && [ -f $FW ] || { echo "missing aapt/android-framework-res: run setup-debian.sh" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/fw-extra/res/values

# 1) unpack each AAR; its classes.jar (+ libs/*.jar) goes into target/classes or target/test-classes
for f in $T/aars/*.aar $T/test-aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  case $f in $T/aars/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
  # AAR values use aapt2-only <id name="x"/>; aapt1 wants <item type="id" name="x"/>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
done

# 2) androidx.core uses android:lStar (API 31, id 0x01010647), unknown to the API 29 framework-res:
#    declare it in a tiny extra "android" package (-x = framework package id 0x01), passed as a 2nd -I
echo '<manifest package="android"/>' > $T/fw-extra/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/fw-extra/res/values/attrs.xml
aapt package -f -x -M $T/fw-extra/AndroidManifest.xml -S $T/fw-extra/res -F $T/fw-extra.apk

# 3) one aapt run over app + library res -> R.java for demo.app and for every library package that has
#    resources (R.txt non-empty), and the compiled resource apk Robolectric loads
S=""; P=""
for d in $T/aars/*/ $T/test-aars/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
# the API 29 framework-res lacks foregroundServiceType="microphone": aapt gets a copy without the
# attribute (Robolectric reads the source manifest itself)
mkdir -p $T/aapt; sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res $S -I $FW -I $T/fw-extra.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${P#:}" 2>&1 | { grep -v '^ResourceType W' || true; }

# 4) Robolectric build-system API, read from the test class path
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=dev.baddad.trqbyd
EOT
