#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# compiles the app's resources with theirs into target/resources.ap_ and R.java (Debian's aapt).
set -euo pipefail
cd "$(dirname "$0")"
T=target
# nothing to do when the resources and the unpacked classes are newer than their inputs
if [ -f $T/resources.ap_ ] && [ -d $T/classes/androidx ] && [ -d $T/test-classes/androidx ] &&
    [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml build-res.sh -newer $T/resources.ap_ | head -1)" ]; then
    exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $(find $T/aars -name '*.aar' | sort); do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    # androidx.test's AARs are test-only; the rest go with the app
    out=$T/classes; case "$f" in */monitor-*|*/androidx.test*) out=$T/test-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 refuses a few forms that newer tools accept
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
            -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr [^>]*name="android:/ s# format="[^"]*"##; }' {} +
        find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
