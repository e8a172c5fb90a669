#!/bin/bash
# Run by Maven (generate-sources): fetches the Cordova host, unpacks the AARs and makes R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

# The host: cordova-android 9.1.0's framework sources, less the app-cache calls API 35 no longer has.
if [ ! -d $T/cordova-android/package ]; then
    mkdir -p $T/cordova-android
    (cd $T/cordova-android && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
    sed -i '/settings\.setAppCache\(MaxSize\|Path\|Enabled\)(/d' \
        $T/cordova-android/package/framework/src/org/apache/cordova/engine/SystemWebViewEngine.java
fi

# Each AAR: its classes and libs go into target/classes, its res and package name to aapt.
res=() pkgs=()
mkdir -p $T/classes
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
        done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F $T/resources.ap_
