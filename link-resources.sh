#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) after the AARs are copied to target/aar.
# Puts the AARs' classes on the class paths, links the app's res with theirs through Debian's aapt
# (R classes and target/app.ap_), and writes the settings that Robolectric and the server stand-in
# (stubs/host) read.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/stub"
res=()
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir=${aar%.aar}
  [[ -d $dir ]] || unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$out"
  [[ $out == "$t/classes" && -d $dir/res ]] || continue
  # Debian's aapt takes ids only as <item type="id">.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kr.cyterel.app\n' \
  "$root/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
echo '127.0.0.1 localhost web.pm-service.example api.pm-service.example match-server.example' > "$t/stub/hosts"
[[ -f $t/stub/stub.p12 ]] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=pm-service.example -ext SAN=dns:web.pm-service.example,dns:api.pm-service.example,dns:match-server.example \
  -storetype PKCS12 -keystore "$t/stub/stub.p12" -storepass stubpass -keypass stubpass 2>/dev/null
