#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the copied AARs (classes into the class output,
# res for aapt), runs Debian's aapt v1 over the app's and the libraries' resources, and writes the
# test_config.properties through which Robolectric finds the manifest and the resource table.
set -euo pipefail
target=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
target=$(cd "$target" && pwd)
aars="$target/aars"
unpacked="$target/aar-unpacked"
classes="$target/classes"
mkdir -p "$unpacked" "$classes" "$target/generated-sources/r"

# META-INF comes along: Kotlin finds top-level functions through its *.kotlin_module files.
unjar() { unzip -qqo "$1" -d "$classes"; }

packages=()
res_args=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar"; fi
        for jar in "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unjar "$jar"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 predates two forms the libraries use: <id name=".."/> and android:lStar (API 31).
            find "$dir/res" -name '*.xml' -path '*values*' -print0 |
                xargs -0 -r sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e '/<attr name="android:lStar"\s*\/>/d'
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then
            packages+=("$pkg")
            res_args+=(-S "$dir/res")
        fi
    fi
done

# foregroundServiceType="specialUse" (API 34) is newer than Debian's framework-res: aapt reads a copy
# without it; Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed 's/android:foregroundServiceType="specialUse"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
# The committed R.java holds the app's ids (pinned by res/values/public.xml): it is the only app R.
rm -f "$target/generated-sources/r/com/cyrizo/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyrizo.app
EOF
