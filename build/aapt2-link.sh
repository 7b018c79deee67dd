#!/usr/bin/env bash
# Compile + link Android resources with Debian's aapt2 (10.x) against the API-29 framework.
#  - app ids are pinned to the hand-written src/main/java/com/belvetec/ringvpn/R.java (--stable-ids)
#  - R classes are generated only for the libraries (AARs), never for the app package
#  - library versions are those whose resources link against the API-29 framework
# usage: aapt2-link.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; OUT=$2
AAPT2=${AAPT2:-aapt2}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.belvetec.ringvpn
RJAVA=$BASE/src/main/java/${APP_PKG//.//}/R.java
W=$OUT/aapt2
GEN=$OUT/generated-sources/aapt2
rm -rf "$W" "$GEN"; mkdir -p "$W/flat" "$GEN"

# 1. compile each AAR's res/ and collect the library packages that have an R.txt
libs=(); pkgs=()
for d in "$OUT"/aar/main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$W/flat/$n.zip"
    libs+=("$W/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"

link() { # common link arguments; libraries first, the app as an overlay on top
  "$AAPT2" link -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" \
    --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
    "${libs[@]}" -R "$W/flat/app.zip" "$@"
}

# 2. pass 1: learn the real resource names (R field names lose '.' in style names)
link -o "$W/pass1.ap_" --emit-ids "$W/pass1-ids.txt"

# 3. stable ids from R.java: "<pkg>:<type>/<name> = 0x7f......"
sed -n -e 's/.*static final class \([a-z_]*\).*/T \1/p' \
       -e 's/.*static \(final \)\{0,1\}int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\|[0-9]*\) *;.*/F \2 \3/p' "$RJAVA" |
while read -r kind a b; do
  if [ "$kind" = T ]; then type=$a; continue; fi
  [ "$type" = styleable ] && continue
  # map the R field name back to the real resource name (e.g. AppTheme_NoActionBar -> AppTheme.NoActionBar)
  real=$(awk -v t="$type" -v f="$a" -v p="$APP_PKG" '{ split($1,x,"[:/]"); n=x[3]; m=n; gsub(/[.-]/,"_",m);
          if (x[1]==p && x[2]==t && m==f) { print n; exit } }' "$W/pass1-ids.txt")
  printf '%s:%s/%s = 0x%08x\n' "$APP_PKG" "$type" "${real:-$a}" "$b"
done > "$W/stable-ids.txt"

# 4. pass 2: the real link, library R classes only
extra=$(IFS=:; echo "${pkgs[*]:1}")
link -o "$OUT/app.ap_" --stable-ids "$W/stable-ids.txt" --emit-ids "$W/final-ids.txt" \
  --java "$GEN" --custom-package "${pkgs[0]}" ${extra:+--extra-packages "$extra"}

# 5. the app R must come from R.java only
rm -rf "$GEN/${APP_PKG//.//}"
echo "aapt2: linked $OUT/app.ap_ (${#libs[@]} AAR res sets, R for ${#pkgs[@]} library packages)"
