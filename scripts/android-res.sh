#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links
# src/main/res with their res/ through Debian's aapt: R sources and the resource package
# (.ap_) that Robolectric reads in its binary mode.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r/cn/wellalix" \
  "$target/generated-sources/r/com/wwwie/wow" "$target/generated-sources/r-libs"

unpack() { # $1 folder of .aar files, $2 class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      # aapt v1 does not read some newer resource forms
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
          -e 's#"@id/#"@+id/#g'
      fi
    fi
    [ -e "$2/.aar-$(basename "$dir")" ] && continue
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null
    done
    touch "$2/.aar-$(basename "$dir")"
  done
  return 0
}
unpack "$target/aars/main" "$target/classes"
for aar in "$target"/aars/test/*.aar; do
  [ -e "$target/aars/main/$(basename "$aar")" ] && rm -f "$aar"
done
unpack "$target/aars/test" "$target/test-classes"

res_args=(-S "$root/src/main/res")
packages=com.wwwie.wow
for dir in "$unpacked"/*/; do
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -A "$root/src/main/assets" --extra-packages "$packages" \
  -J "$target/generated-sources/r-libs" -F "$target/app.ap_"
# the app's own R classes go to Kotlin and javac, the libraries' R classes to javac alone
for pkg in cn/wellalix com/wwwie/wow; do
  mv -f "$target/generated-sources/r-libs/$pkg/R.java" "$target/generated-sources/r/$pkg/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=cn.wellalix
PROPS
