#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir).
# In:  target/aars/main/*.aar, target/aars/test/*.aar  (copied by maven-dependency-plugin:copy-dependencies)
# Out: target/src-main          <- src/main/java and stubs/, less the paths in src/build/excluded.txt
#      target/classes           <- classes.jar (+ libs/*.jar) of every main AAR
#      target/test-classes      <- classes.jar of every test-only AAR
#      target/generated-sources/r/**/R.java  (app package + same ids for every AAR package that has an R.txt)
#      target/app-resources.ap_ (aapt2 link -o: resources.arsc + compiled res + binary manifest + app and AAR assets)
#      target/test-classes/com/android/tools/test_config.properties  (where Robolectric finds them)
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
B=$PWD/target
MANIFEST=$PWD/src/main/AndroidManifest.xml
RES=$PWD/src/main/res
ASSETS=$PWD/src/main/assets
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/res-compiled" "$ASSETS" "$RES"

# 0. the sources that build: src/main/java and stubs/, less the excluded ones
rm -rf "$B/src-main"; mkdir -p "$B/src-main"
cp -r src/main/java/. "$B/src-main/"
if [ -d stubs ]; then cp -r stubs/. "$B/src-main/"; fi
{ cat src/build/excluded.txt src/build/excluded.local.txt 2>/dev/null | grep -v '^\s*\(#\|$\)' || true; } | while read -r f; do rm -rf "$B/src-main/${f%% *}"; done

unjar() { unzip -qo "$1" -d "$2"; rm -f "$2/META-INF/MANIFEST.MF"; }

# 1. unzip each AAR into a folder of its own name; classes.jar -> class output folders
for a in "$B"/aars/main/*.aar "$B"/aars/test/*.aar; do
  if [ -f "$a" ] && [ ! -d "${a%.aar}" ]; then unzip -qo "$a" -d "${a%.aar}"; fi
done
overlays=()
pkgs=()
assets=(-A "$ASSETS")
for d in "$B"/aars/main/*/; do
  n=$(basename "$d")
  if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$B/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$B/classes"; fi; done
  # 2. compile each AAR's res/ once (aapt2 compile --dir writes one zip of .flat files)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$B/res-compiled/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$B/res-compiled/$n.zip"
    overlays+=(-R "$B/res-compiled/$n.zip")
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
  # library code reads <its package>.R at run time: generate one for each AAR whose R.txt is non-empty
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ -d "$B/aars/test" ]; then
  for d in "$B"/aars/test/*/; do
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$B/test-classes"; fi
  done
fi

rm -f "$B/res-compiled/app.zip"
aapt2 compile --dir "$RES" -o "$B/res-compiled/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# 3. link: library res as overlays, the app's last (it wins); R.java for the app package + --extra-packages
aapt2 link -o "$B/app-resources.ap_" \
  -I "$FRAMEWORK" --manifest "$MANIFEST" "${assets[@]}" \
  --auto-add-overlay "${overlays[@]}" -R "$B/res-compiled/app.zip" \
  --java "$B/generated-sources/r" --extra-packages "$extra" \
  --output-text-symbols "$B/R.txt"

# 4. tell Robolectric (binary resources mode) where manifest, resource apk and assets are
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$ASSETS
android_resource_apk=$B/app-resources.ap_
PROPS
