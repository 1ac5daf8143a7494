#!/bin/bash
# Called by Maven in generate-sources, with the JDK's home as $1: puts the AARs' classes on the class
# paths, makes R and target/resources.ap_ with aapt, writes Robolectric's test config and builds the
# native stand-in.
set -e
t=target
res=()
pkgs=de.blinkt.openvpn
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
        [ $scope = main ] || continue
        [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    done
done
mkdir -p $t/generated-sources/r $t/native $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages $pkgs \
    -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=free.fast.psiphon.unblock.proxy.vpn.master
END
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/jni/app.c -o $t/native/libapp.so
