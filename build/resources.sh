#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt, writes the R classes,
# puts each AAR's classes on the class path and tells Robolectric where the linked resources are.
# Usage: resources.sh <target dir> <app's src/main>
set -euo pipefail
target=$1 app=$2
aars=$target/aars
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-config/com/android/tools"

packages=() resdirs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    (cd "$target/classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] || continue
    # This aapt reads <item type="id" name="x"/>, not <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$package")
    # The old support library's resources clash with their AndroidX twins, which give its R the same names.
    [[ $package == android.support.* ]] || resdirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay \
    -M "$app/AndroidManifest.xml" -S "$app/res" "${resdirs[@]}" -A "$app/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.calvano.calvano
PROPS
