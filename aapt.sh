#!/usr/bin/env bash
# Build step (Maven's generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AARs that maven-dependency-plugin copied to target/aars (their classes into target/classes,
# androidx.test:monitor's into target/test-classes), then compiles the app's manifest and
# resources with the libraries' resources, using Debian's aapt, into the resource apk that
# Robolectric reads, and generates an R class for each library package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"

overlays=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  [[ $name == monitor-* ]] && dest="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null
  done
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.viewpager's R is committed; a library without resources needs none.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
  [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
done

# What Debian's aapt v1 (API 29 framework) rejects in library resources.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
  s#\s*<attr name="android:lStar"\s*/>##g;
  s#\s*<item name="android:windowSplashScreen\w*">[^<]*</item>##g;
  s#\s*<item name="android:windowLayoutInDisplayCutoutMode">always</item>##g'

custom=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I "$FRAMEWORK" -F "$T/classes/resources.apk" \
  -m -J "$T/generated-sources/r" --custom-package "$custom" --extra-packages "$extra"

# ColorStateListInflaterCompat still reads the dropped android:lStar; it falls back to lStar.
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
  's#^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#'

mkdir -p "$T/classes/com/android/tools"
{
  echo "android_resource_apk=$(pwd)/$T/classes/resources.apk"
  echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml"
} > "$T/classes/com/android/tools/test_config.properties"
