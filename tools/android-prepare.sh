#!/usr/bin/env bash
# Android build steps that Maven lacks, run at generate-sources (see pom.xml):
# unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} onto the class
# path, then links the app's res with every library's res by Debian's aapt (v1) into
# target/resources.ap_, writing the libraries' R classes to target/generated-sources/r. The
# committed R.java files keep their ids: a public.xml is written from them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

# $1: aar, $2: where its classes go
unpack() {
  local dir="$T/aars/x/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir" "$2"
  unzip -qo "$1" -d "$dir"
  # META-INF stays: Kotlin needs the *.kotlin_module files to see top-level functions.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  # aapt v1 rejects aapt2's short <id name="x"/>.
  [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  return 0
}
rm -rf "$T/aars/x"
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# The app's res, with a public.xml that pins every entry of the committed R classes.
rm -rf "$T/res-app"; mkdir -p "$T/res-app"
cp -r src/main/res/. "$T/res-app/"
awk '
  /class [a-z]+ \{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' src/main/java/com/eldevan/guard/parent/R.java src/main/java/com/eldevan/guard/common/R.java \
  > "$T/res-app/values/public.xml"
# aapt v1 checks public ids before it reads the layouts' @+id, so the ids are declared here too.
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sed -n 's#.*<public type="id" name="\([^"]*\)".*#  <item type="id" name="\1"/>#p' "$T/res-app/values/public.xml"
  echo '</resources>'; } > "$T/res-app/values/public_ids.xml"

res_args=(-S "$T/res-app")
packages=()
for dir in "$T"/aars/x/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# The app's own R classes are the committed ones.
rm -rf "$T/generated-sources/r/com/eldevan"
