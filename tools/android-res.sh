#!/usr/bin/env bash
# Build step (run by Maven in process-resources): puts the AARs' classes on the class path and
# links the app's res with the AARs' res through Debian's aapt, for Robolectric to load.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar"

unpack() { # $1 = aar, $2 = class output dir
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$dir/res" ]; then # aapt v1 reads AAPT2-era library res after these rewrites
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g' {} +
    find "$dir/res" -name '*.xml' \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) \
      -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  return 0
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

APK="$T/resources.apk"
if [ ! -f "$APK" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$APK" 2>/dev/null | head -1)" ]; then
  args=(); pkgs=()
  for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ -d "$dir/res" ] && pkgs+=("$p")
    fi
  done
  rm -rf "$T/r-gen"; mkdir -p "$T/r-gen"
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${args[@]}" --extra-packages "$extra" -J "$T/r-gen" -F "$APK"
  # The committed src/main/java/ai/juliet/runtime/R.java stays the app's R.
  rm -f "$T/r-gen/ai/juliet/runtime/R.java"
  find "$T/r-gen" -name R.java > "$T/r-sources.txt"
  javac -J-Xmx2g -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$APK
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ai.juliet.runtime
PROPS
