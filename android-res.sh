#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied to target/aar and target/test-aar, links
# the library's manifest and resources with theirs through Debian's aapt (R classes and
# target/resources.ap_), and writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
MAIN=$PWD/rfid/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for aar in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
done

# aapt v1 rejects a few forms that newer tools write; rewritten, names and ids stay.
find "$T"/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find "$T"/aar/*/res \( -path '*/layout*' -o -path '*/xml*' \) -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

res=() packages=()
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

rm -rf "$T/r-src" "$T/r-classes" && mkdir -p "$T/r-src" "$T/r-classes"
aapt package -f -m --non-constant-id --auto-add-overlay -M "$MAIN/AndroidManifest.xml" \
    -S "$MAIN/res" "${res[@]}" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/r-src" -F "$T/resources.ap_"
javac -nowarn -d "$T/r-classes" $(find "$T/r-src" -name R.java)

mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=me.majiajie.rfid
EOF
