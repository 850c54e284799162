#!/bin/bash
# Called by Maven before compiling: unpacks the AARs that it copied, compiles the resources with
# Debian's aapt, and puts the libraries' classes and R classes into target/classes.
set -e
cd target
rm -rf aars gen && mkdir -p aars gen test-classes/com/android/tools
res=
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
# aapt v1 knows no <id> tag, nor the attribute android:lStar
grep -rlE '<id |android:lStar' aars/*/res | xargs -r sed -i -e 's/<id /<item type="id" /g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J gen --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.activity:androidx.fragment:androidx.savedstate:androidx.startup:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$PWD/resources.apk
android_custom_package=net.galvitec.btupdater700
END
