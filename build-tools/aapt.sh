#!/bin/sh
# Resources APK and the libraries' R.java with Debian's aapt v1; run by the pom in generate-sources.
# Needs: apt-get install aapt android-framework-res
set -e
FW=/usr/share/android-framework-res/framework-res.apk
AR=target/aar-res/main
aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z0-9_]+' | cut -d/ -f2 | sort -u > target/fw-attrs.txt
rm -rf target/aar-res-san target/rgen
FW_ATTRS=target/fw-attrs.txt python3 build-tools/sanitize_res.py $AR target/aar-res-san
PKGS=$(for d in $AR/*/; do [ -s $d/R.txt ] && grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2; done | paste -sd: -)
SARGS=$(for d in target/aar-res-san/*/; do [ -d "${d}res" ] && printf ' -S %sres' "$d"; done)
mkdir -p target/rgen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $SARGS \
  -I "$FW" -J target/rgen --extra-packages "$PKGS" -F target/resources.ap_
# The committed R.java stays; public.xml pins the same ids.
rm target/rgen/com/example/studyplanner/R.java
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/resources.ap_
android_custom_package=com.example.studyplanner
CFG
