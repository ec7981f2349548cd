#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin:list wrote target/aar/aars.txt (every resolved AAR: scope + path).
#  1. target/src-view = src/main/java as symlinks, minus tools/excluded-sources.txt
#  2. each AAR unzipped once to target/aar/x/; its classes.jar (+ libs/*.jar) unzipped into
#     target/classes (compile/runtime AARs) or target/test-classes (test-only AARs)
#  3. aapt v1: R.java for the app, our library packages and each AAR with resources,
#     and target/android/resources.ap_ (binary resources, what Robolectric loads)
#  4. BuildConfig.java    5. com/android/tools/test_config.properties for Robolectric
# Needs: bash, unzip, javap (JDK), aapt + android-framework-res (Debian packages).
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
T=${TARGET:-$BASE/target}
APP_PACKAGE=${APP_PACKAGE:?}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
RES_DIRS=(src/main/res src/knsdk/res)          # our resources, highest priority first
ASSET_DIRS=(src/main/assets)
MANIFEST=src/main/AndroidManifest.xml

for tool in unzip javap "$AAPT"; do
  command -v "$tool" >/dev/null || { echo "android-prep: $tool missing (apt-get install -y unzip aapt android-framework-res)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/android" "$T/aar/x" "$T/generated-sources/buildconfig"

# ---- 1. source view ---------------------------------------------------------------------------
# tools/excluded-sources.txt: patterns relative to src/main/java ('*' matches '/' too)
rm -rf "$T/src-view"; mkdir -p "$T/src-view"
cp -rs "$BASE/src/main/java/." "$T/src-view/"
excluded=0
mapfile -t pats < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/excluded-sources.txt 2>/dev/null | grep -v '^$' || true)
if [ ${#pats[@]} -gt 0 ]; then
  while IFS= read -r f; do
    rel=${f#"$T/src-view/"}
    for p in "${pats[@]}"; do
      # shellcheck disable=SC2053
      if [[ $rel == $p ]]; then rm -f "$f"; excluded=$((excluded + 1)); break; fi
    done
  done < <(find "$T/src-view" -type l)
fi

# ---- 2. AARs ---------------------------------------------------------------------------------
aapt1_compat() { # AAR values are written for aapt2; make them acceptable to aapt v1
  local files; files=$(find "$1/res" -path '*/values*/*.xml' 2>/dev/null || true)
  [ -n "$files" ] || return 0
  # shellcheck disable=SC2086
  sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' $files
}
MAIN_AARS=(); TEST_AARS=()
while IFS=: read -r g a _type v scope path; do
  d=$T/aar/x/$g.$a-$v
  if [ ! -f "$d/.unzipped" ] || [ "$path" -nt "$d/.unzipped" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$path" -d "$d"; aapt1_compat "$d"; touch "$d/.unzipped"
  fi
  if [ "$scope" = test ]; then TEST_AARS+=("$d"); else MAIN_AARS+=("$d"); fi
done < <(sed -n 's/^ *\([^ ]*:aar:[^ ]*\.aar\).*/\1/p' "$T/aar/aars.txt")
extract_classes() { # dest dirs...: unzip classes.jar + libs/*.jar (again only when the AAR set changed)
  local dest=$1; shift
  local stamp=$dest/.aar-classes
  [ "$(cat "$stamp" 2>/dev/null)" = "$*" ] && return 0
  for d in "$@"; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  done
  echo "$*" > "$stamp"
}
extract_classes "$T/classes" "${MAIN_AARS[@]}"
extract_classes "$T/test-classes" "${TEST_AARS[@]}"

# ---- 3. aapt ---------------------------------------------------------------------------------
pkgs=(); [ -n "${EXTRA_R_PACKAGES:-}" ] && IFS=: read -r -a pkgs <<< "$EXTRA_R_PACKAGES"
res_dirs=(); for d in "${RES_DIRS[@]}"; do [ -d "$d" ] && res_dirs+=("$d"); done
for d in "${MAIN_AARS[@]}" "${TEST_AARS[@]}"; do
  [ -d "$d/res" ] && res_dirs+=("$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
rm -rf "$T/android/assets"; mkdir -p "$T/android/assets"
for d in "${MAIN_AARS[@]/%//assets}" "${ASSET_DIRS[@]}"; do [ -d "$d" ] && cp -r "$d/." "$T/android/assets/"; done
sed "s/\${applicationId}/$APP_PACKAGE/g" "$MANIFEST" > "$T/android/AndroidManifest.xml"   # AAR manifests are not merged in

apk=$T/android/resources.ap_
extra_apk=$T/android/android-extra-attrs.apk
inputs=$(printf '%s\n' "${res_dirs[@]}" "$extra" | md5sum | cut -d' ' -f1)
if [ ! -f "$apk" ] || [ "$(cat "$T/android/aapt.inputs" 2>/dev/null)" != "$inputs" ] \
   || [ -n "$(find "${RES_DIRS[@]}" "$MANIFEST" -newer "$apk" 2>/dev/null | head -1)" ]; then
  # framework-res.apk is Android 10 (API 29); AARs also use newer android: attrs (android:lStar,
  # API 31, in androidx.core). Give those their real ids from android-all's android.R$attr in a
  # small extra "android" package (aapt -x), passed as a second -I.
  [ -s "$T/android/fw-attrs.txt" ] || "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/android/fw-attrs.txt"
  { grep -rhoE '("android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=|\?android:(attr/)?[A-Za-z0-9_]+)' "${res_dirs[@]}" || true; } \
    | sed -E 's/^"?\??android:(attr\/)?//; s/[="]$//' | sort -u | comm -23 - "$T/android/fw-attrs.txt" > "$T/android/missing-attrs.txt"
  x=$T/android/extra; rm -rf "$x"; mkdir -p "$x/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
  (cd "$x" && unzip -qo "${ANDROID_ALL_JAR:?}" 'android/R$attr.class')
  { echo '<resources>'
    javap -constants -cp "$x" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
      | grep -wFf "$T/android/missing-attrs.txt" | while read -r name id; do
        printf '  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' "$name"
        printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
      done
    echo '</resources>'; } > "$x/res/values/attrs.xml"
  "$AAPT" package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -F "$extra_apk"

  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  res_args=(); for d in "${res_dirs[@]}"; do res_args+=(-S "$d"); done
  # (libandroidfw warns 'ResourceType W ...' about the second -I: noise, filtered)
  "$AAPT" package -f -m --auto-add-overlay --no-crunch \
    -M "$T/android/AndroidManifest.xml" -I "$FRAMEWORK_RES" -I "$extra_apk" "${res_args[@]}" \
    -A "$T/android/assets" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$apk" \
    2> >(grep -v '^ResourceType W' >&2)
  echo "$inputs" > "$T/android/aapt.inputs"
fi

# ---- 4. BuildConfig ---------------------------------------------------------------------------
bc_dir=$T/generated-sources/buildconfig/${APP_PACKAGE//.//}
mkdir -p "$bc_dir"
bc="package $APP_PACKAGE;

/** Generated by tools/android-prep.sh from pom.xml properties. */
public final class BuildConfig {
  public static final boolean DEBUG = ${BUILD_DEBUG:-true};
  public static final String APPLICATION_ID = \"$APP_PACKAGE\";
  public static final String BUILD_TYPE = \"${BUILD_TYPE:-debug}\";
  public static final int VERSION_CODE = ${VERSION_CODE:-1};
  public static final String VERSION_NAME = \"${VERSION_NAME:-0}\";
  public static final boolean DEBUG_LEVEL_ENABLED = ${BUILD_DEBUG:-true};
  public static final boolean VELVABEX_ENABLE_SHARED_TEMPLATES = true;
  private BuildConfig() {}
}"
# rewritten only on change, so the compilers see no new input
[ "$(cat "$bc_dir/BuildConfig.java" 2>/dev/null)" = "$bc" ] || printf '%s\n' "$bc" > "$bc_dir/BuildConfig.java"

# ---- 5. Robolectric (what Gradle's includeAndroidResources writes) ------------------------------
mkdir -p "$T/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$T/android/AndroidManifest.xml" "android_merged_assets=$T/android/assets" \
  "android_resource_apk=$apk" "android_custom_package=$APP_PACKAGE" > "$T/test-classes/com/android/tools/test_config.properties"
echo "android-prep: ${#MAIN_AARS[@]} main + ${#TEST_AARS[@]} test AARs, R for $(tr ':' '\n' <<< "$extra" | grep -c .) packages, $excluded source file(s) excluded"
