#!/usr/bin/env bash
# Plays the Android build's part for Maven (pom.xml runs it in generate-sources): unpacks the AARs
# in target/aar onto the classpath (the app's into target/classes, test-only ones into
# target/test-classes), makes R and the resource APK with Debian's aapt, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar) out=$t/test-classes
    x=$t/aar/x/$name
    unzip -qo "$aar" -d "$x"
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    [ -d "$x/res" ] && res+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
done
# aapt v1 can't read two things in the AARs' res; the extracted copies are mended.
grep -rlE '<id name=|"android:lStar"' "$t"/aar/x/*/res --include='*.xml' | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.lifecycle.viewmodel.savedstate' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.soltevex.hardataradio
END
