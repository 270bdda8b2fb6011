#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and links the app's resources with Debian's aapt2:
# R.java for the app and every AAR package, and the resource APK that Robolectric loads.
set -eu
base=$1; t=$base/target; framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/res" && mkdir -p "$t/aar/x" "$t/res/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=; overlays=
for scope in main test; do
  into=$t/classes; [ $scope = test ] && into=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar); dir=$t/aar/x/$scope-$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$into"; done
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # core 1.13.1 names android:lStar (API 31), which the API 29 framework-res.apk doesn't know
      grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d'
      aapt2 compile --dir "$dir/res" -o "$t/res/flat/$name.zip"
      overlays="$overlays -R $t/res/flat/$name.zip"
    fi
    if [ $scope = main ] && [ -f "$dir/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
    fi
  done
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res/flat/app.zip"
# The API 29 framework-res.apk doesn't know remoteMessaging (API 34) either: aapt2 gets the manifest without it.
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$t/res/AndroidManifest.xml"
aapt2 link -o "$t/resources.apk" -I "$framework" --manifest "$t/res/AndroidManifest.xml" \
  --java "$t/generated-sources/r" --custom-package com.galvera.personal --extra-packages "$packages" \
  --auto-add-overlay $overlays -R "$t/res/flat/app.zip"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.galvera.personal
PROPS
# The stand-ins' TLS key (both host names) and the hosts file that points those names at this machine.
mkdir -p "$t/stub"
if [ ! -f "$t/stub/keystore.p12" ]; then
  keytool -genkeypair -keystore "$t/stub/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sms-bridge.example \
    -ext SAN=dns:sms-bridge.example,dns:release-host.example >/dev/null 2>&1
fi
printf '127.0.0.1 localhost sms-bridge.example release-host.example\n' > "$t/stub/hosts"
