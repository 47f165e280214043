#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, called by the pom (maven-antrun-plugin).
#   android.sh unpack         unzips the aars, puts their classes into target/classes (main) and
#                             target/test-classes (test only), lists their manifests
#   android.sh link FRAMEWORK links src/main/res, the aars' res and src/main/assets with aapt2 into
#                             target/resources.ap_, keeping every id of the committed R.java
set -euo pipefail
T=target
case "$1" in
unpack)
  mkdir -p $T/aar-x $T/classes $T/test-classes
  manifests=()
  for dir in $T/aar-all/*/; do
    name=$(basename "$dir")
    dest=$T/test-classes
    [ -d "$T/aar-main/$name" ] && dest=$T/classes
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
      mkdir -p "$x"
      unzip -q -o "$dir"/*.aar -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x module-info.class 'META-INF/versions/*' 2>/dev/null
      done
      # API 31's android:lStar is not in Debian's framework-res (API 29).
      for v in "$x"/res/values/*.xml; do
        [ -f "$v" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$v"
      done
    fi
    [ "$dest" = $T/classes ] && [ -f "$x/AndroidManifest.xml" ] && manifests+=("$x/AndroidManifest.xml")
  done
  (IFS=:; printf '%s' "${manifests[*]}") > $T/aar-manifests.txt
  ;;
link)
  framework=$2
  mkdir -p $T/res-zips $T/generated-sources/r
  # R.java's ids, as aapt2 --stable-ids reads them (styleable arrays and indices are no ids).
  awk '/public static final class/ { type = $5 }
       type != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
         s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, a, "=")
         print "dk.dallaza.rko:" type "/" a[1] " = " a[2] }' \
    src/main/java/dk/dallaza/rko/R.java > $T/stable-ids.txt
  zips=() packages=()
  for x in $T/aar-x/*/; do
    name=$(basename "$x")
    [ -d "$T/aar-main/$name" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      [ -f "$T/res-zips/$name.zip" ] || aapt2 compile --dir "$x/res" -o "$T/res-zips/$name.zip"
      zips+=("$T/res-zips/$name.zip")
    fi
  done
  rm -f $T/app-res.zip
  # API 31's android:dataExtractionRules is not in Debian's framework-res either: aapt2 links a
  # copy without it, Robolectric reads the whole merged manifest.
  sed 's/ android:dataExtractionRules="[^"]*"//' $T/AndroidManifest.xml > $T/aapt-manifest.xml
  aapt2 compile --dir src/main/res -o $T/app-res.zip
  aapt2 link "${zips[@]}" -R $T/app-res.zip --auto-add-overlay -I "$framework" \
    --manifest $T/aapt-manifest.xml --stable-ids $T/stable-ids.txt \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --non-final-ids -A src/main/assets -o $T/resources.ap_
  # The committed R.java is the app's R; the libraries' R classes stay generated.
  rm -f $T/generated-sources/r/dk/dallaza/rko/R.java
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dk.dallaza.rko
EOF
  ;;
esac
