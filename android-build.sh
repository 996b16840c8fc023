#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks every AAR that Maven copied to
# $T/aar (classes onto the class path in $T/classes, resources and assets for aapt2),
# links the app's resources with them into one resource package, writes R.java for the app
# and for every library package, and tells Robolectric where the package is.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-x" "$T/classes" "$T/res-flat" "$T/generated-sources/r"

packages=()
overlays=()
assets=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # framework-res.apk (API 29) lacks android:lStar, which androidx.core names: an attribute of
      # the library's own takes its place, so R.styleable keeps the field that core reads
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/; s/ android:lStar="[^"]*"//'
      aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    fi
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -f "$T/res-flat/$name.zip" ]; then
    overlays+=(-R "$T/res-flat/$name.zip")
    packages+=("$pkg")
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done

rm -f "$T/res-flat/app.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$T/res-flat/app.zip"
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest "$ROOT/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$T/res-flat/app.zip" "${assets[@]}" \
  --java "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} -o "$T/resources.apk"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=org.dalnevio.commonpass.android
EOF
