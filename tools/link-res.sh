#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and links
# their res with the app's through Debian's aapt: target/app.apk for Robolectric, and the R classes
# of the app and of each library. Run by Maven in generate-sources.
set -eu
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/aar-test" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/aar-test" "$t/generated-sources/r"

unpack() { # aar, folder for its classes
  local d="$t/aar/x/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/aar-test"; done
res=() packages=()
for a in "$t"/aar/*.aar; do
  unpack "$a" "$t/classes"
  d="$t/aar/x/$(basename "$a" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done

# aapt 10 and the API 29 framework can't read some of the newer res as it comes; rewrite it.
python3 tools/fix-res.py "$t"/aar/x/*/res

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/app.apk"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixbezo.app
PROPS
