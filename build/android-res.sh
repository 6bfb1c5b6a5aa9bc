#!/bin/bash
# Puts each unpacked AAR (target/aar) on the class paths and links its res/ with the app's res/
# through Debian's aapt: R.java for the app and every library package, and target/app.ap_ for
# Robolectric's binary resource mode.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/res-fixed

test_aar() { case "$1" in monitor|espresso-idling-resource) return 0;; esac; return 1; }

for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
stamp=$T/aar/.linked
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml build -newer $stamp 2>/dev/null | head -1)" ]; then
  pkgs=(); resdirs=()
  for d in $T/aar/*/; do
    name=$(basename "$d")
    out=$T/classes; test_aar "$name" && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      fixed=$T/res-fixed/$name
      rm -rf "$fixed"; cp -r "$d/res" "$fixed"
      # aapt v1 takes no aapt2-only syntax
      find "$fixed" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' \
        {} +
      python3 build/fix-res.py "$fixed"
      resdirs+=("$fixed")
    fi
    if [ -f "$d/AndroidManifest.xml" ] && ! test_aar "$name"; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
  rm -f $T/classes/module-info.class $T/test-classes/module-info.class
  # framework resources newer than the API 29 framework-res.apk, with their real ids
  shim=$T/android-shim.apk
  aapt package -f -x -M build/android-shim/AndroidManifest.xml -S build/android-shim/res -I $FW -F $shim --min-sdk-version 29 >/dev/null 2>&1 || \
    aapt package -f -M build/android-shim/AndroidManifest.xml -S build/android-shim/res -I $FW -F $shim
  sargs=(); for r in "${resdirs[@]}"; do sargs+=(-S "$r"); done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.solnotra.mesinkasir$' | paste -sd: -)
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  aapt package -f --auto-add-overlay --no-version-vectors -m -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" "${assets[@]}" \
    -I $FW -I $shim --extra-packages "$extra" -F $T/app.ap_ 2>&1 | { grep -v 'ResourceType W\|Package not found' || true; }
  # the R classes are compiled here, once per link, rather than with the app's sources
  find $T/generated-sources/r -name R.java > $T/r-sources.txt
  javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-sources.txt
  touch $stamp
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/app.ap_
android_custom_package=com.solnotra.mesinkasir
P
