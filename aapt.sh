#!/bin/bash
# Called by pom.xml in generate-sources: does what Android's Gradle plugin would. Puts the AARs'
# classes on Maven's class paths, makes R for the app and each library from src/main/res and the
# AARs' res/, packs the resource apk with the assets, and tells Robolectric where it lies.
set -e
cd "$(dirname "$0")"
t=target
res=()
pkgs=de.welverio.tools
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    case "$aar" in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    unzip -qo "$d/classes.jar" -d "$out"
    if [ -d "$d/res" ] && [ "$out" = $t/classes ]; then
        res+=(-S "$d/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.welverio.ringtones
END
