#!/usr/bin/env bash
# Called by Maven in generate-sources. Puts the classes of each AAR listed in target/aars.txt
# on the class path (test-scope ones on the test class path), then links the app's resources
# with the AARs' through Debian's aapt: R for each package, and the resource package that
# Robolectric loads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
res=()
packages=()
while read -r scope aar; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" target/classes target/test-classes
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < <(sed -n 's/^ *[^:]*:[^:]*:aar:[^:]*:\([a-z]*\):\([^ ]*\.aar\).*/\1 \2/p' target/aars.txt)

mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res "${res[@]}" \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenrenex.doaa.ramadan
PROPS
