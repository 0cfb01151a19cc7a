#!/usr/bin/env bash
# Does here what the Android build would, with Debian's aapt and no SDK: unpacks the AARs that
# Maven copied into $1, puts their classes on the classpath (target/classes), compiles
# src/main/res with the libraries' res into the resource table that Robolectric reads, writes the
# libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=$1
unpacked=target/aar-unpacked
gen=target/generated-sources/r
table=target/resources.ap_
stub=target/android-lstar.apk
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" target/classes target/test-classes/com/android/tools

res=()
packages=()
for aar in "$aars"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/> and a format on an android: attr inside a styleable.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# The API 29 framework lacks android:attr/lStar (API 31), which androidx.core names: see stubs/.
aapt package -f -x -M stubs/android-lstar/AndroidManifest.xml -S stubs/android-lstar/res -F "$stub"

extra=$(IFS=:; echo "${packages[*]}")
# --custom-package keeps aapt from writing a second com.example.wincastore.R beside the
# committed one; res/values/public.xml pins the app's ids to that one.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$stub" \
    -J "$gen" --custom-package androidx.core --extra-packages "$extra" -F "$table" \
    2> >(grep -v '^ResourceType W' >&2)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.wincastore\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$table" > target/test-classes/com/android/tools/test_config.properties
