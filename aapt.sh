#!/bin/sh
# Puts the AARs' classes on the class path and packs src/main/res with their resources (Debian's aapt).
set -e
cd target
rm -rf aar/x r && mkdir -p aar/x r classes
S= P=
for a in aar/*.aar; do
  d=aar/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  if [ -f $d/res/values/values.xml ]; then
    sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' $d/res/values/values.xml
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F mobile.ap_ -m -J r --extra-packages ${P#:}
rm r/com/ixnetro/mobile/R.java
javac -nowarn -d classes $(find r -name R.java)
