#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path, links
# the app's and the AARs' resources with aapt (R classes and the resource apk that Robolectric
# reads) and builds the C stand-ins of the native libraries.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    (cd $T/classes && jar xf "../../$dir/classes.jar")
done
rm -rf $T/classes/META-INF

res_args=(-S src/main/res)
packages=()
for dir in $T/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.zenverio.coach
EOF

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o $T/native/libmidicore.so stubs/native/midicore.c
gcc -shared -fPIC -O2 -o $T/native/libmidilogger.so stubs/native/midilogger.c
gcc -shared -fPIC -O2 -o $T/native/libaudio-rt.so stubs/native/audio-rt.c -lm
