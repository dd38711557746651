#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/{main,test} (their classes into
# target/classes or target/test-classes) and runs Debian's aapt over the app's res/ and the main
# AARs' res/: R.java for the app and for every AAR package with resources, and the resource apk
# that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
res=(-S "$PWD/src/main/res")
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test list holds the main AARs too: those are unpacked once, for main.
        [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
        d=$T/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$d"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ $scope = main ] || continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
mkdir -p "$T/generated-sources/r" "$T/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$PWD/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/aapt/resources.ap_"
