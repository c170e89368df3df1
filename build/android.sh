#!/bin/sh
# Maven's generate-sources step for the Android parts (pom.xml runs it):
# unpacks the aars' classes (androidx.test's into the test classes), collects their res/ folders,
# runs aapt to make R and the resource apk, and writes the config Robolectric reads without Gradle.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
RES=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    files=$(unzip -Z1 "$aar")
    if echo "$files" | grep -qx classes.jar; then
        unzip -p "$aar" classes.jar > $T/classes.jar.tmp
        unzip -qo $T/classes.jar.tmp -d $out -x 'META-INF/*' || [ $? -eq 11 ]  # 11: only META-INF inside
        rm -f $T/classes.jar.tmp
    fi
    if echo "$files" | grep -q '^res/.*/.'; then
        unzip -qo "$aar" 'res/*' -d $T/aar-res/$name
        RES="$RES -S $T/aar-res/$name/res"
    fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
    --auto-add-overlay -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat:com.quavovik.minipay.lib.business \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
D=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$D/src/main/AndroidManifest.xml
android_resource_apk=$D/$T/resources.ap_
android_merged_assets=$D/src/main/assets
android_custom_package=com.draneza.Zyecb
PROPS
