#!/usr/bin/env bash
# Der Android-Teil des Maven-Baus (generate-sources), Aufruf: android.sh <target>
#  - packt die classes.jar der AAR aus: die der App nach classes, die nur der Tests nach test-classes;
#  - uebersetzt Manifest und Ressourcen mit Debians aapt zu chatalert.ap_ und R-Klassen der Bibliotheken
#    (com.rallazo.chatalert behaelt sein R.java);
#  - sagt Robolectric ueber test_config.properties, wo Manifest und Ressourcen liegen.
set -euo pipefail
cd "$(dirname "$0")"
T=$1
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=() pakete=()
for aar in "$T"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    ziel=$T/test-classes
    [ -e "$T/aar-main/$name.aar" ] && ziel=$T/classes
    d=$T/aar/$name
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$ziel"
    [ "$ziel" = "$T/classes" ] && [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    # aapt 1 kennt aapt2s Kurzform <id name="x"/> nicht.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    [ -s "$d/R.txt" ] && pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${pakete[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/chatalert.ap_" -J "$T/generated-sources/aapt" \
    --custom-package "${pakete[0]}" ${extra:+--extra-packages "$extra"}

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/chatalert.ap_
EOF
