#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied
#   target/aar-main/*.aar  (compile+runtime AARs)   target/aar-all/*.aar (also test-scope AARs).
# 1. unpacks every AAR into target/aar/<g>.<a>-<v>/, puts its classes.jar (+ libs/*.jar) into
#    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor);
# 2. makes the AAR resources digestible for Debian's aapt1 (API-29 framework-res);
# 3. runs aapt: app + library resources -> target/txat-res.apk (Robolectric android_resource_apk)
#    and R.java for the app and every library package -> target/generated-sources/aapt.
set -euo pipefail
cd "${1:-.}"
T=${2:-target}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/aapt $T/fw-ext
mkdir -p $T/aar $T/generated-sources/aapt $T/classes $T/test-classes $T/fw-ext/res/values

for f in $T/aar-all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  if [ -e "$T/aar-main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
done

# resources only the API 30+ framework can resolve (values-v31, color-v31, ...) are dropped
find $T/aar -type d -path '*/res/*' | grep -E -- '-v(3[0-9]|[4-9][0-9])$' | xargs -r rm -rf
find $T/aar -path '*/res/*/*.xml' -print0 | perl build/aapt1-compat.pl

# framework attrs newer than API 29 that base resources of the libraries use, at their real ids
# (android.R.attr of the API the tests run on): a tiny extension of package "android"
cat > $T/fw-ext/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
X
cat > $T/fw-ext/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
X
"$AAPT" package -f -x -M $T/fw-ext/AndroidManifest.xml -S $T/fw-ext/res -F $T/fw-ext.apk

PKGS=$(for d in $T/aar/*/; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | sort -u | paste -sd: -)
SARGS=(); for d in $T/aar/*/res; do SARGS+=(-S "$d"); done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${SARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -I $T/fw-ext.apk \
  -J $T/generated-sources/aapt --extra-packages "$PKGS" \
  -F $T/txat-res.apk 2>&1 | { grep -vE 'entry index\(|entry count inconsistent|nothing matches overlay file' || true; }
# drop aapt's javadoc from R.java (tens of MB for ~35 packages), javac is faster without
find $T/generated-sources/aapt -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*\*.*?\*/\s*}{}gs'
echo "android-prep: $(ls $T/aar-all | wc -l) AARs, R for $(echo "$PKGS" | tr : '\n' | wc -l) library packages, $T/txat-res.apk"
