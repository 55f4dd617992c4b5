#!/usr/bin/env bash
# 资源链接:解包 AAR(classes.jar → target/classes),aapt2 编译并链接各库与本应用的 res,
# 生成资源包、各库的 R,以及 Robolectric 读的 test_config.properties。本应用的 R 用手写的 R.java。
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res $T/gen
mkdir -p $T/res $T/gen $T/classes $T/test-classes/com/android/tools
libs=""; pkgs=""
for a in $T/aar/*.aar; do
    d=$T/res/$(basename "$a" .aar); mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$d.zip"
        libs="$libs -R $d.zip"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
# 固定手写 R.java 的编号
awk '/final class/ { c = $5 }
     /public static int/ { n = $4; v = $6; sub(";", "", v); if (c == "style") gsub("_", ".", n)
                           printf "com.galmera.browser:%s/%s = 0x%08x\n", c, n, v }' \
    src/main/java/com/galmera/browser/R.java > $T/res/ids.txt
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay $libs -R $T/res/app.zip \
    --stable-ids $T/res/ids.txt --java $T/gen --extra-packages "${pkgs#:}" -o $T/resources.ap_
rm $T/gen/com/galmera/browser/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galmera.browser
P
