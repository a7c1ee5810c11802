#!/bin/bash
# Compiles the app's res/ plus every AAR's res/ with aapt (Debian aapt1) into target/resources.ap_
# and writes R.java for the app (custom package pe.seldenex.coder.shared) and for every AAR package.
# Args: $1 = framework resources (Debian's framework-res.apk)  $2 = build folder
set -euo pipefail
FRAMEWORK="${1:-/usr/share/android-framework-res/framework-res.apk}"
T="${2:-target}"; GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
RES=(-S src/main/res); PKGS=()
for d in $T/aars/*/; do
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
  if [ -d "$d/res" ]; then
    # aapt1 predates the <id name=".."/> shorthand that AGP writes into AAR values.xml,
    # and framework-res.apk has no android:lStar (androidx.core declares it)
    n=$(basename "$d"); rm -rf "$T/aapt-res/$n"; mkdir -p "$T/aapt-res"; cp -r "$d/res" "$T/aapt-res/$n"
    find "$T/aapt-res/$n" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    RES+=(-S "$T/aapt-res/$n")
  fi
done
# Debian's framework-res predates foregroundServiceType="specialUse" (API 34): aapt links a copy without it
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $T/AndroidManifest.xml "${RES[@]}" -I "$FRAMEWORK" \
  --custom-package pe.seldenex.coder.shared --extra-packages "$EXTRA" \
  -J "$GEN" -F $T/resources.ap_
echo "gen-r: $(find $GEN -name R.java | wc -l) R.java files"
