#!/usr/bin/env bash
# Called by the pom (generate-sources) after the AARs are unpacked under target/aars:
# rewrites album to androidx (jetifier), makes the libraries' res readable by Debian's aapt v1,
# and links the app's and the libraries' res into R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
aars=$t/aars
fw=/usr/share/android-framework-res/framework-res.apk

# Each AAR arrives as target/aars/NAME.jar: unpack it to target/aars/NAME/ and put its
# classes.jar in its place (album first rewritten to androidx, as the Android build's jetifier does)
for f in "$aars"/*.jar; do
  jar tf "$f" | grep -qx classes.jar || continue
  name=$(basename "$f" .jar)
  if [ "$name" = album ]; then
    cat > "$t/jetify.jsh" <<'JSH'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
var p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
p.transform2(java.util.Set.of(new FileMapping(new java.io.File(System.getProperty("in")), new java.io.File(System.getProperty("out")))), false, false);
/exit
JSH
    cp "$f" "$t/album.aar"
    jshell -R-Din="$t/album.aar" -R-Dout="$t/album-jetified.aar" \
      --class-path "$(ls "$t"/jetifier/*.jar | paste -sd:)" "$t/jetify.jsh"
    cp "$t/album-jetified.aar" "$f"
  fi
  rm -rf "${f%.jar}" && mkdir -p "${f%.jar}"
  (cd "${f%.jar}" && jar xf "$f")
  cp "${f%.jar}/classes.jar" "$f"
done

# aapt v1 reads no AAPT2-only syntax: fix copies of the libraries' res
rm -rf "$t/lib-res" && mkdir -p "$t/lib-res"
args=() pkgs=com.velrolia.popupwindowlibrary
for lib in "$aars"/*/; do
  name=$(basename "$lib")
  [ "$name" = monitor ] && continue   # a test library
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  pkgs="$pkgs:$pkg"
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
  cp -r "$lib/res" "$t/lib-res/$name"
  find "$t/lib-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find "$t/lib-res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  args+=(-S "$t/lib-res/$name")
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --auto-add-overlay --extra-packages "$pkgs" -A src/main/assets -I "$fw" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.velrolia.yangnong
PROPS
