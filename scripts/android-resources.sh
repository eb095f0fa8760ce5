#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies listed by
# dependency:build-classpath, puts their classes on the class paths, and runs Debian's aapt2 to
# make R (for the app and for every library package) and the
# resource apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
flat=$target/flat
mkdir -p "$aars" "$flat" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

runtime=$(tr ':' '\n' < "$target/aars-runtime.txt")
links=()
packages=
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    name=$(basename "$aar" .aar)
    into=$target/test-classes
    grep -qxF "$aar" <<< "$runtime" && into=$target/classes
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    if [ "$into" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
        links+=(-R "$flat/$name.zip")
        packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

rm -f "$flat/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
aapt2 link -o "$target/resources.ap_" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
    --java "$target/generated-sources/aapt" --extra-packages "$packages" --auto-add-overlay \
    "${links[@]}" -R "$flat/app.zip"
