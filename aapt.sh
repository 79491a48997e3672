#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# listed every AAR in target/aars-main.txt (compile scope) and target/aars-test.txt (test only).
#  0. unzip each into target/aar/<name>/ and target/aar-test/<name>/
#  1. each AAR's classes.jar (and libs/*.jar) -> target/classes  (test AARs -> target/test-classes)
#  2. Debian's aapt: R.java for the app and every AAR package -> target/generated-sources/r,
#     and the binary resource apk (manifest + resources.arsc + res + assets) -> target/resources.ap_
#  3. com/android/tools/test_config.properties -> target/test-classes, so Robolectric finds both.
set -euo pipefail
BASE=${1:?basedir}
TARGET=${2:?target dir}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip is much faster than one `jar xf` JVM per archive; jar (JDK) is the fallback.
unzip_to() { # $1 = archive, $2 = dir
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 0. Unzip each AAR named in target/aars-*.txt (maven-dependency-plugin:build-classpath)
#    into target/aar[-test]/NN-<file name without .aar>/. NN keeps Maven's class path order
#    (a library before its own dependencies), which is also aapt's overlay order below.
unpack_aars() { # $1 = file holding a ':'-separated list of .aar paths, $2 = dir to unpack into
  rm -rf "$2" && mkdir -p "$2"
  [ -s "$1" ] || return 0
  local f d files i=0
  IFS=: read -r -a files < "$1" || true  # the file has no final newline
  for f in "${files[@]}"; do
    i=$((i + 1))
    d="$2/$(printf '%03d' "$i")-$(basename "$f" .aar)"
    mkdir -p "$d" && unzip_to "$f" "$d"
    # aapt (v1) knows no <id name="x"/> shorthand (aapt2 does): write it as <item type="id" .../>.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    fi
  done
}
unpack_aars "$TARGET/aars-main.txt" "$TARGET/aar"
unpack_aars "$TARGET/aars-test.txt" "$TARGET/aar-test"

# 1. AAR classes onto the class path.
extract_jars() { # $1 = dir of unpacked AARs, $2 = class output dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  for aar in "$1"/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip_to "$jar" "$2"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
extract_jars "$TARGET/aar" "$TARGET/classes"
extract_jars "$TARGET/aar-test" "$TARGET/test-classes"

# 2. aapt: app res first, then every AAR's res/ as an overlay; on a clash the first -S wins
#    (the app over any library, appcompat over core, as Gradle's merge does).
res_args=(-S "$BASE/src/main/res")
packages=()
for aar in "$TARGET"/aar/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "${aar%/}/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# R classes that the app's own code imports under other packages: the TTS test screen
# (com.example.servicettsivona.R) and the bookmark row's com.facebook.R.id.checkbox.
packages+=(com.example.servicettsivona com.facebook)
extra_args=()
if [ ${#packages[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)")
fi

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

NEW=$TARGET/generated-sources/r.new
rm -rf "$NEW" && mkdir -p "$NEW" "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  "${assets_args[@]}" \
  "${extra_args[@]}" \
  -J "$NEW" \
  -F "$APK"
# Touch only the R.java files whose text changed, so that maven-compiler-plugin can skip an
# unchanged module; drop those no longer generated.
(cd "$NEW" && find . -name '*.java') | while read -r f; do
  mkdir -p "$GEN/$(dirname "$f")"
  cmp -s "$NEW/$f" "$GEN/$f" || cp "$NEW/$f" "$GEN/$f"
done
(cd "$GEN" && find . -name '*.java') | while read -r f; do
  [ -f "$NEW/$f" ] || rm -f "$GEN/$f"
done
rm -rf "$NEW"

# 3. Tell Robolectric (binary resources mode, its default) where the manifest and apk are.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF
