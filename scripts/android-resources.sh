#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs that Maven copied to target/aars, pins the app's
# resources to the numbers of the committed R.java, and links src/main/res with the AARs' res by Debian's
# aapt into target/resources.ap_ and the libraries' R classes (shared/BUILD-NOTES.md).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/lstar" "$T/generated-sources/aapt"
mkdir -p "$T/tmp" "$T/classes" "$T/test-classes" "$T/aar" "$T/lstar/res/values" "$T/generated-sources/aapt"

# AARs: classes (and libs) into the class folders, test AARs apart; res and packages for aapt.
resdirs=(); pkgs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  unzip -q -o "$f" -d "$d"
  case "$n" in androidx.test.*) out="$T/test-classes";; *) out="$T/classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# android:attr/lStar (API 31) is unknown to Debian's API-29 framework-res: a two-file package declares it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/values.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

# public.xml from R.java, for the names res/ defines; ids used in layouts are declared in ids.xml.
cp -r src/main/res "$T/res"
R=src/main/java/com/alritro/R.java
{
  for f in src/main/res/*/*; do
    t=$(basename "$(dirname "$f")"); t=${t%%-*}
    case "$t" in drawable|mipmap|layout|xml) b=$(basename "$f"); echo "$t ${b%%.*}";; esac
  done
  cat src/main/res/values*/*.xml | grep -o '<\(color\|string\|style\) name="[^"]*"' | sed 's/<\([a-z]*\) name="\(.*\)"/\1 \2/'
  cat src/main/res/layout/*.xml | grep -o '@+id/[A-Za-z0-9_]*' | sed 's#@+id/#id #' | sort -u
} > "$T/res-names.txt"
awk -v ids="$T/res/values/ids.xml" '
  NR == FNR { k = $2; gsub(/\./, "_", k); name[$1 " " k] = $2; next }
  FNR == 1 { print "<resources>"; print "<resources>" > ids }
  /static final class/ { type = $5 }
  /public static int / { split($4, a, /[=;]/); k = type " " a[1]
    if (k in name) { printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name[k], a[2]
      if (type == "id") print "  <item type=\"id\" name=\"" a[1] "\"/>" > ids } }
  END { print "</resources>"; print "</resources>" > ids }
' "$T/res-names.txt" "$R" > "$T/res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S "$T/res" "${resdirs[@]}" \
  -I "$FW" -I "$T/lstar.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The committed R.java is the app's only com.alritro.R.
rm -f "$T/generated-sources/aapt/com/alritro/R.java"
