#!/bin/sh
# Unpacks the AndroidX AARs that target/aars holds onto the class paths, then makes the
# resource apk and every R class (the app's and the libraries') with Debian's aapt in one run,
# and compiles those R classes into target/classes. Run by Maven in generate-sources.
set -e
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=""
packages=""
for scope in compile runtime test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
    if [ -d "$d/res" ]; then
      # aapt (v1) takes no <id name=".."/> and Debian's API 29 framework has no android:lStar
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
        -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' \
        -e '/<item name="android:lStar">/d' {} +
      res="$res -S $d/res"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res $res --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_
javac --release 8 -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
