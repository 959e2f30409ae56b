#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): Maven copies the Android libraries into target/libs but
# puts no AAR on a class path. This unpacks their classes into target/classes, compiles their
# resources and the app's with Debian's aapt2, links them with the app's manifest into
# target/app.apk with an R class for every library package, and points Robolectric at both.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
# unzip exits 1 on a warning, such as an empty classes.jar.
unpack() { unzip -qqo "$@" || [ $? -eq 1 ]; }
mkdir -p "$T/classes" "$T/aar" "$T/flat" "$T/test-classes/com/android/tools"
if [ ! -f "$T/aar/.unpacked" ]; then
  for lib in "$T"/libs/*; do
    name=$(basename "${lib%.*}")
    if [[ $lib == *.aar ]]; then
      unpack "$lib" -d "$T/aar/$name" && rm -rf "$T/aar/$name/jni"
      # androidx.core names android:lStar (API 31), which Debian's API 29 framework-res lacks.
      find "$T/aar/$name" -path '*/res/*.xml' -exec sed -i '/android:lStar/d' {} +
      for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unpack "$jar" -d "$T/classes"
      done
    else
      unpack "$lib" -d "$T/classes"
    fi
  done
  rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"
  touch "$T/aar/.unpacked"
fi
packages=()
flats=()
for dir in "$T"/aar/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  [ -f "$T/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  flats+=(-R "$T/flat/$name.zip")
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
# NotificationIconRes.smallIcon names the notification icon by its compiled id.
echo "by.velvivan.app:drawable/ic_notification = 0x7f070077" > "$T/stable-ids.txt"
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${flats[@]}" -R "$T/flat/app.zip" --stable-ids "$T/stable-ids.txt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$T/generated-sources/r" -o "$T/app.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=by.velvivan.app
PROPS
