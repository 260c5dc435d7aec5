#!/usr/bin/env bash
# Packs the app's resources as Android's build would: the aars' classes go into target/classes,
# and aapt2 links the aars' res, Capacitor's res and assets and the app's res into target/app.apk,
# with R classes for Capacitor and each aar. Maven runs it before compiling.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/flat $t/r && mkdir -p $t/aar $t/flat $t/r $t/classes
packages=com.getcapacitor.android
flats=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $t/aar/$name
  [ -f $t/aar/$name/classes.jar ] && unzip -qo $t/aar/$name/classes.jar -d $t/classes
  packages+=:$(grep -o 'package="[^"]*"' $t/aar/$name/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $t/aar/$name/res ] || continue
  # The API 29 framework that aapt2 links against lacks android:lStar; a local attr keeps the
  # R field (ColorStateListItem_android_lStar) that androidx.core reads.
  find $t/aar/$name/res -name '*.xml' -exec sed -i 's/name="android:lStar"/format="float" name="android_lStar"/' {} +
  aapt2 compile --dir $t/aar/$name/res -o $t/flat/$name.zip
  flats+=(-R $t/flat/$name.zip)
done
aapt2 compile --dir $cap/res -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --manifest src/main/AndroidManifest.xml -A $cap/assets "${flats[@]}" \
  -R $t/flat/capacitor.zip -R $t/flat/app.zip \
  --custom-package com.getcapacitor.android --extra-packages $packages \
  --java $t/r -o $t/app.apk
