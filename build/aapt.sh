#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt so that every resource keeps the number the checked-in R.java gives it.
# Usage: build/aapt.sh <target dir>
set -euo pipefail
export LC_ALL=C
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
spb=$target/aars/smoothprogressbar
res=$target/res
rm -rf "$res" "$target/aapt-r" "$target/generated-sources/aapt"
mkdir -p "$res/values" "$target/aapt-r" "$target/generated-sources/aapt"
cp -r src/main/res/. "$res"/
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
package() {
  aapt package -f -m -M src/main/AndroidManifest.xml -S "$res" -S "$spb/res" --auto-add-overlay \
    --extra-packages fr.castorflex.android.smoothprogressbar "${assets[@]}" -I "$framework" "$@"
}
# First pass: which resources the sources define, under their XML names.
package -F "$target/first.ap_"
defined() { aapt dump resources "$target/first.ap_" | sed -nE 's/.*spec resource 0x[0-9a-f]+ [^:]+:([^/]+)\/([^:]+):.*/\1 \2/p'; }
numbers() { sed -E 's/ *= */ = /' src/main/java/com/evtatra/control/R.java |
  awk '/static final class /{t=$5} t!="styleable" && / int [a-zA-Z0-9_]+ = /{sub(";","",$7); print t"/"$5, $7}'; }
# Pin each of them that R.java names to R.java's number; ids are declared so that they can be pinned.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  join <(defined | awk '{k=$2; gsub(/\./, "_", k); print $1"/"k, $2}' | sort) <(numbers | sort) |
    awk '{split($1, a, "/"); if (a[1] == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", $2;
          printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", a[1], $2, $3}'
  echo '</resources>'
} > "$res/values/public.xml"
package -F "$target/resources.ap_" -J "$target/aapt-r"
# The app's R is the checked-in one; only the library's R is compiled.
cp -r "$target/aapt-r/fr" "$target/generated-sources/aapt/"
